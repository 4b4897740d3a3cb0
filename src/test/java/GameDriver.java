import org.microemu.app.Headless;

/**
 * Test helper: starts MainMIDlet once in MicroEmulator's headless device (as a user would, through
 * the ad stand-in) and drives it by key presses while its own game thread runs.
 */
final class GameDriver {
	interface Condition {
		boolean met();
	}

	static void start() {
		if (Input.quitHandler == null) {
			Headless.main(new String[] {"--appclassloader", "system", "MainMIDlet"});
		}
		waitFor("intro", () -> Input.state == 0);
	}

	static void waitFor(String what, Condition c) {
		waitFor(what, 20000, c);
	}

	/** the same with another time limit (the loading screen alone takes over 20 s) */
	static void waitFor(String what, long ms, Condition c) {
		long end = System.currentTimeMillis() + ms;
		while (!c.met()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(10);
		}
	}

	static void press(int keyCode) {
		Input.quitHandler.keyPressed(keyCode);
		sleep(80);
		Input.quitHandler.keyReleased(keyCode);
		sleep(80);
	}

	/** From the first screen to the main menu, answering the music question with "no". */
	static void toMenu() {
		toMenu(-7);
	}

	/** The same, answering the music question with the given soft key (-6 yes, -7 no). */
	static void toMenu(int musicAnswer) {
		start();
		press(musicAnswer);
		long end = System.currentTimeMillis() + 40000;
		for (int i = 0; Input.state != 1; i++) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out on the way to the main menu");
			}
			// skip the 3D intro, leave its last phase, then skip the story pages
			press(new int[] {-7, 53, -6}[i % 3]);
		}
	}

	/** the left soft key on each hint once it is typed out, until the scene runs */
	static void readHints(GameScene scene) {
		while (!scene.active) {
			waitFor("a hint typed out", () -> Display2.stage.atTarget);
			press(-6);
		}
	}

	/**
	 * Keeps a unit that a test knocked down (health 0) in its down state 10: the game thread may
	 * have read its health just before and roused it in the same frame. Waits call this each time.
	 */
	static void keepDown(GameObject unit) {
		if (unit.health <= 0 && unit.animState != 10) {
			unit.animState = 10;
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
