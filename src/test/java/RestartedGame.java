import java.util.Arrays;

/**
 * The game started again in its own JVM by GameTest.restartedGame: it loads to the title, reads
 * the stored pack the way the download screen does, and prints what the game holds.
 */
public class RestartedGame extends GameTest {

	public static void main(String[] args) throws Exception {
		launch();
		game().loadSaveData(true);
		System.out.println("loaded.sound=" + SoundPlayer.isEnabled());
		System.out.println("loaded.volume=" + SoundPlayer.getVolume());
		System.out.println("loaded.best=" + Arrays.toString(GameCanvas.progressBytes));
		System.out.println("loaded.packBest=" + Arrays.toString(GameCanvas.packScores));
		System.out.println("loaded.pack=" + GameCanvas.packIndex);
		System.exit(0);
	}
}
