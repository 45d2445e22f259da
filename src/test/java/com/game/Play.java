package com.game;

import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README, "Start the game"): runs the game under Robolectric as Android starts it and
 * plays a script of input into it. Not a test: surefire runs it only when asked, with
 * -Dtest=Play -Dplay=SCRIPT. One step a line; after each step one line of the game's state is
 * printed. Steps: wait N (frames of 40 ms) or wait Nms; key NAME (an Android key code name such as
 * DPAD_DOWN, MENU or 5, or a number); tap X Y (device pixels); back; dialog positive|negative;
 * shot FILE (the current frame as PNG). Blank lines and # comments are skipped.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
	@Test
	public void play() throws Exception {
		String script = System.getProperty("play");
		if (script == null) {
			throw new IllegalArgumentException("name a script: -Dplay=FILE");
		}
		PrintStream out = System.out;
		// GameThread.drawFrame prints a trace each frame when the host's surface gives no canvas
		// (Robolectric's never does): those go to a file, not between the state lines.
		System.setErr(new PrintStream(new FileOutputStream("target/play-stderr.log"), true));
		GameHarness game = new GameHarness().start();
		out.println("start                  " + game.stateLine());
		try (BufferedReader in = new BufferedReader(new FileReader(script))) {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] s = line.split("\\s+");
				switch (s[0]) {
				case "wait":
					game.pause(s[1].endsWith("ms") ? Integer.parseInt(s[1].substring(0, s[1].length() - 2))
							: Integer.parseInt(s[1]) * 40);
					break;
				case "key":
					int code = s[1].matches("\\d\\d+") ? Integer.parseInt(s[1]) : KeyEvent.keyCodeFromString("KEYCODE_" + s[1]);
					if (code == KeyEvent.KEYCODE_UNKNOWN) {
						throw new IllegalArgumentException("unknown key: " + s[1]);
					}
					game.key(code);
					break;
				case "back":
					game.key(KeyEvent.KEYCODE_BACK);
					break;
				case "tap":
					game.tap(Float.parseFloat(s[1]), Float.parseFloat(s[2]));
					break;
				case "dialog":
					game.dialogButton(s[1].startsWith("pos"));
					break;
				case "shot":
					game.shot(s[1]);
					break;
				case "focus": // focus off|on: the window loses or gets back the input focus
					game.controller.windowFocusChanged(s[1].equals("on"));
					break;
				case "activity": // activity pause|resume: the Activity goes to the background and back
					if (s[1].equals("pause")) {
						game.controller.pause();
					} else {
						game.controller.resume();
					}
					break;
				default:
					throw new IllegalArgumentException("unknown step: " + line);
				}
				out.println(String.format("%-22s", line) + " " + game.stateLine());
			}
		}
	}
}
