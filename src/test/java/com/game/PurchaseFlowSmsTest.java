package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.SmsManager;
import android.view.KeyEvent;

import com.obvator.thor2enfree.GameActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The two-SMS purchase from the shop, answered only by the test's own SENT_SMS_ACTION broadcast
 * with a result code: a paid product is given and its flag kept, a failed SMS shows the toast and
 * frees the game, and a product paid earlier on the phone is given without a wait.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchaseFlowSmsTest {
	private final GameHarness game = new GameHarness();
	private BattleScene2 scene;

	@After
	public void stop() {
		game.stop();
	}

	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(GameActivity.PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** A new game with the shop open by its keys. */
	private void openTheShop() {
		scene = Pages.newGame(game);
		Pages.press(game, KeyEvent.KEYCODE_MENU, () -> Pages.page(game) instanceof PropertyScreen);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_LEFT, () -> Pages.page(game) instanceof ChoiceScreen);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_RIGHT, () -> Pages.page(game) instanceof ShopScreen);
	}

	/** The down key to the row, then OK: its purchase dialog comes. */
	private void choose(int row) {
		while (ShopScreen.selectedIndex < row) {
			int next = ShopScreen.selectedIndex + 1;
			Pages.press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> ShopScreen.selectedIndex == next);
		}
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(game.stateLine(), game.waitFor(() -> game.dialog() != null, 5000));
	}

	/**
	 * What the phone reports for the SMS just sent. The receiver then takes the waiting dialog away by
	 * Activity.removeDialog, which on Android dismisses it too; Robolectric's only forgets it, so the
	 * test dismisses it as Android would.
	 */
	private void answer(int resultCode) {
		game.activity.sendOrderedBroadcast(new Intent("SENT_SMS_ACTION"), null, null, null, resultCode, null, null);
		game.pause(100);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog && d.isShowing()) {
				d.dismiss();
			}
		}
		game.pause(200);
	}

	private String lastNumber() {
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress();
	}

	/** The dialog's OK sends an SMS; the phone says it went; for the first, the dialog comes back for the second. */
	private void payBothSms() {
		game.dialogButton(true);
		assertEquals("1065000000000001", lastNumber());
		answer(Activity.RESULT_OK);
		assertTrue(game.waitFor(() -> game.dialog() != null && game.dialogText().contains("1065000000000002"), 3000));
		game.dialogButton(true);
		assertEquals("1065000000000002", lastNumber());
		answer(Activity.RESULT_OK);
	}

	/**
	 * The gold pack and the Thor suit are given by the scene once the hero walks again (+30000 gold and
	 * the double-gold flag; the suit's four pieces); the discount card by the shop (its flag in the
	 * save and the phone's preferences). Each purchase ends with its second SMS step cleared.
	 */
	@Test
	public void aPaidPurchaseGivesTheProductAndKeepsItsFlag() {
		openTheShop();
		choose(1);
		payBothSms();
		assertTrue(GameActivity.paused);
		assertFalse(prefs().getBoolean("bSecondSMS1", true));
		assertEquals(0, scene.player.money);
		Pages.press(game, KeyEvent.KEYCODE_SOFT_RIGHT, () -> DialogHelper.current != null);
		assertEquals(30000, scene.player.money);
		assertEquals(1, scene.gameScreen.slotBuffer[2]);
		Pages.answer(game, true);
		assertFalse(GameActivity.paused);

		Pages.press(game, KeyEvent.KEYCODE_MENU, () -> Pages.page(game) instanceof PropertyScreen);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_LEFT, () -> Pages.page(game) instanceof ChoiceScreen);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_RIGHT, () -> Pages.page(game) instanceof ShopScreen);
		choose(3);
		payBothSms();
		assertTrue(game.stateLine(), game.waitFor(() -> DialogHelper.current != null, 5000));
		assertEquals(1, scene.gameScreen.slotBuffer[0]);
		assertTrue(prefs().getBoolean("isPayForHalfPrice", false));
		Pages.answer(game, true);

		choose(4);
		payBothSms();
		Pages.press(game, KeyEvent.KEYCODE_SOFT_RIGHT, () -> DialogHelper.current != null);
		assertEquals(4, scene.player.bagEquipment.size());
		for (int i = 0; i < 4; i++) {
			assertEquals(179 + i, ((short[]) scene.player.bagEquipment.elementAt(i))[0]);
		}
		Pages.answer(game, true);
	}

	/**
	 * A failed first or second SMS shows the toast and ends the wait of the discount card's purchase
	 * (the game goes on, nothing given); Back does not close a purchase dialog, whose Cancel does.
	 */
	@Test
	public void aFailedSmsShowsTheToastAndFreesTheGame() {
		openTheShop();
		choose(3);
		assertFalse(shadowOf(game.dialog()).isCancelable());
		game.dialogButton(true);
		answer(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		assertEquals("计费短信发送失败", ShadowToast.getTextOfLatestToast());
		int frame = scene.packedState[0];
		assertTrue(game.waitFor(() -> scene.packedState[0] > frame + 5, 5000));
		assertFalse(ShopScreen.cardPurchaseDone);
		assertEquals(0, scene.gameScreen.slotBuffer[0]);
		// The dialog offers the purchase again; Cancel leaves it.
		assertTrue(game.waitFor(() -> game.dialog() != null, 3000));
		game.dialogButton(false);

		ShadowToast.reset();
		choose(3);
		game.dialogButton(true);
		answer(Activity.RESULT_OK);
		assertTrue(game.waitFor(() -> game.dialog() != null && game.dialogText().contains("1065000000000002"), 3000));
		game.dialogButton(true);
		answer(SmsManager.RESULT_ERROR_NO_SERVICE);
		assertEquals("计费短信发送失败", ShadowToast.getTextOfLatestToast());
		int later = scene.packedState[0];
		assertTrue(game.waitFor(() -> scene.packedState[0] > later + 5, 5000));
		assertNull(game.dialog());
		assertFalse(GameActivity.isPayForHalfPrice);
		assertEquals(0, scene.gameScreen.slotBuffer[0]);
	}

	/** The discount card paid on this phone before (its preference), but not in this game: the shop gives it at once. */
	@Test
	public void aProductPaidEarlierOnThePhoneIsGivenWithoutAWait() {
		prefs().edit().putBoolean("isPayForHalfPrice", true).commit();
		openTheShop();
		Pages.press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> ShopScreen.selectedIndex == 1);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> ShopScreen.selectedIndex == 2);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> ShopScreen.selectedIndex == 3);
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(game.stateLine(), game.waitFor(() -> DialogHelper.current != null, 5000));
		assertNull(game.dialog());
		assertEquals(1, scene.gameScreen.slotBuffer[0]);
		Pages.answer(game, true);
	}
}
