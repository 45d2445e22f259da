package com.game;

import lib.midp.compat.ui.Canvas2;

/**
 * State of the menu pages: the open page (-1 none), the page index and the scroll offset.
 */
final class MenuState {
	static int current = -1;

	static int index;

	static int scrollOffset;

	/**
	 * Draws the two soft-key labels at the bottom corners: left at x, right at screenWidth - x, with
	 * y as their bottom edge.
	 */
	static void drawSoftKeys(Canvas2 g, String left, String right, int x, int y, int color) {
		g.setColor(color);
		g.drawString(left, x, y, 36);
		g.drawString(right, GameScreen.screenWidth - x, y, 40);
	}
}
