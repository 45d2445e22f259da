package com.game;

import java.util.Arrays;

import lib.midp.compat.ui.Canvas2;

/** The view of the map: scrolling after the hero, the map layers, fades, flashes and shakes. */
final class Camera {
	protected BattleScene2 scene;
	protected int flashTimer;
	protected int shakeTimer;
	protected int shakeX;
	protected int shakeY;
	/** While set, the scene is drawn black. */
	protected boolean hidden;
	protected boolean fadingIn;
	protected boolean fadePaused;
	/**
	 * How much of the scene shows, 0 (black) to 40 (all). It rises 4 a frame while fadingIn and
	 * not fadePaused, and falls 4 a frame to 0 otherwise.
	 */
	protected int fadeLevel;
	/** The black of the current fade level, a whole screen of pixels. */
	private int[] shade;
	private int shadeLevel = -1;
	protected boolean needsRedraw;

	Camera(BattleScene2 scene) {
		this.scene = scene;
	}

	/** Clears the effects, shows the scene and centres the view on the hero. */
	final void reset() {
		flashTimer = 0;
		shakeTimer = 0;
		shakeX = 0;
		shakeY = 0;
		hidden = false;
		fadingIn = true;
		fadePaused = false;
		fadeLevel = 40;
		needsRedraw = true;
		scene.clampCamera(scene.player.stats[0], scene.player.stats[1], true);
	}

	/** Keeps the actor in the middle of the view as far as the map edges allow. */
	final void track(Actor actor) {
		if (scene.clampCamera(actor.stats[0], actor.stats[1], false)) {
			needsRedraw = true;
		}
	}

	/** Under the tiles: while a shake runs, moves the drawing by a random offset (render moves it back). */
	final void drawBackground(Canvas2 g) {
		if (shakeTimer > 0) {
			shakeX = scene.randomBelow(7) - 3;
			shakeY = scene.randomBelow(7) - 3;
			g.translate(shakeX, shakeY);
		}
	}

	/** The tiles of the visible range; tile t draws anim record tileAttributes[2t - 2], tile 0 nothing. */
	final void drawTiles(Canvas2 g) {
		short[] view = scene.viewState;
		short[] p = new short[2];
		for (int y = view[3]; y < view[5]; y++) {
			for (int x = view[2]; x < view[4]; x++) {
				int id = scene.mapGrid[y][x] >> scene.mapMetrics[1] & scene.maskValues[0];
				if (id > 0) {
					scene.tileToScreenInto(x, y, p);
					scene.gameScreen.drawAnimFrames(g, scene.tileAttributes, p[0] + view[6], p[1] + view[7], id * 2 - 2, -1, null);
				}
			}
		}
	}

	/** The map objects, the actors in scene.sortedActors in draw order, then the monsters and effects; a flash whitens them. */
	final void drawEntities(Canvas2 g) {
		for (int i = 0; i < scene.mapObjects.size(); i++) {
			draw(g, (Actor) scene.mapObjects.elementAt(i));
		}
		for (int i = 0; i < scene.sortedActors.size(); i++) {
			draw(g, (Actor) scene.sortedActors.elementAt(i));
		}
		scene.encounters.paint(g);
		if (flashTimer > 0) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		}
	}

	private void draw(Canvas2 g, Actor a) {
		if (a.sprite != null) {
			scene.gameScreen.drawAnimFrames(g, a.sprite[a.state[7]], a.stats[0] + scene.viewState[6], a.stats[1] + scene.viewState[7],
					a.state[6], -1, null);
		}
	}

	/** Over everything: the fade, one step a frame, and the end of a shake. */
	final void drawForeground(Canvas2 g) {
		if (shakeTimer > 0) {
			shakeTimer--;
		}
		if (fadingIn) {
			if (!fadePaused && fadeLevel < 40) {
				fadeLevel += 4;
			}
		} else if (fadeLevel > 0) {
			fadeLevel -= 4;
		}
		if (fadeLevel < 40) {
			if (shadeLevel != fadeLevel) {
				if (shade == null) {
					shade = new int[GameScreen.screenWidth * GameScreen.screenHeight];
				}
				Arrays.fill(shade, (40 - fadeLevel) * 255 / 40 << 24);
				shadeLevel = fadeLevel;
			}
			g.drawRGB(shade, GameScreen.screenWidth, GameScreen.screenWidth, GameScreen.screenHeight);
		}
	}

	/** A map transition in place of the tiles: while the fade is all black the tiles are skipped. */
	final boolean drawTransition(Canvas2 g) {
		return fadeLevel == 0;
	}

	/** A full-screen picture in place of the tiles: the maps have none. */
	final boolean drawOverlay(Canvas2 g) {
		return false;
	}
}
