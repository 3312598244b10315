/*
 * Owns one MediaPlayer for the current looping track and makes a throwaway player for each sound
 * effect. The music player is replaced only when a different raw id is asked for. startMusic,
 * stopMusic and playMusic are synchronized, so the track is not released while another thread
 * starts or pauses it. The on/off switches are read from shared preferences on each call, so a
 * change takes effect at the next start or effect.
 */
package com.veldatro.singhamreturnsthegame.sounds;

import android.media.MediaPlayer;

import com.veldatro.singhamreturnsthegame.activities.MainActivity;

/**
 * The looping music track and the sound effects. Music plays only while "music_on" is set and
 * effects only while "sound_on" is set; both default to on.
 */
public class MenuMusic {
	private MainActivity activity;
	private MediaPlayer music = null;
	private int music_id = 0;
	private float music_volume, effect_volume;
	
	/**
	 * Volumes are in percent.
	 */
	public MenuMusic(MainActivity context, int _music_volume, int _effect_volume) {
		activity = context;
		// MediaPlayer takes volumes from 0 to 1, so 80 becomes 0.8.
		music_volume = _music_volume / 100f;
		effect_volume = _effect_volume / 100f;
	}
	
	private boolean isMusicOn() {
		return activity.getSharedPref().getBoolean("music_on", true);
	}
	
	/**
	 * Resumes the current track; before any track this does nothing.
	 */
	public synchronized void startMusic() {
		if (music != null && isMusicOn() && !music.isPlaying()) {
			music.start();
		}
	}
	
	/**
	 * Pauses the track and keeps it, so startMusic carries on where it stopped.
	 */
	public synchronized void stopMusic() {
		if (music != null && music.isPlaying()) {
			music.pause();
		}
	}
	
	/**
	 * Makes raw the current track, looping. The game calls this on every unpause, so a track
	 * that already plays is left alone.
	 */
	public synchronized void playMusic(int raw) {
		if (raw != music_id) {
			if (music != null) {
				// The old player is released before the new one is made, so at most one music
				// player exists at a time.
				music.release();
			}
			music_id = raw;
			// create gives null when the sound cannot be opened; then there is no track.
			music = MediaPlayer.create(activity, raw);
			if (music != null) {
				music.setLooping(true);
				music.setVolume(music_volume, music_volume);
			}
		}
		startMusic();
	}
	
	public void playEffect(int raw) {
		if (activity.getSharedPref().getBoolean("sound_on", true)) {
			forcePlayEffect(raw);
		}
	}
	
	/**
	 * Plays even with sound off, as the click of the sound switch itself does.
	 */
	public void forcePlayEffect(int raw) {
		MediaPlayer effect = MediaPlayer.create(activity, raw);
		if (effect != null) {
			effect.setVolume(effect_volume, effect_volume);
			effect.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Each effect player frees itself when it finishes, so overlapping effects
					// each run on their own player.
					mp.release();
				}
			});
			effect.start();
		}
	}
}
