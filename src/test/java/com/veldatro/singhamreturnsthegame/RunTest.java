/*
 * Drives whole runs started through MainActivity.startLevel with every tutorial flag set, so no
 * dialog interrupts them. The GameModel is read out of the activity by reflection, and until()
 * draws frames until a condition on it holds. Tests either touch the screen at fractions of its
 * size, with sideways offsets measured in screen heights and turned into width fractions by
 * aspect(), or put projectiles, pick-ups and obstacles straight into the scene just ahead of the
 * hero. Exceptions from any thread are collected and fail the test in @After.
 */
package com.veldatro.singhamreturnsthegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.veldatro.singhamreturnsthegame.graphics.BackgroundElement;
import com.veldatro.singhamreturnsthegame.models.GameModel;
import com.veldatro.singhamreturnsthegame.views.CrateView;
import com.veldatro.singhamreturnsthegame.views.GameplayView;
import com.veldatro.singhamreturnsthegame.views.MenuView;
import com.veldatro.singhamreturnsthegame.views.MissionCompleteView;
import com.veldatro.singhamreturnsthegame.views.OverView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A run as a returning player meets it (tutorials done), from MainActivity.startLevel: the loading
 * screen, the run, its pause panel, losing lives and continuing, and where it ends. Touches land
 * where GameplayView places its buttons (fractions of the screen).
 */
@RunWith(RobolectricTestRunner.class)
public class RunTest {

	/**
	 * Filled by the default uncaught-exception handler set in setUp; a thread-safe list because
	 * the handler runs on whichever thread died while the test may be reading.
	 */
	private final List<Throwable> thrown = new CopyOnWriteArrayList<>();
	private Phone phone;

	@Before
	public void setUp() {
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
		phone = new Phone();
		// Marks tutorials 1 to 43 inclusive as done, so that no tutorial dialog pauses or
		// redirects the run.
		for (int t = 1; t <= 43; t++) {
			phone.activity.getPrefEditor().putBoolean("tutorial_" + t, true);
		}
		phone.activity.getPrefEditor().commit();
	}

	@After
	public void noThreadThrew() {
		assertEquals("[]", thrown.toString());
	}

	/**
	 * Read fresh on every call because a retry puts a new GameModel in the field, which the check
	 * game() != m relies on; a reflection failure fails the test.
	 */
	private GameModel game() {
		try {
			Field f = phone.activity.getClass().getDeclaredField("game");
			f.setAccessible(true);
			return (GameModel) f.get(phone.activity);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Draws one frame between checks for up to ms of wall-clock time, then returns done's last
	 * value for the caller to assert; if done already holds, no frame is drawn.
	 */
	private boolean until(BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			phone.frame();
		}
		return done.getAsBoolean();
	}

	/** Starts a level and draws frames until the hero runs past the start, where jumps count. */
	private GameModel level(int level) {
		phone.activity.startLevel(level);
		GameModel m = game();
		assertTrue(until(() -> m.getPosition() > 3000, 20000));
		return m;
	}

	/**
	 * Turns fractions into pixels of the current screen: on a 1600 × 900 view, (0.5, 0.07) lands
	 * at (800, 63).
	 */
	private void tap(float x, float y) {
		View v = phone.screen();
		phone.tap(x * v.getWidth(), y * v.getHeight());
	}

	/**
	 * Width over height; offsets measured in screen heights are divided by it, so on 16:9 an
	 * offset of 0.068359375 becomes 0.0384521 of the width, about x 0.538.
	 */
	private float aspect() {
		return (float) phone.screen().getWidth() / phone.screen().getHeight();
	}

	/** A projectile just ahead of the hero at chest height, where it hits. */
	private void shoot(GameModel m) {
		m.addProjectile(phone.activity.getScene().add(R.drawable.projectile_violet, m.getPosition() + 20,
				m.getHeight() + 150, 1, 1, 100, false, false), 1);
	}

	/** A pick-up just ahead of the hero at chest height. */
	private BackgroundElement ahead(int drawable, GameModel m) {
		// The element is only added to the scene; callers register it with the model themselves,
		// through addHealth, addBelt or a place in getCoins().
		return phone.activity.getScene().add(drawable, m.getPosition() + 150, m.getHeight() + 10, 0.999f, 1, 135, false, false);
	}

	@Test
	public void aRunFromStartLevel() {
		phone.activity.startLevel(6);
		assertTrue(phone.screen() instanceof GameplayView);
		GameModel m = game();
		phone.run(1000);
		// The loading screen holds the run for its five seconds.
		assertFalse(m.hasStarted());
		assertTrue(until(() -> m.getPosition() > 3000, 15000));
		// A tap in open screen, away from the buttons, makes the hero jump, read back at once as a
		// height over 700.
		tap(0.6f, 0.6f);
		assertTrue(m.getHeight() > 700);
		assertTrue(until(() -> m.getDistance() > 10 && !m.getEnemies().isEmpty() && !m.getCoins().isEmpty(), 10000));

		// The pause button opens the panel; its sliders write the settings, play resumes.
		tap(0.5f, 0.07f);
		assertTrue(m.isPaused());
		phone.run(800);
		tap(0.5f + 0.068359375f / aspect(), 0.41861978f);
		tap(0.5f + 0.068359375f / aspect(), 0.55403644f);
		// The default true in each read means a false can only come from the sliders' writes.
		assertFalse(phone.activity.getSharedPref().getBoolean("sound_on", true));
		assertFalse(phone.activity.getSharedPref().getBoolean("music_on", true));
		tap(0.5f, 0.7519531f);
		assertTrue(until(() -> !m.isPaused(), 2000));

		// Retry asks first; yes starts the world's level again, not its endless run.
		tap(0.5f, 0.07f);
		phone.run(800);
		// Retry sits 0.30143228 screen heights right of centre; the confirmation's yes is
		// 0.1985677 heights left of centre, a little higher.
		tap(0.5f + 0.30143228f / aspect(), 0.7519531f);
		phone.run(300);
		tap(0.5f - 0.1985677f / aspect(), 0.74609375f);
		assertTrue(until(() -> game() != m, 2000));
		GameModel again = game();
		assertFalse(again.isEndless());
		assertEquals(1, again.getBackgroundType());

		// The main menu button asks first too; yes leaves the run for the menu.
		assertTrue(until(again::hasStarted, 10000));
		tap(0.5f, 0.07f);
		phone.run(800);
		tap(0.5f - 0.30143228f / aspect(), 0.7519531f);
		phone.run(300);
		tap(0.5f - 0.1985677f / aspect(), 0.74609375f);
		assertTrue(phone.until(MenuView.class, 2000));
	}

	@Test
	public void jumpsOnlyFromTheGroundPastTheStart() {
		phone.activity.startLevel(6);
		GameModel m = game();
		assertTrue(until(m::hasStarted, 10000));
		// Raw pixels here, not fractions; a press before position 3000 starts no jump.
		phone.touch(MotionEvent.ACTION_DOWN, 600, 400);
		phone.frame();
		assertFalse(m.isJumping());
		phone.touch(MotionEvent.ACTION_UP, 600, 400);
		assertTrue(until(() -> m.getPosition() > 3000 && m.isOnGround(), 10000));
		phone.touch(MotionEvent.ACTION_DOWN, 600, 400);
		phone.frame();
		assertTrue(m.isJumping());
		// This hero has no second jump in the air.
		assertFalse(m.jump());
		phone.touch(MotionEvent.ACTION_UP, 600, 400);
		assertFalse(m.isJumping());
		assertTrue(until(m::isOnGround, 2000));
		assertTrue(m.jump());
	}

	@Test
	public void pickUpsAreCollectedAndCount() {
		GameModel m = level(6);
		int coins = m.getCoinTotal();
		// Coins are kept in x order; the pick-up check stops at the first one out of reach.
		BackgroundElement coin = ahead(R.drawable.plumbercoin_gameplay, m);
		int i = 0;
		// Finds the first coin at or past the new coin's x, so the list stays ordered after the
		// insert.
		while (i < m.getCoins().size() && m.getCoins().get(i).getPosition() < coin.getPosition()) {
			i++;
		}
		m.getCoins().add(i, coin);
		assertTrue(until(() -> m.getCoinTotal() > coins, 2000));

		shoot(m);
		assertTrue(until(() -> m.getLives() == 2, 1000));
		m.addHealth(ahead(R.drawable.hotdog, m));
		assertTrue(until(() -> m.getLives() == 3, 2000));

		// A collected belt flies to the counter as the other pick-ups do, then arms the belt.
		m.addBelt(ahead(R.drawable.gameplay_belt, m));
		assertTrue(until(() -> !m.getCollectedBelts().isEmpty(), 1000));
		// Waits until the asset loader has powercore_orb, then until the belt is armed.
		assertTrue(until(() -> phone.activity.getAssetLoader().get(R.drawable.powercore_orb) != null, 1000));
		assertTrue(until(m::isBelt, 2000));
	}

	@Test
	public void aFireballBreaksTheObstacleTheHeroMeetsAndNoOther() {
		GameModel m = level(6);
		// Emptied so that only the two obstacles below are in it; the final assertion relies on
		// addObstacle with 1 storing into this first list.
		List<BackgroundElement> obstacles = m.getObstacles()[0];
		obstacles.clear();
		BackgroundElement far = phone.activity.getScene().add(R.drawable.bg1_obstacle1, m.getPosition() + 5000, m.getHeight(), 1, 1, 100, false, false);
		m.addObstacle(far, 1);
		BackgroundElement near = phone.activity.getScene().add(R.drawable.bg1_obstacle1, m.getPosition() + 20, m.getHeight() + 150, 1, 1, 100, false, false);
		m.addObstacle(near, 1);
		// A fireball is an {x, y} pair; this one sits one unit behind the near obstacle at its
		// height, so one frame is enough for it to meet near, while far lies 5000 ahead.
		m.getFireballs().add(new float[] {near.getPosition() - 1, near.getHeight()});
		phone.frame();
		assertEquals(Arrays.asList(far), obstacles);
		assertEquals(3, m.getLives());
	}

	@Test
	public void livesLostThenAContinueThenTheRunEnds() {
		GameModel m = level(6);
		shoot(m);
		assertTrue(until(() -> m.getLives() == 2, 1000));
		// Hits in the next 3.3 s cost nothing.
		shoot(m);
		phone.run(500);
		assertEquals(2, m.getLives());
		// Takes lives from 2 to 1 and then to 0, adding a projectile on every poll so that a hit
		// lands as soon as the protected time ends.
		for (int lives = 1; lives >= 0; lives--) {
			final int left = lives;
			assertTrue(until(() -> {
				shoot(m);
				return m.getLives() == left;
			}, 5000));
		}
		assertTrue(m.isKnockdown());
		assertFalse(m.jump());
		assertTrue(until(m::needsContinue, 2000));
		assertTrue(m.isPaused());

		// Yes spends the one continue and the hero runs on with three lives.
		phone.run(800);
		// Yes is 0.19791667 screen heights left of centre; no is the same distance right.
		tap(0.5f - 0.19791667f / aspect(), 0.7519531f);
		assertTrue(until(() -> !m.isPaused(), 2000));
		// The continue is kept in gadgets_1; the default 1 in the read means a 0 can only be a
		// written value.
		assertEquals(0, phone.activity.getSharedPref().getInt("gadgets_1", 1));
		assertEquals(3, m.getLives());
		assertFalse(m.needsContinue());

		// With none left, no ends the run; a first run completes a mission.
		phone.run(3000);
		assertTrue(until(() -> {
			shoot(m);
			return m.needsContinue();
		}, 15000));
		assertFalse(m.hasContinue());
		phone.run(800);
		tap(0.5f + 0.19791667f / aspect(), 0.7519531f);
		assertTrue(phone.until(MissionCompleteView.class, 2000));
	}

	@Test
	public void theRunEndsWhereEndGameRoutesIt() {
		// Enough runs since the last crate bring the crate.
		phone.activity.getPrefEditor().putInt("cratebash_dist", 7).commit();
		GameModel m = level(1);
		m.endGame();
		assertTrue(phone.screen() instanceof CrateView);

		// The first run passed the first mission; a short second run passes none and gets no
		// crate, so the results screen shows it.
		m = level(6);
		m.endGame();
		assertTrue(phone.screen() instanceof OverView);
		assertEquals(m.getDistance(), phone.activity.getSharedPref().getInt("max_dist", 0));
	}

	@Test
	public void aGadgetButtonStartsTheHoverboard() {
		phone.activity.getPrefEditor().putInt("gadgets_3", 1).commit();
		phone.activity.startLevel(1);
		GameModel m = game();
		assertTrue(until(m::hasStarted, 10000));
		phone.run(300);
		// The prototruk and hoverboard buttons sit side by side across the middle.
		tap(0.5f + 0.29166666f / aspect() / 2, 0.4f);
		assertTrue(m.isHoverboard());
		assertEquals(0, phone.activity.getSharedPref().getInt("gadgets_3", 0));
		assertTrue(until(() -> m.getDistance() > 20, 10000));
	}
}
