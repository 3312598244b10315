/*
 * Drives the menu's screens through taps, the way a player moves through them, on a 16:9 screen.
 * Every test first goes through toMenu, which can mark tutorials as done and chooses English so
 * the menu opens, then taps at places given in fractions of the screen. It checks the screen that
 * opens, the prefs written, the sounds played (using LanguageMenuTest's record, cleared in setUp),
 * the texts drawn, and a GameModel's private fields read by reflection.
 */
package com.veldatro.singhamreturnsthegame;

import static com.veldatro.singhamreturnsthegame.LanguageMenuTest.made;
import static com.veldatro.singhamreturnsthegame.LanguageMenuTest.playing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.veldatro.singhamreturnsthegame.activities.MainActivity;
import com.veldatro.singhamreturnsthegame.models.GameModel;
import com.veldatro.singhamreturnsthegame.parameters.Params;
import com.veldatro.singhamreturnsthegame.views.GameplayView;
import com.veldatro.singhamreturnsthegame.views.LanguageView;
import com.veldatro.singhamreturnsthegame.views.MenuView;
import com.veldatro.singhamreturnsthegame.views.MissionView;
import com.veldatro.singhamreturnsthegame.views.OptionsView;
import com.veldatro.singhamreturnsthegame.views.SelectView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The menu's screens reached as a player does: past the splashes and the language picker to the
 * menu, then a tap on options, missions or play. Places are the screens' own, as fractions of the
 * width (x) and height (y); the screen is 16:9.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuScreensTest {

	private Phone phone;
	private MainActivity activity;

	@Before
	public void setUp() {
		LanguageMenuTest.listen();
		phone = new Phone();
		activity = phone.activity;
	}

	/** Past the splashes and the picker to the menu; a player past the tutorials unless first_run. */
	private void toMenu(boolean first_run) {
		if (!first_run) {
			// Marks tutorials 5 and 28 as done so that their prompts do not get in the way of the
			// taps.
			activity.getPrefEditor().putBoolean("tutorial_5", true).putBoolean("tutorial_28", true).commit();
		}
		assertTrue(phone.until(LanguageView.class, 15000));
		phone.run(500);
		tap(0.5f, 0.23958333f);
		assertTrue(phone.screen() instanceof MenuView);
		// Two seconds of frames so the menu's buttons have finished animating in and respond to
		// taps.
		phone.run(2000);
	}

	private void tap(float x, float y) {
		View v = phone.screen();
		phone.tap(x * v.getWidth(), y * v.getHeight());
	}

	/** x of a menu button laid out for 4:3 at x43, as MenuView places it. */
	private float menuX(float x43) {
		float aspect = 16f / 9f;
		// Shifts x by half the width beyond 4:3, then divides by the aspect: 1.1920573 becomes
		// (1.1920573 + 0.2222) / 1.7778 ≈ 0.795.
		return (x43 + (aspect - 4f / 3f) / 2f) / aspect;
	}

	private void back() {
		// The back button sits 0.107 of the height from the left edge; × 9/16 turns that into a
		// fraction of the 16:9 width.
		tap(0.107421875f * 9f / 16f, 0.91015625f);
		assertTrue(phone.until(MenuView.class, 2000));
		phone.run(800);
	}

	/** The texts one frame of the screen draws. */
	private List<String> texts() {
		final List<String> drawn = new ArrayList<>();
		View v = phone.screen();
		// A Canvas that records the text it is given; only the drawText(String, float, float,
		// Paint) form is overridden, so only text drawn that way is recorded.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(text);
				super.drawText(text, x, y, paint);
			}
		});
		return drawn;
	}

	private Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void optionsSwitchSoundAndMusic() {
		toMenu(false);
		tap(menuX(1.1920573f), 0.75130206f);
		assertTrue(phone.until(OptionsView.class, 2000));
		phone.run(800);
		// The switches sit 0.068 of the height right of the centre.
		float x = 0.5f + 0.068359375f * 9f / 16f;

		tap(x, 0.41861978f);
		assertFalse(activity.getSharedPref().getBoolean("sound_on", true));
		int clicks = made(R.raw.standard_click).size();
		// Sound is now off, so the music switch's tap creates no click player.
		tap(x, 0.55403644f);
		assertEquals("silent with sound off", clicks, made(R.raw.standard_click).size());
		assertFalse(activity.getSharedPref().getBoolean("music_on", true));
		assertFalse(playing(R.raw.opening_menus));

		tap(x, 0.55403644f);
		assertTrue(playing(R.raw.opening_menus));
		back();
		// The sound setting survives leaving the options screen.
		assertFalse(activity.getSharedPref().getBoolean("sound_on", true));
	}

	@Test
	public void missionsListTheThreeOpenOnesAndTheMenuItsLinks() {
		activity.getPrefEditor().putBoolean("mission_0", true).putBoolean("mission_1", true).putBoolean("mission_2", true)
				.putInt("cum_dist", 120).commit();
		toMenu(false);

		// The social buttons are drawn: the facebook button's colour below its word, not the
		// background's. A tap opens its page.
		float fx = 0.052083332f * 9f / 16f, fy = 0.046875f;
		Bitmap frame = phone.frame();
		// The button's top row and a point 1.6 × fy down must differ in colour, which the plain
		// background alone would not show.
		assertNotEquals(frame.getPixel((int) (fx * frame.getWidth()), 2), frame.getPixel((int) (fx * frame.getWidth()), (int) (fy * frame.getHeight() * 1.6f)));
		tap(fx, fy);
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals("https://www.facebook.com/examplestudio", link.getDataString());
		assertTrue(phone.screen() instanceof MenuView);

		tap(menuX(0.8144531f), 0.75130206f);
		assertTrue(phone.until(MissionView.class, 2000));
		phone.run(800);
		List<String> drawn = texts();
		assertTrue(drawn.contains(activity.getString(R.string.mission_4).replace("X_X", "100")));
		assertTrue(drawn.contains(activity.getString(R.string.mission_5)));
		// The distance mission shows its counter from cum_dist: 120 of 500.
		assertTrue(drawn.contains(activity.getString(R.string.mission_6).replace("X_X", "500") + " (120/500)"));
		assertFalse(drawn.contains(activity.getString(R.string.mission_3)));
		assertFalse(drawn.contains(activity.getString(R.string.mission_7).replace("X_X", "30")));
		// Each with its bonus: 5 crystals for all three.
		assertEquals(3, Collections.frequency(drawn, "5"));

		activity.onBackPressed();
		assertTrue(phone.until(MenuView.class, 2000));
	}

	@Test
	public void selectStartsReachedWorldsOnly() throws Exception {
		activity.getPrefEditor().putInt("max_world", 2).commit();
		toMenu(false);
		tap(menuX(1.0032552f), 0.5722656f);
		assertTrue(phone.until(SelectView.class, 2000));
		phone.run(800);
		// Level buttons are 0.03 heights left of the centre, in rows from 0.25 down in steps of
		// 0.14.
		float level = 0.5f - 0.03f * 9f / 16f;

		int refused = made(R.raw.nomoney).size();
		// Row three is world 3, beyond max_world 2: the refusal plays the nomoney sound and the
		// select screen stays.
		tap(level, 0.25f + 2 * 0.14f);
		phone.run(600);
		assertEquals(refused + 1, made(R.raw.nomoney).size());
		assertTrue(phone.screen() instanceof SelectView);

		tap(level, 0.25f + 0.14f);
		assertTrue(phone.until(GameplayView.class, 2000));
		GameModel game = (GameModel) field(activity, "game");
		assertEquals(2, game.getBackgroundType());
		assertFalse((Boolean) field(game, "is_endless"));
	}

	@Test
	public void firstRunOpensWorldOneForItsEndlessRunAndBackReturns() throws Exception {
		toMenu(true);
		tap(menuX(1.0032552f), 0.5722656f);
		assertTrue(phone.until(SelectView.class, 2000));
		phone.run(800);
		back();

		tap(menuX(1.0032552f), 0.5722656f);
		assertTrue(phone.until(SelectView.class, 2000));
		phone.run(800);
		// The endless button at 0.34 heights right of the centre on the top row.
		tap(0.5f + 0.34f * 9f / 16f, 0.25f);
		assertTrue(phone.until(GameplayView.class, 2000));
		GameModel game = (GameModel) field(activity, "game");
		assertEquals(1, game.getBackgroundType());
		assertTrue((Boolean) field(game, "is_endless"));
	}

	@Test
	public void appendageShowsTheCounterOfCumulativeMissionsOnly() {
		// Pairs of mission number and the pref counter it shows.
		String[][] counters = {{"23", "cum_dist"}, {"21", "pl_coins"}, {"43", "obs_coll"}, {"36", "mag_uses"},
				{"68", "dup_uses"}, {"82", "hov_uses"}, {"95", "prot_uses"}};
		for (String[] c : counters) {
			activity.getPrefEditor().putInt(c[1], 3).commit();
			int mission = Integer.parseInt(c[0]);
			// MISSION_PARAMS is zero-based, so mission n's target is at n - 1.
			assertEquals(c[1], " (3/" + activity.formatWithCommas(Params.MISSION_PARAMS[mission - 1]) + ")",
					MissionView.getMissionAppendage(activity, mission));
			// Puts the counter back to 0 before the next pair is checked.
			activity.getPrefEditor().putInt(c[1], 0).commit();
		}
		// Missions with no counter get no appendage.
		assertEquals("", MissionView.getMissionAppendage(activity, 1));
		assertEquals("", MissionView.getMissionAppendage(activity, 53));
	}
}
