package com.veldatro.singhamreturnsthegame.graphics;

import android.graphics.Bitmap;

import com.veldatro.singhamreturnsthegame.activities.MainActivity;

// COMPILE SKELETON: replaced by the real class (branch core)
public class AssetLoader implements Runnable {
	public AssetLoader(MainActivity a) { }
	public void run() { }
	public void load(int id, int n) { }
	public void preload(int id, int n) { }
	public void unload(int id) { }
	public Bitmap get(int id) { return null; }
	public boolean isCurrent() { return true; }
	public void pause() { }
	public void destroy() { }
}
