/*
 * Walks the app from launch and saves a picture of each screen that stays up for 700 ms, stopping
 * at the language picker or after 20 s of real time. A new screen is noticed by comparing the
 * screen's class before and after each frame, and the timer restarts whenever it changes.
 */
package com.veldatro.singhamreturnsthegame;

import android.view.View;

import com.veldatro.singhamreturnsthegame.views.LanguageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a phone does and runs it from the first splash to the language picker,
 * writing each screen it shows as target/screens/NN_Screen.png (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		Phone phone = new Phone();
		Class<?> shown = null;
		int n = 0;
		long since = System.currentTimeMillis();
		long end = since + 20000;
		while (System.currentTimeMillis() < end) {
			View screen = phone.screen();
			phone.frame();
			// The frame just drawn changed the screen, so the 700 ms of stillness starts again.
			if (screen.getClass() != phone.screen().getClass()) {
				since = System.currentTimeMillis();
			} else if (screen.getClass() != shown && System.currentTimeMillis() - since > 700) {
				shown = screen.getClass();
				n++;
				phone.shot(String.format("%02d_%s", n, shown.getSimpleName()));
				System.out.println("screen " + n + ": " + shown.getSimpleName());
				if (shown == LanguageView.class) {
					break;
				}
			}
		}
	}
}
