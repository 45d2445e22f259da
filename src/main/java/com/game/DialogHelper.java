package com.game;

import com.obvator.thor2enfree.GameThread;

import lib.midp.compat.ui.Canvas2;

/**
 * The scene's message and confirm box. showMessage and confirm run on the game loop thread: they
 * draw frames themselves until the player answers, while GameScreen.paint draws the box as long
 * as current is set.
 */
final class DialogHelper {
	static DialogHelper current;

	/** Name shown above the next message, cleared once it is answered. */
	static String speaker;

	private static DialogHelper instance;

	byte portraitSide;

	private final BattleScene2 scene;

	private final GameScreen screen;

	private String[] lines = new String[0];

	private short[] portraitFrame;

	private boolean asking;

	/** The box's mode: 4 at the top, 5 in the middle, others at the bottom of the screen. */
	private int mode;

	private DialogHelper(BattleScene2 scene) {
		this.scene = scene;
		this.screen = scene.gameScreen;
	}

	static DialogHelper getInstance(BattleScene2 scene) {
		if (instance == null || instance.scene != scene) {
			instance = new DialogHelper(scene);
		}
		return instance;
	}

	static void clear() {
		current = null;
		speaker = null;
	}

	/**
	 * Shows text until any key or touch. portrait is the anim list of a portrait to draw beside
	 * it (on the left, or on the right while the portrait byte is 1), or null. Modes 0-2 are the
	 * message and dialog box at the bottom; the script's captions take 4 (top), 5 (middle) and 6.
	 */
	void showMessage(String text, short[] portrait, int mode) {
		lines = screen.wrapText(text, GameScreen.screenWidth - 40, false);
		portraitFrame = portrait;
		this.mode = mode;
		waitAnswer(false);
	}

	/**
	 * Shows text with OK and Back and returns true for OK (-6, 12, 23 or a touch on the left half),
	 * false for Back (-5 or a touch on the right half).
	 */
	boolean confirm(String text, int mode) {
		lines = screen.wrapText(text, GameScreen.screenWidth - 40, false);
		portraitFrame = null;
		this.mode = mode;
		return waitAnswer(true);
	}

	private boolean waitAnswer(boolean asking) {
		this.asking = asking;
		current = this;
		screen.resetKeys();
		screen.resetTouch();
		int key = 0;
		while (key == 0) {
			GameThread.getInstance().drawFrame();
			GameScreen.sleep(40);
			key = screen.pollInput();
			int touch = screen.readTouch();
			if (touch != 0) {
				key = (touch >> 16) < GameScreen.deviceWidth / 2 ? -6 : -5;
			}
			if (asking && key != -6 && key != 12 && key != 23 && key != -5) {
				key = 0;
			}
		}
		clear();
		screen.resetKeys();
		screen.resetTouch();
		return key != -5;
	}

	void paint(Canvas2 g) {
		int height = Math.min(lines.length * screen.lineHeight + 20, GameScreen.screenHeight - 40);
		int top = mode == 4 ? 40 : mode == 5 ? (GameScreen.screenHeight - height) / 2 : GameScreen.screenHeight - height - 10;
		screen.drawTiledFrame(g, 10, top, GameScreen.screenWidth - 20, height, 12, 12, 5, 0);
		if (portraitFrame != null) {
			screen.drawAnimFrames(g, portraitFrame, portraitSide == 1 ? GameScreen.screenWidth - 50 : 50, top - 40, 0, -1, null);
		}
		if (speaker != null) {
			GameScreen.drawLabel(speaker, portraitFrame != null && portraitSide != 1 ? 80 : 20, top - screen.lineHeight, g, 16777215, 0, 20);
		}
		drawTextList(g, 20, top + 10, GameScreen.screenWidth - 40, height - 20, lines, 0, null, 5912108, 13669736, false);
		if (asking) {
			MenuState.drawSoftKeys(g, "OK", "Back", 10, GameScreen.screenHeight - 4, 16777215);
		}
	}

	/**
	 * Draws lines from first on, one per lineHeight, as many as fit in h. clip, when given, limits
	 * the drawing to left, top, right, bottom. With arrows, the up and down arrows of the scroll
	 * keys show at the bottom centre while there are lines above or below.
	 */
	void drawTextList(Canvas2 g, int x, int y, int w, int h, String[] lines, int first, short[] clip, int color,
			int shadow, boolean arrows) {
		if (clip != null) {
			g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
		}
		int rows = h / screen.lineHeight;
		for (int i = first; i < lines.length && i < first + rows; i++) {
			GameScreen.drawLabel(lines[i], x, y + (i - first) * screen.lineHeight, g, color, shadow, 20);
		}
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		if (arrows && first > 0) {
			screen.drawVectorFrame(g, screen.uiSet, GameScreen.screenWidth / 2 - 12, GameScreen.screenHeight - 16, 4, 2, null);
		}
		if (arrows && first + rows < lines.length) {
			screen.drawVectorFrame(g, screen.uiSet, GameScreen.screenWidth / 2 + 17, GameScreen.screenHeight - 16, 4, 3, null);
		}
	}
}
