import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameTest {

	/** The MIDlet starts, its loop runs the loading steps in state 90 and ends on the title with music. */
	@Test
	public void loadsToTitleWithMusic() {
		assertTrue("loading steps seen: " + loadingSteps, loadingSteps.cardinality() >= 6);
		assertEquals(12, GameCanvas.loadStep);
		assertEquals(10, GameCanvas.currentState);
		assertEquals(121, BaseCanvas.stringStore.length);
		assertEquals(0, SoundPlayer.currentSoundId);
	}

	/** Any key on the title opens the main menu. */
	@Test
	public void titleKeyOpensMainMenu() {
		press(FIRE);
		enterState(20);
	}
}
