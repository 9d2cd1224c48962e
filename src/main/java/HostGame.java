import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class HostGame extends MIDlet implements Runnable
{
	/**
	 * Shared by the constructor, the lifecycle callbacks and the game thread; the thread is
	 * created once, on the first startApp.
	 */
	private static Thread gameThread; // Thread which animates the game loop
	public static boolean paused = true; // Flag to halt animation
	public static boolean started = false;
	public static GameCanvas game; // The game canvas
	public static HostGame instance;
	
	/**
	 * Builds the canvas and makes it current before resetLoad(), so GameCanvas.display is set
	 * before any game setup runs.
	 */
	public HostGame() throws IOException
	{	
		collectGarbage();
		game = new GameCanvas(this);
		GameCanvas.display = Display.getDisplay(this);
		GameCanvas.display.setCurrent(game);
		instance = this;

		game.resetLoad();
		collectGarbage();
	}
	
	public static long collectGarbage() 
	{
		Runtime r = Runtime.getRuntime();
		r.gc();
		long mem = r.freeMemory();
		return mem;
	}
	
	protected void startApp()
	{
		// if game paused, then unpause
		paused = false;
		collectGarbage();

		try
		{
			// if just launched, then get started
			if (started == false)
			{
				// Set before prepare() and thread start, so a later startApp after a pause takes
				// the resume branch and never starts a second loop thread.
				started = true;

				GameCanvas.display = Display.getDisplay(this);
				game.changeState(90);

				// Create and start the game thread
				gameThread = new Thread(this);
				gameThread.start();
			}
			// we're just returning from pause
			else
			{
				game.resumeGame();
			}
			GameCanvas.display.setCurrent(game);
			paused = false;
		}
		catch (Exception e)
		{	System.err.println(e.toString()); }
	}
	
	public void pauseApp()
	{
		if(game != null)
		{
			if(GameCanvas.display != null)
			{	GameCanvas.display.setCurrent(null); }
		}
		// Runs even when game is null, so a pause before construction finishes throws here.
		game.resumeGame();
		paused = true;

	}
	
	public static void pauseGame()
	{	game.resumeGame(); }
	
	/**
	 * notifyDestroyed() follows cancelRequest() so the canvas can release its resources while the
	 * MIDlet is still alive.
	 */
	protected void destroyApp(boolean unconditional)
	{
		game.cancelRequest();
		notifyDestroyed();
	}
	
	public void run()
	{	game.runLoop(); }
}
