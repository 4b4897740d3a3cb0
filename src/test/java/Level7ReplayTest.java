import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Stage 7 in replay mode, as the finished screen's restart leaves the game (stage.pending 1): Play
 * opens the level select, which starts stage 7 in free play (no intro) behind the pause screen.
 * A restart after a game over clears the boss's red corners.
 */
public class Level7ReplayTest {
	@Test
	public void theLevelSelectStartsStage7InFreePlay() {
		GameDriver.toMenu();
		Display2.stage.pending = 1;
		GameDriver.press(53);
		assertTrue("level select", Display2.stage.inLevel);
		// the map, right up to its last stage (stageIndex 5), its confirmation, start
		GameDriver.press(-6);
		for (int i = 0; i < 5; i++) {
			GameDriver.press(-4);
		}
		assertEquals(7, GameScreen.stage);
		GameDriver.press(-6);
		GameDriver.press(-6);
		GameDriver.waitFor("stage 7", () -> Input.state == 4 && GameScreen.currentScene instanceof GameLevel);
		GameScene level = GameScreen.currentScene;
		assertTrue(Display2.stage.paused);
		assertTrue(level.active);
		assertEquals(0, level.sceneStep);

		GameDriver.press(53);
		assertFalse(Display2.stage.paused);
		assertTrue(level.active);
		assertEquals(0, level.sceneStep);
		// key 5 is also the fire key: the strike it started plays out first
		GameDriver.waitFor("strike over", () -> !level.player.animBusy);
		float z = level.player.matrix[11];
		Input.quitHandler.keyPressed(-1);
		GameDriver.sleep(500);
		Input.quitHandler.keyReleased(-1);
		assertTrue("the player walks", level.player.matrix[11] < z - 1.0F);

		// a game over with the boss's red corners on (GameLevel sets bossIntro at the boss):
		// the restart takes them off with the boss's health bar
		level.bossIntro = true;
		GameScreen.playerHealth = 0;
		GameDriver.waitFor("game over banner", () -> Display2.stage.gameOverX >= (GameConfig.width >> 1) - 83);
		GameDriver.press(-7);
		assertTrue(level.active);
		assertFalse(level.bossIntro);
	}
}
