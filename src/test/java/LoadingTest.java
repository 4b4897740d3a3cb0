import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The loading screen (state 2, LoadingThread): choosing a stage runs the bar over two cycles and
 * starts GameScreen on that stage; after the in-game menu's "main menu" (resultCode 2) it loads
 * nothing and returns to the main menu. One running game, tests in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoadingTest {
	private static final int DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** records the numbers the screens draw (the loading screen's percentage) */
	static class NumberSpy extends TextRenderer {
		final StringBuffer drawn = new StringBuffer();

		void drawNumber(int n, int x, int y) {
			if (Input.state == 2 && !drawn.toString().endsWith(" " + n)) {
				drawn.append(" " + n);
			}
			super.drawNumber(n, x, y);
		}
	}

	private static final Throwable[] thrown = {null};
	private static NumberSpy numbers;

	@BeforeClass
	public static void toMenu() {
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown[0] = e);
		GameDriver.toMenu();
		numbers = new NumberSpy();
		Display2.text = Display2.textRenderer = Display2.fontRenderer = Display2.sprites = Display2.scroller = numbers;
	}

	@Test
	public void a_aNewGameLoadsOverTwoCyclesAndStartsStageOne() {
		GameDriver.press(FIRE); // Play
		GameDriver.press(LEFT_SOFT); // start
		GameDriver.waitFor("the loader to own the screen", () -> Input.state == 2 && MainMIDlet.gameState == 1);
		GameDriver.waitFor("the game", 30000, () -> Input.state == 4 && Input.gameScreen != null);
		// ten 5 % steps a cycle, the bar is not reset between the two cycles
		assertEquals(" 0 5 10 15 20 25 30 35 40 45 50 55 60 65 70 75 80 85 90 95 100", numbers.drawn.toString());
		assertEquals(0, MainMIDlet.gameState);
		assertEquals(1, GameScreen.stage);
		GameDriver.waitFor("stage 1's scene", () -> GameScreen.currentScene instanceof BattleStage);
		assertFalse("the new stage waits for its hints", GameScreen.currentScene.active);
		GameDriver.sleep(300);
		assertNull(thrown[0]);
	}

	@Test
	public void b_theMainMenuEntryLoadsNothingAndReturnsToTheMenu() {
		// the stage runs once its hints are read
		GameScene scene = GameScreen.currentScene;
		GameDriver.waitFor("the hints", () -> Display2.menuResources.transitionReady);
		GameDriver.readHints(scene);
		GameDriver.press(RIGHT_SOFT); // the in-game menu
		GameDriver.press(DOWN);
		GameDriver.press(DOWN);
		GameDriver.press(DOWN);
		GameDriver.press(FIRE); // "main menu": its question
		GameDriver.press(RIGHT_SOFT); // yes
		numbers.drawn.setLength(0);
		GameDriver.waitFor("the loading screen", () -> Input.state == 2);
		assertNull(Input.gameScreen);
		assertEquals(2, Display2.stage.resultCode);
		GameDriver.waitFor("the main menu", 30000, () -> Input.state == 1);
		assertEquals("the bar still runs its two cycles", " 0 5 10 15 20 25 30 35 40 45 50 55 60 65 70 75 80 85 90 95 100",
				numbers.drawn.toString());
		assertEquals(0, Display2.stage.resultCode);
		assertFalse(GameScreen.returnToMenu);
		assertTrue("the next stage 1 builds its level anew", GameScreen.reloadLevel);
		assertEquals(0, MainMIDlet.gameState);
		assertTrue("the menu clears its background again", Display2.background.isColorClearEnabled());
		GameDriver.sleep(300);
		assertNull(thrown[0]);
	}
}
