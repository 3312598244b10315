package com.veldatro.singhamreturnsthegame.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.veldatro.singhamreturnsthegame.activities.MainActivity;
import com.veldatro.singhamreturnsthegame.models.GameModel;

// COMPILE SKELETON: replaced by the real class (branch run)
public class SkeletonSheet {
	public class SkeletonAnimation {
		public void renderAtFrame(Canvas c, Paint p, float f) { }
		public void renderWithShadow(Canvas c, Paint p, float f, Bitmap s, GameModel g, boolean hero) { }
	}
	public SkeletonSheet(MainActivity a, String name, int sheet, int plist, String[] anims, String[] parts, int offx, int offy, float scale) { }
	public void load() { }
	public void preload() { }
	public void unload() { }
	public boolean isLoaded() { return false; }
	public SkeletonAnimation getAnimation(String name) { return new SkeletonAnimation(); }
}
