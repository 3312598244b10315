/*
 * Plays the whole first-time tutorial in one test from a fresh install, tapping where a player
 * would and checking each dialog by its index. shows() waits for an index, then draws the current
 * screen into a recording Canvas to confirm that the dialog's text and button bitmap were drawn.
 * It also keeps the bitmaps drawn over the dimmed backdrop. Tutorial flags and the prefs they
 * change are checked along the way, and exceptions from any thread are checked at the very end.
 */
package com.veldatro.singhamreturnsthegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.veldatro.singhamreturnsthegame.activities.MainActivity;
import com.veldatro.singhamreturnsthegame.models.GameModel;
import com.veldatro.singhamreturnsthegame.parameters.Params;
import com.veldatro.singhamreturnsthegame.views.CrystalView;
import com.veldatro.singhamreturnsthegame.views.GadgetView;
import com.veldatro.singhamreturnsthegame.views.GameplayView;
import com.veldatro.singhamreturnsthegame.views.MenuView;
import com.veldatro.singhamreturnsthegame.views.MissionCompleteView;
import com.veldatro.singhamreturnsthegame.views.OmnitrixView;
import com.veldatro.singhamreturnsthegame.views.OptionsView;
import com.veldatro.singhamreturnsthegame.views.OverView;
import com.veldatro.singhamreturnsthegame.views.PlumberView;
import com.veldatro.singhamreturnsthegame.views.SelectView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The first-time tutorial as a new player walks it from a fresh install: the menu that offers only
 * play, the first run's dialogs, results, the hub and its three shops, and the run the last dialog
 * starts. Each dialog is answered as its text asks: its button, the item it points at, or the
 * gesture. Points are fractions of the 16:9 screen, where the screens place them.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

	private static final float A = 16f / 9;
	/**
	 * Menu buttons lie in a centred 4:3 area, so x = (offset + (A − 4/3)/2)/A; PLAY is at about
	 * (0.689, 0.572).
	 */
	private static final float[] PLAY = {(1.0032552f + (A - 4f / 3) / 2) / A, 0.5722656f};
	private static final float[] SHOP = {PLAY[0], 0.8222656f};
	private static final float[] OPTIONS = {(1.1920573f + (A - 4f / 3) / 2) / A, 0.75130206f};
	private static final float[] NEXT = {0.5f + 0.32486978f / A, 0.7519531f};
	private static final float[] OMNITRIX = {0.5f - 0.14713542f / A, 0.33333334f + 0.014322917f};
	private static final float[] CRYSTALS = {0.5f + 0.15234375f / A, 0.33333334f + 0.1842448f};
	private static final float[] GADGETS = {0.5f - 0.14713542f / A, 0.33333334f + 0.35481772f};
	private static final float[] BACK = {0.107421875f / A, 0.91015625f};
	private static final float[] BUY = {0.75f, 0.5f + 0.25455727f};
	/**
	 * Item 2 on the shops' ring: 60° steps of radius 346/1536 screen heights around (0.23, 0.5),
	 * which gives about (0.120, 0.613).
	 */
	private static final float[] ITEM_2 = {0.23f - 346f / 1536 * (float) Math.sin(Math.PI * 2 / 3) / A, 0.5f - 346f / 1536 * (float) Math.cos(Math.PI * 2 / 3)};
	private static final float[] CONTINUE_YES = {0.5f - 0.19791667f / A, 0.7519531f};
	private static final float[] CONTINUE_NO = {0.5f + 0.19791667f / A, 0.7519531f};
	// a dialog's button in a run, and in the menus
	private static final float[] RUN_DIALOG = {1.1725260f / A, 0.31477864f};
	private static final float[] DIALOG = {0.888671875f / A, 0.69368490f};

	private final List<Throwable> thrown = new CopyOnWriteArrayList<>();
	private Phone phone;
	private MainActivity activity;
	// what the last shows() frame drew over a dimmed screen
	private final List<Bitmap> highlighted = new ArrayList<>();

	private void tap(float[] at) {
		phone.tap(at[0] * phone.screen().getWidth(), at[1] * phone.screen().getHeight());
	}

	/**
	 * Each touch is followed by one frame, so the screen has handled it before the next step.
	 */
	private void touch(int action, float[] at) {
		phone.touch(action, at[0] * phone.screen().getWidth(), at[1] * phone.screen().getHeight());
		phone.frame();
	}

	/** Taps until done holds, for at most 5 s: a panel's buttons answer once their art has loaded. */
	private void tapUntil(float[] at, BooleanSupplier done) {
		// Waits 300 ms after each tap before asking done again, and fails if 5 s pass first.
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			tap(at);
			phone.run(300);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Once the screen appears, 1 s more lets it settle before it is touched.
	 */
	private void to(Class<? extends View> screen) {
		assertTrue(phone.until(screen, 3000));
		phone.run(1000);
	}

	private GameModel game() throws Exception {
		Field f = MainActivity.class.getDeclaredField("game");
		f.setAccessible(true);
		return (GameModel) f.get(activity);
	}

	/**
	 * Waits up to ms for dialog index, then checks that a frame draws its text and its button
	 * (button 0: it has none).
	 */
	private void shows(int index, int button, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (activity.getTutorialIndex() != index && System.currentTimeMillis() < end) {
			phone.frame();
		}
		assertEquals(index, activity.getTutorialIndex());
		phone.run(400);
		final StringBuilder text = new StringBuilder();
		final List<Bitmap> bitmaps = new ArrayList<>();
		highlighted.clear();
		View v = phone.screen();
		// The overrides only record and draw nothing; only the drawBitmap overload taking x and y
		// is recorded, so bitmaps drawn through other overloads are missed.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
			boolean dimmed;

			@Override
			public void drawText(String s, float x, float y, Paint paint) {
				text.append(s);
			}

			@Override
			public void drawPaint(Paint paint) {
				// Each full-screen paint resets the flag: a half-transparent black fill
				// (0x80000000) marks every later bitmap as highlighted, and any other colour
				// clears it.
				dimmed = paint.getColor() == 0x80000000;
			}

			@Override
			public void drawBitmap(Bitmap b, float x, float y, Paint paint) {
				bitmaps.add(b);
				if (dimmed) highlighted.add(b);
			}
		});
		String expected = activity.getString(activity.getResources().getIdentifier("tutorial_" + index, "string", activity.getPackageName()));
		// The string resource tutorial_<index>, with X_X replaced by the current crystal count,
		// must appear in the joined text.
		assertTrue(index + ": " + text, text.toString().contains(expected.replace("X_X", "" + activity.getSharedPref().getInt("crystals", 0))));
		// button names a drawable, and its loaded bitmap must be among those drawn; 0 skips the
		// check.
		assertTrue(index + " button", button == 0 || bitmaps.contains(activity.getAssetLoader().get(button)));
	}

	private void shows(int index, int button) {
		shows(index, button, 3000);
	}

	@Test
	public void aNewPlayerWalksTheTutorialToARunWithItDone() throws Exception {
		// Collects exceptions from every thread; they are checked against "[]" at the very end.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
		phone = new Phone();
		activity = phone.activity;
		activity.onSplashFourComplete();
		phone.run(2200);
		// Before tutorial_5 only play answers.
		tap(SHOP);
		phone.run(600);
		assertTrue(phone.screen() instanceof MenuView);
		tap(PLAY);
		to(SelectView.class);
		// The level on the select screen just left of centre, near the top.
		tap(new float[] {0.5f - 0.03f / A, 0.25f});
		assertTrue(phone.until(GameplayView.class, 3000));
		GameModel m = game();

		// Tap and hold: the press both closes 1 and jumps.
		shows(1, 0, 15000);
		touch(MotionEvent.ACTION_DOWN, new float[] {0.5f, 0.5f});
		phone.run(200);
		assertTrue(m.isJumping());
		touch(MotionEvent.ACTION_UP, new float[] {0.5f, 0.5f});
		// The run's dialogs in the order they come; 8 has a next button and the others OK, all
		// closed at RUN_DIALOG.
		for (int index : new int[] {7, 14, 15, 13, 5, 8}) {
			shows(index, index == 8 ? R.drawable.button_414_next : R.drawable.button_414_ok, 10000);
			// the health tutorial highlights the health it placed
			assertTrue(index != 7 || highlighted.contains(activity.getAssetLoader().get(R.drawable.hotdog)));
			tap(RUN_DIALOG);
		}
		// The wheel: a press on the transform button opens it (9 to 10), a slide and a release
		// transform.
		shows(9, 0);
		// The transform button, at a fixed fraction of the screen near the bottom left.
		float[] omnitrix = {0.09f, 0.85f};
		touch(MotionEvent.ACTION_DOWN, omnitrix);
		shows(10, 0);
		touch(MotionEvent.ACTION_MOVE, new float[] {0.2f, 0.6f});
		touch(MotionEvent.ACTION_UP, new float[] {0.2f, 0.6f});
		// 11 comes once the form is on.
		shows(11, R.drawable.button_414_ok, 5000);
		tap(RUN_DIALOG);

		// Out of lives: 16 asks for the continue; with none left, 43 says so, and no ends the run.
		shows(16, 0, 60000);
		tapUntil(CONTINUE_YES, () -> !m.needsContinue());
		assertEquals(3, m.getLives());
		long end = System.currentTimeMillis() + 60000;
		while (!m.needsContinue() && System.currentTimeMillis() < end) {
			phone.frame();
		}
		assertTrue(m.needsContinue());
		// With the one continue spent, yes now opens dialog 43 instead of continuing.
		tapUntil(CONTINUE_YES, () -> activity.getTutorialIndex() == 43);
		shows(43, R.drawable.button_414_ok);
		tap(DIALOG);
		phone.run(300);
		tap(CONTINUE_NO);
		to(MissionCompleteView.class);
		tap(NEXT);
		to(OverView.class);
		shows(17, 0);
		tap(NEXT);
		to(PlumberView.class);

		shows(18, R.drawable.button_414_next);
		// Crystals before closing 18; its button must add exactly Params.CRYSTAL_BONUS.
		int crystals = activity.getSharedPref().getInt("crystals", 0);
		tap(DIALOG);
		assertEquals(crystals + Params.CRYSTAL_BONUS, activity.getSharedPref().getInt("crystals", 0));
		shows(19, R.drawable.button_414_next);
		// Leaving mid-sequence rewinds it; the menu now offers only the shop.
		activity.onBackPressed();
		to(MenuView.class);
		tap(PLAY);
		phone.run(600);
		assertTrue(phone.screen() instanceof MenuView);
		tap(SHOP);
		to(PlumberView.class);
		shows(19, R.drawable.button_414_next);
		tap(DIALOG);
		shows(20, 0);
		tap(CRYSTALS);
		to(CrystalView.class);
		shows(21, 0);
		tap(ITEM_2);
		tap(BUY);
		shows(22, 0);
		tap(BACK);
		to(PlumberView.class);
		shows(23, 0);
		tap(OMNITRIX);
		to(OmnitrixView.class);
		shows(24, R.drawable.button_414_next);
		tap(DIALOG);
		shows(25, 0);
		tap(BUY);
		assertEquals(2, activity.getSharedPref().getInt("upgrade_0", 0));
		shows(26, 0);
		tap(BACK);
		to(PlumberView.class);
		shows(27, 0);
		tap(GADGETS);
		to(GadgetView.class);
		shows(28, 0);
		tap(ITEM_2);
		tap(BUY);
		assertEquals(1, activity.getSharedPref().getInt("gadgets_2", 0));
		shows(29, R.drawable.button_414_ok);
		// 29's OK leaves the shop for a new run, checked right after.
		tap(DIALOG);

		// The run it starts: 32 points at the truck, which rides.
		assertTrue(phone.screen() instanceof GameplayView);
		GameModel next = game();
		shows(32, 0, 15000);
		// The prototruk button is half of 0.29166666 screen heights left of centre, mirroring the
		// hoverboard.
		tap(new float[] {0.5f - 0.29166666f / A / 2, 0.4f});
		assertTrue(next.isPrototruk());
		// Every tutorial the walk answered must now be flagged done in the prefs.
		for (int t : new int[] {1, 5, 7, 8, 9, 10, 11, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 32, 43}) {
			assertTrue("tutorial_" + t, activity.getSharedPref().getBoolean("tutorial_" + t, false));
		}
		// Index 0: no dialog is open.
		assertEquals(0, activity.getTutorialIndex());

		// Paused, then main menu and yes: with tutorial_28 set the menu is free.
		tap(new float[] {0.5f, 0.07f});
		phone.run(800);
		// The main menu button and then its yes, at the same points RunTest uses.
		tap(new float[] {0.5f - 0.30143228f / A, 0.7519531f});
		phone.run(300);
		tap(new float[] {0.5f - 0.1985677f / A, 0.74609375f});
		to(MenuView.class);
		phone.run(1200);
		tap(OPTIONS);
		to(OptionsView.class);
		assertEquals("[]", thrown.toString());
	}
}
