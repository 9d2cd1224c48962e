/*
 * Draws a heads-up strip in the rectangle given by GameEngine.hudX, hudY, hudWidth and hudHeight,
 * made of four colour bands, a bottom bar image and animated sprite cells chosen by mode. setMode
 * loads the images through the engine cast to BaseScreen and picks a palette. paint draws from
 * that static state, advanceFrame steps the animation counter, and hide turns drawing off and
 * drops the images. Every field is static, so all instances share this state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class HudPanel {
    /**
     * Filled by the constructor in quarter steps of hudHeight; for example, a hudHeight of 40
     * gives 40, 30, 20, 10, 0.
     */
    public static int[] barHeights = { 0, 0, 0, 0, 0 };
    public static int[] barColors = { 0, 0, 0, 0 };
    public static boolean hudHidden = false;
    public static boolean active = false;
    public static int mode = -1;
    public static int frame = 0;
    public static Image[] sprites;
    public static GameEngine engine;
    /**
     * Eight groups of four RGB colours; loadPalette copies one group into barColors.
     */
    public static final int[] palette = { 2454711, 3247318, 5678558, 8107486,
                        407891, 1396579, 2319220, 3438208,
                        15116452, 15973286, 16634285, 16769979,
                        4142933, 5587305, 7164029, 8282510,
                        13004734, 14448059, 15499702, 16160453,
                        2309981, 2643306, 3173753, 3701894,
                        13396374, 15822206, 16743539, 16748927,
                        5832788, 7996236, 9898302, 11604290
                      };

    public HudPanel(GameEngine gameEngine) {
       barHeights[0] = GameEngine.hudHeight;
       barHeights[1] = GameEngine.hudHeight * 3 / 4;
       barHeights[2] = GameEngine.hudHeight * 2 / 4;
       barHeights[3] = GameEngine.hudHeight * 1 / 4;
       barHeights[4] = 0;

       sprites = new Image[10];
       engine = gameEngine;
    }

    /**
     * sprites[0] is the bottom bar in every mode. Modes 0, 3, 6 and 7 add two more images and pick
     * palette 0 or 1, while other modes keep palette 0 and load only the bar.
     */
    public void setMode(int _mode) {         // Initialise HUD for specifed type of screen
     int spritePos = 0;
     loadPalette(0);

     active = true;
     frame = 0;
     sprites[spritePos++] = ((BaseScreen)engine).loadImage(71);
     mode = _mode;

    switch(mode) {
    case 0:
    case 3:
       sprites[spritePos++] = ((BaseScreen)engine).loadImage(65);
       sprites[spritePos++] = ((BaseScreen)engine).loadImage(86);

       if (_mode == 0)
    	   loadPalette(0);
       else
    	   loadPalette(1);
       break;
        
    case 6:
    case 7:
    	sprites[spritePos++] = ((BaseScreen)engine).loadImage(87);
        sprites[spritePos++] = ((BaseScreen)engine).loadImage(86);

        if (_mode == 7)
            loadPalette(0);
        else
            loadPalette(1);

       break;
    default:
       break;
  }
 }

 public void paint(Graphics g) {
    if (!active)
       return;
    
    // Each band is a quarter of hudHeight plus one pixel, so integer rounding leaves no gap
    // between bands.
    g.setClip(GameEngine.hudX, GameEngine.hudY, GameEngine.hudWidth, GameEngine.hudHeight);

    for(int i = 0; i < 4; i++) {
        g.setColor(barColors[i]);
        g.fillRect(GameEngine.hudX, GameEngine.hudY + i * GameEngine.hudHeight / 4, GameEngine.hudWidth, GameEngine.hudHeight/4 + 1);
    }

    g.drawImage(sprites[0], 0, GameEngine.hudY + GameEngine.hudHeight, Graphics.BOTTOM|Graphics.LEFT);      // the bottom bar

    int fr = 0;
    // Modes 0 and 7 cycle through rows 1 to 3 of the 9-row strip, changing every 4 frames. Other
    // modes compute frame2 from 7 to 46, stepping every two frames: values up to 10 show row 6 for
    // 8 of every 80 frames, and the rest alternate between rows 7 and 8.
    if (mode == 0 || mode == 7) {
        fr = 1 + frame/4 % 3;  // cycle through 3 frames
    } else {
        int frame2 = frame/2 % 40 + 7;
        if (frame2 > 10) {
            fr = (7 + frame2 % 2);
        } else fr = 6;
    }
    BaseScreen.drawSpriteClipped(g,
            GameEngine.hudX + GameEngine.hudWidth/4 - 5,
            GameEngine.hudY + GameEngine.hudHeight - sprites[0].getHeight()-10,
            1, 9, 0, fr, sprites[2]);
    
    switch(mode) {
    case 0:
    case 3:
    	for(int i = 0; i < 4; i++) {
            int offsetX = i * (GameEngine.hudWidth / 2) / 4;
            // Each of the four hoppers runs a 30-frame cycle, offset 10 frames from the next.
            // Height is 5j - 0.4j² in integer math: j = 6 gives 15, and j = 13 goes negative and
            // is clamped, so each hopper is airborne for frames 1 to 12.
            int jump = (frame + i*10) % 30;

            // parabolic hop height
            jump = (5 * 100 * jump - 4 * 10*jump*jump)/100;
            if (jump < 0) jump = 0;

            BaseScreen.drawSpriteClipped(g,
                GameEngine.hudX + GameEngine.hudWidth/2 + offsetX,
                GameEngine.hudY + GameEngine.hudHeight - sprites[0].getHeight()-jump-4,
                1, 4, 0, i, sprites[1]);
          }
        break;
    case 6:
    case 7:
        // sprites[1] is read as a 3-row sheet here, using row 0 for mode 6 and row 2 for mode 7.
        int row = (mode == 6) ? 0 : 2;
        int yOffset = -10;

        BaseScreen.drawSpriteClipped(g,
                  GameEngine.hudX + GameEngine.hudWidth/2,
                  GameEngine.hudY + GameEngine.hudHeight - sprites[1].getHeight()/3 + yOffset,
                  1, 3, 0, row, sprites[1]);
    	break;
    default:
        break;
   }
 }
 public void advanceFrame() {
    frame++;
 }
 /**
  * paint draws nothing until setMode runs again, which also reloads the images.
  */
 public void hide() {
    active = false;
    // release the sprite images
    for (int i = 0; i < sprites.length; i++) {
        sprites[i] = null;
    }
 }

 public void loadPalette(int paletteNum) {
     // Levels come in blocks of 9, and each block owns two groups. Example: level 10 gives base 2,
     // so palette 1 picks group 3, which is entries 12 to 15.
     int nBasePalette = (GameEngine.currentLevel / 9) * 2;
     int nPaletteEntries = (nBasePalette + paletteNum) * 4;
     barColors[0] = palette[nPaletteEntries];
     barColors[1] = palette[nPaletteEntries + 1];
     barColors[2] = palette[nPaletteEntries + 2];
     barColors[3] = palette[nPaletteEntries + 3];
 }
}
