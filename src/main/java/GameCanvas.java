/*
 * Runs a small puzzle game as a state machine on a canvas. runLoop calls tick on the shared game;
 * tick reads keys, updates the logic for currentState, then paces the frame and repaints, and
 * paint draws the same state through drawState. changeState releases the old state's images,
 * prepares the new state, and resets keys and the viewport. The board is two 8x8 byte grids,
 * terrain in cellTiles and items in cellTypes, which movement, slide probing and the stuck test
 * all read. Best scores and one downloaded level pack live in two record stores, and the download
 * is driven through menuMode.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// Screen states are plain numbers (10 title, 20 main menu, 50 level select,
// 70 help, 80 about, 90 loading, 130 quit confirm, 140 level download).
// Key slots: 0 up, 1 right, 2 down, 3 left, 4 and 5 select, 6 back.
class GameCanvas extends BaseCanvas
{
  /**
   * Created in load step 4. changeState and the board code call stopSound and playSound on it
   * directly, so those paths need loading to have passed step 4.
   */
  public static SoundPlayer sound;
  /**
   * Set by resumeGame and cleared by every changeState. In board states 0 and 1 it sends play to
   * the options state 40 on the next tick.
   */
  public static boolean exitRequested = false;
  /**
   * Set by updateViewport. paint then clears the whole screen to black once and drops the flag, so
   * the area outside a centred viewport is blanked after each state change.
   */
  public static boolean repaintAll = false;
  public int textOffset = 0;
  /**
   * Created in the constructor; sendRequest, waitForHttp and handleHttpResponse all share this one
   * client.
   */
  public static NetworkLoader httpClient;
  
  // initial value of the header text ids
  private static final int NOOP_FLAG = -2;
  
  // level select
  public static int levelCount = 0;
  public static int levelIndex = 0;
  /**
   * Length of the last downloaded reply as received.
   */
  public static int levelDataLength;
  /**
   * Index the stored pack was downloaded under, saved with it in the pack record. -1 means no
   * pack, which makes state 140 open the download prompt (mode 0) instead of the play-or-download
   * choice (mode 8).
   */
  public static int packIndex = -1;
  public static int fruitTotal;
  /**
   * Pack layout: byte 0 is the level count, byte 1 the level group, the next count bytes the
   * per-level targets, and after them one 128-byte board per level. A downloaded reply also
   * carries the letters E, O, F at 1163..1165, which handleHttpResponse checks.
   */
  public static byte[] levelData = null;
  /**
   * Best scores for the up to nine pack levels, stored after the 36 built-in scores in the scores
   * record.
   */
  public static int[] packScores = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  /**
   * True while the downloaded pack is played; it switches targets, level group, board source and
   * the level select layout over to the pack.
   */
  public static boolean packMode = false;
  /**
   * Set when the sound options (state 110) are opened from the options state 40. It hides the
   * third entry and makes back return to 40 instead of the main menu.
   */
  public static boolean soundFromOptions = false;
  
  // logic/board
  public static int cellWidth;
  /**
   * cellWidth and cellHeight are one board cell in pixels, taken in loadBoardAssets from the board
   * image (its width, and its height over 12 frames). Many layouts divide by them, so they must be
   * set before repaintRegion runs.
   */
  public static int cellHeight;
  public static int iconWidth;
  /**
   * Height of one of the five goal frames stacked in targetSheet.
   */
  public static int iconFrameHeight;
  /**
   * Offsets that centre a goal frame in its cell.
   */
  public static int iconX, iconY;
  /**
   * Size of one frame in the 4x4 player sprite sheets.
   */
  public static int tileWidth, tileHeight;
  /**
   * Size of one frame in the 4x4 item sheet cellSheet.
   */
  public static int imageTileWidth, imageTileHeight;
  /**
   * scrollX is reset for the result screen; viewY is the top of its content area.
   */
  public static int scrollX, viewY;
  /**
   * Minimum milliseconds per tick while the state does not change: 80 by default, 50 for menu
   * states and 85 for the result screen.
   */
  private static int frameDelay = 80;
  public static int barHeight = 16;
  /**
   * Height of the top title bar, set to barHeight when a menu state is entered.
   */
  public static int topBarHeight;
  /**
   * Space kept for the bottom bar. It stays zero until load step 10 sets it, so layouts computed
   * earlier lack it.
   */
  public static int bottomMargin;
  /**
   * Set after each state change other than to loading; the next tick then marks every cell for
   * redraw before doing anything else.
   */
  private static boolean cellsNeedRedraw = false;
  private static boolean unusedFlag = false;
  /**
   * Result screen forced by a key sequence (see runSequenceAction). -1 means none, and entering
   * state 60 consumes it once.
   */
  private static int pendingScreen = -1;
  /**
   * Set every frame of the intro; drawState then marks every cell for repaint on the next frame,
   * so the sliding image leaves no trail.
   */
  public static boolean needsDraw = false;
  
  // timing
  public static int dotPhase = 0;
  public static boolean pendingFlag = false;
  public static long unusedTime = 0;

  /**
   * Trail image that drawTrail draws while a slide runs.
   */
  public static Image trailImage;
  /**
   * Four player sprite sheets, one per colour. tileSet refers to this same array, so nulling the
   * entries on entering state 60 also empties tileSet until leaving state 60 reloads them.
   */
  public static Image [] tileImages = { null, null, null, null };

  // loading
  public static boolean loaded = false;
  
  // digit key sequences that trigger runSequenceAction()
  private static final int[][] keySequences = { 
    { 2, -1, 6, -1, 8, -1, 4, -1, 2, -1, 6, -1, 8, -1, 4, -1 },
    { 3, -1, 3, -1, 3, -1, 3, -1 },
    { 9, -1, 9, -1, 9, -1, 9, -1 },
    { 7, -1, 4, -1, 6, -1, 9, -1, 5, -1 },
    { 7, -1, 4, -1, 6, -1, 9, -1, 4, -1 },
    { 7, -1, 4, -1, 6, -1, 9, -1, 1, -1 },
    { 7, -1, 4, -1, 6, -1, 9, -1, 2, -1 }
  };
  
  /**
   * Progress through each row of keySequences; the row index is the action passed to
   * runSequenceAction. A -1 entry is matched by a tick in which last_digit is -1, so each digit
   * needs a tick without one before the next digit counts.
   */
  private int [] sequenceIndex = { 0, 0, 0, 0, 0, 0, 0 };

  /**
   * Main menu cursor, an index into menuTextIds, wrapped in updateMainMenu.
   */
  private static int menuSelection = 0;
  /**
   * Number of entries in the options list of state 40, used for wrap-around.
   */
  private static int optionCount = 5;
  private static int optionsSelection = 0;
  private static int submenuSelection = 0;
  private static int confirmSelection = 0;
  /**
   * Entries in the delete confirmation of state 30.
   */
  private static int subCount = 2;
  private static int soundSelection = 0;
  /**
   * Y of the bottom bar: screen height minus barHeight, set in updateSize.
   */
  private static int bottomBarY;
  /**
   * Entries in the sound options of state 110.
   */
  private static int soundOptionCount = 3;
  
  /**
   * Sheet of nine frames stacked vertically, loaded in setHintImages: 0 is the level-select
   * cursor, 1 no score, 2 part score, 3 full score, 4 left arrow and 5 right arrow.
   */
  private static Image hintImage = null;
  
  /**
   * Column in the level select: three per page over four pages (0..11), so the page is boardIndex
   * / 3.
   */
  private static int boardIndex = 0;
  /**
   * Row in the level select, 0..2.
   */
  private static int cursorRow = 0;
  /**
   * Page slide: moveDir 1 slides to the next page, 2 to the previous one, and 0 means idle.
   * moveTimer grows by 8 a tick until it passes slideLimit.
   */
  private static int moveTimer = 0;
  private static int moveDir = 0;

  public static int unusedIndex = 0;
  /**
   * Level select redraw flags. dirtyBoard repaints the grid and bottom bar, dirtyAll also the top
   * panel; drawLevelSelect clears both.
   */
  public static boolean dirtyBoard = true;
  public static boolean dirtyAll = true;
  
  /**
   * Choice in the dialog of state 3: 0 restarts the level, 1 keeps playing.
   */
  private static int stuckSelection = 0;
  /**
   * Set from that dialog and read by tick. continueRequested also stops updatePlay from
   * reopening the dialog until entering state 0 clears it.
   */
  private static boolean startRequested = false;
  private static boolean continueRequested = false;
  
  /**
   * Set when the dialog of state 3 opens, cleared when an option is chosen.
   */
  public static boolean stuckDialogShown = false;
  /**
   * Demo playback: input comes from replayData instead of keys, and confirm returns to the main
   * menu.
   */
  public static boolean replayMode = false;
  /**
   * Read position in replayData, the current demo input, and moves left to wait; advanceReplay
   * updates all three.
   */
  public static int replayPos = 0;
  public static int replayInput = -1;
  public static int replayWait = 0;
  public static byte[] replayData;
  /**
   * runScore, thresholdTarget and bestValue are the numbers in the result message: this run's
   * score, the level's target and the best score so far.
   */
  public static int runScore;
  public static int thresholdTarget;
  public static int bestValue;
  
  /**
   * Set by changeState so that the next frame repaints the background of screens that only redraw
   * on demand.
   */
  public static boolean redrawNeeded = false;
  
  /**
   * Per page, how many more collected items are needed to unlock the next page. It is recomputed
   * from levelTargets and the page's best scores and never goes below 0.
   */
  public static int[] levelRemaining = { 10, 10, 10 };

  public static Display display = null;
  /**
   * The two images the intro slides across the board, loaded with the other board images.
   */
  private static Image stateImageA = null;
  private static Image stateImageB = null;
  private static Image frameImage = null;
  /**
   * Splash pair for the title and loading screens; splashTop also serves as the result screen
   * background.
   */
  private static Image splashBottom = null;
  private static Image splashTop = null;
  /**
   * Created in load step 8; changeState resets it for every target except the loading state.
   */
  private static CutscenePlayer overlay = null;

  /**
   * Ticks since the last state change; it drives intro timing and the dot animation.
   */
  public static int stateTicks = 0;
  /**
   * The screen state. While a change is under way it holds 150 until the new state is set.
   */
  public static int currentState = -1;
  /**
   * Built-in level index 0..35, nine per page, as computed by cellIndex.
   */
  public static int selectedLevel;
  /**
   * Next step for runLoadStep; also the length of the loading bar, out of 12.
   */
  public static int loadStep;

  private static long lastFrameTime;
  /**
   * Asks drawBarTexts to repaint the bottom bar once.
   */
  public static boolean headerDirty = false;
  
  /**
   * Edge length of a frame tile in drawFrameTiles.
   */
  public static int tileSize = 16;

  public static HostGame midlet;

  // header bar
  public static String headerLeft;
  /**
   * Bottom bar texts from getTitleText; null leaves that side empty.
   */
  public static String headerRight;
  /**
   * Cached ids of the bar texts. NOOP_FLAG is never passed to setHeaderText, so its first call
   * always looks the texts up.
   */
  public static int headerLeftId = NOOP_FLAG;
  public static int headerRightId = NOOP_FLAG;
  /**
   * Cleared and refilled by each level-select text drawer every frame.
   */
  public static StringBuffer textBuffer;

  /**
   * True when the screen is at least 144 pixels tall; set in load step 0.
   */
  public static boolean isTall;
  
  // toggled by key sequences
  public static boolean soundToggle = false;
  /**
   * Flipped by key sequence 2; soundToggle above is flipped by sequence 1.
   */
  public static boolean toggleFlag = false;
  
  public static long unusedLong = 0;
  public static long unusedDelay = 50;
  
  /**
   * Opened by openStore and closed again after each single read or write.
   */
  private static RecordStore recordStore = null;
  /**
   * Written at the start of every record and compared byte by byte on reading; a record with a
   * different prefix is not loaded.
   */
  private static final byte[] saveSignature = 
  { 83, 121, 121, 32, 86, 101, 114, 61, 48, 52 };
  
  /**
   * Result screen kind drawn by drawOverlay: 0 target met, 1 result message, 2 all levels at
   * target, 3 all levels scored.
   */
  public static int screenMode = -1;

  /**
   * Loading dots, chosen by getDotsText.
   */
  public static final String [] dotStrings = {".", "..", "...", "...."};
  // string ids for menu items
  public static final int [] menuTextIds = 
  { 
    29,
    30,
    31,
    33,
    34,
    35,
    64 // save
  };

  /**
   * Seven main menu entries. Entry 6 opens the download state 140, and entry 5, like any other
   * index not handled, opens the quit confirmation.
   */
  public static final int menuItemCount = menuTextIds.length;

  // save/download menu mode; 1 and 4 wait for a server reply
  public static int menuMode;
  public static String statusText = "";
  /**
   * Height between the top bar and the bottom margin; enterSubmenu centres its rows in this space.
   */
  public static int screenRowsHeight;

  /**
   * Row layout of the download screens, set by enterSubmenu.
   */
  public static int rowCount;
  public static int rowTop;
  public static int rowHeight;
  /**
   * Two-way cursor of the download prompts, wrapped modulo 2.
   */
  public static int menuCursor = 0;

  /**
   * Top of the result screen content.
   */
  public static int viewTop = 48;
  public static int scaleX = 120;
  public static int scaleY = 78;
  /**
   * First menu row shown; the main menu draws at most seven rows from it.
   */
  public static int firstRow = 0;
  /**
   * Length of one trail segment in drawTrail.
   */
  public static int tileStep = 16;
  /**
   * Level select layout values; drawLevelGrid recomputes all of them from the screen size on each full
   * redraw.
   */
  public static int colSpacing = 16;
  public static int cellOffsetX = 27;
  public static int cellSpacing = 27;
  
  public static int rowOffsetY = 48;
  public static int rowSpacing = 18;
  public static int leftPad = 6;
  public static int hintY = 67;
  public static int hintX = 113;
  public static int hintY2 = 67;
  public static int gap = 4;
  public static int unusedCount = 0;
  public static int contentWidth = 128;
  public static int contentHeight = 78;
  public static int frameWidth = 30;
  public static int iconFrameHeightAlt = 20;
  /**
   * A page slide ends once moveTimer passes this value. 128 - 27 + 6 = 107, and at 8 a tick that
   * happens on the 14th tick (112).
   */
  private static int slideLimit = 128 - cellOffsetX + 6;

  // level info
  public static final int[] textRowY = { 2, 14, 26, 38 };

  /**
   * Initial header, content and footer sizes; updateSize overwrites them from the real screen
   * height.
   */
  public static int contentTop = 38;
  public static int contentY = 102 - contentTop;
  public static int footerY = 115 - contentY - contentTop;

  /**
   * Player sheets by colour; initBoardState points this at tileImages.
   */
  private static Image[] tileSet;

  /**
   * Ticks to wait after turning before a held direction moves the player.
   */
  private static int pathDelay;
  public static int boardCol;
  public static int boardRow;
  public static int targetCol;
  public static int targetRow;
  /**
   * Pixels left in the current one-cell step; -1 when no step runs.
   */
  private static int moveRemaining;
  /**
   * Set when a slide stopped short of pathLength, which lengthens it by half a cell and selects
   * another sound.
   */
  private static boolean slideHalf;
  /**
   * Cells a slide probes ahead: the level group, 2..5.
   */
  private static int pathLength;
  /**
   * slideLength is the slide's reach in pixels, slideTimer how far it has extended, and
   * slideDistance how far the player has followed it.
   */
  private static int slideLength;
  private static int slideTimer;
  private static int slideDistance;
  /**
   * slideActive means a slide is running, slideStart that it is still extending, and slideStep
   * that it hit a tile, so the player follows.
   */
  private static boolean slideActive;
  private static boolean slideStart;
  private static boolean slideStep;
  /**
   * Facing, as an index into directions.
   */
  public static int moveDirection;
  private static int dialogState;
  private static int dialogFlag;
  /**
   * Result of checkPath: cells to the stopping point, and whether a hittable tile ends the path.
   */
  private static int pathStep;
  public static boolean pathFound;
  /**
   * Player colour 0..3, or 4 after taking tile 17, when every coloured tile counts.
   */
  public static int currentColor;
  /**
   * Previous colour, drawn over the new sprite while it wipes away; -1 when there is none.
   */
  public static int previousColor;
  /**
   * tileTick cycles the multicolour sprite; tileIndex is the sheet that gets drawn.
   */
  public static int tileTick;
  public static int tileIndex;
  /**
   * Rows of the old sprite already wiped.
   */
  public static int wipedRows;
  /**
   * Pixel length of the current step, used for interpolation in animateMove.
   */
  private static int moveTotal;
  private static int moveSpeed;
  /**
   * Player pixel position on the board, before lift and drop are applied.
   */
  public static int playerX;
  public static int playerY;
  /**
   * Vertical lift of the player from the terrain under it (getLiftAt); liftCurrent eases toward
   * liftGoal by 2 pixels a tick.
   */
  private static int liftGoal;
  private static int liftCurrent;
  
  /**
   * Set while a one-cell step runs; drawPlayer then alternates walk frames 0 and 1.
   */
  private static boolean moving = false;
  public static int moveFrame = 0;
  public static boolean drawBoardFlag = false;
  /**
   * Cell computed by computeStep. checkPath leaves it at the last probed cell, and startSlide uses
   * it as the target.
   */
  private static int probeCol = 0;
  private static int probeRow = 0;

  /**
   * dropPending applies the drop offset once per update; dropActive is set by updateDrop.
   */
  private static boolean dropPending = false;
  private static boolean dropActive = false;
  /**
   * Unit steps as {dx, dy}: 0 up, 1 right, 2 down, 3 left, the same order as the key slots.
   */
  public static final int[][] directions = 
  {
    { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 }
  };

  /**
   * Screen position of the player sprite, set in drawPlayer.
   */
  public static int boardScreenX = 0;
  public static int boardScreenY = 0;
  
  /**
   * Region of the last trail piece drawn, which updateSlide repaints.
   */
  public static int pieceX = 0;
  public static int pieceY = 0;
  
  /**
   * Drop height of the player in hundredths of a pixel, and its speed per tick.
   */
  public static int dropHeight;
  public static int dropSpeed;
  /**
   * Board image set already cut into boardFrames, so the same set is not cut twice.
   */
  public static int loadedBoard = -1;

  // logic
  public static int boardLevel = -1;
  /**
   * Per terrain value, how many pixels up the items and the player stand on that cell; indexed by
   * cellTiles entries 0..11.
   */
  public static final byte[] liftTable = 
  { 1, 1, 1, 6, 6, 1, 1, 4, 4, 4, 4, 1 };

  /**
   * Items per built-in level, four pages of nine. A level counts as complete when its best score
   * equals its entry here.
   */
  public static int[] targetCounts =
  {
    14, 10, 22, 15, 12, 11, 13, 14, 14, 8, 18, 17,
    18, 11, 12, 17, 10, 16, 14, 16, 11, 13, 25, 21,
    14, 7, 20, 15, 18, 14, 11, 22, 17, 19, 17, 12
  };
  
  /**
   * Level being played, as a built-in or pack index.
   */
  public static int levelIndexCurrent = 0;
  /**
   * Items collected in this run.
   */
  public static int levelScore = 0;
  /**
   * Drawing offset of the board; loadResources sets both values to 0.
   */
  public static int shiftX = 0;
  public static int shiftY = 16;
  /**
   * animCounter counts 0..7, and spinPhase = animCounter / 2 picks the multicolour frame.
   */
  public static int animCounter;
  public static int spinPhase;

  /**
   * Board cell image of 12 stacked frames, one set per level group.
   */
  public static Image boardImage = null;
  /**
   * 4x4 item sheet.
   */
  public static Image cellSheet = null;
  /**
   * Goal animation, five frames stacked vertically.
   */
  public static Image targetSheet;
  public static int animPhase;
  private static int animTick = 0;
  private static int unusedTick = 0;

  /**
   * Per page, the items needed to unlock the next page; set by computeCounts.
   */
  public static int[] levelTargets = { 1, 1, 1 };

  /**
   * Share of a page's item total, in percent. Page 0 totals 125, so 90 * 125 / 100 = 112 items
   * unlock page 1.
   */
  public static int targetPercent = 90;
  
  /**
   * Best score per built-in level. loadResources swaps in a new array before the save is read into
   * it.
   */
  public static byte[] progressBytes = { 0, 0, 0, 0, 0, 0,
                                         0, 0, 0, 0, 0, 0, 
                                         0, 0, 0, 0, 0, 0,
                                         0, 0, 0, 0, 0, 0,
                                         0, 0, 0, 0, 0, 0,
                                         0, 0, 0, 0, 0, 0  };

  public static int tickCount = 0;
  public static boolean resourcesLoaded = false;
  /**
   * Board terrain per [col][row]: 3 and 4 are the raised layer, 5, 6 and 11 block movement, and
   * 7..10 change layer.
   */
  public static byte[][] cellTiles;
  /**
   * Board items per [col][row]: 1..16 coloured tiles, 17 multicolour, 19 goal, 20..23 player
   * start.
   */
  public static byte[][] cellTypes;
  /**
   * Cells to repaint next frame (1); cleared after each board draw.
   */
  public static byte[][] cellVisible;
  /**
   * Search marks: bit 1 means waiting in the flood fill, bit 2 means reached.
   */
  public static byte[][] cellReachable;
  /**
   * Set by checkStuck when no hittable item and no goal can be reached; updatePlay then
   * opens the dialog of state 3.
   */
  public static boolean stuck = false;
  /**
   * Reset to true at each drawCells, so goals are always drawn.
   */
  public static boolean allVisibleFlag = true;
  
  public static int drawnCount = 0;
  /**
   * Evaluated once at class load; loadBoardAssets later sets the real value.
   */
  public static int boardOffsetX = (cellWidth - imageTileWidth) / 2;

  /**
   * The 12 cell frames cut out of boardImage; the images are reused from one board set to the
   * next.
   */
  public static Image[] boardFrames;

  /**
   * Sets up fonts, keys and the text buffer, then reads the screen size. currentState stays -1
   * until changeState is called; for that value drawState draws nothing and tick only paces
   * frames.
   */
  public GameCanvas(HostGame host)
  {
    midlet = host;
    titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    lastFrameTime = System.currentTimeMillis();
    initGame();
    textBuffer = new StringBuffer(256);
    initCanvasObjects();
    updateSize();
    httpClient = new NetworkLoader("http://www.levels.example/package/levels.php");
  }

  /**
   * Recomputes the bottom bar position and the content height. On a 128-pixel screen, bottomBarY is
   * 112 and contentY is 112 - 38 - 16 = 58.
   */
  public void updateSize()
  {
    screenWidth = getWidth();
    screenHeight = getHeight();
    bottomBarY = screenHeight - barHeight;
    contentTop = 38;
    footerY = 16;
    contentY = bottomBarY - contentTop - footerY;
  }
  
  /**
   * Each tick, advances every sequence whose next entry matches last_digit. For row 1 (four 3s,
   * each followed by -1): a press of 3, then a tick with last_digit -1, and so on; after the eighth
   * match the index resets and action 1 runs. Holding the digit while a -1 is expected keeps
   * progress, a different digit resets it, and a tick with no digit where a digit is expected
   * changes nothing. Only one action fires per tick, because the loop returns.
   */
  public void checkKeySequences()
  {
    for (int seq = 0; seq < this.sequenceIndex.length; seq++)
    {
      int idx = this.sequenceIndex[seq];
      if (keySequences[seq][idx] == super.last_digit)
      {
        idx++;
        if (idx > keySequences[seq].length - 1)
        {
          this.sequenceIndex[seq] = 0;
          this.runSequenceAction(seq);
          return;
        }
        this.sequenceIndex[seq] = idx;
      }
      else
      {
        // last_digit equals the entry just matched, so it is the same key still reported.
        if (idx > 0 && keySequences[seq][idx - 1] == super.last_digit)
        {
          // the previous key is still held, keep the progress
        }
        else if (super.last_digit != -1)
        {
          // Any other digit breaks the sequence.
          this.sequenceIndex[seq] = 0;
        }
      }
    }
  }

  /**
   * Makes runLoadStep start again from step 0.
   */
  public void resetLoad()
  {
    loadStep = 0;
  }

  /**
   * Drops the old bottom image and collects garbage before loading, so the old and new images are
   * not held at the same time.
   */
  public void loadSplash()
  {
    splashBottom = null;
    HostGame.collectGarbage();
    splashBottom = loadImage(1);
    splashTop = loadImage(0);
  }

  public void onLeave()
  {
  }
  
  /**
   * Does one loading step per tick in state 90, then advances loadStep; steps 2 and 9 do nothing.
   * If a step throws, loadStep is not advanced and the same step runs again on the next tick. Step
   * 11 ends loading by switching to the title state 10.
   */
  public void runLoadStep()
  {
    boolean changeAfter = false;

    try
    {
      switch (loadStep)
      {
        case 0:
          // isTall is set for screens 144 pixels or taller.
          if (screenHeight >= 144) isTall = true;
          else isTall = false;
          break;

        case 1:
          loadSplash();
          loaded = true;
          break;

        // loadResources replaces progressBytes with a new array, so it must run before the save is
        // read into it; computeCounts then works from the loaded scores.
        case 3:
          replayData = new byte[300];
          this.loadResources();
          this.loadSaveData(false);
          computeCounts();
          break;

        // sound is created in this step, so no earlier step may play or stop sound.
        case 4:
          computeCounts();
          for (int i = 0; i < 3; i++)
          {
            levelRemaining[i] = levelTargets[i] - sumGroup(i, false);
            if (levelRemaining[i] < 0) levelRemaining[i] = 0;
          }
          sound = new SoundPlayer();
          sound.playSound(0, true);
          tileImages[0] = loadImage(67);
          tileImages[1] = loadImage(68);
          // Player sheets hold 4x4 frames.
          tileWidth = (tileImages[0].getWidth() / 4);
          tileHeight = (tileImages[0].getHeight() / 4);
          break;

        case 5:
          tileImages[2] = loadImage(69);
          tileImages[3] = loadImage(70);
          break;

        case 6:
          cellSheet = loadImage(6);
          imageTileWidth = (cellSheet.getWidth() / 4);
          imageTileHeight = (cellSheet.getHeight() / 4);
          trailImage = loadImage(7);
          break;

        case 7:
          initBoardState(this);
          break;

        case 8:
          // changeState(10) in step 11 resets this overlay, so it must exist by then.
          overlay = new CutscenePlayer(this);
          break;

        case 10:
          bottomMargin = barHeight;
          break;

        case 11:
          changeAfter = true;
          break;
      }

      loadStep += 1;
      if (changeAfter == true)
      {
        changeState(10);
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Moves an image across the board in four quarters of total frames: in from the right, held
   * centred for two quarters, then out to the left. With total 12 and a 40-pixel image, step is 3
   * and halfWidth is 84; frame 1 gives offset 56, frames 3 to 8 give 0, and frame 10 gives -28.
   * Positions assume a 128-pixel area centred at 64. The cells under the image are marked so the
   * next frame repaints the board behind it.
   */
  void drawSlide(Graphics graphics, Image image, int frame, int total)
  {
    int step = total / 4;
    int halfWidth = 64 + image.getWidth() / 2;
    if (frame > total) frame = total;
    int offset;
    if (frame < step)
    {
      offset = halfWidth - (halfWidth * frame) / step;
    }
    else
    {
      if (frame < 3 * step)
      {
        offset = 0;
      }
      else offset = -((halfWidth * (frame - 3 * step)) / step);
    }

    graphics.setClip(0, 0, 128, 128);
    int drawX = 64 + offset;
    graphics.drawImage(image, drawX, 44 + shiftY, Graphics.TOP | Graphics.HCENTER);
    repaintRegion(drawX - image.getWidth() / 2, 44, image.getWidth() + 1, image.getHeight());
  }

  /**
   * Draws a framed box of cols by rows tiles from frameImage, whose nine tiles are stacked
   * vertically: 0..2 are the top row (left, middle, right), 3..5 the middle row and 6..8 the
   * bottom row. Each tile is drawn by clipping to its cell and shifting the image up by tile *
   * tileSize. For a 7 by 5 box the corner tiles are 0, 2, 6 and 8.
   */
  public void drawFrameTiles(Graphics graphics, int startX, int startY, int cols, int rows)
  {

    for (int row = 0; row < rows; row++)
    {
      for (int col = 0; col < cols; col++)
      {
        int px = startX + col * tileSize;
        int py = startY + row * tileSize;
        int tile;

        graphics.setClip(px, py, tileSize, tileSize);

        if (row == 0)
        {
          tile = 0;
        }
        else
        {
          if (row == rows - 1)
          {
            tile = 6;
          }
          else tile = 3;
        }

        // Columns add 0 at the left edge, 2 at the right edge and 1 in between.
        if (col != 0)
        {
          if (col == cols - 1)
          {
            tile += 2;
          }
          else tile += 1;
        }

        graphics.drawImage(frameImage, px, py - (tile * tileSize), Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /**
   * Repaints the bottom bar only when headerDirty is set, as two halves with the left text
   * left-aligned and the right text right-aligned, both centred vertically in barHeight.
   */
  public void drawBarTexts(Graphics graphics)
  {
  
    graphics.getTranslateX();
    int oY = graphics.getTranslateY();
    graphics.translate(0, -2 * oY);
    int s = 1;
  
    if (headerDirty)
    {
      graphics.setClip(0, 0, clipRightLimit, screenHeight);
      graphics.setColor(0x116633);
      graphics.fillRect(0, bottomBarY, clipRightLimit, barHeight);
  
      graphics.setColor(0x22AA99);
      graphics.fillRect(s, bottomBarY + 1, clipRightLimit - 2 * s, barHeight - 2 * s);
  
      graphics.setColor(0x33CCBB);
      graphics.fillRect(2 * s, bottomBarY + 1, 
                       (clipRightLimit / 2) - (2 * s),
                       barHeight - (2 * s));
      graphics.fillRect((clipRightLimit / 2) + (2 * s), bottomBarY + 1 ,
                       (clipRightLimit / 2) - (4 * s),
                        barHeight - 2 * s);
      graphics.setColor(0xffffff);
      graphics.setFont(menuFont);
  
      int textY = bottomBarY + (barHeight - menuFont.getHeight()) / 2;
      if (headerLeft != null)
      {
        graphics.drawString(headerLeft, 8 * s, textY, Graphics.LEFT | Graphics.TOP);
      }
      if (headerRight != null)
      {
        graphics.drawString(headerRight, clipRightLimit - 8 * s, textY, Graphics.RIGHT | Graphics.TOP);
      }
  
      headerDirty = false;
    }
  
    graphics.translate(0, oY);
  
  }
  
  /**
   * Fills the area above the bottom bar with the menu background. When showBar is set, it also
   * draws a top bar of topBarHeight with stringStore[titleIndex] centred in it.
   */
  private void drawTitleBar(Graphics graphics, int titleIndex, boolean showBar)
  {
    graphics.setColor(0xff6485);
    graphics.setClip(0, 0, screenWidth, bottomBarY);
    graphics.fillRect(0, 0, screenWidth, bottomBarY);
    graphics.setClip(0, 0, screenWidth, screenHeight);
  
    if (showBar)
    {
      graphics.setColor(0x116633);
      graphics.fillRect(0, 0, screenWidth, topBarHeight);
      graphics.setColor(0x33CCBB);
      graphics.fillRect(2, 1, screenWidth - 4, topBarHeight - 2);
      graphics.setFont(menuFont);
      graphics.setColor(0);
      int textY = 0 + (barHeight - menuFont.getHeight()) / 2 + this.textOffset;
      graphics.drawString(stringStore[titleIndex], screenWidth / 2, textY,
          Graphics.HCENTER | Graphics.TOP);
    }
  }

  private void drawTitleBarDefault(Graphics graphics, int titleIndex)
  {
    drawTitleBar(graphics, titleIndex, true);
  }


  /**
   * Draws frame number frame of hintImage at (x, y) by clipping to one frame and shifting the
   * sheet up; see hintImage for what the frames are. The clip is left set afterwards.
   */
  private static void drawCursor(Graphics graphics, int frame, int x, int y)
  {
    graphics.setClip(x, y, frameWidth, iconFrameHeightAlt);
    graphics.drawImage(hintImage, x, y - frame * iconFrameHeightAlt, Graphics.TOP |
        Graphics.LEFT);
  }

  /**
   * Picks the level-select frame from a built-in level's best score: 1 for none, 3 when it equals
   * the target, 2 otherwise.
   */
  private static void drawCell(Graphics graphics, int cellType, int x, int y)
  {
    if (progressBytes[cellType] == 0)
    {
      drawCursor(graphics, 1, x, y);
    }
    else if (progressBytes[cellType] == getTargetOf(cellType))
    {
      drawCursor(graphics, 3, x, y);
    }
    else
    {
      drawCursor(graphics, 2, x, y);
    }
  }

  /**
   * Target of a pack level; the +2 skips the count and group bytes of levelData.
   */
  public static byte getPackTarget(int index)
  {
    return levelData[index + 2];
  }

  /**
   * Same as drawCell, but for pack levels. The pack has at most nine levels, so other indices draw
   * nothing.
   */
  private static void drawPackCell(Graphics graphics, int unit, int x, int y)
  {
    if (unit < 0 || unit >= 9) return;

    if (packScores[unit] == 0)
    {
      drawCursor(graphics, 1, x, y);
    }
    else if (packScores[unit] == getPackTarget(unit))
    {
      drawCursor(graphics, 3, x, y);
    }
    else
    {
      drawCursor(graphics, 2, x, y);
    }
  }


  /**
   * Cycles through one to four dots; value 6 gives three dots.
   */
  public String getDotsText(int value)
  {
    return dotStrings[value % 4];
  }


  /**
   * Shows stringStore[23] with growing dots on black while the splash is not loaded. x is based on the
   * text width with two dots, so the text start stays fixed as the dots change.
   */
  public void drawLoading(Graphics graphics, boolean unused)
  {
    final int screenW = screenWidth;
    final int screenH = screenHeight;

    graphics.setClip(0, 0, screenW, screenH);
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenW, screenH);
    graphics.setColor(0xffffff);
    graphics.setFont(titleFont);

    String text = stringStore[23] + getDotsText(dotPhase);
    dotPhase++;
    int x = 0;
    int y = 0;

    if (screenWidth != 0)
    {
      graphics.drawString(text,
          (screenWidth - titleFont.stringWidth((stringStore[23] + ".."))) / 2 + x,
          screenHeight / 2 + y,
          Graphics.TOP | Graphics.LEFT );
    }
  }

  /**
   * Draws the state, then the debug text on top of it.
   */
  public synchronized void renderFrame(Graphics graphics)
  {
    drawState(graphics);
    drawDebug(graphics, menuFont);
  }
  
  /**
   * Resets any translation and blanks the screen once after a viewport change. It then moves the
   * origin to the viewport (viewportX, viewportY from updateViewport) and clips to its size, so
   * state drawing uses viewport coordinates. Exceptions while drawing are dropped, leaving a
   * partly drawn frame.
   */
  public void paint(Graphics g)
  {
    g.translate(-g.getTranslateX(), -g.getTranslateY());

    if (repaintAll)
    {
      repaintAll = false;
      g.setColor(0);
      final int screenW = screenWidth;
      final int screenH = screenHeight;
      g.setClip(0, 0, screenW, screenH);
      g.clipRect(0, 0, screenW, screenH);
      g.fillRect(0, 0, screenW, screenH);
    }

    g.translate(viewportX, viewportY);
    g.setClip(0, 0, clipRightLimit, clipBottomLimit);

    try {
      renderFrame(g);
    }
    catch (Exception e)
    {
    }
  }
  
  /**
   * Draws the menu pointer: frame (1, 2) of a player sheet, in the argument order drawPlayer uses for
   * facing and pose, which is the right-facing resting pose. index % 4 cycles the colour.
   */
  public void drawPointer(Graphics graphics, int x, int y, int index)
  {
    drawTileClipped(graphics, x, y, 4, 4, 1, 2, tileImages[index % 4]);
  }

  /**
   * Draws the result screen of state 60 according to screenMode. The background and texts are
   * drawn only when redrawNeeded is set, but the overlay is drawn on top every frame.
   */
  public void drawOverlay(Graphics graphics)
  {
    switch (screenMode)
    {
      case 0:
      case 1:
        if (redrawNeeded)
        {
          redrawNeeded = false;
          
          graphics.setClip(0, 0, screenWidth, screenHeight);
          if (splashTop != null) graphics.drawImage(splashTop, 0, 0, Graphics.TOP | Graphics.LEFT);
          
          graphics.setColor(0xf0fff0);
          graphics.setFont(menuFont);
          
          // Mode 1 also lists the result message from buildLevelMessage, one line per textRowY
          // entry.
          if (screenMode == 1)
          {
            graphics.setColor(255, 255, 255);
            for (int i = 0; i < vText.size(); i++)
            {
              graphics.drawString((String) vText.elementAt(i), 64, textRowY[i],
                Graphics.HCENTER | Graphics.TOP);
             }
          }
        }
        break;

      case 2:
        if (redrawNeeded)
        {
          redrawNeeded = false;
          graphics.setClip(0, 0, screenWidth, screenHeight);
          if (splashTop != null) graphics.drawImage(splashTop, 0, 0, Graphics.TOP | Graphics.LEFT);
          graphics.setFont(menuFont);
          graphics.setColor(0xffffff);
          graphics.drawString(stringStore[9], 64, 3, Graphics.HCENTER | Graphics.TOP);
          graphics.drawString(stringStore[10], 64, 18, Graphics.HCENTER | Graphics.TOP);
          graphics.drawString(stringStore[11], 64, 33, Graphics.HCENTER | Graphics.TOP);
        }
        break;

      case 3:
        int scored = totalScore();
        int remaining = totalTargets() - scored;

        if (redrawNeeded)
        {
          redrawNeeded = false;
          graphics.drawImage(splashTop, 0, 0, Graphics.TOP | Graphics.LEFT);
          graphics.setFont(menuFont);
          graphics.setColor(0xffffff);
          for (int i = 0; i < vText.size(); i++)
          {
            graphics.drawString((String) vText.elementAt(i), 64, textRowY[i], 
            Graphics.HCENTER | Graphics.TOP);
          }
        }
        break;
    }

    if (overlay != null) overlay.render(graphics);
  }

  /**
   * Yellow for the selected entry, white otherwise.
   */
  public int selectionColor(int index, int selectedIndex)
  {
    if (index == selectedIndex) return 0xffff00;
    return 0xffffff;
  }
  
  /**
   * Rows are 12 pixels apart, starting at y 21; item -1 draws nothing.
   */
  private void drawMenuItem(Graphics graphics, int item, int row)
  {
    if (item == -1) return;
    graphics.setColor(selectionColor(menuSelection, item));
    graphics.drawString(stringStore[menuTextIds[item]], 28, 21 + 12 * row,
        Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws the current state; a pending needsDraw first marks all cells for repaint. States 0, 1
   * and 3 draw the board, with the intro images or the dialog on top. Menu states draw a title
   * bar, their entries and the pointer, 60 draws the result overlay, and 140 the download screens.
   * Any exception stops drawing for this frame.
   */
  public void drawState(Graphics graphics)
  {
    try
    {
      if (needsDraw)
      {
        fillAllVisible();
        needsDraw = false;
      }
    }
    catch (Exception e2)
    {
    }

    try
    {
      switch (currentState)
      {
        // The intro moves images over the board, so every frame asks for a full cell repaint on
        // the next one.
        case 0:
          needsDraw = true;
          // no break
        case 1:
        case 3:
          if (redrawNeeded)
          {
            graphics.setColor(0);
            graphics.setClip(0, 0, clipRightLimit, clipBottomLimit);
            graphics.fillRect(0, 0, clipRightLimit, clipBottomLimit);
          }

          drawAll(graphics, currentColor);
          if (currentState == 0)
          {
            // The first 12 ticks slide stateImageA through and the next 12 stateImageB;
            // updateIntro leaves the state at tick 25.
            if (stateTicks < 12)
            {
              drawSlide(graphics, stateImageA, stateTicks, 12);
            }
            else drawSlide(graphics, stateImageB, stateTicks - 12, 12);
          }
          else if (currentState == 3)
          {
            // The dialog offers restarting (stringStore[26]) or going on (stringStore[27]).
            redrawNeeded = false;
            drawFrameTiles(graphics, 4, 30, 7, 5);
            graphics.setClip(4, 30, 7 * tileSize, 5 * tileSize);
            graphics.setFont(menuFont);
            graphics.setColor(-1);
            graphics.drawString(stringStore[24], 14, 37, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(stringStore[25], 14, 54, Graphics.LEFT | Graphics.TOP);
            graphics.setColor(selectionColor(stuckSelection, 0));
            graphics.drawString(stringStore[26], 33, 71, Graphics.LEFT | Graphics.TOP);
            graphics.setColor(selectionColor(stuckSelection, 1));
            graphics.drawString(stringStore[27], 33, 88, Graphics.LEFT | Graphics.TOP);
            // Pointer row: 37 + 17 * (selection + 2) - 3 places it beside option 0 at y 71 or
            // option 1 at y 88.
            drawPointer(graphics, 14, 37 + 17 * (stuckSelection + 2) - 3, stuckSelection);
          }
          drawBarTexts(graphics);
          redrawNeeded = false;
          break;


      case 10:
      case 90:
        {
          // Before load step 1 the splash is not loaded, so a dot animation shows instead.
          if (loaded == false)
          {
            this.drawLoading(graphics, true);
            return;
          }

          graphics.setClip(0, 0, screenWidth, screenHeight);
          graphics.setColor(0);
          graphics.fillRect(0, 0, screenWidth, screenHeight);
          int unused = -1;

          if (splashTop != null && splashBottom != null)
          {
            int splashY = (screenHeight - splashTop.getHeight() - splashBottom.getHeight()) / 2;
            graphics.drawImage(splashTop, screenWidth / 2, splashY, Graphics.HCENTER | Graphics.TOP);
            graphics.drawImage(splashBottom, screenWidth / 2, splashY + splashTop.getHeight(),
                Graphics.HCENTER | Graphics.TOP);
            int fontHeight = menuFont.getHeight();

            if (currentState == 90)
            {
              // Loading bar of 128 * loadStep / 12 pixels; at step 6 it is 64 pixels wide.
              int barWidth = (128 * loadStep) / 12;
              graphics.setClip(0, 0, screenWidth, screenHeight);
              graphics.setColor(255, 255, 255);
              graphics.fillRect((screenWidth - barWidth) / 2, screenHeight - (fontHeight + 4),
                  barWidth, (fontHeight + 4));
            }
          }
        }
        break;

      case 20:
        drawTitleBarDefault(graphics, 28);

        int first = firstRow;
        // Shows at most seven rows from firstRow, and never past the last item.
        for (; first < firstRow + 7 && first < menuItemCount; first++)
        {
          drawMenuItem(graphics, first, first - firstRow);
        }

        // The pointer is drawn only when the screen is wider than 101 pixels.
        if (screenWidth > 101)
          drawPointer(graphics, 8, 21 + 12 * (menuSelection - firstRow) - 3, menuSelection);

        drawBarTexts(graphics);
        break;

      case 30:
        drawTitleBarDefault(graphics, 36);
        graphics.setColor(selectionColor(submenuSelection, 0));
        graphics.drawString(stringStore[37], 28, 21, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(selectionColor(submenuSelection, 1));
        graphics.drawString(stringStore[38], 28, 33, Graphics.TOP | Graphics.LEFT);

        if (screenWidth > 101)
          drawPointer(graphics, 8, 21 + 12 * submenuSelection - 3, submenuSelection);

        drawBarTexts(graphics);
      break;

      case 40:
        drawTitleBarDefault(graphics, 39);

        int extraOffset = 0;
        int baseY = 21;

        graphics.setColor(selectionColor(optionsSelection, 0));
        graphics.drawString(stringStore[61], 28, baseY + 0 + extraOffset, Graphics.TOP | Graphics.LEFT);

        graphics.setColor(selectionColor(optionsSelection, 1));
        graphics.drawString(stringStore[41], 28, baseY + 12 + extraOffset, Graphics.TOP | Graphics.LEFT);

        graphics.setColor(selectionColor(optionsSelection, 2));
        graphics.drawString(stringStore[35], 28, baseY + 24 + extraOffset, Graphics.TOP | Graphics.LEFT);

        graphics.setColor(selectionColor(optionsSelection, 3));
        graphics.drawString(stringStore[42], 28, baseY + 36 + extraOffset, Graphics.TOP | Graphics.LEFT);

        graphics.setColor(selectionColor(optionsSelection, 4));
        graphics.drawString(stringStore[34], 28, baseY + 48 + extraOffset, Graphics.TOP | Graphics.LEFT);

        if (screenWidth > 101)
          drawPointer(graphics, 8, baseY + (12 * optionsSelection - 3) + extraOffset, optionsSelection);

        drawBarTexts(graphics);
        break;
      
      case 50:
        drawLevelSelect(graphics);
        break;

      case 60:
        if (redrawNeeded)
        {
          graphics.setColor(0);
          graphics.setClip(0, 0, clipRightLimit, clipBottomLimit);
          graphics.fillRect(0, 0, clipRightLimit, clipBottomLimit);
        }
        drawOverlay(graphics);
        // On screens up to 130 pixels tall, modes 2 and 3 skip the bottom bar.
        if (!(screenMode == 2 || screenMode == 3) || screenHeight > 130)
        {
          drawBarTexts(graphics);
        }
        break;

      case 70:
        drawTitleBarDefault(graphics, 31);
        drawScrollText(graphics);
        drawBarTexts(graphics);
        break;

      case 80:
        drawTitleBarDefault(graphics, 33);
        drawScrollText(graphics);
        drawBarTexts(graphics);
        break;

      case 130:
        drawTitleBarDefault(graphics, 63);
        graphics.setFont(menuFont);
        graphics.setColor(selectionColor(confirmSelection, 0));
        graphics.drawString(stringStore[26], screenWidth / 2, 21, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(selectionColor(confirmSelection, 1));
        graphics.drawString(stringStore[27], screenWidth / 2, 33, Graphics.HCENTER | Graphics.TOP);
        
        drawPointer(graphics, screenWidth / 2 - 32, 21 + 12 * confirmSelection - 3, menuSelection);
        drawBarTexts(graphics);
        break;
      
      case 110:
        drawTitleBarDefault(graphics, 34);

        int row = 0;
        graphics.setColor(selectionColor(soundSelection, row));
        // The first entry shows the sound switch, the second the volume; the third appears only
        // when the screen was not opened from options.
        if (SoundPlayer.isEnabled())
        {
          graphics.drawString(stringStore[54], 28, 21 + 12 * row, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
          graphics.drawString(stringStore[55], 28, 21 + 12 * row, Graphics.TOP | Graphics.LEFT);
        }

        row++;
        graphics.setColor(selectionColor(soundSelection, row));
        graphics.drawString(stringStore[56] + " - " + SoundPlayer.getVolume(), 28, 21 + 12 * row,
          Graphics.TOP | Graphics.LEFT);
  
        row++;
        if (!soundFromOptions)
        {
          graphics.setColor(selectionColor(soundSelection, row));
          graphics.drawString(stringStore[32], 28, 21 + 12 * row, Graphics.TOP | Graphics.LEFT);
        }

        if (screenWidth > 101)
        {
          drawPointer(graphics, 8, 21 + 12 * soundSelection - 3, submenuSelection);
        }

        drawBarTexts(graphics);
        break;
    
      case 140:
        drawMenuState(graphics);
        break;
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Sums the pack's per-level targets, with the count from byte 0 and the targets from byte 2 on.
   * With count 3 and targets 5, 7 and 4, the total is 16.
   */
  public static void computeFruitTotal()
  {
    byte count = levelData[0];
    fruitTotal = 0;
    for (int i = 0; i < count; i++)
    {
      fruitTotal += levelData[2 + i];
    }
  }

  /**
   * Puts the download screen into mode, fills vText with its message and lays out the rows.
   * rowCount is the text lines plus two choice rows for modes 0 and 8; rowHeight is capped at 14,
   * and the block is centred below the top bar. With screenRowsHeight 96, topBarHeight 16 and
   * three lines in mode 0, rowHeight is min(92 / 5, 14) = 14 and rowTop is (96 - 70) / 2 + 16 =
   * 29. wrapText always adds at least one line, so rowCount is never 0.
   */
  private static void enterSubmenu(int mode)
  {
    menuMode = mode;
    clearText();

    switch (mode)
    {
      case 0:
        wrapText(stringStore[68]);
        rowCount = vText.size() + 2;
        rowHeight = (screenRowsHeight - 4) / rowCount;
        rowHeight = 14 < rowHeight ? 14 : rowHeight;
        rowTop = (screenRowsHeight - rowCount * rowHeight) / 2;
        rowTop += topBarHeight;
      break;

      case 2:
        wrapText(stringStore[70]);
        rowCount = vText.size() + 0;
        rowHeight = (screenRowsHeight - 4) / rowCount;
        rowHeight = 14 < rowHeight ? 14 : rowHeight;
        rowTop = (screenRowsHeight - rowCount * rowHeight) / 2;
        rowTop += topBarHeight;
      break;

      case 7:
        wrapText(stringStore[71]);
        rowCount = vText.size() + 0;
        rowHeight = (screenRowsHeight - 4) / rowCount;
        rowHeight = 14 < rowHeight ? 14 : rowHeight;
        rowTop = (screenRowsHeight - rowCount * rowHeight) / 2;
        rowTop += topBarHeight;
      break;
      
      case 8:
        wrapText(stringStore[69] + ": " + (packIndex + 1));
        rowCount = vText.size() + 2;
        rowHeight = (screenRowsHeight - 4) / rowCount;
        rowHeight = 14 < rowHeight ? 14 : rowHeight;
        rowTop = (screenRowsHeight - rowCount * rowHeight) / 2;
        rowTop += topBarHeight;
      break;
    }
  }

  /**
   * Handles keys in the download state according to menuMode: 0 prompt (back to the menu, or
   * request the list), 1 waiting for the list, 2 error, 3 pick a pack index, 4 downloading, 5
   * done, 6 after a cancel, 7 message, 8 stored pack present (play it or download). Back always
   * returns to the main menu, though the mode handling below still runs that tick.
   */
  public void updateSaveMenu()
  {
    if (keyJustPressed[6])
    {
      changeState(20);
    }

    switch (menuMode)
    {
      case 0:
        if (keyJustPressed[5] || keyJustPressed[4])
        {
          if (menuCursor == 0)
          {
            changeState(20);
          }
          else requestLevelList();
        }
        if (keyPressed[2])
        {
          menuCursor++;
        }
        else if (keyPressed[0]) menuCursor--;

        // Adding 2 before the modulo turns -1 into 1.
        menuCursor = (menuCursor + 2) % 2;
      break;

      case 1:
        // waiting for the level list, no actions accepted
      break;

      case 2:
        if (keyJustPressed[5] || keyJustPressed[4])
        {
          changeState(20);
        }
        break;

      case 3:
        // a level list is present
        if (keyJustPressed[5] || keyJustPressed[4])
        {
          requestLevel(levelIndex);
        }

        if (keyPressed[3])
        {
          levelIndex--;
          if (levelIndex < 0) levelIndex = 0;
        }
        else if (keyPressed[1])
        {
          levelIndex++;
          if (levelIndex > levelCount - 1)
            levelIndex = levelCount - 1;
        }
        break;

      case 4:
        // during level download, no actions accepted
        break;

      case 5:
        // level download complete
        if (keyJustPressed[5] || keyJustPressed[4])
        {
          // packMode and the pack total take effect on the level select of state 50.
          changeState(50);
          packMode = true;
          computeFruitTotal();
        }
      break;
      
      case 6:
      case 7:
        if (keyJustPressed[5] || keyJustPressed[4])
        {
          changeState(20);
        }
        break;
      
      case 8:
        // play the stored levels or download new ones
        if (keyJustPressed[5] || keyJustPressed[4])
        {
          if (menuCursor == 0)
          {
            changeState(50);
            packMode = true;
            computeFruitTotal();
          }
          else
          {
            enterSubmenu(0);
          }
          menuCursor = 0;
        }
        
        if (keyPressed[2])
        {
          menuCursor++;
        }
        else if (keyPressed[0]) menuCursor--;
        menuCursor = (menuCursor + 2) % 2;
        break;
    }
  }

  /**
   * Draws the download screen for menuMode using the row layout from enterSubmenu; modes 1 and 4
   * show animated dots driven by stateTicks.
   */
  public void drawMenuState(Graphics graphics)
  {
    drawTitleBarDefault(graphics, 64);
    int i = 0;
    graphics.setColor(0);

    switch (menuMode)
    {
      case 0:
        for (i = 0; i < vText.size(); i++)
        {
          graphics.drawString(vText.elementAt(i).toString(), 64, rowTop + rowHeight * i,
              Graphics.HCENTER | Graphics.TOP);
        }

        graphics.setColor(selectionColor(menuCursor, 0));
        graphics.drawString(stringStore[27], 64, rowTop + rowHeight * (i + 0),
          Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(selectionColor(menuCursor, 1));
        graphics.drawString(stringStore[26], 64, rowTop + rowHeight * (i + 1),
            Graphics.HCENTER | Graphics.TOP);

        drawPointer(graphics, 8, rowTop + rowHeight * (menuCursor + (i + 0)) - 3, menuSelection);

      break;

      case 1:
        // level list loading
        int w = titleFont.stringWidth(stringStore[75]);
        graphics.drawString(stringStore[76], 64, rowTop + rowHeight * 1,
          Graphics.HCENTER | Graphics.TOP);
        graphics.drawString(stringStore[75] + getDotsText(stateTicks), (128 - w) / 2, rowTop + rowHeight
            * 2, Graphics.TOP | Graphics.LEFT);
        break;

      case 2:
        for (i = 0; i < vText.size(); i++)
        {
          graphics.drawString(vText.elementAt(i).toString(), 64, rowTop + rowHeight * i,
              Graphics.HCENTER | Graphics.TOP);
        }
        break;

      case 3:
        // level index selection
        graphics.drawString(stringStore[77], 64, rowTop + rowHeight * 1,
            Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(0xffff00);
        int rowY = rowTop + rowHeight * 2;
        graphics.drawString(stringStore[78] + " " + (levelIndex + 1) + "/" + levelCount, 64,
            rowY, Graphics.HCENTER | Graphics.TOP);

        drawPageArrows(graphics, rowY);
      break;

      case 4:
      // download wait
        int stringWidth = titleFont.stringWidth(stringStore[79]);
        graphics.drawString(stringStore[79] + getDotsText(stateTicks), (screenWidth - stringWidth) / 2,
            rowTop + rowHeight * 1, Graphics.TOP | Graphics.LEFT);
      break;

      case 5:
      // download complete
        for (i = 0; i < vText.size(); i++)
        {
          graphics.drawString(vText.elementAt(i).toString(), 64, rowTop + rowHeight * (i + 1),
              Graphics.HCENTER | Graphics.TOP);
        }
        break;
      
      case 6:
        graphics.drawString(stringStore[80], 64, rowTop + rowHeight * 1,
            Graphics.HCENTER | Graphics.TOP);
        break;

      case 7:
        for (i = 0; i < vText.size(); i++)
        {
          graphics.drawString(vText.elementAt(i).toString(), 64, rowTop + rowHeight * i,
              Graphics.HCENTER | Graphics.TOP);
        }
        break;
      
      case 8:
        for (i = 0; i < vText.size(); i++)
        {
          // Mode 8 starts its text one row above rowTop, and the choice rows follow it.
          graphics.drawString(vText.elementAt(i).toString(), 64, rowTop + rowHeight * (i - 1),
              Graphics.HCENTER | Graphics.TOP);
        }
        graphics.setColor(selectionColor(menuCursor, 0));
        graphics.drawString(stringStore[81], 64, rowTop + rowHeight * (i - 1),
            Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(selectionColor(menuCursor, 1));
        graphics.drawString(stringStore[82], 64, rowTop + rowHeight * (i + 0),
            Graphics.HCENTER | Graphics.TOP);
        graphics.drawString(stringStore[83], 64, rowTop + rowHeight * (i + 1),
            Graphics.HCENTER | Graphics.TOP);
        
        drawPointer(graphics, 8, rowTop + rowHeight * (i + menuCursor - 1) - 3, menuSelection);
        
        break;

    }

    drawBarTexts(graphics);
  }

  /**
   * serviceRepaints waits until paint has run, so with flush set a tick never overlaps the frame
   * it asked for.
   */
  public void requestRedraw(boolean flush)
  {
    repaint(); 
    if (flush) serviceRepaints();
  }
  
  /**
   * Runs the action of a finished key sequence. 0 clears the page unlock targets so every page
   * opens, 1 and 2 flip flags, and 3 to 6 jump to the result state with a forced screen (6, 7, 0
   * and 3).
   */
  public void runSequenceAction(int action)
  {
    switch (action)
    {
      case 0:
      {
        clearCounts();
        break;
      }

      case 1:
      {
        if (soundToggle == true)
        {
          soundToggle = false;
        }
        else soundToggle = true;
        break;
      }

      case 2:
      {
        if (toggleFlag == true)
        {
          toggleFlag = false;
        }
        else toggleFlag = true;
        break;
      }

      case 3:
      {
        pendingScreen = 6;
        this.onLeave();
        changeState(60);
        break;
      }

      case 4:
      {
        pendingScreen = 7;
        this.onLeave();
        changeState(60);
        break;
      }

      case 5:
      {
        pendingScreen = 0;
        this.onLeave();
        changeState(60);
        break;
      }

      case 6:
      {
        pendingScreen = 3;
        this.onLeave();
        changeState(60);
        break;
      }
    }
  }

  /**
   * One frame of logic: any pending full redraw, the key update and key sequences, the overlay,
   * then the current state's handling. If the state did not change, it sleeps out the rest of
   * frameDelay and repaints; after a change, the next tick draws the new state.
   */
  public void tick()
  {
    int previousState = currentState;

    try
    {
      if (cellsNeedRedraw == true) fillAllVisible();
      cellsNeedRedraw = false;
      stateTicks++;
      updateKeys();
      checkKeySequences();

      if (overlay != null) overlay.update();
      switch (currentState)
      {
        case 0:
        case 3:
        case 1:
          // In a demo, confirm returns to the menu. Otherwise menu or a resume sends play to the
          // options state, except from the dialog.
          if (replayMode)
          {
            if (keyJustPressed[5] || keyJustPressed[4])
            {
              changeState(20);
              return;
            }
          }
          else if ((isBackPressed() || exitRequested) && currentState != 3)
          {
            changeState(40);
            return;
          }

          if (currentState == 0)
          {
            this.updateIntro();
          }
          else if (currentState == 1)
          {
            this.updatePlay();
          }
          else if (currentState == 3)
          {
            if (keyPressed[0] && stuckSelection > 0) stuckSelection--;

            if (keyPressed[2] && stuckSelection < 1) stuckSelection++;

            // Back also counts as choosing the selected option here.
            if (keyJustPressed[4] || keyJustPressed[5] || keyJustPressed[6])
            {
              stuckDialogShown = false;
              if (stuckSelection == 0)
              {
                startRequested = true;
              }
              else
              {
                continueRequested = true;
                stuckDialogShown = false;
              }
            }

            // startRequested restarts the level; continueRequested returns to play and keeps the
            // dialog from opening again.
            if (startRequested) changeState(0);
            if (continueRequested) changeState(1);
          }
          // Item animation marks cells for repaint in all three board states.
          updateAnimation();
        break;

      case 10:
        // Any key or digit leaves the title.
        if (isAnyKeyPressed || super.last_digit != -1)
        {
          changeState(20);
        }
        break;
        
      case 20:
        updateMainMenu();
        break;

      case 30:
        if (keyJustPressed[6])
        {
          changeState(20);
        }

        if (keyJustPressed[5] || keyJustPressed[4])
        {
          switch (submenuSelection)
          {
            case 0:
              deleteSave();
              changeState(10);
            break;

            case 1:
              changeState(20);
            break;
          }
        }
        updateSubmenu();
        break;

      case 40:
        if (keyJustPressed[5] || keyJustPressed[4])
        {
          // Options: 0 back to play, 1 restart the level, 2 main menu, 3 level select, 4 sound
          // options.
          switch (optionsSelection)
          {
            case 0:
              changeState(1);
            break;

            case 1:
              changeState(0);
            break;

            case 2:
              changeState(20);
            break;

            case 3:
              changeState(50);
            break;

            case 4:
              changeState(110);
              soundFromOptions = true;
            break;
          }
        }
        this.updateOptions();
        break;

      case 50:
        int i = 0;
        // Page unlock counts are refreshed from the current scores every tick.
        for (; i < 3; i++)
        {
          levelRemaining[i] = levelTargets[i] - sumGroup(i, false);
          if (levelRemaining[i] < 0) levelRemaining[i] = 0;
        }

        // Confirm and back are ignored while a page slides.
        if (moveDir == 0)
        {
          if (keyJustPressed[5] || keyJustPressed[4])
          {
            onLeave();
            changeState(0);
            return;
          }
          else if (keyJustPressed[6])
          {
            changeState(20);
            return;
          }
        }

        this.updateCursor();
        break;
      case 60:
        // The result screen closes on confirm, or when the overlay reports it has finished.
        if (keyJustPressed[5] || keyJustPressed[4] || CutscenePlayer.finished)
        {
          changeState(50);
        }
        break;
      case 70:
      case 80:
        if (keyJustPressed[5] || keyJustPressed[4])
        {
          changeState(20);
        }

        // Scrolls 14 pixels per line while the offset is below lines * 14 - 64. With 10 lines the
        // limit is 76, so the offset stops at 84.
        if ((keyJustPressed[2] || keyHeld[2]) 
             && scrollY < vText.size() * 14 - 64)
        {
          scrollY += 14;
        }

        if ((keyJustPressed[0] || keyHeld[0])
             && scrollY > 0)
        {
          scrollY -= 14;
        }
        break;
      case 90:
        this.runLoadStep();
        break;
        
      case 110:
        if (keyJustPressed[6])
        {
          // Leaving the sound options saves them together with the scores.
          writeSaveRecord(false);
          if (soundFromOptions)
          {
            changeState(40);            
            return;
          }
          changeState(20);
          return;
        }

        if (keyPressed[0])
        {
          if (soundSelection > 0)
          {
            soundSelection--;
          }
          else soundSelection = soundOptionCount - 1;
        }

        if (keyPressed[2])
        {
          if (soundSelection < soundOptionCount - 1)
          {
            soundSelection++;
          }
          else soundSelection = 0;
        }

        switch (soundSelection)
        {
          case 0:
            // Left or right flips sound on or off.
            if (keyJustPressed[3] || keyJustPressed[1])
              SoundPlayer.toggleEnabled();
          break;
          
          case 1:
            // Volume is kept within 1..5.
            int volume = SoundPlayer.getVolume();
            if (keyPressed[3])
            {
              if (volume > 1)
              {
                SoundPlayer.setVolume(volume - 1);
              }
            }
            if (keyPressed[1])
            {
              if (volume < 5)
              {
                SoundPlayer.setVolume(volume + 1);
              }
            }
          break;
          case 2:
            // The third entry is hidden when the screen was opened from options, so the cursor
            // jumps back to the first.
            if (soundFromOptions)
            {
              soundSelection = 0;
            }
            else if (keyJustPressed[5] || keyJustPressed[4])
            {
              changeState(30);
            }
          break;
        }
      break;
      
      case 130:
        if (keyJustPressed[6])
        {
          changeState(20);
        }

        if (keyJustPressed[5] || keyJustPressed[4])
        {
          switch (confirmSelection)
          {
            case 0:
              quitApp(true);
            break;

            case 1:
              changeState(20);
            break;
          }
        }

        this.updateConfirm();
      break;

      case 140:
        updateSaveMenu();
        break;
      
      }

      // Frame pacing: if frameDelay has passed since the last frame, go on at once; otherwise
      // sleep the rest. With frameDelay 80 and 30 ms already used, it sleeps 50 ms.
      if (previousState == currentState)
      {
        long now = System.currentTimeMillis();
        if (now > lastFrameTime + frameDelay)
        {
          lastFrameTime = now;
        }
        else
        {
          Thread.sleep((int) (frameDelay - (now - lastFrameTime)));
          lastFrameTime = System.currentTimeMillis();
        }
        int unused = 1;
        requestRedraw(true);
      }

    }
    catch (Exception e3)
    {
    }
  }

  /**
   * Maps bar text ids 0..3 to strings; any other id, such as -1, gives null and an empty side.
   */
  public String getTitleText(int index)
  {
    switch (index)
    {
      case 0:{
        return stringStore[6]; }
      case 1:{
        return stringStore[7]; }
      case 2:{
        return stringStore[5]; }
      case 3:{
        return stringStore[4]; }
    }
    return null;
  }


  /**
   * Always asks for a bar repaint, but only looks the strings up when an id changed.
   */
  public void setHeaderText(int leftId, int rightId)
  {
    headerDirty = true;
    if (headerLeftId == leftId && headerRightId == rightId) return;

    headerLeft = getTitleText(leftId);
    headerRight = getTitleText(rightId);
    headerLeftId = leftId;
    headerRightId = rightId;
  }


  /**
   * Loads hintImage once and places the page arrows: left at x 2, right near the right edge, both
   * centred vertically. With false it drops the image.
   */
  public void setHintImages(boolean load)
  {
    final int pad = 2;

    if (load)
    {
      HostGame.collectGarbage();
      if (hintImage == null)
      {
        hintImage = this.loadImage(14);
        frameWidth = hintImage.getWidth();
        iconFrameHeightAlt = (hintImage.getHeight() / 9);
        leftPad = 0 + pad;
        hintX = (screenWidth - frameWidth / 3) - pad;
        hintY = (screenHeight - iconFrameHeightAlt) / 2;
        hintY2 = (screenHeight - iconFrameHeightAlt) / 2;
      }
    }
    else
    {
      hintImage = null;
    }
  }


  /**
   * Loads the intro images, the dialog frame and the goal sheet if any of them is missing, and
   * centres the goal frame in a cell. With false it drops them all. Garbage is collected either
   * way.
   */
  public void loadBoardImages(boolean load)
  {
    if (load)
    {
      if (stateImageB == null || frameImage == null
              || stateImageA == null || targetSheet == null)

      {
          stateImageB = loadImage(9);
          stateImageA = loadImage(10);
          frameImage = loadImage(8);
          targetSheet = loadImage(11);
          iconWidth = targetSheet.getWidth();
          iconFrameHeight = (targetSheet.getHeight() / 5);
          iconX = (cellWidth - iconWidth) / 2;
          iconY = (cellHeight - iconFrameHeight) / 2;
        }

    }
    else
    {
      stateImageB = null;
      stateImageA = null;
      frameImage = null;
      targetSheet = null;
    }

    HostGame.collectGarbage();
  }

  /**
   * States that use the menu layout with a top bar.
   */
  private boolean isMenuState(int state)
  {
    if (state == 20
        || state == 40
        || state == 30
        || state == 80
        || state == 70
        || state == 130
        || state == 110
        || state == 50
        || state == 140)
    {
      return true;
    }
    return false;
  }
  
  /**
   * Switches to newState. The loading state 90 is set directly, since the overlay and sound may
   * not exist yet. Otherwise the overlay is reset, the old state's images are released, and the
   * new state is prepared. Finally currentState, stateTicks, keys and the viewport are reset. An
   * exception skips the rest of the setup and leaves currentState at 150, or unchanged if it came
   * before that point.
   */
  public void changeState(int newState)
  {
    exitRequested = false;
    try
    {
      if (newState == 90)
      {
        currentState = newState;
        cellsNeedRedraw = false;
        updateViewport();
        return;
      }

      overlay.stop();
      frameDelay = 80;

      // Board, result and text states start without the menu music.
      if (newState == 0 || newState == 60
          || newState == 70 || newState == 80)
      {
        sound.stopSound(-1);
        onEnter();
      }

      int oldState = currentState;
      // 150 matches no case in tick or drawState.
      currentState = 150;
      exitRequested = false;

      switch (oldState)
      {
        case 0: // these all share the game graphics
        case 1:
        case 3:
        case 40:
          // States 0, 1, 3 and 40 share the board images; they are freed only when leaving that
          // group.
          if (newState != 1
              && newState != 3
              && newState != 40)
          {
            loadBoardImages(false);
          }
          break;

        case 10:
          sound.stopSound(-1);
          splashTop = null;
          splashBottom = null;
          HostGame.collectGarbage();
          break;

        case 50:
        case 140:
          setHintImages(false);
          break;

        // Leaving the result screen reloads the player sheets it released.
        case 60:
          splashTop = null;
          try {
            tileImages[0] = loadImage(67);
            tileImages[1] = loadImage(68);
            tileImages[2] = loadImage(69);
            tileImages[3] = loadImage(70);
          } catch (Exception E) {
          }
          sound.stopSound(-1);
          clearText();
        break;

        case 70:
        case 80:
          onLeave();
          cellSheet = loadImage(6);
          imageTileWidth = (cellSheet.getWidth() / 4);
          imageTileHeight = (cellSheet.getHeight() / 4);
          clearText();
          break;
      }

      HostGame.collectGarbage();
      cellsNeedRedraw = true;
      
      
      // currentState holds 150 here, which is not a menu state, so this runs for every menu
      // target: it resets the top bar and row space and sets a 50 ms frame delay.
      if (isMenuState(currentState) == false
          && isMenuState(newState))
      {
        topBarHeight = barHeight;
        screenRowsHeight = screenHeight - topBarHeight - bottomMargin;
        frameDelay = 50;
      }

      HostGame.collectGarbage();
      redrawNeeded = true;

      switch (newState)
      {
        // loadLevel fills the grids before startLevel scans them for the player start.
        case 0:
          loadLevel(selectedLevel);
          startLevel();
          loadBoardImages(true);
          stuckSelection = 0;
          startRequested = false;
          continueRequested = false;
          setHeaderText(1, 0);
          break;

        case 1:
          // A demo reloads its input and the selected level and starts fresh; outside a demo,
          // state 1 continues the board as it stands.
          if (replayMode)
          {
            loadReplayData(selectedLevel);
            loadLevel(selectedLevel);
            startLevel();
          }

          loadBoardImages(true);
          if (replayMode)
          {
            setHeaderText(0, -1);
          }
          else
          {
            setHeaderText(1, 0);
          }
          fillAllVisible();
          break;

        case 3:
          sound.playSound(3, false);
          redrawNeeded = true;
          break;

        case 10: {
          // currentState holds 150 here, so the splash is always reloaded.
          if (currentState != 90)
          {
            loadSplash();
          }
          setHeaderText(2, -1);
          break;
        }

        case 20:
          menuSelection = 0;
          firstRow = 0;
          setHeaderText(2, -1);
          break;

        case 30:
          submenuSelection = 1;
          setHeaderText(2, 3);
          break;

        case 40:
          optionsSelection = 0;
          setHeaderText(2, -1);
          break;

        case 50:
          setHintImages(true);
          setHeaderText(2, 3);          
          replayMode = false;
          dirtyBoard = true;
          dirtyAll = true;
          break;

        case 60:
        {
          clearText();
          // On short screens the result content is cut to fit above the bottom margin.
          if (viewTop + contentHeight + barHeight <= screenHeight)
          {
            viewY = viewTop;
          }
          else
          {
            viewY = viewTop;
            contentHeight = screenHeight - viewTop;
            contentHeight -= bottomMargin;
          }
          scrollX = 0;
          frameDelay = 85;
          // The player sheets are released while the result screen holds its own images.
          tileImages[0] = null;
          tileImages[1] = null;
          tileImages[2] = null;
          tileImages[3] = null;
          HostGame.collectGarbage();

          // pick the result screen to show
          int screen;
          // Result choice: a forced screen first; then 7 when all built-in levels are at target, 6
          // when all have a score, and otherwise 0 when this run met the target or the result
          // message when it did not. With target 14, a run of 14 gives screen 0, and a run of 10
          // gives the message, whose best value is the higher of 10 and the stored score.
          if (pendingScreen != -1)
          {
            screen = pendingScreen;
            pendingScreen = -1;
          }
          else if (isSolvedAll())
          {
            screen = 7;
          }
          else if (allCompleted())
          {
            screen = 6;
          }
          else
          {
            runScore = levelScore;
            if (packMode)
            {
              thresholdTarget = getPackTarget(levelIndexCurrent);
              bestValue = packScores[levelIndexCurrent];
            }
            else
            {
              thresholdTarget = targetCounts[levelIndexCurrent];
              bestValue = progressBytes[levelIndexCurrent];
            }
            if (runScore > bestValue) bestValue = runScore;
            if (runScore == thresholdTarget)
            {
              screen = 0;
            }
            else screen = 3;
          }

          switch (screen)
          {
            case 0:
              screenMode = 0;
              splashTop = loadImage(0);
              overlay.start(0);
              sound.playSound(0, true);
              break;

            case 6:
              buildProgressMessage();
              screenMode = 3;
              splashTop = loadImage(66);
              overlay.start(6);
              sound.playSound(1, true);
              break;

            case 7:
              screenMode = 2;
              splashTop = loadImage(66);
              overlay.start(7);
              sound.playSound(0, true);
              break;

            default:
              buildLevelMessage();
              screenMode = 1;
              splashTop = loadImage(66);
              overlay.start(3);
              sound.playSound(1, true);
              break;
          }
          setHeaderText(2, -1);
          redrawNeeded = true;
          break;
        }

        case 70:
        case 80:
        {
          if (newState == 70)
          {
            showTextResource(80, screenWidth - 8);
          }
          else if (newState == 80)
          {
            showTextResource(78, screenWidth - 8);
            wrapText("\nVersion 1.1.8");
            wrapText("\n11 Apr. 2005");
          }
          setHeaderText(3, -1);
          break;
        }

        case 110:
          soundSelection = 0;
          setHeaderText(2, 3);
          soundFromOptions = false;
          break;

        case 130:
          confirmSelection = 1;
          setHeaderText(2, 3);
          break;

        case 140:
        {
          setHintImages(true);
          setHeaderText(2, 3);
          // Reads the stored pack first, so that packIndex tells whether one exists.
          loadSaveData(true);
          if (packIndex != -1)
          {
            enterSubmenu(8);
            break;
          }
          enterSubmenu(0);
          break;  
        }
      }

      loaded = true;
      
      // The new state takes effect only after its setup has completed without an exception.
      currentState = newState;

      stateTicks = 0;
      lastFrameTime = System.currentTimeMillis();
      fillAllVisible();
      // Clears keys so the press that caused the change does not act again in the new state.
      super.ClearKeys();
      updateViewport();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Sets the drawing window that paint uses. Board states get an 8 x 8 cell area plus the bottom
   * margin, centred; the result screen gets its content size, centred; all other states get the
   * full screen. With 16-pixel cells and a 16-pixel margin on a 176 x 208 screen, the board window
   * is 128 x 144 at (24, 32).
   */
  private void updateViewport()
  {
    switch (currentState)
    {
      case 0:
      case 1:
      case 3:
        clipRightLimit = cellWidth * 8;
        clipBottomLimit = cellHeight * 8;
        clipBottomLimit += bottomMargin;
        viewportX = (getWidth() - clipRightLimit) / 2;
        viewportY = (getHeight() - clipBottomLimit) / 2;
        break;
      
      case 60:
        clipRightLimit = contentWidth;
        clipBottomLimit = contentHeight + viewY;
        clipBottomLimit += bottomMargin;
        viewportX = (screenWidth - clipRightLimit) / 2;
        viewportY = (screenHeight - clipBottomLimit) / 2;
        break;

      default:
        viewportX = 0;
        viewportY = 0;
        clipRightLimit = screenWidth;
        clipBottomLimit = screenHeight;
        break;
    }
    repaintAll = true;
    System.out.println("nWindow = " + viewportX + ", " + viewportY + ", " + clipRightLimit + ", " + clipBottomLimit);
  }
  
  /**
   * The intro lasts 25 ticks while updateIntroDrop lets the player drop onto the board with a bounce.
   */
  public void updateIntro()
  {
    if (stateTicks >= 25)
    {
      onLeave();
      changeState(1);
    }
    updateIntroDrop();
  }

  public void onEnter()
  {
  }

  /**
   * Runs one tick of play. On the goal cell it saves a better best score and shows the result
   * screen, or in a demo returns to the menu. If checkStuck found no way on and going on was not
   * chosen before, it opens the dialog of state 3.
   */
  public void updatePlay()
  {
    try
    {
      updatePlayer();
    }
    catch (Exception E)
    {

    }

    if (isExit())
    {
      if (replayMode)
      {
        changeState(20);
      }
      else
      {
        try
        {
          if (packMode)
          {
            if (levelScore > packScores[levelIndexCurrent])
            {
              // The score is kept as a byte in the save arrays.
              packScores[levelIndexCurrent] = (byte) levelScore;
              writeSaveRecord(false);
            }
          }
          else if (levelScore > progressBytes[levelIndexCurrent])
          {
            progressBytes[levelIndexCurrent] = (byte) levelScore;
            writeSaveRecord(false);
          }
        }
        catch (Exception E)
        {
        }
        changeState(60);
      }
    }

    if (!continueRequested)
    {
      if (stuck)
      {
        stuckDialogShown = true;
        headerDirty = true;
        changeState(3);
      }
    }
  }

  /**
   * Moves the level-select cursor. Built-in levels span 12 columns over four pages. Moving right
   * off a page's last column starts a page slide only when that page's score has reached its
   * target; moving left off the first column slides back. Pack levels use a single page of three
   * columns. After a slide, boardIndex moves to the neighbouring page's edge column, for example
   * from 2 to 3.
   */
  public void updateCursor()
  {
    int s = moveDir;

    // While the cursor is on the top row, the whole screen redraws every tick.
    if (cursorRow == 0)
    {
      dirtyAll = true;
    }

    if (moveDir != 0)
    {
      // sliding to the next or previous page
      moveTimer += 8;
      if (moveTimer > slideLimit)
      {
        if (moveDir == 1)
        {
          boardIndex++;
        }
        else
        {
          boardIndex--;
        }
        moveTimer = 0;
        moveDir = 0; // back to no direction
        selectedLevel = cellIndex(boardIndex, cursorRow);
        dirtyAll = true;
        dirtyBoard = true;
      }
    }
    else
    {
      if (packMode)
      {
        boardIndex = boardIndex % 3;

        // right
        if (keyPressed[1])
        {
          if (boardIndex < 2)
          {
            boardIndex++;
            dirtyBoard = true;
          }
        }

        // left
        if (keyPressed[3])
        {
          if (boardIndex > 0)
          {
            boardIndex--;
            dirtyBoard = true;
          }
        }

        // down
        if (keyPressed[2])
        {
          if (cursorRow < 2)
          {
            cursorRow++;
            dirtyBoard = true;
          }
        }
        // up
        if (keyPressed[0])
        {
          if (cursorRow > 0)
          {
            cursorRow--;
            dirtyBoard = true;
          }
        }
      }
      else
      {
        // right
        if (keyPressed[1])
        {
          if ((boardIndex + 1) % 3 == 0)
          {
            if (currentPage() < 3)
            {
              if (sumGroup(currentPage(), false) >= levelTargets[currentPage()])
              {
                moveDir = 1;
              }
            }
          }
          else
          {
            boardIndex++;
            dirtyBoard = true;
          }
        }

        // left
        if (keyPressed[3])
        {
          if (boardIndex % 3 == 0)
          {
            if (currentPage() > 0)
            {
              moveDir = 2;
            }
          }
          else
          {
            boardIndex--;
            dirtyBoard = true;
          }
        }

        // down
        if (keyPressed[2])
        {
          if (cursorRow < 2)
          {
            cursorRow++;
            dirtyBoard = true;
          }
        }
        // up
        if (keyPressed[0])
        {
          if (cursorRow > 0)
          {
            cursorRow--;
            dirtyBoard = true;
          }
        }
      }
      // selectedLevel follows the cell under the cursor; cellIndex(4, 1) is 13.
      selectedLevel = cellIndex(boardIndex, cursorRow);
    }
  }

  public void drawLevelHeader(Graphics graphics)
  {
    graphics.setColor(0x110000);
    graphics.drawString(stringStore[78] + " " + (packIndex + 1), screenWidth / 2, 4,
        Graphics.HCENTER | Graphics.TOP);
  }

  /**
   * Top text of the level select. On the first three pages it shows how many items remain to
   * unlock the next page; on the last page, the total items missing over all levels, or
   * stringStore[60] when none are missing. With levelTargets[0] at 112 and 100 collected on page 0, it
   * shows stringStore[18] and 12.
   */
  public void drawBonusText(Graphics graphics)
  {
    textBuffer.setLength(0);

    if (currentPage() >= 3)
    {
      int total = 0;
      for (int i = 0; i < 4; i++)
      {
        total = total + sumGroup(i, true) - sumGroup(i, false);
      }
      if (total == 0)
      {
        textBuffer.append(stringStore[60]);
      }
      else
      {
        textBuffer.append(stringStore[21]);
        textBuffer.append(" " + total);
      }
    }
    else
    {
      if (levelRemaining[currentPage()] == 0)
        textBuffer.append(stringStore[57]);
      else
      {
        textBuffer.append(stringStore[18]);
        textBuffer.append(" ");
        textBuffer.append(levelRemaining[currentPage()]);
      }
    }
    
    graphics.setColor(0x110000);
    graphics.drawString(textBuffer.toString(), screenWidth / 2, 4 + textOffset, Graphics.HCENTER
        | Graphics.TOP);
  }

  /**
   * Second line of text: in pack mode the pack's collected items over fruitTotal, otherwise the
   * page name stringStore[page] with collected items over total items.
   */
  public void drawScoreText(Graphics graphics)
  {
    textBuffer.setLength(0);

    if (packMode)
    {
      textBuffer.append("Fruit : " + sumGroup(0, false) + " / " + fruitTotal);
    }
    else
    {
      textBuffer.append(stringStore[(0 + currentPage())]);
      textBuffer.append(" : ");
      textBuffer.append(sumGroup(currentPage(), false));
      textBuffer.append("/");
      textBuffer.append(sumGroup(currentPage(), true));
    }

    graphics.drawString(textBuffer.toString(), 17, 17 + textOffset,
        Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Bottom text: the level's number on its page and its name, stringStore[85 + level]. The y value
   * centres the text in the bar one bar height above the bottom: on a 128-pixel screen with a
   * 12-pixel font it is 128 - 16 + 2 - 16 = 98, inside the bar at 96.
   */
  public void drawLevelNumber(Graphics graphics)
  {
    graphics.setColor(-1);
    textBuffer.setLength(0);
    textBuffer.append(selectedLevel % 9 + 1);
    textBuffer.append(". ");
    textBuffer.append(stringStore[85 + selectedLevel]);

    int textY = (screenHeight - barHeight) + (barHeight - menuFont.getHeight()) / 2
        - barHeight;
    graphics.drawString(textBuffer.toString(), 76, textY + this.textOffset, Graphics.RIGHT | 
        Graphics.TOP);
  }

  /**
   * In pack mode only the number is shown.
   */
  public void drawLevelIndex(Graphics graphics)
  {
    graphics.setColor(-1);
    textBuffer.setLength(0);
    textBuffer.append(selectedLevel % 9 + 1);
    textBuffer.append(", ");
    int textY = (screenHeight - barHeight) + (barHeight - menuFont.getHeight()) / 2
    - barHeight;
    graphics.drawString(textBuffer.toString(), 76, textY, Graphics.LEFT |
        Graphics.TOP);
  }

  /**
   * Best score over target of the selected built-in level.
   */
  public void drawBestScore(Graphics graphics)
  {
    graphics.setColor(0xffffff);
    textBuffer.setLength(0);
    textBuffer.append(progressBytes[selectedLevel]);
    textBuffer.append("/");
    textBuffer.append(getTargetOf(selectedLevel));
    int textY = (screenHeight - barHeight) + (barHeight - menuFont.getHeight()) / 2
    - barHeight;
    graphics.drawString(textBuffer.toString(), 108, textY, 
        Graphics.HCENTER | Graphics.TOP);
  }

  
  /**
   * Best score over target of the selected pack level.
   */
  public void drawLevelCount(Graphics graphics)
  {
    graphics.setColor(0xffffff);
    textBuffer.setLength(0);
    textBuffer.append(packScores[selectedLevel]);
    textBuffer.append("/");
    textBuffer.append(getPackTarget(selectedLevel));
    int textY = (screenHeight - barHeight) + (barHeight - menuFont.getHeight()) / 2
    - barHeight;
    graphics.drawString(textBuffer.toString(), 108, textY, Graphics.HCENTER
        | Graphics.TOP);
  }

  /**
   * Left arrow when a previous page exists; right arrow only when the next page is unlocked. Both
   * are hidden during a slide.
   */
  public void drawArrows(Graphics graphics)
  {
    if (moveDir == 0)
    {
      // left arrow
      if (currentPage() > 0)
        drawCursor(graphics, 4, leftPad, hintY);

      // right arrow
      if (currentPage() < 3)
        if (levelRemaining[currentPage()] == 0)
          drawCursor(graphics, 5, hintX, hintY2);
    }
  }

  /**
   * Arrows for the pack index chooser, hidden at either end of the range.
   */
  public void drawPageArrows(Graphics graphics, int y)
  {
    if (moveDir == 0)
    {
      // left arrow
      if (levelIndex > 0)
        drawCursor(graphics, 4, leftPad, y);

      // right arrow
      if (levelIndex < levelCount - 1)
        drawCursor(graphics, 5, hintX, y);
    }
  }


  /**
   * Draws the 3 x 3 level grid of each page with score frames and the cursor, but only when the
   * dirty flags or a slide ask for it. Layout on a 128 x 128 screen with a 30-pixel frame and
   * 16-pixel bars: pad 10, cellSpacing (128 - 20) / 3 = 36, cellOffsetX 3 + 10 + 2 = 15,
   * colSpacing 113, and rowSpacing (128 - 38 - 16 - 16) / 3 = 19.
   */
  public void drawLevelGrid(Graphics graphics)
  {
    int pad = frameWidth / 3;

    if (dirtyBoard || dirtyAll || moveDir != 0)
    {
      int height = screenHeight - barHeight - contentTop - barHeight;
      graphics.setColor(0xff6485);
      graphics.fillRect(0, contentTop, screenWidth, height);

      int gapX = 2;

      cellSpacing = (screenWidth - 2 * pad) / 3;
      cellOffsetX = (cellSpacing - frameWidth )/ 2;
      cellOffsetX += pad + gapX;
      colSpacing = screenWidth - cellOffsetX;
      
      rowSpacing = screenHeight;
      rowSpacing -= contentTop;
      rowSpacing -= footerY;
      rowSpacing -= bottomMargin;
      rowSpacing /= 3;
      rowOffsetY = (rowSpacing - iconFrameHeightAlt) / 2;
      rowOffsetY += contentTop + gapX;

      for (int row = 0; row < 3; row++)
      {
        for (int col = 0; col < 12; col++)
        {
          int moveShift = 0;

          // During a slide, every page shifts by moveTimer scaled from a 128-pixel width to the
          // screen width.
          if (moveDir == 2)
          {
            moveShift = (moveTimer * screenWidth) / 128;
          }
          else if (moveDir == 1)
          {
            moveShift = -(moveTimer * screenWidth) / 128;
          }

          final int rowY = rowOffsetY + rowSpacing * row;
          // Pages sit colSpacing apart, and the current page is moved to the origin.
          final int colX = cellOffsetX + cellSpacing * (col % 3) + moveShift + colSpacing
              * (col / 3) - colSpacing * (boardIndex / 3);

          // Cells off the screen are skipped.
          if (colX > screenWidth || colX < -24) continue;

          int cellKind = cellIndex(col, row);

          if (packMode)
          {
            drawPackCell(graphics, cellKind, colX, rowY);
          }
          else
            drawCell(graphics, cellKind, colX, rowY);
        }
      }

      if (moveDir == 0)
      {
        // draw cursor
        int cursorY = rowOffsetY + rowSpacing * cursorRow;
        drawCursor(graphics, 0, cellOffsetX + cellSpacing * (boardIndex % 3) - 3, cursorY - 2);
      }
    }
  }
  
  /**
   * Draws the level-select screen: the top panel on a full redraw, the bottom bar when the grid
   * changes, the texts, the grid and the bottom texts. It then clears both dirty flags and draws
   * the status bar.
   */
  private void drawLevelSelect(Graphics graphics)
  {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    if (dirtyAll)
    {
      graphics.setColor(0x116633);
      graphics.fillRect(0, 0, screenWidth, contentTop);
      
      graphics.setColor(0x22AA99);
      graphics.fillRect(2, 2 - 1, screenWidth - 2 * 2, contentTop - 2 * 1);

      graphics.setColor(0x33CCBB);
      graphics.fillRect(4, 2, screenWidth - 4 * 2, contentTop - 4);
    }

    if (dirtyBoard || dirtyAll || moveDir != 0)
    {
      int barY = screenHeight - barHeight - barHeight;
      
      graphics.setColor(0x116633);
      graphics.fillRect(0, barY, screenWidth, barHeight);
      
      graphics.setColor(0x22AA99);
      graphics.fillRect(2, barY + 2 - 1, screenWidth - 4, barHeight - 2);
      
      graphics.setColor(0x33CCBB);
      graphics.fillRect(4, barY + 2, screenWidth - 8, barHeight - 4);
    }
    
    
    graphics.setFont(menuFont);
    if (packMode)
    {
      drawLevelHeader(graphics);
    }
    else
    {
      drawBonusText(graphics);
    }
    drawScoreText(graphics);
    drawLevelGrid(graphics);
    graphics.setClip(0, 0, screenWidth, screenHeight);

    if (dirtyBoard || dirtyAll)
    {
      if (packMode && moveDir == 0)
      {
        drawLevelIndex(graphics);
        drawLevelCount(graphics);
      }
      else
      {
        drawLevelNumber(graphics);
        drawBestScore(graphics);
        drawArrows(graphics);
      }
    }
    dirtyAll = false;
    dirtyBoard = false;

    drawBarTexts(graphics);
  }

  /**
   * Main menu: 0 level select, 1 demo of level 0, 2 help, 3 about, 4 sound options, 6 downloads,
   * anything else the quit confirmation.
   */
  public void updateMainMenu()
  {
    if (keyJustPressed[5] || keyJustPressed[4])
    {
      switch (menuSelection)
      {
        case 0:
          replayMode = false;
          packMode = false;
          changeState(50);
          break;

        case 1:
          replayMode = true;
          packMode = false;
          selectedLevel = 0;
          onLeave();
          changeState(1);
          break;

        case 2:
          changeState(70);
          break;

        case 3:
          changeState(80);
          break;

        case 4:
          changeState(110);
          break;

        case 6:
          changeState(140);
          break;

        default:
          changeState(130);
          break;
      }
    }

    if (keyPressed[2])
    {
      menuSelection++;
    }
    else if (keyPressed[0]) menuSelection--;

    // Adding menuItemCount first keeps -1 in range, turning it into 6.
    menuSelection = (menuSelection + menuItemCount) % menuItemCount;
  }

  /**
   * Up and down wrap around the five options.
   */
  public void updateOptions()
  {
    if (keyPressed[2])
    {
      if (optionsSelection < optionCount - 1)
      {
        optionsSelection++;
      }
      else optionsSelection = 0;
    }

    if (keyPressed[0])
    {
      if (optionsSelection > 0)
      {
        optionsSelection--;
      }
      else optionsSelection = optionCount - 1;
    }
  }

  /**
   * The same wrap-around for the two delete-confirm entries.
   */
  public void updateSubmenu()
  {
    if (keyPressed[2])
    {
      if (submenuSelection < subCount - 1)
      {
        submenuSelection++;
      }
      else submenuSelection = 0;
    }

    if (keyPressed[0])
    {
      if (submenuSelection > 0)
      {
        submenuSelection--;
      }
      else submenuSelection = subCount - 1;
    }
  }

  /**
   * The quit confirmation stops at either of its two entries instead of wrapping.
   */
  public void updateConfirm()
  {
    if (keyPressed[2])
    {
      if (confirmSelection < 1)
        confirmSelection++;
    }

    if (keyPressed[0])
    {
      if (confirmSelection > 0)
        confirmSelection--;
    }
  }

  /**
   * Maps a level-select column and row to a level, with each page holding 9 levels in three rows
   * of three. Column 4, row 1 gives 9 * 1 + 1 + 3 = 13.
   */
  private int cellIndex(int col, int row)
  {
    return 9 * (col / 3) + (col % 3) + row * 3;
  }

  private int currentPage()
  {
    return boardIndex / 3;
  }

  public void initGame()
  {
    super.ClearKeys();
    selectedLevel = 0;
  }

  /**
   * Called when the game shows again: everything is marked for redraw, keys are released, and
   * exitRequested sends play to the options state.
   */
  public void resumeGame()
  {
    lastFrameTime = System.currentTimeMillis();
    redrawNeeded = true;
    fillAllVisible();
    dirtyAll = true;
    dirtyBoard = true;
    headerDirty = true;
    needsDraw = true;
    super.markAllKeysAsReleased();
    exitRequested = true;
  }

  public void quitApp(boolean flag)
  {
    midlet.destroyApp(flag);
  }


  /**
   * Loads the stored record: it opens the scores store (false) or the pack store (true) without
   * creating it and reads its first record. Returns false when the store cannot be opened.
   */
  public boolean loadSaveData(boolean levels)
  {
    this.openStore(false, levels);

    if (recordStore != null)
    {
      this.readSaveRecord(levels);
      closeStore();
      return true;
    }
    return false;
  }


  /**
   * Opens the store, creating it if needed, and writes the scores or the pack.
   */
  public void writeSaveRecord(boolean levels)
  {
    this.openStore(true, levels);
    if (recordStore != null)
    {
      this.writeRecord(levels);
      closeStore();
    }
  }


  public boolean openStore(boolean create, boolean levels)
  {
    try
    {
      recordStore = RecordStore.openRecordStore(getStoreName(levels), create);
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }


  public static void closeStore()
  {
    try
    {
      recordStore.closeRecordStore();
    }
    catch (Exception e)
    {}
  }


  /**
   * Deletes the score store, then clears the scores and the level-select position. If the delete
   * throws, for example because no store exists, the in-memory reset is skipped as well.
   */
  public static void deleteSave()
  {
    try
    {
      RecordStore.deleteRecordStore("SYYScore");
      resetProgressData();
      boardIndex = 0;
      cursorRow = 0;
      moveTimer = 0;
      moveDir = 0;
    }
    catch (Exception e)
    {}  
  }

  /**
   * Steps the demo once per finished move. A byte other than 5 becomes the input; 5 followed by a
   * count means waiting that many further moves with no input. For 1, 5, 3: input 1 (right) for
   * one move, then no input for the next four moves.
   */
  public static void advanceReplay()
  {
    if (replayMode == true)
    {
      if (replayWait > 0)
      {
        replayWait--;
      }
      else
      {
        replayInput = replayData[replayPos];
        replayPos++;
        if (replayInput == 5)
        {
          replayWait = replayData[replayPos];
          replayPos++;
          replayInput = -1;
        }
      }
    }
  }


  /**
   * In a demo, input 4 stands for the slide action.
   */
  public static boolean isSlideTriggered()
  {
    if (replayMode == true)
    {
      if (replayInput == 4)
      {
        return true;
      }
      return false;
    }
    return BaseCanvas.isConfirmTriggered();
  }


  /**
   * Direction from keys: up wins over right, right over down, and down over left; -1 when none is
   * pressed. In a demo, inputs 0..3 are directions and anything larger means none.
   */
  public static int readInputDirection()
  {
    int unusedDir = 0;
    int direction;
    if (replayMode == true)
    {
      direction = getReplayState();
      if (direction > 3) direction = -1;
    }
    else
    {
      if (keyPressed[0] || keyHeld[0]
              || keyJustPressed[0]) direction = 0;
      else if (keyPressed[1] 
              || keyHeld[1] 
              || keyJustPressed[1]) direction = 1;
      else if (keyPressed[2] 
                || keyHeld[2] 
                || keyJustPressed[2]) direction = 2;
      else if (keyPressed[3] 
                || keyHeld[3] 
                || keyJustPressed[3]) direction = 3;
      else direction = -1;
    }
    return direction;
  }

  /**
   * Demo data always comes from resource 54. The input starts at 5, so nothing acts before the
   * first advanceReplay.
   */
  public void loadReplayData(int index)
  {
    try
    {
      replayData = this.readResourceBytes(54, ".dat");
    }
    catch (Exception E)
    {
    }

    replayPos = 0;
    replayWait = 0;
    replayInput = 5;
  }


  public static int getReplayState()
  {
    return replayInput;
  }


  /**
   * Endless game loop. While paused it polls every 150 ms until the canvas shows; when the canvas
   * is hidden it pauses the game; otherwise it runs one tick, which paces the frame itself.
   */
  public static void runLoop()
  {
    while (true)
    {
      try {
        if (HostGame.paused)
        {
          Thread.sleep(150);
          if (HostGame.game.isShown())
          {
            HostGame.paused = false;
          }
        }
        else if (HostGame.game.isShown() == false)
        {
          Thread.sleep(150);
          HostGame.pauseGame();
        }
        else
        {
          HostGame.game.tick();
        }
      } catch (Exception E) {
      }
    }
  }

  /**
   * Appends text to vText in lines of about 114 pixels, and resets scrollY.
   * Characters collect until the line reaches that width or a newline arrives; the line is then
   * cut at its last space or newline, the part before is emitted, and the part after stays. With
   * no break character, the line is cut two characters from its end. Carriage returns are dropped,
   * and the remainder becomes the last line, or a single space if it is empty.
   */
  public static void wrapText(String text)
  {  
    final int maxWidth = 114;
    StringBuffer currentLine = new StringBuffer();
    scrollY = 0;

    try
    {
      for (int index = 0; index < text.length(); index++)
      {
        char tempChar = text.charAt(index);
        if (tempChar == '\r') continue;
        
        if (menuFont.stringWidth(currentLine.toString()) < maxWidth
             && tempChar != '\n')
        {
          currentLine.append(tempChar);
        }
        else
        {
          // line is full or ends here: break it at the last space or newline
          currentLine.append(tempChar);
          int lastSpace = currentLine.length() - 1;
          while (lastSpace > 0)
          {
            if ((currentLine.charAt(lastSpace) == ' ')
                || (currentLine.charAt(lastSpace) == '\n'))
            {
              break;
            }
            lastSpace--;
          }
          if (lastSpace > 0)
          {
            char [] chars = new char[lastSpace];
            currentLine.getChars(0, lastSpace, chars, 0);
            vText.addElement(new String(chars, 0, lastSpace));
            currentLine.delete(0, lastSpace + 1);
          }
          else
          {
            int factor = currentLine.length() - 2;
            if (factor < 1) factor = 1;
            char [] chars = new char[factor];
            currentLine.getChars(0, factor, chars, 0);
            // A newline at the cut becomes a space.
            if (chars[factor - 1] == '\n') chars[factor - 1] = ' ';
            vText.addElement(new String(chars, 0, factor));
            currentLine.delete(0, factor);
          }
        }
      }
  
      // ========== If stuff left in current line, add it =============
      int factor = currentLine.length();
      if (factor > 0)
      {
        char [] chars = new char[factor];
        currentLine.getChars(0, factor, chars, 0);
        vText.addElement(new String(chars, 0, factor));
        currentLine.delete(0, factor);
      }
      else
      {
        vText.addElement(" ");
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Draws the visible part of vText at 14 pixels per line from y 25, clipped below the title
   * bar, then a scroll bar at the right edge. With bottomBarY 112, seven lines fit; at offset 28 the
   * first line drawn is (16 + 28 - 25) / 14 = 1.
   */
  public void drawScrollText(Graphics graphics)
  {
    int visibleLines = (bottomBarY - 1) / 14;
    int factor = (16 + scrollY - 25) / 14;
    int startLine = 0 > factor ? 0 : factor;
    int maxLine = startLine + visibleLines + 1;
    if (vText.size() < maxLine) maxLine = vText.size();

    graphics.setFont(menuFont);
    graphics.setColor(255, 255, 255);

    int clipHgt = screenHeight - 16 - bottomMargin;
    graphics.setClip(0, 16, screenWidth, clipHgt);

    int line = startLine;
    for (; line < maxLine; line++)
    {
      graphics.drawString(vText.elementAt(line).toString(), screenWidth / 2, 25 + line
          * 14 - scrollY, Graphics.TOP | Graphics.HCENTER);
    }

    graphics.setClip(0, 0, screenWidth, screenHeight);

    // draw scroll bar
    graphics.setColor(0);
    final int sbTrackHeight = screenHeight - bottomMargin - 2 - bottomMargin;
    graphics.fillRect(screenWidth - 4, 17, 3, sbTrackHeight);
    // Handle length and position scale with the visible share of the text plus half a screen.
    final int sbHandleHeight = (visibleLines + 1) * sbTrackHeight
        / (vText.size() + visibleLines / 2);
    final int sbHandleY = sbTrackHeight * startLine / (vText.size() + visibleLines / 2);
    graphics.setColor(0xffffff);
    graphics.fillRect(screenWidth - 4, 17 + sbHandleY, 3, sbHandleHeight);
  }

  /**
   * Stops the music and aborts the running download.
   */
  public void cancelRequest()
  {
    if (sound != null) sound.stopSound(-1);
    waitForHttp();
  }


  /**
   * Result message: the score with a singular or plural word, the target, then the best score.
   * When stringStore[46] is empty, the target number comes before stringStore[48] instead.
   */
  public void buildLevelMessage()
  {
    StringBuffer sb = new StringBuffer(30);

    sb.append(stringStore[43] + " " + runScore + " ");
    if (runScore == 1)
    {
      sb.append(stringStore[19] + " ");
    }
    else
    {
      sb.append(stringStore[45] + " ");
    }

    if (stringStore[46].length() > 0)
    {
      sb.append(stringStore[46] + " " + stringStore[47] + " " + thresholdTarget);
    }
    else sb.append(thresholdTarget + " " + stringStore[48]);

    sb.append("\n" + stringStore[49] + " " + bestValue);
    wrapText(sb.toString());
  }

  /**
   * Message shown when every level has a score: how many items are still missing over all built-in
   * levels.
   */
  public void buildProgressMessage()
  {
    StringBuffer sb = new StringBuffer(30);
    int scored = totalScore();
    int remaining = totalTargets() - scored;

    sb.append(stringStore[14] + " ");
    sb.append("" + remaining + " ");
    sb.append(stringStore[15]);
    wrapText(sb.toString());
  }

  /**
   * Sends command 0 and waits in mode 1 for handleHttpResponse.
   */
  public void requestLevelList()
  {
    menuMode = 1;
    sendRequest(0, 0);
  }

  /**
   * Sends command 1 for a pack and waits in mode 4.
   */
  public void requestLevel(int index)
  {
    menuMode = 4;
    sendRequest(1, index);
  }

  /**
   * Shows the request in vText and hands it to httpClient.
   */
  public void sendRequest(int command, int arg)
  {
    clearText();
    wrapText("http request " + command + " " + arg);

    try
    {
      httpClient.submitRequest(command, arg);
    }
    catch (IOException E)
    {
      onHttpError(E.toString());
    }
  }

  /**
   * Handles a reply only while the download state is showing and no error is shown; otherwise it
   * shows the error mode and closes the connection. Request type 0 is the level list: it must start with
   * "Okay" and contain "EOF", and the count is the text from index 5 up to the next space, so
   * "Okay 12 ..." gives 12. Type 1 is a pack: it needs at least 1166 bytes with E, O, F at
   * 1163..1165, after which progress is reset and the pack is saved.
   */
  public static void handleHttpResponse(int requestType, int requestData, byte [] data, int length)
  {  
    if ((menuMode != 2) && (currentState == 140))
    {
      switch (requestType)
      {
        case 0:
          String reply = new String(data, 0, length);
  
          if (reply.startsWith("Okay") == false)
          {
            enterSubmenu(2);
            break;
          }
          if (reply.indexOf("EOF") == -1)
          {
            enterSubmenu(2);
            break;
          }
  
          String str = reply.substring(5, reply.indexOf(' ', 5));
          try
          {
            levelCount = Integer.parseInt(str);
            menuMode = 3;
            menuCursor = 0;
            break;
          }
          catch (Exception e)
          {
            enterSubmenu(2);
          }
        break;
  
        case 1:
          levelData = data;
          levelDataLength = data.length;
          if (length < 1166)
          {
            enterSubmenu(2);
          }
          else if (levelData[1163] == 'E' && levelData[1164] == 'O' 
                   && levelData[1165] == 'F')
          {
            menuMode = 5;
            HostGame.game.storePack();
            clearText();
            if (levelDataLength > 1163)
            {
              wrapText(stringStore[65]);
            }
            else
            {
              wrapText(stringStore[66]);
            }
          }
          else
          {
            enterSubmenu(2);
          }
  
          httpClient.closeConnection();
        break;
      }
    }
    else
    {
      enterSubmenu(2);
      httpClient.closeConnection();
    }
  }

  /**
   * Cancels a download: it shows mode 6, closes and stops the client, then waits until the worker
   * thread ends or 4 seconds pass.
   */
  public static void waitForHttp()
  {
    long time = System.currentTimeMillis();
    boolean flag = false;
    menuMode = 6;
    httpClient.closeConnection();
    
    try
    {
      httpClient.stop();
      while (flag == false)
      {
        if (NetworkLoader.thread == null) 
        {
          System.out.println("Http thread is null, confused, aborting");
          flag = true;
          continue;
        }
        
        if (NetworkLoader.thread.isAlive() == false)
        {
          flag = true;
        }
        else if (System.currentTimeMillis() - time > 4000)
        {
          flag = true;
        }
      }
    }
    catch (Exception E) {}
  }

  public static void onHttpError(String error)
  {
    enterSubmenu(2);
  }

  /**
   * Failure code set by NetworkLoader; 7 means no response code could be read.
   */
  public static int errorCode;

  /**
   * A network error reported while a request runs shows the error screen, as a failed request
   * does.
   */
  public static void showError(String error)
  {
    onHttpError(error);
  }

  /**
   * Stores a new pack: it records the chosen index, clears the nine pack scores, and saves both
   * the pack and the scores.
   */
  public void storePack()
  {
    packIndex = levelIndex;
    for (int i = 0; i < 9; i++)
    {
      packScores[i] = 0;
    }
    this.writeSaveRecord(true);
    this.writeSaveRecord(false);
  }

  /**
   * Reads the first record of the open store into nDataBuffer and decodes it as a pack or as
   * scores; decoding failures are only logged.
   */
  private void readSaveRecord(boolean levels)
  {
    try
    {
      if (recordStore.getNumRecords() > 0)
      {
        nLoadedSection = -1;
        RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
        if (re.hasNextElement())
        {
          int id = re.nextRecordId();
          recordStore.getRecord(id, nDataBuffer, 0);
          if (levels) 
          {
            if (this.deserializeLevels(nDataBuffer) == false)
            {
              System.out.println("Something was wrong with the level data");
              str_DebugString += "Something was wrong with the level data";
            }
          }
          else if (this.deserializeProgress(nDataBuffer) == false)
          {
            System.out.println("Something was wrong with the data");
            str_DebugString += "Something was wrong with the data";
          }
        }
      }
    }
    catch (Exception e)
    {
    }
  }


  /**
   * Each store holds one record, which is replaced if present and added otherwise.
   */
  private void writeRecord(boolean levels)
  {
    byte [] buffer;
    
    if (levels)
    {
      buffer = serializeLevels();
    }
    else buffer = serializeProgress();

    try
    {
      if (recordStore.getNumRecords() > 0)
      {
        RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
        if (re.hasNextElement())
        {
          int id = re.nextRecordId();
          recordStore.setRecord(id, buffer, 0, buffer.length);
        }
      }
      else
      {
        recordStore.addRecord(buffer, 0, buffer.length);
      }
    }
    catch (Exception e)
    {
      str_DebugString += "<E>writeRecord(" + levels + ") -> " + e.toString();
    }
  }


  /**
   * Scores record: signature, sound switch, volume, the 36 built-in best scores and the 9 pack
   * best scores; 57 bytes in all with the 10-byte signature.
   */
  public byte[] serializeProgress()
  {
    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.write(saveSignature, 0, saveSignature.length);
      dos.writeBoolean(SoundPlayer.isEnabled());
      dos.writeByte(SoundPlayer.getVolume());

      for (int i = 0; i < 36; i++)
      {
        dos.writeByte(progressBytes[i]);
      }

      for (int i = 0; i < 9; i++)
      {
        dos.writeByte(packScores[i]);
      }

      return baos.toByteArray();
    }
    catch (Exception e)
    {
      System.out.println("Error serializing data");
      System.out.println(e.toString());
    }

    return null;
  }


  /**
   * Pack record: signature, packIndex as an int, then the first 1163 bytes of levelData; 1177
   * bytes in all.
   */
  public byte[] serializeLevels()
  {
    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.write(saveSignature, 0, saveSignature.length);
      dos.writeInt(packIndex);
      for (int i = 0; i < 1163; i++)
      {
        dos.writeByte(levelData[i]);
      }
      return baos.toByteArray();
    }
    catch (Exception e)
    {
      System.out.println("Error serializing data");
      System.out.println(e.toString());
    }

    return null;
  }


  /**
   * Reads a pack record; a signature mismatch or short data returns false. levelData is replaced
   * before all bytes are read, so a failure part way through leaves a partly filled pack.
   */
  public synchronized boolean deserializeLevels(byte [] data)
  {
    try
    {
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bais);
      byte [] buffer = new byte[saveSignature.length];
      dis.read(buffer, 0, saveSignature.length);

      for (int i = 0; i < saveSignature.length; i++)
      {
        if (saveSignature[i] != buffer[i])
        {
          System.out.println("Old version of save data detected, aborting load");
          str_DebugString += "Old version of save data detected, aborting load";
          return false;
        }
      }

      packIndex = dis.readInt();
      levelData = new byte[1163];

      for (int i = 0; i < 1163; i++)
      {
        levelData[i] = dis.readByte();
      }
    }
    catch (Exception e)
    {
      str_DebugString += "<E>deserializeLevels(): " + e.toString();
      return false;
    }
    return true;
  }


  /**
   * Reads a scores record in the order serializeProgress writes it; values read before a failure
   * stay applied.
   */
  public synchronized boolean deserializeProgress(byte [] data)
  {
    try
    {
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bais);
      byte [] buffer = new byte[saveSignature.length];
      dis.read(buffer, 0, saveSignature.length);

      for (int i = 0; i < saveSignature.length; i++)
      {
        if (saveSignature[i] != buffer[i])
        {
          System.out.println("Old version of save data detected, aborting load");
          str_DebugString += "Old version of save data detected, aborting load";
          return false;
        }
      }

      SoundPlayer.setEnabled(dis.readBoolean());
      SoundPlayer.setVolume(dis.readByte());

      for (int i = 0; i < 36; i++)
      {
        progressBytes[i] = dis.readByte();
      }

      for (int i = 0; i < 9; i++)
      {
        packScores[i] = dis.readByte();
      }
    }
    catch (Exception e)
    {
      return false;
    }
    return true;
  }

  public String getStoreName(boolean levels)
  {
    if (levels == false)
    {
      return "SYYScore";
    }
    return "SYYLevels";
  }

  /**
   * Initial player state before any level is loaded; tileSet shares the tileImages array.
   */
  public static void initBoardState(GameCanvas canvas)
  {
    tileSet = tileImages;
    pathLength = 3;
    moveDirection = 1;
    moveRemaining = -1;
    slideActive = false;
    slideStart = false;
    slideStep = false;
    dialogState = 0;
    dialogFlag = 0;
    tileTick = 0;
    moveTotal = 16;
  }

  /**
   * Places the player at the start marker (cellTypes 20..23, colour = value - 20). With several
   * markers the last in row order wins; with none, the player starts at (0, 0) with its colour
   * unchanged. The markers are then cleared so they are not drawn. The player faces right in
   * columns 0..3 and left otherwise, drops in from above, and slides probe as many cells as the
   * level group.
   */
  public static void startLevel()
  {
    boardCol = 0;
    boardRow = 0;
    for (int row = 0; row < 8; row++)
    {
      for (int col = 0; col < 8; col++)
      {
        byte type = getItemAt(col, row);
        if (type >= 20 && type <= 23)
        {
          boardCol = col;
          boardRow = row;
          currentColor = type - 20;
        }
      }
    }

    clearStartMarkers();
    targetCol = boardCol;
    targetRow = boardRow;
    startDrop(25, boardCol * cellWidth, boardRow * cellHeight);
    if (boardCol < 4)
    {
      moveDirection = 1;
    }
    else
    {
      moveDirection = 3;
    }
    pathLength = getLevelGroup();
    slideActive = false;
    slideStart = false;
    slideStep = false;
    previousColor = -1;
    pathDelay = 0;
    liftGoal = liftCurrent = getLiftAt(boardCol, boardRow);
    setPlayerPosition(boardCol * cellWidth, boardRow * cellHeight);
  }

  /**
   * Places the player amount pixels from its cell toward the target cell.
   */
  public static void animateMove(int amount)
  {
    setPlayerPosition(boardCol * cellWidth + (targetCol - boardCol) * amount,
        boardRow * cellHeight + (targetRow - boardRow) * amount);
  }


  /**
   * Advances a step by moveSpeed; at 4 pixels a tick, a 16-pixel cell takes 4 ticks. On arrival
   * the player snaps to the target cell and true is returned.
   */
  public static boolean stepMove()
  {
    moveRemaining -= moveSpeed;
    if (moveRemaining <= 0)
    {
      boardCol = targetCol;
      boardRow = targetRow;
      moveRemaining = -1;
      setPlayerPosition(boardCol * cellWidth, boardRow * cellHeight);
      moving = false;
      return true;
    }
    moving = true;
    moveFrame = (moveFrame + 1) % 2;
    animateMove(moveTotal - moveRemaining);
    return false;
  }

  /**
   * Runs one tick of a slide. It first extends 5 pixels a tick up to slideLength, then plays a
   * sound for a hit, a short stop or full reach. If a tile was hit, the player then follows 5
   * pixels a tick; on arrival it takes the tile, turns to the tile's colour, keeps the old colour
   * for the wipe, and checks whether the level is stuck. Otherwise the slide shrinks back. A
   * two-cell slide over 16-pixel cells takes 7 ticks to extend.
   */
  private static void updateSlide()
  {
    if (slideStart == true)
    {
      slideTimer += 5;
      if (slideTimer >= slideLength)
      {
        slideStart = false;
        if (slideStep == true)
        {
          sound.playSound(5, false);
        }
        else if (slideHalf == true)
        {
          sound.playSound(4, false);
        }
        else sound.playSound(6, false);
      }
    }
    else if (slideStep == true)
    {
      slideDistance += 5;
      setPlayerPosition(boardCol * cellWidth + directions[moveDirection][0] * slideDistance, boardRow
          * cellHeight + directions[moveDirection][1] * slideDistance);
      if (slideDistance >= slideLength)
      {
        slideActive = false;
        slideStep = false;
        slideDistance = 0;
        boardCol = targetCol;
        boardRow = targetRow;
        wipedRows = 0;
        previousColor = currentColor == 4 ? tileIndex : currentColor;
        currentColor = getTypeOf(getItemAt(boardCol, boardRow));
        setPlayerPosition(boardCol * cellWidth, boardRow * cellHeight);
        collectCell(boardCol, boardRow);

        // Below the target count a random collect sound plays; at the target, sound 17.
        if (levelScore < getTargetCount())
        {
          sound.playSound(9 + BaseCanvas.randomInt(8), false);
        }
        else sound.playSound(17, false);

        checkStuck();
      }
    }
    else
    {
      slideTimer -= 5;
      if (slideTimer < 0) slideActive = false;
    }
    drawBoardFlag = true;
    repaintRegion(pieceX - shiftX, pieceY - shiftY, tileStep, tileStep);
  }

  /**
   * Whether a slide stops at this item. Empty cells and goals never stop it; an item stops it when
   * it matches the player's colour, is multicolour, or the player is multicolour. Tile 6 has group
   * (6 - 1) / 4 = 1, so it stops a colour-1 player.
   */
  public static boolean isBlockingTile(int tile)
  {
    if (tile == 19)
    {
      return false;
    }
    if (tile == 0)
    {
      return false; // empty cell
    }
    if (getGroupOf(tile) == currentColor || getGroupOf(tile) == 4 || 
            currentColor == 4)
    {
      return true; // player has the colour of the tile
    }
    return false;
  }

  /**
   * Probes up to pathLength cells from (col, row) in dir and sets pathStep and pathFound. kind is
   * the layer being travelled: raised cells 3 and 4 are layer 1. Layer-change cells 7..10 point in
   * direction cell - 7, raising the path when entered that way and lowering it when entered the
   * opposite way. On the ground, a raised cell or cell 11 ends the path. Items only count on the
   * same layer. A colour-1 tile two cells to the right on the ground gives pathStep 2 and
   * pathFound true.
   */
  public static void checkPath(int col, int row, int dir)
  {
    byte kind = 0;
    byte cell = getCellSafe(col, row);
    if (isSwitch(cell))
    {
      // Starting on a layer-change cell, the path begins raised only when heading the cell's way.
      if (cell == 7)
      {
        if (dir == 0) kind = 1;
        else kind = 0;
      }
      if (cell == 9)
      {
        if (dir == 2) kind = 1;
        else kind = 0;
      }
      if (cell == 8)
      {
        if (dir == 1) kind = 1;
        else kind = 0;
      }
      if (cell == 10)
      {
        if (dir == 3) kind = 1;
        else kind = 0;
      }
    }
    else
    {
      kind = getLayer(cell);
    }

    for (int step = 0; step < pathLength; step++)
    {
      computeStep(col, row, step + 1, dir);
      // Leaving the board ends the path at the edge.
      if (probeCol < 0 || probeRow < 0 || probeCol >= 8 || probeRow >= 8)
      {
        pathStep = step;
        pathFound = false;
        return;
      }
      byte nextCell = getCellSafe(probeCol, probeRow);
      int turned = 0;
      if (isSwitch(nextCell))
      {
        int turnDir = (((nextCell - 7) + 2) % 4);
        if (kind == 0 && dir == nextCell - 7)
        {
          kind = 1;
          turned = 1;
        }
        else if (kind == 1 && dir == turnDir) kind = 0;
      }
      else if (kind == 0 && (getLayer(nextCell) == 1 || nextCell == 11))
      {
        pathStep = step;
        pathFound = false;
        return;
      }
      byte tile = getItemAt(probeCol, probeRow);
      // Empty cells, goals and items on the other layer are passed over.
      if (tile == 0 || tile == 19 || !(kind == getLayer(nextCell) || turned == 1))
      {
        continue;
      }
      if (isBlockingTile(tile))
      {
        pathStep = step + 1;
        pathFound = true;
        return;
      }
      // A tile of another colour stops the path before it.
      pathStep = step;
      pathFound = false;
      return;
    }
    pathStep = pathLength;
    pathFound = false;
  }


  /**
   * Marks every cell a pixel rectangle touches, edges included. x 20, y 10 with width and height
   * 16, on 16-pixel cells, marks columns 1..2 and rows 0..1. markCell ignores cells off the board.
   */
  public static void repaintRegion(int x, int y, int width, int height)
  {
    int startCol = x / cellWidth;
    int endCol = (x + width) / cellWidth;
    int startRow = y / cellHeight;
    int endRow = (y + height) / cellHeight;
    int row = startRow;
    while (row <= endRow)
    {
      int col = startCol;
      while (col <= endCol)
      {
        markCell(col, row);
        col++;
      }
      row++;
    }
  }


  /**
   * Intro tick: repaints around the player and lets it fall.
   */
  public static void updateIntroDrop()
  {
    repaintRegion(boardScreenX, boardScreenY, tileWidth, tileHeight);
    updateDrop(stateTicks);
  }

  /**
   * One tick of player control: repaint the player's cells, ease the lift, then run a slide or a
   * step. When idle, it starts a slide on the action key or handles a direction. A new direction
   * only turns the player, who moves once the same direction is still held after one more tick:
   * turn on tick 1, wait on tick 2, step on tick 3. A step needs canMove and an empty or goal
   * cell. The demo advances once per idle tick.
   */
  public static void updatePlayer()
  {
    boolean slideDone = false;
    repaintRegion(boardScreenX, boardScreenY, tileWidth, tileHeight);

    if (dropActive == true)
    {
      dropActive = false;
    }

    if (liftGoal > liftCurrent)
    {
      liftCurrent += 2;
      if (liftCurrent > liftGoal) liftCurrent = liftGoal;
    }
    else if (liftGoal < liftCurrent)
    {
      liftCurrent -= 2;
      if (liftCurrent < liftGoal) liftCurrent = liftGoal;
    }

    if (slideActive)
    {
      updateSlide();
    }
    else if (moveRemaining >= 0)
    {
      slideDone = stepMove();
    }
    else slideDone = true;

    if (slideDone)
    {
      if (isSlideTriggered())
      {
        checkPath(boardCol, boardRow, moveDirection);
        startSlide(pathStep, pathFound);
      }
      else
      {
        targetCol = boardCol;
        targetRow = boardRow;
        int previousDir = moveDirection;
        int newDir = readInputDirection();
        if (newDir == -1)
        {
          pathDelay = 0;
        }
        else if (newDir == moveDirection)
        {
          if (pathDelay <= 0)
          {
            targetCol = boardCol + directions[newDir][0];
            targetRow = boardRow + directions[newDir][1];
          }
          else
          {
            pathDelay--;
          }
        }
        else
        {
          moveDirection = newDir;
          pathDelay = 1;
        }
        if (previousDir == moveDirection)
        {
          byte tile = getItemAt(targetCol, targetRow);
          if (canMove(targetCol, targetRow, boardCol, boardRow) && 
              (tile == 0 || tile == 19))
          {
            liftGoal = getLiftAt(targetCol, targetRow);

            if (targetCol != boardCol)
            {
              moveRemaining = cellWidth;
              moveTotal = cellWidth;
              moveSpeed = 4;
            }
            else
            {
              moveRemaining = cellHeight;
              moveTotal = cellHeight;
              moveSpeed = 4;
            }
            stepMove();
          }
        }
      }
      advanceReplay();
    }
  }

  /**
   * Starts a slide of steps cells in the facing direction. When a tile was hit, the player will
   * follow to the probed cell. When none was hit and the path stopped early, the reach grows by
   * half a cell and slideHalf selects its sound.
   */
  public static void startSlide(int steps, boolean moveNow)
  {
    switch (moveDirection)
    {
      case 0:
      case 2:
        slideLength = steps * cellHeight;
        break;
      case 1:
      case 3:
        slideLength = steps * cellWidth;
        break;
    }
    slideActive = true;
    slideStart = true;
    slideTimer = 0;
    if (moveNow)
    {
      targetCol = probeCol;
      targetRow = probeRow;
      liftGoal = getLiftAt(targetCol, targetRow);
      slideStep = true;
      slideDistance = 0;
    }
    if (!moveNow)
    {
      if (steps < pathLength)
      {
        slideLength += cellHeight / 2;
        slideHalf = true;
      }
      else slideHalf = false;
    }
  }

  /**
   * Standing on the goal cell ends the level.
   */
  public static boolean isExit()
  {
    if (isGoal(boardCol, boardRow) == false) return false;
    return true;
  }

  public static void computeStep(int col, int row, int n, int dir)
  {
    probeCol = col + n * directions[dir][0];
    probeRow = row + n * directions[dir][1];
  }

  /**
   * Draws the trail from the edge of the player sprite in the facing direction. Its length is the
   * slide reach minus the distance the player has already followed, so it shrinks as the player
   * travels.
   */
  public static void drawSlideTrail(Graphics graphics)
  {
    if (slideActive)
    {
      int unusedHalf = cellHeight / 2;
      int slideAmount = slideTimer;
      if (slideStep) slideAmount -= slideDistance;
      int unusedZero = 0;
      int unusedTwo = 2;
      int halfWidth = tileWidth / 2;
      int halfHeight = tileHeight / 2;
      int offsetX = (tileWidth - trailImage.getWidth()) / 2;
      drawTrail(graphics, boardScreenX + halfWidth * directions[moveDirection][0] + offsetX,
          boardScreenY + halfHeight * directions[moveDirection][1] + 2 + shiftY, 
          moveDirection, slideAmount);
    }
  }

  public static void setPlayerPosition(int offsetX, int offsetY)
  {
    playerX = offsetX;
    playerY = offsetY;
  }

  /**
   * Draws the player: pose 3 while sliding, 0 and 1 alternating while stepping, 2 at rest; the
   * multicolour sprite changes sheet every two frames. Its y includes the terrain lift and the
   * drop offset. The trail is drawn after the sprite when facing down, so it covers the sprite,
   * and before it otherwise. After a colour change, the old sprite is redrawn clipped one more row
   * from the top each frame.
   */
  public static void drawPlayer(Graphics graphics)
  {
    int state;
    if (slideActive)
    {
      state = 3;
    }
    else if (moving)
    {
      state = moveFrame;
    }
    else
    {
      state = 2;
    }

    if (currentColor == 4)
    {
      tileIndex = tileTick / 2;
      tileTick++;
      if (tileTick >= 8) tileTick = 0;
    }
    else
    {
      tileIndex = currentColor;
    }

    int offX = (cellWidth - tileWidth) / 2;
    int offY = (cellHeight - tileHeight) / 2;
    boardScreenX = playerX + offX;
    boardScreenY = playerY + offY - liftCurrent - 2;
    
    if (moveDirection != 2)
    {
      drawSlideTrail(graphics);
    }

    if (dropPending)
    {
      boardScreenY -= dropHeight / 100;
      dropPending = false;
    }
    drawTileClipped(graphics, boardScreenX + shiftX, boardScreenY + shiftY, 4, 4, moveDirection,
        state, tileSet[tileIndex]);
    if (previousColor != -1)
    {
      wipedRows++;
      if (wipedRows >= tileHeight)
      {
        previousColor = -1;
      }
      else
      {
        graphics.setClip(boardScreenX + shiftX, boardScreenY + shiftY + wipedRows,
            tileWidth, tileHeight);
        drawTile(graphics, boardScreenX + shiftX, boardScreenY + shiftY, 4, 4, moveDirection,
            state, tileSet[previousColor]);
      }
    }
    if (moveDirection == 2)
    {
      drawSlideTrail(graphics);
    }
  }

  /**
   * Draws a trail of length pixels from (x, y) in dir: whole tileStep segments first, then the
   * last part clipped to what remains, widened to 6 pixels once a full segment exists. Length 40
   * with 16-pixel segments gives two full pieces and an 8-pixel end; length 35 gives a 3-pixel end
   * widened by 3. The end piece's position is kept in pieceX and pieceY.
   */
  public static void drawTrail(Graphics graphics, int x, int y, int dir, int length)
  {
    int drawn = 0;
    int segment = tileStep;
    int extra = 0;
    int curX = x;
    int curY = y;
    int parity = dir % 2;
    while (drawn + segment < length)
    {
      drawTileClipped(graphics, curX, curY, 1, 6, 0, parity, trailImage);
      curX += directions[dir][0] * segment;
      curY += directions[dir][1] * segment;
      drawn += segment;
    }
    int remainder = length - drawn;
    int clipGap = segment - remainder;
    if (drawn > 0 && remainder < 6) extra = 6 - remainder;
    int startX = curX;
    int startY = curY;
    int prevX = curX - directions[dir][0] * clipGap;
    int prevY = curY - directions[dir][1] * clipGap;
    switch (dir)
    {
      case 0:
        if (startY + clipGap < 0) clipGap = -startY;
        graphics.setClip(startX, startY + clipGap, segment, segment - clipGap + extra);
        pieceX = startX;
        pieceY = startY + clipGap;
        break;

      case 1:
        graphics.setClip(startX - extra, startY, segment - clipGap + extra, segment);
        pieceX = startX;
        pieceY = startY;
        break;

      // Facing down, the end piece is clipped at the bottom bar.
      case 2:
        if (startY + segment - clipGap - extra >= bottomBarY)
          clipGap = segment - (bottomBarY + extra - startY);
        graphics.setClip(startX, startY - extra, segment, segment - clipGap + extra);
        pieceX = startX;
        pieceY = startY;
        break;

      case 3:
        graphics.setClip(startX + clipGap, startY, segment - clipGap + extra, segment);
        pieceX = startX + clipGap;
        pieceY = startY;
        break;
    }
    ClampClip(graphics);
    graphics.drawImage(trailImage, prevX, prevY - (dir + 2) * segment, Graphics.TOP | Graphics.LEFT);
    pieceX = prevX;
    pieceY = prevY;
  }

  /**
   * Starts the drop: four cells high for rows 0..2 and eight otherwise, stored in hundredths of a
   * pixel; the arguments are not read.
   */
  public static void startDrop(int unusedFirst, int unusedSecond, int unusedThird)
  {
    if (boardRow < 3)
    {
      dropHeight = 4 * cellHeight * 100;
      dropSpeed = -500;
    }
    else
    {
      dropHeight = 8 * cellHeight * 100;
      dropSpeed = -500;
    }
  }

  /**
   * Falls with a gravity of 350 per tick. On landing it plays a sound and bounces back with 35% of
   * the speed, and it stops once the bounce speed is below 350. Starting from 6400 with speed
   * -500, the offsets are 5900, 5050, 3850 and so on.
   */
  public static void updateDrop(int ticks)
  {
    dropActive = true;
    if (dropHeight != 0 || dropSpeed != 0)
    {
      dropHeight += dropSpeed;
      dropSpeed -= 350;
    }
    if (dropHeight < 0)
    {
      sound.playSound(7, false);
      dropSpeed = -dropSpeed;
      dropSpeed = (dropSpeed * 35) / 100;
      dropHeight = 0;
    }
    if (dropHeight == 0 && dropSpeed > 0 && dropSpeed < 350)
    {
      dropSpeed = 0;
      dropHeight = 0;
    }
    dropPending = true;
  }

  /**
   * Allocates the board arrays and loads the first board set; runs only once.
   */
  public void loadResources()
  {
    if (resourcesLoaded) return;

    progressBytes = new byte[36];
    shiftX = 0;
    shiftY = 0;
    cellVisible = new byte[8][8];
    cellReachable = new byte[8][8];
    animPhase = 0;
    cellTiles = new byte[8][8];
    cellTypes = new byte[8][8];
    
    try
    {
      boardLevel = 0;
      loadBoardAssets();
    }
    catch (Exception e) { e.printStackTrace(); }
    resourcesLoaded = true;
  }


  /**
   * Page unlock targets: targetPercent of the item total of each of the first three pages.
   */
  public static void computeCounts()
  {
    for (int i = 0; i < 3; i++)
    {
      levelTargets[i] = targetPercent * sumGroup(i, true) / 100;
    }

  }

  /**
   * Zero targets unlock all pages.
   */
  public static void clearCounts()
  {
    for (int i = 0; i < 3; i++)
    {
      levelTargets[i] = 0;
    }
    dirtyAll = true;
  }

  /**
   * Cuts the board image of the current group into 12 cell images, but only when the group
   * changed; the cell size comes from the image.
   */
  public void loadBoardAssets()
  {
    if (loadedBoard != boardLevel)
    {
      boardImage = loadImage(2 + boardLevel);

      if (boardFrames == null)
      {
        boardFrames = new Image[12];
      }
      
      cellWidth = boardImage.getWidth();
      cellHeight = (boardImage.getHeight() / 12);
      
      for (int i = 0; i < 12; i++)
      {
        if (boardFrames[i] == null)
        {
          boardFrames[i] = Image.createImage(cellWidth, cellHeight);
        }
        drawTileClipped(boardFrames[i].getGraphics(), 0, 0, 1, 12, 0, i,
            boardImage);
      }
      loadedBoard = boardLevel;
    }
    
    boardOffsetX = (cellWidth - imageTileWidth) / 2;
  }

  /**
   * From every cell the flood fill reached, tries a slide in each direction; returns true if any
   * slide hits an item.
   */
  private static boolean searchReachable()
  {
    for (int row = 0; row < 8; row++)
    {
      for (int col = 0; col < 8; col++)
      {
        if ((cellReachable[col][row] & 0x02) != 0)
        {
          for (int dir = 0; dir < 4; dir++)
          {
            checkPath(col, row, dir);
            if (pathFound)
            {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Flood fill from the player over empty, goal and hittable cells that canMove allows. Cells wait
   * with bit 1 set and are marked reached with bit 2; full passes repeat until no cell is waiting.
   * Returns true as soon as a reached cell holds a hittable item or the goal.
   */
  private static boolean floodFill()
  {
    boolean done = false;

    for (int row = 0; row < 8; row++)
    {
      for (int col = 0; col < 8; col++)
      {
        cellReachable[col][row] = 0;
      }
    }
    cellReachable[boardCol][boardRow] |= 1;
    while (!done)
    {
      done = true;
      for (int row = 0; row < 8; row++)
      {
        for (int col = 0; col < 8; col++)
        {
          if ((cellReachable[col][row] & 1) != 0)
          {
            done = false;
            cellReachable[col][row] &= ~1;
            cellReachable[col][row] |= 0x02;
            byte tile = getItemAt(col, row);
            if (isBlockingTile(tile) || tile == 19)
            {
              return true;
            }
            int up = row - 1;
            if (up >= 0) visit(col, row, col, up);
            int down = row + 1;
            if (down < 8) visit(col, row, col, down);
            int left = col - 1;
            int leftRow = row;
            if (left >= 0) visit(col, row, left, leftRow);
            int right = col + 1;
            int rightRow = row;
            if (right < 8) visit(col, row, right, rightRow);
          }
        }
      }
    }
    return false;
  }

  /**
   * Queues a neighbour when it can be entered from the current cell and has not been reached yet.
   */
  private static void visit(int fromCol, int fromRow, int col, int row)
  {
    byte tile = getItemAt(col, row);
    if ((isBlockingTile(tile) || tile == 0 || tile == 19) && canMove(col,
        row, fromCol, fromRow) && (cellReachable[col][row] & 0x02) == 0)
    {
      cellReachable[col][row] |= 1;
    }
  }

    
  /**
   * stuck is set only when neither a reachable goal or item nor a slide to an item exists.
   */
  public static void checkStuck()
  {
    if (floodFill())
    {
      stuck = false;
    }
    else if (searchReachable())
    {
      stuck = false;
    }
    else stuck = true;
  }

  /**
   * Colour group: tiles 1..16 give (tile - 1) / 4, so 6 gives 1 and 16 gives 3; 17 gives 4 and 19
   * gives -1.
   */
  public static byte getGroupOf(int tile)
  {
    if (tile == 19) return -1;
    if (tile == 17) return 4;
    return (byte) ((tile - 1) / 4);
  }


  /**
   * Colour the player takes from a tile: (tile - 1) % 4, so tile 6 gives 1 and tile 7 gives 2; 17
   * gives 4.
   */
  public static int getTypeOf(int tile)
  {
    if (tile == 17) return 4;
    return (tile - 1) % 4;
  }

  /**
   * Removes the player start markers after startLevel has read them.
   */
  public static void clearStartMarkers()
  {
    for (int i = 0; i < 8; i++)
    {
      for (int j = 0; j < 8; j++)
      {
        if (cellTypes[i][j] >= 20 && cellTypes[i][j] <= 23)
          cellTypes[i][j] = 0;
      }

    }

  }

  /**
   * Resets the run, then loads the board set for the level's group (group 2 uses image 2) and the
   * level's grids.
   */
  public void loadLevel(int level)
  {
    levelIndexCurrent = level;
    levelScore = 0;

    animCounter = 0;

    stuck = false;
    boardLevel = getLevelGroup() - 2;
    loadBoardAssets();
    loadLevelFile(level);
  }

  /**
   * Draws the terrain image of every cell marked in cellVisible.
   */
  public static void drawBackground(Graphics graphics)
  {
    drawnCount = 0;
    graphics.setClip(0, 0, screenWidth, screenHeight);
    for (int x = 0; x < 8; x++)
    {
      for (int y = 0; y < 8; y++)
      {
        if (cellVisible[x][y] == 1)
        {
          graphics.drawImage(boardFrames[cellTiles[x][y]], x * cellWidth, y * cellHeight +
              shiftY, Graphics.TOP | Graphics.LEFT);
          drawnCount++;
        }
      }
    }
  }


  /**
   * Draws items and the player row by row from the top, so lower rows cover higher ones. Goals
   * animate through five frames. Items the player can hit wobble sideways by -2..0 pixels
   * according to (animTick + x + y) % 4, and tile 17 cycles a diagonal frame. Items stand raised
   * by their cell's lift.
   */
  public static void drawCells(Graphics graphics, int frameTick)
  {
    int count = 0;
    allVisibleFlag = true;
    graphics.setClip(0, 0, screenWidth, screenHeight);
    for (int y = 0; y < 8; y++)
    {
      int x;
      int tileCol;
      int tileRow;
      int shift;
      int cellY = (y + 1) * cellHeight + shiftY - imageTileHeight - 1;
      for (x = 0; x < 8; x++)
      {
        int cellX = x * cellWidth + shiftX + 1;
        byte type = cellTypes[x][y];
        shift = 0;
        byte lift = getLiftAt(x, y);
        
        if (type == 19)
        {
          if (allVisibleFlag || cellVisible[x][y] == 1)
          {
            animPhase = (animPhase + 1) % 5;
            drawTileClipped(graphics, cellX + iconX, cellY - lift - 0, 1, 5, 0,
                animPhase, targetSheet);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            count++;
          }
        }
        else if (cellVisible[x][y] == 1
            && type > 0 && type < 18)
        {
          if (wobbles(type, x, y))
          {
            shift = (animTick + x + y) % 4;
            if (shift > 2)
            {
              shift = 4 - shift;
            }
            shift = shift - 2;
          }
          
          if (type == 17)
          {
            tileRow = spinPhase;
            tileCol = spinPhase;
            spinPhase = (spinPhase + 1) % 4;
          }
          else
          {
            tileCol = (type - 1) % 4;
            tileRow = ((type - 1) - tileCol) / 4;
          }
            
          drawTileClipped(graphics, cellX + boardOffsetX + shift, 
                          cellY - lift, 4, 4, tileRow, tileCol, cellSheet);
          count++;
        }
      }
      // the player is drawn with its row so that lower rows cover it
      try
      {
        // While the player steps onto a goal, it is drawn with the goal's row.
        if (targetRow >= 0 && targetRow < 8 && targetCol >= 0 && targetCol < 8 && cellTypes[targetCol][targetRow] == 19)
        {
          if (y == targetRow)
          {
            drawPlayer(graphics);
          }
          graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        else
        {
          if (y == boardRow)
          {
            drawPlayer(graphics);
          }
          graphics.setClip(0, 0, screenWidth, screenHeight);
        }
      }
      catch (Exception E)
      {
      }
    }
  }


  /**
   * Draws the marked cells and then clears the marks, so the next frame repaints only what gets
   * marked again.
   */
  public static void drawAll(Graphics graphics, int frame)
  {
    drawBackground(graphics);
    drawCells(graphics, frame);
    clearVisible();
  }
  
  /**
   * Terrain at a cell, or 0 outside the board.
   */
  public static byte getCellSafe(int col, int row)
  {
    if (col >= 8 || col < 0 || row < 0 || row >= 8)
    {
      return 0;
    }
    return cellTiles[col][row];
  }


  /**
   * Layer of a terrain cell: 3 and 4 are raised.
   */
  public static byte getLayer(byte cell)
  {
    if (cell == 3 || cell == 4) return 1;
    return 0;
  }


  public static byte getLift(byte cell)
  {
    return liftTable[cell];
  }


  public static byte getLayerAt(int col, int row)
  {
    if (col >= 8 || col < 0 || row < 0 || row >= 8)
      return 0;
    return getLayer(getCellSafe(col, row));
  }


  public static byte getLiftAt(int col, int row)
  {
    if (col >= 8 || col < 0 || row < 0 || row >= 8)
      return 0;
    return getLift(getCellSafe(col, row));
  }


  /**
   * Whether the player may step from one cell to a neighbour. Leaving the board, staying in place,
   * and entering terrain 5, 6 or 11 are refused. From raised ground onto a layer-change cell, the
   * move must point opposite to that cell's direction; off a layer-change cell onto raised ground,
   * it must point along it. Otherwise both cells must be on the same layer. From raised ground
   * onto cell 8 moving left: (8 - 7 + 2) % 4 = 3, so the move is allowed.
   */
  public static boolean canMove(int toCol, int toRow, int fromCol, int fromRow)
  {
    byte fromCell = getCellSafe(fromCol, fromRow);
    byte toCell = getCellSafe(toCol, toRow);
    byte fromKind = getLayerAt(fromCol, fromRow);
    byte toKind = getLayerAt(toCol, toRow);
    int dir = 0;

    if (fromCol < toCol)
    {
      dir = 1;
    }
    else if (fromCol > toCol)
    {
      dir = 3;
    }
    else if (fromRow < toRow)
    {
      dir = 2;
    }
    else dir = 0;

    if (toCol == fromCol && toRow == fromRow) return false;
    if (toCol >= 8 || toCol < 0 || toRow < 0 || toRow >= 8) return false;
    if (toCell == 5 || toCell == 6) return false;
    if (toCell == 11) return false;
    if (fromKind == 1 && isSwitchCell(toCol, toRow))
    {
      if (((toCell - 7) + 2) % 4 == dir) return true;
      else return false;
    }
    if (toKind == 1 && isSwitchCell(fromCol, fromRow))
    {
      if (fromCell - 7 == dir) return true;
      else return false;
    }
    if (fromKind == toKind) return true;
    return false;
  }


  public static byte getItemAt(int col, int row)
  {
    if (col >= 8 || col < 0 || row < 0 || row >= 8)
      return 0;
    return cellTypes[col][row];
  }


  /**
   * Takes an item (1..17) and marks its cell for repaint.
   */
  public static void collectCell(int col, int row)
  {
    if (cellTypes[col][row] > 0 && cellTypes[col][row] < 18)
    {
      levelScore += 1;
      cellTypes[col][row] = 0;
      markCell(col, row);
      return;
    }
  }


  /**
   * Items to collect in the current level.
   */
  public static int getTargetCount()
  {
    if (packMode)
    {
      return levelData[2 + levelIndexCurrent];
    }
    return targetCounts[levelIndexCurrent];
  }


  public static boolean isGoal(int col, int row)
  {
    if (col >= 8 || col < 0 || row < 0 || row >= 8) return false;
    if (cellTypes[col][row] == 19)
      return true;
    return false;
  }


  public static boolean isSwitch(int cell)
  {
    if (cell == 7 || cell == 9 || cell == 8 || cell == 10) return true;
    return false;
  }


  public static boolean isSwitchCell(int col, int row)
  {
    if (col >= 8 || col < 0 || row < 0 || row >= 8) return false;
    return isSwitch(cellTiles[col][row]);
  }

  /**
   * Loads a built-in board from resource 18 + level: the first 64 bytes are terrain and the next
   * 64 items, at col + row * 8. For a pack, the same 128 bytes come from levelData starting at 2 +
   * count + level * 128, and out-of-range levels use level 0; the resource read still provides the
   * buffer.
   */
  public void loadLevelFile(int level)
  {    
    byte[] data = this.readResourceBytes(18 + level, ".dat");
    
    if (packMode && levelData != null) 
    {
      byte count = levelData[0];
      if (level < 0 || level >= count)
      {
        level = 0;
      }
      for (int i = 0; i < 128; i++)
      {
        data[i] = levelData[2 + count + level * 128 + i]; 
      }
    }

    for (int i = 0; i < 8; i++)
    {
      for (int j = 0; j < 8; j++)
      {
        cellTiles[i][j] = data[i + j * 8];
        cellTypes[i][j] = data[i + j * 8 + 64];
      }
    }
  }

  public static int getTargetOf(int index)
  {
    if (packMode)
    {
      return getPackTarget(index);
    }
    return targetCounts[index];
  }


  /**
   * True when every built-in level's best score equals its target.
   */
  public static boolean isSolvedAll()
  {
    for (int i = 0; i < 36; i++)
    {
      if (progressBytes[i] != targetCounts[i]) return false;
    }
    return true;
  }


  public static void resetProgressData()
  {
    for (int i = 0; i < 36; i++)
    {
      progressBytes[i] = 0;
    }
    
    for (int i = 0; i < 9; i++)
    {
      packScores[i] = 0;
    }
  }


  public static int totalTargets()
  {
    int total = 0;
    for (int i = 0; i < 36; i++)
    {
      total += targetCounts[i];
    }
    return total;
  }


  public static int totalScore()
  {
    int total = 0;
    for (int i = 0; i < 36; i++)
    {
      total += progressBytes[i];
    }
    return total;
  }


  /**
   * True when every built-in level has a score.
   */
  public static boolean allCompleted()
  {
    for (int i = 0; i < 36; i++)
    {
      if (progressBytes[i] == 0) return false;
    }
    return true;
  }


  /**
   * Level group: the pack's byte 1, or 2..5 by built-in page.
   */
  public static int getLevelGroup()
  {
    if (packMode)
    {
      return levelData[1];
    }
    
    if (levelIndexCurrent < 9) return 2;
    if (levelIndexCurrent < 18) return 3;
    if (levelIndexCurrent < 27) return 4;
    if (levelIndexCurrent < 36) return 5;
    return 2;
  }


  /**
   * Page total of best scores or of targets. In pack mode it sums all nine pack scores, whatever
   * the page or flag.
   */
  public static int sumGroup(int group, boolean useTargets)
  {
    int total = 0;
    
    if (packMode)
    {
      for (int i = 0; i < 9; i++)
      {
        total += packScores[i];
      }
    }
    else
    {
      for (int i = (group * 9); i < ((group + 1) * 9); i++)
      {
        if (useTargets) total += getTargetOf(i);
        else total += progressBytes[i];  
      }
    }
    
    return total;
  }


  private static void tickAnim()
  {
    animTick++;
    if (animTick >= 4)
    {
      animTick = 0;
    }
  }

  /**
   * Items that match the player's colour, and tile 17, wobble.
   */
  private static boolean wobbles(int tile, int col, int row)
  {
    if (tile == 17) return true;
    if (currentColor == getGroupOf(tile)
       || currentColor == 4)
    {
      return true;
    }
    return false;
  }


  /**
   * Advances the item animation and marks animated cells for repaint: goals together with the cell
   * above, and tile 17 and hittable items together with the cell to the right, since the wobble
   * crosses into it.
   */
  public static void updateAnimation()
  {
    tickAnim();

    animCounter = (animCounter + 1) % 8;
    spinPhase = animCounter / 2;

    for (int x = 0; x < 8; x++)
    {
      for (int y = 0; y < 8; y++)
      {
        byte type = cellTypes[x][y];
        if (type == 0) continue;
        if (type == 19)
        {
          markCell(x, y);
          markCell(x, y - 1);
          continue;
        }
        if (type == 17)
        {
          markCell(x + 1, y);
          markCell(x, y);
          continue;
        }
        if (type > 0 && type < 18
            && (currentColor == 4
                || currentColor == ((type - 1) / 4)))
        {
          markCell(x + 1, y);
          markCell(x, y);
        }
      }
    }
  }

  /**
   * Marks a cell for repaint. An occupied cell also marks the cell above, and an occupied cell
   * below is marked too, so drawings that overlap vertically are redrawn together. Cells already
   * marked stop the recursion.
   */
  public static void markCell(int col, int row)
  {
    if (col < 0) return;
    if (col >= 8) return;
    if (row < 0) return;
    if (row >= 8) return;
    if (cellVisible[col][row] != 0) return;
    cellVisible[col][row] = 1;
    
    if (cellTypes[col][row] != 0) markCell(col, row - 1);
    if (row < 7 && cellTypes[col][row + 1] != 0) markCell(col, row + 1);
  }

  public static void fillAllVisible()
  {
    for (int i = 0; i < 8; i++)
    {
      for (int j = 0; j < 8; j++)
      {
        cellVisible[i][j] = 1;
      }
    }
  }

  /**
   * Does nothing before loadResources allocates the grid.
   */
  public static void clearVisible()
  {
    if (cellVisible != null)
    {
      for (int i = 0; i < 8; i++)
      {
        for (int j = 0; j < 8; j++)
        {
          cellVisible[i][j] = 0;
        }
      }
    }
  }


  /**
   * Returns null when the resource is missing or the lookup throws.
   */
  public InputStream getResource(String resource)
  {
    InputStream i = null;
    try
    {
      i = getClass().getResourceAsStream(resource);
    }
    catch (Exception e)
    {
      BaseCanvas.str_DebugString = "ERROR: GetResourceStream();";
    }
    return i;
  }
}
