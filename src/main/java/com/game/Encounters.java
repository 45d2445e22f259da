package com.game;

import java.util.Vector;

import lib.midp.compat.ui.Canvas2;

/**
 * The fights of the map: its monsters (the spawners, filled from the monster table on entry), the
 * items they leave on the ground (drops), and the effects and damage numbers shown over the map.
 */
final class Encounters {
	/**
	 * True while the hero flies (key 7, the flight bought as SMS product 2): he then walks and
	 * stands in poses 11 and 12, over walls and through actors, and the monsters leave him be. The
	 * maps where he may not fly turn it off on entry.
	 */
	static boolean enabled;

	protected BattleScene2 scene;
	/** Spawner slots of the current map. */
	protected Vector spawners = new Vector();
	/** Items on the ground: short[5] {id (gold: the amount), x px, y px, category, count}. */
	protected Vector drops = new Vector();
	/** Tile offsets beside the hero, [0] first. */
	protected short[][] offsets = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
	/**
	 * Shown on the map: int[] {effectSet anim (-1: a number), its part (or the number), x px, y px,
	 * frames left, the spawner followed (-1 the hero, -2 none), digit anim of a number}.
	 */
	protected Vector effects = new Vector();

	Encounters(BattleScene2 scene) {
		this.scene = scene;
	}

	/**
	 * Puts the monsters of the monster table (GameScreen.monsterTable) whose column 1 is this map into
	 * the spawners, in table order; the effects of the last map end.
	 */
	final void enter(int map) {
		effects.removeAllElements();
		int n = 0;
		for (int row = 0; row < scene.gameScreen.monsterTable.size() / 2 - 1 && n < spawners.size(); row++) {
			if (GameScreen.readVectorValue(scene.gameScreen.monsterTable, row, 1, null) == map) {
				((Spawner) spawners.elementAt(n++)).place(row);
			}
		}
	}

	/** Shows part id of effect anim type on the hero (target -1) or on spawner target for 12 frames. */
	final void spawn(int id, int type, int target, boolean follow) {
		Actor at = target < 0 ? scene.player : ((Spawner) spawners.elementAt(target)).body;
		effects.addElement(new int[] {type, id, at.stats[0], at.stats[1], 12, follow ? target : -2, 0});
	}

	/** Shows part id of effect anim type on tile (x, y) for ticks frames. */
	final void spawn(int id, int type, int x, int y, int ticks) {
		short[] p = scene.tileToScreenInto(x, y, new short[2]);
		effects.addElement(new int[] {type, id, p[0], p[1], ticks, -2, 0});
	}

	/** A damage number rising from the actor for 20 frames, in digit anim colour (1 yellow, 2 red). */
	final void number(int value, Actor at, int colour) {
		effects.addElement(new int[] {-1, value, at.stats[0], at.stats[1] - 8, 20, -2, colour});
	}

	/** The monsters, then the effects, which count down a frame. */
	final void paint(Canvas2 g) {
		GameScreen screen = scene.gameScreen;
		for (int i = 0; i < spawners.size(); i++) {
			Spawner s = (Spawner) spawners.elementAt(i);
			Actor a = s.body;
			// A dead monster shows until its dying pose has run through.
			if (s.data[3] != -1 && a.sprite != null && (s.data[4] > 0 || a.state[10] == 5 && !a.turnDone)) {
				screen.drawAnimFrames(g, a.sprite[a.state[7]], a.stats[0] + scene.viewState[6], a.stats[1] + scene.viewState[7],
						a.state[6], -1, null);
			}
		}
		for (int i = effects.size() - 1; i >= 0; i--) {
			int[] e = (int[]) effects.elementAt(i);
			if (e[5] > -2) {
				Actor at = e[5] < 0 ? scene.player : ((Spawner) spawners.elementAt(e[5])).body;
				e[2] = at.stats[0];
				e[3] = at.stats[1];
			}
			int x = e[2] + scene.viewState[6];
			int y = e[3] + scene.viewState[7];
			if (e[0] < 0) {
				screen.drawCharString(g, x - String.valueOf(e[1]).length() * 3, y - (20 - e[4]), String.valueOf(e[1]), null, e[6], 6);
			} else {
				screen.drawVectorFrame(g, screen.effectSet, x, y, e[0], e[1], null);
			}
			if (--e[4] <= 0) {
				effects.removeElementAt(i);
			}
		}
	}

	/** Key 7: the hero takes off if he has bought the flight, or lands where he can stand. */
	final void toggleFlight(int direction) {
		BattleScene hero = scene.player;
		if (scene.gameScreen.slotBuffer[7] != 1) {
			return;
		}
		hero.setPose(direction, direction, enabled ? 0 : 12);
		if (enabled && scene.resolveMove(hero.stats[0], hero.stats[1], hero, null, 2) != null) {
			hero.setPose(direction, direction, 12);
			return;
		}
		enabled = !enabled;
	}

	/**
	 * Starts the skill of this row of skills when the actor stands or walks on the ground: it turns
	 * to direction in the skill pose 13, whose end strikes round him (Spawner.update).
	 */
	final boolean startSkill(Actor actor, byte[] skill, int direction) {
		if (actor.state[10] > 1) {
			return false;
		}
		actor.setPose(direction, direction, 13);
		return true;
	}

	/**
	 * Whether the bag takes count more of item row (of the given type; 1 a piece of equipment). A
	 * row already held adds to its stack; anything else needs one of the bag's 64 places, which
	 * each row held and each piece of equipment takes.
	 */
	final boolean hasRoom(int row, int type, int count, boolean check) {
		BattleScene hero = scene.player;
		if (count < 0 || type != 1 && hero.itemCounts[row][2] > 0) {
			return true;
		}
		int used = hero.bagEquipment.size();
		for (int i = 0; i < hero.itemCounts.length; i++) {
			used += hero.itemCounts[i][2] > 0 ? 1 : 0;
		}
		for (int i = 0; i < hero.equipTable.length; i++) {
			used += hero.equipTable[i][2] > 0 ? 1 : 0;
		}
		return used < 64;
	}

	/** The type of a skill: column 1 of the skills table. */
	final int getSkillType(int skill) {
		return GameScreen.readVectorValue(scene.gameScreen.skillTable, skill, 1, null);
	}
}
