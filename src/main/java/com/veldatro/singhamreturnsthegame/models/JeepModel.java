/*
 * Models a jeep that starts 921.6 units behind the hero and gains on it at 2.2 times the hero's
 * speed until it is 2304 units ahead. It then eases back at 0.3 times that speed to a holding
 * distance and fires every 5 seconds while parked. It keeps its own private state fields, so the
 * overridden methods here work on the jeep's copies while the super constructor still rolls
 * EnemyModel's random values. Each kill call counts one hit, and only the last one destroys the
 * jeep.
 */
package com.veldatro.singhamreturnsthegame.models;

import com.veldatro.singhamreturnsthegame.R;
import com.veldatro.singhamreturnsthegame.graphics.BackgroundElement;
import com.veldatro.singhamreturnsthegame.parameters.Params;

public class JeepModel extends EnemyModel {

	private float position, stop_dist, run_dist, fire_dist;
	private int type, hits;
	private boolean attack, hit, killed, collided, running, stopped_run, already_fired, run_past, moving;
	private long anim_time = 0, last_time = 0, last_attack_time;
	
	private BackgroundElement projectile = null;
	
	private GameModel game;

	private float distance_to_hero = -1152 * 0.8f;

	private float height;

	private float near_bound;

	private float far_bound;

	private boolean has_projectile;
	
	public JeepModel(GameModel model,  int _type, float _near_bound, 
			float _far_bound, float _height, boolean _has_projectile) {
		super(model,  _type, _near_bound, 
				_far_bound, _height, _has_projectile);
		killed = false;
		hit = false;
		attack = false;
		collided = false;
		running = true;
		stopped_run = false;
		already_fired = false;
		run_past = false;
		moving = true;
		hits = 0;
		last_attack_time = 0;
		
		game = model;
		type = _type;
		near_bound = _near_bound;
		far_bound = _far_bound;
		height = _height;
		has_projectile = _has_projectile;
	}
	
	public void refresh(long time, float herox, float heroy) {
		if (last_time == 0)
			last_time = time;
		
		if (!killed && running) {
			
			// drive past the hero first, then fall back to a firing distance
			if (!run_past) {
				distance_to_hero += game.getHeroSpeed() * 2.2f * (time - last_time) / 1000;
				if (distance_to_hero > 2304) {
					run_past = true;
					// Reset on passing, so the first shot comes 5 s after the jeep gets 2304 units
					// ahead.
					last_attack_time = time;
				}
			}
			
			else {
				if (moving) {
					distance_to_hero -= game.getHeroSpeed() * 0.3f * (time - last_time) / 1000;
					// The holding distance shrinks by 500/JEEP_HITS units per hit taken: 1200 with
					// no hits, 700 once hits reaches JEEP_HITS. Clamping to it ends the drift,
					// which a non-fatal kill starts again.
					if (distance_to_hero < 1200 - hits * 500/Params.JEEP_HITS) {
						distance_to_hero = 1200 - hits * 500/Params.JEEP_HITS;
						moving = false;
					}
				}
				
				else {
					if (time > last_attack_time + 5000f) {
						fire(time);
						last_attack_time = time;
					}
				}
			}			
			// Position follows the hero: its x plus the gap plus the distance the hero covers this
			// frame.
			position = distance_to_hero + herox + game.getHeroSpeed() * (time - last_time) / 1000;
		}
		
		if (projectile != null)
			projectile.setLocation(projectile.getPosition() - Params.JEEP_PROJECTILE_SPEED * (time - last_time) / 1000,
					projectile.getHeight());
		
		last_time = time;
	}
	
	public boolean isJeep() {
		return true;
	}
	
	public int getType() {
		return type;
	}
	
	public boolean hasCollided() {
		return killed || collided;
	}
	
	public void collide() {
		collided = true;
	}
	
	public void startRun(long time) {
		running = true;
	}
	
	public void stopRun(long time) {
		stopped_run = true;
		running = false;
	}
	
	public void hit(long time) {}
	
	public String getAnimation() {
		if (killed)
			return "fall";
		if (attack)
			return "attack";
		return "stand";
	}
	
	public float getProgress(long time) {
		// The explosion plays over 1500 ms and holds its last frame.
		if (killed)
			return Math.min(0.999f, (time - anim_time) / 1500f);
		if (attack) {
			float progress = (time - anim_time) / 800f;
			if (progress >= 1)
				attack = false;
			else
				return progress;
		}
		else if (running) {
			// The running phase follows position, cycling every 250 units.
			return (position / 250f) % 1;
		}
		return 0;
	}
	
	public BackgroundElement getProjectile() {
		if (projectile == null || projectile.getTimeStamp() != 0)
			return null;
		return projectile;
	}
	
	public void fire(long time) {		
		// Unlike EnemyModel.fire there is no one-shot limit: each call spawns a projectile 50
		// units ahead and 200 up.
		if (killed)
			return;
		projectile = new BackgroundElement(
				game.getActivity().getAssetLoader(),
				R.drawable.projectile_violet,
				position + 50, height + 200,
				1, 1, 100, false, false);
		game.addProjectile(projectile, 1);
		anim_time = time;
		attack = true;
		playAttackSound();
	}
	
	private void playAttackSound(){
		game.getActivity().getSounds().playEffect(R.raw.violet_attack);
	}
	
	public void attack(long time) {}

	public void kill(long time) {
		if (killed)
			return;
		
		// the jeep takes ten hits before it explodes
		hits++;
		// Below the limit the jeep is set moving again, so it drifts toward its new, nearer
		// holding distance.
		if (hits >= Params.JEEP_HITS) {
			stopRun(time);
			killed = true;
			anim_time = time;
			game.getActivity().getSounds().playEffect(R.raw.jeepexplode);
			game.killJeep();
		}
		else
			moving = true;
	}

	@Override
	public float getPosition() {
		return position;
	}

	@Override
	public float getHeight() {
		return height;
	}
	
}
