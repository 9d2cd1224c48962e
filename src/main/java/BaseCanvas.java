import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

abstract class BaseCanvas extends FullCanvas {

	public static int screenWidth;

	public static int screenHeight;
	
	public static int viewportX;

	public static int viewportY;

	public static int clipRightLimit;

	public static int clipBottomLimit;

	public static Random random = new Random();

	// Digit of the last number key pressed, -1 if no number key was pressed
	public static int last_digit;

	// KEY STUFF:
	// Key slots: 0 up, 1 right, 2 down, 3 left, 4 fire, 5 left soft,
	// 6 right soft, 7 key 3, 8 key 7, 9 key 0
	// =========================================================================
	public static boolean keyPressed[] = new boolean[10];
	public static boolean keyReleased[] = new boolean[10];
	public static boolean keyJustPressed[] = new boolean[10];
	public static boolean keyHeld[] = new boolean[10];
	public static boolean keyReleasedState[] = new boolean[10];
	public static boolean keyPressedState[] = new boolean[10];
	public static boolean keyArmed[] = new boolean[10];
	public static int repeatCount[] = new int[10];
	public static int lastKeyCode = 0;

	public static String outputString = null;

	public static String[] stringStore;

	// Set when any key was pressed in the last update
	public static boolean isAnyKeyPressed = false;

	// Set when any key is held in the last update
	public static boolean isAnyKeyHeld = false;

	// === Resource Stuff ===============================================
	// Sections and the space we reserved for them in the data section
	public static final short nSectionSizes[] = { 
		(short) 4698, // 0
		(short) 5947, // 1
		(short) 3636, // 2
		(short) 2478, // 3
		(short) 4608, // 4
		(short) 9100, // 5
		(short) 6565, // 6
		(short) 3804, // 7
		(short) 4333  // 8
	};

	// Buffers used to read resources
	public static byte nDataBuffer[];

	// Section currently loaded
	public static int nLoadedSection;

	private static RecordStore recDebugStore = null;

	// Lines of the debug message
	public static String str_tokens[];

	// Number of debug lines shown
	public static int nDebugTokensIndex = 0;

	public static int nDebugTimeout;

	public static String str_DebugString = null;

	// Set when the last key was mapped through the up or down game action
	public static boolean verticalGameAction = false;

	// Section, offset and size of each resource
	public static short resources[];

	// All the text
	public static Vector vText = new Vector();

	// Page up/down - scroll offset of the text in pixels
	public static int scrollY;

	public static Font titleFont = null;

	public static Font menuFont;

	public void initCanvasObjects() {

		last_digit = -1;

		// Setup resource offsets.
		loadIndex();

		// for reading in pictures
		nDataBuffer = new byte[9100];

		// Force loading of another file
		nLoadedSection = -1;

		// Read the string table
		stringStore = readStrings(79);

		// Set all the debug text to null
		str_tokens = new String[20];

	}

	// setup each key's addistional state values
	private void updateKey(int iKeyNumber) {

		// SET TRUE IF PRSSED
		if (keyPressedState[iKeyNumber]) {

			keyJustPressed[iKeyNumber] = true;
			keyHeld[iKeyNumber] = true;
			isAnyKeyPressed = true;

		} else {

			keyJustPressed[iKeyNumber] = false;

		}

		// SET TRUE IF RELEASED
		if (keyReleasedState[iKeyNumber]) {
			keyReleased[iKeyNumber] = true;
			keyHeld[iKeyNumber] = false;
		} else {
			keyReleased[iKeyNumber] = false;
		}

		// IF IS really PRESSED
		if (keyHeld[iKeyNumber]) {
			repeatCount[iKeyNumber]++;

			isAnyKeyHeld = true;

			// IF the first repeat has not run yet
			if (!keyArmed[iKeyNumber]) {

				// IF reached wait tic of 6
				if (repeatCount[iKeyNumber] >= 6) {

					keyPressed[iKeyNumber] = true;
					repeatCount[iKeyNumber] = 0;

					// keyPress has run once since press
					keyArmed[iKeyNumber] = true;

				} else {

					keyPressed[iKeyNumber] = false;
				}

			} else { // first repeat has run

				// IF reached wait tic of 3
				if (repeatCount[iKeyNumber] >= 3) {

					keyPressed[iKeyNumber] = true;
					repeatCount[iKeyNumber] = 0;

				} else {

					keyPressed[iKeyNumber] = false;
				}

			}

		} else { // key is not held so set things to default or zero

			keyPressed[iKeyNumber] = false;
			repeatCount[iKeyNumber] = 0;
			keyArmed[iKeyNumber] = false;
		}

		// A fresh press fires once right away
		if (keyJustPressed[iKeyNumber]) { // pressed

			keyPressed[iKeyNumber] = true;
			repeatCount[iKeyNumber] = 0;
			keyArmed[iKeyNumber] = false;
		}

		// Events arriving between updates are consumed here, so each press or release is seen by
		// exactly one update.
		keyPressedState[iKeyNumber] = false;
		keyReleasedState[iKeyNumber] = false;
	}

	public void clearKey(int iKeyNumber) {

		keyPressedState[iKeyNumber] = false;
		keyReleasedState[iKeyNumber] = false;
		keyJustPressed[iKeyNumber] = false;
		keyHeld[iKeyNumber] = false;
		keyReleased[iKeyNumber] = false;
		keyPressed[iKeyNumber] = false;
		keyArmed[iKeyNumber] = false;
		repeatCount[iKeyNumber] = 0;

	}

	public void ClearKeys() {

		for (int i = 0; i < 10; i++) {
			clearKey(i);
		}

	}

	protected void updateKeys() {

		// These two flags are rebuilt from scratch every update. updateKey only ever sets them to
		// true.
		isAnyKeyPressed = false;
		isAnyKeyHeld = false;

		// Key callbacks lock the same monitor, so no event is lost or half-applied while the
		// pending states are being read and cleared.
		synchronized (this) {
			for (int i = 0; i < 10; i++)
				updateKey(i);
		}
	}

	public static boolean isConfirmTriggered() {
		// Fire or the left soft key both count as confirm, on the first frame of a press and on
		// each auto-repeat.
		if ((keyPressed[4] || keyPressed[5]))
			return true;
		else
			return false;
	}

	public static boolean isBackPressed() {
		// This is true only on the update in which the right soft key was first pressed, not for
		// as long as it stays down.
		if (keyJustPressed[6])
			return true;
		else
			return false;
	}

	public void keyPressed(int keyCode) {

		synchronized (this) {
			int action = 0;
			lastKeyCode = keyCode;
			last_digit = -1;

			// Digit keys
			if (keyCode >= Canvas.KEY_NUM0 && keyCode <= 58) {

				last_digit = keyCode - Canvas.KEY_NUM0;
			}

			switch (keyCode) {

			case -7:
				keyPressedState[6] = true;
				break;

			case -6:
				keyPressedState[5] = true;
				break;

			case -5:
				keyPressedState[4] = true;
				break;

			case Canvas.KEY_NUM0:
				keyPressedState[9] = true;
				break;

			// Keys 1 and 5 share slot 4 with the fire key, so any of the three confirms.
			case Canvas.KEY_NUM1:
				keyPressedState[4] = true;
				break;

			case Canvas.KEY_NUM2:
				keyPressedState[0] = true;
				break;

			case Canvas.KEY_NUM3:
				keyPressedState[7] = true;
				break;

			case Canvas.KEY_NUM4:
				keyPressedState[3] = true;
				break;

			case Canvas.KEY_NUM5:
				keyPressedState[4] = true;
				break;

			case Canvas.KEY_NUM6:
				keyPressedState[1] = true;
				break;

			case Canvas.KEY_NUM7:
				keyPressedState[8] = true;
				break;

			case Canvas.KEY_NUM8:
				keyPressedState[2] = true;
				break;

			// Keys not listed above fall back to the game action mapping. Only UP and DOWN set
			// verticalGameAction, and it is cleared first so it reflects only this key.
			default:
				verticalGameAction = false;
				// If getGameAction throws, action stays 0, which matches none of the cases, and
				// the key is ignored.
				try {
					action = this.getGameAction(keyCode);
				} catch (Exception e) {
				}

				switch (action) {
				case Canvas.UP:
					verticalGameAction = true;
					keyPressedState[0] = true;
					break;

				case Canvas.LEFT:
					keyPressedState[3] = true;
					break;

				case Canvas.RIGHT:
					keyPressedState[1] = true;
					break;

				case Canvas.DOWN:
					verticalGameAction = true;
					keyPressedState[2] = true;
					break;

				default:
					break;
				}
				break;
			}
		}
	}

	public void markAllKeysAsReleased() {

		// This only queues releases. The next updateKeys call clears the held states and repeat
		// counters.
		for (int i = 0; i < 10; i++) {
			keyPressedState[i] = false;
			keyReleasedState[i] = true;
		}

	}

	public void keyReleased(int keyCode) {

		int action = 0;

		synchronized (this) {
			last_digit = -1;

			switch (keyCode) {

			case -7:
				keyReleasedState[6] = true;
				break;

			case -6:
				keyReleasedState[5] = true;
				break;

			case -5:
				keyReleasedState[4] = true;
				break;

			case Canvas.KEY_NUM0:
				keyReleasedState[9] = true;
				break;

			case Canvas.KEY_NUM1:
				keyReleasedState[4] = true;
				break;

			case Canvas.KEY_NUM2:
				keyReleasedState[0] = true;
				break;

			case Canvas.KEY_NUM3:
				keyReleasedState[7] = true;
				break;

			case Canvas.KEY_NUM4:
				keyReleasedState[3] = true;
				break;

			case Canvas.KEY_NUM5:
				keyReleasedState[4] = true;
				break;

			case Canvas.KEY_NUM6:
				keyReleasedState[1] = true;
				break;

			case Canvas.KEY_NUM7:
				keyReleasedState[8] = true;
				break;

			case Canvas.KEY_NUM8:
				keyReleasedState[2] = true;
				break;

			default:
				try {
					action = this.getGameAction(keyCode);
				} catch (Exception e) {
				}

				switch (action) {
				case Canvas.UP:
					keyReleasedState[0] = true;
					break;

				case Canvas.LEFT:
					keyReleasedState[3] = true;
					break;

				case Canvas.RIGHT:
					keyReleasedState[1] = true;
					break;

				case Canvas.DOWN:
					keyReleasedState[2] = true;
					break;

				default:
					break;
				}
				break;
			}
		}

	}

	public String[] readStrings(int resourceId) {

		String[] result = null;

		String line;

		try {

			byte[] data = readResourceBytes(resourceId, ".utf");
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);
			// The stream starts with a 4-byte string count, followed by that many modified-UTF-8
			// strings.
			int nStringsToRead = dis.readInt();
			int i = 0;

			// Error checking
			if (i > 999) {
				System.out.println("BAD RESOURCE FILE (" + resourceId + "), nStringsToRead = " + nStringsToRead);
			}

			result = new String[nStringsToRead];

			// Read the strings one by one
			while (i < nStringsToRead) {

				line = dis.readUTF();

				if (line == null)
					break;

				result[i] = line;
				i++;
				line = null;
			}
			dis.close();
			bis.close();

		} catch (IOException e) {

			System.out.println("IO during ReadUTFStrings: " + e.toString());

		} catch (Exception e) {
			System.out.println("Exception during ReadUTFStrings: " + e.toString());
		}
		// On any read error the result is null or a partly filled array. Callers such as showText
		// index into it directly.
		return result;
	}

	// **********************************************************
	// Text Processing
	// **********************************************************

	public void showTextResource(int nResourceID, int nLength) {
		showText(nResourceID, nLength, true);
	}

	public void showText(int nResourceID, int nLength, boolean bIncludeNewLines) {
		StringBuffer sb = new StringBuffer();

		String[] TextLines = readStrings(nResourceID);
		for (int i = 0; i < TextLines.length; i++) {
			if (bIncludeNewLines)
				sb.append(TextLines[i] + "\n");
			else
				sb.append(TextLines[i]);
		}

		setText(sb.toString(), nLength);
	}

	public static void clearText() {
		if (vText != null)
			vText.removeAllElements();
	}

	public void setText(String sText, int nLength) {
		clearText();

		// Reset page
		scrollY = 0;

		wrapText(sText, nLength);
	}

	public void wrapText(String text, int length) {
		int iChar;
		StringBuffer line = new StringBuffer();
		String wLine = null;
		int len = text.length();
		char[] wText = text.toCharArray();

		try {

			// Try to max out the length of each line of text.
			// This is complicated because Strings can at times be
			// a bit wider than we might expect, and char widths may be
			// different.
			for (iChar = 0; iChar < len; iChar++) {
				// Skip carriage returns.
				if (wText[iChar] == 13) {
					continue;
				}

				// This section adds extra lines when we get to a \n
				if (wText[iChar] == 10) {
					if (line.length() > 0) {
						vText.addElement(line.toString());
						line = new StringBuffer();
					} else {
						// An empty line produces a single space so that blank lines still take up
						// a row.
						vText.addElement(new String(" "));
					}
					continue;
				}

				// Remove leading spaces
				int currentLen = line.length();
				if (currentLen == 0 && wText[iChar] == 32) {
					continue;
				}

				// This character is OK to use.
				line.append(wText[iChar]);

				// The width is not measured until the line holds at least 7 characters, which
				// skips font calls for short lines.
				if (currentLen < 6) {
					continue;
				}

				// Are we past the max length of this line?
				wLine = line.toString();

				if (menuFont.stringWidth(wLine) >= length) {

					// The line breaks at its last space. The space itself stays at the start of
					// the remainder and is not dropped by the leading-space check.
					int endChar = wLine.lastIndexOf(' ');
					if (endChar > 0) {
						vText.addElement(wLine.substring(0, endChar));
					} else {
						// Couldn't find a space, cut off the buffer where the part and a hyphen fit.
						endChar = line.length() - 1;
						while (endChar > 1 && menuFont.stringWidth(wLine.substring(0, endChar) + "-") >= length) {
							endChar--;
						}
						vText.addElement(wLine.substring(0, endChar) + "-");
					}
					line.delete(0, endChar);
				}
			}
			if (line.length() > 0) {
				vText.addElement(line.toString());
			}
		} catch (Exception e) {

		}

		line = null;
	}

	// **********************************************************
	// Resource Processing
	// **********************************************************

	/*
	 * Load a PNG, given its resource ID
	 */
	public Image loadImage(int iResource) {
		Image resultImage = null;

		int nSection = 0;

		int nOffset = 0;

		int nSize = 0;

		short nSizeReq = 0;

		// Get Section number, offset and size for this resource
		nSection = resources[iResource * 3];
		nOffset = resources[iResource * 3 + 1];
		nSize = resources[iResource * 3 + 2];
		nSizeReq = nSectionSizes[nSection];

		try {

			// Take a shortcut if this resource is a whole section
			if (nSectionSizes[nSection] == nSize) {
				resultImage = Image.createImage("/pak" + nSection + ".png");
			} else {

				// Only reload if we don't already have this section
				if (nLoadedSection != nSection) {

					// open the section file
					String resName = "/pak" + nSection + ".dat";
					nLoadedSection = nSection;

					InputStream is = this.getClass().getResourceAsStream(resName);
					DataInputStream in = new DataInputStream(is);

					try {
						// Transfer the whole thing into the data buffer.
						in.readFully(nDataBuffer, 0, nSizeReq);
					} catch (Exception ee) {
					}

					try {
						in.close();
					} catch (Exception ee) {
					}
				}

				// Now we can load the resource from the data buffer.
				resultImage = Image.createImage(nDataBuffer, nOffset, nSize);
			}
		} catch (Exception e) {
			System.out.println("LoadImage( " + iResource + " ) exception");
			System.out.println(e.toString());
			e.printStackTrace();
		}

		return resultImage;

	}

	/*
	 * Read all of the bytes for a resource, given its ID
	 */
	public byte[] readResourceBytes(int resourceId, String extension) {
		byte[] result = null;
		int size = 0;
		int offset = 0;

		offset = resources[resourceId * 3 + 1];
		size = resources[resourceId * 3 + 2];

		// Allocate the storage
		result = new byte[size];

		// Open the archive
		loadSection(resourceId, extension);

		// The resource is copied out of the shared buffer, so the returned array stays valid after
		// another section is loaded.
		System.arraycopy(nDataBuffer, offset, result, 0, size);

		return result;
	}

	/*
	 * Draw a tile.
	 */
	public static void drawTile(Graphics g, int x, int y, int cellCount, int rowCount, int cellX, int cellY,
			Image img) {
		int width = img.getWidth() / cellCount;
		int height = img.getHeight() / rowCount;
		int lclip = x;
		int lwidth = width;
		int rclip = y;
		int rheight = height;

		// A negative x shrinks the visible width by the same amount. Example: with width 16 and x
		// -4, 12 pixels remain, starting at 0.
		if (x < 0) {
			lwidth = width + x;
			lclip = 0;
		}
		if (y < 0) {
			rheight = height + y;
			rclip = 0;
		}
		int currentrowwidth = lwidth;
		int currentlowX = lclip;
		// Bound the clip against the current clip.
		if (currentlowX < g.getClipX()) {
			currentrowwidth -= g.getClipX() - currentlowX;
			currentlowX = g.getClipX();
		}
		// The right and bottom overshoot are cut at the clip. Example: with a clip of 0..100
		// wide, a tile at x 90 and 20 wide becomes 10 wide.
		int currentrighttoofar = currentlowX + currentrowwidth - (g.getClipX() + g.getClipWidth());
		if (currentrighttoofar > 0) {
			currentrowwidth -= currentrighttoofar;
		}
		int currentColumnheight = rheight;
		int currentlowY = rclip;
		if (currentlowY < g.getClipY()) {
			currentColumnheight -= g.getClipY() - currentlowY;
			currentlowY = g.getClipY();
		}
		int currentbottomtoofar = currentlowY + currentColumnheight - (g.getClipY() + g.getClipHeight());
		if (currentbottomtoofar > 0) {
			currentColumnheight -= currentbottomtoofar;
		}

		// If the clip is empty, don't go through with this..
		if (currentrowwidth <= 0 || currentColumnheight <= 0) {
			return;
		}

		g.setClip(currentlowX, currentlowY, currentrowwidth, currentColumnheight);
		// The whole strip is drawn, offset so that cell (cellX, cellY) lands at x, y. The clip
		// hides the other cells.
		g.drawImage(img, x - (cellX * width), y - (cellY * height), Graphics.TOP | Graphics.LEFT);
	}

	public static void drawTileClipped(Graphics g, int x, int y, int cellCount, int rowCount, int cellX, int cellY,
			Image img) {
		int width = img.getWidth() / cellCount;
		int height = img.getHeight() / rowCount;
		int lclip = x;
		int lwidth = width;
		int rclip = y;
		int rheight = height;
		if (x < 0) {
			lwidth = width + x;
			lclip = 0;
		}
		if (y < 0) {
			rheight = height + y;
			rclip = 0;
		}
		g.setClip(lclip, rclip, lwidth, rheight);
		ClampClip(g);
		g.drawImage(img, x - (cellX * width), y - (cellY * height), Graphics.TOP | Graphics.LEFT);
	}

	// takes a graphics object and insures that the cliping are is inside the
	// screen area
	public static void ClampClip(Graphics g) {
		int x = g.getClipX();
		int y = g.getClipY();
		int width = g.getClipWidth();
		int height = g.getClipHeight();
		if (x < 0) {
			width += x;
			x = 0;
		}
		if (y < 0) {
			height += y;
			y = 0;
		}
		// The clip is bounded by clipRightLimit and clipBottomLimit, which must be set before any
		// clamped draw.
		if (x + width > clipRightLimit) {
			width -= (x + width - clipRightLimit);
		}
		if (y + height > clipBottomLimit) {
			height -= (y + height - clipBottomLimit);
		}
		g.setClip(x, y, width, height);
	}

	/*
	 * Reads a specific section in to the buffer for resource manipulation
	 */
	public void loadSection(int resourceId, String extension) {
		// Get section, section size and resource size
		int section = resources[resourceId * 3 + 0];
		int sectionSize = nSectionSizes[section];
		short resourceSize = resources[resourceId * 3 + 2];

		String resName = null;

		// A resource that fills its whole section has its own file
		if (nSectionSizes[section] == resourceSize) {
			resName = "/pak" + section + extension;
		} else {
			resName = "/pak" + section + ".dat";
		}

		try {

			// This assumes that you will only ask for one resource at a time.
			if (nLoadedSection != section) {
				InputStream is = this.getClass().getResourceAsStream(resName);
				DataInputStream in = new DataInputStream(is);

				try {
					// Transfer the whole thing into the data buffer.
					in.readFully(nDataBuffer, 0, sectionSize);

				} catch (Exception ee) {
					str_DebugString = (str_DebugString == null ? "" : str_DebugString) + "<E> readFully() falied! nSection=" + section + ", " + ee.toString() + "</E>";
				}

				in.close();

			}

		} catch (Exception e) {
			str_DebugString = (str_DebugString == null ? "" : str_DebugString) + "<E>" + e.toString() + "</E>";
			System.out.println("some sort of exception 2 in loading the data " + resourceId);
			System.out.println(e.toString());
			e.printStackTrace();
			try {
				// Pause for five seconds
				Thread.sleep(5000);
			} catch (Exception ee) {
			}

		}

		// The section is recorded as loaded even if opening or reading it failed.
		nLoadedSection = section;
	}

	// reads short signed shorts, MSB first
	public void readShorts(int resourceId, short[] shortStorage) {
		int i;
		int size = 0;
		int offset = 0;

		loadSection(resourceId, ".dat");

		// Get Size & Offset for this resource
		size = resources[resourceId * 3 + 2];
		offset = resources[resourceId * 3 + 1];

		for (i = 0; i < size / 2; i++) {
			// Each pair of bytes is a big-endian signed short: the high byte keeps its sign and
			// the low byte is masked to 0..255. Example: bytes 0xFF, 0x38 give 0xFF38, which is
			// -200. An odd trailing byte is ignored, and shortStorage must hold at least size / 2
			// entries.
			shortStorage[i] = (short) ((nDataBuffer[offset + (i * 2)] << 8) | (nDataBuffer[offset + (i * 2) + 1] & 0xFF));
		}
	}

	// Prints text with a shadow on the given graphics object
	private void drawShadowText(Graphics g, int x, int y, String text) {
		g.setColor(0, 0, 0);
		g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
		g.setColor(255, 255, 255);
		g.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
	}

	// displays the debug string, with each line 1 screen width of the Phone
	public void drawDebug(Graphics g, Font f) {
		final int debugtime = 99;
		int debugwidth = screenWidth - 12;

		int yPosition = 0, halfstring = 0;
		int height = 0;

		try {
			if (f != null) {

				// Set the debug drawing font
				g.setFont(f);
				yPosition = 0;

				// Global height for all strings, so it can "scroll"
				height = f.getHeight();

				// Has a new message arrived?
				if (str_DebugString != null) {
					// Split the message into lines that fit the width
					nDebugTokensIndex = 0;
					halfstring = 0;
					// Each wrapped line is up to about 12 pixels narrower than the screen. At most
					// 19 lines are split off, and the remainder goes into slot 19, the last of 20.
					while (f.stringWidth(str_DebugString) > debugwidth && nDebugTokensIndex < 19) {
						// The loop stops at the first prefix that is at least as wide as
						// debugwidth, so each line ends one character past the fit.
						while (f.substringWidth(str_DebugString, 0, halfstring) < debugwidth) {
							halfstring++;
						}

						// We should now have the +1 char that is too far to the right
						str_tokens[nDebugTokensIndex] = new String(str_DebugString.substring(0, halfstring));
						nDebugTokensIndex++;

						str_DebugString = str_DebugString.substring(halfstring, str_DebugString.length());
						halfstring = 0;
					}
					str_tokens[nDebugTokensIndex] = str_DebugString;
					nDebugTokensIndex++;
					str_DebugString = null;
					nDebugTimeout = debugtime;
				}

			} else {
				System.out.println("No font to display debug with");
			}
		} catch (Exception e) {
			// Some kind of badness happened trying to display some text
			System.out.println("display string went bad " + e.toString());
		}

		// reset the clip in case someone screwed with it.
		g.setClip(0, 0, screenWidth, screenHeight);

		for (int i = 0; i < nDebugTokensIndex; i++) {
			drawShadowText(g, screenWidth / 2, 0 + yPosition + (height * i), str_tokens[i]);
		}

		// The countdown is drawn under the last line while the message is visible.
		if (nDebugTokensIndex != 0) {
			drawShadowText(g, screenWidth / 2, 0 + yPosition + (height * nDebugTokensIndex), "" + nDebugTimeout);
		}

		// Decrement the timeout; when it runs out the debug lines are blanked.
		if (nDebugTimeout > 0) {
			nDebugTimeout--;
			if (nDebugTimeout <= 0)
				nDebugTokensIndex = 0;
		}

	}

	public static int randomInt(int range) {
		int n = 0;
		int tries = 0;
		while (n == 0 && tries < 10) {
			n = random.nextInt();
			// Negating Integer.MIN_VALUE leaves it negative, so n % (range + 1) can be negative in
			// that one case.
			if (n < 0)
				n = -n;
			n = n % (range + 1);
			tries++;
			// After ten zero draws the loop gives up and returns 0, which is also a valid result.
			if (tries == 10) { // Just use 0
				return 0;
			}
		}
		// The result ranges from 0 to range-1. A raw value of 0 is redrawn up to ten times, so n
		// is 1..range before the final decrement. Example: with range 4, n % 5 gives 1..4, so the
		// method returns 0..3.
		return n - 1;
	}

	// Loads the resource index
	public void loadIndex() {
		InputStream is = null;
		try {
			is = this.getClass().getResourceAsStream("/info.dat");
			DataInputStream in = new DataInputStream(is);
			int n = in.readInt();
			// Each entry in info.dat is three shorts: section, offset and size. A failed read
			// leaves resources null.
			resources = new short[n * 3];

			// Each resource has a section, offset and size
			for (int i = 0; i < n * 3; i++) {
				resources[i] = in.readShort();
			}
		} catch (Exception ee) {
		}
		try { is.close(); } catch (Exception ee) { }

	}

}
