import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Playing a stage (GameScreen with StageScreen): the hints and the start, the in-game menu, the
 * game over and restart, and the end of a stage with its story and map leading to the next
 * stage (or, in replay mode, back to the level select). One new game on stage 1, tests in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameFlowTest {
	private static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	private static final Throwable[] thrown = {null};
	private static GameScene scene;

	@BeforeClass
	public static void newGame() {
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown[0] = e);
		GameDriver.toMenu();
		GameDriver.press(FIRE); // Play
		GameDriver.press(LEFT_SOFT); // start
		GameDriver.waitFor("stage 1", 30000, () -> Input.state == 4 && GameScreen.currentScene instanceof BattleStage);
		scene = GameScreen.currentScene;
	}

	@Test
	public void a_theHintsAdvanceAndThenTheStageStarts() {
		GameDriver.waitFor("the hints after the opening", () -> Display2.menuResources.transitionReady);
		assertEquals(77, Display2.stage.currentPos);
		for (int hint = 78; hint <= 83; hint++) {
			GameDriver.waitFor("hint typed out", () -> Display2.stage.atTarget);
			GameDriver.press(LEFT_SOFT);
			assertEquals(hint, Display2.stage.currentPos);
			assertFalse(scene.active);
		}
		GameDriver.readHints(scene); // once the last one is read, the key starts the stage
		assertEquals(83, Display2.stage.currentPos);
		assertTrue(scene.active);
		assertNull(thrown[0]);
	}

	@Test
	public void b_theMenuOpensAndResumesAndItsSettingsGiveTheSceneNoStart() {
		GameDriver.press(RIGHT_SOFT);
		assertTrue(Display2.stage.menuOpen);
		assertFalse(scene.active);
		GameDriver.press(DOWN);
		GameDriver.press(FIRE); // settings
		assertTrue(Display2.stage.inSub);
		GameDriver.press(LEFT_SOFT); // back to the list: the key is the menu's, not the hints'
		assertFalse(Display2.stage.inSub);
		assertTrue(Display2.stage.menuOpen);
		assertFalse(scene.active);
		GameDriver.press(UP);
		GameDriver.press(RIGHT_SOFT); // resume
		assertFalse(Display2.stage.menuOpen);
		assertTrue(scene.active);
		GameDriver.press(RIGHT_SOFT); // the same key opens it again
		assertTrue(Display2.stage.menuOpen);
		GameDriver.press(FIRE); // resume with fire
		assertTrue(scene.active);
		assertEquals("the press that resumes is not an attack", 0, scene.player.animState);
	}

	@Test
	public void c_aGameOverShowsTheBannerAndTheRestartStartsTheStageAgain() {
		// the player falls with no health left, as Level2Scene's hazards make it
		GameScreen.playerHealth = 0;
		scene.player.respawnFlag = true;
		GameDriver.waitFor("the game over", () -> GameScreen.restarting);
		assertFalse(scene.active);
		GameDriver.waitFor("the banner to slide in", () -> Display2.stage.gameOverX > -170);
		assertNotNull("the banner art", Display2.stage.gameOverImage);
		GameDriver.press(LEFT_SOFT); // no hint key can start the lost stage
		assertFalse(scene.active);
		GameDriver.waitFor("the banner centred", () -> Display2.stage.gameOverX >= (GameConfig.width >> 1) - 83);
		GameDriver.press(RIGHT_SOFT); // restart
		assertFalse(GameScreen.restarting);
		assertTrue(scene.active);
		assertSame(scene, GameScreen.currentScene);
		assertEquals(-170, Display2.stage.gameOverX);
		GameDriver.sleep(300);
		assertTrue("the restarted stage is not lost at once", scene.active);
		assertTrue(GameScreen.playerHealth > 0);
	}

	@Test
	public void d_theEndOfAStageShowsItsTextAndTheMapLeadsToTheNextStage() throws Exception {
		// stage 1 has no units: 3 s after the restart it is complete
		GameDriver.waitFor("the end text", () -> Display2.stage.moveMode && Display2.stage.currentPos == 84);
		assertFalse(scene.active);
		assertTrue(scene.bossTimer >= 3000.0F);
		for (int text = 85; text <= 89; text++) {
			GameDriver.waitFor("text typed out", () -> Display2.stage.atTarget);
			GameDriver.press(LEFT_SOFT);
			assertEquals(text, Display2.stage.currentPos);
		}
		GameDriver.waitFor("the marker on the map reaching the next stage", () -> Display2.stage.shown);
		GameDriver.press(LEFT_SOFT); // the stage's question
		GameDriver.press(LEFT_SOFT); // yes
		GameDriver.waitFor("the loading screen", () -> Input.state == 2);
		assertEquals(2, GameScreen.stage);
		RecordStore store = RecordStore.openRecordStore(Util.STORE, false);
		assertEquals("the progress is saved", 2, store.getRecord(1)[0]);
		store.closeRecordStore();
		GameDriver.waitFor("stage 2", 30000, () -> Input.state == 4 && GameScreen.currentScene instanceof Level2Scene);
		assertFalse(Display2.stage.moveMode);
		GameDriver.sleep(300);
		assertNull(thrown[0]);
	}

	@Test
	public void e_aReplayStartShowsThePauseAndKeyFiveStartsTheStage() {
		// what the level select sets with the game finished (saved pending 1) for stage 4
		Display2.stage.pending = 1;
		Display2.stage.paused = true;
		GameScreen.stage = 4;
		Input.changeState(2);
		GameDriver.waitFor("the loading screen", () -> Input.state == 2);
		GameDriver.waitFor("stage 4", 30000, () -> Input.state == 4 && GameScreen.currentScene instanceof BossStage);
		GameScene boss = GameScreen.currentScene;
		GameDriver.sleep(3500);
		assertTrue(Display2.stage.paused);
		assertEquals("the paused stage has not ended", 4, Input.state);
		assertEquals(0.0F, boss.bossTimer, 0.0F);
		GameDriver.press(53);
		assertFalse(Display2.stage.paused);
		assertTrue("no opening and no hints: the stage runs", boss.active);
		GameDriver.press(RIGHT_SOFT);
		assertTrue(Display2.stage.menuOpen);
		GameDriver.press(FIRE);
		// no units: 3 s on the stage is complete, and replay mode goes back to the level select
		GameDriver.waitFor("the menu", () -> Input.state == 1);
		assertEquals(4, GameScreen.stage);
		assertNull(thrown[0]);
	}
}
