package com.veldatro.singhamreturnsthegame.animated;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;

import com.veldatro.singhamreturnsthegame.graphics.AssetLoader;

import java.util.List;

// COMPILE SKELETON: replaced by the real class (branch core)
public class AnimatedElement {

	public enum Animation { NONE, SCALE_UP, FLY_TOP }

	public AnimatedElement(AssetLoader loader, int drawable, float x, float y, float w, float h, Animation a, long start) { }
	public AnimatedElement(float x, float y, float w, float h, Animation a, long start) { }
	public float getX(long t) { return 0; }
	public float getY(long t) { return 0; }
	public float getWidth() { return 0; }
	public float getHeight() { return 0; }
	public long getElapsed(long t) { return 0; }
	public boolean render(Canvas c, Paint p, long t) { return false; }
	public void animateOut(long t) { }
	public boolean isAnimatingOut() { return false; }
	public void animate(Animation a, long t) { }
	public boolean inRange(float x, float y) { return false; }
	public static AnimatedElement findCollision(List<AnimatedElement> l, float x, float y) { return null; }
	public void setFilter(ColorFilter f) { }
	public void setScale(float s) { }
	public boolean isLoaded() { return false; }
	public void unload() { }
}
