package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;
import android.view.KeyEvent;

import com.obvator.thor2enfree.GameActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The shop page, right of the menu ring's system page, and its rows' purchase dialogs (no SMS result comes back). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopPageTest {
	private final GameHarness game = new GameHarness();

	@After
	public void stop() {
		game.stop();
	}

	/**
	 * Left from the status page goes round to the system page, right on to the shop; the down key
	 * moves its cursor; a row's OK opens its purchase dialog (the discount card's keeps the game
	 * waiting), Cancel lets the game go on with nothing granted, and the dialog's OK sends the first
	 * SMS, still granting nothing.
	 */
	@Test
	public void aShopRowOpensItsPurchaseDialogAndCancelGrantsNothing() {
		BattleScene2 scene = Pages.newGame(game);
		Pages.press(game, KeyEvent.KEYCODE_MENU, () -> Pages.page(game) instanceof PropertyScreen);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_LEFT, () -> Pages.page(game) instanceof ChoiceScreen);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_RIGHT, () -> Pages.page(game) instanceof ShopScreen);
		assertEquals(15, scene.packedStateSlot(0, 0, false));
		ShopScreen shop = (ShopScreen) Pages.page(game);
		for (int row = 1; row <= 3; row++) {
			int next = row;
			Pages.press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> ShopScreen.selectedIndex == next);
			assertEquals(next, shop.selectedRow);
		}
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(game.stateLine(), game.waitFor(() -> game.dialog() != null, 5000));
		assertTrue(game.dialogText().contains(GameActivity.shopItems[3][0]));
		// The game waits for the card's purchase to end.
		int frame = scene.packedState[0];
		game.pause(500);
		assertEquals(frame, scene.packedState[0]);
		game.dialogButton(false);
		assertTrue(game.waitFor(() -> scene.packedState[0] > frame + 5, 5000));
		assertNull(game.dialog());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		assertEquals(0, scene.gameScreen.slotBuffer[0]);
		assertFalse(GameActivity.isPayForHalfPrice);

		Pages.press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> ShopScreen.selectedIndex == 4);
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(game.stateLine(), game.waitFor(() -> game.dialog() != null, 5000));
		assertTrue(game.dialogText().contains(GameActivity.shopItems[4][0]));
		game.dialogButton(true);
		assertEquals("1065000000000001", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		game.pause(500);
		assertEquals(0, scene.player.bagEquipment.size());
		assertFalse(GameActivity.paused);
	}
}
