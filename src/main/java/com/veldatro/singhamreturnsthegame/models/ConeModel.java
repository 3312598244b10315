/*
 * Models a thrown cone: once launched it is held near the hero for 300 ms, then flies forward
 * until it is 2304 units ahead, where it counts as hit and falls while spinning backward. refresh
 * must run each frame with a millisecond clock; launch, passOver and reachTarget switch its state.
 */
package com.veldatro.singhamreturnsthegame.models;

public class ConeModel {
	
	private int type;
	private float position, height, starting_height, rotation;
	private boolean launched = false, hit = false;
	private GameModel game;
	
	private long last_time = 0, launch_time = 0;
	private boolean passed = false;
	
	public ConeModel(GameModel model, int _type, float pos, float _height) {
		game = model;
		type = _type;
		position = pos;
		height = _height;
		starting_height = height;
		rotation = 0;
	}
	
	public void refresh(long time, float herox, float heroy) {
		// A last_time of 0 marks the first call, whose elapsed time is then zero.
		if (last_time == 0)
			last_time = time;
		
		if (hit) {
			height -= (time - last_time) * 1000f / 1000;
			rotation -= (time - last_time) * 300f / 1000;
			if (rotation < 0)
				rotation += 360;
		}
		
		else if (launched && position > 2304 + herox) {
			// Once a thrown cone is more than 2304 units ahead of the hero it becomes hit and
			// drops 1152 units at once; from then on only the falling branch above runs.
			hit = true;
			height -= 1152;
		}
		
		else if (launched) {
			// At launch_time the offset term below is 150/0.3/500 = 1, so position is herox + 50;
			// at 150 ms it is 0, giving herox - 50; at 300 ms it is back at herox + 50.
			if (time > launch_time + 300f) {
				position += (2000 + game.getHeroSpeed()) * (time - last_time) / 1000;
				rotation += 600f * (time - last_time) / 1000;
				if (rotation > 360)
					rotation -= 360;
			}
			else {
				// lift-off arc before the cone is thrown forward
				position = herox + 50 - (1 - Math.abs(launch_time - time + 150f) / 0.3f / 500) * 100;
				height = starting_height + 300;
				rotation = -180;
			}
		}
		last_time = time;
	}
	
	public boolean isHit() {
		return hit;
	}
	
	public void reachTarget() {
		hit = true;
	}
	
	public void launch(long time) {
		if (!launched && !passed) {
			launch_time = time;
			launched = true;
		}
	}
	
	public void passOver() {
		passed = true;
	}
	
	public boolean canLaunch() {
		return !passed && !launched;
	}
	
	public boolean isLaunched() {
		return launched;
	}
	
	public int getType() {
		return type;
	}
	
	public float getAngle() {
		return rotation;
	}
	
	public float getPosition() {
		return position;
	}
	
	public float getHeight() {
		return height;
	}
}
