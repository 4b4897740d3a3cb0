/*
 * Drives the player code two ways. The first test runs the live game through GameDriver: it
 * presses keys on Input.quitHandler and polls static game state until stage 2's hints are
 * dismissed, then checks walking, camera follow, attack chaining and the row-4 hold. Its finally
 * calls Input.cleanup. After that, the rule tests build a bare scene with scene() and step it by
 * hand, each update, animate or step covering a fixed 100 ms of Display2.deltaTime, and the worked
 * numbers in their assertions depend on that. scene() resets health, keys and deltaTime in the
 * static fields every rule test shares.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The player on the shared scene framework (GameScene, BaseObject, GameObject, ObjectRenderer,
 * CameraRig): on stage 2, once the hints are read, the arrow keys walk and turn Alexia, the
 * camera follows, fire attacks and chains, and key # holds her in row 4. Then the rules this
 * rests on: animation rows, the counter key's dodge, and how units patrol, strike and are
 * struck down.
 */
public class PlayerTest {
	/**
	 * Holds a key for ms through the same handler the device calls, then waits a further 100 ms so
	 * the game runs frames after the release before the caller reads positions.
	 */
	private static void hold(int keyCode, long ms) {
		Input.quitHandler.keyPressed(keyCode);
		GameDriver.sleep(ms);
		Input.quitHandler.keyReleased(keyCode);
		GameDriver.sleep(100);
	}

	@Test
	public void onStage2TheArrowKeysWalkAndTurnAndFireAttacksAndChains() {
		GameDriver.toMenu();
		try {
			// as the menu's continue starts a saved stage 2
			GameScreen.stage = 2;
			Display2.stage.levelStarted = true;
			Display2.stage.needsInit = true;
			Input.changeState(2);
			// Loading a stage can be slow, hence the 40 s limit; this test treats Input.state 4
			// with a Level2Scene current as stage 2 running.
			GameDriver.waitFor("stage 2", 40000, () -> Input.state == 4 && GameScreen.currentScene instanceof Level2Scene);
			GameScene scene = GameScreen.currentScene;
			GameDriver.waitFor("hint 90", () -> Display2.menuResources.transitionReady && Display2.stage.currentPos == 90);
			// Each hint must finish typing (atTarget) before -6 dismisses it; the i < 4 check
			// fails the test instead of looping forever if the scene never turns active.
			for (int i = 0; !scene.active; i++) {
				assertTrue("the hints never end", i < 4);
				GameDriver.waitFor("hint typed", () -> Display2.stage.atTarget);
				GameDriver.press(-6);
			}
			PlayerController player = scene.controller;
			// m is the player's live matrix, so it shows movement after each hold; m[3] and m[11]
			// are read as x and z, and -m[2] as how far her facing points along +x.
			float[] m = player.matrix;
			float x = m[3];
			float z = m[11];
			hold(-1, 600);
			// 600 ms of up must lower z by more than 5 while x stays within 0.01.
			assertTrue("up walks ahead", m[11] < z - 5.0F);
			assertEquals(x, m[3], 0.01F);
			assertEquals("the camera follows behind", m[11] + scene.cameraDistance, Display2.camera.matrix[11], 0.5F);
			z = m[11];
			hold(-4, 600);
			assertEquals("right turns Alexia to +x", 1.0F, -m[2], 0.01F);
			assertTrue("and walks her there", m[3] > x + 5.0F);
			assertEquals(z, m[11], 0.01F);

			GameDriver.press(-5);
			GameDriver.waitFor("attack", () -> player.animState == 6);
			assertTrue(player.animBusy);
			// a press after the attack's chain point (column 4 of its row) chains the next attack
			GameDriver.waitFor("chain point", () -> player.animTime >= player.animTable[6][4]);
			GameDriver.press(-5);
			GameDriver.waitFor("chained attack", () -> player.animState == 8);
			// key # (bit 512) holds her in row 4 while it is down
			GameDriver.waitFor("attacks played", () -> !player.animBusy);
			// 35 is the key code of #; the raw handler is used because row 4 holds only while the
			// key stays down.
			Input.quitHandler.keyPressed(35);
			GameDriver.waitFor("row 4", () -> player.animState == 4);
			Input.quitHandler.keyReleased(35);
			GameDriver.waitFor("idle again", () -> player.animState == 0);
		} finally {
			// the game's frames stop here, so the rule tests below own the shared state
			Input.cleanup();
		}
	}

	/**
	 * Builds a scene without loading a level: startLevel does nothing and spawnUnit only counts
	 * respawns in spawnCount, which the respawn test reads. Health 59 is a full bar, as the
	 * counter test shows by failing at 58, and deltaTime 100 makes every step 100 ms.
	 */
	private static GameScene scene(GameObject[] units, PlayerController player) {
		GameScene scene = new GameScene() {
			void startLevel() {
			}

			protected void spawnUnit(GameObject unit) {
				spawnCount++;
			}
		};
		if (Display2.stage == null) {
			// the scene notes the hints and loads the game-over art through the stage screen
			Display2.stage = new StageScreen();
		}
		// Both static lists point at one array, so a targetIndex picks the same object in each.
		GameScene.enemies = GameScene.units = units;
		scene.renderer = new ObjectRenderer(units, player);
		GameScreen.currentScene = scene;
		GameScreen.playerHealth = 59;
		GameScreen.enemyHealth = 59;
		Input.heldKeys = 0;
		Input.pressedKeys = 0;
		Display2.deltaTime = 100;
		return scene;
	}

	@Test
	public void aRowWhoseColumn2IsZeroLoopsAndAnyOtherPlaysOnce() {
		PlayerController player = new PlayerController(null);
		scene(new GameObject[0], player);
		player.setState(1);
		assertFalse(player.animBusy);
		for (int i = 0; i < 12; i++) {
			player.animate();
		}
		assertEquals("the walk row wraps", 1, player.animState);
		assertTrue(player.animTime >= 4659 && player.animTime <= 5559);
		int time = player.animTime;
		player.setState(1);
		assertEquals("a looping row that plays is not restarted", time, player.animTime);

		player.setState(6);
		assertTrue("the attack plays once", player.animBusy);
		// Row 6 starts at 17785; eight 100 ms steps would reach 18585, but the time stops at
		// 18432, the row's last frame, and animBusy clears.
		assertEquals(17785, player.animTime);
		for (int i = 0; i < 8; i++) {
			player.animate();
		}
		assertEquals("and holds its last frame", 18432, player.animTime);
		assertFalse(player.animBusy);
	}

	@Test
	public void theCounterKeyDodgesOnlyAFullEnergyCloseTarget() {
		GameObject unit = new GameObject(null);
		unit.health = 120;
		// the unit faces -x
		unit.matrix[0] = 0.0F;
		unit.matrix[2] = 1.0F;
		unit.matrix[8] = -1.0F;
		unit.matrix[10] = 0.0F;
		PlayerController player = new PlayerController(null);
		GameScene scene = scene(new GameObject[] {unit}, player);
		player.reset();
		player.targetIndex = 0;
		// 0x100 is held as the counter key; distance and energy then change one at a time so each
		// check isolates one condition.
		Input.heldKeys = 0x100;

		unit.distance = 9.0F;
		player.update();
		assertEquals("too far", 0, player.animState);
		unit.distance = 5.0F;
		GameScreen.enemyHealth = 58;
		player.update();
		assertEquals("the energy bar is not full", 0, player.animState);

		GameScreen.enemyHealth = 59;
		player.update();
		assertEquals(11, player.animState);
		assertTrue(player.locked);
		assertEquals("the scene steps to the dodge", 100, scene.sceneStep);
		assertEquals("Alexia turns to face the unit", 1.0F, -player.matrix[2], 0.01F);
		// heldKeys is static, so it is cleared before the next test.
		Input.heldKeys = 0;
	}

	@Test
	public void aUnitPatrolsItsSegmentAndWhenRousedStrikesForOneFrame() {
		// One segment from (0,0) to (4,0), walked at 1 unit per 100 ms step: three steps take x
		// from 0 to 3.
		TerrainData.patrolSegments = new float[] {0.0F, 0.0F, 4.0F, 0.0F};
		GameObject unit = new GameObject(null);
		unit.health = 120;
		PlayerController player = new PlayerController(null);
		GameScene scene = scene(new GameObject[] {unit}, player);
		unit.setSprite((byte) 0, (byte) 3);
		for (int i = 0; i < 3; i++) {
			unit.step();
		}
		assertEquals("1 unit per 100 ms toward the far end", 3.0F, unit.matrix[3], 0.01F);
		// Three more steps go 3 to 4, then turn back: 4 to 3 to 2.
		for (int i = 0; i < 3; i++) {
			unit.step();
		}
		assertEquals("and back from it", 2.0F, unit.matrix[3], 0.01F);

		// With the player at x 6 and the unit in state 1, one step moves it from 2 toward the
		// player, to 3.
		player.setPosition(6.0F, 0.0F, 0.0F);
		unit.animState = 1;
		scene.renderer.update();
		unit.step();
		assertEquals("roused, it closes in", 3.0F, unit.matrix[3], 0.01F);
		// A 1500 ms step brings the unit within reach, so it switches to strike row 5 and sets
		// hit; resolveUnitAttacks then counts that one hit and takes 3 from 59.
		Display2.deltaTime = 1500;
		scene.renderer.update();
		unit.step();
		assertEquals("within reach it strikes", 5, unit.animState);
		assertTrue(unit.hit);
		assertEquals("the strike costs the player 3", 1, scene.renderer.resolveUnitAttacks());
		assertEquals(56, GameScreen.playerHealth);
		Display2.deltaTime = 100;
		// The strike lasts one frame: the next 100 ms step returns the unit to state 1.
		unit.step();
		assertEquals("then it is roused again", 1, unit.animState);
	}

	@Test
	public void onlyAttackRowsStrikeAndAStruckDownUnitComesBack() {
		GameObject unit = new GameObject(null);
		unit.health = 120;
		PlayerController player = new PlayerController(null);
		GameScene scene = scene(new GameObject[] {unit}, player);
		unit.setPosition(0.0F, 0.0F, -3.0F);
		scene.renderer.update();
		assertEquals("the nearest unit in range is the target", 0, player.targetIndex);

		// Rows 3 and 6 each run seven 100 ms frames with resolveStrike(5.0F) every frame, but only
		// the attack row lowers health, by 20, and only once.
		player.setState(3);
		for (int i = 0; i < 7; i++) {
			player.animate();
			scene.renderer.resolveStrike(5.0F);
		}
		assertEquals("the hit reaction strikes nothing", 120, unit.health);
		player.setState(6);
		for (int i = 0; i < 7; i++) {
			player.animate();
			scene.renderer.resolveStrike(5.0F);
		}
		assertEquals("an attack strikes once", 100, unit.health);

		// A unit at 0 health in state 10 waits 2000 ms: after 19 updates (1900 ms) spawnCount is
		// still 0 and pending 0, and the 20th brings it back at 120 health with pending -1.
		unit.health = 0;
		unit.animState = 10;
		for (int i = 0; i < 19; i++) {
			scene.renderer.update();
		}
		assertEquals("down for 2 s", 0, scene.spawnCount);
		assertEquals(0, ObjectRenderer.pending);
		scene.renderer.update();
		assertEquals("then the scene brings it back", 1, scene.spawnCount);
		assertEquals(120, unit.health);
		assertEquals(-1, ObjectRenderer.pending);
	}

	/**
	 * Reads SparkEmitter's private particles array by reflection and counts the enabled entries.
	 */
	private static int liveSparks(GameScene scene) throws Exception {
		java.lang.reflect.Field pool = SparkEmitter.class.getDeclaredField("particles");
		pool.setAccessible(true);
		int live = 0;
		for (Smoother spark : (Smoother[]) pool.get(scene.renderer.sparks)) {
			live += spark.enabled ? 1 : 0;
		}
		return live;
	}

	@Test
	public void aStrikeThatLandsThrowsSparksThatGoOutAfterHalfASecond() throws Exception {
		GameObject unit = new GameObject(null);
		unit.health = 120;
		PlayerController player = new PlayerController(null);
		GameScene scene = scene(new GameObject[] {unit}, player);
		unit.setPosition(0.0F, 0.0F, -3.0F);
		// the pool's particles start live for 2000 ms
		for (int i = 0; i < 20; i++) {
			scene.update();
		}
		// Twenty 100 ms updates use up those 2000 ms, so the count starts at 0.
		assertEquals(0, liveSparks(scene));
		player.setState(6);
		// Cue 5 is played each frame until the strike lands or the attack ends, so a strike that
		// never lands fails the next assert instead of hanging.
		while (unit.health == 120 && player.animBusy) {
			scene.update();
			scene.playCue(5);
		}
		assertEquals("the strike lands", 100, unit.health);
		assertEquals("four sparks rise", 4, liveSparks(scene));
		// Four updates are 400 ms and all four sparks are still live; the fifth reaches 500 ms and
		// they go out.
		for (int i = 0; i < 4; i++) {
			scene.update();
		}
		assertEquals(4, liveSparks(scene));
		scene.update();
		assertEquals("500 ms on they are gone", 0, liveSparks(scene));
	}

	@Test
	public void aPlayerStruckToZeroHealthLosesTheStageOnceTheHitHasPlayed() {
		PlayerController player = new PlayerController(null);
		GameScene scene = scene(new GameObject[0], player);
		// The scene starts active with the player already at 0 health in hit row 3, so the loss
		// waits for that row to finish.
		scene.active = true;
		GameScreen.playerHealth = 0;
		player.setState(3);
		try {
			scene.update();
			assertFalse("not while the hit reaction plays", GameScreen.restarting);
			while (player.animBusy) {
				scene.update();
			}
			assertTrue("then the game over starts", GameScreen.restarting);
			assertFalse(scene.active);
		} finally {
			// restarting is static; clearing it keeps later tests from starting in a game over.
			GameScreen.restarting = false;
		}
	}
}
