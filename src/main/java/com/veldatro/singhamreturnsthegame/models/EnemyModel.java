/*
 * Models a ground enemy: the constructor places it at a random point between its bounds and rolls
 * whether and where it will run and fire. refresh, called each frame with the hero's coordinates,
 * takes at most one action per frame: start a run, strike in melee, fire, stop or walk left. It
 * also moves any live projectile. hit, attack, fire and kill set flags that getAnimation and
 * getProgress turn into an animation name and a 0 to 1 phase, and they play a sound chosen by
 * type.
 */
package com.veldatro.singhamreturnsthegame.models;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.veldatro.singhamreturnsthegame.R;
import com.veldatro.singhamreturnsthegame.animated.ItemRenderable;
import com.veldatro.singhamreturnsthegame.graphics.BackgroundElement;
import com.veldatro.singhamreturnsthegame.parameters.Params;

public class EnemyModel implements ItemRenderable {

	private float position, height, near_bound, far_bound, run_dist, stop_dist, fire_dist;
	private int type;
	private boolean has_projectile, attack, hit, killed, collided, running, stopped_run, already_fired, isdestroyedtop ;
	private long anim_time = 0, last_time = 0, timestamp;
	
	private BackgroundElement projectile = null;
	
	private GameModel game;
	
	public EnemyModel(GameModel model,  int _type, float _near_bound, 
			float _far_bound, float _height, boolean _has_projectile) {
		killed = false;
		hit = false;
		attack = false;
		collided=false;
		running = false;
		stopped_run = false;
		already_fired = false;
		game = model;
		type = _type;
		near_bound = _near_bound;
		far_bound = _far_bound;
		height = _height;
		has_projectile = _has_projectile;
		// Uniform in [near_bound, far_bound): with bounds 1000 and 2000 and a random draw of 0.25
		// the enemy starts at 1250.
		position = _near_bound + (_far_bound - _near_bound) * (float)Math.random();
		if (Math.random() < Params.ENEMY_RUN_PROB) {
			if (_has_projectile) {
				// A running shooter stops at a random point between near_bound and its start,
				// while a melee runner walks all the way to near_bound. Either way the run begins
				// once the enemy is less than run_dist ahead of the hero.
				stop_dist = near_bound + (position - near_bound) * (float)Math.random();
				run_dist = Params.ENEMY_MIN_RUN_START_DISTANCE + 1200 * (float)Math.random();
			}
			else {
				stop_dist = near_bound;
				run_dist = Params.ENEMY_MIN_RUN_START_DISTANCE + 1200 * (float)Math.random();
			}
		}
		else {
			// Non-runners stop where they stand. With a trigger of -10000, a run needs the hero
			// more than 10000 units past the enemy; fire_dist below uses the same value.
			stop_dist = position;
			run_dist = -10000;
		}
		if (Math.random() < Params.ENEMY_FIRE_PROB) {
			fire_dist = Params.ENEMY_MIN_FIRE_DISTANCE + 800 * (float)Math.random();
		}
		else {
			fire_dist = -10000;
		}
	}
	
	public void refresh(long time, float herox, float heroy) {
		if (last_time == 0)
			last_time = time;
		
		if (!running) {
			// Before a run, the run trigger comes first, and stopped_run keeps an enemy that has
			// stopped from ever running again. Melee needs position - herox below
			// ENEMY_MELEE_ATTACK_RANGE, the hero no more than 100 units past the enemy, and a
			// vertical gap under 100.
			if (position - herox < run_dist && !stopped_run)
				startRun(time);
			else if(!has_projectile && position - herox < Params.ENEMY_MELEE_ATTACK_RANGE
					&& position > herox - 100 && Math.abs(heroy - height) < 100 && !already_fired)
				attack(time);
			else if(has_projectile && position - herox < fire_dist
					&& Math.atan2(Math.abs(heroy - height), position - herox) < Params.ENEMY_FIRE_ANGLE
					&& !already_fired)
				fire(time);
		}
		else {
			// Strikes and shots come before walking, and each calls stopRun, so once an enemy
			// strikes it never runs again. The firing angle is atan2 of the vertical gap over the
			// horizontal one, in radians: a hero level with the enemy gives 0, and a hero already
			// past it gives more than a right angle.
			if(!has_projectile && position - herox < Params.ENEMY_MELEE_ATTACK_RANGE
					&& position > herox - 100 && Math.abs(heroy - height) < 100)
				attack(time);
			else if(has_projectile && position - herox < fire_dist
					&& Math.atan2(Math.abs(heroy - height), position - herox) < Params.ENEMY_FIRE_ANGLE)
				fire(time);
			else if (position < stop_dist)
				stopRun(time);
			else
				position -= Params.ENEMY_SPEED * (time - last_time) / 1000;
		}
		
		// The projectile flies left at PROJECTILE_SPEED units per second, whatever state the enemy
		// is in.
		if (projectile != null)
			projectile.setLocation(projectile.getPosition() - (time - last_time) * Params.PROJECTILE_SPEED / 1000,
					projectile.getHeight());
		last_time = time;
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
	
	public boolean isJeep() {
		return false;
	}
	
	public void hit(long time) {
		// Ignored while falling, while already reacting to a hit, or during an attack; types
		// outside 0 to 9 play no sound.
		if (killed || hit || attack)
			return;
		
		if (type == 0)
			game.getActivity().getSounds().playEffect(R.raw.violet_gethit);
		else if (type == 1)
			game.getActivity().getSounds().playEffect(R.raw.otto_gethit);
		else if (type == 2)
			game.getActivity().getSounds().playEffect(R.raw.mechaneer_gethit);
		else if (type == 3)
			game.getActivity().getSounds().playEffect(R.raw.qwork_gethit);
		else if (type == 4)
			game.getActivity().getSounds().playEffect(R.raw.panuncian_gethit);
		else if (type == 5)
			game.getActivity().getSounds().playEffect(R.raw.ultipan_gethit);
		else if (type == 6)
			game.getActivity().getSounds().playEffect(R.raw.kraho_gethit);
		else if (type == 7)
			game.getActivity().getSounds().playEffect(R.raw.seebik_gethit);
		else if (type == 8)
			game.getActivity().getSounds().playEffect(R.raw.incursean_gethit);
		else if (type == 9)
			game.getActivity().getSounds().playEffect(R.raw.majorglorff_gethit);
		
		hit = true;
		anim_time = time;
	}
	
	public String getAnimation() {
		if (killed)
			return "fall";
		// Only shooters show a hit animation; a melee enemy that is hit keeps the stand animation
		// while its hit flag is set.
		if (hit && has_projectile)
			return "hit";
		if (attack)
			return "attack";
		return "stand";
	}
	
	public float getProgress(long time) {
		// Clamped below 1 so the fall animation stays on its last frame.
		if (killed)
			return Math.min(0.999f, (time - anim_time) / 800f);
		if (attack) {
			float progress = (time - anim_time) / 800f;
			// The attack and hit flags are cleared here, after 800 ms, so hit() keeps ignoring new
			// hits until the renderer has asked for progress. The call then falls through to the
			// 500 ms idle cycle.
			if (progress >= 1) {
				attack = false;
			}
			else
				return progress;
		}
		else if (hit) {
			float progress = (time - anim_time) / 800f;
			if (progress >= 1) {
				hit = false;
			}
			else
				return progress;
		}
		else if (running)
			return (time / 1500f) % 1;
		return (time / 500f) % 1;
	}
	
	public BackgroundElement getProjectile() {
		// Handed out only while the projectile's time stamp is still 0.
		if (projectile == null || projectile.getTimeStamp() != 0)
			return null;
		return projectile;
	}
	
	public void unloadProjectile() {
		if (projectile != null)
			projectile.unload();
		projectile = null;
	}
	
	public void fire(long time) {		
		if (hasCollided() || !has_projectile || already_fired)
			return;
		// One shot per enemy: spawned 50 units ahead and 150 up and registered with the game under
		// 1, while already_fired blocks any repeat.
		projectile = new BackgroundElement(
				game.getActivity().getAssetLoader(),
				R.drawable.projectile_violet,
				position + 50, height + 150,
				1, 1, 100, false, false);
		game.addProjectile(projectile, 1);
		stopRun(time);
		already_fired = true;
		attack = true;
		anim_time = time;
		playAttackSound();
	}
	
	private void playAttackSound(){
		if (type == 0)
			game.getActivity().getSounds().playEffect(R.raw.violet_attack);
		else if (type == 1)
			game.getActivity().getSounds().playEffect(R.raw.otto_attack);
		else if (type == 2)
			game.getActivity().getSounds().playEffect(R.raw.mechaneer_attack);
		else if (type == 3)
			game.getActivity().getSounds().playEffect(R.raw.qwork_attack);
		else if (type == 4)
			game.getActivity().getSounds().playEffect(R.raw.panuncian_attack);
		else if (type == 5)
			game.getActivity().getSounds().playEffect(R.raw.ultipan_attack);
		else if (type == 6)
			game.getActivity().getSounds().playEffect(R.raw.kraho_attack);
		else if (type == 7)
			game.getActivity().getSounds().playEffect(R.raw.seebik_attack);
		else if (type == 8)
			game.getActivity().getSounds().playEffect(R.raw.incursean_attack);
		else if (type == 9)
			game.getActivity().getSounds().playEffect(R.raw.majorglorff_attack);
	}
	
	public void attack(long time) {
		if (hasCollided() || already_fired)
			return;
		stopRun(time);
		already_fired = true;
		attack = true;
		anim_time = time;
		playAttackSound();
	}
	
	
	
	public void kill(long time) {
		// A second kill, or a kill after a collision, does nothing.
		if (hasCollided())
			return;
		stopRun(time);
		killed = true;
		anim_time = time;
		if (type == 0)
			game.getActivity().getSounds().playEffect(R.raw.violet_ko);
		else if (type == 1)
			game.getActivity().getSounds().playEffect(R.raw.otto_ko);
		else if (type == 2)
			game.getActivity().getSounds().playEffect(R.raw.mechaneer_ko);
		else if (type == 3)
			game.getActivity().getSounds().playEffect(R.raw.qwork_ko);
		else if (type == 4)
			game.getActivity().getSounds().playEffect(R.raw.panuncian_ko);
		else if (type == 5)
			game.getActivity().getSounds().playEffect(R.raw.ultipan_ko);
		else if (type == 6)
			game.getActivity().getSounds().playEffect(R.raw.kraho_ko);
		else if (type == 7)
			game.getActivity().getSounds().playEffect(R.raw.seebik_ko);
		else if (type == 8)
			game.getActivity().getSounds().playEffect(R.raw.incursean_ko);
		else if (type == 9)
			game.getActivity().getSounds().playEffect(R.raw.majorglorff_ko);
	}

	@Override
	public float getPosition() {
		return position;
	}

	@Override
	public float getHeight() {
		return height;
	}

	@Override
	public void stampTime(final long time) {
		timestamp = time;
	}

	@Override
	public long getTimeStamp() {
		return timestamp;
	}

	@Override
	public boolean renderAtPosition(Canvas canvas, Paint paint, float position,
			float height) {
		return false;
	}

	@Override
	public void smokeTop() {
		isdestroyedtop=true;
		
	}

	@Override
	public boolean isSmokeTop() {
		return isdestroyedtop;
	}
}
