package com.veldatro.singhamreturnsthegame.sounds;

import com.veldatro.singhamreturnsthegame.activities.MainActivity;

// COMPILE SKELETON: replaced by the real class (branch core)
public class MenuMusic {
	public MenuMusic(MainActivity a, int m, int s) { }
	public void startMusic() { }
	public void stopMusic() { }
	public void playMusic(int raw) { }
	public void playEffect(int raw) { }
	public void forcePlayEffect(int raw) { }
}
