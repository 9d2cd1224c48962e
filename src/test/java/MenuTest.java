import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The main menu and the screens it opens; the quit test runs last, as it ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameTest {

	/** Seven entries, each opening its screen, and back to the menu; the cursor wraps both ways. */
	@Test
	public void mainMenuOpensEachScreenAndWraps() {
		int[] screens = { 50, 1, 70, 80, 110, 130, 140 };
		assertEquals(7, GameCanvas.menuTextIds.length);
		for (int n = 0; n < 7; n++) {
			openMenuEntry(n);
			enterState(screens[n]);
			if (n == 1)
				assertTrue("demo flag", GameCanvas.replayMode);
			// the demo and the text screens go back on FIRE, the others on the right soft key
			press(screens[n] == 1 || screens[n] == 70 || screens[n] == 80 ? FIRE : SOFT_RIGHT);
			enterState(20);
		}
		press(UP, FIRE);
		enterState(140);
		toMainMenu();
		for (int i = 0; i < 7; i++)
			press(DOWN);
		press(FIRE);
		enterState(50);
	}

	/** Help and about: wrapped to the screen, scrolled 14 pixels a tick while held, up to the end and back. */
	@Test
	public void helpAndAboutWrapAndScroll() {
		for (int n = 2; n <= 3; n++) {
			openMenuEntry(n);
			enterState(n == 2 ? 70 : 80);
			int paragraphs = game().readStrings(n == 2 ? 80 : 78).length;
			assertTrue(BaseCanvas.vText.size() + " lines, " + paragraphs + " paragraphs",
					BaseCanvas.vText.size() > paragraphs);
			for (Object line : BaseCanvas.vText)
				assertTrue("too wide: " + line, BaseCanvas.menuFont.stringWidth(line.toString()) <= 128);
			int limit = BaseCanvas.vText.size() * 14 - 64;
			scroll(DOWN, () -> BaseCanvas.scrollY >= 42);
			assertEquals(0, BaseCanvas.scrollY % 14);
			scroll(DOWN, () -> BaseCanvas.scrollY >= limit);
			assertTrue("stopped at " + BaseCanvas.scrollY + ", limit " + limit,
					BaseCanvas.scrollY < limit + 14);
			scroll(UP, () -> BaseCanvas.scrollY == 0);
			assertEquals(0, BaseCanvas.scrollY);
			press(FIRE);
			enterState(20);
		}
		// A word wider than the line is cut with a hyphen, each letter kept once.
		String word = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		game().setText(word, 100);
		StringBuilder joined = new StringBuilder();
		for (Object line : BaseCanvas.vText) {
			assertTrue("too wide: " + line, BaseCanvas.menuFont.stringWidth(line.toString()) <= 100);
			joined.append(line.toString().replace("-", ""));
		}
		assertEquals(word, joined.toString());
	}

	/** Reset: Keep and back leave the scores; Delete clears them and the record, then shows the title. */
	@Test
	public void resetProgressKeepsOrDeletes() throws Exception {
		GameCanvas.progressBytes[0] = 3;
		GameCanvas.progressBytes[35] = 2;
		game().writeSaveRecord(false);
		for (int key : new int[] { FIRE, SOFT_RIGHT }) {
			openReset();
			press(key);
			enterState(20);
			assertEquals(3, GameCanvas.progressBytes[0]);
		}
		openReset();
		press(UP, FIRE);
		enterState(10);
		assertArrayEquals(new byte[36], GameCanvas.progressBytes);
		assertEquals(java.util.Arrays.toString(new byte[36]), restartedGame().getProperty("best"));
	}

	/** Sound on/off, volume clamped to 1..5, saved on back and read on the next start. */
	@Test
	public void soundOptionsToggleClampAndPersist() throws Exception {
		openMenuEntry(4);
		enterState(110);
		boolean on = SoundPlayer.isEnabled();
		press(RIGHT);
		assertEquals(!on, SoundPlayer.isEnabled());
		press(LEFT);
		assertEquals(on, SoundPlayer.isEnabled());
		press(RIGHT, DOWN);
		for (int i = 0; i < 5; i++)
			press(RIGHT);
		assertEquals(5, SoundPlayer.getVolume());
		for (int i = 0; i < 5; i++)
			press(LEFT);
		assertEquals(1, SoundPlayer.getVolume());
		press(RIGHT);
		assertEquals(2, SoundPlayer.getVolume());
		press(SOFT_RIGHT);
		enterState(20);
		Properties loaded = restartedGame();
		assertEquals(String.valueOf(!on), loaded.getProperty("sound"));
		assertEquals("2", loaded.getProperty("volume"));
		openReset();
	}

	/** Quit: No and back return to the menu; Yes destroys the MIDlet through MicroEmulator. */
	@Test
	public void zQuitConfirmEndsMidlet() {
		for (int key : new int[] { FIRE, SOFT_RIGHT }) {
			openMenuEntry(5);
			enterState(130);
			press(key);
			enterState(20);
		}
		openMenuEntry(5);
		enterState(130);
		assertNotNull(MIDletBridge.getMIDletContext(HostGame.instance));
		press(UP);
		game().keyPressed(FIRE);
		waitFor("MIDlet destroyed", 10000, () -> MIDletBridge.getMIDletContext(HostGame.instance) == null);
		assertNull(MIDletBridge.getMIDletContext(HostGame.instance));
	}

	/** The sound options' third entry opens the reset screen. */
	private static void openReset() {
		openMenuEntry(4);
		enterState(110);
		press(DOWN, DOWN, FIRE);
		enterState(30);
	}

	/** Holds a key until the condition holds, then a little longer. */
	private static void scroll(int key, java.util.function.BooleanSupplier done) {
		game().keyPressed(key);
		waitFor("scrolling", 5000, done);
		sleep(300);
		game().keyReleased(key);
		settle();
	}
}
