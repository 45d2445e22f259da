package com.game;

import java.util.Vector;

/** The monsters of the map (spawners) and the items lying on it (drops). */
final class Encounters {
	/** True on maps with monsters: the hero then walks and stands in the fighting poses 11 and 12. */
	static boolean enabled;

	protected BattleScene2 scene;
	/** Spawner slots of the current map. */
	protected Vector spawners = new Vector();
	/** Items on the ground: short[5] {id, x px, y px, category, count}. */
	protected Vector drops = new Vector();
	/** Tile offsets beside the hero, [0] first. */
	protected short[][] offsets = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};

	Encounters(BattleScene2 scene) {
		this.scene = scene;
	}

	/** Shows the effect of potion slot (or skill) id at the hero: issue 9. */
	final void spawn(int id, int type, int target, boolean follow) {
	}

	/** Spawns effect id of kind type at tile (x, y) lasting ticks: issue 9. */
	final void spawn(int id, int type, int x, int y, int ticks) {
	}

	/** Starts the fight plot ahead of the hero: issue 9. */
	final void triggerPlot(int direction) {
	}

	/** Whether the skill of this statTable row can be cast by the actor facing direction: issue 9. */
	final boolean checkEquip(Actor actor, byte[] skill, int direction) {
		return true;
	}

	/** Whether the bag takes count more of item row (of the given type): issue 9. */
	final boolean tryAdd(int row, int type, int count, boolean check) {
		return true;
	}

	/** The type of a skill: column 1 of the skills table. */
	final int getSkillType(int skill) {
		return GameScreen.readVectorValue(scene.gameScreen.itemCosts, skill, 1, null);
	}
}
