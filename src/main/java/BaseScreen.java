/*
 * Tracks ten logical game keys, loads packed resources and strings, wraps text and draws clipped
 * sprite cells for a full-screen Nokia canvas. keyPressed and keyReleased latch per-slot events
 * under a lock on this object. updateKeys, called once per frame, turns those latches into
 * just-pressed, held, released and auto-repeating fired flags. Resources are found through the
 * dataPacks index read by loadIndex, which maps each section to a pack file, offset and size.
 * loadImage, loadSection and readSection share the byteData buffer and the loadedPack record of
 * which pack it holds, and init must run loadIndex before anything reads dataPacks.
 */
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

////////////////////////////////////////////////////////////////////////////////////////////////////

////////B.A.S.E  S.C.R.E.E.N//////////////////////////////////////////////////////////////////////////////
// This is our most-base canvas-derived class
// General Helper Functions
// This class knows what keys have been pressed and what 'frames' have been ticked.
////////////////////////////////////////////////////////////////////////////////////////////////////
abstract class BaseScreen extends FullCanvas  {
   public static int frameWidth, frameHeight;
   public static int width2, height2;
   /**
    * Right and bottom screen bounds that clipToScreen uses to limit the clip rectangle.
    */
   public static int maxX, maxY;
   public static Random random = new Random();
   /**
    * Ten logical key slots shared by all these arrays: 0 up, 1 right, 2 down, 3 left, 4 the -5 key
    * and digits 1 and 5, 5 the -6 key, 6 the -7 key, 7 to 9 digits 3, 7 and 0. The Event arrays
    * are written by the key callbacks, and setKeyState derives the others once per frame.
    */
   public static boolean[] keyPressEvent = new boolean[10];
   public static boolean[] keyJustPressed = new boolean[10];
   public static boolean[] keyHeld = new boolean[10];
   public static boolean[] keyReleaseEvent = new boolean[10];
   public static boolean[] keyJustReleased = new boolean[10];
   public static boolean[] keyArmed = new boolean[10];
   public static boolean[] keyFired = new boolean[10];
   /**
    * Frames counted since the key was pressed or last repeated; this count drives the auto-repeat
    * in setKeyState.
    */
   public static int[] nKey_ArmedHoldCount = new int[10];
   /**
    * Digit of the last pressed key, or -1 after any release or after a key outside the digit
    * range.
    */
   public static int numPressed;
   public static int nLastRawCodePressed = 0;             // the last key code pressed
   public static String inputText = null;
   public static String[] stringStore = null;
   public static boolean s_somethingPressed = false;
   public static boolean isKeyHeld = false;                  // is a key currently being held down?
   public static byte[] byteData;
   /**
    * Pack number whose bytes sit in byteData, or -1 when none; it is checked so the same pack file
    * is not read again.
    */
   public static int loadedPack;
   private static RecordStore recordStore = null;
   public static String debugString = null;
   public static boolean verticalGameAction = false;

   //text
   public static Vector loadedText = new Vector();
   /**
    * Index of the first visible line of loadedText; showText resets it to 0.
    */
   public static int scrollY;

   //Fonts
   public static Font fnt_titleText = null;
   public static Font primaryFont;

   // loading sprites:
   public static short[] dataPacks;
   /**
    * Byte length of each pack file, indexed by pack number. dataPacks holds three shorts per
    * section (pack, offset, size), and a section whose size equals its pack's size is the whole
    * file.
    */
   public static final short[] packSizes = {
   		4698, 5947, 2988, 2478, 4608, 9100, 6565, 559, 3804, 4259};

   //CONSTRUCTOR
   public BaseScreen() {
   }
   public void init() {
      numPressed = -1;
      loadIndex();
      // 9100 is the largest packSizes entry, so any whole pack fits in the shared buffer.
      byteData = new byte[9100];
      // -1 marks the buffer as empty, which forces the first load to read from file.
      loadedPack = -1;
      // Needs loadIndex to have run first, since readStrings finds section 89 through
      // dataPacks.
      stringStore = readStrings(89);
   }
   ////////////////////////////////////////////////////////////////////////////////////////////////////
   // FRAME UPDATE KEY FUNCTIONS
   ////////////////////////////////////////////////////////////////////////////////////////////////////
   private void setKeyState(int nKey) {
      // Turns this frame's latched events for one slot into state flags. keyFired fires once on
      // the press, again after 6 held frames, then every 3 frames: a press on frame 0 fires on
      // frames 0, 6, 9, 12 and so on until release.
      if (keyPressEvent[nKey]) {
         keyJustPressed[nKey] = true;
         keyHeld[nKey] = true;
         s_somethingPressed = true;
      } else {
         keyJustPressed[nKey] = false;
      }

      // A release in the same frame as a press still leaves keyJustPressed set, so the tap fires
      // once below even though keyHeld ends false.
      if (keyReleaseEvent[nKey]) {
         keyJustReleased[nKey] = true;
         keyHeld[nKey] = false;
      } else {
         keyJustReleased[nKey] = false;
      }

      if (keyHeld[nKey]) {
         nKey_ArmedHoldCount[nKey]++;  // How long has it been held down for?
         isKeyHeld = true;

         // Unarmed means the key is still waiting out the first 6-frame delay; armed means it is
         // repeating every 3 frames.
         if (!keyArmed[nKey]) {
            if (nKey_ArmedHoldCount[nKey] >= 6) {
               keyFired[nKey] = true; // fire this!
               nKey_ArmedHoldCount[nKey] = 0;
               keyArmed[nKey] = true;
            } else {
               keyFired[nKey] = false;
            }
         } else {
            // already armed
            if (nKey_ArmedHoldCount[nKey] >= 3) {
               keyFired[nKey] = true; // fire this for HELD repeateds
               nKey_ArmedHoldCount[nKey] = 0;
            } else {
               keyFired[nKey] = false;
            }
         }
      } else {
         keyFired[nKey] = false; // key is no longer being held down!
         nKey_ArmedHoldCount[nKey] = 0;
         keyArmed[nKey] = false; // reset timers
      }

      // keyJustPressed is supposed to be triggered once and ONLY once.
      if (keyJustPressed[nKey]) {
         // This runs after the hold logic, so a fresh press always fires and restarts the delay,
         // whatever the counter decided.
         keyFired[nKey] = true;
         nKey_ArmedHoldCount[nKey] = 0;
         keyArmed[nKey] = false;
      }

      // Events are consumed here, so each press or release is seen by one frame only.
      keyPressEvent[nKey] = false;
      keyReleaseEvent[nKey] = false;
   }
   /**
    * Wipes every flag and the counter for one slot, so a key held across a screen change neither
    * fires nor repeats afterwards.
    */
   public void clearKeyStates(int nKey) {
      keyPressEvent[nKey] = false;
      keyReleaseEvent[nKey] = false;
      keyJustPressed[nKey] = false;
      keyHeld[nKey] = false;
      keyJustReleased[nKey] = false;
      keyFired[nKey] = false;
      keyArmed[nKey] = false;   // clear whether or not this key is armed
      nKey_ArmedHoldCount[nKey] = 0;
   }
   public void resetAllKeyFunctions() {
      for (int i = 0; i < 10; i++) {
         clearKeyStates(i);
      }
   }
   /**
    * Call once per frame before reading any key flags. Both summary flags are cleared and then
    * rebuilt by setKeyState. The lock matches the one in keyPressed and keyReleased, so no event
    * is latched partway through the update.
    */
   protected void updateKeys() {
      s_somethingPressed = false;
      isKeyHeld = false;

      synchronized(this) {
         for (int i = 0; i < 10; ++i) {
            setKeyState(i);
         }
      }
   }
   /**
    * True on a fresh press or a repeat of slot 4 (the -5 key, digits 1 and 5) or slot 5 (the -6
    * key).
    */
   public static boolean isConfirmFired() {
      return keyFired[5] || keyFired[4];
   }
   /**
    * Only the first frame of slot 6 (the -7 key) counts; holding the key does not repeat.
    */
   public static boolean isBackPressed() {
      return keyJustPressed[6];
   }
   /**
    * Runs on the event thread and latches events rather than changing key state; updateKeys
    * applies them on the next frame. Codes with no case here go to getGameAction, so direction
    * keys other than the digits still reach slots 0 to 3.
    */
   public void keyPressed(int key) {

      synchronized(this) {
         nLastRawCodePressed = key;
         numPressed = -1;
         if (key >= '0' && key <= ':')    // digit keys also report their number
            numPressed = key - '0';

         // Digits 1 and 5 share slot 4 with the -5 key, so any of them counts as confirm.
         switch (key)
         {
         case -7: {
            keyPressEvent[0x06] = true;
            break;
         }
         case -6: {
            keyPressEvent[0x05] = true;
            break;
         }
         case -5: {
            keyPressEvent[0x04] = true;
            break;
         }

         // numbers
         case '0': {
        	keyPressEvent[0x09] = true;
            break;
         }
         case '1': {
        	keyPressEvent[0x04] = true;
            break;
         }
         case '2': {
        	keyPressEvent[0x00] = true;
            break;
         }
         case '3': {
        	keyPressEvent[0x07] = true;
            break;
         }
         case '4': {
            keyPressEvent[0x03] = true;
            break;
         }
         case '5': {
            keyPressEvent[0x04] = true;
            break;
         }
         case '6': {
            keyPressEvent[0x01] = true;
            break;
         }
         case '7': {
            keyPressEvent[0x08] = true;
            break;
         }
         case '8': {
            keyPressEvent[0x02] = true;
            break;
         }

         default:
            // Set only for up and down game actions and cleared for any other key reaching this
            // branch; the keys with cases above leave it unchanged.
            verticalGameAction = false;
            int action = 0;
            // getGameAction can throw for an unmapped code; action then stays 0, which matches no
            // case.
            try {
               action = getGameAction(key);
            } catch (Exception e) {
               // ignore keys without a game action
            }
            switch (action) {
            case Canvas.UP:
               verticalGameAction = true;
               keyPressEvent[0x00] = true;
               break;
            case Canvas.LEFT:
               keyPressEvent[0x03] = true;
               break;
            case Canvas.RIGHT:
               keyPressEvent[0x01] = true;
               break;
            case Canvas.DOWN:
               verticalGameAction = true;
               keyPressEvent[0x02] = true;
               break;
            default:
               break;
            }
         }
      }
   }
   /**
    * Maps each code to the same slot as keyPressed, so a release clears the held flag that its
    * press set; nLastRawCodePressed and verticalGameAction are left alone.
    */
   public void keyReleased(int key) {
      synchronized(this) {
      numPressed = -1;

      switch (key) {
         case -7: {
            keyReleaseEvent[0x06] = true;
            break;
         }
         case -6: {
            keyReleaseEvent[0x05] = true;
            break;
         }
         case -5: {
            keyReleaseEvent[0x04] = true;
            break;
         }
         case '1': {
        	keyReleaseEvent[0x04] = true;
            break;
         }
         case '0': {
        	keyReleaseEvent[0x09] = true;
            break;
         }
         case '2': {
        	keyReleaseEvent[0x00] = true;
            break;
         }
         case '3': {
        	keyReleaseEvent[0x07] = true;
            break;
         }
         case '4': {
            keyReleaseEvent[0x03] = true;
            break;
         }
         case '5': {
            keyReleaseEvent[0x04] = true;
            break;
         }
         case '6': {
            keyReleaseEvent[0x01] = true;
            break;
         }
         case '7': {
            keyReleaseEvent[0x08] = true;
            break;
         }
         case '8': {
            keyReleaseEvent[0x02] = true;
            break;
         }
         default:
            int action = 0;
            try {
               action = getGameAction(key);
            } catch (Exception e) {
               // ignore keys without a game action
            }
            switch (action) {
            case Canvas.UP:
               keyReleaseEvent[0x00] = true;
               break;
            case Canvas.LEFT:
               keyReleaseEvent[0x03] = true;
               break;
            case Canvas.RIGHT:
               keyReleaseEvent[0x01] = true;
               break;
            case Canvas.DOWN:
               keyReleaseEvent[0x02] = true;
               break;
            default:
               break;
            }
         }
      }
   }

   /**
    * Fakes a release on every slot, so the next updateKeys drops all held keys and sets
    * keyJustReleased for each.
    */
   public void releaseAllKeys() {
       for (int i = 0; i < 10; ++i) {
           keyPressEvent[i] = false;
           keyReleaseEvent[i] = true;
       }
   }
   
   /**
    * Section layout is a big-endian int count followed by that many modified-UTF-8 strings, the
    * format written by DataOutputStream. Any exception is printed and whatever was built is
    * returned, so the result may be null or end in null entries.
    */
   public String[] readStrings(int nPack)
   {
      String[] lineArray = null;

      try
      {
         // read the string bytes from the pack
         byte[] by = readSection(nPack, ".utf");

         ByteArrayInputStream is = new ByteArrayInputStream(by);
         DataInputStream dis = new DataInputStream(is);

         int nStringsToRead = dis.readInt();
         int i = 0;

         if (i > 999) {
	         System.out.println("BAD RESOURCE FILE (" + nPack + "), nStringsToRead = " + nStringsToRead);
	         }
         lineArray = new String[nStringsToRead];

         String sz;
         while ((i < nStringsToRead) && (sz = dis.readUTF()) != null) {
			lineArray[i++] = sz;
		}
         
         dis.close();
         is.close();
      }
      catch(IOException ioe)  {
         System.out.println("IO during ReadUTFStrings: " + ioe.toString());
      }
      catch(Exception e)  {
          System.out.println("Exception during ReadUTFStrings: " + e.toString());
      }
      return (lineArray);
   }
   public void showTextLines(int nPack, int wrapWidth)  {
      showTextResource(nPack, wrapWidth, true);
   }
   /**
    * With addNewLines each string becomes its own paragraph for wrapText; without it the strings
    * are joined into one run that wraps freely.
    */
   public void showTextResource(int nPack, int wrapWidth, boolean addNewLines)  {
     String[] lines = readStrings(nPack);

     StringBuffer text = new StringBuffer();

     for (int k = 0; k < lines.length; ++k) {
        if (addNewLines) {
           text.append(lines[k] + "\n");   // add a newline to each directly
        } else {
           text.append(lines[k]);          // otherwise just append as is
        }
     }
     showText(text.toString(), wrapWidth);
  }
  public static void clearLines() {
    if (loadedText != null) {
        loadedText.removeAllElements();
    }
 }
 /**
  * Replaces the shared loadedText with the wrapped message and scrolls back to the top line.
  */
 public void showText(String message, int wrapWidth) {
    clearLines();
    scrollY = 0;                        // top line
    wrapText(message, wrapWidth);
 }
   /**
    * Splits text into lines no wider than wrap pixels in primaryFont and appends them to
    * loadedText. A '\r' is dropped, a '\n' ends a line (an empty line is stored as a single space)
    * and leading spaces are skipped. Width is measured only once the line already holds 6
    * characters, so very short lines never break. Exceptions are swallowed, so an unset
    * primaryFont leaves the text only partly added.
    */
   public void wrapText(String text, int wrap) {
      StringBuffer line = new StringBuffer();
      int stringLength = text.length();
      int lineLength = 0;
      char ch;

      char[] chM = text.toCharArray();

      try {
         for (int i = 0; i < stringLength; i++) {
            ch = chM[i];

            if (ch != '\r') {             // remove any of these
				if (ch == '\n')         // new line
                  {
                     // add it to the array of lines
                     if (line.length() > 0) {
                        loadedText.addElement(line.toString());
                        line = new StringBuffer(); // blank string for next loop
                     } else {
                        // add a space
                        loadedText.addElement(new String(" "));
                     }
                  } else {

                  lineLength = line.length();

                  //discard initial spaces
                  if (lineLength != 0 || ch != ' ') {
                     line.append(ch);

                     // once the line has some length, check its width
                     if (lineLength >= 6) {

                        String item = line.toString();

                        if (primaryFont.stringWidth(item) >= wrap) { // if string length at or above max width

                           // Example: once "hello wo" reaches the width, the last space is at
                           // index 5, so "hello" is stored. delete(0, 5) then leaves " wo", and
                           // its space is kept because the line is no longer empty.
                           int endChar = item.lastIndexOf(' ');    // try to find a space
                           // endChar must be above 0; a space at index 0 cannot split, so it falls back
                           // to a hyphen.
                           if (endChar > 0) { // found a space, safe to chop at that point
                              loadedText.addElement(item.substring(0, endChar));
                           } else {      // no space found, must chop at end
                              // With no usable space, the last character is held back and the rest
                              // is stored with a hyphen; that character then starts the next line.
                              endChar = item.length() - 1;
                              loadedText.addElement(item.substring(0, endChar) + '-');
                           }
                           line.delete(0, endChar); // delete truncated part
                        }
                     }
                  }
               }
			  }
         }

         // ADD ANY REMAINING TEXT INTO THE ARRAY
         if (line.length() > 0) {
            loadedText.addElement(line.toString());
         }
      } catch (Exception e) {
         // ignore
      }
   }

   /**
    * Index entries come in threes, so image n reads dataPacks[3n] to dataPacks[3n+2]. A section
    * that fills its whole pack is loaded as /pakN.png. Otherwise the pack's .dat file is read into
    * byteData once, and the image is decoded from the slice at its offset. Failures are printed
    * and null is returned.
    */
   public Image loadImage(int nImage){
      Image img = null;

      //sprites
      int nData = nImage * 3;
      short nPack = dataPacks[nData];
      short nPos = dataPacks[nData + 1];
      short nSize = dataPacks[nData + 2];

      int packSize = packSizes[nPack];
      String szFileName;
      try
      {
         if(packSizes[nPack] == nSize)  // if the pack is entirely this sprite
         {
            szFileName = "/pak" + nPack + ".png";
            img = Image.createImage(szFileName);
         }
         else
         {
            if(loadedPack != nPack) // load in the section if not already done so
            {
               szFileName = "/pak" + nPack + ".dat";

               loadedPack = nPack;
               InputStream is = getClass().getResourceAsStream(szFileName);
               DataInputStream dis = new DataInputStream(is);
               try {
               // The whole pack is read at once, so later images from the same pack need no file
               // access.
               dis.readFully(byteData,0,packSize);
               } catch(Exception e){}
               try
               {
                  dis.close();
               }
               catch(Exception e)  {}
            }
            img = Image.createImage(byteData,nPos, nSize);
         }
      }
      catch(Exception e)  {
         System.out.println("LoadImage( " + nImage + " ) exception");
         System.out.println(e.toString());
         e.printStackTrace();
      }

      return(img);
   }
   /**
    * Returns a fresh copy of one section, so the caller keeps its bytes after byteData is reloaded
    * with another pack; loadSection runs first so the buffer holds the section's pack.
    */
   public byte[] readSection(int section, String extension){
      int nPos = dataPacks[section * 3 + 1];
      int nSize = dataPacks[section * 3 + 2];

      byte[] section_byteData = new byte[nSize];

      this.loadSection(section, extension);

      System.arraycopy(byteData, nPos, section_byteData, 0, nSize);

      return(section_byteData);
   }
   /**
    * Draws cell (cellX, cellY) of a sheet split into spriteWidthCount by
    * spriteHeightCount cells, clipping to the current clip before setting it.
    */
   public static void drawSprite(Graphics g, int posX, int posY, int spriteWidthCount, int spriteHeightCount,
                                 int cellX, int cellY, Image inImage)
   {
      //we need to see how big each sprite is
      int spriteWidth = (inImage.getWidth() / spriteWidthCount);
      int spriteHeight = (inImage.getHeight() / spriteHeightCount);
      int newX = posX;
      int newWidth = spriteWidth;

      // Negative positions shrink the drawn area by the amount that is off-screen. Example: a
      // 16-pixel cell at posX -4 becomes a 12-pixel clip starting at 0.
      if(posX < 0){
         newWidth = spriteWidth + posX;
         newX = 0;
      }

      int newY = posY;
      int newHeight = spriteHeight;

      if(posY < 0){
         newHeight = spriteHeight + posY;
         newY = 0;
      }

      // The rectangle is then intersected with the existing clip, first on the left and right,
      // then on the top and bottom.
      int val = g.getClipX();
      if (newX < val){
         newWidth = newWidth - (val - newX);
         newX = val;
      }

      val = (newX + newWidth)- (g.getClipX() + g.getClipWidth());
      if(val > 0){
         // Trims the overrun, so the cell ends at the clip edge.
         newWidth = newWidth - val;
      }

      val = g.getClipY();
      if (newY < val){
         newHeight = newHeight - (val - newY);
         newY = val;
      }

      val = (newY + newHeight)- (g.getClipY() + g.getClipHeight());
      if(val > 0){
         newHeight = newHeight - val;
      }

      // A cell entirely outside the clip draws nothing and leaves the clip unchanged; otherwise
      // the clip is left narrowed to the cell.
      if((newWidth > 0) && (newHeight > 0)){
         // Example: a 64x32 sheet with 4 columns and 2 rows has 16x16 cells, so cell (2, 1) draws
         // the sheet at posX - 32, posY - 16 and only that cell shows through the clip.
         g.setClip(newX, newY, newWidth, newHeight);
         // shift the image so the chosen frame lands at posX, posY
         g.drawImage(inImage, posX - (cellX * spriteWidth), posY - (cellY * spriteHeight), Graphics.TOP|Graphics.LEFT);
      }
   }
   /**
    * Like drawSprite but sets the clip directly and then limits it to the screen; cellX picks the
    * column and cellY the row. It leaves the clip changed afterwards.
    */
   public static void drawSpriteClipped(Graphics g, int x, int y, int cellCount, int rowCount,  int cellX, int cellY, Image image) 
   {
      // Cell size is the sheet size divided by the cell counts. Unlike drawSprite, the earlier
      // clip is ignored and only the screen bounds limit the new one.
      int originalWidth = image.getWidth() / cellCount;
      int originalHeight = image.getHeight() / rowCount;
      int newX = x;
      int newWidth = originalWidth;

      if(x < 0){
          newWidth = originalWidth + x;
          newX = 0;
       }

       int newY = y;
       int newHeight = originalHeight;

       if(y < 0){
          newHeight = originalHeight + y;
          newY = 0;
       }

       g.setClip(newX, newY, newWidth, newHeight);
      clipToScreen(g);
      g.drawImage(image, x - (cellX * originalWidth), y - (cellY * originalHeight), Graphics.TOP|Graphics.LEFT);
   }
   /**
    * Shrinks the current clip to the screen area from 0,0 to maxX,maxY. Example: a clip at x -5
    * with width 20 becomes x 0 with width 15, and if maxX is 100 and the clip ends at 110, its
    * width drops by 10.
    */
   public static void clipToScreen(Graphics g) 
   {
      int clipX = g.getClipX(), clipY = g.getClipY();
      int clipW = g.getClipWidth(), clipH = g.getClipHeight();

      if (clipX < 0)
      {
         clipW += clipX;
         clipX = 0;
      }

      if (clipY < 0)
      {
         clipH += clipY;
         clipY = 0;
      }

    if (clipX + clipW > maxX) clipW -= ((clipX + clipW) - maxX); // clip any over the right edge
    if (clipY + clipH > maxY) clipH -= ((clipY + clipH) - maxY); // clip any over the bottom edge
    g.setClip(clipX, clipY, clipW, clipH);                     // set clipping
   }

   /**
    * Makes byteData hold the pack that contains the section. A section as large as its pack is
    * stored in its own file named with the given extension; any other section lives in the pack's
    * .dat file. Nothing is read when loadedPack already matches. Errors go to debugString and the
    * console and are followed by a 5-second pause, and loadedPack is updated at the end whatever
    * the outcome.
    */
   public void loadSection(int section, String extension) {
      short nPack = dataPacks[section * 3 + 0];
      int packSize = packSizes[nPack];
      int nSize = dataPacks[section * 3 + 2];

      String szFileName;
      if (packSizes[nPack] == nSize) {// desired file is top level resource
         szFileName = "/pak" + nPack + extension;
      } else {                // desired file is a section withing a larger resource file
         szFileName = "/pak" + nPack + ".dat";
      }

      try{
      if(loadedPack != nPack)
      {
         // load from the stream
         InputStream is = getClass().getResourceAsStream(szFileName);
         DataInputStream dis = new DataInputStream(is);
         try {
         dis.readFully(byteData,0,packSize);
         } catch(Exception e) {
            debugString += "<E> readFully() falied! nSection=" + nPack + ", " + e.toString() + "</E>";
         }

         dis.close();
      }
      } catch(Exception e)
      {

    	  debugString += "<E>" + e.toString() + "</E>";

         System.out.println("some sort of exception 2 in loading the data " + section);
         System.out.println(e.toString());
         e.printStackTrace();
 
         try {
            Thread.sleep(5000);
         } catch(Exception e2) {}
  }

      loadedPack = nPack;
  }

   /**
    * Returns a value from 0 to max-1. It draws inputValue % (max + 1), rerolls a zero, then
    * subtracts one. Example: max 3 gives 1 to 3 before the subtraction, so 0 to 2. After nine zero
    * draws, the tenth attempt returns 0 outright.
    */
   public static int randomInt(int max)
   {
      int nSafetyValve = 0;
      int nVal = 0;

      while((nVal == 0) && (nSafetyValve < 10))
      {
         int inputValue = random.nextInt();
         if(inputValue < 0)
            inputValue = -inputValue;

         nVal = (inputValue % (max + 1));

         nSafetyValve++;

         if(nSafetyValve == 10) return 0;
      }
      nVal = nVal - 1;
      return(nVal);
   }

   /**
    * /info.dat holds an int section count, then three shorts per section: pack number, offset in
    * the pack and size. Errors are swallowed, which leaves dataPacks null or partly filled. The
    * stream is closed in its own try, so a null stream does not throw out of the method.
    */
   public void loadIndex()  // reads the pack section table from /info.dat
   {
      // open file from inside the jar
      InputStream is = null;
      try
      {
         is = getClass().getResourceAsStream("/info.dat");
         DataInputStream dis = new DataInputStream(is);

         int nTotalSections = dis.readInt();
         dataPacks = new short[nTotalSections * 3];

         for(int i=0; i<(nTotalSections*3); i++)
            dataPacks[i] = dis.readShort();
      }
      catch(Exception e) {}
      try { is.close(); } catch(Exception e) {}

   }

}
