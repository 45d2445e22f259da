package com.game;

/**
 * The map scripts. The scene's effectManager runs them; each queued script in scene.effectList
 * is an Effect of its own (type 4 walk-in, 7 talk, 12 map script, 9/10/11/13/14 waits).
 */
public final class Effect {
	/** What the running step waits for; BattleScene2's state 18 switches on it. */
	static int nextEffect;
	/** Purchase waits that a script has open; cleared when a purchase ends or is cancelled. */
	public static boolean purchasePending;
	public static boolean purchaseConfirming;
	public static boolean purchaseDialogOpen;

	protected BattleScene2 scene;
	protected int scriptId;
	protected int type;
	protected byte slot;
	protected Actor owner;
	protected int step;

	/** The script runner of a scene. */
	Effect(BattleScene2 scene) {
		this.scene = scene;
	}

	/** A queued script: table scriptId, trigger type, the map's flag for it, and its actor. */
	Effect(int scriptId, int type, int slot, Actor owner) {
		this.scriptId = scriptId;
		this.type = type;
		this.slot = (byte) slot;
		this.owner = owner;
	}

	/** Runs the scripts of the map that start on entry: issue 8. */
	final void start(int script, boolean onEntry) {
	}

	/**
	 * Runs the current step of a script. The script commands come with issue 8; until then a
	 * script ends at once, so the scene goes back to the state it came from.
	 */
	final void process(Effect current) {
		scene.effectList.removeElement(current);
	}

	/** One frame of a queued script: issue 8. */
	final void advance() {
	}

	/** One tick of the scripted moves: issue 8. */
	final void advance(boolean actors, boolean player) {
	}

	/** Whether every scripted walk has ended. */
	final boolean isDone() {
		if (scene.player.pendingSteps > 0) {
			return false;
		}
		for (int i = 0; i < scene.actorList.size(); i++) {
			if (((Actor) scene.actorList.elementAt(i)).pendingSteps > 0) {
				return false;
			}
		}
		return true;
	}

	/** Whether the selected actor has finished its turn. */
	final boolean isFinished() {
		return scene.selectedActor != null && scene.selectedActor.turnDone;
	}

	/** Whether the point (x, y) lies within a tile of the target (tx, ty). */
	final boolean hitsRect(int x, int y, int tx, int ty) {
		return Math.abs(x - tx) < scene.tileSize[0] && Math.abs(y - ty) < scene.tileSize[1];
	}
}
