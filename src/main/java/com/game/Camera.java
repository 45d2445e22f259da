package com.game;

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
	/** 0 is faded out; a fade-in is done at 40. */
	protected int fadeLevel;
	protected boolean needsRedraw;

	Camera(BattleScene2 scene) {
		this.scene = scene;
	}

	/** Clears the effects and centres the view on the hero. */
	final void reset() {
		flashTimer = 0;
		shakeTimer = 0;
		shakeX = 0;
		shakeY = 0;
		hidden = false;
		fadingIn = false;
		fadePaused = false;
		fadeLevel = 0;
		needsRedraw = true;
		scene.clampCamera(scene.player.stats[0], scene.player.stats[1], true);
	}

	/** Keeps the actor in the middle of the view as far as the map edges allow. */
	final void track(Actor actor) {
		if (scene.clampCamera(actor.stats[0], actor.stats[1], false)) {
			needsRedraw = true;
		}
	}

	/** The layer under the tiles: issue 7. */
	final void drawBackground(Canvas2 g) {
	}

	/** The tiles of the visible range: issue 7. */
	final void drawTiles(Canvas2 g) {
	}

	/** The actors in scene.sortedActors, in draw order: issue 7. */
	final void drawEntities(Canvas2 g) {
	}

	/** The layer over everything: issue 7. */
	final void drawForeground(Canvas2 g) {
	}

	/** A map transition in progress instead of the tiles; false when none (issue 7). */
	final boolean drawTransition(Canvas2 g) {
		return false;
	}

	/** A full-screen overlay instead of the tiles; false when none (issue 7). */
	final boolean drawOverlay(Canvas2 g) {
		return false;
	}
}
