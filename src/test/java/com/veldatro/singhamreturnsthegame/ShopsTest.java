/*
 * Checks the shop hub and its three shops by tapping screen points from the main menu, with coins,
 * crystals and tutorial flags set first. Results are read back from SharedPreferences and from the
 * activity's tutorial index, where refusals show up as dialog numbers. Each test builds a fresh
 * Phone in start(), then enter() walks from the menu to the hub and on to one shop. Store
 * purchases are finished by the test through BillingStandIn.completePurchase and fed back through
 * onActivityResult.
 */
package com.veldatro.singhamreturnsthegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.veldatro.singhamreturnsthegame.parameters.Params;
import com.veldatro.singhamreturnsthegame.views.CrystalView;
import com.veldatro.singhamreturnsthegame.views.GadgetView;
import com.veldatro.singhamreturnsthegame.views.OmnitrixView;
import com.veldatro.singhamreturnsthegame.views.PlumberView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The shop hub and its three shops, reached from the main menu and touched as a player does, on
 * the phone's 16:9 screen. Points are fractions of the screen, worked out from where the screens
 * place their buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopsTest {

	/**
	 * Points assume a 16:9 screen; x offsets given in screen heights are divided by A to become
	 * width fractions.
	 */
	private static final float A = 16f / 9;
	/**
	 * The menu is laid out in a centred 4:3 area: adding (A − 4/3)/2 ≈ 0.2222 moves its x into
	 * full-screen heights, so x = (1.0032552 + 0.2222)/A ≈ 0.6893.
	 */
	private static final float[] MENU_SHOP = {(1.0032552f + (A - 4f / 3) / 2) / A, 0.8222656f};
	private static final float[] OMNITRIX = {0.5f - 0.14713542f / A, 0.33333334f + 0.014322917f};
	private static final float[] CRYSTALS = {0.5f + 0.15234375f / A, 0.33333334f + 0.1842448f};
	private static final float[] GADGETS = {0.5f - 0.14713542f / A, 0.33333334f + 0.35481772f};
	private static final float[] BACK = {0.107421875f / A, 0.91015625f};
	private static final float[] BUY = {0.75f, 0.5f + 0.25455727f};
	private static final float[] FREE = {0.75f, 0.5f - 0.27408853f};
	// a menu dialog's button, and its OK and NO when it has both
	private static final float[] DIALOG = {0.888671875f / A, 0.69368490f};
	private static final float[] DIALOG_OK = {(0.888671875f - 0.1953125f) / A, 0.69368490f};
	private static final float[] DIALOG_NO = {(0.888671875f + 0.1953125f) / A, 0.69368490f};

	private Phone phone;

	/**
	 * Items sit 60° apart on a circle of radius 346/1536 screen heights around (0.23 of the width,
	 * mid-height), with item 0 at the top; item 2 lands at about (0.120, 0.613).
	 */
	private static float[] item(int i) {
		return new float[] {0.23f - 346f / 1536 * (float) Math.sin(Math.PI * i / 3) / A,
				0.5f - 346f / 1536 * (float) Math.cos(Math.PI * i / 3)};
	}

	private void tap(float[] at) {
		phone.tap(at[0] * phone.screen().getWidth(), at[1] * phone.screen().getHeight());
	}

	private SharedPreferences prefs() {
		return phone.activity.getSharedPref();
	}

	private void start(boolean tutorials_done, int coins, int crystals) {
		phone = new Phone();
		SharedPreferences.Editor e = phone.activity.getPrefEditor();
		for (int t = 1; t <= 43; t++) {
			// With tutorials not done, only flags 1 to 17 are set, which puts a new player at
			// dialog 18 on reaching the hub.
			e.putBoolean("tutorial_" + t, tutorials_done || t <= 17);
		}
		e.putInt("coins", coins).putInt("crystals", crystals).commit();
	}

	// From the main menu (as the language picker leaves for it) to the hub, then to the shop
	// behind the hub's button at 'button'.
	private void enter(float[] button, Class<? extends View> shop) {
		// Skips the splashes straight to the main menu, and the 2.2 s lets the menu come up before
		// it is tapped; a null button stops at the hub.
		phone.activity.onSplashFourComplete();
		phone.run(2200);
		tap(MENU_SHOP);
		assertTrue(phone.until(PlumberView.class, 3000));
		phone.run(800);
		if (button != null) {
			tap(button);
			assertTrue(phone.until(shop, 3000));
			phone.run(1000);
		}
	}

	@Test
	public void hubOpensTheUpgradeStationWhichUpgradesForCoinsAndRefusesWhenShortAndBackReturns() {
		start(true, 600, 0);
		enter(OMNITRIX, OmnitrixView.class);
		tap(BUY);
		assertEquals(100, prefs().getInt("coins", 0));
		assertEquals(2, prefs().getInt("upgrade_0", 0));
		tap(BUY);
		// With 100 coins left the next upgrade is refused and dialog 37 opens; NO closes it (index
		// 0) and charges nothing.
		assertEquals(37, phone.activity.getTutorialIndex());
		tap(DIALOG_NO);
		assertEquals(0, phone.activity.getTutorialIndex());
		assertEquals(100, prefs().getInt("coins", 0));
		tap(BACK);
		assertTrue(phone.until(PlumberView.class, 3000));
	}

	@Test
	public void gadgetShopSellsTheSelectedGadgetAtTheRemotePriceAndSendsToCrystalsWhenShort() {
		// the price server's table says 10; the shop must sell at its price
		Params.GADGET_PRICE[2] = 1000;
		start(true, 0, 15);
		enter(GADGETS, GadgetView.class);
		tap(BUY);
		// 15 − 10 = 5 crystals: the charge is 10, not the 1000 written into Params, and with no
		// item tapped the sale goes to gadgets_2.
		assertEquals(5, prefs().getInt("crystals", 0));
		assertEquals(1, prefs().getInt("gadgets_2", 0));
		tap(BUY);
		// 5 crystals are too few, so dialog 38 opens; its OK leads to the crystal shop without a
		// second sale.
		assertEquals(38, phone.activity.getTutorialIndex());
		tap(DIALOG_OK);
		assertTrue(phone.until(CrystalView.class, 3000));
		assertEquals(1, prefs().getInt("gadgets_2", 0));
	}

	@Test
	public void crystalsTradeForCoinsAtOnceAndRefuseWhenShort() {
		start(true, 0, 60);
		enter(CRYSTALS, CrystalView.class);
		tap(item(2));
		tap(BUY);
		// Item 2 trades 50 crystals for 500 coins; the 10 left are too few, which gives dialog 40.
		assertEquals(10, prefs().getInt("crystals", 0));
		assertEquals(500, prefs().getInt("coins", 0));
		tap(BUY);
		assertEquals(40, phone.activity.getTutorialIndex());
		assertEquals(10, prefs().getInt("crystals", 0));
	}

	@Test
	public void storePackShowsTheStorePriceCancelChangesNothingAndACompletedPurchaseCreditsOnce() {
		start(true, 0, 10);
		enter(CRYSTALS, CrystalView.class);
		assertEquals("$0.99", Params.IAP_PRICES[4]);
		tap(item(4));
		tap(BUY);
		Intent buy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("crystals_1", buy.getStringExtra("sku"));
		// 4749 is the request code the result is delivered under; cancelling opens dialog 41 and
		// adds no crystals.
		shadowOf(phone.activity).callOnActivityResult(4749, Activity.RESULT_CANCELED, new Intent());
		assertEquals(41, phone.activity.getTutorialIndex());
		tap(DIALOG);
		phone.run(500);
		assertEquals(10, prefs().getInt("crystals", 0));

		tap(BUY);
		buy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The returned data is what the app reads from INAPP_PURCHASE_DATA; dialog 42 and a single
		// credit of 50 crystals follow.
		String paid = phone.store.completePurchase(buy.getStringExtra("sku"));
		shadowOf(phone.activity).callOnActivityResult(4749, Activity.RESULT_OK,
				new Intent().putExtra("INAPP_PURCHASE_DATA", paid));
		phone.run(1500);
		assertEquals(42, phone.activity.getTutorialIndex());
		phone.run(1000);
		assertEquals(10 + 50, prefs().getInt("crystals", 0));
	}

	@Test
	public void freeTokensCreditTheAwardedCoinsAsCrystals() {
		start(true, 0, 10);
		enter(CRYSTALS, CrystalView.class);
		tap(FREE);
		// The broadcast reports 30 awarded, and after one frame they arrive as crystals: 10 + 30 =
		// 40.
		phone.activity.sendBroadcast(new Intent("pokkt_receiver").putExtra("coin_status", "1").putExtra("coins", "30"));
		phone.frame();
		assertEquals(40, prefs().getInt("crystals", 0));
	}

	@Test
	public void hubTutorialShowsPage19UntilItsNextThenLeadsToTheCrystalTrade() {
		start(false, 0, 0);
		enter(null, null);
		assertEquals(18, phone.activity.getTutorialIndex());
		tap(DIALOG);
		phone.run(500);
		assertEquals(19, phone.activity.getTutorialIndex());
		assertEquals(Params.CRYSTAL_BONUS, prefs().getInt("crystals", 0));
		tap(DIALOG);
		phone.run(500);
		assertEquals(20, phone.activity.getTutorialIndex());
		// 20 leads to the crystal shop, where 21 trades crystals for coins at once
		tap(CRYSTALS);
		assertTrue(phone.until(CrystalView.class, 3000));
		phone.run(1000);
		assertEquals(21, phone.activity.getTutorialIndex());
		tap(item(2));
		tap(BUY);
		assertEquals(22, phone.activity.getTutorialIndex());
		assertEquals(Params.CRYSTAL_BONUS - 50, prefs().getInt("crystals", 0));
		assertEquals(Params.COIN_BONUS + 500, prefs().getInt("coins", 0));
	}
}
