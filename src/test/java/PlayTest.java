import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Play (main menu item 0) with saved progress: continue over the story map, the level select, and
 * the saved progress itself. Progress is saved the way the game saves it after the map: set
 * GameScreen.stage and StageScreen.pending, then Util.instance.saveProgress(); the headless device
 * keeps record stores in memory. The tests share one running game and run in name order, because
 * the last one leaves the menu for a stage.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	private static final int LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** records what the screens draw: text ids of paragraphs, and numbers (a stage's number on the map) */
	static class TextSpy extends TextRenderer {
		final StringBuffer drawn = new StringBuffer();

		void drawWrappedText(int id, int x, int y) {
			drawn.append("text" + id + " ");
			super.drawWrappedText(id, x, y);
		}

		void drawNumber(int n, int x, int y) {
			drawn.append("number" + n + " ");
			super.drawNumber(n, x, y);
		}

		/** clears the record, waits for a few frames and tells whether they drew what */
		boolean showsSoon(String what) {
			drawn.setLength(0);
			GameDriver.sleep(300);
			return drawn.toString().contains(what + " ");
		}
	}

	private static TextSpy text;

	@BeforeClass
	public static void toMenuWithMusicOn() {
		GameDriver.toMenu(-6);
		text = new TextSpy();
		Display2.text = Display2.textRenderer = Display2.fontRenderer = Display2.sprites = Display2.scroller = text;
	}

	/** saves progress as the game does, then puts the values back as they are on a fresh start */
	private static void save(int level, int pending) {
		GameScreen.stage = (byte)level;
		Display2.stage.pending = pending;
		Util.instance.saveProgress();
		GameScreen.stage = 1;
		Display2.stage.pending = 0;
	}

	@Test
	public void levelSelectMovesThroughLevelsZeroToFiveWithTheirTexts() {
		save(7, 1);
		GameDriver.press(FIRE);
		assertTrue("pending 1 opens the level select", Display2.stage.inLevel);
		GameDriver.press(LEFT_SOFT);
		GameDriver.press(LEFT);
		assertEquals("no level before 0", 0, Display2.stage.stageIndex);
		assertEquals(2, GameScreen.stage);
		assertTrue("the map shows stage 2", text.showsSoon("number2"));
		int[] levels = new int[7];
		for (int i = 0; i < 7; i++) {
			GameDriver.press(RIGHT);
			levels[i] = Display2.stage.stageIndex * 10 + GameScreen.stage;
		}
		assertEquals("levels 1..5 pick stages 3..7, and no level after 5", "[13, 24, 35, 46, 57, 57, 57]",
				Arrays.toString(levels));
		assertTrue(text.showsSoon("number7"));
		GameDriver.press(LEFT);
		GameDriver.press(LEFT_SOFT);
		assertTrue("level 4 shows its text", text.showsSoon("text66"));
		assertEquals(6, GameScreen.stage);

		// back to the carousel, and to a game without progress for the next tests
		GameDriver.press(RIGHT_SOFT);
		GameDriver.press(RIGHT_SOFT);
		GameDriver.press(RIGHT_SOFT);
		Display2.stage.inLevel = false;
		Display2.stage.stageIndex = 0;
		Display2.stage.pending = 0;
		GameScreen.stage = 1;
		new GameScene2().unload();
	}

	@Test
	public void loadKeepsAndSavesTheUnlockWhenItIsNewerThanTheSave() {
		save(7, 0);
		Display2.stage.pending = 1; // finishing the game sets it after the last save
		new GameScene2().load();
		assertEquals(7, GameScreen.stage);
		assertEquals(1, Display2.stage.pending);
		Display2.stage.pending = 0;
		new GameScene2().load();
		assertEquals("the unlock was saved", 1, Display2.stage.pending);
		Display2.stage.pending = 0;
		GameScreen.stage = 1;
		new GameScene2().unload();
	}

	@Test
	public void saveThenLoadRestoresStageAndPending() {
		save(5, 1);
		new GameScene2().load();
		assertEquals(5, GameScreen.stage);
		assertEquals(1, Display2.stage.pending);
		Display2.stage.pending = 0;
		GameScreen.stage = 1;
		new GameScene2().unload();
	}

	@Test
	public void unloadDeletesTheSaveSoLoadKeepsAFreshStart() throws Exception {
		save(4, 1);
		new GameScene2().unload();
		String[] stores = RecordStore.listRecordStores();
		assertFalse(stores != null && Arrays.asList(stores).contains(Util.STORE));
		new GameScene2().load();
		assertEquals(1, GameScreen.stage);
		assertEquals(0, Display2.stage.pending);
	}

	@Test
	public void withSavedProgressPlayContinuesOverTheMapAndLoadsTheNextStage() {
		save(3, 0);
		GameDriver.press(FIRE);
		assertEquals("continue or new game", 1, MenuScreen.menuStage);
		assertEquals(3, GameScreen.stage);
		GameDriver.press(LEFT_SOFT);
		assertEquals("the story map", 2, MenuScreen.menuStage);
		GameDriver.waitFor("the marker to reach stage 3", () -> Display2.stage.shown);
		assertTrue(text.showsSoon("number3"));
		assertEquals("map music", 3, GameConfig.musicTrack);
		GameDriver.press(LEFT_SOFT);
		assertEquals("the stage's text", 5, MenuScreen.menuStage);
		assertTrue(text.showsSoon("text63"));
		GameDriver.press(LEFT_SOFT);
		GameDriver.waitFor("loading", () -> Input.state == 2);
		GameDriver.waitFor("the stage", 40000, () -> Input.state == 4 && GameScreen.currentScene instanceof MenuStage);
		assertEquals(3, GameScreen.stage);
		// continued in a new game screen: the stage ends, and the map's confirm loads stage 4
		GameScene scene = GameScreen.currentScene;
		GameDriver.press(FIRE); // leave the pause
		GameDriver.readHints(scene);
		GameDriver.waitFor("the end text", () -> Display2.stage.moveMode && Display2.stage.currentPos == 97);
		GameDriver.waitFor("text typed out", () -> Display2.stage.atTarget);
		GameDriver.press(LEFT_SOFT);
		GameDriver.waitFor("the map", () -> Display2.stage.shown);
		GameDriver.press(LEFT_SOFT); // the stage's question
		GameDriver.press(LEFT_SOFT); // yes
		GameDriver.waitFor("stage 4", 40000, () -> Input.state == 4 && GameScreen.currentScene instanceof BossStage);
	}
}
