package com.veldatro.singhamreturnsthegame.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.veldatro.singhamreturnsthegame.animated.ItemRenderable;

// COMPILE SKELETON: replaced by the real class (branch core)
public class BackgroundElement implements ItemRenderable {
	public BackgroundElement(AssetLoader l, int d, float x, float y, float depth, int blur, float width, boolean repeat, boolean reverse) { }
	public static float getSliceWidth(float w, int blur) { return w; }
	public float getSliceWidth() { return 0; }
	public float getDepth() { return 1; }
	public boolean inScene(Canvas c, float viewx, float w) { return false; }
	public boolean isPastScene(Canvas c, float viewx, float w) { return false; }
	public float distanceToScene(Canvas c, float viewx, float w) { return 0; }
	public boolean isRepeated() { return false; }
	public void moveRight(float d) { }
	public void setLocation(float x, float y) { }
	public void load() { }
	public void unload() { }
	public float getPosition() { return 0; }
	public float getHeight() { return 0; }
	public void stampTime(long t) { }
	public long getTimeStamp() { return 0; }
	public boolean renderAtPosition(Canvas c, Paint p, float viewx, float viewy) { return false; }
	public void smokeTop() { }
	public boolean isSmokeTop() { return false; }
}
