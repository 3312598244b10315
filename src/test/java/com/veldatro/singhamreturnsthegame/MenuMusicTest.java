/*
 * Tests MenuMusic against the music_on and sound_on prefs, each pref written just before the call
 * it should change. Music is a single looping player for the track last asked for; asking again
 * for the same track keeps that player, and asking for another releases it. Effects are skipped
 * when sound is off unless they are forced.
 */
package com.veldatro.singhamreturnsthegame;

import static com.veldatro.singhamreturnsthegame.LanguageMenuTest.made;
import static com.veldatro.singhamreturnsthegame.LanguageMenuTest.playing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.veldatro.singhamreturnsthegame.activities.MainActivity;
import com.veldatro.singhamreturnsthegame.sounds.MenuMusic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MenuMusicTest {

	private MainActivity activity;
	private MenuMusic sounds;

	@Before
	public void setUp() {
		LanguageMenuTest.listen();
		activity = new Phone().activity;
		sounds = new MenuMusic(activity, 50, 50);
	}

	private void set(String pref, boolean on) {
		activity.getPrefEditor().putBoolean(pref, on).commit();
	}

	@Test
	public void musicFollowsMusicOnAndKeepsItsTrack() {
		sounds.startMusic();
		// With no track asked for yet, startMusic creates no player.
		assertTrue(made(R.raw.opening_menus).isEmpty());

		set("music_on", false);
		sounds.playMusic(R.raw.opening_menus);
		assertFalse(playing(R.raw.opening_menus));
		set("music_on", true);
		// With music back on, startMusic plays the track last asked for while music was off.
		sounds.startMusic();
		assertTrue(playing(R.raw.opening_menus));
		MediaPlayer track = made(R.raw.opening_menus).get(0);
		assertTrue(track.isLooping());

		// The game asks for its track on every unpause: the playing one goes on.
		sounds.playMusic(R.raw.opening_menus);
		sounds.stopMusic();
		assertFalse(playing(R.raw.opening_menus));
		sounds.startMusic();
		// Still one player: a repeat request and a stop and start reuse it rather than opening the
		// track again.
		assertEquals(1, made(R.raw.opening_menus).size());
		assertTrue(shadowOf(track).isReallyPlaying());

		sounds.playMusic(R.raw.continue_and_gameover);
		// State END means the old player was released when another track was asked for.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(track).getState());
		assertTrue(playing(R.raw.continue_and_gameover));
	}

	@Test
	public void effectsFollowSoundOnUnlessForced() {
		sounds.playEffect(R.raw.standard_click);
		assertTrue(playing(R.raw.standard_click));

		set("sound_on", false);
		sounds.playEffect(R.raw.nomoney);
		// With sound off, no player is even created for the effect.
		assertTrue(made(R.raw.nomoney).isEmpty());
		sounds.forcePlayEffect(R.raw.nomoney);
		assertTrue(playing(R.raw.nomoney));
	}
}
