package com.veldatro.singhamreturnsthegame.views;

import com.veldatro.singhamreturnsthegame.activities.MainActivity;

// COMPILE SKELETON: replaced by the real class (branch endrun)
public class MissionCompleteView extends XView {
	public MissionCompleteView(MainActivity a, int distance, int coins, int bonus, int hero, int background_type) { super(a); }
	public void destroy() { }
	public boolean onBack() { return false; }
}
