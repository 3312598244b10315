/*
 * Runs the mystery crate screen as a hand-drawn view. onDraw sizes a virtual canvas, builds the
 * crate and next elements on its first pass, waits for the asset loader to catch up, then draws
 * everything from a clock restarted at that moment. A press on the crate calls openCrate, which
 * saves the prize and swaps crate for next in aelist. A press on next, or back, calls closeScreen,
 * and 500 ms later onDraw hands the run's figures to the mission-complete or results screen. The
 * prize is picked at construction, and everything loaded there or in loadResources is unloaded
 * once in destroy.
 */
package com.veldatro.singhamreturnsthegame.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;

import com.veldatro.singhamreturnsthegame.R;
import com.veldatro.singhamreturnsthegame.activities.MainActivity;
import com.veldatro.singhamreturnsthegame.animated.AnimatedElement;
import com.veldatro.singhamreturnsthegame.parameters.Params;

import java.util.LinkedList;
import java.util.List;

/**
 * The mystery crate shown every few runs: the player taps it open and gets one prize, then the
 * mission complete or results screen follows.
 */
public class CrateView extends XView {

	/**
	 * Held for the whole screen and drawn in the coin and crystal header.
	 */
	private static int[] resources = new int[] {
		R.drawable.storemenu_coinicon,
		R.drawable.storemenu_crystalsicon
	};
	// Prize k is gadgets_k for k 0..5 and COIN_CRATE_REWARD coins for 6, as in
	// CRATE_CONTENTS_PROBABILITY. Slot 4 has no gadget in the game.
	private static int[] prize_icons = new int[] {
		R.drawable.gameplay_magnet,
		R.drawable.continue_screen_revive,
		R.drawable.gameplay_gadgetselect_prototruk,
		R.drawable.gameplay_gadgetselect_hoverboard,
		R.drawable.storemenu_bigbutton_gadgetcentral,
		R.drawable.gameplay_duplicator,
		R.drawable.storemenu_coinicon
	};

	private float scale;
	/**
	 * Set while onDraw runs; destroy reads it to let a frame finish.
	 */
	private boolean indraw = false;
	private boolean isdestroy = false;
	private long time = 0;
	/**
	 * Turns true once the loader has no queued ids; drawing of the screen and touches wait for it.
	 */
	private boolean loaded = false;
	private boolean initialized = false;
	private List<AnimatedElement> aelist;
	private MainActivity activity;

	private AnimatedElement crate, next;
	private AnimatedElement focus = null;

	private long start_time;
	private boolean destroyed = false;

	private boolean close_page = false;
	private long close_time = 0;

	private int run_distance, run_coins, run_bonus, run_hero, background_type;

	private int prize;
	private String prize_name;
	private boolean opened = false;
	private long open_time = 0;

	public CrateView(MainActivity context, int run_distance, int run_coins, int run_bonus, int hero, int background_type) {
		super(context);
		activity = context;
		this.run_distance = run_distance;
		this.run_coins = run_coins;
		this.run_bonus = run_bonus;
		this.run_hero = hero;
		this.background_type = background_type;
		// Reset in onDraw once the assets are in, so this first value only times the wait for
		// loading.
		start_time = System.currentTimeMillis();

		aelist = new LinkedList<AnimatedElement>();

		// The prize is drawn now so its icon is ready when the crate opens. A random number in
		// 0..1 walks down the probabilities; the last slot takes what rounding leaves.
		float pick = (float)Math.random();
		prize = 0;
		// With first probabilities 0.5 and 0.2 and pick 0.6, slot 0 fails (0.6 >= 0.5, pick
		// becomes 0.1) and slot 1 holds (0.1 < 0.2), so prize is 1.
		while (prize < Params.CRATE_CONTENTS_PROBABILITY.length - 1 && pick >= Params.CRATE_CONTENTS_PROBABILITY[prize]) {
			pick -= Params.CRATE_CONTENTS_PROBABILITY[prize];
			prize++;
		}
		// crate_prizes is read at the same index, so its entries follow the order of prize_icons.
		prize_name = activity.getResources().getStringArray(R.array.crate_prizes)[prize];

		for (int r : resources) activity.getAssetLoader().load(r, 1);
		activity.getAssetLoader().load(prize_icons[prize], 1);
	}

	@Override
	public void destroy() {
		// The destroyed flag makes this run only once, so assets are unloaded a single time.
		if (!destroyed) {
			isdestroy = true;
			destroyed = true;
			// A frame still drawing gets 200 ms to finish before its bitmaps are unloaded.
			if (indraw) {
				try { Thread.sleep(200); } catch (Exception e) {}
			}
			// crate and next are made together in loadResources, so checking crate covers both.
			if (crate != null) {
				crate.unload();
				next.unload();
			}

			// These match the constructor's loads one for one.
			for (int r : resources) activity.getAssetLoader().unload(r);
			activity.getAssetLoader().unload(prize_icons[prize]);
		}
	}

	@Override
	public boolean onBack() {
		// Leaving by back still opens the crate, so the prize is never lost.
		if (!close_page) {
			openCrate();
			closeScreen();
		}
		return false;
	}

	public void loadResources(Canvas canvas, float scale) {
		float aspect = (float)canvas.getWidth() / canvas.getHeight();

		// Positions are fractions of the canvas size divided by scale, the same virtual units that
		// onDraw scales the canvas to.
		crate = new AnimatedElement(activity.getAssetLoader(), R.drawable.storemenu_bigbutton_base,
				0.5f, 0.45f, canvas.getWidth() / scale, canvas.getHeight() / scale,
				AnimatedElement.Animation.SCALE_UP, 100L);
		// The continue button appears only once the crate is open.
		next = new AnimatedElement(activity.getAssetLoader(), R.drawable.button_414_next,
				0.5f + 0.32486978f / aspect, 0.7519531f, canvas.getWidth() / scale, canvas.getHeight() / scale,
				AnimatedElement.Animation.SCALE_UP, 200L);
		// Only the crate can be pressed at first; next joins aelist when the crate opens.
		aelist.add(crate);
	}

	// Awards the prize once: a gadget, or COIN_CRATE_REWARD coins. Its name goes to
	// mystery_awarded, which the results screen reports.
	public void openCrate() {
		if (opened) return;
		opened = true;
		// Taken from the screen clock that onDraw keeps current; it times the crate's fold and the
		// prize's growth.
		open_time = time;

		if (prize == 6) {
			// Coin and gadget totals are read fresh from preferences and written back in one
			// commit together with the prize name.
			activity.getPrefEditor().putInt("coins", activity.getSharedPref().getInt("coins", 0) + Params.COIN_CRATE_REWARD);
		} else {
			activity.getPrefEditor().putInt("gadgets_" + prize, GadgetView.getCount(activity, prize) + 1);
		}
		activity.getPrefEditor().putString("mystery_awarded", prize_name);
		activity.getPrefEditor().commit();

		activity.getSounds().playEffect(R.raw.destroyobstacle1);
		if (crate != null) {
			crate.animateOut(time);
			aelist.remove(crate);
			// next waits 200 ms, the length of the crate's fold, before it scales up.
			next.animate(AnimatedElement.Animation.SCALE_UP, time + 200L);
			aelist.add(next);
		}
	}

	public void closeScreen() {
		close_time = time;
		close_page = true;

		// next folds out; onDraw moves on once close_time + 500 has passed.
		if (crate != null) next.animateOut(time);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		indraw = true;

		if (isdestroy) {
			// Nothing is drawn once destroyed
		} else if (getWidth() < getHeight()) {
			// Portrait sizes are never drawn
			invalidate();
		} else {
			boolean animating = false;

			Paint paint = activity.getPaint();

			canvas.save();

			// The same virtual canvas as OverView: 1152 units tall, divided by inSampleSize.
			scale = (float)canvas.getHeight() * MainActivity.bfo.inSampleSize / Params.BASE_HEIGHT;
			float aspect = (float)canvas.getWidth() / canvas.getHeight();
			float width = Params.BASE_HEIGHT * aspect / MainActivity.bfo.inSampleSize;
			float height = Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize;

			canvas.scale(scale, scale);

			// Built on the first landscape frame, since element positions need the canvas size.
			if (!initialized) {
				loadResources(canvas, scale);
				initialized = true;
			}

			// The clock restarts once the assets are ready, so the intro starts from time 0.
			if (!loaded && activity.getAssetLoader().isCurrent()) {
				loaded = true;
				start_time = System.currentTimeMillis();
			}

			time = System.currentTimeMillis() - start_time;

			Bitmap topbmp = activity.getAssetLoader().get(R.drawable.opening_background);
			Bitmap toppattern = activity.getAssetLoader().get(R.drawable.opening_toppattern);
			Bitmap bottompattern = activity.getAssetLoader().get(R.drawable.opening_bubbles);

			if (topbmp != null && toppattern != null && bottompattern != null) {
				canvas.drawBitmap(topbmp, 0, 0, paint);
				canvas.drawBitmap(toppattern, width - toppattern.getWidth(), 0, paint);
				canvas.drawBitmap(bottompattern, width - bottompattern.getWidth(), height - bottompattern.getHeight(), paint);
			}

			if (loaded) {
				paint.setColor(Color.WHITE);

				for (AnimatedElement ae : aelist) {
					// The pressed element is darkened for this frame only, and its filter is
					// cleared straight after.
					if (ae == focus) ae.setFilter(Params.filter_dark);
					// render returns false while anything is still moving or not decoded, which
					// keeps frames coming.
					if (!ae.render(canvas, paint, time))
						animating = true;
					if (ae == focus) ae.setFilter(null);
				}
				// The opened crate has left the list; it folds away over 200 ms.
				if (opened && time < open_time + 200L)
					crate.render(canvas, paint, time);

				paint.setTypeface(activity.getEarthman());
				paint.setTextAlign(Align.CENTER);
				// At height 576 this is 112 * 576 / 1536 * 0.7 = 29.4 units.
				paint.setTextSize(1.0f * 112f * height / 1536f * 0.7f);

				if (!opened) {
					// Shown at the crate's centre x while the crate waits to be tapped.
					canvas.drawText(activity.getString(R.string.tap_to_open), crate.getX(time), 0.68f * height, paint);
				} else {
					Bitmap icon = activity.getAssetLoader().get(prize_icons[prize]);
					// Coin prizes show the coin amount with separators; gadgets always show +1.
					String prize_str = (prize == 6 ? "+" + activity.formatWithCommas(Params.COIN_CRATE_REWARD) : "+1") + " " + prize_name;

					canvas.save();
						// Placed at the crate's spot, so the prize appears where the crate was.
						canvas.translate(crate.getX(time), crate.getY(time));
						// The prize grows in over the 200 ms after the crate has folded away, and
						// folds with the screen when it closes.
						if (close_page && time > close_time + 200L)
							canvas.scale(1.0f, (float)Math.max(close_time + 400L - time, 0) / 200f);
						else
							canvas.scale(1.0f, Math.max(0, Math.min(1, (float)(time - open_time - 200L) / 200f)));
						if (icon != null)
							canvas.drawBitmap(icon, -icon.getWidth() / 2, -icon.getHeight() / 2, paint);
						canvas.drawText(prize_str, 0, 0.17f * height, paint);
					canvas.restore();

					// Keeps frames coming until the prize has fully grown, 400 ms after opening.
					if (time < open_time + 400L) animating = true;
				}

				// Draw the header showing crystals & coins
				String crystals_str = activity.formatWithCommas(activity.getSharedPref().getInt("crystals", 0));
				String coins_total_str = activity.formatWithCommas(activity.getSharedPref().getInt("coins", 0));
				paint.setTypeface(activity.getPiekos());
				paint.setTextAlign(Align.LEFT);
				paint.setTextSize(1.0f * 128f * height / 1536f);
				// Text is shrunk only when the string is wider than 250 * height / 1536; a
				// narrower one keeps its size. The coins string is then tested at the size already
				// reduced for crystals.
				paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(crystals_str), 250f * height / 1536f) / paint.measureText(crystals_str));
				paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(coins_total_str), 250f * height / 1536f) / paint.measureText(coins_total_str));

				canvas.save();
					// The header slides in from the right and out again 200 ms after closing starts.
					if (close_page && time > close_time + 200L)
						canvas.translate(height * (float)(time - close_time - 200L) / 200f, 0);
					else if (time < 200L)
						canvas.translate(height * (float)(200L - time) / 200f, 0);
					Bitmap bmp_crystal = activity.getAssetLoader().get(R.drawable.storemenu_crystalsicon);
					Bitmap bmp_coin = activity.getAssetLoader().get(R.drawable.storemenu_coinicon);
					// x is measured back from aspect * height, which is the virtual width, so the
					// header hugs the right edge on any aspect.
					canvas.drawBitmap(bmp_crystal, (aspect - 0.50130206f) * height - bmp_crystal.getWidth(), 1460f * height / 1536f - bmp_crystal.getHeight()/2, paint);
					canvas.drawBitmap(bmp_coin, (aspect - 0.20833333f) * height - bmp_coin.getWidth(), 1460f * height / 1536f - bmp_coin.getHeight()/2, paint);
					// Adding 0.28 of the text size to the icons' centre line puts the baseline
					// just below it.
					canvas.drawText(crystals_str, (aspect - 625f/1280f) * height, 1460f * height / 1536f + paint.getTextSize() * 0.28f, paint);
					canvas.drawText(coins_total_str, (aspect - 250f/1280f) * height, 1460f * height / 1536f + paint.getTextSize() * 0.28f, paint);
				canvas.restore();

				String label_str = activity.getResources().getString(R.string.mystery_crate);

				paint.setTextAlign(Align.CENTER);
				paint.setTextSize(1.0f * 256f * height / 1536f * 0.7f);
				// The title is capped at 1200 * height / 1536 wide in the same way.
				paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(label_str), 1200f * height / 1536f) / paint.measureText(label_str));

				canvas.save();
				// The title slides down in and up out again 200 ms after closing starts.
				if (close_page && time > close_time + 200L)
					canvas.translate(0, (-height / 4f) * (time - close_time - 200L) / 200f);
				else if (time < 200L)
					canvas.translate(0, (-height / 4f) * (200L - time) / 200f);
				// Centred on the virtual width, half a text size below 65 * height / 1536.
				canvas.drawText(label_str, width / 2f, 65f * height / 1536f + paint.getTextSize() * 0.5f, paint);
				canvas.restore();

				// Closes the save made before scaling, so the canvas is back in device pixels.
				canvas.restore();

				indraw = false;

				// After the close animations, the missions passed this run are shown if there
				// are any, else the results.
				if (close_page && close_time + 500 < time) {
					// A completion count above 0 picks the mission screen; the run's figures pass
					// through unchanged either way.
					if (activity.getSharedPref().getInt("achievement_completion_count", 0) > 0)
						activity.openMissionComplete(run_distance, run_coins, run_bonus, run_hero, background_type);
					else
						activity.openGameOver(run_distance, run_coins, run_bonus, run_hero, background_type);
				} else if (isdestroy) {
					destroy();
				} else if (animating || close_page) {
					// Redraws at once while anything moves or the screen is closing; at rest it
					// falls back to a frame 50 ms later when getDelays gives 0.
					callInvalidate();
				} else if (getDelays() == 0) postInvalidateDelayed(50);
			} else {
				canvas.restore();
				// Until the assets are in, the screen polls every 50 ms so the loaded check runs
				// again.
				postInvalidateDelayed(50);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are ignored until the screen is ready and once closing has begun.
		if (isdestroy || !loaded || !initialized || close_page) return false;

		// The action index picks the pointer that went down or up, for multi-touch events too.
		int index = MotionEventCompat.getActionIndex(event);
		float x = MotionEventCompat.getX(event, index);
		float y = MotionEventCompat.getY(event, index);

		// Redraws on every touch so the darkened press shows.
		callInvalidate();

		switch (MotionEventCompat.getActionMasked(event)) {
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_DOWN:
				// A second finger is ignored while one press is held.
				if (focus == null) {
					// Touch points are in device pixels and are divided by scale to match the
					// elements' virtual units.
					focus = AnimatedElement.findCollision(aelist, x / scale, y / scale);
					if (focus != null) activity.getSounds().playEffect(R.raw.standard_click);
				}
				break;

			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				// Buttons fire on release; sliding off first cancels the press.
				if (focus == crate) openCrate();
				else if (focus == next) closeScreen();
				// focus clears on every release, whether or not it fired.
				focus = null;
				return false;

			case MotionEvent.ACTION_MOVE:
				// Moving off the pressed element drops the focus, so lifting there does nothing.
				if (focus != null && focus != AnimatedElement.findCollision(aelist, x / scale, y / scale))
					focus = null;
				break;
		}
		return true;
	}
}
