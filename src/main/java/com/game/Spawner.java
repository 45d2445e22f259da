package com.game;

/** One monster slot of the map; the scene keeps ten per map in encounters.spawners. */
final class Spawner {
	protected BattleScene2 scene;
	/** Collision box offsets: left, top, right, bottom. */
	protected byte[] box = new byte[4];
	/** [3] is -1 while the slot is unused; [12] == 1 collides with actors instead of the player. */
	protected short[] data = new short[13];

	Spawner(BattleScene2 scene) {
		this.scene = scene;
		data[3] = -1;
	}

	/** One frame of the monster: issue 9. */
	final void update() {
	}
}
