import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the looping music track "/track" + GameConfig.musicTrack + ".wav". Every failure is
 * caught, so without sound support or files the game runs silent.
 */
class AudioPlayer {
	private Player player;

	/** closes the old player and loads the current track, without starting it */
	void startMusic() {
		close();
		try {
			InputStream in = getClass().getResourceAsStream("/track" + GameConfig.musicTrack + ".wav");
			if (in == null) {
				return;
			}
			player = Manager.createPlayer(in, "audio/x-wav");
			player.realize();
			player.prefetch();
			player.setLoopCount(-1);
		} catch (Throwable t) {
			System.out.println("music: " + t);
			close();
		}
	}

	/** starts the loaded track if music is on */
	void applySettings() {
		if (player != null && GameConfig.soundEnabled) {
			try {
				player.start();
			} catch (Throwable t) {
				System.out.println("music: " + t);
			}
		}
	}

	void stopMusic() {
		if (player != null) {
			try {
				player.stop();
			} catch (Throwable t) {
			}
		}
	}

	/** after the options change: music that was turned off stays stopped */
	void refresh() {
		if (!GameConfig.soundEnabled) {
			stopMusic();
		}
	}

	/** called as loading starts; tracks are loaded when they are needed, so nothing to do */
	void preload() {
	}

	private void close() {
		if (player != null) {
			try {
				player.close();
			} catch (Throwable t) {
			}
			player = null;
		}
	}
}
