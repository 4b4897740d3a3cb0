import static org.junit.Assert.*;

import javax.microedition.m3g.Transformable;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Stage 2 (Level2Scene), on one running game: a fall from the spike walkway costs 3 health and
 * the player reappears at the respawn point, and a unit's strike costs 3. Then the level: the
 * closed gate kills, the game over's restart puts Alexia back at the start, two defeated units
 * set the gate cycling, which lets her pass, and the twelfth defeated unit ends the level with
 * the end text and the story, which lead to stage 3. The HUD counts the defeats against 12. The tests run in name order: the second one leaves stage 2.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Level2Test {
	/** stage 2 as the menu's continue starts it, with its hints read */
	private static GameScene stage2() {
		if (Input.quitHandler == null) {
			GameDriver.toMenu();
			GameScreen.stage = 2;
			Display2.stage.levelStarted = true;
			Display2.stage.needsInit = true;
			Input.changeState(2);
			GameDriver.waitFor("stage 2", 40000, () -> Input.state == 4 && GameScreen.currentScene instanceof Level2Scene);
			GameDriver.waitFor("hint 90", () -> Display2.menuResources.transitionReady && Display2.stage.currentPos == 90);
			while (!GameScreen.currentScene.active) {
				GameDriver.waitFor("hint typed", () -> Display2.stage.atTarget);
				GameDriver.press(-6);
			}
		}
		GameScreen.playerHealth = 59;
		return GameScreen.currentScene;
	}

	private static void hold(int keyCode, GameDriver.Condition until) {
		Input.quitHandler.keyPressed(keyCode);
		try {
			GameDriver.waitFor("walking", until);
		} finally {
			Input.quitHandler.keyReleased(keyCode);
		}
	}

	/** a unit as the player's strikes leave it: down, brought back by the scene after 2 s */
	private static void defeat(GameObject unit) {
		unit.health = 0;
		unit.animState = 10;
	}

	@Test
	public void aFallFromTheWalkwayCosts3AndAlexiaReappearsAtTheRespawnPoint() {
		GameScene scene = stage2();
		PlayerController player = scene.controller;
		// on the floor below the spike walkway (row 2), facing it
		player.setPosition(-72.0F, 0.0F, -111.0F);
		float x = scene.respawnX;
		float z = scene.respawnZ;
		hold(-1, () -> player.animState == 2);
		assertEquals(56, GameScreen.playerHealth);
		GameDriver.waitFor("respawn", () -> player.matrix[3] == x && player.matrix[11] == z);
		assertEquals(0.0F, player.matrix[7], 0.01F);

		// a unit's strike reaches her (GameObject sets hit): in this first section it costs 3 too
		GameScreen.playerHealth = 59;
		GameScene.units[0].hit = true;
		GameDriver.waitFor("the strike to cost health", () -> GameScreen.playerHealth == 56);
	}

	@Test
	public void bTheGateKillsUntilTwoUnitsAreDefeatedAndTheTwelfthEndsTheLevelThenStage3() {
		GameScene scene = stage2();
		PlayerController player = scene.controller;
		assertEquals("units patrol", 0, GameScene.units[0].animState);
		assertEquals("the HUD counts defeats against 12", 12, scene.unitCap);
		// below the closed gate (row 14, column 12), facing it
		player.setPosition(-54.0F, 0.0F, -33.0F);
		hold(-1, () -> GameScreen.restarting);
		assertEquals(0, GameScreen.playerHealth);
		assertFalse(scene.active);
		GameDriver.waitFor("game over banner", () -> Display2.stage.gameOverX >= (GameConfig.width >> 1) - 83);
		GameDriver.press(-7);
		assertTrue(scene.active);
		assertEquals("the restart puts Alexia at the start", -107.0F, player.matrix[3], 0.01F);
		assertEquals(85.0F, player.matrix[11], 0.01F);

		GameScreen.playerHealth = 59;
		defeat(GameScene.units[0]);
		defeat(GameScene.units[1]);
		Transformable gate = (Transformable) AssetLoader.get(26, 3);
		float[] at = new float[3];
		GameDriver.waitFor("the gate lowers", () -> {
			GameDriver.keepDown(GameScene.units[0]);
			GameDriver.keepDown(GameScene.units[1]);
			gate.getTranslation(at);
			return at[1] < -5.0F;
		});
		player.setPosition(-54.0F, 0.0F, -33.0F);
		hold(-1, () -> player.matrix[11] < -47.0F);
		assertEquals("Alexia passes the lowered gate", 59, GameScreen.playerHealth);
		assertEquals("two defeats on the HUD", 2, scene.spawnCount);

		// ten more, up to three at a time: the scene's spawnUnit counts them
		for (int left = 10; left > 0; left -= 3) {
			for (int i = 0; i < 3 && i < left; i++) {
				defeat(GameScene.units[i]);
			}
			GameDriver.waitFor("units back", () -> {
				for (int i = 0; i < 3; i++) {
					GameDriver.keepDown(GameScene.units[i]);
				}
				return GameScene.units[0].health > 0 && GameScene.units[1].health > 0 && GameScene.units[2].health > 0;
			});
		}
		GameDriver.waitFor("the ending places Alexia", () -> player.matrix[3] == 99.0F && player.matrix[11] == 60.0F);
		GameDriver.waitFor("the end text", () -> Display2.stage.moveMode);
		assertFalse(scene.active);
		GameDriver.waitFor("text 92", () -> Display2.stage.currentPos == 92 && Display2.stage.targetPos == 94);
		for (int i = 0; GameScreen.stage == 2; i++) {
			assertTrue("the story never ends", i < 10);
			GameDriver.waitFor("text typed", () -> Display2.stage.atTarget);
			GameDriver.press(-6);
		}
		GameDriver.waitFor("stage 3", 40000, () -> Input.state == 4 && GameScreen.currentScene instanceof MenuStage);
		assertFalse("stage 3 starts with its hints, not an end text", Display2.stage.moveMode);
	}
}
