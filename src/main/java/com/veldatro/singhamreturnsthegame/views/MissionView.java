package com.veldatro.singhamreturnsthegame.views;

import com.veldatro.singhamreturnsthegame.activities.MainActivity;

// COMPILE SKELETON: replaced by the real class
public class MissionView extends XView {
	public static String getMissionAppendage(MainActivity a, int mission) { return ""; }
	public MissionView(MainActivity a) { super(a); }
	public void destroy() { }
	public boolean onBack() { return false; }
}
