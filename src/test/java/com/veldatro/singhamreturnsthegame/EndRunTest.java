/*
 * Robolectric tests that end a run at once through GameModel.endGame and follow the screens that
 * come after it, checking the prefs each screen writes. Tests reach the run's model by reflection
 * and tap the screens' buttons at fixed places. Crate tests replace the static prize table, and
 * the copy taken at construction is put back after each test so that no other test sees the
 * change.
 */
package com.veldatro.singhamreturnsthegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;

import com.veldatro.singhamreturnsthegame.activities.MainActivity;
import com.veldatro.singhamreturnsthegame.models.GameModel;
import com.veldatro.singhamreturnsthegame.parameters.Params;
import com.veldatro.singhamreturnsthegame.views.CrateView;
import com.veldatro.singhamreturnsthegame.views.MissionCompleteView;
import com.veldatro.singhamreturnsthegame.views.OverView;
import com.veldatro.singhamreturnsthegame.views.PlumberView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The end of a run as GameModel.endGame routes it: the mystery crate every few runs, the missions
 * passed in the run, then the results.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EndRunTest {

	/**
	 * Cloned because tests assign a new array to the static field; the saved copy is what
	 * restoreTable puts back.
	 */
	private final float[] table = Params.CRATE_CONTENTS_PROBABILITY.clone();

	@After
	public void restoreTable() {
		Params.CRATE_CONTENTS_PROBABILITY = table;
	}

	/** Starts a run of world 1's level and lets it draw; the run's own model is returned. */
	static GameModel startRun(Phone phone) throws Exception {
		// startLevel(6) starts the run, and a second of frames lets its screen lay itself out and
		// draw before the run ends.
		phone.activity.startLevel(6);
		phone.run(1000);
		// The model is a private field of the activity, so it is read by reflection.
		Field game = MainActivity.class.getDeclaredField("game");
		game.setAccessible(true);
		return (GameModel) game.get(phone.activity);
	}

	/** Taps a point given as fractions of the screen; x is measured from the centre in heights. */
	static void tap(Phone phone, float x_from_centre, float y) {
		View v = phone.screen();
		// x is scaled by the height, not the width, so a point keeps its place beside the centre
		// whatever the aspect ratio.
		phone.tap(v.getWidth() / 2f + x_from_centre * v.getHeight(), y * v.getHeight());
	}

	@Test
	public void firstRunShowsItsMissionThenResults() throws Exception {
		Phone phone = new Phone();
		SharedPreferences prefs = phone.activity.getSharedPref();
		startRun(phone).endGame();

		// Mission 1 passes on any run: stored, credited, and shown once.
		assertTrue(phone.screen() instanceof MissionCompleteView);
		assertTrue(prefs.getBoolean("mission_0", false));
		// The _show flag is already false once the screen is up, which is how the mission is shown
		// only once.
		assertFalse(prefs.getBoolean("mission_0_show", false));
		assertEquals(Params.MISSION_BONUS[0], prefs.getInt("crystals", 0));
		phone.run(800);
		phone.shot("mission_complete");

		// The continue button on the mission screen; the same place leads from the results to the
		// shop.
		tap(phone, 0.32486978f, 0.7519531f);
		assertTrue(phone.until(OverView.class, 2000));
		// The results offer the shop, as tutorial 17 asks of a first run.
		phone.run(800);
		tap(phone, 0.32486978f, 0.7519531f);
		assertTrue(phone.until(PlumberView.class, 2000));
	}

	@Test
	public void crateAwardsOnePrizeOnceThenMissions() throws Exception {
		Phone phone = new Phone();
		SharedPreferences prefs = phone.activity.getSharedPref();
		// A cratebash_dist of 100 is enough for the crate to come before the missions.
		prefs.edit().putInt("cratebash_dist", 100).commit();
		// All weight on the last prize, so every crate gives coins.
		Params.CRATE_CONTENTS_PROBABILITY = new float[] { 0, 0, 0, 0, 0, 0, 1 };
		startRun(phone).endGame();

		assertTrue(phone.screen() instanceof CrateView);
		phone.run(800);
		// Read after the crate screen has settled, so the difference below comes from the opening
		// alone.
		int coins = prefs.getInt("coins", 0);
		tap(phone, 0, 0.45f);
		phone.run(800);
		phone.shot("crate_open");
		// Back after the crate is open leaves with no second prize.
		phone.activity.onBackPressed();
		assertEquals(coins + Params.COIN_CRATE_REWARD, prefs.getInt("coins", 0));
		assertEquals("Coins", prefs.getString("mystery_awarded", ""));
		// Opening the crate resets its distance to 0.
		assertEquals(0, prefs.getInt("cratebash_dist", -1));

		// Mission 1 passed in this run, so its screen comes next.
		assertTrue(phone.until(MissionCompleteView.class, 2000));
	}

	@Test
	public void withNoMissionPassedBothWaysEndInResults() throws Exception {
		Phone phone = new Phone();
		SharedPreferences prefs = phone.activity.getSharedPref();
		// Missions 4 to 6 cannot pass in a run that ends at once.
		prefs.edit().putBoolean("mission_0", true).putBoolean("mission_1", true).putBoolean("mission_2", true).commit();
		startRun(phone).endGame();
		assertTrue(phone.screen() instanceof OverView);

		// A continue from the crate adds to the one free continue.
		prefs.edit().putInt("cratebash_dist", 100).commit();
		// All weight on prize 1, the second gadget.
		Params.CRATE_CONTENTS_PROBABILITY = new float[] { 0, 1, 0, 0, 0, 0, 0 };
		startRun(phone).endGame();
		assertTrue(phone.screen() instanceof CrateView);
		phone.run(800);
		tap(phone, 0, 0.45f);
		// 2 means the one gadgets_1 the game gives by default plus the one from the crate.
		assertEquals(2, prefs.getInt("gadgets_1", 0));
		phone.run(800);
		tap(phone, 0.32486978f, 0.7519531f);
		assertTrue(phone.until(OverView.class, 2000));
	}

	/** Crates opened one after another: each prize as often as the table says, each credited. */
	@Test
	public void prizesFollowTheTable() {
		Phone phone = new Phone();
		SharedPreferences prefs = phone.activity.getSharedPref();
		prefs.edit().putBoolean("sound_on", false).commit();
		List<String> names = Arrays.asList(phone.activity.getResources().getStringArray(R.array.crate_prizes));
		// How often each prize, found by its name in mystery_awarded, was given over n openings.
		int[] drawn = new int[names.size()];
		int n = 500;
		for (int i = 0; i < n; i++) {
			CrateView crate = new CrateView(phone.activity, 0, 0, 0, 0, 1);
			crate.openCrate();
			crate.destroy();
			drawn[names.indexOf(prefs.getString("mystery_awarded", ""))]++;
		}
		for (int k = 0; k < drawn.length; k++) {
			// Each prize's share of 500 must lie within 0.08 of its weight in the table.
			assertEquals("prize " + k, Params.CRATE_CONTENTS_PROBABILITY[k], drawn[k] / (float) n, 0.08f);
			// Prizes 0 to 5 are gadgets, one credited per win on top of the default (1 for
			// gadgets_1, 0 for the rest).
			if (k < 6) assertEquals("gadgets_" + k, drawn[k] + (k == 1 ? 1 : 0), prefs.getInt("gadgets_" + k, k == 1 ? 1 : 0));
			if (Params.CRATE_CONTENTS_PROBABILITY[k] == 0) assertEquals(0, drawn[k]);
		}
		// Prize 6 is coins: COIN_CRATE_REWARD credited for every win.
		assertEquals(drawn[6] * Params.COIN_CRATE_REWARD, prefs.getInt("coins", 0));
	}
}
