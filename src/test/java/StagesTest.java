import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Stages 1, 3, 4, 5 and 6 (BattleStage, MenuStage, BossStage, CreditsStage, TimedStage): each is
 * loaded as the level select starts it, shows its hint texts, becomes active once they are read,
 * and on the stages with a player the player walks. Stage 6 ends on the map, which leads to stage 7.
 */
public class StagesTest {
	@Test
	public void eachStageLoadsShowsItsHintsAndRuns() {
		GameDriver.toMenu();
		play(1, BattleStage.class, 77, 83, true);
		play(3, MenuStage.class, 95, 95, false);
		play(4, BossStage.class, 99, 99, true);
		play(5, CreditsStage.class, 105, 105, false);
		play(6, TimedStage.class, 109, 112, true);
		// stage 6's end has no text: 3 s on, the map shows at once and its confirm loads stage 7
		GameDriver.waitFor("the map", () -> Display2.stage.moveMode && Display2.stage.shown);
		GameDriver.press(-6); // the stage's question
		GameDriver.press(-6); // yes
		GameDriver.waitFor("stage 7", 40000, () -> Input.state == 4 && GameScreen.currentScene instanceof GameLevel);
	}

	private static void play(int stage, Class<?> sceneClass, int firstHint, int lastHint, boolean hasPlayer) {
		GameScreen.stage = (byte) stage;
		Input.changeState(2);
		GameDriver.waitFor("stage " + stage, () -> Input.state == 4 && sceneClass.isInstance(GameScreen.currentScene));
		GameScene scene = GameScreen.currentScene;
		assertFalse(scene.active);
		// the opening cinematic (stages 1, 4 and 6) is skipped with the right soft key
		GameDriver.press(-7);
		GameDriver.waitFor("hint " + firstHint, () -> Display2.menuResources.transitionReady
				&& Display2.stage.currentPos == firstHint && Display2.stage.targetPos == lastHint);
		for (int i = 0; !scene.active; i++) {
			assertTrue("the hints of stage " + stage + " never end", i <= lastHint - firstHint + 1);
			GameDriver.waitFor("hint typed", () -> Display2.stage.atTarget);
			GameDriver.press(-6);
		}
		assertEquals(lastHint, Display2.stage.currentPos);
		if (hasPlayer) {
			float z = scene.player.matrix[11];
			Input.quitHandler.keyPressed(-1);
			GameDriver.sleep(500);
			Input.quitHandler.keyReleased(-1);
			assertTrue("the player walks", scene.player.matrix[11] < z - 1.0F);
		} else {
			assertNull(scene.renderer);
		}
	}
}
