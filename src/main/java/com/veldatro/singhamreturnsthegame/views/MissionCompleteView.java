/*
 * Shows the missions finished in a run, then passes the run's results to
 * MainActivity.openGameOver. The constructor gathers every mission whose show flag is set and
 * clears those flags. The first landscape onDraw builds the next button, and later frames animate
 * the tabs, balance header and title, all timed from when the asset loader reports ready.
 * closeScreen, reached from the button or from back, starts the exit animations. The first frame
 * more than 500 ms later opens the results screen. destroy can come from onDraw or from outside
 * and unloads assets once.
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
 * Lists the missions completed in the last run with their crystal bonus, then goes on to the
 * results screen.
 */
public class MissionCompleteView extends XView {

	/**
	 * Loaded in the constructor and unloaded in destroy. The background bitmaps drawn in onDraw
	 * are neither loaded nor unloaded here.
	 */
	private static int[] resources = new int[] {
		R.drawable.missionscreen_missiontab,
		R.drawable.missionscreen_tab_crystals,
		R.drawable.storemenu_coinicon,
		R.drawable.storemenu_crystalsicon
	};

	private float scale;
	/**
	 * Set while a frame draws, so destroy can wait before unloading bitmaps the frame may still be
	 * using.
	 */
	private boolean indraw = false;
	private boolean isdestroy = false;
	/**
	 * Milliseconds since start_time, updated each frame. It is the clock for every animation and
	 * for close_time.
	 */
	private long time = 0;
	private boolean loaded = false;
	private boolean initialized = false;
	private List<AnimatedElement> aelist;
	private MainActivity activity;

	private AnimatedElement next;
	private AnimatedElement focus = null;

	private long start_time;
	private boolean destroyed = false;

	private boolean close_page = false;
	private long close_time = 0;

	/**
	 * Passed unchanged to openGameOver.
	 */
	private int run_distance, run_coins, run_bonus, run_hero, background_type;

	// Texts and crystal bonuses of the missions to show, in mission order
	private List<String> texts;
	private List<String> bonuses;

	public MissionCompleteView(MainActivity context, int run_distance, int run_coins, int run_bonus, int hero, int background_type) {
		super(context);
		activity = context;
		this.run_distance = run_distance;
		this.run_coins = run_coins;
		this.run_bonus = run_bonus;
		this.run_hero = hero;
		this.background_type = background_type;
		start_time = System.currentTimeMillis();

		aelist = new LinkedList<AnimatedElement>();
		texts = new LinkedList<String>();
		bonuses = new LinkedList<String>();

		for (int r : resources) activity.getAssetLoader().load(r, 1);

		// checkMissions has already stored the missions and credited their crystals; the show
		// flags are cleared here so each completed mission is listed once.
		for (int i = 0; i < Params.TOTAL_MISSIONS; i++) {
			// Each flagged mission adds one tab. With no flags set, the lists stay empty and no
			// tab is drawn.
			if (activity.getSharedPref().getBoolean("mission_" + i + "_show", false)) {
				texts.add(MissionView.getMissionText(activity, i));
				bonuses.add("+" + Params.MISSION_BONUS[i]);
				activity.getPrefEditor().putBoolean("mission_" + i + "_show", false);
			}
		}
		// Commits the cleared flags, even when none were set.
		activity.getPrefEditor().commit();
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
			// next stays null if no landscape frame ever ran loadResources.
			if (next != null) next.unload();

			for (int r : resources) activity.getAssetLoader().unload(r);
		}
	}

	@Override
	public boolean onBack() {
		// Back goes on to the results screen, as the continue button does.
		if (!close_page) closeScreen();
		return false;
	}

	public void loadResources(Canvas canvas, float scale) {
		// The button's position depends on the canvas aspect, so onDraw calls this only once a
		// canvas size is known.
		float aspect = (float)canvas.getWidth() / canvas.getHeight();

		next = new AnimatedElement(activity.getAssetLoader(), R.drawable.button_414_next,
				0.5f + 0.32486978f / aspect, 0.7519531f, canvas.getWidth() / scale, canvas.getHeight() / scale,
				AnimatedElement.Animation.SCALE_UP, 300L);
		aelist.add(next);
	}

	public void closeScreen() {
		close_time = time;
		close_page = true;

		if (next != null) next.animateOut(time);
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
			// width and height are the canvas in virtual units. After canvas.scale(scale, scale),
			// the point (width, height) lands on the canvas's bottom-right corner.
			float width = Params.BASE_HEIGHT * aspect / MainActivity.bfo.inSampleSize;
			float height = Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize;

			canvas.scale(scale, scale);

			// Runs once, on the first landscape frame.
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

			// The background is drawn only when all three bitmaps are available, so its pieces
			// appear together.
			if (topbmp != null && toppattern != null && bottompattern != null) {
				canvas.drawBitmap(topbmp, 0, 0, paint);
				canvas.drawBitmap(toppattern, width - toppattern.getWidth(), 0, paint);
				canvas.drawBitmap(bottompattern, width - bottompattern.getWidth(), height - bottompattern.getHeight(), paint);
			}

			if (loaded) {
				Bitmap missiontab = activity.getAssetLoader().get(R.drawable.missionscreen_missiontab);
				Bitmap missioncrystal = activity.getAssetLoader().get(R.drawable.missionscreen_tab_crystals);

				paint.setColor(Color.WHITE);

				canvas.save();
					// The tabs hang from a quarter of the way down, centred across. drawMissions
					// leaves the canvas shifted down one tab per mission, and the restore below
					// undoes that.
					canvas.translate(width / 2f, 0.25f * height);

					// The tabs fold open over the first 200 ms and fold shut between
					// close_time+200 and close_time+400, as OverView's panel does.
					if (close_page && time > close_time + 200L)
						canvas.scale(1.0f, (float)Math.max(close_time + 400L - time, 0) / 200f);
					else if (time < 200L)
						canvas.scale(1.0f, (float)time / 200f);

					// At time 100 the tabs' vertical scale is 0.5. At close_time+300 it is 100/200
					// = 0.5 again, and from close_time+400 it is 0.
					MissionView.drawMissions(activity, canvas, paint, missiontab, missioncrystal, texts, bonuses);
				canvas.restore();

				for (AnimatedElement ae : aelist) {
					// The pressed button is darkened for this frame only, and the filter is
					// cleared right after rendering.
					if (ae == focus) ae.setFilter(Params.filter_dark);
					// render returns false while an element still animates, and that keeps frames
					// coming at the end of onDraw.
					if (!ae.render(canvas, paint, time))
						animating = true;
					if (ae == focus) ae.setFilter(null);
				}

				// Draw the header showing crystals & coins; the crystals already hold the bonus.
				String crystals_str = activity.formatWithCommas(activity.getSharedPref().getInt("crystals", 0));
				String coins_total_str = activity.formatWithCommas(activity.getSharedPref().getInt("coins", 0));
				paint.setTypeface(activity.getPiekos());
				paint.setTextAlign(Align.LEFT);
				paint.setTextSize(1.0f * 128f * height / 1536f);
				paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(crystals_str), 250f * height / 1536f) / paint.measureText(crystals_str));
				// The size is fitted to the crystals string first, then shrunk again for the coins
				// string, so both share the smaller size. A crystals string 300 wide against a 250
				// cap gives 5/6 of the base, and the coins string is then measured at that size.
				paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(coins_total_str), 250f * height / 1536f) / paint.measureText(coins_total_str));

				canvas.save();
					// The header slides in from the right and out again 200 ms after closing starts.
					if (close_page && time > close_time + 200L)
						canvas.translate(height * (float)(time - close_time - 200L) / 200f, 0);
					else if (time < 200L)
						canvas.translate(height * (float)(200L - time) / 200f, 0);
					Bitmap bmp_crystal = activity.getAssetLoader().get(R.drawable.storemenu_crystalsicon);
					Bitmap bmp_coin = activity.getAssetLoader().get(R.drawable.storemenu_coinicon);
					// At time 100 the header is still shifted height/2 to the right. It reaches
					// its place at 200 ms.
					canvas.drawBitmap(bmp_crystal, (aspect - 0.50130206f) * height - bmp_crystal.getWidth(), 1460f * height / 1536f - bmp_crystal.getHeight()/2, paint);
					canvas.drawBitmap(bmp_coin, (aspect - 0.20833333f) * height - bmp_coin.getWidth(), 1460f * height / 1536f - bmp_coin.getHeight()/2, paint);
					canvas.drawText(crystals_str, (aspect - 625f/1280f) * height, 1460f * height / 1536f + paint.getTextSize() * 0.28f, paint);
					canvas.drawText(coins_total_str, (aspect - 250f/1280f) * height, 1460f * height / 1536f + paint.getTextSize() * 0.28f, paint);
				canvas.restore();

				String label_str = activity.getResources().getString(R.string.mission_complete);

				paint.setTextAlign(Align.CENTER);
				paint.setTextSize(1.0f * 256f * height / 1536f * 0.7f);
				paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(label_str), 1200f * height / 1536f) / paint.measureText(label_str));

				canvas.save();
				// The title slides down in and up out again 200 ms after closing starts.
				if (close_page && time > close_time + 200L)
					canvas.translate(0, (-height / 4f) * (time - close_time - 200L) / 200f);
				else if (time < 200L)
					canvas.translate(0, (-height / 4f) * (200L - time) / 200f);
				// At time 0 the title is raised by a quarter of the height. It settles at 200 ms.
				canvas.drawText(label_str, width / 2f, 65f * height / 1536f + paint.getTextSize() * 0.5f, paint);
				canvas.restore();

				// Matches the save made before canvas.scale, undoing the scaling.
				canvas.restore();

				indraw = false;

				// The results screen opens once the close animations have run.
				if (close_page && close_time + 500 < time) {
					// Taken on the first frame more than 500 ms after close_time, for example
					// close_time 3000 with time 3510.
					activity.openGameOver(run_distance, run_coins, run_bonus, run_hero, background_type);
				} else if (isdestroy) {
					destroy();
				} else if (animating || close_page) {
					// Redraws at once while anything animates or a close is under way, so the 500
					// ms wait can run out.
					callInvalidate();
				} else if (getDelays() == 0) postInvalidateDelayed(50);
			} else {
				canvas.restore();
				// Until the assets are ready, only the background is shown and the screen polls
				// every 50 ms.
				postInvalidateDelayed(50);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are ignored until the screen is ready and once closing has begun.
		if (isdestroy || !loaded || !initialized || close_page) return false;

		int index = MotionEventCompat.getActionIndex(event);
		float x = MotionEventCompat.getX(event, index);
		float y = MotionEventCompat.getY(event, index);

		callInvalidate();

		switch (MotionEventCompat.getActionMasked(event)) {
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_DOWN:
				if (focus == null) {
					// Touch points are divided by scale into the virtual units the elements were
					// built in. Only the first finger down takes focus.
					focus = AnimatedElement.findCollision(aelist, x / scale, y / scale);
					if (focus != null) activity.getSounds().playEffect(R.raw.standard_click);
				}
				break;

			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				// The button fires on release; sliding off it first cancels the press.
				if (focus == next) closeScreen();
				focus = null;
				return false;

			case MotionEvent.ACTION_MOVE:
				// Tests the pointer named by the event's action index.
				if (focus != null && focus != AnimatedElement.findCollision(aelist, x / scale, y / scale))
					focus = null;
				break;
		}
		return true;
	}
}
