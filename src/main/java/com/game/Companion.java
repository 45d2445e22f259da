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
				setPose(dir, dir, 1);
			}
			short[] p = scene.tileToScreen(stats[0], stats[1], state[22] * 2, dir);
			stats[0] = p[0];
			stats[1] = p[1];
			scene.dirtyFlags |= 2;
		} else if (state[10] != 0) {
			setPose(state[9], state[11], 0);
		}
		tick();
		release();
		return false;
	}

	/** Frames since each of the fairy's skills last struck (its cooldown counts from there). */
	private int[] charge;

	/**
	 * The fairy releases its skills by itself (skill table column 2 is 1) once the hero has learnt
	 * them: each, when its cooldown (skills column 2, seconds) has passed, strikes the monsters
	 * within two tiles of the fairy with the fairy's attack (as the arena takes it), raised by the
	 * skill's power and level.
	 */
	private void release() {
		byte[][] skills = scene.player.skills;
		if (charge == null || charge.length != skills.length) {
			charge = new int[skills.length];
		}
		int reach = scene.tileSize[0] * 2;
		short[] round = { (short) (stats[0] - reach), (short) (stats[1] - reach), (short) (stats[0] + reach), (short) (stats[1] + reach) };
		for (int s = 0; s < skills.length; s++) {
			if (skills[s][1] > 0 && GameScreen.readVectorValue(scene.gameScreen.skillTable, s, 2, null) == 1
					&& ++charge[s] >= skills[s][2] * 1000 / 40) {
				for (int i = 0; i < scene.encounters.spawners.size(); i++) {
					Spawner monster = (Spawner) scene.encounters.spawners.elementAt(i);
					if (monster.data[3] != -1 && monster.data[4] > 0 && monster.body.overlaps(round)) {
						monster.struckBy(stats[10] + stats[7] * 2, skills[s]);
						charge[s] = 0;
					}
				}
			}
		}
	}

	/** A new game: the fairy starts at level 1 with the hero's base (the arena's pet fights with it). */
	@Override
	void onEnter() {
		setLevel(1, 0, false);
	}
}
