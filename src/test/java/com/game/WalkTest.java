package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.obvator.thor2enfree.GameThread;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The rules of walking on a map, on a new game's scene driven frame by frame (the game loop is not
 * started): a press walks a tile, walls, tile 0 and the map edge stop the hero, a slide tile turns
 * his step aside, the camera follows within the map, the minimap marks walls on a clear ground in
 * a border, and the first load of a map shows the loading screen. Map 0 (tools/assets/maps/0.txt):
 * the hero starts on 6,6 facing down; a tree at 3,6, tile 0 at 10-11,8-9, a slide corner at 6,3,
 * the top edge open at column 20; 40 x 30 tiles of 16 px.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WalkTest {
	private GameScreen game;
	private BattleScene2 scene;
	private BattleScene hero;

	@Before
	public void newGame() {
		game = GameHarness.engine();
	}

	/** New game (as the title's row 0 starts it), then the frames up to free walking. */
	private void start() {
		scene = GameHarness.newScene(game);
		hero = scene.player;
		assertEquals(4, scene.packedStateSlot(0, 0, false));
	}

	/** One frame with the key held, then frames without input until the hero stands again. */
	private void press(int key) {
		scene.updateFrame(key, 0);
		for (int i = 0; i < 20 && hero.state[10] != 0; i++) {
			scene.updateFrame(0, 0);
		}
	}

	private void place(int x, int y) {
		hero.init(x, y, hero.sprite, hero.spriteInfo, 0, 0);
	}

	private String tile() {
		return hero.state[0] + "," + hero.state[1];
	}

	@Test
	public void aNewDirectionTurnsThenEachPressWalksATile() {
		start();
		assertEquals("6,6", tile());
		press(21);
		assertEquals("turned left, still on its tile", 3, hero.state[9]);
		assertEquals(104, hero.stats[0]);
		press(21);
		assertEquals("5,6", tile());
		assertEquals(88, hero.stats[0]);
		press(11);
		assertEquals("4,6", tile());
		assertEquals("the walk ends standing, facing left", 3, hero.state[7]);
	}

	@Test
	public void wallsTileZeroAndTheMapEdgeStopTheHero() {
		start();
		press(21);
		for (int i = 0; i < 4; i++) {
			press(21);
		}
		assertEquals("the tree on 3,6 stops him at the middle of 4,6", "4,6", tile());
		assertEquals(72, hero.stats[0]);
		place(12, 8);
		for (int i = 0; i < 3; i++) {
			press(21);
		}
		assertEquals("tile 0 on 11,8 is solid", "12,8", tile());
		assertEquals(200, hero.stats[0]);
		place(20, 2);
		for (int i = 0; i < 4; i++) {
			press(19);
		}
		assertEquals("the top edge stops him on row 0", "20,0", tile());
		assertEquals(8, hero.stats[1]);
	}

	@Test
	public void aSlideTileTurnsTheBlockedStepAside() {
		start();
		press(19);
		press(19);
		press(19);
		assertEquals("6,4", tile());
		press(19);
		assertEquals("the corner's top left quarter turned his step to the right", 108, hero.stats[0]);
		assertEquals(2, hero.state[9]);
		press(19);
		press(19);
		assertEquals("past the corner", "6,1", tile());
	}

	@Test
	public void theCameraFollowsTheHeroWithinTheMap() {
		start();
		assertEquals("near the left and top edges the view stays at 0", 0, scene.viewState[6]);
		assertEquals(0, scene.viewState[7]);
		place(20, 14);
		scene.updateFrame(0, 0);
		assertEquals("centred on 328,232", 240 - 328, scene.viewState[6]);
		assertEquals(160 - 232, scene.viewState[7]);
		place(38, 28);
		scene.updateFrame(0, 0);
		assertEquals("clamped at the map's right edge (640 px)", 480 - 640, scene.viewState[6]);
		assertEquals("and its bottom edge (480 px)", 320 - 480, scene.viewState[7]);
	}

	@Test
	public void theMinimapMarksWallsOnAClearGroundWithinABorder() {
		start();
		Bitmap map = scene.minimapFull.bitmap;
		// Full map: 4 px a tile from 1,1; the ground of tile 6,6 is clear, a tree's and tile 0's
		// quarters are translucent black.
		assertEquals(0, map.getPixel(1 + 6 * 4 + 1, 1 + 6 * 4 + 1));
		assertEquals(0x64000000, map.getPixel(1 + 3 * 4, 1 + 6 * 4));
		assertEquals(0x64000000, map.getPixel(1 + 10 * 4 + 2, 1 + 8 * 4 + 2));
		assertEquals("the small map, 2 px a tile", 0x64000000, scene.minimap.bitmap.getPixel(1 + 10 * 2 + 1, 1 + 8 * 2 + 1));
		assertEquals("and its border's right edge", 0x64000000, scene.minimap.bitmap.getPixel(81, 30));
	}

	@Test
	public void theFirstLoadOfAMapShowsTheLoadingScreen() throws ReflectiveOperationException {
		GameScreen.state = 100; // New game is chosen on the title
		start();
		Field buffer = GameThread.class.getDeclaredField("backBuffer");
		buffer.setAccessible(true);
		Bitmap frame = (Bitmap) buffer.get(GameThread.getInstance());
		// The last frame drawn while the map's images loaded is the loading screen.
		assertTrue("with the map's name", white(frame, 64, 88) > 20);
		assertTrue("and its recommended level", white(frame, 90, 110) > 20);
	}

	private static int white(Bitmap frame, int top, int bottom) {
		int n = 0;
		for (int y = top; y < bottom; y++) {
			for (int x = 0; x < frame.getWidth(); x++) {
				n += frame.getPixel(x, y) == 0xFFFFFFFF ? 1 : 0;
			}
		}
		return n;
	}
}
