package com.veldatro.singhamreturnsthegame.views;

import com.veldatro.singhamreturnsthegame.activities.MainActivity;

// COMPILE SKELETON: replaced by the real class (branch endrun)
public class CrateView extends XView {
	public CrateView(MainActivity a, int distance, int coins, int bonus, int hero, int background_type) { super(a); }
	public void destroy() { }
	public boolean onBack() { return false; }
}
