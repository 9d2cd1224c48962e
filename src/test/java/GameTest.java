import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts HostGame the way the phone does, through MicroEmulator without a window (MIDlet
 * constructor, startApp, the game's own thread) on a 128x128 screen, and presses keys through the
 * canvas. All game state is static: surefire gives every test class a fresh JVM, and every JVM
 * gets its own record stores under a fresh user.home.
 */
abstract class GameTest {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static File home;
	/** Loading steps seen while the game was in the loading state 90. */
	static final java.util.BitSet loadingSteps = new java.util.BitSet();

	@BeforeClass
	public static void startGame() throws Exception {
		if (home == null) {
			home = Files.createTempDirectory("game-home").toFile();
			System.setProperty("user.home", home.getPath());
		}
		launch();
	}

	static void launch() throws Exception {
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "--resizableDevice", "128", "128",
				"HostGame" });
		waitFor("title", 20000, () -> {
			if (GameCanvas.currentState == 90)
				loadingSteps.set(GameCanvas.loadStep);
			return GameCanvas.currentState == 10;
		});
	}

	static GameCanvas game() {
		return HostGame.game;
	}

	static void waitFor(String what, long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what + " (state " + GameCanvas.currentState + ")",
					System.currentTimeMillis() < end);
			sleep(10);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private static boolean pending() {
		for (int i = 0; i < 10; i++)
			if (BaseCanvas.keyPressedState[i] || BaseCanvas.keyReleasedState[i])
				return true;
		return false;
	}

	/** Lets the game loop take the queued key events and run the tick after them. */
	static void settle() {
		waitFor("key events taken", 5000, () -> !pending());
		sleep(120);
	}

	/** Presses and releases a key code (digits as '0'..'9'), one tick or more apart. */
	static void press(int... keys) {
		for (int key : keys) {
			game().keyPressed(key);
			settle();
			game().keyReleased(key);
			settle();
		}
	}

	/** Goes back to the main menu from the title or any menu screen. */
	static void toMainMenu() {
		for (int i = 0; i < 5 && GameCanvas.currentState != 20; i++) {
			press(GameCanvas.currentState == 10 ? FIRE : SOFT_RIGHT);
		}
		waitFor("main menu", 3000, () -> GameCanvas.currentState == 20);
	}

	/** Opens main menu entry n (0 Play ... 6 Download) by moving down and selecting. */
	static void openMenuEntry(int n) {
		toMainMenu();
		for (int i = 0; i < n; i++)
			press(DOWN);
		press(FIRE);
	}

	static void enterState(int state) {
		waitFor("state " + state, 5000, () -> GameCanvas.currentState == state);
	}

	/**
	 * Starts the game again in a new JVM on the same record stores, the way a user restarts it,
	 * and returns what it loaded (see RestartedGame).
	 */
	static Properties restartedGame() throws Exception {
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=true", "-Duser.home=" + home.getPath(), "-cp",
				System.getProperty("java.class.path"), "RestartedGame");
		pb.redirectErrorStream(true);
		Process p = pb.start();
		Properties loaded = new Properties();
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		for (String line; (line = in.readLine()) != null;) {
			if (line.startsWith("loaded."))
				loaded.load(new java.io.StringReader(line.substring(7)));
		}
		p.waitFor();
		return loaded;
	}
}
