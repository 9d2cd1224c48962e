/*
 * Runs a grid puzzle game on a MIDP canvas as a screen state machine: screenId selects what
 * updateGame does with the keys and what paintMenu draws. runLoop calls updateGame over and over;
 * each call reads keys, updates the current screen, waits out the rest of the frame delay and
 * repaints, while changeScreen frees and loads images and sets the soft keys whenever the screen
 * changes. Each level is an 8x8 board: floor tiles in tileGrid and items in pieceGrid, both loaded
 * from a resource. The player walks one cell at a time or sends out a slide (probePath, startMove,
 * updateSlide) to pick up items. visibleGrid marks which cells to redraw this frame, and progress
 * is stored in one record through serializeSave and deserializeSave.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Only one instance is built, and runLoop drives it through HostGame. Nearly every field is
 * static, so the static board routines and the instance methods that handle input and painting
 * share one set of state.
 */
class GameScreen extends BaseCanvas {

	/**
	 * Created in loading step 5. changeScreen, updateSlide and updateDrop call it directly, so
	 * those paths must not run before loading reaches that step.
	 */
	public static SoundManager soundPlayer;

	/**
	 * Set by resumeGame. On board screens 0 and 1 the next update then jumps to screen 7, just as
	 * a menu request would; changeScreen clears it again.
	 */
	public static boolean gameMenuPending = false;
	/**
	 * Set by updateViewport. paintFrame then fills the whole screen with black once and clears the
	 * flag, which erases what an earlier, larger viewport left outside the new one.
	 */
	public static boolean clearScreen = false;
	/**
	 * Added to the y of every string drawn through drawText.
	 */
	public static int textShift = 0;

	/**
	 * Only shown, plus one, in the level label of challenge mode.
	 */
	public static int packIndex = -1;
	/**
	 * Read in challenge mode only: index 1 gives the board size and index 2 onward gives the
	 * per-level goals, through getSaveByte.
	 */
	public static byte[] saveData = null;
	/**
	 * One best count for each of the nine challenge levels. deserializeSave fills it and
	 * drawLevelCell compares it with getSaveByte of the same index.
	 */
	public static int[] levelScores = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public static boolean challengeMode = false;
	/**
	 * updateGame sets this right after changeScreen(14) returns, because entering screen 14 clears
	 * it. While it is set, the third pause entry is hidden and leaving with key 6 goes back to
	 * screen 7 instead of 5.
	 */
	public static boolean pauseFromGameMenu = false;
	/**
	 * Size of one floor tile: loadTileSet takes the tile sheet's width and a twelfth of its
	 * height.
	 */
	public static int tileWidth, tileHeight;
	/**
	 * One of the five stacked frames in the button image, centred within a tile by buttonX and
	 * buttonY.
	 */
	public static int buttonWidth, buttonHeight;
	public static int buttonX, buttonY;
	/**
	 * Each is a quarter of its sheet's width and height, since menuImages[0] and pieceImage are
	 * both drawn as 4x4 frame grids.
	 */
	public static int frameWidth, frameHeight, spriteWidth, spriteHeight;
	public static int animFrame;
	/**
	 * Copied from lineHeight on entering screen 9 and added to that screen's viewport height.
	 */
	public static int savedRowHeight;
	/**
	 * Collects error text from loading and saving; pressing key 7 appends the screen size.
	 */
	public static String errorLog = null;

	/**
	 * Minimum milliseconds per updateGame call. It is 80 by default, 50 after entering an overlay
	 * screen and 85 on screen 9.
	 */
	private static int frameDelay = 10 * 8;

	public static int barHeight = 16;
	public static int menuBarHeight;
	public static int extraBottom;

	/**
	 * Set by changeScreen. The next updateGame marks every board cell visible once and then clears
	 * it.
	 */
	private static boolean showAllPending = false;

	private static boolean tickLock = false;

	/**
	 * When not -1, the next entry into screen 9 shows this message id instead of working one out,
	 * and the value is reset to -1.
	 */
	private static int forcedDialog = -1;

	/**
	 * paintMenu marks every cell visible and clears this flag before drawing. Screen 0 sets it on
	 * every paint, so that screen always redraws the whole board.
	 */
	public static boolean showAllOnPaint = false;

	/**
	 * Counts loading frames; getDotText turns it into one to four dots.
	 */
	public static int dotIndex = 0;
	public static boolean pausedFlag = false;

	public static long startTime = 0;
	public static Image scrollUpImage;
	public static Image scrollDownImage;
	public static Image trailImage;

	public static Image[] menuImages = { null, null, null, null };

	String infoText;

	/**
	 * While false, screens 4 and 12 show only the loading text.
	 */
	public static boolean screenReady = false;

	// Key sequences; -1 stands for the moment no key is held between presses
	private static final int[][] cheatCodes =
		{{2, -1, 6, -1, 8, -1, 4, -1, 2, -1, 6, -1, 8, -1, 4, -1},
		 {3, -1, 3, -1, 3, -1, 3, -1},
		 {9, -1, 9, -1, 9, -1, 9, -1},
		 {7, -1, 4, -1, 6, -1, 9, -1, 5, -1},
		 {7, -1, 4, -1, 6, -1, 9, -1, 4, -1},
		 {7, -1, 4, -1, 6, -1, 9, -1, 1, -1},
		 {7, -1, 4, -1, 6, -1, 9, -1, 2, -1},
		 {9, -1, 9, -1, 9}
		};

	/**
	 * For each cheat sequence, the index of the next entry expected from lastKey.
	 */
	private int[] cheatProgress = {0, 0, 0, 0, 0, 0, 0, 0};

	/**
	 * When set, paintFrame draws the loading text for one frame instead of the screen and then
	 * clears it.
	 */
	public static boolean showLoading = false;
	public static boolean debugFlag = false;

	/**
	 * Index into menuTextIds on the main menu, screen 5, wrapped to 0..5.
	 */
	private static int menuSelection = 0;

	/**
	 * Number of entries on screen 7; gameMenuSelection wraps within it.
	 */
	private static int gameMenuCount = 5;
	private static int gameMenuSelection = 0;

	private static int optionSelection = 0;
	private static int dialogSelection = 0;
	private static int optionCount = 2;

	private static int pauseSelection = 0;
	private static int bottomY;
	/**
	 * Sound number chosen on the pause screen; it wraps within 0..12.
	 */
	private static int soundNumber = 0;
	private static int pauseOptionCount = 3;

	/**
	 * A single vertical strip of nine equal frames; loadDigits sets digitHeight to a ninth of its
	 * height.
	 */
	private static Image digitImage = null;
	/**
	 * Column across all level pages: cursorIndex / 3 is the page and cursorIndex % 3 the column on
	 * it.
	 */
	private static int cursorIndex = 0;

	/**
	 * Row of the level cursor, 0..2.
	 */
	private static int cursorRow = 0;

	/**
	 * Grows by 4 per update while a page slides. slideDirection is 0 when still; at the end of a
	 * slide, 1 moves cursorIndex forward and any other value moves it back.
	 */
	private static int slideOffset = 0;
	private static int slideDirection = 0;

	public static int textScroll = 0;
	/**
	 * Redraw requests for the level select screen; drawLevelSelect clears both after each frame.
	 */
	public static boolean dirtyRegion = true;
	public static boolean fullRedraw = true;

	/**
	 * Highlighted answer on the dialog of screen 3: 0 leads to screen 0, 1 to screen 1.
	 */
	private static int dialogChoice = 0;
	private static boolean restartChosen = false;
	private static boolean continueChosen = false;
	public static boolean moveDone = false;
	public static boolean replayMode = false;
	/**
	 * replayPos indexes replayData, replayCommand holds the command being applied and replayWait
	 * counts updates left before the next read.
	 */
	public static int replayPos = 0;
	public static int replayCommand = -1;
	public static int replayWait = 0;
	public static byte[] replayData;

	/**
	 * Set when screen 9 is entered and shown in the round message: collected count, level goal and
	 * best count.
	 */
	public static int roundScore;
	public static int targetScore;
	public static int bestScore;
	public static boolean needsFullRedraw = false;

	/**
	 * Per world: roundTargets minus what is collected there, never below 0. Zero shows the
	 * next-page hint.
	 */
	public static int[] remainingCounts = { 10, 10, 10 };

	public static Display display = null;

	private static Image panelImage = null;

	private static Image introImage = null;
	private static Image backgroundImage = null;
	/**
	 * Built in loading step 9. changeScreen calls stop on it for every target screen except 12, so
	 * it must exist before any other change.
	 */
	private static CutscenePlayer messageBox = null;

	/**
	 * Reset on every screen change; screen 0 moves on to play after 25 updates.
	 */
	public static int frameCount = 0;
	/**
	 * Current screen. changeScreen sets it to 18 for the length of a change and to the new id only
	 * at the end.
	 */
	public static int screenId = -1;
	/**
	 * currentCell is the selected level index, 0..35; initStep counts loading steps up to 12.
	 */
	public static int currentCell, initStep;
	private static long lastFrameTime;

	/**
	 * When set, drawSoftKeys repaints the bottom bar and clears it; setLabels always sets it.
	 */
	public static boolean hudDirty = false;

	/**
	 * Side in pixels of one cell of the nine-cell panel image.
	 */
	public static int cellSize = 16;

	public static HostGame host;

	public static String leftLabel, rightLabel;
	/**
	 * Starting at -2 makes the constructor's setLabels(-1, -1) miss the equality check and set
	 * both labels.
	 */
	public static int leftLabelId = -2;
	public static int rightLabelId = -2;
	public static StringBuffer textBuffer;

	/**
	 * True when the screen is at least 144 pixels high.
	 */
	public static boolean wideScreen;

	public static boolean musicOn = false;

	public static boolean initialized = false;

	public static long lastSaveTime = 0;
	public static long saveIntervalMs = 50;

	/**
	 * Open only between openStore and closeStore.
	 */
	private static RecordStore recordStore = null;

	private static final byte[] saveHeader = {83, 121, 121, 32, 86, 101, 114, 61, 48,
			53}; // "Syy Ver=05"

	/**
	 * Picks the header text on screen 9: 0 goal met, 1 round score, 2 all levels at goal, 3 total
	 * summary.
	 */
	public static int subScreen = -1;

	public static final String[] dotTexts =
	{
		".", "..", "...", "...."
	};

	/**
	 * Text ids of the six main-menu entries; updateMenu acts on positions 0..4 and sends the last
	 * to screen 16.
	 */
	public static final int[] menuTextIds =
	{
		29, 30, 31, 33, 34, 35
	};
	public static final int menuCount = menuTextIds.length;

	/**
	 * With these defaults centerOffset is 65 - 14 - 7 = 44 and hudHeight is 65 - 14 = 51.
	 */
	public static int lineHeight = 14;
	public static int panelWidth = 96;
	public static int centerOffset = 65 - lineHeight - 7;

	public static int shadowOffset = -6;
	public static int shadowOffsetY = -7;

	public static int hudWidth = 96;
	public static int hudHeight = 65 - lineHeight;

	public static int menuScroll = 0;

	public static int gridX;
	public static int gridY;
	public static int cellWidth;
	public static int cellHeight;
	public static int digitX = 1;
	public static int hintY = 40;
	public static int hintX = 87;
	public static int arrowY = 40;
	public static int digitWidth = 30;
	public static int digitHeight = 20;

	public static final int[] optionYs = { 72, 88, 114, 130 };
	/**
	 * Computed when the class loads, while gridX is still 0, so it is 102. A page slide adding 4
	 * per update finishes on the 26th update, when 104 exceeds it.
	 */
	private static int slideDistance = 96 - gridX + 6;

	public static final int[] rowY =
	{ 2, 14 + 1, 26, 39 - 2 };

	public static int topBarHeight = 16;
	/**
	 * Starts at 49 with bottomBarHeight 50, but updateLayout sets both from the real screen size.
	 */
	public static int dialogTop = 65 - topBarHeight;
	public static int bottomBarHeight = 115 - dialogTop - topBarHeight;

	/**
	 * Set by initBoard to the very menuImages array, so images loaded into it later are seen here.
	 * It is indexed by spriteIndex.
	 */
	static private Image[] tileSprites;

	/**
	 * Number of updates a just-chosen direction must stay held before the player steps; set to 1
	 * on a turn.
	 */
	private static int turnDelay;
	/**
	 * Player cell; destCol and destRow are the cell the current move ends on.
	 */
	public static int selCol, selRow;
	public static int destCol, destRow;
	/**
	 * Pixels left in a one-cell step; -1 when no step is running.
	 */
	private static int moveProgress;
	/**
	 * Set when a slide stops short of maxSteps without a target, which picks sound 3 when it
	 * finishes.
	 */
	private static boolean stoppedShort;
	/**
	 * Longest slide in cells, from getBoardSize.
	 */
	private static int maxSteps;
	/**
	 * Slide length in pixels; slideTimer is how far the slide has extended and slideLen how far
	 * the player has ridden along it.
	 */
	private static int moveDistance;
	private static int slideTimer;
	private static int slideLen;

	/**
	 * Slide phases: moving covers the whole slide, animating while it extends, returning while the
	 * player travels to a found target.
	 */
	private static boolean moving;
	private static boolean animating;
	private static boolean returning;

	/**
	 * Facing, as an index into directionOffsets: 0 up, 1 right, 2 down, 3 left.
	 */
	public static int moveDir;
	private static int captureCount;
	private static int captureSide;
	/**
	 * Results of probePath: cells the slide covers and whether it ends on a piece it can take.
	 */
	private static int stepIndex;
	public static boolean reachedGoal;

	/**
	 * Kind of the player piece, 0..3, or 4 for the kind that passes any piece. previousPiece sinks
	 * out of view while fallOffset grows.
	 */
	public static int currentPiece;
	public static int previousPiece;
	public static int rotateFrame;
	public static int spriteIndex;
	public static int fallOffset;

	/**
	 * animSpeed is the full step in pixels and animDecay the pixels taken off moveProgress per
	 * update.
	 */
	private static int animSpeed;
	private static int animDecay;

	/**
	 * Player position in board pixels, before centring and the height lift.
	 */
	private static int cameraX;
	private static int cameraY;

	/**
	 * Height lift of the player; updateBoard moves currentHeight toward targetHeight by 2 pixels
	 * per update.
	 */
	private static int targetHeight;
	private static int currentHeight;
	/**
	 * While a step animates, animToggle switches between frames 0 and 1.
	 */
	private static boolean animFlag = false;
	public static int animToggle = 0;
	public static boolean trailActive = false;

	/**
	 * Cell computed by setProbe.
	 */
	private static int probeCol = 0;
	private static int probeRow = 0;

	private static boolean dropPending = false;
	private static boolean dropActive = false;

	public static final int[][] directionOffsets =
		{
		{ 0, -1 }, // Up
		{  1, 0 }, // Right
		{ 0,  1 }, // Down
		{ -1, 0 }  // Left
		};

	/**
	 * boardX and boardY are the sprite's top left, computed by drawPlayer. slideTipX and slideTipY are
	 * where drawTrail last drew the slide tip.
	 */
	public static int boardX = 0;
	public static int boardY = 0;
	public static int slideTipX = 0;
	public static int slideTipY = 0;

	public static int dropHeight;
	public static int dropSpeed;

	/**
	 * loadedSet is the set whose frames are cut in tileFrames; loadTileSet rebuilds them only when
	 * currentSet differs.
	 */
	public static int loadedSet = -1;
	public static int currentSet = -1;

	/**
	 * Indexed by floor tile id; getTileHeightAt returns the entry, which is subtracted from sprite
	 * y.
	 */
	public static final byte[] tileHeights = { 0, 0, 0,
	                                           3, 3, 0,
	                                           0, 2, 2,
	                                           2, 2, 0 };

	/**
	 * Items to collect in each of the 36 levels; sumScores groups them into four worlds of nine.
	 */
	public static int[] levelGoals =
	{
		14, 10, 22, 15, 12, 11,
		13, 14, 14, 8,  18, 17,
		18, 11, 12, 17, 10, 16,
		14, 16, 11, 13, 25, 21,
		14, 7,  20, 15, 18, 14,
		11, 22, 17, 19, 17, 12,
	};

	public static int levelIndex = 0;

	/**
	 * Items collected in the current level; collectPiece adds one each time.
	 */
	public static int collectedCount = 0;
	public static int originX = 0;
	public static int originY = 16;
	/**
	 * animTick cycles 0..7 and waveFrame is animTick / 2.
	 */
	public static int animTick;
	public static int waveFrame;

	public static Image tileImage = null;
	public static Image pieceImage = null;

	public static Image buttonImage;

	public static int sparkleFrame;

	/**
	 * waveTick cycles 0..3 on every update, and waveStep moves on each time waveTick wraps.
	 */
	private static int waveStep = 0;
	private static int waveTick = 0;

	/**
	 * Per world: how many items must be collected there before the next page opens, as set by
	 * computeRoundTargets.
	 */
	public static int[] roundTargets = { 1, 1, 1 };
	public static int targetPercent = 90;

	/**
	 * Best collected count per level. loadAssets replaces this array with a new zeroed one, so
	 * loadGame must run after it.
	 */
	public static byte[] levelProgress =
	{
		0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0,
	};

	static public int tickCounter = 0;
	public static boolean assetsLoaded = false;
	/**
	 * Board grids are indexed [col][row], both 0..7.
	 */
	public static byte[][] tileGrid;
	public static byte[][] pieceGrid;
	/**
	 * 1 marks a cell to redraw this frame; drawWorld clears it after drawing.
	 */
	public static byte[][] visibleGrid;
	/**
	 * Bit 1 means waiting to be visited and bit 2 means visited, as floodReach uses them.
	 */
	public static byte[][] reachGrid;

	/**
	 * checkStuck sets it when neither walking nor sliding can reach anything more;
	 * handleRoundEnd then opens screen 3.
	 */
	public static boolean levelStuck = false;
	public static boolean firstFrame = true;
	public static int visibleCount = 0;
	/**
	 * Computed when the class loads, while both sizes are 0; loadTileSet sets the real value.
	 */
	public static int pieceOffsetX = (tileWidth - spriteWidth) / 2;

	/**
	 * The twelve tile frames cut from the tile sheet into their own images, so drawTileGrid draws
	 * them without clipping.
	 */
	public static Image[] tileFrames;

	/**
	 * Fonts come first because updateLayout and the drawing code use them. setLabels(-1, -1)
	 * leaves both soft keys empty until a screen sets its own.
	 */
	public GameScreen(HostGame host) {
		GameScreen.host = host;
		mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lastFrameTime = System.currentTimeMillis();
		initGame();
		textBuffer = new StringBuffer(256);
		setup();
		setLabels(-1, -1);

		updateLayout();
	}

	/**
	 * Example: a 128-pixel-high screen gives bottomY 112 and dialogTop 112 - 16 - 16 = 80.
	 */
	public void updateLayout()
	{
		screenWidth = getWidth();
		screenHeight = getHeight();

		bottomY = screenHeight - barHeight;
		topBarHeight = 16;
		bottomBarHeight = 16;
		dialogTop = bottomY - topBarHeight - bottomBarHeight;
	}

	/**
	 * For each sequence, a key equal to the expected entry moves it on one. Any other key resets
	 * it, except -1 and a repeat of the entry just matched, so holding a key does not break a
	 * sequence. Example {3,-1,...}: pressing 3 moves to index 1, holding 3 keeps it there, and
	 * releasing gives -1 and index 2. Completing a sequence resets it and returns at once, so at
	 * most one fires per update.
	 */
	public void checkCheatCode() {
		for (int code = 0; code < cheatProgress.length; code++) {
			int pos = cheatProgress[code];
			if (cheatCodes[code][pos] == lastKey) {
				pos++;
				if (pos > cheatCodes[code].length - 1) {
					cheatProgress[code] = 0;
					applyCheat(code);
					return;
				}
				cheatProgress[code] = pos;
			} else if ((pos <= 0 || cheatCodes[code][pos - 1] != lastKey) && lastKey != -1) {
				cheatProgress[code] = 0;
			}
		}
	}

	/**
	 * Restarts the loading steps that runInitStep walks through.
	 */
	public void restartLoading() {
		initStep = 0;
	}

	/**
	 * Drops the old image first so it is not kept while the new one loads.
	 */
	public void loadIntro() {
		introImage = null;
		HostGame.getFreeMemory();
		introImage = loadImage(75);
	}

	public void onEnter() {}

	/**
	 * Runs one loading step per update while screen 12 is shown. Steps without a case still count,
	 * so the loading bar keeps moving. If a step throws, the counter is not advanced and the same
	 * step runs again on the next update.
	 */
	public void runInitStep() {
		boolean flag = false;
		try {
			switch (GameScreen.initStep) {
			case 0:     // Check wide screen or not
				if (screenHeight >= 144) {
					GameScreen.wideScreen = true;
				} else {
					GameScreen.wideScreen = false;
				}
				break;

			case 2:     // Load intro image
				loadIntro();
				GameScreen.screenReady = true;
				break;

			case 4:
				// loadAssets must come before loadGame, because it replaces levelProgress with a
				// zeroed array that would wipe the loaded progress.
				GameScreen.replayData = new byte[300];
				loadAssets();

				loadGame(false);

				computeRoundTargets();
				break;

			case 5:
				computeRoundTargets();

				for (int i = 0; i < 3; i++) {
					remainingCounts[i] = roundTargets[i] - sumScores(i, false);
					if (remainingCounts[i] < 0) {
						remainingCounts[i] = 0;
					}
				}

				GameScreen.soundPlayer = new SoundManager();
				GameScreen.soundPlayer.playSound(0, true);

				GameScreen.menuImages[0] = loadImage(62);
				menuImages[1] = loadImage(63);

				// The menu images are 4x4 frame sheets; one frame is a quarter of each side.
				frameWidth = menuImages[0].getWidth() / 4;
				frameHeight = menuImages[0].getHeight() / 4;

				break;

			case 6:
				menuImages[2] = loadImage(64);
				menuImages[3] = loadImage(65);
				break;

			case 7:
				GameScreen.pieceImage = loadImage(0);

				spriteWidth = pieceImage.getWidth() / 4;
				spriteHeight = pieceImage.getHeight() / 4;

				trailImage = loadImage(1);
				break;

			case 8:
				// Needs steps 5 and 6 first, since initBoard aliases tileSprites to menuImages.
				initBoard(this);
				break;

			case 9: // Message box
				messageBox = new CutscenePlayer(this);
				break;

			case 11:
				scrollUpImage = loadImage(2);
				scrollDownImage = loadImage(3);

				extraBottom = barHeight;
				break;

			case 12:
				// Step 12 is the last one; the title screen is entered after the counter moves on.
				flag = true;
				break;

			default:
				break;
			}

			GameScreen.initStep++;
			if (flag) {
				// Enter title screen
				changeScreen(4);
			}
		} catch (Exception e) {
			errorLog += e.toString();
		}
	}

	/**
	 * panelImage is a vertical strip of nine cellSize frames laid out as a three-by-three border:
	 * top 0..2, middle 3..5, bottom 6..8, with left, middle and right columns in each group.
	 * Example: the top-right cell of a 6x4 panel uses 0 + 2 = 2. Each cell is clipped and the
	 * strip shifted up by idx cells to show just that frame.
	 */
	public void drawTiledPanel(Graphics graphics, int x, int y, int width, int height) {
		for (int rowIdx = 0; rowIdx < height; rowIdx++) {
			for (int col = 0; col < width; col++) {
				int drawX = x + col * cellSize;
				int drawY = y + rowIdx * cellSize;

				graphics.setClip(drawX, drawY, cellSize, cellSize);

				int idx;
				if (rowIdx == 0) {
					idx = 0;
				} else if (rowIdx == height - 1) {
					idx = 6;
				} else {
					idx = 3;
				}

				if (col != 0) {
					if (col == width - 1) {
						idx += 2;
					} else {
						idx += 1;
					}
				}

				graphics.drawImage(panelImage, drawX, drawY - idx * cellSize, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Repaints the bottom bar only when hudDirty is set. The vertical translation is flipped to
	 * its negative while drawing, and it is 0 when the method returns.
	 */
	public void drawSoftKeys(Graphics graphics) {
		graphics.getTranslateX();
		int prevY = graphics.getTranslateY();
		graphics.translate(0, -2 * prevY);

		if (hudDirty) {
			graphics.setClip(0, 0, viewWidth, screenHeight);
			graphics.setColor(0x116633);
			graphics.fillRect(0, bottomY, viewWidth, barHeight);
			graphics.setColor(0x22aa99);
			graphics.fillRect(0 + 1, bottomY + 1, viewWidth - 2, barHeight - 2);
			graphics.setColor(0x33ccbb);
			// Two lighter halves give the left and right soft-key areas.
			graphics.fillRect(0 + 2, bottomY + 1, viewWidth / 2 - 2, barHeight - 2);
			graphics.fillRect(viewWidth / 2 + 2, bottomY + 1, viewWidth / 2 - 4, barHeight - 2);

			graphics.setColor(0xffffff);
			graphics.setFont(smallFont);
			int textY = bottomY + barHeight / 2;
			if (leftLabel != null) {
				drawText(graphics, leftLabel, 5, textY, Graphics.LEFT | Graphics.VCENTER);
			}
			if (rightLabel != null) {
				drawText(graphics, rightLabel, viewWidth - 5, textY, Graphics.RIGHT | Graphics.VCENTER);
			}
			hudDirty = false;
		}
		graphics.translate(0, prevY);
	}

	// VCENTER is not accepted by drawString, so it is turned into TOP with the y moved up by half a line
	public static void drawText(Graphics graphics, String text, int x, int y, int flags) {
		if ((flags & Graphics.VCENTER) != 0) {
			// ^ binds tighter than |, so VCENTER is cleared and TOP added: LEFT|VCENTER becomes
			// LEFT|TOP.
			flags = flags ^ Graphics.VCENTER | Graphics.TOP;
			y -= graphics.getFont().getHeight() / 2;
		}

		graphics.drawString(text, x, y + textShift, flags);
	}

	/**
	 * Fills everything above the soft-key bar, then, if fillBody is set, draws a title strip
	 * menuBarHeight high with the text centred in it.
	 */
	private void drawHeaderBar(Graphics graphics, int titleIndex, boolean fillBody) {
		graphics.setColor(0xff6485);
		graphics.setClip(0, 0, screenWidth, bottomY);
		graphics.fillRect(0, 0, screenWidth, bottomY);

		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (fillBody) {
			graphics.setColor(0x116633);
			graphics.fillRect(0, 0, screenWidth, menuBarHeight);

			graphics.setColor(0x33ccbb);
			graphics.fillRect(0 + 2, 0 + 1, screenWidth - 4, menuBarHeight - 2);
			graphics.setFont(smallFont);

			graphics.setColor(0);
			drawText(graphics, texts[titleIndex], screenWidth / 2, 0 + barHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	private void drawHeader(Graphics graphics, int titleIndex) {
		drawHeaderBar(graphics, titleIndex, true);
	}

	/**
	 * Clips to one frame of digitImage and shifts the strip up by digit frames. Frame 0 is the
	 * cursor, 1..3 the level states and 4 and 5 the page hints.
	 */
	private static void drawDigitTile(Graphics g, int digit, int x, int y) {
		g.setClip(x, y, digitWidth, digitHeight);
		g.drawImage(digitImage, x, y - digit * digitHeight, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Frame 1 when nothing is collected, 3 when the count equals the goal, 2 otherwise.
	 */
	private static void drawCellTile(Graphics g, int idx, int x, int y) {
		if (levelProgress[idx] == 0) {
			drawDigitTile(g, 1, x, y);
		} else if (levelProgress[idx] == getLevelGoal(idx)) {
			drawDigitTile(g, 3, x, y);
		} else {
			drawDigitTile(g, 2, x, y);
		}
	}

	/**
	 * Skips the two header bytes of saveData; getBoardSize reads index 1 directly.
	 */
	public static byte getSaveByte(int i) {
		return GameScreen.saveData[i + 2];
	}

	private static void drawLevelCell(Graphics g, int idx, int x, int y) {
		// Only nine challenge levels exist, so other indices draw nothing.
		if (idx < 0 || idx >= 9)
			return;

		if (levelScores[idx] == 0) {
			drawDigitTile(g, 1, x, y);
		} else if (levelScores[idx] == getSaveByte(idx)) {
			drawDigitTile(g, 3, x, y);
		} else {
			drawDigitTile(g, 2, x, y);
		}
	}

	public String getDotText(int dotCount) {
		// Example: dotIndex 5 gives index 1, two dots.
		return dotTexts[dotCount % 4];
	}

	/**
	 * keepCentered shifts the text by the margin left when a 96x65 area is centred on the canvas.
	 */
	public void drawLoading(Graphics graphics, boolean keepCentered) {
		int canvasWidth = getWidth();
		int canvasHeight = getHeight();

		graphics.setClip(0, 0, canvasWidth, canvasHeight);
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, canvasWidth, canvasHeight);

		graphics.setColor(0xffffff);
		graphics.setFont(mediumFont);

		String text = texts[23] + getDotText(dotIndex);

		dotIndex++;

		int offsetX = 0;
		int offsetY = 0;

		if (keepCentered) {
			offsetX = (getWidth() - 96) / 2;
			offsetY = (getHeight() - 65) / 2;
		}
		if (screenWidth != 0) {
			// x is centred on the text plus two dots, not on the current text, so the start of the
			// text stays put as the dots grow.
			drawText(graphics, text, (screenWidth - mediumFont.stringWidth(texts[23] + "..")) / 2 + offsetX,
					screenHeight / 2 + offsetY, Graphics.LEFT | Graphics.VCENTER);
		}
	}

	synchronized public void paintScreen(Graphics graphics) {
		paintMenu(graphics);
	}

	public void paintFrame(Graphics graphics) {
		// Goes back to the canvas origin first so the clear covers the whole screen, not just the
		// viewport.
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		if (clearScreen) {
			clearScreen = false;
			graphics.setColor(0x0);
			int screenW = screenWidth;
			int screenH = screenHeight;
			graphics.setClip(0, 0, screenW, screenH);
			graphics.clipRect(0, 0, screenW, screenH);
			graphics.fillRect(0, 0, screenW, screenH);
		}

		// Moves the origin into the viewport so screens draw in their own coordinates. Exceptions
		// while painting are dropped, so a failed frame is simply skipped.
		graphics.translate(viewX, viewY);
		graphics.setClip(0, 0, viewWidth, viewHeight);
		try {
			if (showLoading) {
				drawLoading(graphics, true);
				showLoading = false;
				return;
			}
			paintScreen(graphics);
		} catch (Exception e) {
		}
	}

	/**
	 * frameIndex % 4 picks one of the four menu images.
	 */
	public void drawFrameImage(Graphics graphics, int x, int y, int frameIndex) {
		BaseCanvas.drawFrame(graphics, x, y, 4, 4, 1, 2, menuImages[frameIndex % 4]);
	}

	/**
	 * The header strip is drawn only when needsFullRedraw is set; the message box renders on every
	 * frame.
	 */
	public void paintDialog(Graphics graphics) {
		switch (subScreen) {
		case 0:
		case 1:
			if (needsFullRedraw) {
				needsFullRedraw = false;

				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(0x116633);
				graphics.fillRect(0, 0, screenWidth, menuBarHeight);

				graphics.setColor(0x33ccbb);
				graphics.fillRect(0 + 2, 0 + 1, screenWidth - 4, menuBarHeight - 2);

				if (backgroundImage != null) {
					graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				}

				graphics.setColor(0xf0fff0);
				graphics.setFont(smallFont);

				if (subScreen == 0) {
					graphics.setColor(0, 0, 0);
					infoText = texts[59];
					graphics.drawString(infoText, 48, 2, Graphics.TOP | Graphics.HCENTER);
				}

				if (subScreen == 1) {
					graphics.setColor(0, 0, 0);
					infoText = texts[62] + " : " + roundScore + "/" + targetScore;

					graphics.drawString(infoText, 48, 2, Graphics.TOP | Graphics.HCENTER);
				}
			}
			break;

		case 2:
			if (needsFullRedraw) {
				needsFullRedraw = false;

				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(0x116633);
				graphics.fillRect(0, 0, screenWidth, menuBarHeight);

				graphics.setColor(0x33ccbb);
				graphics.fillRect(0 + 2, 0 + 1, screenWidth - 4, menuBarHeight - 2);

				graphics.setFont(smallFont);
				graphics.setColor(0, 0, 0);
				infoText = texts[60];

				graphics.drawString(infoText, 48, 2, Graphics.TOP | Graphics.HCENTER);
			}
			break;

		case 3: {
			// Collected and goal totals over all 36 levels.
			int collectedTotal = totalCollected();
			int goalTotal = totalGoal();

			if (needsFullRedraw) {
				needsFullRedraw = false;

				graphics.setColor(0x116633);
				graphics.fillRect(0, 0, screenWidth, menuBarHeight);

				graphics.setColor(0x33ccbb);
				graphics.fillRect(0 + 2, 0 + 1, screenWidth - 4, menuBarHeight - 2);

				graphics.setFont(smallFont);
				graphics.setColor(0, 0, 0);
				infoText = texts[22] + " " + collectedTotal + "/" + goalTotal;

				graphics.drawString(infoText, 48, 2, Graphics.TOP | Graphics.HCENTER);
			}
			break;
		}

		default:
			break;
		}

		if (messageBox != null) {
			messageBox.render(graphics);
		}
	}

	public int styleColor(int selected, int option) {
		return selected == option ? 0xffff00 : 0xffffff;
	}

	private void drawMenuItem(Graphics graphics, int textIndex, int lineIndex) {
		if (textIndex == -1) {
			return;
		}

		graphics.setColor(styleColor(menuSelection, textIndex));
		graphics.drawString(texts[menuTextIds[textIndex]], 6, 25 + 11 * lineIndex, Graphics.TOP | Graphics.LEFT); // each 11 px
	}

	/**
	 * Screens 0, 1 and 3 break out of the switch to the board drawing at the end; every other case
	 * returns early.
	 */
	public void paintMenu(Graphics graphics) {
		try {
			if (GameScreen.showAllOnPaint) {
				showAllVisible();
				GameScreen.showAllOnPaint = false;
			}
		} catch (Exception e) {
		}

		try {
			switch (screenId) {
			case 0:
				showAllOnPaint = true;
				break;

			case 1:
			case 3:
				break;

			case 4:
			case 12: {
				if (!screenReady) {
					drawLoading(graphics, true);
					return;
				}

				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(0x0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);

				int frame = -1;
				if (introImage != null) {
					graphics.drawImage(introImage, screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
					int fontHeight = smallFont.getHeight();

					if (screenId == 12) {
						// Loading progress bar
						int progress = 96 * initStep / 12;
						// Bar width grows with the loading step: at step 6 it is 96 * 6 / 12 = 48
						// pixels, centred near the bottom.
						graphics.setClip(0, 0, screenWidth, screenHeight);
						graphics.setColor(0xffffff);
						graphics.fillRect((screenWidth - progress) / 2, screenHeight - (fontHeight + 4), progress, fontHeight + 4);
						return;
					}
				}
				return;
			}

			case 5:
				drawHeader(graphics, 28);

				// Shows three entries starting at menuScroll, not going past menuCount.
				for (int menuIndex = menuScroll; menuIndex < menuScroll + 3 && menuIndex < menuCount; menuIndex++) {
					drawMenuItem(graphics, menuIndex, menuIndex - menuScroll);
				}

				if (screenHeight > 80) {
					graphics.setColor(0x6464ff);
					graphics.drawString("One World Demo", 48, 47, Graphics.TOP | Graphics.HCENTER);
				}

				// Draw cursor
				if (screenWidth > 101) {
					// The cursor is drawn only on screens wider than 101 pixels, 4 pixels above
					// the selected line.
					drawFrameImage(graphics, 3, (25 + 11 * (menuSelection - menuScroll)) - 4, menuSelection);
				}

				graphics.setClip(0, 0, screenWidth, screenHeight);
				if (menuScroll > 0) {
					graphics.drawImage(scrollUpImage, 44, 17, Graphics.TOP | Graphics.LEFT);
				}

				// The arrows show when entries lie above or below the three visible lines.
				if (menuScroll + 3 < menuCount) {
					graphics.drawImage(scrollDownImage, 44, 57, Graphics.TOP | Graphics.LEFT);
				}

				drawSoftKeys(graphics);
				return;

			case 6:
				drawHeader(graphics, 36);

				graphics.setColor(styleColor(optionSelection, 0));
				graphics.drawString(texts[37], 6, 25, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(styleColor(optionSelection, 1));
				graphics.drawString(texts[38], 6, 36, Graphics.TOP | Graphics.LEFT);
				if (screenWidth > 101) {
					drawFrameImage(graphics, 3, (25 + 11 * optionSelection) - 3, optionSelection);
				}
				drawSoftKeys(graphics);
				return;

			case 7: {
				drawHeaderBar(graphics, 39, false);

				// With menuStartY 21 after the next lines, the five entries sit at y 6, 17, 28, 39
				// and 50.
				int modeItemY = -15;

				int menuStartY = 25;

				menuStartY = menuStartY - 4;

				graphics.setColor(styleColor(gameMenuSelection, 0));
				graphics.drawString(texts[61], 6, (menuStartY + 0) + modeItemY, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(styleColor(gameMenuSelection, 1));
				graphics.drawString(texts[41], 6, (menuStartY + 11) + modeItemY, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(styleColor(gameMenuSelection, 2));
				graphics.drawString(texts[35], 6, (menuStartY + 22) + modeItemY,
						Graphics.TOP | Graphics.LEFT);
				graphics.setColor(styleColor(gameMenuSelection, 3));
				graphics.drawString(texts[42], 6, (menuStartY + 33) + modeItemY,
						Graphics.TOP | Graphics.LEFT);
				graphics.setColor(styleColor(gameMenuSelection, 4));
				graphics.drawString(texts[34], 6, (menuStartY + 44) + modeItemY, Graphics.TOP | Graphics.LEFT);
				if (screenWidth > 101) {
					drawFrameImage(graphics, 3, menuStartY + (11 * gameMenuSelection - 3) + modeItemY, gameMenuSelection);
				}
				drawSoftKeys(graphics);
				return;
			}

			case 8:
				drawLevelSelect(graphics);
				return;

			case 9:
				if (needsFullRedraw) {
					graphics.setColor(0);
					graphics.setClip(0, 0, viewWidth, viewHeight);
					graphics.fillRect(0, 0, viewWidth, viewHeight);
				}

				paintDialog(graphics);

				if (subScreen != 2 && subScreen != 3 || screenHeight > 130) {
					drawSoftKeys(graphics);
				}
				return;

			case 10:
				drawHeader(graphics, 31);
				drawScrollbar(graphics);
				drawSoftKeys(graphics);
				return;

			case 11:
				drawHeader(graphics, 33);
				drawScrollbar(graphics);
				drawSoftKeys(graphics);
				return;

			case 14: {
				drawHeader(graphics, 34);

				int optionRow = 0;

				graphics.setColor(styleColor(pauseSelection, optionRow));
				if (SoundManager.isEnabled()) {
					graphics.drawString(texts[54], 6, 25 + 11 * optionRow, Graphics.TOP | Graphics.LEFT);
				} else {
					graphics.drawString(texts[55], 6, 25 + 11 * optionRow, Graphics.TOP | Graphics.LEFT);
				}

				optionRow++;

				graphics.setColor(styleColor(pauseSelection, optionRow));
				// Shows the sound number that option 1 plays.
				graphics.drawString("#" + soundNumber, 6, 25 + 11 * optionRow, Graphics.TOP
						| Graphics.LEFT);

				optionRow++;

				// The third entry is hidden while pauseFromGameMenu is set, and updateGame moves the
				// selection off it.
				if (!pauseFromGameMenu) {
					graphics.setColor(styleColor(pauseSelection, optionRow));
					graphics.drawString(texts[32], 6, 25 + 11 * optionRow, Graphics.TOP | Graphics.LEFT);
				}

				if (screenWidth > 101) {
					drawFrameImage(graphics, 3, (25 + 11 * pauseSelection) - 3, optionSelection);
				}
				drawSoftKeys(graphics);
				return;
			}

			case 16:
				drawHeader(graphics, 63);
				graphics.setFont(smallFont);

				graphics.setColor(styleColor(dialogSelection, 0));
				graphics.drawString(texts[26], screenWidth / 2, 25, Graphics.TOP | Graphics.HCENTER);
				graphics.setColor(styleColor(dialogSelection, 1));
				graphics.drawString(texts[27], screenWidth / 2, 36, Graphics.TOP | Graphics.HCENTER);
				drawFrameImage(graphics, screenWidth / 2 - 32, (25 + 11 * dialogSelection) - 4, menuSelection);

				drawSoftKeys(graphics);
				return;

			case 19:
				drawHeader(graphics, 28);
				drawScrollbar(graphics);
				drawSoftKeys(graphics);
				return;

			default:
				return;
			}

			// Only board screens 0, 1 and 3 reach this point.
			if (needsFullRedraw) {
				graphics.setColor(0);
				graphics.setClip(0, 0, viewWidth, viewHeight);
				graphics.fillRect(0, 0, viewWidth, viewHeight);
			}

			drawWorld(graphics, currentPiece);

			if (screenId == 3) {
				needsFullRedraw = false;

				// Screen 3 draws its dialog over the board as a 6x4-cell panel with two answers.
				drawTiledPanel(graphics, 0, 0, 6, 4);

				graphics.setClip(0, 0, 6 * cellSize, 4 * cellSize);

				graphics.setFont(smallFont);
				graphics.setColor(0xffffff);
				graphics.drawString(texts[24], 9, 7, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(texts[25], 9, 21, Graphics.TOP | Graphics.LEFT);

				graphics.setColor(styleColor(dialogChoice, 0));
				graphics.drawString(texts[26], 29, 35, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(styleColor(dialogChoice, 1));
				graphics.drawString(texts[27], 29, 49, Graphics.TOP | Graphics.LEFT);

				drawFrameImage(graphics, 9, 7 + 14 * (dialogChoice + 2) - 4, dialogChoice);
			}
			drawSoftKeys(graphics);

			needsFullRedraw = false;

		} catch (Exception e) {
		}
	}

	/**
	 * Draws a full frame through getGraphics and flushGraphics and also requests a repaint. With
	 * synchronous set it waits for serviceRepaints.
	 */
	public void repaintNow(boolean synchronous) {
		paintFrame(getGraphics());
		flushGraphics();
		repaint();
		if (synchronous) {
			serviceRepaints();
		}
	}

	/**
	 * Only sequence 0 has an effect: zero targets make every world's remaining count 0 and let
	 * updateCursor pass every page edge.
	 */
	public void applyCheat(int code) {
		switch (code) {
		case 0:
			resetRoundTargets();
			break;

		default:
			break;
		}
	}

	/**
	 * Order of one update: delayed cell redraw, frame counter, keys, cheat sequences, message box,
	 * screen logic, then pacing and painting. Every exception is dropped.
	 */
	public void updateGame() {
		int currentScreen = screenId;

		try {
			if (GameScreen.showAllPending) {
				showAllVisible();
			}

			GameScreen.showAllPending = false;

			frameCount++;

			updateKeys();

			checkCheatCode();

			// Dialog box
			if (messageBox != null) {
				messageBox.update();
			}

			switch (screenId) {
			case 0:
			case 1:
			case 3: {
				if (replayMode) {
					// In a replay, keys 4 and 5 only end the demo.
					if (keysPressed[5] || keysPressed[4]) {
						changeScreen(5);
						return;
					}
				} else if ((BaseCanvas.menuRequested() || gameMenuPending) && screenId != 3) {
					changeScreen(7);
					return;
				}

				// Screen 0 waits before play, screen 1 is the level being played and screen 3 is
				// the dialog shown when play gets stuck.
				int tempScreenId = screenId;

				if (tempScreenId == 0) {
					tickMenuTimer();
				} else if (tempScreenId == 1) {
					handleRoundEnd();
				} else if (tempScreenId == 3) {
					if (keysTyped[0] && dialogChoice > 0) {
						dialogChoice--;
					}

					if (keysTyped[2] && dialogChoice < 1) {
						dialogChoice++;
					}

					if (keysPressed[4] || keysPressed[5] || keysPressed[6]) {
						moveDone = false;

						if (dialogChoice == 0) {
							restartChosen = true;
						} else {
							continueChosen = true;

							moveDone = false;
						}
					}

					// restartChosen reloads the level through screen 0; continueChosen returns to screen 1
					// without reloading.
					if (restartChosen) {
						changeScreen(0);
					}

					if (continueChosen) {
						changeScreen(1);
					}
				}

				updateTiles();
				break;
			}

			case 4:
				// The title stays until a key is pressed.
				if (!anyKeyPressed && lastKey == -1) {
					break;
				}
				changeScreen(5);
				break;

			case 5:
				updateMenu();
				break;

			case 6:
				if (keysPressed[6]) {
					changeScreen(5);
				}

				// The choice uses the selection from before this update's move, since
				// updateOptionMenu runs afterwards.
				if (keysPressed[5] || keysPressed[4]) {
					switch (optionSelection) {
					case 0:
						deleteSave();
						changeScreen(4);
						break;

					case 1:
						changeScreen(5);
						break;

					default:
						break;
					}
				}
				updateOptionMenu();
				break;

			case 7:
				if (keysPressed[5] || keysPressed[4]) {
					switch (gameMenuSelection) {
					case 0:
						changeScreen(1);
						break;

					case 1:
						changeScreen(0);
						break;

					case 2:
						changeScreen(5);
						break;

					case 3:
						changeScreen(8);
						break;

					case 4:
						changeScreen(14);
						pauseFromGameMenu = true;
						break;

					default:
						break;
					}
				}

				updateGameMenu();
				break;

			case 8: // Game
				for (int i = 0; i < 3; i++) {
					// Recomputed each update so the hints follow newly collected items.
					remainingCounts[i] = roundTargets[i] - sumScores(i, false);
					if (remainingCounts[i] < 0) {
						remainingCounts[i] = 0;
					}
				}

				// Keys are ignored while a page slides.
				if (slideDirection == 0) {
					if (keysPressed[5] || keysPressed[4]) {
						onEnter();
						changeScreen(0);
						return;
					}

					if (keysPressed[6]) {
						changeScreen(5);
						return;
					}
				}

				updateCursor();
				break;

			case 9:
				// Leaves for level select on key 4 or 5, or once the message box reports it has
				// finished.
				if (!keysPressed[5] && !keysPressed[4]) {
					if (!CutscenePlayer.finished) {
						break;
					}
				}
				changeScreen(8);
				break;

			case 10:
			case 11:
				if (keysPressed[5] || keysPressed[4]) {
					changeScreen(5);
				}

				// Text scrolls 14 pixels per line, stopping once the last lines are in view: 10
				// lines allow scrollY up to 108.
				if ((keysPressed[2] || keysHeld[2])
						&& scrollY < textLines.size() * 14 - 32) {
					scrollY += 14;
				}

				if (!keysPressed[0] && !keysHeld[0] || scrollY <= 0) {
					break;
				}
				scrollY -= 14;
				break;

			case 12:
				runInitStep();
				break;

			case 14:
				if (keysPressed[6]) {
					saveGame(false);

					if (pauseFromGameMenu) {
						changeScreen(7);
						return;
					}
					changeScreen(5);
					return;
				}

				if (keysTyped[0]) {
					if (GameScreen.pauseSelection > 0) {
						GameScreen.pauseSelection--;
					} else {
						GameScreen.pauseSelection = pauseOptionCount - 1;
					}
				}

				if (keysTyped[2]) {
					if (GameScreen.pauseSelection < pauseOptionCount - 1) {
						GameScreen.pauseSelection++;
					} else {
						GameScreen.pauseSelection = 0;
					}
				}

				switch (GameScreen.pauseSelection) {
				case 0:
					if (keysPressed[3] || keysPressed[1]) {
						SoundManager.toggleEnabled();
					}
					break;

				case 1:
					if (keysTyped[3]) {
						// Sound numbers wrap: below 0 goes to 12 and 13 goes to 0.
						GameScreen.soundNumber--;
						if (GameScreen.soundNumber < 0) {
							GameScreen.soundNumber = 12;
						}
					}

					if (keysTyped[1]) {
						GameScreen.soundNumber++;
						if (GameScreen.soundNumber >= 13) {
							GameScreen.soundNumber = 0;
						}
					}

					if (keysPressed[5] || keysPressed[4]) {
						soundPlayer.stopGameSound(-1);
						soundPlayer.playOnce(soundNumber);
					}
					break;

				case 2:
					// The third entry is hidden while pauseFromGameMenu is set, so the selection
					// moves back to the top.
					if (pauseFromGameMenu) {
						GameScreen.pauseSelection = 0;
						break;
					}
					if (keysPressed[5] || keysPressed[4]) {
						changeScreen(6);
					}
					break;

				default:
					break;
				}

				break;

			case 16:
				if (keysPressed[6]) {
					changeScreen(5);
				}

				if (keysPressed[5] || keysPressed[4]) {
					switch (dialogSelection) {
					case 0:
						quitGame(true);
						break;

					case 1:
						changeScreen(5);
						break;

					default:
						break;
					}
				}

				updateDialog();
				break;

			case 19:
				if (keysPressed[5]) {
					changeScreen(8);
				}

				if (keysTyped[2] && scrollY < textLines.size() * 14 - 32) {
					scrollY = scrollY + 14;
				}

				if (keysTyped[0] && scrollY > 0) {
					scrollY = scrollY - 14;
				}
				break;

			default:
				break;
			}

			if (keysPressed[7]) {
				errorLog += ", Res:" + screenWidth + "," + screenHeight;
			}

			// If the screen changed during this update, changeScreen has already reset the timer,
			// and drawing waits for the next update.
			if (currentScreen == screenId) {
				long currentTime = System.currentTimeMillis();

				// Wait out the rest of the frame delay
				if (currentTime > lastFrameTime + frameDelay) {
					lastFrameTime = currentTime;
				} else {
					// Sleeps for the rest of the frame delay: with a delay of 80 and 30 ms gone,
					// it sleeps 50.
					Thread.sleep((int) (frameDelay - (currentTime - lastFrameTime)));
					lastFrameTime = System.currentTimeMillis();
				}

				repaintNow(true);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Maps soft-key ids to text entries; any other id, -1 included, gives no label.
	 */
	public String getLabel(int labelId) {
		switch (labelId) {
		case 0:
			return texts[6];

		case 1:
			return texts[7];

		case 2:
			return texts[5];

		case 3:
			return texts[4];

		default:
			return null;
		}
	}

	/**
	 * hudDirty is set even when the labels are unchanged, so every call repaints the bar.
	 */
	public void setLabels(int leftLabelId, int rightLabelId) {
		hudDirty = true;

		if (GameScreen.leftLabelId == leftLabelId && GameScreen.rightLabelId == rightLabelId) {
			return;
		}

		leftLabel = getLabel(leftLabelId);
		rightLabel = getLabel(rightLabelId);

		GameScreen.leftLabelId = leftLabelId;
		GameScreen.rightLabelId = rightLabelId;
	}

	/**
	 * Loads once and then keeps the image until called with false. Example: a 128-pixel-wide
	 * screen with a 30-pixel frame gives hintX 128 - 10 - 2 = 116.
	 */
	public void loadDigits(boolean inLoad) {
		int padding = 2;

		if (inLoad) {
			HostGame.getFreeMemory();
			if (digitImage == null) {
				digitImage = loadImage(13);

				GameScreen.digitWidth = digitImage.getWidth();
				GameScreen.digitHeight = digitImage.getHeight() / 9;

				GameScreen.digitX = 0 + padding;
				GameScreen.hintX = screenWidth - digitWidth / 3 - padding;
				GameScreen.hintY = (screenHeight - digitHeight) / 2;
				GameScreen.arrowY = (screenHeight - digitHeight) / 2;
			}
		} else {
			GameScreen.digitImage = null;
		}
	}

	/**
	 * Loads both images if either is missing; the button image holds five stacked frames, centred
	 * in a tile.
	 */
	public void loadPanelImages(boolean inLoad) {
		if (inLoad) {
			if (panelImage == null
				|| buttonImage == null) {
				panelImage = loadImage(8);
				buttonImage = loadImage(11);

				buttonWidth = buttonImage.getWidth();
				buttonHeight = buttonImage.getHeight() / 5;

				buttonX = (tileWidth - buttonWidth) / 2;
				buttonY = (tileHeight - buttonHeight) / 2;
			}
		} else {
			GameScreen.panelImage = null;
			GameScreen.buttonImage = null;
		}

		HostGame.getFreeMemory();
	}

	/**
	 * For screens in this list, changeScreen sets the header bar height and a 50 ms frame delay.
	 */
	private boolean isOverlayScreen(int id) {
		if (id == 5 || id == 7 || id == 6 || id == 11 || id == 10 || id == 19
				|| id == 16 || id == 14 || id == 8 || id == 17) {
			return true;
		}
		return false;
	}

	/**
	 * Leaving a screen frees what it used, entering one loads what it needs and sets its soft
	 * keys. The shared steps at the end must run last, since they start the new screen's timing
	 * and clear keys.
	 */
	public void changeScreen(int newScreen) {
		gameMenuPending = false;
		try {
			// The loading screen skips all cleanup, since the message box and sound player do not
			// exist yet.
			if (newScreen == 12) {
				GameScreen.screenId = newScreen;
				GameScreen.showAllPending = false;
				updateViewport();
				return;
			}
			messageBox.stop();
			frameDelay = 10 * 8;
			if (newScreen == 0 || newScreen == 9 || newScreen == 10 || newScreen == 11) {
				soundPlayer.stopGameSound(-1);
				requestRedraw();
			}

			int oldScreen = screenId;
			// While the change runs, screenId is 18, which no screen handles. The overlay test
			// below therefore depends only on newScreen.
			screenId = 18;
			gameMenuPending = false;

			switch (oldScreen) {
			case 0:
			case 1:
			case 3:
			case 7:
				// Board screens 0, 1, 3 and 7 keep the panel images when moving among 1, 3 and 7.
				if (newScreen != 1 && newScreen != 3 && newScreen != 7) {
					loadPanelImages(false);
				}
				break;

			case 4:
				soundPlayer.stopGameSound(-1);
				GameScreen.backgroundImage = null;
				GameScreen.introImage = null;
				HostGame.getFreeMemory();
				break;

			case 8:
			case 17:
				loadDigits(false);
				break;

			case 9:
				backgroundImage = null;

				soundPlayer.stopGameSound(-1);
				BaseCanvas.clearText();
				break;

			case 10:
			case 11:
			case 19:
				onEnter();

				GameScreen.pieceImage = loadImage(0);

				spriteWidth = pieceImage.getWidth() / 4;
				spriteHeight = pieceImage.getHeight() / 4;

				BaseCanvas.clearText();
				break;

			default:
				break;
			}

			HostGame.getFreeMemory();

			GameScreen.showAllPending = true;
			if (!isOverlayScreen(GameScreen.screenId) && isOverlayScreen(newScreen)) {
				GameScreen.menuBarHeight = GameScreen.barHeight;
				GameScreen.frameDelay = 5 * 10;
			}

			HostGame.getFreeMemory();

			GameScreen.needsFullRedraw = true;

			switch (newScreen) {

			case 0:
				// Loads the level before initLevel, which searches the new pieceGrid for the start
				// cell.
				loadLevel(GameScreen.currentCell);

				initLevel();
				loadPanelImages(true);

				GameScreen.dialogChoice = 0;
				GameScreen.restartChosen = false;
				GameScreen.continueChosen = false;

				setLabels(1, 0);
				break;

			case 1:
				// A replay reloads its data and the level here; normal play reaches screen 1 from
				// screen 0, which has already loaded it.
				if (GameScreen.replayMode) {
					loadReplay(GameScreen.currentCell);

					loadLevel(GameScreen.currentCell);
					initLevel();
				}

				loadPanelImages(true);

				if (GameScreen.replayMode) {
					setLabels(0, -1);
				} else {
					setLabels(1, 0);
				}

				showAllVisible();
				break;

			case 3:
				soundPlayer.playSound(2, false);
				GameScreen.needsFullRedraw = true;
				break;

			case 4:
				if (GameScreen.screenId != 12) {
					loadIntro();
				}
				setLabels(2, -1);
				break;

			case 5:
				GameScreen.menuSelection = 0;
				GameScreen.menuScroll = 0;

				setLabels(2, -1);
				break;

			case 6:
				GameScreen.optionSelection = 1;
				setLabels(2, 3);
				break;

			case 7:
				GameScreen.gameMenuSelection = 0;
				setLabels(2, -1);
				break;

			case 8:
				loadDigits(true);
				setLabels(2, 3);

				replayMode = false;
				dirtyRegion = true;
				fullRedraw = true;
				break;

			case 9: {
				BaseCanvas.clearText();
				GameScreen.savedRowHeight = GameScreen.lineHeight;
				GameScreen.animFrame = 0;
				frameDelay = 85;

				HostGame.getFreeMemory();

				int messageId;

				// Pick the end of round message
				if (GameScreen.forcedDialog != -1) {
					// Message ids: 0 goal met, 3 round score, 6 all levels started, 7 all levels
					// at goal.
					messageId = GameScreen.forcedDialog;
					GameScreen.forcedDialog = -1;
				} else if (allCollected()) {
					messageId = 7;
				} else if (allLevelsStarted()) {
					messageId = 6;
				} else {
					// Example: a goal of 14 with 14 items collected shows message 0; with 10 it
					// shows the score message, and the best becomes 10 if it was lower.
					GameScreen.roundScore = GameScreen.collectedCount;

					if (challengeMode) {
						targetScore = getSaveByte(levelIndex);
						bestScore = levelScores[levelIndex];
					} else {
						targetScore = levelGoals[levelIndex];
						bestScore = levelProgress[levelIndex];
					}

					if (GameScreen.roundScore > bestScore) {
						bestScore = GameScreen.roundScore;
					}

					if (GameScreen.roundScore == targetScore) {
						messageId = 0;
					} else {
						messageId = 3;
					}
				}

				switch (messageId) {
				case 0:
					GameScreen.subScreen = 0;

					messageBox.start(0);

					soundPlayer.playSound(0, true);
					break;

				case 6:
					buildSummaryMessage();

					GameScreen.subScreen = 3;

					messageBox.start(6);

					soundPlayer.playSound(1, true);
					break;

				case 7:
					GameScreen.subScreen = 2;

					messageBox.start(7);

					soundPlayer.playSound(0, true);
					break;

				default:
					buildRoundMessage();

					GameScreen.subScreen = 1;

					messageBox.start(3);

					soundPlayer.playSound(1, true);
					break;
				}

				setLabels(2, -1);
				GameScreen.needsFullRedraw = true;
				break;
			}

			case 10:
			case 11:
				if (newScreen == 10) {
					// Text is wrapped to the screen width less 8 pixels.
					loadText(72, screenWidth - 8);
				} else if (newScreen == 11) {
					loadText(70, screenWidth - 8);
					wrapText("\nVersion 1.1.8");
					wrapText("\n29 Jun. 2005");
				}

				setLabels(3, -1);
				break;

			case 14:
				GameScreen.pauseSelection = 0;
				setLabels(2, 3);
				GameScreen.pauseFromGameMenu = false;
				break;

			case 16:
				GameScreen.dialogSelection = 1;
				setLabels(2, 3);
				break;

			case 19:
				setLabels(3, -1);
				loadText(74, screenWidth - 8);
				break;

			default:
				break;
			}

			screenReady = true;
			GameScreen.screenId = newScreen;

			GameScreen.frameCount = 0;

			lastFrameTime = System.currentTimeMillis();

			showAllVisible();
			// Clears keys so the press that caused the change does not also act on the new screen.
			resetKeys();

			updateViewport();
		} catch (Exception e) {
		}
	}

	/**
	 * Board screens centre an 8x8 tile area plus extraBottom. Example: 12-pixel tiles on a 128x160
	 * screen give 96 by 112 at (16, 24).
	 */
	private void updateViewport() {
		switch (GameScreen.screenId) {
		case 0:
		case 1:
		case 3:
			viewWidth = tileWidth * 8;
			viewHeight = tileHeight * 8;
			viewHeight += GameScreen.extraBottom;
			viewX = (getWidth() - viewWidth) / 2;
			viewY = (getHeight() - viewHeight) / 2;
			break;

		case 9:
			viewX = 0;
			viewY = 0;
			viewWidth = GameScreen.hudWidth;
			viewHeight = GameScreen.hudHeight + GameScreen.savedRowHeight;
			viewHeight += GameScreen.extraBottom;
			break;

		default:
			viewX = 0;
			viewY = 0;
			viewWidth = screenWidth;
			viewHeight = screenHeight;
			break;
		}

		GameScreen.clearScreen = true;
	}

	/**
	 * After 25 updates on screen 0, play starts on screen 1.
	 */
	public void tickMenuTimer() {
		if (GameScreen.frameCount >= 25) {
			onEnter();
			changeScreen(1);
		}

		updateIntroDrop();
	}

	public void requestRedraw() {
		showLoading = true;
		try {
			setLabels(-1, -1);

			repaintNow(false);
		} catch (Exception e) {
		}
	}

	/**
	 * Runs one board update. Standing on a flag ends the level, storing a higher count as a byte
	 * and saving it, then showing screen 9. A replay instead ends at the main menu.
	 */
	public void handleRoundEnd() {
		try {
			updateBoard();
		} catch (Exception e) {
		}

		if (isGoalCell()) {
			if (GameScreen.replayMode) {
				changeScreen(5);
			} else {
				try {
					if (challengeMode) {
						if (GameScreen.collectedCount > levelScores[levelIndex]) {
							levelScores[levelIndex] = (byte) GameScreen.collectedCount;
							saveGame(false);
						}
					} else if (GameScreen.collectedCount > levelProgress[levelIndex]) {
						levelProgress[levelIndex] = (byte) GameScreen.collectedCount;
						saveGame(false);
					}
				} catch (Exception e) {
				}

				changeScreen(9);
			}
		}

		// continueChosen stays true after the dialog chose to continue, so the dialog is not opened
		// again.
		if (!GameScreen.continueChosen && levelStuck) {
			GameScreen.moveDone = true;

			GameScreen.hudDirty = true;
			changeScreen(3);
		}
	}

	public void updateCursor() {
		if (cursorRow == 0) {
			fullRedraw = true;
		}

		// Animate page change
		if (GameScreen.slideDirection != 0) {
			// When the slide passes slideDistance, the cursor moves to the next or previous page
			// and the current cell is worked out again.
			GameScreen.slideOffset += 4;
			if (slideOffset > slideDistance) {
				if (slideDirection == 1) {
					GameScreen.cursorIndex++;
				} else {
					GameScreen.cursorIndex--;
				}

				GameScreen.slideOffset = 0;
				GameScreen.slideDirection = 0;

				GameScreen.currentCell = cellIndex(cursorIndex, cursorRow);

				fullRedraw = true;
				dirtyRegion = true;
			}
		} else {
			if (challengeMode) {
				// Challenge mode has one page of nine cells, so the column stays within 0..2.
				GameScreen.cursorIndex %= 3;

				if (keysTyped[1] && GameScreen.cursorIndex < 2) {
					GameScreen.cursorIndex++;
					dirtyRegion = true;
				}

				if (keysTyped[3] && GameScreen.cursorIndex > 0) {
					GameScreen.cursorIndex--;
					dirtyRegion = true;
				}

				if (keysTyped[2] && GameScreen.cursorRow < 2) {
					GameScreen.cursorRow++;
					dirtyRegion = true;
				}

				if (keysTyped[0] && GameScreen.cursorRow > 0) {
					GameScreen.cursorRow--;
					dirtyRegion = true;
				}
			} else {
				if (keysTyped[1]) {
					// At the last column of a page, moving right is allowed only when the page's
					// target is met, and it opens screen 19.
					if ((cursorIndex + 1) % 3 == 0) {
						if (currentPage() < 3 && sumScores(currentPage(), false) >= roundTargets[currentPage()]) {
							changeScreen(19);
						}
					} else {
						GameScreen.cursorIndex++;
						dirtyRegion = true;
					}
				}

				if (keysTyped[3]) {
					// At the first column of a later page, moving left starts a slide back; when
					// it ends, cursorIndex drops to the last column of the previous page, e.g. 3
					// becomes 2.
					if (GameScreen.cursorIndex % 3 == 0) {
						if (currentPage() > 0) {
							slideDirection = 2;
						}
					} else {
						GameScreen.cursorIndex--;
						dirtyRegion = true;
					}
				}

				if (keysTyped[2] && GameScreen.cursorRow < 2) {
					GameScreen.cursorRow++;
					dirtyRegion = true;
				}

				if (keysTyped[0] && GameScreen.cursorRow > 0) {
					GameScreen.cursorRow--;
					dirtyRegion = true;
				}
			}

			GameScreen.currentCell = cellIndex(cursorIndex, cursorRow);
		}
	}

	public void drawLevelLabel(Graphics graphics) {
		graphics.setColor(0x110000);
		graphics.drawString(texts[78] + " " + (GameScreen.packIndex + 1), screenWidth / 2, 3,
				Graphics.TOP | Graphics.HCENTER);
	}

	public void drawHintLine(Graphics graphics) {
		textBuffer.setLength(0);

		// currentPage gives the page, which can be 3; remainingCounts has no entry for it, so that
		// page shows a total instead.
		int row = currentPage();

		if (row >= 3) {
			int diff = 0;

			// Adds goal minus collected over all four worlds: 0 shows one text, anything else
			// shows the count left.
			for (int pos = 0; pos < 4; pos++) {
				diff = diff + sumScores(pos, true) - sumScores(pos, false);
			}

			if (diff == 0) {
				textBuffer.append(texts[60]);
			} else {
				textBuffer.append(texts[21]);
				textBuffer.append(" " + diff);
			}
		} else if (GameScreen.remainingCounts[row] == 0) {
			textBuffer.append(texts[57]);
		} else {
			textBuffer.append(texts[18]);
			textBuffer.append(" ");
			textBuffer.append(remainingCounts[row]);
		}
		graphics.setColor(0x110000);
		drawText(graphics, textBuffer.toString(), screenWidth / 2, 3, Graphics.HCENTER
				| Graphics.TOP);
	}

	public void drawScoreBar(Graphics graphics) {
		graphics.setColor(0xffffff);

		textBuffer.setLength(0);
		textBuffer.append(texts[58]);
		// The level number within its world: cell 13 shows 5.
		textBuffer.append(" " + (GameScreen.currentCell % 9 + 1) + " : ");
		textBuffer.append(GameScreen.levelProgress[GameScreen.currentCell]);
		textBuffer.append("/");
		textBuffer.append(getLevelGoal(GameScreen.currentCell));

		// Works out to screenHeight - 24, the middle of the bar above the soft keys: 104 on a
		// 128-pixel screen.
		int textY = (screenHeight - GameScreen.barHeight) + GameScreen.barHeight / 2 - barHeight;

		drawText(graphics, textBuffer.toString(), screenWidth - 3, textY, Graphics.RIGHT | Graphics.VCENTER);
	}

	public void drawCoinBar(Graphics graphics) {
		graphics.setColor(0xffffff);

		textBuffer.setLength(0);
		textBuffer.append(GameScreen.levelScores[GameScreen.currentCell]);
		textBuffer.append("/");
		textBuffer.append(getSaveByte(GameScreen.currentCell));

		int textY = (screenHeight - GameScreen.barHeight) + GameScreen.barHeight / 2 - barHeight;

		drawText(graphics, textBuffer.toString(), 80, textY, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Frame 4 shows that a previous page exists, and frame 5 that the current page's target is
	 * met.
	 */
	public void drawHud(Graphics graphics) {
		if (slideDirection == 0) {
			if (currentPage() > 0) {
				drawDigitTile(graphics, 4, digitX, hintY);
			}

			if (currentPage() < 3 && GameScreen.remainingCounts[currentPage()] == 0) {
				drawDigitTile(graphics, 5, hintX, arrowY);
			}
		}
	}

	public void drawBoardCells(Graphics graphics) {
		// Example for a 128-pixel-wide screen with 30-pixel frames: a 10-pixel margin, 36-pixel
		// columns, gridX 3 + 10 + 2 = 15 and pages 113 pixels apart.
		int rightSpace = digitWidth / 3;
		int bodyHeight = screenHeight - barHeight - topBarHeight - barHeight;
		graphics.setColor(0xff6485);
		graphics.fillRect(0, topBarHeight, screenWidth, bodyHeight);

		int padding = 2;

		// width in px
		GameScreen.cellWidth = (screenWidth - 2 * rightSpace) / 3;

		// Centres the frame in its column before adding the margin and padding.
		GameScreen.gridX = (cellWidth - digitWidth) / 2;

		gridX += rightSpace + padding;

		int gridSpace = screenWidth - gridX;

		GameScreen.cellHeight = screenHeight;
		cellHeight -= topBarHeight;
		cellHeight -= bottomBarHeight;
		cellHeight -= extraBottom;
		// The height left between the bars is split into three rows: (128 - 16 - 16 - 16) / 3 = 26
		// on a 128-pixel screen.
		cellHeight /= 3;

		GameScreen.gridY = (cellHeight - digitHeight) / 2;
		gridY += topBarHeight + padding;
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 12; col++) {

				int cursorIndexOffset;
				if (slideDirection == 2) {
					// Slide offsets are scaled from a 96-pixel reference width to the real screen
					// width.
					cursorIndexOffset = slideOffset * screenWidth / 96;
				} else if (slideDirection == 1) {
					cursorIndexOffset = -(slideOffset * screenWidth) / 96;
				} else {
					cursorIndexOffset = 0;
				}

				int screenY = gridY + cellHeight * row;
				// All twelve columns are laid out, with the current page's left edge at gridX.
				int screenX = gridX + cellWidth * (col % 3) + cursorIndexOffset + gridSpace
						* (col / 3) - gridSpace * (cursorIndex / 3);

				// Skip this cell if it's off-screen
				if (screenX <= screenWidth && screenX >= -24) {
					// Cells more than 24 pixels off the left, or past the right edge, are skipped.
					int cell = cellIndex(col, row);

					if (challengeMode) {
						drawLevelCell(graphics, cell, screenX, screenY);
					} else {
						drawCellTile(graphics, cell, screenX, screenY);
					}
				}
			}
		}

		// Redraw the cursor
		if (slideDirection == 0) {
			// The cursor is left out during a slide and drawn one pixel up and left of its cell.
			int screenY = gridY + cellHeight * cursorRow;

			drawDigitTile(graphics, 0, gridX + cellWidth * (cursorIndex % 3) - 1, screenY - 1);
		}
	}

	private void drawLevelSelect(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);

		if (fullRedraw) {
			g.setColor(0x116633);
			g.fillRect(0, 0, screenWidth, topBarHeight);

			g.setColor(0x22aa99);
			g.fillRect(2, 1, screenWidth - 4, topBarHeight - 2);

			g.setColor(0x33ccbb);
			g.fillRect(4, 2, screenWidth - 8, topBarHeight - 4);
		}

		// Draw status bar background
		if (dirtyRegion || fullRedraw || slideDirection != 0) {
			int barY = screenHeight - barHeight - barHeight;

			g.setColor(0x116633);
			g.fillRect(0, barY, screenWidth, barHeight);

			g.setColor(0x22aa99);
			g.fillRect(2, barY + 1, screenWidth - 4, barHeight - 2);

			g.setColor(0x33ccbb);
			g.fillRect(4, barY + 2, screenWidth - 8, barHeight - 4);
		}

		g.setFont(smallFont);

		// Top
		if (challengeMode) {
			// Challenge mode shows the level label; normal mode shows what is left in the current
			// world.
			drawLevelLabel(g);
		} else {
			drawHintLine(g);
		}

		// Board
		drawBoardCells(g);

		// Bottom
		g.setClip(0, 0, screenWidth, screenHeight);
		if (challengeMode && slideDirection == 0) {
			drawCoinBar(g);
		} else {
			drawScoreBar(g);

			drawHud(g);
		}

		fullRedraw = false;
		dirtyRegion = false;

		drawSoftKeys(g);
	}

	public void updateMenu() {
		// Selection acts before this update's up or down move, on the item that is highlighted.
		if (keysPressed[5] || keysPressed[4]) { // Select
			switch (menuSelection) {
			case 0:
				replayMode = false;
				challengeMode = false;

				changeScreen(8);
				break;

			case 1:
				// Replay demo
				replayMode = true;
				challengeMode = false;
				GameScreen.currentCell = 0;
				onEnter();

				changeScreen(1);
				break;

			case 2:
				changeScreen(10);
				break;

			case 3:
				changeScreen(11);
				break;

			case 4:
				changeScreen(14);
				break;

			default:
				changeScreen(16);
				break;
			}
		}

		if (keysTyped[2]) { // Down
			GameScreen.menuSelection++;
		} else if (keysTyped[0]) { // Up
			GameScreen.menuSelection--;
		}

		menuSelection = (menuSelection + menuCount) % menuCount;

		// Keeps the selection on the second visible line: selection 4 scrolls to 3 and shows
		// entries 3..5.
		GameScreen.menuScroll = GameScreen.menuSelection - 3 + 2;

		if (GameScreen.menuScroll < 0) {
			GameScreen.menuScroll = 0;
		}
	}

	public void updateGameMenu() {
		if (keysTyped[2]) { // Down
			if (GameScreen.gameMenuSelection < GameScreen.gameMenuCount - 1) {
				GameScreen.gameMenuSelection++;
			} else {
				GameScreen.gameMenuSelection = 0;
			}
		}

		if (keysTyped[0]) { // Up
			if (GameScreen.gameMenuSelection > 0) {
				GameScreen.gameMenuSelection--;
			} else {
				GameScreen.gameMenuSelection = GameScreen.gameMenuCount - 1;
			}
		}
	}

	public void updateOptionMenu() {
		if (keysTyped[2]) { // Down
			if (GameScreen.optionSelection < GameScreen.optionCount - 1) {
				GameScreen.optionSelection++;
			} else {
				GameScreen.optionSelection = 0;
			}
		}

		if (keysTyped[0]) { // Up
			if (GameScreen.optionSelection > 0) {
				GameScreen.optionSelection--;
			} else {
				GameScreen.optionSelection = GameScreen.optionCount - 1;
			}
		}
	}

	public void updateDialog() {
		if (keysTyped[2]) { // Down
			// Two answers; the selection stops at either end.
			if (GameScreen.dialogSelection < 1) {
				GameScreen.dialogSelection++;
			}
		}

		if (keysTyped[0]) { // Up
			if (GameScreen.dialogSelection > 0) {
				GameScreen.dialogSelection--;
			}
		}
	}

	/**
	 * Each page holds a 3x3 block of levels numbered row by row: column 4, row 1 is 9 + 1 + 3 =
	 * 13.
	 */
	private int cellIndex(int col, int row) {
		return 9 * (col / 3) + col % 3 + row * 3;
	}

	/**
	 * Returns the page index, 0..3, not the cursor row.
	 */
	private int currentPage() {
		return cursorIndex / 3;
	}

	public void initGame() {
		resetKeys();

		currentCell = 0;
	}

	/**
	 * Forces a full redraw of every layer after the app comes back. gameMenuPending sends board
	 * screens to screen 7 on the next update.
	 */
	public void resumeGame() {
		lastFrameTime = System.currentTimeMillis();

		needsFullRedraw = true;
		showAllVisible();

		fullRedraw = true;
		dirtyRegion = true;
		hudDirty = true;

		showAllOnPaint = true;

		resumeInput();

		gameMenuPending = true;
	}

	public void quitGame(boolean restart) {
		host.destroyApp(restart);
	}

	/**
	 * Returns true when the store opened, even if it held no record. It does not create a missing
	 * store.
	 */
	public boolean loadGame(boolean levelData) {
		openStore(false, levelData);

		if (recordStore != null) {
			readSave(levelData);
			closeStore();
			return true;
		}
		return false;
	}

	/**
	 * Creates the store if it is missing.
	 */
	public void saveGame(boolean levelData) {
		openStore(true, levelData);
		if (recordStore != null) {
			writeSave(levelData);
			closeStore();
		}
	}

	public boolean openStore(boolean createIfMissing, boolean levelData) {
		try {
			recordStore = RecordStore.openRecordStore(getStoreName(levelData),
				createIfMissing);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static public void closeStore() {
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Only the score store is deleted. If deleting throws, the progress and cursor resets are
	 * skipped too.
	 */
	static public void deleteSave() {
		try {
			RecordStore.deleteRecordStore("SYYScore");

			clearProgress();

			cursorIndex = 0;
			cursorRow = 0;
			slideOffset = 0;
			slideDirection = 0;
		} catch (Exception e) {
		}
	}

	// Replay data is a stream of commands; command 5 is followed by a wait count
	public static void updateReplay() {
		if (replayMode) {
			// Example: bytes 5, 10, 4 set a wait of 10 updates with no command, then give command
			// 4 on the next read.
			if (GameScreen.replayWait > 0) {
				GameScreen.replayWait--;
			} else {
				GameScreen.replayCommand = GameScreen.replayData[GameScreen.replayPos];
				GameScreen.replayPos++;

				if (GameScreen.replayCommand == 5) {
					GameScreen.replayWait = GameScreen.replayData[GameScreen.replayPos];
					GameScreen.replayPos++;
					GameScreen.replayCommand = -1;
				}
			}
		}
	}

	/**
	 * Command 4 stands for fire in a replay; otherwise the fire key is read.
	 */
	public static boolean fireRequested() {
		if (replayMode) {
			if (GameScreen.replayCommand == 4) {
				return true;
			}
			return false;
		}
		return BaseCanvas.firePressed();
	}

	public static int readInputDirection() {
		int dir;

		// Replay commands 0..3 are directions and larger ones mean none. Live keys are checked in
		// the order up, right, down, left.
		if (replayMode) {
			dir = getReplayCommand();

			if (dir > 3) {
				dir = -1;
			}
		} else if (keysTyped[0] || keysHeld[0] || keysPressed[0]) {
			dir = 0;
		} else if (keysTyped[1] || keysHeld[1] || keysPressed[1]) {
			dir = 1;
		} else if (keysTyped[2] || keysHeld[2] || keysPressed[2]) {
			dir = 2;
		} else if (keysTyped[3] || keysHeld[3] || keysPressed[3]) {
			dir = 3;
		} else {
			dir = -1;
		}

		return dir;
	}

	public void loadReplay(int stageNo) {
		try {
			GameScreen.replayData = loadResource(15, ".dat");
		} catch (Exception e) {
		}
		GameScreen.replayPos = 0;
		GameScreen.replayWait = 0;

		// Command 5 starts as no input: it is not treated as a wait because waits are read only
		// right after a 5 is fetched, and the first update reads data[0].
		GameScreen.replayCommand = 5;
	}

	public static int getReplayCommand() {
		return GameScreen.replayCommand;
	}

	/**
	 * Never returns. While paused or hidden it polls every 150 ms, and all exceptions are dropped
	 * so the loop keeps running.
	 */
	public static void runLoop() {
		for (;;) {
			try {
				if (HostGame.paused) {
					Thread.sleep(150);

					if (HostGame.game.isShown()) {
						HostGame.paused = false;
					}
					continue;
				}

				if (!HostGame.game.isShown()) {
					Thread.sleep(150);

					HostGame.resumeGame();

					continue;
				}

				HostGame.game.updateGame();
			} catch (Exception e) {
			}
		}
	}

	// Text wrap
	public static void wrapText(String paragraph) {
		// Lines are appended to textLines; scrollY goes back to the top.
		StringBuffer line = new StringBuffer();

		scrollY = 0;

		try {
			for (int loop = 0; loop < paragraph.length(); loop++) {
				char ch = paragraph.charAt(loop);
				if (ch == '\r') {
					continue;
				}

				// Characters are added until the line reaches 82 pixels or a newline arrives; that
				// character is then added and the line is broken.
				if (smallFont.stringWidth(line
						.toString()) < 82 && ch != '\n') {
					line.append(ch);
				} else {
					line.append(ch);

					int whiteSpacePosition;

					// Searches back for the last space or newline after position 0 and breaks
					// there, dropping that character.
					for (whiteSpacePosition = line.length() - 1; whiteSpacePosition > 0; whiteSpacePosition--) {
						if (line.charAt(whiteSpacePosition) == ' ') {
							break;
						} else if (line.charAt(whiteSpacePosition) == '\n') {
							break;
						}
					}
					if (whiteSpacePosition > 0) {
						char[] strArray = new char[whiteSpacePosition];
						line.getChars(0, whiteSpacePosition, strArray, 0);
						textLines.addElement(new String(strArray, 0, whiteSpacePosition));
						line.delete(0, whiteSpacePosition + 1);
					} else {
						// With no break point, all but the last two characters are cut off; those
						// two stay as the start of the next line.
						int lineLength = line.length() - 2;
						if (lineLength < 1) {
							lineLength = 1;
						}
						char[] strArray = new char[lineLength];
						line.getChars(0, lineLength, strArray, 0);
						if (strArray[lineLength - 1] == '\n') {
							strArray[lineLength - 1] = ' ';
						}

						textLines.addElement(new String(strArray, 0, lineLength));
						line.delete(0, lineLength);
					}
				}
			}

			// Leftover text becomes the last line; an empty rest still adds a single space line.
			int lineLength = line.length();

			if (lineLength > 0) {
				char[] strArray = new char[lineLength];
				line.getChars(0, lineLength, strArray, 0);
				textLines.addElement(new String(strArray, 0, lineLength));
				line.delete(0, lineLength);
			} else {
				textLines.addElement(" ");
			}
		} catch (Exception e) {
		}
	}

	public void drawScrollbar(Graphics graphics) {
		// rowCount lines fit above the bottom bar: bottomY 112 gives 7. firstRow comes from
		// scrollY: 28 gives (28 - 9) / 14 = 1.
		int rowCount = (bottomY - 1) / 14;
		int currentRow = (16 + scrollY - 25) / 14;
		int firstRow = 0 > currentRow ? 0 : currentRow;
		int line = firstRow + rowCount + 1;

		if (textLines.size() < line)
			line = textLines.size();
		graphics.setFont(smallFont);
		graphics.setColor(255, 255, 255);
		// Text is clipped to the band below the 16-pixel header.
		int textHeight = screenHeight - 16 - extraBottom;
		graphics.setClip(0, 16, screenWidth, textHeight);
		for (int lineIndex = firstRow; lineIndex < line; lineIndex++) {
			graphics.drawString(textLines.elementAt(lineIndex).toString(), screenWidth / 2, 25
					+ 14 * lineIndex - scrollY, Graphics.TOP | Graphics.HCENTER);
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);

		graphics.setColor(0x000000);
		int trackHeight = screenHeight - extraBottom - 2 - extraBottom;
		graphics.fillRect(screenWidth - 4, 17, 3, trackHeight);
		// Thumb size and position follow the visible share of the text
		int size = trackHeight * (rowCount + 1) / (textLines.size() + rowCount / 2);
		// Example: 20 lines, rowCount 7 and a 94-pixel track give a 94 * 8 / 23 = 32-pixel thumb,
		// 94 / 23 = 4 pixels down for firstRow 1.
		int pos = trackHeight * firstRow / (textLines.size() + rowCount / 2);
		graphics.setColor(0xffffff);

		graphics.fillRect(screenWidth - 4, 17 + pos, 3, size);
	}

	// Message box

	public void clearMessage() {
		soundPlayer.stopGameSound(-1);
	}

	public void buildRoundMessage() {
		StringBuffer message = new StringBuffer(30);

		message.append(texts[43] + " " + roundScore + " ");

		// A score of 1 uses the singular word.
		if (roundScore == 1) {
			message.append(texts[19] + " ");
		} else {
			message.append(texts[45] + " ");
		}

		// When texts[46] is empty, the target comes before texts[48] instead of after texts[46]
		// and texts[47].
		if (texts[46].length() > 0) {
			message.append(texts[46] + " " + texts[47] + " " + targetScore);
		} else {
			message.append(targetScore + " " + texts[48]);
		}

		message.append("\n" + texts[49] + " " + bestScore);

		wrapText(message.toString());
	}

	public void buildSummaryMessage() {
		StringBuffer message = new StringBuffer(30);

		int total = totalCollected();
		// Items still to collect over all levels.
		int remaining = totalGoal() - total;

		message.append(texts[14] + " ");
		message.append("" + remaining + " ");
		message.append(texts[15]);

		wrapText(message.toString());
	}

	private void readSave(boolean levelData) {
		try {
			// Reads only the first record into recordBuffer; levelData picks which parser reads it.
			if (recordStore.getNumRecords() > 0) {
				recordState = -1;

				RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
				if (recordEnum.hasNextElement()) {
					int recordId = recordEnum.nextRecordId();
					recordStore.getRecord(recordId,
						recordBuffer, 0);
					if (levelData) {
						if (!parseLevel(recordBuffer)) {
							System.out.println("Something was wrong with the level data");
							errorLog += "Something was wrong with the level data";
						}
					} else if (!deserializeSave(recordBuffer)) {
						System.out.println("Something was wrong with the data");
						errorLog += "Something was wrong with the data";
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The store keeps a single record: the first one is overwritten, or one is added when the
	 * store is empty.
	 */
	private void writeSave(boolean levelData) {
		byte[] data;

		if (levelData) {
			data = loadLevelData();
		} else {
			data = serializeSave();
		}

		try {
			if (recordStore.getNumRecords() > 0) {
				RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null,
					false);
				if (recordEnum.hasNextElement()) {
					int recordId = recordEnum.nextRecordId();

					recordStore.setRecord(recordId, data, 0, data.length);
				}
			} else {
				recordStore.addRecord(data, 0, data.length);
			}
		} catch (Exception e) {
			errorLog += "<E>writeRecord(" + levelData + ") -> " + e.toString();
		}
	}

	/**
	 * Layout: the header, sound on/off, volume, 36 level counts and 9 challenge counts, 57 bytes
	 * in all. deserializeSave reads the fields in the same order.
	 */
	public byte[] serializeSave() {
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(byteStream);

			output.write(saveHeader, 0, saveHeader.length);
			output.writeBoolean(SoundManager.isEnabled());
			output.writeByte(SoundManager.getVolume());

			for (int i = 0; i < 36; i++) {
				output.writeByte(levelProgress[i]);
			}

			for (int i = 0; i < 9; i++) {
				output.writeByte(levelScores[i]);
			}

			return byteStream.toByteArray();
		} catch (Exception e) {
			System.out.println("Error serializing data");
			System.out.println(e.toString());
			return null;
		}
	}

	public byte[] loadLevelData() {
		return null;
	}

	public synchronized boolean parseLevel(byte[] data) {
		return false;
	}

	/**
	 * A header mismatch returns false before anything is changed. A record that is too short
	 * throws after the sound settings and some counts are set, and returns false.
	 */
	public synchronized boolean deserializeSave(byte[] data) {
		int i;

		try {
			ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
			DataInputStream input = new DataInputStream(byteStream);

			byte[] headerCheck = new byte[saveHeader.length];
			input.read(headerCheck, 0, saveHeader.length);

			for (i = 0; i < saveHeader.length; i++) {
				if (saveHeader[i] != headerCheck[i]) {
					System.out.println("Old version of save data detected, aborting load");
					errorLog += "Old version of save data detected, aborting load";
					return false;
				}
			}

			// Interpret
			SoundManager.setEnabled(input.readBoolean());
			// Fields must be read in the order serializeSave wrote them.
			SoundManager.setVolume(input.readByte());

			for (i = 0; i < 36; i++) {
				levelProgress[i] = input.readByte();
			}

			for (i = 0; i < 9; i++) {
				levelScores[i] = input.readByte();
			}

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public String getStoreName(boolean isLevel) {
		if (!isLevel) {
			return "SYYScore";
		}
		return "SYYLevels";
	}

	/**
	 * Sets the movement state to its idle values before any level is loaded.
	 */
	public static void initBoard(GameScreen game) {
		tileSprites = menuImages;

		maxSteps = 3;
		moveDir = 1;
		moveProgress = -1;

		moving = false;
		animating = false;
		returning = false;

		captureCount = 0;
		captureSide = 0;
		rotateFrame = 0;

		animSpeed = 16;
	}

	/**
	 * Puts the player on the start marker and takes the kind from it: marker 22 at column 5 gives
	 * kind 2 facing left, since columns 4..7 face left. The marker is then removed and height,
	 * reach and camera are set from that cell.
	 */
	public static void initLevel() {
		selCol = 0;
		selRow = 0;

		// Cells 20..23 mark the start position and the starting piece
		for (int rowIdx = 0; rowIdx < 8; rowIdx++) {
			for (int col = 0; col < 8; col++) {
				byte cell = getCell(col, rowIdx);

				if (cell >= 20 && cell <= 23) {
					selCol = col;
					selRow = rowIdx;

					currentPiece = cell - 20;
				}
			}
		}

		clearStartMarkers();

		destCol = selCol;
		destRow = selRow;

		startDrop(25, selCol * tileWidth, selRow * tileHeight);

		if (selCol < 4) {
			moveDir = 1;
		} else {
			moveDir = 3;
		}

		maxSteps = getBoardSize();
		moving = false;
		animating = false;
		returning = false;

		previousPiece = -1;
		turnDelay = 0;

		targetHeight = currentHeight = getTileHeightAt(selCol, selRow);

		setCamera(selCol * tileWidth, selRow * tileHeight);
	}

	public static void animateMove(int tick) {
		// tick is pixels moved so far; a step right on 12-pixel tiles at tick 3 puts the camera 3
		// pixels past the start cell.
		int destCameraX = selCol * tileWidth + (destCol - selCol) * tick;
		int destCameraY = selRow * tileHeight + (destRow - selRow) * tick;

		setCamera(destCameraX, destCameraY);
	}

	/**
	 * Example: a horizontal 12-pixel step with decay 3 runs 9, 6, 3, then 0. The fourth call lands
	 * the player and returns true.
	 */
	public static boolean stepMove() {
		moveProgress -= animDecay;
		if (GameScreen.moveProgress <= 0) {

			// Animation is over
			GameScreen.selCol = destCol;
			GameScreen.selRow = destRow;

			GameScreen.moveProgress = -1;
			setCamera(GameScreen.selCol * tileWidth,
					GameScreen.selRow * tileHeight);

			GameScreen.animFlag = false;
			return true;
		}

		GameScreen.animFlag = true;
		GameScreen.animToggle = (animToggle + 1) % 2;
		animateMove(GameScreen.animSpeed - GameScreen.moveProgress);

		return false;
	}

	/**
	 * While extending, the slide grows 5 pixels per update. The player then rides it to a found
	 * target and collects there, or the slide shrinks back by 5 per update. The area around the
	 * slide tip is marked for redraw each update.
	 */
	private static void updateSlide() {
		if (animating) {

			slideTimer += 5;

			if (GameScreen.slideTimer >= moveDistance) {
				animating = false;

				if (returning) {
					soundPlayer.playSound(-1, false);
				} else if (stoppedShort) {
					soundPlayer.playSound(3, false);
				} else {
					soundPlayer.playSound(-1, false);
				}
			}
		} else if (returning) {

			slideLen += 5;

			setCamera(selCol * tileWidth + GameScreen.directionOffsets[moveDir][0] * slideLen, selRow * tileHeight + GameScreen.directionOffsets[moveDir][1] * slideLen);

			// Landing: the player takes the kind of the collected item, which is then removed;
			// checkStuck then tests whether play can still go on.
			if (slideLen >= moveDistance) {
				moving = false;
				returning = false;
				slideLen = 0;

				selCol = destCol;
				selRow = destRow;
				fallOffset = 0;

				previousPiece = currentPiece == 4 ? spriteIndex : currentPiece;
				currentPiece = getPieceIndex(getCell(GameScreen.selCol, GameScreen.selRow));

				setCamera(GameScreen.selCol * tileWidth, GameScreen.selRow * tileHeight);
				collectPiece(GameScreen.selCol, GameScreen.selRow);

				if (GameScreen.collectedCount < getGoal()) {
					soundPlayer.playSound(4 + BaseCanvas.random(8), false);
				} else {
					soundPlayer.playSound(12, false);
				}
				checkStuck();
			}
		} else {

			slideTimer -= 5;

			if (slideTimer < 0) {
				moving = false;
			}
		}

		trailActive = true;

		markVisible(slideTipX - originX, slideTipY - originY, 12, 12);
	}

	/**
	 * Empty cells and flags never count. Item kinds come from getPieceKind: cell 6 gives (6 - 1) /
	 * 4 = 1, so it passes only for kind 1 or the any-kind 4.
	 */
	public static boolean canTake(int cell) {
		if (cell == 19 || cell == 0) {
			return false;
		}
		if (getPieceKind(cell) != currentPiece && getPieceKind(cell) != 4 && currentPiece != 4) {
			// wrong kind
			return false;
		}

		return true;
	}

	/**
	 * blockType is 1 while the slide runs over tiles 3 or 4 and 0 otherwise; tiles 7 to 10 switch
	 * it, depending on the direction of travel. Each step looks one cell further. The slide ends
	 * at the board edge, at a tile it cannot cross, or at the first item on its level, which it
	 * takes if canTake allows. Example: an item of the right kind two cells away gives
	 * stepIndex 2, reachedGoal true and probeCol/probeRow on that cell.
	 */
	public static void probePath(int startX, int startY, int inDirection) {
		byte blockType = 0;
		int probeX, probeY;
		byte cell;

		byte tile = getTile(startX, startY);

		// A slide starting on tile 7, 8, 9 or 10 counts as blockType 1 only when heading in
		// direction tile - 7.
		if (isRotatorTile(tile)) {
			if (tile == 7) {
				if (inDirection == 0) {
					blockType = 1;
				} else {
					blockType = 0;
				}
			}
			if (tile == 9) {
				if (inDirection == 2) {
					blockType = 1;
				} else {
					blockType = 0;
				}
			}
			if (tile == 8) {
				if (inDirection == 1) {
					blockType = 1;
				} else {
					blockType = 0;
				}
			}
			if (tile == 10) {
				if (inDirection == 3) {
					blockType = 1;
				} else {
					blockType = 0;
				}
			}
		} else {
			blockType = isTrackTile(tile);
		}

		for (int step = 0; step < maxSteps; step++) {
			setProbe(startX, startY, step + 1, inDirection);
			probeX = probeCol;
			probeY = probeRow;

			if (probeX < 0 || probeY < 0 || probeX >= 8 || probeY >= 8) {
				stepIndex = step;
				reachedGoal = false; // out of board
				return;
			}

			byte targetTileType = getTile(probeX, probeY);

			boolean forceRotation = false;

			if (isRotatorTile(targetTileType)) {
				// Opposite of the tile's own direction: tile 7 gives 2, 8 gives 3, 9 gives 0 and
				// 10 gives 1.
				int inverseDirection = (targetTileType - 7 + 2) % 4;

				if (blockType == 0 && inDirection == targetTileType - 7) {
					blockType = 1;
					forceRotation = true;
				} else if (blockType == 1 && inDirection == inverseDirection) {
					blockType = 0;
				}
			} else if (blockType == 0 && (isTrackTile(targetTileType) == 1
					|| targetTileType == 11)) {
				stepIndex = step;
				reachedGoal = false;
				return;
			}

			cell = getCell(probeX, probeY);

			// Empty cells and flags are slid over.
			if (cell == 0 || cell == 19) {
				continue;
			}

			if (blockType == isTrackTile(targetTileType)
					|| forceRotation) {
				if (canTake(cell)) {
					stepIndex = step + 1;
					reachedGoal = true;
					return;
				}

				stepIndex = step;
				reachedGoal = false;
				return;
			}
		}

		stepIndex = maxSteps;
		reachedGoal = false;
	}

	/**
	 * Converts a pixel rectangle to the cells it touches, ends included: x 20, width 12 on
	 * 12-pixel tiles covers columns 1 and 2. fillVisible ignores cells off the board.
	 */
	public static void markVisible(int x, int y, int width, int height) {
		int startX = (x / tileWidth);
		int endX = ((x + width) / tileWidth);
		int startY = (y / tileHeight);
		int endY = ((y + height) / tileHeight);

		for (int i = startY; i <= endY; i++) {
			for (int j = startX; j <= endX; j++) {
				fillVisible(j, i);
			}
		}
	}

	public static void updateIntroDrop() {
		markVisible(boardX, boardY, frameWidth, frameHeight);
		updateDrop(frameCount);
	}

	/**
	 * Called once per update on screen 1. Height eases first, then the running slide or step
	 * advances. Only when neither is running is a new move read.
	 */
	public static void updateBoard() {
		boolean needNewMove = false;

		markVisible(boardX, boardY, frameWidth, frameHeight);

		if (dropActive) {
			dropActive = false;
		}

		if (targetHeight > currentHeight) {
			currentHeight += 2;
			if (currentHeight > targetHeight) {
				currentHeight = targetHeight;
			}
		} else if (targetHeight < currentHeight) {
			currentHeight -= 2;
			if (currentHeight < targetHeight) {
				currentHeight = targetHeight;
			}
		}

		if (moving) {
			updateSlide();
		} else if (moveProgress >= 0) {
			needNewMove = stepMove();
		} else {
			needNewMove = true;
		}

		if (needNewMove) {

			// Fire sends a slide in the facing direction, even one that covers no cells.
			if (fireRequested()) {
				probePath(selCol, selRow, moveDir);
				startMove(stepIndex, reachedGoal);
			} else {
				destCol = selCol;
				destRow = selRow;

				int previousMoveDir = moveDir;
				int newDirection = readInputDirection();

				// A new direction first only turns the piece; holding it then moves
				if (newDirection == -1) {
					turnDelay = 0;
				} else if (newDirection == moveDir) {
					// Example: a new direction sets turnDelay 1 and only turns. The next update
					// lowers it to 0, with the target still the current cell, so nothing moves.
					// The third update steps.
					if (turnDelay <= 0) {
						destCol = selCol + GameScreen.directionOffsets[newDirection][0];
						destRow = selRow + GameScreen.directionOffsets[newDirection][1];
					} else {
						turnDelay--;
					}
				} else {
					moveDir = newDirection;
					turnDelay = 1;
				}

				if (previousMoveDir == moveDir) {
					byte cellHere = getCell(destCol, destRow);

					// Walking only enters empty cells and flags; items are taken only by sliding.
					if (canMoveTo(destCol, destRow, selCol, selRow) && (cellHere == 0 || cellHere == 19)) {

						targetHeight = getTileHeightAt(destCol, destRow);

						if (destCol != selCol) {
							moveProgress = tileWidth;
							animSpeed = tileWidth;
							animDecay = 3;
						} else {
							moveProgress = tileHeight;
							animSpeed = tileHeight;
							animDecay = 2;
						}

						// Start animating
						stepMove();
					}
				}
			}

			// The replay moves on only when the player is ready for a new move.
			updateReplay();
		}
	}

	/**
	 * Turns a probe result into a slide. A found target makes the player ride there. A slide that
	 * stops short gets half a tile more and stoppedShort: 2 cells on 12-pixel tiles gives 24 + 6
	 * = 30 pixels.
	 */
	public static void startMove(int desiredStep, boolean foundGoal) {

		switch (moveDir) {
		case 0:
		case 2:
			moveDistance = desiredStep * tileHeight;
			break;

		case 1:
		case 3:
			moveDistance = desiredStep * tileWidth;
			break;

		default:
			break;
		}

		// Start animating
		moving = true;
		// Every slide starts by extending from 0.
		animating = true;

		slideTimer = 0;

		if (foundGoal) {
			destCol = probeCol;
			destRow = probeRow;

			targetHeight = getTileHeightAt(destCol, destRow);

			returning = true;
			slideLen = 0;
		}

		if (!foundGoal) {
			if (desiredStep < maxSteps) {
				moveDistance += tileHeight / 2;
				stoppedShort = true;
			} else {
				stoppedShort = false;
			}
		}
	}

	/**
	 * True when the player stands on a flag, cell 19.
	 */
	public static boolean isGoalCell() {
		if (isFlagCell(selCol, selRow)) {
			return true;
		}

		return false;
	}

	public static void setProbe(int baseX, int baseY, int step, int direction) {
		probeCol = baseX + step * GameScreen.directionOffsets[direction][0];
		probeRow = baseY + step * GameScreen.directionOffsets[direction][1];
	}

	/**
	 * Draws the slide from the edge of the player sprite in the facing direction. While the player
	 * rides it, its length shrinks by slideLen.
	 */
	public static void drawSlideTrail(Graphics graphics) {
		if (moving) {
			int dist = slideTimer;
			if (returning) {
				dist -= slideLen;
			}

			int cursorX = boardX + (frameWidth / 2) * GameScreen.directionOffsets[moveDir][0]
					+ (frameWidth - trailImage.getWidth()) / 2;
			int cursorY = boardY + (frameHeight / 2) * GameScreen.directionOffsets[moveDir][1] + 1
					+ originY;

			drawTrail(graphics, cursorX, cursorY, moveDir, dist);
		}
	}

	public static void setCamera(int x, int y) {
		cameraX = x;
		cameraY = y;
	}

	/**
	 * Picks the frame and kind, positions the sprite lifted by its height, and draws the slide,
	 * the sprite and a sinking previous item. Facing down draws the slide after the sprite so it
	 * overlaps it.
	 */
	public static void drawPlayer(Graphics graphics) {
		int frame;

		if (moving) {
			frame = 3;
		} else if (GameScreen.animFlag) {
			frame = GameScreen.animToggle;
		} else {
			frame = 2;
		}

		if (currentPiece == 4) {
			// The any-kind piece cycles through the four kind images, changing every two frames.
			GameScreen.spriteIndex = GameScreen.rotateFrame / 2;
			GameScreen.rotateFrame++;
			if (GameScreen.rotateFrame >= 8) {
				GameScreen.rotateFrame = 0;
			}
		} else {
			GameScreen.spriteIndex = currentPiece;
		}

		int offsetX = (tileWidth - frameWidth) / 2;
		int offsetY = (tileHeight - frameHeight) / 2;

		GameScreen.boardX = cameraX + offsetX;
		GameScreen.boardY = cameraY + offsetY - currentHeight - 2;

		if (moveDir != 2) {
			drawSlideTrail(graphics);
		}

		if (dropPending) {
			// updateDrop sets dropPending each time it runs, so the bounce lifts the sprite once
			// per update.
			boardY -= dropHeight / 100;
			dropPending = false;
		}

		BaseCanvas.drawFrame(graphics, boardX + originX, boardY + originY, 4, 4, moveDir, frame, tileSprites[spriteIndex]);

		// The previous piece sinks out below the new one
		if (previousPiece != -1) {
			// The old item's clip moves down one pixel per frame until it has dropped a full
			// frame.
			GameScreen.fallOffset++;
			if (fallOffset >= frameHeight) {
				previousPiece = -1;
			} else {
				graphics.setClip(boardX + originX, boardY + originY + fallOffset, frameWidth, frameHeight);

				BaseCanvas.drawFrameInClip(graphics, boardX + originX, boardY + originY, 4, 4, moveDir, frame,
						tileSprites[previousPiece]);
			}
		}

		if (moveDir == 2) {
			drawSlideTrail(graphics);
		}
	}

	/**
	 * Draws full 12-pixel segments while another full one fits, then a clipped end piece taken
	 * from sheet row direction + 2. Example distance 30: two segments to 24, a 6-pixel end,
	 * clipEnd 6, clipPadding 0. slideTipX and slideTipY end at the end piece's drawing position.
	 */
	public static void drawTrail(Graphics graphics, int startX, int startY, int directionIndex, int slideDistance) {

		int currentLength = 0;

		int segmentSize = 12; // animation step
		int clipPadding = 0;
		int renderX = startX;
		int renderY = startY;

		// Row 0 of the sheet is the vertical segment and row 1 the horizontal one.
		int renderDirection = directionIndex % 2;

		while (currentLength + segmentSize < slideDistance) {
			BaseCanvas.drawFrame(graphics, renderX, renderY, 1, 6, 0, renderDirection, trailImage);
			renderX += GameScreen.directionOffsets[directionIndex][0] * segmentSize;
			renderY += GameScreen.directionOffsets[directionIndex][1] * segmentSize;
			currentLength += segmentSize;
		}

		int tileIndexEnd = slideDistance - currentLength;

		int clipEnd = segmentSize - tileIndexEnd;

		// An end shorter than half a segment is padded back by the missing amount.
		if (currentLength > 0 && tileIndexEnd < 6) {
			clipPadding = 6 - tileIndexEnd;
		}

		int endX = renderX;
		int endY = renderY;

		int newX = renderX - GameScreen.directionOffsets[directionIndex][0] * clipEnd;
		int newY = renderY - GameScreen.directionOffsets[directionIndex][1] * clipEnd;

		switch (directionIndex) {
		case 0:
			if (endY + clipEnd < 0) {
				clipEnd = -endY;
			}

			graphics.setClip(endX, endY + clipEnd, segmentSize, segmentSize - clipEnd + clipPadding);

			slideTipX = endX;
			slideTipY = endY + clipEnd;
			break;

		case 1:
			graphics.setClip(endX - clipPadding, endY, segmentSize - clipEnd + clipPadding, segmentSize);

			slideTipX = endX;
			slideTipY = endY;
			break;

		case 2:
			if (endY + segmentSize - clipEnd - clipPadding >= bottomY) {
				clipEnd = segmentSize - (bottomY + clipPadding - endY);
			}

			graphics.setClip(endX, endY - clipPadding, segmentSize, segmentSize - clipEnd + clipPadding);

			slideTipX = endX;
			slideTipY = endY;
			break;

		case 3:
			graphics.setClip(endX + clipEnd, endY, segmentSize - clipEnd + clipPadding, segmentSize);

			slideTipX = endX + clipEnd;
			slideTipY = endY;
			break;

		default:
			break;
		}

		BaseCanvas.adjustClip(graphics);

		graphics.drawImage(trailImage, newX, newY - (directionIndex + 2) * segmentSize,
				Graphics.TOP | Graphics.LEFT);

		slideTipX = newX;
		slideTipY = newY;
	}

	/**
	 * Drop height in hundredths of a pixel: 4 tiles when the player starts in the top three rows,
	 * else 8. It falls starting at speed -500.
	 */
	public static void startDrop(int step, int centerX, int centerY) {
		if (selRow < 3) {
			dropHeight = (4 * tileHeight * 100);
			dropSpeed = -500;
		} else {
			dropHeight = (8 * tileHeight * 100);
			dropSpeed = -500;
		}
	}

	// Bounce of the piece; the amount is in 1/100 px
	public static void updateDrop(int tick) {
		// Example: from 4800 at -500, each update subtracts 350 more. Going below zero flips the
		// speed to 35 percent upward, and a rebound slower than 350 ends the bounce.
		dropActive = true;

		if (dropHeight != 0 || dropSpeed != 0) {
			dropHeight += dropSpeed;
			dropSpeed -= 350;
		}

		if (dropHeight < 0) {
			soundPlayer.playSound(-1, false);

			dropSpeed = -dropSpeed;
			dropSpeed = dropSpeed * 35 / 100; // energy loss
			dropHeight = 0;
		}

		if (dropHeight == 0 && dropSpeed > 0 && dropSpeed < 350) {
			dropSpeed = 0;
			dropHeight = 0;
		}

		dropPending = true;
	}

	/**
	 * Runs once. Creates the board grids and a fresh progress array, then cuts tile set 0.
	 */
	public void loadAssets() {
		if (assetsLoaded) {
			return;
		}

		levelProgress = new byte[36];
		originX = 0;
		originY = 0;

		visibleGrid = new byte[8][8];
		reachGrid = new byte[8][8];

		sparkleFrame = 0;

		tileGrid = new byte[8][8];
		pieceGrid = new byte[8][8];

		try {
			currentSet = 0;
			loadTileSet();
		} catch (Exception e) {
			e.printStackTrace();
		}

		assetsLoaded = true;
	}

	public static void computeRoundTargets() {
		for (int rowIdx = 0; rowIdx < 3; rowIdx++) {
			// Example: world 0's goals add up to 125, giving a target of 90 * 125 / 100 = 112.
			roundTargets[rowIdx] = targetPercent * sumScores(rowIdx, true) / 100;
		}
	}

	public static void resetRoundTargets() {
		for (int rowIdx = 0; rowIdx < 3; rowIdx++) {
			roundTargets[rowIdx] = 0;
		}

		fullRedraw = true;
	}

	/**
	 * The sheet holds twelve frames stacked vertically; each is copied into its own image in
	 * tileFrames.
	 */
	public void loadTileSet() {
		if (loadedSet != currentSet) {
			tileImage = loadImage(4 + currentSet);

			if (tileFrames == null) {
				tileFrames = new Image[3 * 4];
			}

			tileWidth = tileImage.getWidth();
			tileHeight = tileImage.getHeight() / (3 * 4);

			for (int i = 0; i < 3 * 4; i++) {
				if (tileFrames[i] == null) {
					tileFrames[i] = Image.createImage(tileWidth, tileHeight);
				}

				BaseCanvas.drawFrame(tileFrames[i].getGraphics(), 0, 0, 1, 3 * 4, 0,
					i, tileImage);
			}

			loadedSet = currentSet;
		}

		pieceOffsetX = (tileWidth - spriteWidth) / 2;
	}

	/**
	 * From every cell the flood reached, tries a slide in all four directions; any slide that can
	 * take an item means play can continue.
	 */
	private static boolean findGoalPath() {
		for (int rowIdx = 0; rowIdx < 8; rowIdx++) {
			for (int col = 0; col < 8; col++) {
				if ((GameScreen.reachGrid[col][rowIdx] & 2) != 0) { // visited
					for (int direction = 0; direction < 4; direction++) {
						probePath(col, rowIdx, direction);

						if (reachedGoal) {
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	// Flood fill over reachable cells: bit 1 marks cells to visit, bit 2 visited ones
	private static boolean floodReach() {
		int sweepDone = 0;

		for (int rowIdx = 0; rowIdx < 8; rowIdx++) {
			for (int col = 0; col < 8; col++) {
				reachGrid[col][rowIdx] = 0;
			}
		}

		// The search starts from the player cell.
		reachGrid[selCol][selRow] |= 1; // to visit

		// Repeats full sweeps until one finds no cell waiting. It returns true as soon as a
		// visited cell holds a takeable item or a flag.
		while (sweepDone == 0) {
			sweepDone = 1;

			for (int rowIdx = 0; rowIdx < 8; rowIdx++) {
				for (int col = 0; col < 8; col++) {
					if ((reachGrid[col][rowIdx] & 1) != 0) {
						sweepDone = 0;

						// Marked visited before its neighbours are queued, so floodStep does not
						// queue it again.
						reachGrid[col][rowIdx] &= ~1;
						reachGrid[col][rowIdx] |= 2;

						byte cell = getCell(col, rowIdx);

						if (canTake(cell) || cell == 19) {
							return true;
						}

						int destinationCol = col;
						int destinationRow = rowIdx - 1;

						if (destinationRow >= 0) {
							floodStep(reachGrid, col, rowIdx, destinationCol, destinationRow);
						}

						destinationCol = col;
						destinationRow = rowIdx + 1;

						if (destinationRow < 8) {
							floodStep(reachGrid, col, rowIdx, destinationCol, destinationRow);
						}

						destinationCol = col - 1;
						destinationRow = rowIdx;

						if (destinationCol >= 0) {
							floodStep(reachGrid, col, rowIdx, destinationCol, destinationRow);
						}

						destinationCol = col + 1;
						destinationRow = rowIdx;

						if (destinationCol < 8) {
							floodStep(reachGrid, col, rowIdx, destinationCol, destinationRow);
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Queues a neighbour that holds a takeable item, nothing, or a flag, when canMoveTo allows the
	 * move from the current cell.
	 */
	private static void floodStep(byte[][] targetGrid, int fromCol, int fromRow, int col, int row) {
		byte cell = getCell(col, row);

		boolean isValid = canTake(cell) || cell == 0 || cell == 19;
		if (isValid && canMoveTo(col, row, fromCol, fromRow)) {
			if ((targetGrid[col][row] & 2) != 0) {
				return;
			}

			// Mark the board space to be visited
			targetGrid[col][row] |= 1;
		}
	}

	/**
	 * levelStuck becomes true only when both the walk search and the slide search fail.
	 */
	public static void checkStuck() {
		if (floodReach()) {
			levelStuck = false;
		} else if (findGoalPath()) {
			levelStuck = false;
		} else {
			levelStuck = true;
		}
	}

	/**
	 * Items 1..16 fall into kinds of four: 1..4 give 0 and 5..8 give 1. Cell 17 is the any kind
	 * and 19 has none.
	 */
	public static byte getPieceKind(int cell) {
		if (cell == 19) {
			return -1;
		}

		if (cell == 17) {
			return 4;
		}

		return (byte) ((cell - 1) / 4);
	}

	/**
	 * Position within a kind: cell 6 gives 1. updateSlide makes this the player's kind after a
	 * collect.
	 */
	public static int getPieceIndex(int cell) {
		if (cell == 17) {
			return 4;
		}

		return (cell - 1) % 4;
	}

	/**
	 * Removes the start markers 20..23 so they are neither drawn nor searched.
	 */
	public static void clearStartMarkers() {
		for (int col = 0; col < 8; col++) {
			for (int rowIdx = 0; rowIdx < 8; rowIdx++) {
				if (GameScreen.pieceGrid[col][rowIdx] >= 20 && pieceGrid[col][rowIdx] <= 23) {
					pieceGrid[col][rowIdx] = 0;
				}
			}
		}
	}

	/**
	 * Board size 2..5 gives tile set 0..3 and the matching tile frames.
	 */
	public void loadLevel(int level) {
		levelIndex = level;

		collectedCount = 0;
		animTick = 0;

		levelStuck = false;

		currentSet = getBoardSize() - 2;
		loadTileSet();

		loadLevelTiles(level);
	}

	/**
	 * Draws only the cells flagged in visibleGrid and counts them.
	 */
	public static void drawTileGrid(Graphics graphics) {
		visibleCount = 0;
		graphics.setClip(0, 0, screenWidth, screenHeight);

		for (int col = 0; col < 8; col++) {
			for (int rowIdx = 0; rowIdx < 8; rowIdx++) {
				if (visibleGrid[col][rowIdx] == 1) {
					graphics.drawImage(tileFrames[tileGrid[col][rowIdx]], col * tileWidth, rowIdx * tileHeight
							+ originY, Graphics.TOP | Graphics.LEFT);
					visibleCount++;
				}
			}
		}
	}

	/**
	 * Rows are drawn top to bottom so lower sprites overlap higher ones. Sprite bottoms meet the
	 * cell's bottom edge, lifted by the floor height.
	 */
	public static void drawBoard(Graphics graphics, int piece) {
		int pieceCount = 0;

		firstFrame = true;
		graphics.setClip(0, 0, screenWidth, screenHeight);

		for (int rowIdx = 0; rowIdx < 8; rowIdx++) {
			int cellY = (rowIdx + 1) * tileHeight + originY - spriteHeight;

			for (int col = 0; col < 8; col++) {
				int cellX = col * tileWidth + originX;
				cellX++;

				byte cell = pieceGrid[col][rowIdx];

				int noiseX = 0;

				byte height = getTileHeightAt(col, rowIdx);

				if (cell == 19) {
					// firstFrame was just set, so every flag is drawn on every pass; sparkleFrame
					// moves on for each one drawn.
					if (firstFrame || visibleGrid[col][rowIdx] == 1) {
						sparkleFrame = (sparkleFrame + 1) % 5;
						BaseCanvas.drawFrame(graphics, cellX + buttonX, cellY - height - 0, 1, 5, 0,
								sparkleFrame, buttonImage);

						graphics.setClip(0, 0, screenWidth, screenHeight);

						pieceCount++;
					}

				} else if (visibleGrid[col][rowIdx] == 1 && cell > 0 && cell < 18) {
					if (shouldPulse(cell, col, rowIdx)) {
						// Gives sideways offsets -2, -1, 0 and -1 for (waveStep + col + row) % 4
						// of 0, 1, 2 and 3.
						noiseX = (waveStep + col + rowIdx) % 4;

						if (noiseX > 2) {
							noiseX = 4 - noiseX;
						}

						noiseX -= 2;
					}

					int frameCol, frameRow;

					if (cell == 17) {
						frameCol = waveFrame;
						frameRow = waveFrame;
						waveFrame = (waveFrame + 1) % 4;
					} else {
						// Row is the position within the kind and column the kind: cell 6 uses row
						// 1, column 1.
						frameRow = (cell - 1) % 4;
						frameCol = ((cell - 1) - frameRow) / 4;
					}

					BaseCanvas.drawFrame(graphics, cellX + pieceOffsetX + noiseX, cellY - height, 4, 4, frameCol,
							frameRow, pieceImage);

					pieceCount++;
				}
			}

			try {
				// The player is drawn on the row of the flag it moves onto
				if (destRow >= 0 && destRow < 8 && destCol >= 0 && destCol < 8 && pieceGrid[destCol][destRow] == 19) {
					if (rowIdx == destRow) {
						drawPlayer(graphics);
					}

					graphics.setClip(0, 0, screenWidth, screenHeight);
				} else {
					if (rowIdx == selRow) {
						drawPlayer(graphics);
					}

					graphics.setClip(0, 0, screenWidth, screenHeight);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Visibility is cleared after drawing, so the next frame redraws only cells marked since then.
	 */
	public static void drawWorld(Graphics g, int piece) {
		drawTileGrid(g);
		drawBoard(g, piece);

		hideAllVisible();
	}

	/**
	 * Off-board coordinates read as tile 0.
	 */
	public static byte getTile(int col, int row) {
		if (col < 8 && col >= 0 && row >= 0 && row < 8) {
			return tileGrid[col][row];
		}

		return 0;
	}

	public static byte isTrackTile(byte cell) {
		if (cell != 3 && cell != 4) {
			return 0;
		}

		return 1;
	}

	public static byte getTileHeight(byte cell) {
		return tileHeights[cell];
	}

	public static byte isTrackAt(int col, int row) {
		if (col < 8 && col >= 0 && row >= 0 && row < 8) {
			return isTrackTile(getTile(col, row));
		}

		return 0;
	}

	public static byte getTileHeightAt(int col, int row) {
		if (col < 8 && col >= 0 && row >= 0 && row < 8) {
			return getTileHeight(getTile(col, row));
		}

		return 0;
	}

	/**
	 * Direction is worked out from the two cells; the move is refused if the cells are the same,
	 * the target is off the board or is tile 5, 6 or 11. Between a track and tiles 7..10, only the
	 * tile's open side connects: from a track moving right onto tile 10, (10 - 7 + 2) % 4 = 1
	 * allows it. Otherwise both cells must be on the same level.
	 */
	public static boolean canMoveTo(int destX, int destY, int fromX, int fromY) {
		byte origin = getTile(fromX, fromY);
		byte destination = getTile(destX, destY);
		byte fromHeight = isTrackAt(fromX, fromY);
		byte toHeight = isTrackAt(destX, destY);

		int direction;

		if (fromX < destX) {
			direction = 1;
		} else if (fromX > destX) {
			direction = 3;
		} else if (fromY < destY) {
			direction = 2;
		} else {
			direction = 0;
		}

		if (destX == fromX && destY == fromY) {
			return false;
		}

		if (destX >= 8 || destX < 0 || destY < 0 || destY >= 8) {
			return false;
		}

		if (destination == 5 || destination == 6) {
			return false;
		}

		if (destination == 11) {
			return false;
		}

		if (fromHeight == 1 && isRotatorAt(destX, destY)) {
			if ((destination - 7 + 2) % 4 == direction) {
				return true;
			}

			return false;
		}

		if (toHeight == 1 && isRotatorAt(fromX, fromY)) {
			if (origin - 7 == direction) {
				return true;
			}

			return false;
		}

		if (fromHeight == toHeight) {
			return true;
		}

		return false;
	}

	/**
	 * Off-board coordinates read as an empty cell.
	 */
	public static byte getCell(int col, int row) {
		if (col < 8 && col >= 0 && row >= 0 && row < 8) {
			return GameScreen.pieceGrid[col][row];
		}

		return 0;
	}

	/**
	 * Only items 1..17 are collected. The cell is marked for redraw so the item disappears.
	 */
	public static void collectPiece(int col, int row) {
		if (pieceGrid[col][row] > 0 && pieceGrid[col][row] < 18) {
			GameScreen.collectedCount++;

			pieceGrid[col][row] = 0;
			fillVisible(col, row);
		}
	}

	/**
	 * The goal for the current level, from saveData in challenge mode.
	 */
	public static int getGoal() {
		if (challengeMode) {
			return saveData[2 + levelIndex];
		}

		return levelGoals[levelIndex];
	}

	public static boolean isFlagCell(int col, int row) {
		if (col < 8 && col >= 0 && row >= 0 && row < 8) {
			return GameScreen.pieceGrid[col][row] == 19;
		}

		return false;
	}

	public static boolean isRotatorTile(int cell) {
		if (cell != 7 && cell != 9 && cell != 8 && cell != 10) {
			return false;
		}

		return true;
	}

	public static boolean isRotatorAt(int col, int row) {
		if (col < 8 && col >= 0 && row >= 0 && row < 8) {
			return isRotatorTile(GameScreen.tileGrid[col][row]);
		}

		return false;
	}

	public void loadLevelTiles(int stageNo) {
		// 128 bytes, row by row: cell (3, 2) takes byte 19 for its tile and byte 83 for its item.
		byte[] stageData = loadResource(16 + stageNo, ".dat");

		// First 64 bytes are the floor tiles, the next 64 the pieces
		for (int col = 0; col < 8; col++) {
			for (int rowIdx = 0; rowIdx < 8; rowIdx++) {
				tileGrid[col][rowIdx] = stageData[col + rowIdx * 8];
				pieceGrid[col][rowIdx] = stageData[col + rowIdx * 8 + 8 * 8];
			}
		}
	}

	public static int getLevelGoal(int pos) {
		if (challengeMode) {
			return getSaveByte(pos);
		}

		return levelGoals[pos];
	}

	/**
	 * True only when every level's count equals its goal.
	 */
	public static boolean allCollected() {
		for (int i = 0; i < 36; i++) {
			if (GameScreen.levelProgress[i] != levelGoals[i]) {
				return false;
			}
		}

		return true;
	}

	public static void clearProgress() {
		for (int i = 0; i < 36; i++) {
			levelProgress[i] = 0;
		}

		for (int i = 0; i < 9; i++) {
			levelScores[i] = 0;
		}
	}

	public static int totalGoal() {
		int sum = 0;

		for (int i = 0; i < 36; i++) {
			sum += levelGoals[i];
		}

		return sum;
	}

	public static int totalCollected() {
		int sum = 0;

		for (int i = 0; i < 36; i++) {
			sum += levelProgress[i];
		}

		return sum;
	}

	/**
	 * True once every level has at least one item collected.
	 */
	public static boolean allLevelsStarted() {
		for (int i = 0; i < 36; i++) {
			if (levelProgress[i] == 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Levels 0..8 give 2, 9..17 give 3, 18..26 give 4 and 27..35 give 5. The result sets maxSteps
	 * and, minus 2, the tile set.
	 */
	public static int getBoardSize() {
		if (challengeMode) {
			return saveData[1];
		}

		if (levelIndex < 9) {
			return 2;
		}
		if (levelIndex < 9 + 9) {
			return 3;
		}
		if (levelIndex < 9 * 3) {
			return 4;
		}
		if (levelIndex < 9 * 4) {
			return 5;
		}

		return 2;
	}

	/**
	 * World 1 covers levels 9..17. In challenge mode the nine challenge counts are added instead,
	 * whatever the arguments.
	 */
	public static int sumScores(int worldIndex, boolean isTarget) {
		int sum = 0;

		if (challengeMode) {
			for (int i = 0; i < 9; i++) {
				sum += levelScores[i];
			}
		} else {
			for (int i = worldIndex * 9; i < (worldIndex + 1) * 9; i++) {
				if (isTarget) {
					sum += getLevelGoal(i);
				} else {
					sum += levelProgress[i];
				}
			}
		}

		return sum;
	}

	/**
	 * waveStep moves on once every four updates and cycles 0..3.
	 */
	private static void advanceWave() {
		waveTick++;

		if (waveTick >= 4) {
			waveTick = 0;
			waveStep++;
			if (waveStep >= 4) {
				waveStep = 0;
			}
		}
	}

	/**
	 * Each update picks one diagonal band in four, and only items the current kind can take, or
	 * any-kind items, pulse.
	 */
	private static boolean shouldPulse(int cell, int col, int rowIdx) {
		if (((waveTick + col + rowIdx) & 3) == 3 && (cell == 17 || currentPiece == getPieceKind(cell) || currentPiece == 4)) {
			return true;
		}

		return false;
	}

	public static void updateTiles() {
		advanceWave();

		// 8 frames in animation
		animTick = (animTick + 1) % 8;
		// Four wave frames, each shown for two updates.
		waveFrame = animTick / 2;

		for (int col = 0; col < 8; col++) {
			for (int rowIdx = 0; rowIdx < 8; rowIdx++) {
				byte cell = pieceGrid[col][rowIdx];
				if (cell == 0) {
					continue;
				}

				// Animated cells and the cells their sprites reach into are marked for redraw: a
				// flag with the cell above it, and a pulsing item with its side neighbours.
				if (cell == 19) {
					fillVisible(col, rowIdx);
					fillVisible(col, rowIdx - 1);
				} else if (cell == 17) {
					fillVisible(col - 1, rowIdx);
					fillVisible(col + 1, rowIdx);
					fillVisible(col, rowIdx);
				} else if (cell > 0 && cell < 18 && ((waveTick + col + rowIdx) & 3) == 3
						&& (currentPiece == 4 || currentPiece == (cell - 1) / 4)) {
					fillVisible(col - 1, rowIdx);
					fillVisible(col + 1, rowIdx);
					fillVisible(col, rowIdx);
				}
			}
		}
	}

	/**
	 * Marks a board cell for redraw. Items spread upward into the cell above and a cell with an
	 * item below is also marked, so overlapping sprites get redrawn together. Cells already marked
	 * stop the recursion.
	 */
	public static void fillVisible(int col, int row) {
		if (col < 0)
			return;
		if (col >= 8)
			return;
		if (row < 0)
			return;
		if (row >= 8)
			return;

		if (visibleGrid[col][row] != 0)
			return;

		visibleGrid[col][row] = 1;

		if (pieceGrid[col][row] != 0) {
			fillVisible(col, row - 1);
		}

		if (row < 7 && pieceGrid[col][row + 1] != 0) {
			fillVisible(col, row + 1);
		}
	}

	/**
	 * Makes the next drawWorld redraw every cell.
	 */
	public static void showAllVisible() {
		for (int col = 0; col < 8; col++) {
			for (int rowIdx = 0; rowIdx < 8; rowIdx++) {
				visibleGrid[col][rowIdx] = 1;
			}
		}
	}

	public static void hideAllVisible() {
		if (GameScreen.visibleGrid != null) {
			for (int col = 0; col < 8; col++) {
				for (int rowIdx = 0; rowIdx < 8; rowIdx++) {
					visibleGrid[col][rowIdx] = 0;
				}
			}
		}
	}

	/**
	 * Returns null when the resource cannot be opened, and replaces errorLog with an error text.
	 */
	public InputStream openResource(String resourceName) {
		InputStream inputStream = null;

		try {
			inputStream = this.getClass().getResourceAsStream(resourceName);
		} catch (Exception e) {
			errorLog = "ERROR: GetResourceStream();";
		}

		return inputStream;
	}
}
