/*
 * Plays a scripted cutscene. start loads a script of five-short entries (opcode, time, actor,
 * arg1, arg2) through the owner canvas. Each update runs the entries whose time has come, runs the
 * repeating per-actor tracks, steps every active actor and eases the gauge toward its target.
 * executeCommand reads its operands from static fields that advanceTo and playActorAt fill just
 * before calling it. render draws four background bands and the layer-1 actors from the shared
 * images and imageSizes tables. stop clears running, so render and update do nothing until start
 * runs again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class CutscenePlayer {

	GameCanvas owner = null;
	
	public static Image[] images;
	/**
	 * Maps each image slot to the id passed to owner.loadImage; -1 means loadImage leaves that
	 * slot empty, and id 66 is shifted by level group in loadImage.
	 */
	public static final short[] imageIds = {
								-1, -1,-1, 78, -1, -1, -1, -1, 61, 76, 77,
								80, 
								66, 
								66, 
								66,
								66, 
								60,
								-1, -1, -1, -1, 79, -1
								};
	public static int scriptPos = 0;
	public static int opcode, cmdTime, actorIdx, cmdArg1, cmdArg2;
	/**
	 * Per slot, width at slot*2 and frame height at slot*2+1; a zero width makes render draw the
	 * whole image with no frame clipping.
	 */
	public static int[] imageSizes;
	public static int[] slots = new int[] { 0, 0, 0, 0, 0 };
	
	public static int[] bandColors;	//colors of the four horizontal background bands
	public static int mode = 0;
	public static int reserved = 0;
	
	public static int frame; 		//relative frame counter for the current cutscene animation
	public static boolean finished;
	public static boolean running = false;

	public Animator[] actors;	//Animation data for each actor 

	public static int clipX;
	public static int clipY;
	public static int clipW;
	public static int clipH;
	
	
	/**
	 * Frame lists handed to an actor by opcode 8, picked by cmdArg1.
	 */
	public static int[][] actorTables = new int[][] {
		//index 0
		new int [] { 1, 1, 1, 2, 2, 2, 3, 3, 1, 1, 1, 4, 4, 2, 2, 2, 3, 3 },
		//index 1
		new int [] { 7, 7, 8, 8 },
		//index 2
		new int [] { 2, 2, 3, 3 },
		//index 3
		new int [] { 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 4,1 },
		//index 4
		new int [] { 0,1,2 },
		//index 5
		new int [] { 1, 1, 1, 1, 4, 4, 4, 4, 4, 4 },
		//index 6
		new int [] { 6,6,6,6,6,6,4,4,4,4,4,4 },
		//index 7
		new int [] { 4,4,4,4,1,1,1,4,4,4,1,1,1,1,1 },
		
	};
	
	public static int focusActor;
	public static int offsetX, offsetY;
	/**
	 * gauge moves toward targetGauge by gaugeStep each update; while it is positive, render draws
	 * a trail at the focus actor.
	 */
	public static int targetGauge, gaugeStep, gauge;

	public static short[] script; //scripts are defined as ten-bytes entries

	//each entry is made of 5 fields: opcode, time, actor, arg1, arg2

	public static int phase;

	//four background band colors per palette set
	public static final int[] palette = { 0x2574B7, 0x318CD6, 0x56A5DE, 0x7BB5DE,
	                            0x063953, 0x154F63, 0x236374, 0x347680,
	                            0xE6A8A4, 0xF3BBA6, 0xFDD1AD, 0xFFE3BB,
	                            0x3F3755, 0x554169, 0x6D507D, 0x7E618E,
	                            0xC66FBE, 0xDC75BB, 0xEC81B6, 0xF696C5,
	                            0x233F5D, 0x28556A, 0x306D79, 0x387C86,
	                            0xCC6996, 0xF16D7E, 0xFF7C73, 0xFF917F,
	                            0x590054, 0x7A034C, 0x97093E, 0xB11142, };

	public CutscenePlayer(GameCanvas canvas) {
		running = false;
		owner = canvas;
		
		frame = 0;
		bandColors = new int[4];
		// Fixed room for 300 five-short entries, which readShorts fills.
		script = new short[1500];
		
		actors = new Animator[20];
		for (int i = 0; i < 20; i++) {
			actors[i] = new Animator();
		}
		images = new Image[imageIds.length];
		imageSizes = new int[imageIds.length * 2];
		for (int i = 0; i < imageIds.length; i++) {
			images[i] = null;
			imageSizes[i * 2] = 0;
			imageSizes[i * 2 + 1] = 0;
		}
	}

	//Initialize palette colors and cutscene script, init actors then run the first frame
	public void start(int scriptId) {
		try {
			frame = 0;
			finished = false;
			setPalette(0);
			focusActor = 0;
			offsetX = 50;
			offsetY = 50;
			targetGauge = 0;
			gaugeStep = 100;
			gauge = 0;
			for (int j = 0; j < 20; j++) {
				actors[j].active = false;
				actors[j].data = null;
			}
			scriptPos = 0;
			// Script ids 0 and 3 are shifted by BaseCanvas.randomInt(3) before the resource 81
			// plus id is read.
			if (scriptId == 0 || scriptId == 3)
				scriptId += BaseCanvas.randomInt(3);
			owner.readShorts(81 + scriptId, script);
			setViewport(GameCanvas.scrollX, GameCanvas.viewY, GameCanvas.contentWidth, GameCanvas.contentHeight);
			phase = 0;
			// The update below runs with frame -1, so only entries timed -1 or earlier run now;
			// frame is 0 for the next update.
			frame = -1;
			running = true;
			// A failure in this first update is swallowed, so running stays true.
			try {
				update();
			} catch (Exception e) {
			}
		} catch (Exception e) {
			return;
		}
	}
	public void setViewport( int x, int y, int width, int height )
    {
		clipX = x;
		clipY = y;
		clipW = width;
		clipH = height;
		// Screen modes 2 and 3 extend the clip down by bottomMargin, so the bands cover that
		// margin too.
		if(GameCanvas.screenMode == 2 || GameCanvas.screenMode == 3)
		{
			clipH += GameCanvas.bottomMargin;		
		}
    }

	//Process script commands

	public void executeCommand() {
		try {
			// Opcode 0 with arg1 4, 5 or 11 does nothing; any other arg1 resets the actor and
			// loads the image for that slot.
			switch (opcode) {
			case 0:
				if (cmdArg1 == 4) {
				} else if (cmdArg1 == 5) {
				} else if (cmdArg1 == 11) {
					break;
				} else {
					actors[actorIdx].reset(cmdArg1);
					loadImage(cmdArg1);
					return;
				}
				return;
			case 1:
				actors[actorIdx].setPosition(cmdArg1, cmdArg2);
				return;
			case 2:
				actors[actorIdx].setTarget(cmdArg1, cmdArg2);
				return;
			case 4:
				actors[actorIdx].setSpeed(cmdArg1);
				return;
			case 5:
				imageSizes[actorIdx * 2] = cmdArg1;
				imageSizes[actorIdx * 2 + 1] = cmdArg2;
				return;
			case 6:
				// A visible actor switches its image slot to 17 + arg1 instead of changing frame;
				// arg1 2 gives slot 19.
				if (actors[actorIdx].visible) {
					actors[actorIdx].slot = 17 + cmdArg1;
					return;
				}
				actors[actorIdx].setFrame(cmdArg1);
				return;
			case 7:
				actors[actorIdx].setRange(cmdArg1, cmdArg2);
				return;
			case 8:
				if (cmdArg1 == -1) {
					actors[actorIdx].setFrames(null);
					return;
				}
				actors[actorIdx].setFrames(actorTables[cmdArg1]);
				return;
			case 9:
				actors[actorIdx].layer = cmdArg1;
				return;
			case 10:
				actors[actorIdx].setStep(cmdArg1, cmdArg2);
				return;
			case 11:
			default:
				return;
			case 12:
				imageSizes[cmdArg1 * 2] = images[cmdArg1].getWidth();
				// The image is treated as a vertical strip of cmdArg2 frames: a 120-pixel image
				// with arg2 4 gives frames 30 high. An arg2 of 0 throws and is caught below.
				imageSizes[cmdArg1 * 2 + 1] = images[cmdArg1].getHeight() / cmdArg2;
				return;
			case 15:
				// The image height is converted into 1200-unit space through clipH and subtracted
				// from arg2; height 61 with clipH 240 gives 60*1200/240 = 300, so y = arg2 - 300.
				int y = cmdArg2 - ( images[actors[actorIdx].slot].getHeight() - 1 ) * 1200/ clipH;
				actors[actorIdx].setPosition(cmdArg1, y);
				return;
			case 17:
				// The high byte of arg1 picks the band and the low byte times 18 plus arg2 is
				// stored as its color; arg1 0x0203 with arg2 5 sets band 2 to 59.
				int i = cmdArg1 / 256;
				int j = (cmdArg1 & 0xff) * 18 + cmdArg2;
				bandColors[i] = j;
				return;
			case 19:
				focusActor = cmdArg1;
				return;
			case 20:
				offsetX = cmdArg1;
				offsetY = cmdArg2;
				return;
			case 21:
				targetGauge = cmdArg1;
				return;
			case 22:
				gaugeStep = cmdArg1;
				return;
			case 24:
				setPalette(cmdArg1);
				return;
			case 25:
				actors[actorIdx].noShiftX = true;
				return;
			case 26:
				actors[actorIdx].noShiftY = true;
				return;
			}
		} catch (Exception e) {
			// Any failure, such as an out-of-range actor or slot, just skips the command.
			return;
		}
	}

	//Draws the background bands and every visible actor
	public void render(Graphics g) {
		int drawX = 0, drawY = 0;
		
		boolean fullClipSet = false;
		if (!running)
			return;
		
		try {
			g.setClip(clipX, clipY, clipW, clipH );
			// Bands one to three are a fifth of clipH each and the fourth is doubled after its top
			// is computed; clipH 200 gives tops 0, 40, 80, 120 with heights 40, 40, 40, 80.
			int j = clipH / 5;
			for (int k = 0; k < 4; k++) {
				int m = clipY + k * j;
				if (k == 3)
					j *= 2;
				g.setColor(bandColors[k]);
				g.fillRect(clipX, m, clipW, j);
			}
			for (int k = 0; k < 20; k++) {
			
				// Only actors on layer 1 are drawn.
				if(!actors[k].active || actors[k].layer != 1){
					continue;
				}
			
				int sw = imageSizes[actors[k].slot*2];
				int sh = imageSizes[actors[k].slot*2+1];
				// Actor coordinates are in 1200-unit space and scaled to screen pixels;
				// lift/100 lifts the actor vertically.
				drawX = actors[k].currentX * GameCanvas.scaleX / 1200;
				drawY = (actors[k].currentY - actors[k].lift / 100) * GameCanvas.scaleY / 1200;
				// noShiftX and noShiftY decide whether the canvas origin is added to each
				// axis.
				if (!actors[k].noShiftX)
					drawX += GameCanvas.shiftX;
				if (!actors[k].noShiftY)
					drawY += GameCanvas.shiftY;
				if (k == focusActor)
					if (gauge > 0) {
						// offsetX and offsetY are percentages of the frame size, so width 40 with
						// offsetX 50 puts the trail 20 pixels right; gauge is scaled by
						// scaleX/1200 like the actor coordinates.
						int m = drawX;
						int n = drawY;
						m += offsetX * imageSizes[actors[k].slot*2] / 100;
						n += offsetY * imageSizes[actors[k].slot*2+1] / 100;
						
						GameCanvas.drawTrail(g, m + clipX - 4, n + clipY - 3, 1, GameCanvas.scaleX * gauge / 1200);
						fullClipSet = false;
					} else {
						// A non-positive gauge is clamped back to 0.
						gauge = 0;
					}
				if (images[actors[k].slot] == null) {
					continue;
				}
				
				if (sw != 0) {
					int left = actors[k].currentX + clipX;
					int top = drawY;
					int visibleHeight = sh;
					// An actor above the clip top keeps only its visible rows, and the clip starts
					// at the top edge.
					if (top < 0) {
						visibleHeight += top;
						top = 0;
					}
					int visibleWidth = sw;
					int overflow = clipW - (actors[k].currentX + sw);
					if (overflow < 0) {
						visibleWidth += overflow;
					}
					// Setting this narrower clip clears fullClipSet, so the next unclipped image
					// restores the full clip.
					g.setClip(0, top + clipY, clipW, visibleHeight);
					fullClipSet = false;
					// The strip is drawn shifted up by frame*sh so only the current frame lies in
					// the clip; frame 2 with sh 30 lifts it 60 pixels.
					g.drawImage(images[actors[k].slot], drawX + clipX, drawY + clipY - (actors[k].frame * sh), Graphics.TOP|Graphics.LEFT);
					
					
				} else {
					// fullClipSet avoids resetting the full clip before every unclipped image in a row.
					if (!fullClipSet) {
					g.setClip(clipX, clipY, clipW, clipH);
					fullClipSet = true;
					}
					g.drawImage(images[actors[k].slot], drawX + clipX, drawY + clipY, Graphics.TOP|Graphics.LEFT);
				}
				
			}
	
		} catch (Exception e1) {
			// An exception ends drawing for this frame.
			return;
		}
	}
	//Advance the script and all actors by one frame
	
	public void update() {
		try {
			if (!running) {
				return;
			}
			int i = frame;
			
			// Script entries run first, so commands timed at this frame apply before the tracks
			// and actor updates.
			advanceTo(i);
			for (int j = 0; j < 20; j++) {
				if (actors[j].active)
					playActorAt(j, i);
			}
			for (int j = 0; j < 20; j++) {
				if (actors[j].active)
					actors[j].update();
			}

			// With gauge 0, target 250 and step 100, gauge goes 100, 200, 250 over three updates;
			// the second block handles falling the same way.
			if (gauge < targetGauge) {
				gauge += gaugeStep;
				if (gauge > targetGauge) {
					gauge = targetGauge;
				}
			}
	
			if (gauge > targetGauge) {
				gauge -= gaugeStep;
				if (gauge < targetGauge) {
					gauge = targetGauge;
				}
			}

			frame++;
		} catch (Exception e) {}
	}

	//Copy the script entries of one actor into its own track
	public void setActorTrack(int actor, int startTime, int duration, int bounded) {
	
		int count = -1;
		short[] track = null;
		// The first pass only counts matching entries; the second copies them into an array with
		// one extra entry for the terminator. Entries before startTime are skipped, and the scan
		// ends at the first 99 timed at or after startTime.
		for (int pass = 0; pass < 2; pass++) {
			if (pass == 1) {
				track = new short[(count + 1) * 5];
			}
			count = 0;
			int done = 0;
			for (int entry = 0; done == 0; entry++) {
				 int base = entry * 5;
				 int time = script[base + 1];
				 int op = script[base];
				if (time >= startTime) {
					// When bounded, the scan also ends at the first entry at or past startTime +
					// duration; start 100 and duration 50 stop at time 150.
					if (bounded != 0 && time >= startTime + duration) {
						done = 1;
					} else {
						int entryActor = script[base + 2];
						if (entryActor == actor) {
							if (pass == 1) {
								int arg1 = script[base + 3];
								int arg2 = script[base + 4];
								track[count * 5] = (short) op;
								track[count * 5 + 1] = (short) time;
								track[count * 5 + 2] = (short) entryActor;
								track[count * 5 + 3] = (short) arg1;
								track[count * 5 + 4] = (short) arg2;
							}
							count++;
						}
					}
					if (op == 99) {
						done = 1;
					}
				}
			}

		}

		// 0x63 is 99, the terminator that playActorAt stops on.
		track[count * 5] = 0x63;
		track[count * 5 + 1] = 0;
		track[count * 5 + 2] = 0;
		track[count * 5 + 3] = 0;
		track[count * 5 + 4] = 0;
	
		actors[actor].setData(startTime, duration, bounded, track);
	}

	//Run every script entry whose time has come

	public void advanceTo(int i) {
		boolean done = false;
		try {
		
			for (int k = 0; !done; k++) {
				int m = scriptPos * 5;
				opcode = script[m];                              //read first field
				cmdTime = script[m + 1];                    //second field
				actorIdx = script[m + 2];					//third field
				cmdArg1 = script[m + 3];
				cmdArg2 = script[m + 4];
				
				// Entries are consumed in order and the scan stops at the first one later than i,
				// so the script must be sorted by time or later entries are delayed.
				if (i < cmdTime) {
					done = true;
				} else {
					if (opcode == 11) {
						// Opcode 11 builds a repeating track from that actor's entries from
						// cmdTime on, instead of running a command.
						setActorTrack(actorIdx, cmdTime, cmdArg1,
								cmdArg2);
					} else {
						executeCommand();
					}
					scriptPos++;
					// The 99 entry ends the script when its time comes; scriptPos then walks past
					// the end and the array bound ends further calls.
					if (opcode == 99) {
						finished = true;
					}
				}
			}
		} catch (Exception e) {
			return;
		}
	}
	//Run the commands of an actor's repeating track that fall on the given frame
	public void playActorAt(int i, int j) {
		boolean done = false;
		// Runs only after the offset and, when count is nonzero, before offset + stride*count; a
		// zero stride throws and is caught in update.
		if ((actors[i].data != null)
				&& (j > actors[i].offset && (actors[i].count == 0 || j < actors[i].offset
						+ actors[i].stride
						* (actors[i].count)))) {
			// k is the position in the cycle; offset 100, stride 40 and j 145 give k 5, which
			// matches an entry timed 105 but not one timed 125.
			int k = (j - actors[i].offset) % actors[i].stride;
			for (int m = 0; !done; m++) {
				int base = m * 5;
				opcode = actors[i].data[base];
				cmdTime = actors[i].data[base + 1];
				actorIdx = actors[i].data[base + 2];
				cmdArg1 = actors[i].data[base + 3];
				cmdArg2 = actors[i].data[base + 4];
				if (k == (cmdTime - actors[i].offset) % actors[i].stride) {
					executeCommand();
				}
				if (opcode == 99) {
					done = true;
				}
			}

		}
	}
	
	public void stop() {
		finished = true;
		// Images are released only when a cutscene was running; finished is set either way.
		if (running) {
			running = false;
			for (int i = 0; i < images.length; i++) {
				images[i] = null;
			}
		}
	}
	
	public void setPalette(int i) {
		// The level group picks a pair of four-color sets and i picks within it; level 10 with i 1
		// gives (2+1)*4 = 12, the fourth set. The result must stay below eight sets.
		int j = (GameCanvas.levelIndexCurrent / 9 * 2  + i) * 4;
		bandColors[0] = palette[j];
		bandColors[1] = palette[j+1];
		bandColors[2] = palette[j+2];
		bandColors[3] = palette[j+3];
	}
	private void loadImage(int index) 
	{

		//don't overwrite already loaded image
		if (images[index] != null)
		{
			return;
		}
		//load image not possible
		if ( imageIds[index] == -1)
		{
			return;
		}
		try 
		{
			int i = imageIds[index];
		    if (i == 66)
		    {
		    	// Id 66 is shifted by level group; level 20 loads 68.
		    	i += GameCanvas.levelIndexCurrent / 9;
		    }
			// On failure the slot stays null, so render skips it and the next opcode 0 tries
			// again.
			images[index] = owner.loadImage( i );
		} 
		catch (Exception e) {}

	}
}
