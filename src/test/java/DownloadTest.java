import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The download screen (state 140) against the stand-in level server, which the game's JVM reaches
 * as its HTTP proxy.
 */
public class DownloadTest extends GameTest {

	static LevelServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new LevelServer(0, new File("stubs/packs"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		proxy(server.port());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	static void proxy(int port) {
		System.setProperty("http.proxyPort", Integer.toString(port));
	}

	static byte[] pack(int index) throws Exception {
		return Files.readAllBytes(new File("stubs/packs/pack" + index + ".dat").toPath());
	}

	/** Opens the download entry and goes to the prompt, from the stored-pack choice if there is one. */
	static void openPrompt() {
		openMenuEntry(6);
		enterState(140);
		if (GameCanvas.menuMode == 8) {
			if (GameCanvas.menuCursor == 0)
				press(DOWN);
			press(FIRE);
		}
		assertEquals(0, GameCanvas.menuMode);
	}

	/** From the prompt, moves to "Yes" and selects it. */
	static void sayYes() {
		if (GameCanvas.menuCursor == 0)
			press(DOWN);
		press(FIRE);
	}

	/** Prompt, Yes, list, pack index by left/right, download: ends on "done" (mode 5). */
	static void downloadPack(int index) {
		openPrompt();
		sayYes();
		waitFor("pack list", 5000, () -> GameCanvas.menuMode == 3);
		assertEquals(2, GameCanvas.levelCount);
		press(LEFT);
		for (int i = 0; i < index; i++)
			press(RIGHT);
		assertEquals(index, GameCanvas.levelIndex);
		press(FIRE);
		waitFor("pack download", 5000, () -> GameCanvas.menuMode == 5);
	}

	static void assertPackTargets(byte[] pack) {
		for (int i = 0; i < 9; i++)
			assertEquals("target of pack level " + i, pack[2 + i], GameCanvas.getTargetOf(i));
	}

	/** J15: the chosen pack downloads, opens in pack mode with its targets, and is stored. */
	@Test
	public void downloadsChosenPackAndStoresIt() throws Exception {
		downloadPack(1);
		press(FIRE);
		enterState(50);
		assertTrue(GameCanvas.packMode);
		assertPackTargets(pack(1));
		assertEquals("1", restartedGame().getProperty("pack"));
	}

	/** With the server down, the error screen shows and select returns to the menu. */
	@Test
	public void serverDownShowsErrorThenMenu() throws Exception {
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		closed.close();
		proxy(closed.getLocalPort());
		try {
			openPrompt();
			sayYes();
			for (int i = 0; i < 500 && GameCanvas.menuMode != 2; i++)
				sleep(10);
			assertEquals("mode after the failed request", 2, GameCanvas.menuMode);
			press(FIRE);
			enterState(20);
		} finally {
			proxy(server.port());
		}
	}

	/** A redirect to a path on the same host is followed. */
	@Test
	public void relativeRedirectIsFollowed() throws Exception {
		com.sun.net.httpserver.HttpServer moved = com.sun.net.httpserver.HttpServer.create(
				new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		moved.createContext("/", exchange -> {
			java.net.URI uri = exchange.getRequestURI();
			if (uri.getPath().startsWith("/moved")) {
				byte[] body = "Okay 2 EOF ".getBytes("US-ASCII");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else {
				exchange.getResponseHeaders().set("Location", "/moved?" + uri.getRawQuery());
				exchange.sendResponseHeaders(302, -1);
			}
			exchange.close();
		});
		moved.start();
		proxy(moved.getAddress().getPort());
		try {
			openPrompt();
			sayYes();
			waitFor("pack list", 5000, () -> GameCanvas.menuMode != 1);
			assertEquals(3, GameCanvas.menuMode);
			assertEquals(2, GameCanvas.levelCount);
			press(SOFT_RIGHT);
			enterState(20);
		} finally {
			proxy(server.port());
			moved.stop(0);
		}
	}

	/** Back while the list request hangs returns to the menu; its late failure leaves the menu. */
	@Test
	public void backDuringRequestReturnsToMenu() throws Exception {
		ServerSocket silent = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		Socket[] accepted = new Socket[1];
		Thread acceptor = new Thread(() -> {
			try {
				accepted[0] = silent.accept();
			} catch (Exception e) {
			}
		});
		acceptor.start();
		proxy(silent.getLocalPort());
		try {
			openPrompt();
			sayYes();
			acceptor.join(5000);
			assertTrue("request reached the silent server", accepted[0] != null);
			assertEquals(1, GameCanvas.menuMode);
			press(SOFT_RIGHT);
			enterState(20);
		} finally {
			proxy(server.port());
			if (accepted[0] != null)
				accepted[0].close();
			silent.close();
		}
		waitFor("request given up", 5000, () -> NetworkLoader.requestType == -1);
		settle();
		assertEquals(20, GameCanvas.currentState);
	}

	/**
	 * J16: a stored pack is offered (mode 8), play opens its one page, and finishing pack level 0
	 * (six fruit to the right, then the goal) keeps its best in the pack's slots and in SYYScore.
	 */
	@Test
	public void storedPackPlaysAndKeepsBest() throws Exception {
		downloadPack(0);
		openMenuEntry(6);
		enterState(140);
		assertEquals(8, GameCanvas.menuMode);
		assertEquals(0, GameCanvas.menuCursor);
		press(FIRE);
		enterState(50);
		assertTrue(GameCanvas.packMode);
		assertPackTargets(pack(0));
		press(RIGHT, RIGHT, RIGHT, DOWN, DOWN, DOWN);
		assertEquals("one page of three columns", 8, GameCanvas.selectedLevel);
		press(LEFT, LEFT, UP, UP);
		assertEquals(0, GameCanvas.selectedLevel);
		press(FIRE);
		enterState(1);
		for (int i = 0; i < 40 && GameCanvas.levelScore < 6; i++)
			press(FIRE);
		assertEquals(6, GameCanvas.levelScore);
		for (int i = 0; i < 10 && GameCanvas.currentState == 1; i++)
			press(RIGHT);
		enterState(60);
		press(FIRE);
		enterState(50);
		assertEquals(6, GameCanvas.packScores[0]);
		assertTrue(restartedGame().getProperty("packBest").startsWith("[6, 0,"));
	}
}
