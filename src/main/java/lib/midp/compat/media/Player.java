package lib.midp.compat.media;

import android.media.MediaPlayer;

/** The MIDP Player over a prepared MediaPlayer. */
public class Player {
	private final MediaPlayer player;

	Player(MediaPlayer player) {
		this.player = player;
	}

	/** -1 loops for ever; any other count plays once. */
	public void setLoopCount(int count) {
		player.setLooping(count == -1);
	}

	/** MediaPlayer.create has already prepared the player. */
	public void prefetch() {
	}

	public void start() {
		player.start();
	}

	/** As in MIDP, a later start() goes on from where stop() left off. */
	public void stop() {
		player.pause();
	}

	public void close() {
		player.release();
	}

	/** No controls (such as "VolumeControl") are offered. */
	public Object getControl(String type) {
		return null;
	}

	/** The loudness, 0 (silent) to 100 (full), as MIDP's VolumeControl.setLevel takes it. */
	public void setLevel(int level) {
		player.setVolume(level / 100f, level / 100f);
	}
}
