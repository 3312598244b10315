package com.veldatro.singhamreturnsthegame.views;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.veldatro.singhamreturnsthegame.activities.MainActivity;

// COMPILE SKELETON: replaced by the real class (branch shops)
public class GadgetView extends ShopView {
	public GadgetView(MainActivity a, int[] over_data) { super(a, over_data); }
	protected void renderBox(Canvas canvas, Paint paint, float height) { }
	protected String getScreenTitle() { return ""; }
	protected int getItem(int i) { return -1; }
	protected String getItemText(int i) { return ""; }
	protected boolean isAvailable() { return false; }
	protected boolean purchase() { return false; }
	protected String getButtonText() { return ""; }
	protected int getFocus() { return 0; }
	protected void setItem(int i) { }
}
