package com.game;

import lib.midp.compat.ui.Canvas2;

/** One drop of weather falling over the screen: type 1 streaks, type 2 flakes. */
final class Particle {
	protected BattleScene2 scene;
	protected int x;
	protected int y;
	protected int speed;

	Particle(BattleScene2 scene, int type) {
		this.scene = scene;
		x = scene.randomBelow(GameScreen.screenWidth);
		y = scene.randomBelow(GameScreen.screenHeight);
		speed = type == 1 ? 8 + scene.randomBelow(5) : 1 + scene.randomBelow(3);
	}

	/** Falls one frame; flakes drift sideways. Leaving the bottom starts again at the top. */
	final void update(int type) {
		y += speed;
		if (type == 2) {
			x += scene.randomBelow(3) - 1;
		}
		if (y > GameScreen.screenHeight) {
			y = 0;
			x = scene.randomBelow(GameScreen.screenWidth);
		}
	}

	final void draw(Canvas2 g, int type) {
		if (type == 1) {
			g.setColor(0xA0B4DC);
			g.drawLine(x, y, x - 2, y - 8);
		} else if (type == 2) {
			g.setColor(0xFFFFFF);
			g.fillRect(x, y, 2, 2);
		}
	}
}
