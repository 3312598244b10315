/*
 * Declares what the scene needs from a world object: position and height for placement, a time
 * stamp, drawing relative to the view point, and a smoke-top flag.
 */
package com.veldatro.singhamreturnsthegame.animated;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Something placed in the world that the scene draws at its position.
 */
public interface ItemRenderable {

	public float getPosition();

	public float getHeight();

	public void stampTime(long time);

	public long getTimeStamp();

	public boolean renderAtPosition(Canvas canvas, Paint paint, float viewx, float viewy);

	public void smokeTop();

	public boolean isSmokeTop();
}
