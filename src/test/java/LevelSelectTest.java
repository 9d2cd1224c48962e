import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class LevelSelectTest extends GameTest {

	/** Opens the level select from the main menu with the cursor on level 0. */
	private static void levelSelectAtStart() {
		if (GameCanvas.currentState == 60)
			press(FIRE);
		openMenuEntry(0);
		enterState(50);
		settle();
		for (int i = 0; i < 20 && GameCanvas.selectedLevel != 0; i++) {
			int level = GameCanvas.selectedLevel;
			press(level % 9 >= 3 ? UP : LEFT);
			waitFor("cursor", 3000, () -> GameCanvas.selectedLevel != level);
		}
	}

	/** Starts level 0 and walks down from the start straight onto the goal, eating nothing. */
	private static void walkLevel0ToGoal() {
		levelSelectAtStart();
		press(FIRE);
		enterState(1);
		game().keyPressed(DOWN);
		enterState(60);
		game().keyReleased(DOWN);
		settle();
		assertTrue(CutscenePlayer.running);
	}

	/** J4: the cursor moves; page 0 opens page 1 at 90% of its targets (112 of 125), not below. */
	@Test
	public void cursorAndPageSlides() {
		levelSelectAtStart();
		assertEquals(112, GameCanvas.levelTargets[0]);
		press(RIGHT);
		assertEquals(1, GameCanvas.selectedLevel);
		press(DOWN);
		assertEquals(4, GameCanvas.selectedLevel);
		press(LEFT, UP, RIGHT, RIGHT);
		assertEquals(2, GameCanvas.selectedLevel);
		for (int i = 0; i < 8; i++)
			GameCanvas.progressBytes[i] = (byte) GameCanvas.targetCounts[i];
		GameCanvas.progressBytes[8] = 0; // page 0 sums 111
		press(RIGHT);
		sleep(1200);
		assertEquals(2, GameCanvas.selectedLevel);
		GameCanvas.progressBytes[8] = 1; // 112
		press(RIGHT);
		waitFor("page 1", 3000, () -> GameCanvas.selectedLevel == 9);
		press(LEFT);
		waitFor("page 0", 3000, () -> GameCanvas.selectedLevel == 2);
		press(SOFT_RIGHT);
		enterState(20);
		Arrays.fill(GameCanvas.progressBytes, (byte) 0);
	}

	/** J8: the result screen after a real end of level 0, by the scores it meets. */
	@Test
	public void resultScreens() {
		Arrays.fill(GameCanvas.progressBytes, (byte) 0);
		walkLevel0ToGoal();
		assertEquals(1, GameCanvas.screenMode); // target missed: 0 of 14
		assertEquals(0, GameCanvas.runScore);
		assertEquals(14, GameCanvas.thresholdTarget);
		assertTrue(GameCanvas.vText.size() >= 2);
		assertTrue(GameCanvas.vText.toString(), GameCanvas.vText.toString().contains("14"));
		assertTrue(CutscenePlayer.images[10] != null || CutscenePlayer.images[16] != null);
		press(FIRE);
		enterState(50);
		assertFalse(CutscenePlayer.running);

		Arrays.fill(GameCanvas.progressBytes, (byte) 1);
		walkLevel0ToGoal();
		assertEquals(3, GameCanvas.screenMode); // every level scored
		assertNotNull(CutscenePlayer.images[9]);
		sleep(1000);
		assertEquals(60, GameCanvas.currentState);
		waitFor("script end closes the result", 8000, () -> GameCanvas.currentState == 50);
		assertTrue(CutscenePlayer.finished);
		assertTrue("ended at frame " + CutscenePlayer.frame, CutscenePlayer.frame >= 48); // its 99 entry's time

		for (int i = 0; i < 36; i++)
			GameCanvas.progressBytes[i] = (byte) GameCanvas.targetCounts[i];
		walkLevel0ToGoal();
		assertEquals(2, GameCanvas.screenMode); // every level perfect
		assertNotNull(CutscenePlayer.images[16]);
		press(FIRE);
		enterState(50);
		Arrays.fill(GameCanvas.progressBytes, (byte) 0);
	}

	/** J14: main menu entry 1 plays level 0 by its replay to the goal; select leaves at once. */
	@Test
	public void demoPlaysToGoalAndSelectLeaves() {
		openMenuEntry(1);
		enterState(1);
		assertTrue(GameCanvas.replayMode);
		waitFor("demo end", 30000, () -> GameCanvas.currentState == 20);
		assertEquals(14, GameCanvas.levelScore);
		assertTrue(GameCanvas.isGoal(GameCanvas.boardCol, GameCanvas.boardRow));
		openMenuEntry(1);
		enterState(1);
		waitFor("demo eats", 5000, () -> GameCanvas.levelScore > 0);
		press(FIRE);
		assertEquals(20, GameCanvas.currentState);
		assertTrue(GameCanvas.levelScore < 14);
	}

	/** J17: 2684 2684 opens every page; 7469 then 5, 4, 1, 2 force result screens 6, 7, 0, 3. */
	@Test
	public void keySequences() {
		int[] targets = GameCanvas.levelTargets.clone();
		try {
			toMainMenu();
			assertEquals(112, GameCanvas.levelTargets[0]);
			press('2', '6', '8', '4', '2', '6', '8', '4');
			assertArrayEquals(new int[] { 0, 0, 0 }, GameCanvas.levelTargets);
			Arrays.fill(GameCanvas.progressBytes, (byte) 0);
			levelSelectAtStart();
			for (int page = 1; page <= 3; page++) {
				int first = 9 * page;
				press(RIGHT, RIGHT, RIGHT);
				waitFor("page " + page + " open", 3000, () -> GameCanvas.selectedLevel == first);
			}
			press(RIGHT, RIGHT, RIGHT);
			sleep(1200);
			assertEquals(29, GameCanvas.selectedLevel); // no page after the last
		} finally {
			System.arraycopy(targets, 0, GameCanvas.levelTargets, 0, 3);
		}
		int[][] forced = { { '5', 3 }, { '4', 2 }, { '1', 0 }, { '2', 1 } };
		for (int[] f : forced) {
			toMainMenu();
			press('7', '4', '6', '9', f[0]);
			enterState(60);
			assertEquals("after 7469" + (char) f[0], f[1], GameCanvas.screenMode);
			assertTrue(CutscenePlayer.running);
			press(FIRE);
			enterState(50);
		}
	}
}
