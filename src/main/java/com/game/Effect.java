package com.game;

/**
 * The map scripts. The scene's effectManager runs them; each queued script in scene.effectList
 * is an Effect of its own (type 4 walk-in, 7 talk, 12 map script, 9/10/11/13/14 waits).
 * <p>
 * Script n of a map is eventTable[n], with its texts in cellTexts[n]: commands of four ints, an op
 * and three arguments, in parts. A part begins with op 0 (trigger type, flag) and is what that
 * trigger runs while the map's flag of the script (accessScriptFlag) holds the flag; it ends at the
 * next part. Ops (a, b, c the arguments; "who" is 0 for the script's actor, 1 for the hero):
 * 1 say (text, mode): the lines of cellTexts[n][text] in textMode mode (wait 8);
 * 2 wait (code, a, b): code 1-5 first runs the part of the child type 9, 10, 13, 14 or 11; 6 a fade
 * out (a 0) or in; 9 a ticks, the monsters moving if b; 10 until the walks end;
 * 3 move (who, direction, tiles): a walk; 4 turn (who, direction): waits for the turn (wait 11);
 * 5 map (map, x, y): the hero goes to tile x, y of map, keeping his facing and the fade;
 * 6 flag (script, value); 7 task (task): the quest offer page, then its detail page (waits 12, 13);
 * 8 page (mode): PetBattle in mode (0 and 1 the merchant, 5 the arena), scene state 17;
 * 9 combo (text, action): the combo prompt (state 19) of the keys in text, each as key + 48;
 * 10 give (category, id, count): an item, or gold (category 4, id the amount), as a drop gives it.
 */
public final class Effect {
	/** What the running step waits for; BattleScene2's state 18 switches on it. */
	static int waitingFor;
	/** Purchase waits that a script has open; cleared when a purchase ends or is cancelled. */
	public static boolean purchasePending;
	public static boolean purchaseConfirming;
	public static boolean purchaseDialogOpen;

	protected BattleScene2 scene;
	protected int scriptId;
	protected int type;
	protected byte flag;
	protected Actor owner;
	protected int step;

	/** The script runner of a scene. */
	Effect(BattleScene2 scene) {
		this.scene = scene;
	}

	/** A queued script: table scriptId, trigger type, the map's flag for it, and its actor. */
	Effect(int scriptId, int type, int flag, Actor owner) {
		this.scriptId = scriptId;
		this.type = type;
		this.flag = (byte) flag;
		this.owner = owner;
	}

	/**
	 * The runner begins again, on a map's entry (script 0 on the first visit, 1 on each) and for a
	 * new game: no wait is open. Without onEntry the scripts still queued are dropped too. The map's
	 * own script is queued by the scene's state 16.
	 */
	final void start(int script, boolean onEntry) {
		waitingFor = 0;
		if (!onEntry) {
			scene.effectList.removeAllElements();
		}
	}

	/**
	 * Runs the commands of current from its step on, until one waits (waitingFor, which state 18
	 * ends by stepping on) or leaves state 18; at the end of its part the script is done.
	 */
	final void process(Effect current) {
		current.scene = scene;
		int[] code = current.scriptId < scene.eventTable.length ? scene.eventTable[current.scriptId] : null;
		int at = find(code, current.type, current.flag);
		while (waitingFor == 0) {
			int pc = at + 4 + current.step * 4;
			if (at < 0 || pc >= code.length || code[pc] == 0) {
				scene.effectList.removeElement(current);
				return;
			}
			int a = code[pc + 1];
			int b = code[pc + 2];
			int c = code[pc + 3];
			Actor who = a == 1 ? scene.player : current.owner;
			switch (code[pc]) {
			case 1:
				scene.dialogIndex = a;
				scene.textIndex = 0;
				scene.textMode = b;
				waitingFor = 8;
				return;
			case 2:
				if (a == 6) {
					scene.camera.fadingIn = b != 0;
				} else if (a == 9) {
					scene.stepLimit = b;
					scene.stepIndex = 0;
					scene.autoRepeat = c != 0;
				}
				waitingFor = a;
				return;
			case 3:
				who.setPose(b, b, 1);
				who.pendingSteps = (byte) c;
				break;
			case 4:
				who.setPose(b, b, 0);
				scene.selectedActor = who;
				waitingFor = 11;
				return;
			case 5: {
				// The map's entry drops the queued scripts, this one too.
				int fade = scene.camera.fadeLevel;
				if (scene.enterMap(a, b, c, scene.player.state[9], false)) {
					scene.camera.fadeLevel = fade;
				}
				return;
			}
			case 6:
				scene.accessScriptFlag(-1, a, b, true);
				break;
			case 7:
				scene.pendingTask = (byte) a;
				scene.taskIndex = a;
				MenuState.current = 5;
				scene.handlers.addElement(new TaskListScreen(scene));
				waitingFor = 12;
				return;
			case 8:
				// The page's close() brings the scene back to state 18 and this script to its next step.
				scene.lastDirectionX = (byte) a;
				scene.packedStateSlot(0, 17, true);
				current.step++;
				return;
			case 9:
				// State 19 ends in free walking, so the script ends here.
				scene.inputCombo = scene.cellTexts[current.scriptId][a].getBytes();
				scene.comboLength = (byte) scene.inputCombo.length;
				scene.comboIndex = 0;
				scene.comboTimer = 60;
				scene.pendingAction = (byte) b;
				scene.effectList.removeElement(current);
				scene.packedStateSlot(0, 19, true);
				return;
			case 10:
				scene.player.addItemOrGold(b, a, c, true);
				break;
			default:
				break;
			}
			current.step++;
		}
	}

	/** Where the part of script code that trigger type runs at flag begins, or -1. */
	static int find(int[] code, int type, int flag) {
		for (int at = 0; code != null && at + 3 < code.length; at += 4) {
			if (code[at] == 0 && code[at + 1] == type && code[at + 2] == flag) {
				return at;
			}
		}
		return -1;
	}

	/** One frame of a running script: while it waits for the walks (10) or a turn (11), the movers take a tick. */
	final void advance() {
		if (scene != null && (waitingFor == 10 || waitingFor == 11)) {
			scene.effectManager.advance(true, true);
		}
	}

	/**
	 * One tick of the scripted moves: the actors (actors) and the hero (player) that have steps
	 * left step on, one tile taking tileSize / (state[22] * 2) ticks, and stand at the end; all of
	 * them animate, and the view follows the hero.
	 */
	final void advance(boolean actors, boolean player) {
		if (player) {
			walk(scene.player);
		}
		for (int i = 0; actors && i < scene.actorList.size(); i++) {
			walk((Actor) scene.actorList.elementAt(i));
		}
		if (!scene.cameraLocked) {
			scene.camera.track(scene.player);
		}
		scene.dirtyFlags |= 3;
	}

	private void walk(Actor a) {
		if (a.pendingSteps > 0) {
			short[] p = scene.tileToScreen(a.stats[0], a.stats[1], a.state[22] * 2, a.state[9]);
			a.stats[0] = p[0];
			a.stats[1] = p[1];
			p = scene.screenToTile(a.stats[0], a.stats[1], true);
			a.state[0] = (byte) p[0];
			a.state[1] = (byte) p[1];
			p = scene.tileToScreenInto(a.state[0], a.state[1], null);
			if (p[0] == a.stats[0] && p[1] == a.stats[1] && --a.pendingSteps == 0) {
				a.setPose(a.state[9], a.state[11], 0);
			}
		}
		a.tick();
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
