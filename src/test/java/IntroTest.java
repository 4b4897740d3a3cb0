import static org.junit.Assert.*;

import org.junit.Test;

public class IntroTest {
	@Test
	public void introRunsThroughToTheMainMenu() {
		GameDriver.start();
		assertTrue(VservManager.startMainApp);
		GameDriver.toMenu();
		assertFalse(GameConfig.soundEnabled);
	}
}
