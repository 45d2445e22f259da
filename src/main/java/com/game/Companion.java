package com.game;

/** The fairy that follows the hero; an Actor the pages read like the hero. */
final class Companion extends Actor {

	Companion(BattleScene2 scene) {
		super(scene);
	}
}
