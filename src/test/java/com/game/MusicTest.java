/*
 * Drives the game through GameHarness to the title's volume choice, sets it by key presses, then
 * checks through Robolectric's MediaPlayer shadow that the title and then the first loaded map
 * play their expected tracks at the matching left volume. The helpers reach the MediaPlayer by
 * reflection, so they return null or false while no player exists.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.KeyEvent;

import java.lang.reflect.Field;

import lib.midp.compat.media.Player;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The title and each map play their own raw track, at the loudness of the chosen volume. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
	private final GameHarness game = new GameHarness();

	@After
	public void stop() {
		game.stop();
	}

	/** The MediaPlayer that plays the music, or null. */
	private static MediaPlayer music(GameScreen screen) {
		Player player = screen.players[0];
		if (player == null) {
			return null;
		}
		try {
			// Player keeps its MediaPlayer in a private field named player, which is read
			// reflectively so the shadow can be queried; renaming that field makes the test fail
			// with IllegalStateException.
			Field f = Player.class.getDeclaredField("player");
			f.setAccessible(true);
			return (MediaPlayer) f.get(player);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean plays(GameScreen screen, int track) {
		MediaPlayer music = music(screen);
		// The source id is compared with a fixed base plus the track number, so tracks must have
		// consecutive resource ids; a player that exists but is stopped counts as not playing.
		return music != null && shadowOf(music).getSourceResId() == 0x7f040000 + track && music.isPlaying();
	}

	@Test
	public void titleAndMapPlayTheirTracksAtTheChosenVolume() {
		game.start();
		assertTrue(game.waitFor(() -> GameScreen.state == 107, 30000));
		GameScreen screen = game.game();
		// The right key repeats until the menu index reaches 3, and the music is then expected at
		// 3/4 = 0.75 of full volume.
		assertTrue(game.keyUntil(KeyEvent.KEYCODE_DPAD_RIGHT, () -> screen.menuIndex == 3)); // volume 3 of 4
		assertTrue(game.keyUntil(KeyEvent.KEYCODE_DPAD_CENTER, () -> GameScreen.state != 107));
		assertTrue(game.waitFor(() -> GameScreen.state == 100, 10000));
		assertTrue("the title track", plays(screen, 0));
		assertEquals(0.75f, shadowOf(music(screen)).getLeftVolume(), 0.001f);

		assertTrue(game.keyUntil(KeyEvent.KEYCODE_DPAD_CENTER, () -> GameScreen.state == 101)); // New Game
		// The map index must be non-negative before it indexes mapMusic, so the table is not read
		// before a map is loaded.
		assertTrue("the map's track", game.waitFor(() -> screen.scene.currentMap >= 0
				&& plays(screen, screen.mapMusic[screen.scene.currentMap]), 30000));
		// The chosen volume carries over to the map's player, so the same 0.75 is expected.
		assertEquals(0.75f, shadowOf(music(screen)).getLeftVolume(), 0.001f);
	}
}
