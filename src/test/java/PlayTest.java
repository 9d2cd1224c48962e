import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest extends GameTest {

	/** Opens level n of the first row of page 0 from the main menu and waits through the intro. */
	private static void startLevel(int n) {
		if (GameCanvas.currentState == 60)
			press(FIRE);
		if (GameCanvas.currentState == 1)
			press(SOFT_RIGHT, DOWN, DOWN, FIRE);
		openMenuEntry(0);
		enterState(50);
		press(LEFT, LEFT);
		for (int i = 0; i < n; i++)
			press(RIGHT);
		assertEquals(n, GameCanvas.selectedLevel);
		press(FIRE);
		assertEquals(0, GameCanvas.currentState);
		enterState(1);
	}

	/** Turns to dir with a short press that must not walk. */
	private static void turn(int key, int dir) {
		game().keyPressed(key);
		waitFor("turn", 2000, () -> GameCanvas.moveDirection == dir);
		game().keyReleased(key);
		settle();
	}

	/** Shoots the tongue with key and waits until the player has eaten the fruit at col, row. */
	private static void eat(int key, int col, int row) {
		int score = GameCanvas.levelScore;
		press(key);
		waitFor("fruit at " + col + "," + row, 3000, () -> GameCanvas.levelScore == score + 1);
		assertEquals(col, GameCanvas.boardCol);
		assertEquals(row, GameCanvas.boardRow);
		assertEquals(0, GameCanvas.cellTypes[col][row]);
	}

	/** J5: level 0 played by keys through its solution rrrrrrrdllllllL to the goal. */
	@Test
	public void playsLevelToGoalAndKeepsBest() throws Exception {
		startLevel(0);
		assertEquals(1, GameCanvas.moveDirection);
		for (int col = 1; col <= 7; col++)
			eat(FIRE, col, 0);
		turn(DOWN, 2);
		eat('5', 7, 1);
		turn(LEFT, 3);
		for (int col = 6; col >= 1; col--)
			eat(SOFT_LEFT, col, 1);
		// fruit 1 is eaten by colour 0 and leaves colour 0
		assertEquals(0, GameCanvas.currentColor);
		assertEquals(14, GameCanvas.levelScore);
		game().keyPressed(LEFT);
		enterState(60);
		game().keyReleased(LEFT);
		settle();
		assertEquals(0, GameCanvas.screenMode);
		assertEquals(14, GameCanvas.progressBytes[0]);
		String best = restartedGame().getProperty("best");
		assertTrue(best, best.startsWith("[14, "));
	}

	/** J6: on level 1 eating the left fruit first leaves no way on; Yes restarts, No plays on. */
	@Test
	public void stuckDialogRestartsOrPlaysOn() {
		startLevel(1);
		turn(LEFT, 3);
		press(FIRE);
		enterState(3);
		assertEquals(1, GameCanvas.levelScore);
		press(FIRE);
		enterState(0);
		assertEquals(0, GameCanvas.levelScore);
		assertEquals(3, GameCanvas.cellTypes[2][3]);
		enterState(1);
		turn(LEFT, 3);
		press(FIRE);
		enterState(3);
		press(DOWN, FIRE);
		enterState(1);
		sleep(500);
		assertEquals(1, GameCanvas.currentState);
		assertEquals(1, GameCanvas.levelScore);
		assertEquals(0, GameCanvas.cellTypes[2][3]);
		assertEquals(2, GameCanvas.boardCol);
		assertEquals(2, GameCanvas.currentColor);
	}

	/** J7: the right soft key in play opens the options, and each entry goes where it says. */
	@Test
	public void optionsInPlay() {
		startLevel(0);
		eat(FIRE, 1, 0);
		press(SOFT_RIGHT);
		enterState(40);
		press(FIRE);
		enterState(1);
		assertEquals(1, GameCanvas.levelScore);
		assertEquals(1, GameCanvas.boardCol);

		press(SOFT_RIGHT);
		press(DOWN, DOWN, DOWN, DOWN, FIRE);
		enterState(110);
		// the third entry (reset progress) is hidden here: the cursor skips it, select stays
		press(DOWN, DOWN, FIRE);
		assertEquals(110, GameCanvas.currentState);
		press(SOFT_RIGHT);
		enterState(40);

		press(DOWN, FIRE);
		enterState(0);
		assertEquals(0, GameCanvas.levelScore);
		enterState(1);
		press(SOFT_RIGHT);
		press(DOWN, DOWN, DOWN, FIRE);
		enterState(50);
		press(FIRE);
		enterState(1);
		press(SOFT_RIGHT);
		press(DOWN, DOWN, FIRE);
		enterState(20);
	}

	/** J18: the phone suspends and resumes the MIDlet during play; the game shows the options. */
	@Test
	public void resumeDuringPlayShowsOptions() {
		startLevel(0);
		eat(FIRE, 1, 0);
		HostGame.instance.pauseApp();
		sleep(400);
		HostGame.instance.startApp();
		enterState(40);
		press(FIRE);
		enterState(1);
		assertEquals(1, GameCanvas.levelScore);
	}
}
