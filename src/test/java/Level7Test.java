import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Stage 7 (GameLevel) from start to end: the intro, the waves of units up to phase 14, the boss
 * with its cutscene texts, health bar and red corners, the finale texts and the finished screen,
 * whose right soft key returns to the menu in replay mode.
 */
public class Level7Test {
	@Test
	public void stage7PlaysThroughTheBossToTheFinishedScreenAndRestarts() {
		GameDriver.toMenu();
		// as the level select starts it (stageIndex 5)
		GameScreen.stage = 7;
		Input.changeState(2);
		GameDriver.waitFor("stage 7", () -> Input.state == 4 && GameScreen.currentScene instanceof GameLevel);
		GameScene level = GameScreen.currentScene;

		// intro (step 1): a unit walks in from the edge with hint 113; then the player has control
		assertEquals(1, level.sceneStep);
		GameDriver.waitFor("hint 113", () -> Display2.stage.currentPos == 113 && !level.active);
		GameDriver.waitFor("end of the intro", () -> level.active && level.sceneStep == 0);

		// waves: every unit the player knocks down comes back and moves the level on one phase,
		// which the HUD's soldier counter shows against 14. The test knocks each unit down as the
		// player's strike does (health 0, state 10) and shortens its 2000 ms down time.
		assertEquals(14, level.unitCap);
		while (level.spawnCount < 14) {
			byte phase = level.spawnCount;
			for (int i = 0; i < 2; i++) {
				GameObject unit = level.objects[i];
				if (unit.matrix[7] < 450 && unit.health > 0) {
					unit.idleTime = 1900;
					unit.health = 0;
					unit.animState = 10;
					break;
				}
			}
			GameDriver.waitFor("phase " + (phase + 1), () -> {
				GameDriver.keepDown(level.objects[0]);
				GameDriver.keepDown(level.objects[1]);
				return level.spawnCount != phase;
			});
		}

		// the boss walks in (steps 20, 21); its texts 115-119 are read with the left soft key
		assertTrue(level.bossIntro);
		GameDriver.waitFor("boss cutscene", () -> level.sceneStep == 22 && !level.active
				&& Display2.stage.currentPos == 115);
		for (int i = 0; i < 6; i++) {
			GameDriver.waitFor("text typed", () -> Display2.stage.atTarget);
			GameDriver.press(-6);
		}
		GameDriver.waitFor("boss fight", () -> level.active && level.sceneStep == 0);
		assertTrue("boss health bar", level.hudVisible && level.showHealthBar);

		// the counter (key 0) on the close boss locks the player: the red corners show
		GameObject boss = level.objects[2];
		GameDriver.waitFor("boss close", () -> boss.distance < 7);
		GameDriver.press(48);
		assertTrue("red corners", level.player.locked && level.bossIntro);

		// the fire key strikes until the boss is down; it comes back as the finale (phase 15)
		long end = System.currentTimeMillis() + 30000;
		while (level.spawnCount == 14) {
			assertTrue("the boss is never defeated", System.currentTimeMillis() < end);
			if (boss.health > 0 && boss.distance < 5) {
				GameDriver.press(53);
			} else {
				GameDriver.sleep(50);
			}
		}

		// finale texts 121-123, then the finished screen
		GameDriver.waitFor("finale texts", () -> level.sceneStep == 30 && !level.active
				&& Display2.stage.currentPos == 121);
		for (int i = 0; i < 3; i++) {
			GameDriver.waitFor("text typed", () -> Display2.stage.atTarget);
			GameDriver.press(-6);
		}
		GameDriver.waitFor("finished screen", () -> level.sceneStep == 33 && level.active && !level.hudVisible);

		// restart: back through the loader to the menu in replay mode, where Play opens the level select
		GameDriver.press(-7);
		GameDriver.waitFor("menu", () -> Input.state == 1);
		assertEquals(1, Display2.stage.pending);
		GameDriver.press(53);
		assertTrue("level select", Display2.stage.inLevel);
	}

	/** The exit gate turns toward a player below its height (lookAt) without being scaled. */
	@Test
	public void gateLookAtKeepsUnitColumns() {
		NodeTransform gate = new NodeTransform();
		gate.setTranslation(20f, 3f, -29f);
		gate.lookAt(24f, 0.5f, -26f);
		float[] m = gate.matrix;
		for (int c = 0; c < 3; c++) {
			assertEquals("column " + c, 1f, m[c] * m[c] + m[c + 4] * m[c + 4] + m[c + 8] * m[c + 8], 1e-4f);
		}
	}
}
