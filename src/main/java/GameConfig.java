/**
 * Screen size, random numbers and the music settings shared by every screen.
 */
class GameConfig {
	static int width, height;
	static java.util.Random random;
	/** music is on and its track is loaded */
	static boolean soundEnabled;
	/** track played by soundManager: 0 title, 2 boss, 3 map */
	static int musicTrack;
	/** 1 when music was on as a level started, so the level turns it back on */
	static int soundState;
	static AudioPlayer soundManager;
}
