package com.game;

/**
 * One monster of the map: a row of the monster table (GameScreen.monsterTable; columns 0 name, 1 map,
 * 2-3 its tile, 4 sprite, 5 HP, 6 attack, 7 defence, 8 EXP, 9 gold, 10 the category of the item it
 * may leave (-1 none), 11 the item's row, 12 its chance in percent, 13 seconds until it is back).
 * It stands on its tile until the hero comes within six tiles, then walks at him and strikes him
 * once a second while it touches him. The hero's blows and skills hurt it; at 0 HP it dies, gives
 * its EXP and leaves its gold and, by chance, its item.
 */
final class Spawner {
	protected BattleScene2 scene;
	/** Collision box offsets: left, top, right, bottom. */
	protected byte[] box = new byte[4];
	/**
	 * [0..1] its tile, [2] frames until it may strike again (while dead: until it is back), [3] its
	 * row of the monster table, -1 while the slot is unused, [4] HP, [12] == 1 collides with actors
	 * instead of the hero.
	 */
	protected short[] data = new short[13];
	/** Its sprite, pixel position (stats 0-1), facing and pose (0 stand, 1 walk, 3 strike, 5 dying). */
	protected Actor body;

	Spawner(BattleScene2 scene) {
		this.scene = scene;
		data[3] = -1;
		body = new Actor(scene);
	}

	private int value(int column) {
		return GameScreen.readVectorValue(scene.gameScreen.monsterTable, data[3], column, null);
	}

	/** Puts the monster of table row, whole, on its tile. */
	final void place(int row) {
		data[3] = (short) row;
		data[0] = (short) value(2);
		data[1] = (short) value(3);
		int sprite = value(4);
		body.init(data[0], data[1], scene.gameScreen.spritePoses[sprite], scene.gameScreen.spriteInfos[sprite], 0, sprite);
		body.setPose(0, 0, 0);
		System.arraycopy(body.hitBox, 0, box, 0, 4);
		data[2] = 0;
		data[4] = (short) value(5);
	}

	/** The hero's attack and defence as his status page shows them. */
	static int attack(BattleScene hero) {
		return hero.stats[23] + hero.stats[7] * 2 + (hero.fairyCalled
				? (hero.scene.companion.stats[10] + hero.scene.companion.stats[7] * 2) * hero.skills[18][1] / 10 : 0);
	}

	static int defence(BattleScene hero) {
		return (100 + (hero.critBonus ? 15 : 0)) * (hero.stats[12] + hero.stats[8] + hero.stats[9]) / 100 + (hero.fairyCalled
				? (hero.scene.companion.stats[12] + hero.scene.companion.stats[8] + hero.scene.companion.stats[9]) * hero.skills[18][1] / 10 : 0);
	}

	/**
	 * The damage of a blow: attack less defence, at least 1, twice that for a critical one. A skill
	 * raises the attack by its power (skills column 5, the skill table's column 8) in percent a
	 * level.
	 */
	static int damage(int attack, int defence, byte[] skill, boolean critical) {
		if (skill != null) {
			attack = attack * (100 + skill[5] * skill[1]) / 100;
		}
		return Math.max(1, attack - defence) * (critical ? 2 : 1);
	}

	/** One frame of the monster. */
	final void update() {
		BattleScene hero = scene.player;
		if (data[4] <= 0) {
			// The dying pose runs through; then it is gone until it comes back.
			if (body.state[10] == 5 && !body.turnDone) {
				body.tick();
			} else if (--data[2] <= 0) {
				place(data[3]);
			}
			return;
		}
		// The last frame of the hero's blow (pose 3) strikes within the tile ahead of him, of his
		// skill (poses 13 on) the two tiles round him.
		int pose = hero.state[10];
		if ((pose == 3 || pose >= 13) && hero.turnDone && hero.state[6] == 0) {
			int reach = pose == 3 ? scene.tileSize[0] / 2 - 1 : scene.tileSize[0] * 2;
			short[] centre = scene.tileToScreen(hero.stats[0], hero.stats[1], pose == 3 ? scene.tileSize[0] : 0, hero.state[9]);
			if (body.overlaps(new short[] {(short) (centre[0] - reach), (short) (centre[1] - reach), (short) (centre[0] + reach), (short) (centre[1] + reach)})) {
				boolean critical = scene.randomBelow(100) < hero.bonuses[0] + hero.stats[8] / 28 + hero.stats[24] / 14 + hero.critRate;
				hurt(damage(attack(hero), value(7), pose == 3 ? null : hero.skills[hero.state[44]], critical));
				if (data[4] <= 0) {
					return;
				}
			}
		}
		if (data[2] > 0) {
			data[2]--;
		}
		int dx = hero.stats[0] - body.stats[0];
		int dy = hero.stats[1] - body.stats[1];
		if (!Encounters.enabled && hero.state[10] != 5 && Math.abs(dx) + Math.abs(dy) < scene.tileSize[0] * 6) {
			int dir = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 1 : 3) : (dy > 0 ? 0 : 2);
			short[] p = scene.tileToScreen(body.stats[0], body.stats[1], 2, dir);
			Actor hit = scene.resolveMove(p[0], p[1], body, this, 2);
			if (hit == body && dx != 0 && dy != 0) {
				// A wall ahead: along the other axis.
				dir = dir % 2 == 0 ? (dx > 0 ? 1 : 3) : (dy > 0 ? 0 : 2);
				p = scene.tileToScreen(body.stats[0], body.stats[1], 2, dir);
				hit = scene.resolveMove(p[0], p[1], body, this, 2);
			}
			if (hit == hero) {
				strike(hero, dir);
			} else if (hit == null) {
				body.stats[0] = p[0];
				body.stats[1] = p[1];
				if (body.state[10] != 1 || body.state[9] != dir) {
					body.setPose(dir, dir, 1);
				}
			}
		} else if (body.state[10] != 0) {
			body.setPose(body.state[9], body.state[9], 0);
		}
		body.tick();
	}

	/** Strikes the hero if it may strike again: its attack less his defence, unless he dodges. */
	private void strike(BattleScene hero, int dir) {
		if (data[2] > 0) {
			return;
		}
		data[2] = 25;
		body.setPose(dir, dir, 3);
		if (scene.randomBelow(100) >= hero.bonuses[1] + hero.stats[8] / 28) {
			int damage = damage(value(6), defence(hero), null, false);
			hero.vitals[0] = Math.max(0, hero.vitals[0] - damage);
			scene.encounters.number(damage, hero, 2);
			scene.encounters.spawn(0, 0, -1, false);
		}
	}

	/** A strike of the fairy's skill (Companion): attack raised by the skill, less the monster's defence. */
	final void struckBy(int attack, byte[] skill) {
		hurt(damage(attack, value(7), skill, false));
	}

	/** Takes a hit: the number, the spark and the hero's run of hits; at 0 HP it dies. */
	private void hurt(int damage) {
		BattleScene hero = scene.player;
		data[4] -= damage;
		scene.encounters.number(damage, body, 1);
		scene.encounters.spawn(0, 0, scene.encounters.spawners.indexOf(this), true);
		hero.hitStreak++;
		hero.hitStreakTimer = 50;
		if (hero.hitStreak >= 100) {
			scene.checkAchievement(33);
		}
		if (data[4] <= 0) {
			body.setPose(body.state[9], body.state[9], 5);
			data[2] = (short) (value(13) * 25);
			scene.killCount++;
			scene.checkAchievement(0);
			scene.checkAchievement(1);
			hero.addExperience(value(8), false);
			drop(value(9) * (scene.gameScreen.slotBuffer[2] + 1), 4, 0); // doubled once the gold pack is bought
			if (value(10) >= 0 && scene.randomBelow(100) < value(12)) {
				drop(value(11), value(10), 1);
			}
		}
	}

	private void drop(int id, int category, int count) {
		scene.encounters.drops.addElement(new short[] {(short) id, body.stats[0], body.stats[1], (short) category, (short) count});
	}
}
