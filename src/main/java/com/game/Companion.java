package com.game;

/** The fairy that follows the hero; an Actor the pages read like the hero. */
final class Companion extends Actor {

	Companion(BattleScene2 scene) {
		super(scene);
	}

	/** Flies after the hero, over walls, while more than a tile away; otherwise hovers. */
	@Override
	boolean handleTouch(int key, int touch) {
		int dx = scene.player.stats[0] - stats[0];
		int dy = scene.player.stats[1] - stats[1];
		if (Math.abs(dx) + Math.abs(dy) > scene.tileSize[0]) {
			int dir = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 1 : 3) : (dy > 0 ? 0 : 2);
			if (state[10] != 1 || state[9] != dir) {
				moveTo(dir, dir, 1);
			}
			short[] p = scene.tileToScreen(stats[0], stats[1], state[22] * 2, dir);
			stats[0] = p[0];
			stats[1] = p[1];
			scene.dirtyFlags |= 2;
		} else if (state[10] != 0) {
			moveTo(state[9], state[11], 0);
		}
		tick();
		return false;
	}
}
