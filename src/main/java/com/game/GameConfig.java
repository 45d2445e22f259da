package com.game;

/**
 * Build settings. unlocked is the full-story purchase (GameActivity.isPayForGame), kept by
 * GameActivity.loadPayFlags; it stays false unless paid.
 */
public final class GameConfig {
	public static boolean unlocked = false;
}
