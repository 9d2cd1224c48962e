/*
 * Plays the game's sound effects through the MIDP media API, one Player at a time. The constructor
 * fills an 18-slot table of Label entries (type plus resource path) through defineSound. playSound
 * first calls stopSound, which either rewinds and restarts the same sound or closes the old
 * player. If no restart happened, it goes through switchSound and startSound to createPlayer,
 * which opens the resource, realizes, prefetches, applies the volume and starts it. All playback
 * state is static and shared (currentPlayer, currentSoundId, loopCurrent). At end of media the
 * listener either restarts the player or releases it, depending on loopCurrent.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

class SoundPlayer implements PlayerListener
{
	public static int soundCount = 0;
	public static boolean isPlaying = false;
	
	private static int volume = 4;
	private static boolean enabled = true;
	
	public static Label[] sounds = null;
	
	public static Player currentPlayer = null;
	public static int currentSoundId = -1;
	public static int pendingSoundId = -1;
	public static boolean loopCurrent = false;

	public static SoundPlayer instance;
	
	public void loadSounds()
	{
		// Every entry is type 1, which createPlayer opens as MIDI. Ids 5 to 8 stay null, so
		// startSound returns null for them and nothing plays.
		try
		{
			String play_dir = ""; 
			int format = 3;
			String extension = ".amr";
			
			//
			// MIDI
			//
			defineSound( 0, 1, play_dir + "/happy.mid" );
			defineSound( 1, 1, play_dir + "/sad4.mid" );
			
			defineSound( 2, 1, play_dir + "/exit.mid" );
	
			defineSound( 3, 1, play_dir + "/stuck.mid" );
			defineSound( 4, 1, play_dir + "/uhoh.mid" );
	
			defineSound( 9, 1, play_dir + "/eat01.mid" );
			defineSound( 10, 1, play_dir + "/eat02.mid" );
			defineSound( 11, 1, play_dir + "/eat03.mid" );
			defineSound( 12, 1, play_dir + "/eat04.mid" );
			defineSound( 13, 1, play_dir + "/eat05.mid" );
			defineSound( 14, 1, play_dir + "/eat06.mid" );
			defineSound( 15, 1, play_dir + "/eat07.mid" );
			defineSound( 16, 1, play_dir + "/eat08.mid" );

			defineSound( 17, 1, play_dir + "/swallow_last.mid" );
		}
		catch(Exception e)
		{
			System.out.println( "Exception loading sounds" );
			System.out.println( e.toString() );
		}
	}
	
	public SoundPlayer()
	{
		// instance must be set before any player exists, because createPlayer registers it as each
		// player's listener. allocateSounds must come before loadSounds so defineSound has a table
		// to fill.
		instance = this;
		allocateSounds();
		loadSounds();
	}
	
	public static int getVolume()
	{	return volume; }
	
	/**
	 * Maps the 1..5 volume scale onto VolumeControl's 0..100 level, for example 4 gives 4*100/5 =
	 * 80. The parameter shadows the static field of the same name.
	 */
	public static void applyVolume( Player player, int volume )
	{
		try
		{
			if ( player != null )
			{
				VolumeControl volCtrl = (VolumeControl) player.getControl( "VolumeControl" );
				if ( volCtrl != null )
				{	volCtrl.setLevel( volume*100/ 5 ); }
				else
				{	System.out.println( "No volume control!" ); }
			}
		}
		catch ( Exception e )
		{
			System.out.println( "Exception setting volume for sound!" );
			System.out.println( e.toString() );
		}
	}
	
	public static void setVolume( int vol )
	{
		// Values outside 1..5 are ignored and the old volume stays.
		if (vol > 0 && vol <= 5 )
		{	volume = vol; }
	}
	
	public static boolean isEnabled()
	{	return enabled; }
	
	public static void setEnabled( boolean e )
	{	enabled = e; }
	
	public static void toggleEnabled()
	{	enabled = !enabled; }
	
	
	public void playerUpdate(Player player, String event, Object eventData)
	{
		// On end of media, a looping sound is rewound and started again; otherwise the player is
		// closed.
		if ( event == PlayerListener.END_OF_MEDIA )
		{
			if (loopCurrent == true)
			{	restartPlayer(); }
			else
			{	releasePlayer(); }
		}
	}
	
	public void allocateSounds()
	{
		sounds = new Label[18];
	}
	
	/**
	 * After closing, it forces a collection and sleeps 50 ms. A failed sleep is only appended to
	 * the debug string.
	 */
	private void releasePlayer()
	{
		if ( currentPlayer != null )
		{
			currentPlayer.close();
			currentPlayer = null;
			try 
			{
				Runtime.getRuntime().gc();
				Thread.sleep( 50 ); 
			}
			catch 
			(Exception e)
			{  BaseCanvas.str_DebugString += "<E>sleep: " + e.toString() + ", "; }	
		}
	}

	/**
	 * Stores the new player in currentPlayer as well as returning it. Failures in realize,
	 * prefetch or start are swallowed, so a player can come back without playing. A missing
	 * resource or an unknown type returns null and leaves currentPlayer unchanged.
	 */
	private static Player createPlayer( String filename, int fileType, boolean shouldLoop )
	{
		StringBuffer filepath = new StringBuffer( filename );
		
		try
		{
			InputStream is = HostGame.game.getResource( filepath.toString() );
			if( is == null )
			{
				System.out.println( "Error Playing sound" );
				System.out.println( "Could not find file " + filepath.toString() );
				BaseCanvas.str_DebugString = "Could not find file " + filepath.toString();
				return null;
			}
			
			// 1 = MIDI, 2 = WAV, 3 = AMR
			if ( fileType == 1 )
			{	currentPlayer = Manager.createPlayer( is, "audio/midi" ); }
			else if ( fileType == 2 )
			{	currentPlayer = Manager.createPlayer( is, "audio/x-wav" ); }
			else if ( fileType == 3 )
			{	currentPlayer = Manager.createPlayer( is, "audio/amr" ); }
			else
			{
				System.out.println( "Unknown file format " + fileType + " for file " +filepath.toString());
				return null;
			}
	
			currentPlayer.addPlayerListener( instance );
			try{ currentPlayer.realize(); } catch (Exception e) {}
			try{ currentPlayer.prefetch(); } catch (Exception e) {}
			
			// A loop count of -1 makes the player repeat without end.
			if (shouldLoop)
			{	currentPlayer.setLoopCount( -1 ); }
			
			applyVolume(currentPlayer, volume );
	
			try{ currentPlayer.start(); } catch (Exception e) {}
			return currentPlayer;

		}
		catch( Exception e )
		{
			return null;
		}
	}
	
	private static void playTone( int note, int duration )
	{
		try
		{
			Manager.playTone( note, duration, volume * 100 / 5 );
		}
		catch( Exception e)
		{ System.out.println( "Can't play tone" ); }
	}
	
	/**
	 * Stops, realizes and rewinds the current player, each failure only logged, then reapplies the
	 * volume and starts it. The result is false only when the final start fails.
	 */
	public static boolean restartPlayer()
	{
		try	{	currentPlayer.stop(); }
		catch (Exception e)
		{	System.out.println( "pCurrentPlayer.stop() threw :" + e.toString() ); }
		
		try	{	currentPlayer.realize();	}
		catch ( Exception e )
		{
			System.out.println( "realizing caused an exception" );
			BaseCanvas.str_DebugString = "pCurrentPlayer.realize(): " + e.toString();
		}
		
		try
		{	currentPlayer.setMediaTime( 0 ); }
		catch ( Exception e )
        { BaseCanvas.str_DebugString = "Error setting media time : " + e.toString(); }
		
		try
		{
			applyVolume( currentPlayer, volume );
			currentPlayer.start();
			return true;
		}
		catch ( Exception e )
		{			
			System.out.println( "starting caused an exception" );
			BaseCanvas.str_DebugString = "pCurrentPlayer.start(): " + e.toString();
			return false;
		}
	}

	/**
	 * Clears loopCurrent and stops any current player. With the same id it rewinds and restarts
	 * that player and returns true. With another id it closes the player and returns false. With
	 * -1 it leaves the stopped player open and returns false.
	 */
	public boolean stopSound( int soundId )
	{
		loopCurrent = false;
		
		if ( currentPlayer != null )
		{
			try 
			{
				int mediaTimeFailed = 0;	
				// The current player is playing this sound? Stop it and set media time to zero
				try	{	currentPlayer.stop(); }
				catch (Exception e)
				{ System.out.println( "pCurrentPlayer.stop():" + e.toString() ); }
				
				// If the new soundid matches the currently playing one then restart
				// Otherwise stop it
				if ( soundId != -1 && currentSoundId == soundId )
				{
					// A player still at time 0 needs no rewind and is simply started again.
					if ( currentPlayer.getMediaTime() > 0 )
					{
						try
						{
							// Set the media to time to zero
							currentPlayer.setMediaTime( 0 );
							// If the rewind did not take, the player is dropped and false is
							// returned, so playSound builds a fresh one.
							if ( currentPlayer.getMediaTime() != 0 )
							{	mediaTimeFailed = 1; }
						}
						catch ( MediaException e )
						{ mediaTimeFailed = 1; }
						catch ( Exception e )
						{
							System.out.println( "setMediaTime(0); caused an exception" );
							BaseCanvas.str_DebugString = "StopGameSound(): setMediaTime(0); " + e.toString();
						}

						if (mediaTimeFailed != 0 )
						{
							currentPlayer.deallocate();
							currentPlayer.close();
							currentPlayer = null;
							return false;
						}
					}
					applyVolume( currentPlayer, volume );
					currentPlayer.start();
							

					return true;
				}
				else if( soundId != -1 )
				{
					currentPlayer.deallocate();
					currentPlayer.close();
					currentPlayer = null;
				}
				return false;
			}
			catch ( Exception e )
			{
				System.out.println( "Error stopping sound" );
				System.out.println( e.toString() );
				currentPlayer.close();
				currentPlayer = null;
				return false;
			}
		}
		return false;
	}

	public void playSound( int soundId, boolean loop )
	{
		boolean playStarted = false;

		// Returns before stopSound, so a sound that is already looping keeps playing while sound
		// is disabled.
		if( enabled == false || volume == 0 )
			return;

		pendingSoundId = -1;
		
		try
		{	playStarted = stopSound( soundId ); }
 		catch ( Exception e )
		{ System.out.println( "Exception in stopping sound" ); }
		// Set after stopSound because stopSound clears it.
		loopCurrent = loop;

 		// playSound(-1, loop) therefore only stops the current sound.
 		if ( playStarted == false && soundId != -1 )
			switchSound( soundId, loop );
	}
	
	public Player startSound( int soundId, boolean loop )
	{
		try
		{
			// An id outside 0..17 throws, and the catch below turns that into a null result.
			if( sounds[ soundId ] == null )
				return null;
			
			// type 0 is a tone
			if( sounds[ soundId ].type == 0 )
			{
				playTone( sounds[ soundId ].note, sounds[ soundId ].duration );
				return null;
			}
			
			if( (sounds[ soundId ].type == 1) 
				|| (sounds[ soundId ].type == 2) 
				|| (sounds[ soundId ].type == 3) 	)
				return createPlayer( sounds[ soundId ].path, sounds[ soundId ].type, loop );
		}
		catch( Exception e )
		{	BaseCanvas.str_DebugString = "playing sound e2 - " + e.toString(); }
		
		return null;
	}

	public void switchSound( int soundId, boolean loop )
	{
		isPlaying = false;
		startSound( soundId, loop );
		// Recorded even when startSound returned null, so a later stopSound with this id compares
		// against it.
		currentSoundId = soundId;
	}
	
	public void defineSound( int soundId, int soundType, String path )
	{
		if (soundId == -1)
			return;
		
		try
		{	sounds[soundId] = new Label( soundType, path ); }	
		catch( Exception e )
		{
			System.out.println( "Exception CreateSound " + soundId + " " + soundType + " " + path );
			System.out.println( e.toString() );
		}
		// Counted even when creating the Label failed.
		soundCount++;
	}
}
