/*
 * Robolectric walk from the splashes to the world select that checks which sounds play along the
 * way, plus the sound-watching helpers that the other menu tests import. listen() gives every
 * media source a length and records each MediaPlayer created, and made() and playing() search that
 * record by raw resource id. The record is static, so listen must clear it before each test.
 */
package com.veldatro.singhamreturnsthegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;

import com.veldatro.singhamreturnsthegame.views.LanguageView;
import com.veldatro.singhamreturnsthegame.views.MenuView;
import com.veldatro.singhamreturnsthegame.views.SelectView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The way a first-time player goes: the language picker draws its buttons, a tap on English
 * clicks, stores the language and opens the menu with its music, and a tap on play opens the world
 * select.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LanguageMenuTest {

	/**
	 * Copy-on-write so that players added while the app runs can't break a loop that is reading
	 * the list.
	 */
	static final List<MediaPlayer> players = new CopyOnWriteArrayList<>();

	/** Every sound opens as a minute long, and every player made is kept to be looked at. */
	static void listen() {
		players.clear();
		// Each source gets a 60 s length so that players prepare and keep playing for the whole
		// test.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/** The players made for a sound, oldest first. */
	static List<MediaPlayer> made(int raw) {
		List<MediaPlayer> made = new ArrayList<>();
		for (MediaPlayer p : players) {
			// Matched by the raw resource each player was opened on.
			if (shadowOf(p).getSourceResId() == raw) {
				made.add(p);
			}
		}
		return made;
	}

	static boolean playing(int raw) {
		for (MediaPlayer p : made(raw)) {
			// True only for a player that is playing now; one that was stopped or released does
			// not count.
			if (shadowOf(p).isReallyPlaying()) {
				return true;
			}
		}
		return false;
	}

	@Before
	public void setUp() {
		listen();
	}

	@Test
	public void pickLanguageThenPlay() {
		Phone phone = new Phone();
		assertTrue(phone.until(LanguageView.class, 15000));
		phone.run(500);
		View v = phone.screen();
		// English is the top button: centred across, 0.2396 of the height down.
		phone.tap(v.getWidth() / 2f, 0.23958333f * v.getHeight());

		assertTrue(playing(R.raw.standard_click));
		// Picking English stores language 1.
		assertEquals(1, phone.activity.getSharedPref().getInt("language", 0));
		assertTrue(phone.screen() instanceof MenuView);
		assertTrue(playing(R.raw.opening_menus));

		phone.run(1500);
		v = phone.screen();
		float aspect = (float) v.getWidth() / v.getHeight();
		// The play button is laid out in heights on a 4:3 area centred on the screen; at 16:9 this
		// works out to (1.0033 + 0.2222) / 1.7778 ≈ 0.689 of the width.
		phone.tap((1.0032552f + (aspect - 4f / 3f) / 2f) / aspect * v.getWidth(), 0.5722656f * v.getHeight());
		assertTrue(playing(R.raw.startbutton));
		assertTrue(phone.until(SelectView.class, 2000));
	}
}
