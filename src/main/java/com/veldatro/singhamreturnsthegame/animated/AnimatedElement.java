/*
 * Holds one on-screen element's place, drawable and timing, and turns a clock value into where and
 * how large it is drawn. Screens load it through the shared AssetLoader, call render each frame
 * with the same time base they pass to animate and animateOut, and hit-test presses with
 * findCollision. The in and out animations both run off getElapsed. It counts up after start_time
 * and, once animateOut is called, counts back down, so one progress value serves both directions.
 */
package com.veldatro.singhamreturnsthegame.animated;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;

import com.veldatro.singhamreturnsthegame.graphics.AssetLoader;

import java.util.List;

/**
 * A screen element, usually a button: a drawable centred on a point given as fractions of the
 * screen, animated in from its start time and out again on request. Positions and sizes are in
 * the design units of the canvas the screens draw on.
 */
public class AnimatedElement {

	public enum Animation { NONE, SCALE_UP, FLY_TOP }
	
	// Length of the in and out animations in ms.
	private static final long DURATION = 200;
	
	private AssetLoader loader = null;
	private int drawable;
	private float x, y;
	private float scale = 1;
	private Animation animation;
	private long start_time, out_time;
	private boolean out = false;
	private ColorFilter filter = null;
	
	public AnimatedElement(AssetLoader _loader, int _drawable, float xfrac, float yfrac, float screen_width, float screen_height, Animation _animation, long _start_time) {
		this(xfrac, yfrac, screen_width, screen_height, _animation, _start_time);
		
		loader = _loader;
		drawable = _drawable;
		// Adds one hold on the drawable, which unload gives back. Until the loader has decoded it,
		// getBitmap returns null, render draws nothing and the width and height read 0.
		loader.load(drawable, 1);
	}
	
	/**
	 * An element with no drawable: it marks a place and a time and draws nothing.
	 */
	public AnimatedElement(float xfrac, float yfrac, float screen_width, float screen_height, Animation _animation, long _start_time) {
		// x and y are kept in the same units as screen_width and screen_height; xfrac 0.5 on a
		// 1600 wide canvas gives 800.
		x = xfrac * screen_width;
		y = yfrac * screen_height;
		animation = _animation;
		start_time = _start_time;
	}
	
	private Bitmap getBitmap() {
		return loader == null ? null : loader.get(drawable);
	}
	
	public float getX(long time) {
		return x;
	}
	
	/**
	 * FLY_TOP starts with the element just above the top edge and brings it down to its place as
	 * getElapsed runs from 0 to 200.
	 */
	public float getY(long time) {
		if (animation == Animation.FLY_TOP) {
			// With y 600 and height 100, elapsed 0 gives 600 - 650 = -50, elapsed 100 gives 600 -
			// 325 = 275, and from 200 on it stays at 600.
			return y - (y + getHeight() / 2) * (1 - Math.min(1, getElapsed(time) / (float) DURATION));
		}
		return y;
	}
	
	public float getWidth() {
		Bitmap bmp = getBitmap();
		return bmp == null ? 0 : bmp.getWidth() * scale;
	}
	
	public float getHeight() {
		Bitmap bmp = getBitmap();
		return bmp == null ? 0 : bmp.getHeight() * scale;
	}
	
	/**
	 * Time since the start, never below 0. After animateOut it counts back from at most 200 to 0,
	 * so anything drawn with the element can fold away with it.
	 */
	public long getElapsed(long time) {
		if (out) {
			// Started at 1000 and sent out at 1100, the count starts from min(200, 100) = 100, so
			// at 1150 this returns 50 and from 1200 on it returns 0. An element sent out after its
			// in-animation ended counts down from 200.
			return Math.max(0, Math.min(DURATION, Math.max(0, out_time - start_time)) - (time - out_time));
		}
		return Math.max(0, time - start_time);
	}
	
	/**
	 * Draws with the paint's alpha and colour filter; a filter set on the element replaces the
	 * paint's for this draw. Returns true only when the element is drawn at rest, so callers keep
	 * redrawing while anything is missing or moving.
	 */
	public boolean render(Canvas canvas, Paint paint, long time) {
		Bitmap bmp = getBitmap();
		// Once out and counted down to 0 the element stays hidden until animate clears out.
		if (bmp == null || time < start_time || (out && getElapsed(time) == 0)) {
			return false;
		}
		// progress runs from 0 to 1 over DURATION and is clamped, so it also drives the fold-away
		// while out.
		float progress = Math.min(1, getElapsed(time) / (float) DURATION);
		
		// The paint belongs to the caller, so its own filter is saved here and put back after
		// drawing.
		ColorFilter paint_filter = paint.getColorFilter();
		if (filter != null) {
			paint.setColorFilter(filter);
		}
		canvas.save();
		canvas.translate(getX(time), getY(time));
		// SCALE_UP grows the element vertically from nothing.
		if (animation == Animation.SCALE_UP) {
			canvas.scale(scale, scale * progress);
		} else {
			canvas.scale(scale, scale);
		}
		// Drawn centred on the translated point, so x and y are the element's centre.
		canvas.drawBitmap(bmp, -bmp.getWidth() / 2f, -bmp.getHeight() / 2f, paint);
		canvas.restore();
		paint.setColorFilter(paint_filter);
		
		return !out && (animation == Animation.NONE || progress >= 1);
	}
	
	public void animateOut(long time) {
		out = true;
		out_time = time;
	}
	
	public boolean isAnimatingOut() {
		return out;
	}
	
	/**
	 * Plays an in-animation again from the given time, calling off any animateOut.
	 */
	public void animate(Animation _animation, long time) {
		animation = _animation;
		start_time = time;
		out = false;
	}
	
	/**
	 * Tested against the element's place at rest, so a press works while it animates.
	 */
	public boolean inRange(float px, float py) {
		// An element whose bitmap is not decoded never matches, so a press cannot land on
		// something not yet drawn.
		return getBitmap() != null && Math.abs(px - x) <= getWidth() / 2 && Math.abs(py - y) <= getHeight() / 2;
	}
	
	/**
	 * The first element of the list that the point falls on, or null.
	 */
	public static AnimatedElement findCollision(List<AnimatedElement> list, float px, float py) {
		// List order decides which of two overlapping elements wins.
		for (AnimatedElement ae : list) {
			if (ae.inRange(px, py)) {
				return ae;
			}
		}
		return null;
	}
	
	public void setFilter(ColorFilter _filter) {
		filter = _filter;
	}
	
	public void setScale(float _scale) {
		scale = _scale;
	}
	
	public boolean isLoaded() {
		return getBitmap() != null;
	}
	
	/**
	 * Lets go of the drawable; a second call, or one on an element without a drawable, does
	 * nothing.
	 */
	public void unload() {
		if (loader != null) {
			loader.unload(drawable);
			// With loader cleared, getBitmap returns null from now on, so the element stops
			// drawing and can no longer be pressed.
			loader = null;
		}
	}
}
