package com.veldatro.singhamreturnsthegame.views;

import com.veldatro.singhamreturnsthegame.activities.MainActivity;

// COMPILE SKELETON: replaced by the real class
public class SelectView extends XView {
	public static final int[] RGA_LEVEL_STR = new int[6];
	public SelectView(MainActivity a) { super(a); }
	public void destroy() { }
	public boolean onBack() { return false; }
}
