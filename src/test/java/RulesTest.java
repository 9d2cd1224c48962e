import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/**
 * The board rules of GameCanvas (canMove, checkPath, checkStuck) on boards set up while the
 * game waits on its title, and every built-in level played to its goal through them.
 */
public class RulesTest extends GameTest {

	/** Solutions of levels 0..35 from tools/make_data.py: URDL walk, urdl tongue. */
	static final String[] SOLUTIONS = { "rrrrrrrdllllllL", "rrLLlRRRRrddllllL", "rrrrrrrdllllllldrrrrrrR",
			"rrrrrrrdlllllllD", "rrrrrrdlllllD", "rrrrrrrdlllL", "rrrrrrrDllllllLD", "rrrrrrrdllllllL",
			"rrrrrrrDllllllLdR", "rrrrrdllL", "rrrrrrdllllldrrrrrD", "rrrrrrrDllllllLdrrrR",
			"rrrrrrrdllllllldrrR", "rrrrrdlllllD", "rrrrrrrDlllllL", "rrrrrrdllllldrrrrR", "rrrrrrrdllL",
			"rrrrrrDlllllLdrrrrR", "rrrrrdllllldrrR", "rrrrrrrDllllllLdrrR", "rrrrrrrdlllL",
			"rrrrrrdllllldR", "rrrrrrrDllllllLdrrrrrrrDllllL", "rrrrrrrdllllllldrrrrrR",
			"rrrrrDllllLdrrrrR", "rrrrrrrD", "rrrrrdllllldrrrrrdllL", "rrrrrrrDllllllLdrR",
			"rrrrrdllllldrrrrrdL", "rrrrrrrDllllllLdR", "rrrrrrrdlllL", "rrrrrrDlllllLdrrrrrrDllllL",
			"rrrrrrrdllllllldrR", "rrrrrdllllldrrrrrdlL", "rrrrrrrDllllllLdrrrR", "rrrrrrrdllllL" };

	@Before
	public void emptyBoard() throws Exception {
		GameCanvas.packMode = false;
		game().loadLevel(0);
		GameCanvas.startLevel();
		for (int c = 0; c < 8; c++)
			for (int r = 0; r < 8; r++)
				GameCanvas.cellTiles[c][r] = GameCanvas.cellTypes[c][r] = 0;
		GameCanvas.currentColor = 0;
		GameCanvas.boardCol = GameCanvas.boardRow = 0;
		reach(2);
	}

	static void reach(int cells) throws Exception {
		Field f = GameCanvas.class.getDeclaredField("pathLength");
		f.setAccessible(true);
		f.setInt(null, cells);
	}

	static int pathStep() throws Exception {
		Field f = GameCanvas.class.getDeclaredField("pathStep");
		f.setAccessible(true);
		return f.getInt(null);
	}

	static void terrain(int col, int row, int tile) {
		GameCanvas.cellTiles[col][row] = (byte) tile;
	}

	static void item(int col, int row, int type) {
		GameCanvas.cellTypes[col][row] = (byte) type;
	}

	static boolean tongueFinds(int col, int row, int dir) {
		GameCanvas.checkPath(col, row, dir);
		return GameCanvas.pathFound;
	}

	@Test
	public void walkingFollowsLayersRampsAndBlocks() {
		terrain(1, 0, 8); // ramp up to the right
		terrain(2, 0, 3); // raised
		terrain(3, 0, 10); // ramp up to the left, seen from (2,0) leading down
		terrain(1, 1, 5);
		terrain(2, 1, 6);
		terrain(3, 1, 11);
		assertTrue(GameCanvas.canMove(1, 0, 0, 0)); // ground onto a ramp
		assertTrue(GameCanvas.canMove(2, 0, 1, 0)); // up the ramp in its direction
		assertFalse(GameCanvas.canMove(1, 1, 1, 0)); // block 5
		assertFalse(GameCanvas.canMove(2, 1, 2, 0)); // block 6
		assertFalse(GameCanvas.canMove(3, 1, 3, 0)); // wall 11
		assertTrue(GameCanvas.canMove(3, 0, 2, 0)); // raised onto a ramp against its direction
		assertTrue(GameCanvas.canMove(1, 0, 2, 0));
		terrain(4, 0, 3);
		assertFalse(GameCanvas.canMove(4, 0, 4, 1)); // ground straight onto raised
		terrain(5, 1, 7); // ramp pointing up, left of raised (6,1)
		terrain(6, 1, 3);
		assertFalse(GameCanvas.canMove(6, 1, 5, 1)); // off a ramp across its direction
		assertFalse(GameCanvas.canMove(0, -1, 0, 0)); // off the board
		assertFalse(GameCanvas.canMove(0, 0, 0, 0));
	}

	@Test
	public void tongueReachesGroupCellsAndEatsOnlyItsColour() throws Exception {
		item(2, 0, 1); // eaten by colour 0
		assertTrue(tongueFinds(0, 0, 1));
		assertEquals(2, pathStep());
		item(2, 0, 0);
		item(3, 0, 1);
		assertFalse(tongueFinds(0, 0, 1)); // beyond the reach of group 2
		reach(3);
		assertTrue(tongueFinds(0, 0, 1));
		item(1, 0, 5); // fruit of colour 1 in front stops the tongue
		assertFalse(tongueFinds(0, 0, 1));
		assertEquals(0, pathStep());
		item(1, 0, 17); // multicolour fruit: any colour eats it
		assertTrue(tongueFinds(0, 0, 1));
		assertEquals(1, pathStep());
		item(1, 0, 19); // the goal is passed over
		assertTrue(tongueFinds(0, 0, 1));
		assertEquals(3, pathStep());
		GameCanvas.currentColor = 4; // after 17 every fruit is eaten
		item(0, 1, 16);
		assertTrue(tongueFinds(0, 0, 2));
		assertEquals(4, GameCanvas.getTypeOf(17));
		assertEquals(3, GameCanvas.getTypeOf(16));
	}

	@Test
	public void tonguePassesBlocksNotWallsOrRaisedGround() throws Exception {
		item(0, 2, 1);
		terrain(0, 1, 5);
		assertTrue(tongueFinds(0, 0, 2));
		terrain(0, 1, 11);
		assertFalse(tongueFinds(0, 0, 2));
		terrain(0, 1, 3);
		assertFalse(tongueFinds(0, 0, 2));
		terrain(0, 1, 9); // a ramp down leads the tongue onto raised ground
		terrain(0, 2, 3);
		assertTrue(tongueFinds(0, 0, 2));
		terrain(0, 2, 0); // raised tongue does not eat on the ground
		terrain(0, 0, 3);
		terrain(0, 1, 3);
		assertFalse(tongueFinds(0, 0, 2));
	}

	@Test
	public void stuckCheckFiresOnlyWhenNothingIsLeftToReach() {
		terrain(1, 0, 11);
		terrain(0, 1, 11);
		item(2, 0, 1);
		GameCanvas.checkStuck();
		assertTrue(GameCanvas.stuck); // walled in, fruit out of reach
		terrain(1, 0, 5);
		GameCanvas.checkStuck();
		assertFalse(GameCanvas.stuck); // the tongue crosses the block
		terrain(1, 0, 11);
		item(2, 0, 0);
		terrain(0, 1, 0);
		item(0, 2, 19);
		GameCanvas.checkStuck();
		assertFalse(GameCanvas.stuck); // the goal can be walked to
		item(0, 1, 5);
		GameCanvas.checkStuck();
		assertTrue(GameCanvas.stuck); // fruit of another colour bars the way
	}

	/** Every built-in level ends on its goal with all its target fruit eaten, never stuck on the way. */
	@Test
	public void everyLevelIsPerfectlyCompletable() throws Exception {
		for (int level = 0; level < 36; level++) {
			game().loadLevel(level);
			GameCanvas.startLevel();
			for (char move : SOLUTIONS[level].toCharArray()) {
				int dir = "urdl".indexOf(Character.toLowerCase(move));
				int c = GameCanvas.boardCol, r = GameCanvas.boardRow;
				int[] d = GameCanvas.directions[dir];
				if (Character.isUpperCase(move)) {
					int tile = GameCanvas.getItemAt(c + d[0], r + d[1]);
					assertTrue("level " + level, GameCanvas.canMove(c + d[0], r + d[1], c, r) && (tile == 0 || tile == 19));
					GameCanvas.boardCol += d[0];
					GameCanvas.boardRow += d[1];
				} else {
					assertTrue("level " + level, tongueFinds(c, r, dir));
					int col = c + d[0] * pathStep(), row = r + d[1] * pathStep();
					GameCanvas.currentColor = GameCanvas.getTypeOf(GameCanvas.getItemAt(col, row));
					GameCanvas.collectCell(col, row);
					GameCanvas.boardCol = col;
					GameCanvas.boardRow = row;
					GameCanvas.checkStuck();
					assertFalse("level " + level + " stuck", GameCanvas.stuck);
				}
			}
			assertTrue("level " + level, GameCanvas.isExit());
			assertEquals("level " + level, GameCanvas.targetCounts[level], GameCanvas.levelScore);
		}
	}
}
