import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The emulator starts once per JVM: the run to the menu goes first, the music test then shows the
// question again.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IntroTest {
	@Test
	public void introRunsThroughToTheMainMenu() {
		GameDriver.start();
		assertTrue(VservManager.startMainApp);
		MusicSpy music = question();
		GameDriver.toMenu();
		assertFalse(GameConfig.soundEnabled);
		assertEquals("answering no keeps the music off", "", music.calls());
	}

	@Test
	public void musicYesLoadsTrackZeroAndTheMenuPlaysIt() {
		MusicSpy music = question();
		GameDriver.press(-6);
		assertTrue(GameConfig.soundEnabled);
		assertEquals("load0 ", music.calls());
		GameDriver.toMenu();
		assertEquals("load0 play ", music.calls());
	}

	/** the intro's first screen (the music question), with a MusicSpy as the player */
	private static MusicSpy question() {
		if (Input.quitHandler != null && Input.state != 0) {
			GameConfig.soundManager = null;
			Input.changeState(0);
		}
		GameDriver.start();
		// IntroScene's constructor makes the player
		GameDriver.waitFor("the intro's player", () -> Input.state == 0 && GameConfig.soundManager != null);
		return MusicSpy.install();
	}
}
