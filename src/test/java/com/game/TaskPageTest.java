package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The task page (TaskListScreen, page 5) and the task detail page (TaskDetailScreen, page 4):
 * the open tasks (BattleScene2.taskStates state 1 or 2) with their progress on the third line of
 * their text (texts 18 + task), and the detail page of the one picked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TaskPageTest {
	private final GameHarness game = new GameHarness();
	private TaskListScreen page;

	@After
	public void stop() {
		game.stop();
	}

	/** The task page with its list open. */
	private void openTheList() {
		page = (TaskListScreen) Pages.ring(game, 5);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> page.panelOpen == 1);
	}

	private String shown() {
		return String.join(" ", page.wrappedLines);
	}

	/**
	 * From the start: the elder's task (task 0) accepted; the task page lists it with its progress,
	 * OK opens its detail page, and Back goes back to the list.
	 */
	@Test
	public void theAcceptedTaskIsListedWithItsProgressAndItsDetailPageOpens() {
		BattleScene2 scene = Pages.newGame(game);
		BattleScene hero = scene.player;
		for (int x = 7; x <= 9; x++) {
			int to = x;
			Pages.press(game, KeyEvent.KEYCODE_DPAD_RIGHT, () -> hero.state[0] == to && hero.state[10] == 0);
		}
		Pages.press(game, KeyEvent.KEYCODE_DPAD_UP, () -> hero.state[9] == 2); // the elder
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> DialogHelper.current != null);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> scene.textIndex == 1);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> scene.pendingTask == 0 && MenuState.current == 5);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> Pages.page(game).panelOpen == 1);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> scene.pendingItem == 0);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> scene.packedStateSlot(0, 0, false) == 4);

		openTheList();
		assertEquals("The Lost Sword", page.taskNames[0]);
		assertTrue(shown(), shown().endsWith("   0/1"));
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> MenuState.current == 4 && Pages.page(game) != null);
		assertEquals(0, ((TaskDetailScreen) Pages.page(game)).task());
		Pages.press(game, KeyEvent.KEYCODE_SOFT_RIGHT, () -> MenuState.current == 5 && Pages.page(game) != null);
	}

	/**
	 * The progress by the task's type (3: the equipment carried, another: the count kept, 0: none);
	 * reopened, the list starts at the top again with its cursor; the detail page shows the task
	 * picked, else the first open one, else none.
	 */
	@Test
	public void progressGoesByTypeTheListReopensAtTheTopAndTheDetailPageShowsThePickedTask() {
		BattleScene2 scene = Pages.newGame(game);
		String[] texts = java.util.Arrays.copyOf(game.game().texts, 22); // the data have task 0's text only
		game.game().texts = texts;
		for (int task = 1; task <= 3; task++) {
			texts[18 + task] = "Task " + task + "\nIts first line.\nIts second line.";
		}
		scene.taskStates[0] = new byte[] { 1, 3, 0, 1, 0 }; // carry the Wooden Sword
		scene.taskStates[1] = new byte[] { 2, 2, 0, 5, 3 }; // a count kept: 3 of 5
		scene.taskStates[2] = new byte[] { 1, 0, 0, 0, 0 };
		scene.taskStates[3] = new byte[] { 1, 2, 0, 4, 1 };
		scene.player.addItemOrGold(0, 0, 1, false);
		openTheList();
		assertTrue(shown(), shown().endsWith("1/1"));
		Pages.press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> page.selectedTask == 1);
		assertTrue(shown(), shown().endsWith("   3/5"));
		Pages.press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> page.selectedTask == 2);
		assertTrue(shown(), shown().endsWith("Its second line."));
		Pages.press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> page.selectedTask == 3);
		assertEquals("tasks 2 and 3 in the two rows", 2, page.scrollStart);
		Pages.press(game, KeyEvent.KEYCODE_SOFT_RIGHT, () -> page.panelOpen == 0);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> page.panelOpen == 1);
		assertEquals(0, page.selectedTask);
		assertEquals("the first task's row, with the cursor", 0, page.scrollStart);

		Pages.press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> page.selectedTask == 1);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> page.selectedTask == 2);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> MenuState.current == 4 && Pages.page(game) != null);
		TaskDetailScreen detail = (TaskDetailScreen) Pages.page(game);
		assertEquals(2, detail.task());
		scene.taskStates[2][0] = 0;
		assertEquals("the picked one is no longer open", 0, detail.task());
		for (int task = 0; task < 4; task++) {
			scene.taskStates[task][0] = 0;
		}
		assertEquals(-1, detail.task());
	}
}
