/**
 * Test helper: takes the place of the game's music player (GameConfig.soundManager) and records
 * which calls the game makes, so a test can tell silence from a started track without a sound
 * device.
 */
class MusicSpy extends AudioPlayer {
	private final StringBuffer calls = new StringBuffer();

	/** puts a new spy in place of the current player */
	static MusicSpy install() {
		MusicSpy spy = new MusicSpy();
		GameConfig.soundManager = spy;
		return spy;
	}

	/** the calls so far, e.g. "load0 play stop " */
	String calls() {
		return calls.toString();
	}

	void startMusic() {
		calls.append("load" + GameConfig.musicTrack + " ");
	}

	void applySettings() {
		calls.append("play ");
	}

	void stopMusic() {
		calls.append("stop ");
	}
}
