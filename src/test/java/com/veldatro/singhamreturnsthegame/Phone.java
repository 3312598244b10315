package com.veldatro.singhamreturnsthegame;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.BillingStandIn;
import com.veldatro.singhamreturnsthegame.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the phone's part and no more: a landscape screen, the store's billing service (its
 * stand-in) for the BIND intent, frames drawn in real time with the main looper idled between
 * them, and touches. Tests and the launcher start the app through it.
 */
public class Phone {

	public final BillingStandIn store = new BillingStandIn(RuntimeEnvironment.getApplication());
	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	private Bitmap frame;

	public Phone() {
		// Set before the activity is built; at mdpi one dp is one pixel, so the screen is 1280 ×
		// 720 px.
		RuntimeEnvironment.setQualifiers("w1280dp-h720dp-land-mdpi");
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		// setup() takes the activity through create, start, resume and becoming visible.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	/** The screen the activity shows now. */
	public View screen() {
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Draws one frame of the screen, then lets the main looper run for the frame's time. */
	public Bitmap frame() {
		View v = screen();
		// A screen that has not been laid out yet is not drawn, but the looper and the clock still
		// advance.
		if (v != null && v.getWidth() > 0) {
			// The bitmap is reused and only replaced when the screen's size changes.
			if (frame == null || frame.getWidth() != v.getWidth() || frame.getHeight() != v.getHeight()) {
				frame = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
			}
			v.draw(new Canvas(frame));
		}
		// Runs the main looper's tasks due in the next 33 ms of its clock; the sleep then lets the
		// same time pass for anything timed by the wall clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
		try {
			Thread.sleep(33);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		return frame;
	}

	/** Draws frames for ms of real time. */
	public void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			frame();
		}
	}

	/** Draws frames until a screen of the given class shows, for at most ms; true if it does. */
	public boolean until(Class<? extends View> screen, long ms) {
		long end = System.currentTimeMillis() + ms;
		// The class is checked before each frame, so a screen that is already showing costs no
		// frames.
		while (!screen.isInstance(screen()) && System.currentTimeMillis() < end) {
			frame();
		}
		return screen.isInstance(screen());
	}

	/** A finger down and up at a point of the screen in pixels, with a frame between. */
	public void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		// Down and up are sent in separate frames, so the screen sees them as separate touches.
		frame();
		touch(MotionEvent.ACTION_UP, x, y);
		frame();
	}

	public void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are the same, with no meta keys; the event goes to the current
		// screen.
		screen().dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** Writes the last frame as target/screens/name.png. */
	public void shot(String name) throws IOException {
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			// Writes the bitmap from the last frame(), so at least one frame must have been drawn
			// first.
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
