package com.game;

/**
 * initialized is true once the settings have been stored (PurchaseFlow.loadSettings reads it).
 */
final class Prefs {
	static boolean initialized = false;
}
