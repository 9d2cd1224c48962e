/*
 * Keeps a table of sound entries filled once by the constructor and plays them one at a time
 * through a single shared Player held in static fields. playSound first calls stopGameSound, which
 * either rewinds and restarts the current player when it already holds the requested id or closes
 * it. Otherwise switchSound starts the sound through startSound and playFile and records its id.
 * The constructor must run before any play call, because it sets instance, which playFile
 * registers as listener, and allocates slots. At end of media, playerUpdate replays the sound when
 * looping is set and otherwise closes the player.
 */
import com.siemens.mp.game.Sound;
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.MediaException;
import com.siemens.mp.media.Player;
import com.siemens.mp.media.PlayerListener;

import java.io.InputStream;

class SoundManager implements PlayerListener
{
	/**
	 * Kept in 1 to 5 by setVolume; playTone turns it into a percentage, so 4 becomes 4*100/5 = 80.
	 */
	private static int volume = 4;
	public static boolean pending=false;
	public static int loadedCount = 0;
	private static boolean enabled = true;
	public static SoundManager instance;

	public static int getVolume()
	{
	    return volume;
	}
	public static void setVolume(int newVolume)
	{
	   // Out-of-range values such as 0 or 6 are ignored and the previous volume is kept.
	   if( newVolume > 0 && newVolume <= 5 )
	      volume = newVolume;
	}

	public static boolean isEnabled()
	{
	    return enabled;
	};
	public static void setEnabled( boolean enable )
	{
		enabled = enable;
	}

	public static void toggleEnabled()
	{
		enabled =! enabled;
	}

	public static void applyVolume( Player player, int volume )
	{
	}

	public SoundManager()
	{
		instance = this;
  		// initSlots has to come first, since loadSound stores each entry into slots.
  		initSlots();

		loadSounds();

	}

	public void loadSounds()
	{
		try
		{
			String file = "";
			int fileFmt = 3;
			String fileExt = ".amr";

			// Ids 0 to 12 fill all 13 slots, each with type 1, which playFile maps to MIDI.
			loadSound( 0, 1, "/happy.mid" );
			loadSound( 1, 1, "/sad4.mid" );
			loadSound( 2, 1, "/stuck.mid" );
			loadSound( 3, 1, "/uhoh.mid" );
			loadSound( 4, 1, "/eat01.mid" );
			loadSound( 5, 1, "/eat02.mid" );
			loadSound( 6, 1, "/eat03.mid" );
			loadSound( 7, 1, "/eat04.mid" );
			loadSound( 8, 1, "/eat05.mid" );
			loadSound( 9, 1, "/eat06.mid" );
			loadSound( 10, 1, "/eat07.mid" );
			loadSound( 11, 1, "/eat08.mid" );
			loadSound( 12, 1, "/swallow_last.mid" );
		}
		catch(Exception e)
		{
			System.out.println("Exception loading sounds");
			System.out.println(e.toString());
		}
	}

	public void playerUpdate( Player p, String event, Object ev_data )
	{

		if( event == PlayerListener.END_OF_MEDIA )
		{
			// Reads the static looping flag that playSound sets, so only a sound started with loop
			// true is replayed here.
			if( instance.looping )
			{
				instance.replayCurrent();

			}
			else
			{

				releasePlayer();
			}
		}
	}

    /**
     * Only one player exists at a time: playFile overwrites this field and every stop path closes
     * the old player first.
     */
    public static Player currentPlayer = null;
	public static int currentSoundId = -1;
	public static int queuedSoundId = -1;



  	public static boolean looping = false;

	public static Label [] slots = null;

	public void initSlots()
	{
  		// Sized for ids 0 to 12; a higher id in loadSound or startSound throws and is caught
  		// there.
  		slots = new Label[13];
	}

 	private void releasePlayer()
 	{
		if( currentPlayer == null )
			return;

		currentPlayer.close();
		currentPlayer = null;

		try
		{
			// After closing, the code requests garbage collection and pauses 50 ms; a failure is
			// appended to errorLog.
			Runtime.getRuntime().gc();
			Thread.sleep(50);
  		 }catch( Exception ex )
  		 {
  		 	GameCanvas.errorLog += "<E>sleep: "+ex.toString()+", ";
  		 }
  	}

	private static Player playFile(String fileName, int soundFormat, boolean loop)
	{
		StringBuffer str_name = new StringBuffer(fileName);

		try
		{
			InputStream sound = HostGame.game.getResourceStream(str_name.toString());
			// A missing resource returns null and replaces errorLog with the file name.
			if(sound == null)
			{
				System.out.println("Error Playing sound");
				System.out.println("Could not find file "+str_name.toString());
				GameCanvas.errorLog = "Could not find file "+str_name.toString();
				return null;
			}
			if(soundFormat == 1)
			{

				currentPlayer = Manager.createPlayer(sound, "audio/x-mid");
			}
			else if(soundFormat == 2)
			{
				currentPlayer = Manager.createPlayer(sound, "audio/wav");
			}
			else if(soundFormat == 3)
			{
				currentPlayer = Manager.createPlayer(sound, "audio/amr");

			}
			else
			{
				System.out.println("Unknown file format "+soundFormat+" for file "+str_name.toString());
				return null;
			}

			// Registering the singleton routes END_OF_MEDIA events to playerUpdate, so instance
			// must already be set.
			currentPlayer.addPlayerListener(instance);
			try
			{
				// Failures of realize, prefetch and start are each ignored on their own, so the
				// player is still returned.
				currentPlayer.realize();
			} catch(Exception e)
			{
			}

			try
			{
				currentPlayer.prefetch();
			}catch(Exception e)
			{
			}

			if( loop == true )
				currentPlayer.setLoopCount(-1);

	  		applyVolume(currentPlayer,volume);

	 		try{
				currentPlayer.start();
			}catch(Exception e)
			{
			}

			return currentPlayer;
		}
		catch( Exception ex )
		{
			return null;
		}
	}

	private static void playTone(int tune,int duration)
	{
  		try
  		{
  			// The tone is played twice, through Manager at the scaled volume and then through
  			// Sound.
  			Manager.playTone(tune, duration, volume*100/5);
  			Sound.playTone(tune, duration);
  		} catch(Exception e)
		{
  			System.out.println("Can't play tone");
		}
	}

	public static boolean replayCurrent()
	{
		try
		{
			// If currentPlayer is null each step throws and is caught, so the method ends by
			// returning false.
			currentPlayer.stop();
		}catch(Exception e)
		{
  			System.out.println("pCurrentPlayer.stop() threw :"+e.toString());
		}


		try
		{
			currentPlayer.realize();
		} catch(Exception e)
		{
  			System.out.println("realizing caused an exception");
  			GameCanvas.errorLog = "pCurrentPlayer.realize(): "+e.toString();
		}

        try
        {
  			currentPlayer.setMediaTime(0);
        }
        catch( Exception ex )
        {
			GameCanvas.errorLog = "Error setting media time : "+ex.toString();
		}

  		try{
  			SoundManager.applyVolume(currentPlayer, volume);

  			currentPlayer.start();
  			return true;
		}catch(Exception e)
		{
  			System.out.println("starting caused an exception");
  			GameCanvas.errorLog = "pCurrentPlayer.start(): "+e.toString();
  			return false;
		}
	}

	// Stops the current player; if it holds the requested sound it is restarted from the beginning
	public boolean stopGameSound(int index)
	{
		// Cleared before stopping so playerUpdate does not replay; playSound sets it again after
		// this returns.
		looping = false;

		if( currentPlayer != null )
		{
  			try
			{
				boolean mediaTimeFailed = false;
				try
				{
  		 	 		currentPlayer.stop();
				}catch(Exception e)
				{
  					System.out.println("pCurrentPlayer.stop():"+e.toString());
				}

				// With current id 4 and a request for 4, the player is rewound and restarted and
				// true is returned; a request for 5 closes it and returns false.
				if( index != -1 && currentSoundId == index )
				{
					// A media time of 0 means the player is already at the start, so the rewind is
					// skipped.
					if( currentPlayer.getMediaTime() > 0 )
					{
						//try to set media time to 0
						try
						{
                  			currentPlayer.setMediaTime(0);
		  	               	// A rewind that reads back nonzero counts as failed just like a
		  	               	// MediaException.
		  	               	if(currentPlayer.getMediaTime()!=0)
  	    	              	{
								mediaTimeFailed = true;
	        	      		}

						}
						catch( MediaException ex )
						{
							mediaTimeFailed = true;
						}catch( Exception ex )
						{
  							System.out.println("setMediaTime(0); caused an exception");
  							GameCanvas.errorLog = "StopGameSound(): setMediaTime(0); " + ex.toString();
						}

						if( mediaTimeFailed )
						{
							// Drop the player; it is created again when the sound is played
							currentPlayer.deallocate();
							currentPlayer.close();
							currentPlayer = null;
							return false;
						}
					}
  					applyVolume(currentPlayer,volume);
  					currentPlayer.start();
					return true;
				}

				// Index -1 stops the player but leaves it open.
				if( index != -1 )
				{
					currentPlayer.deallocate();
					currentPlayer.close();
					currentPlayer = null;
				}
				return false;

			} catch( Exception ex ) {

				System.out.println("Error stopping sound");
	    		GameCanvas.errorLog += "<E>StopGameSound("+index+")->"+ex.toString();
	    		currentPlayer.close();
	    		currentPlayer = null;
	    		return false;
			}


		}

  		return false;
	}

  	public void playOnce(int snd)
	{
		playSound(snd, false);
	}

 	public void playSound( int snd, boolean loop )
	{

   		boolean playStarted = false;
  		// When disabled or at volume 0 nothing is stopped either.
  		if( !enabled || volume == 0 )
  		 	return;

  		queuedSoundId = -1;

  		try
  		{
  		 	playStarted = stopGameSound( snd );

		}catch(Exception e )
		{
  		 	System.out.println("Exception in stopping sound");
		}
  		// Applied after stopGameSound, so a sound restarted with the same id also takes the new
  		// loop flag.
  		looping = loop;

		// Start the sound unless the current player was restarted with it
		if (playStarted==false && snd != -1 )
		{
			 switchSound(snd, loop );
		}
	}

	public Player startSound(int soundId, boolean repeat)
	{
  		try{
  			// An empty slot plays nothing.
  			if (slots[soundId] == null) return null;
  			// type 0 plays a tone of the slot's note and duration.
  			// Only ids 1 to 3 reach playFile.
  			if(slots[soundId].type == 0 ) { //playTone
				playTone(slots[soundId].note,slots[soundId].duration);
				return null;
			}
  			if(slots[soundId].type != 1 && slots[soundId].type != 2 && slots[soundId].type != 3 ) {
  				return null;
  			}
	   		return playFile(slots[soundId].path, slots[soundId].type, repeat);
		} catch(Exception e)
		{
  			GameCanvas.errorLog = "playing sound e2 - "+e.toString();
  			return null;
  		}
	}

	public void switchSound(int snd, boolean repeat)
	{
	  	pending = false;

  		startSound(snd,repeat);
		// The id is recorded even when startSound returned null, such as after a tone.
		currentSoundId = snd;

	}

	public void loadSound(int slot, int type, String name)
	{
		// -1 is skipped without counting; any other slot counts toward loadedCount even if
		// creating the entry failed.
		if( slot == -1 )
			return;

		try{
			slots[slot] = new Label(type, name);
		} catch( Exception ex )
		{
			System.out.println("Exception CreateSound "+slot+" "+type+" "+name);
			System.out.println(ex.toString());
		}
		loadedCount++;
	}
}
