package com.veldatro.singhamreturnsthegame.views;

import com.veldatro.singhamreturnsthegame.activities.MainActivity;

// COMPILE SKELETON: replaced by the real class
public class OptionsView extends XView {
	public OptionsView(MainActivity a) { super(a); }
	public void destroy() { }
	public boolean onBack() { return false; }
}
