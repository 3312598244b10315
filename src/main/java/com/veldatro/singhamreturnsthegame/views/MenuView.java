/*
 * Draws the main menu: a background, three social buttons dropping from the top, four menu buttons
 * scaling up, and an optional quit dialog whose elements are appended to the same list. onDraw
 * builds the elements on its first landscape pass, restarts the clock once the asset loader is
 * current, and renders aelist in order, with tutorial flags dimming all but one button. Touches
 * pick a focus on down, lose it when the finger moves off the element, and act on release. Menu
 * buttons call closeScreen, and onDraw opens the chosen screen 300 ms of menu time later. The
 * delays counter rises with posted and direct redraw requests and falls with invalidate, so idle
 * frames don't stack delayed redraws.
 */
package com.veldatro.singhamreturnsthegame.views;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;

import com.veldatro.plugins.rga.RGAEvent;
import com.veldatro.plugins.rga.RGAManager;
import com.veldatro.singhamreturnsthegame.R;
import com.veldatro.singhamreturnsthegame.activities.MainActivity;
import com.veldatro.singhamreturnsthegame.animated.AnimatedElement;
import com.veldatro.singhamreturnsthegame.parameters.Params;

import java.util.LinkedList;
import java.util.List;

public class MenuView extends XView {
	private MainActivity activity;
	/**
	 * These bitmaps are loaded in the constructor and released in destroy, so any drawable added
	 * here is handled by both.
	 */
	private static int resources[] = new int[] {R.drawable.opening_alienrunsub, R.drawable.opening_toppattern, R.drawable.menu_background, R.drawable.opening_bubbles, R.drawable.opening_logo};
	
	private boolean indraw = false;
	private boolean isdestroy = false;
	private float scale;
	
	private AnimatedElement mission, facebook, twitter, youtube, shop, play, options, quitcanv, quityes, quitno;
	private List<AnimatedElement> aelist;
	private long time = 0;
	private long start_time, last_time = 0;
	
	private boolean loaded = false;
	private boolean initialized = false;
	
	private boolean pause_tapped[] = new boolean[MAX_TOUCHES];
	private float mousex[] = new float[MAX_TOUCHES];
	private float mousey[] = new float[MAX_TOUCHES];
	private boolean swipe_active[] = new boolean[MAX_TOUCHES];
	private long swipe_time = -10000;
	private static final int MAX_TOUCHES = 2;
	/**
	 * Maps each of the two tracked touch slots to a pointer id; a slot is free when it holds -1.
	 */
	private int touch_ptr[] = new int[MAX_TOUCHES];
	private boolean back_tapped = false;
	private boolean destroyed = false;
	
	private boolean close_page = false;
	private long close_time = 0;
	private boolean start_level = false, start_options = false, start_shop = false, start_mission = false;
	private int delays = 0;
	
	private boolean already_shown;
	
	private boolean is_first, is_second;
	
	public MenuView(MainActivity context, boolean _already_shown) {
		super(context);
		
		activity = context;

		start_time = System.currentTimeMillis();
		if(_already_shown){
			start_time -= 1600;
		} 
		
		
		aelist = new LinkedList<AnimatedElement>();
		
		for (int r : MenuView.resources) {
			activity.getAssetLoader().load(r, 1);
		}
		
		already_shown = _already_shown;
		
		// is_first holds until "tutorial_5" is set, and is_second holds only when is_first is
		// false and "tutorial_28" is unset, so at most one of them is true.
		is_first = !activity.getSharedPref().getBoolean("tutorial_5", false);
		is_second = (is_first || activity.getSharedPref().getBoolean("tutorial_28", false)) ? false : true;
	}
	
	@Override
	public void destroy() {
		// destroyed keeps this from running twice, and isdestroy also stops onDraw and touch
		// handling; if a draw pass is running, it waits 200 ms before unloading.
		if (!destroyed) {
			isdestroy = true;
			destroyed = true;
			if (indraw) {
				try {
					Thread.sleep(200);
				} catch (Exception ie) {}
			}
		
			if (play != null) {
				for (AnimatedElement ae : new AnimatedElement[] {play, shop, mission, options, facebook, twitter, youtube}) {
					ae.unload();
				}
			}
			
			for (int r : MenuView.resources) {
				activity.getAssetLoader().unload(r);
			}
		}
	}
	
	private boolean is_quit = false;
	private boolean perform_exit = false;
	@Override
	public boolean onBack() {
		// perform_exit is set only when the quit dialog's OK button is released, so the back press
		// that follows returns true; any other back press toggles the dialog and returns false.
		if (perform_exit) {
			return true;
		} else {
			if (is_quit) {
				unloadQuit();
			} else {
				loadQuit();
			}
			return false;
		}
	}
	
	public void loadResources(Canvas canvas, float scale) {
		float aspect = (float) canvas.getWidth() / canvas.getHeight();
		
		// Dividing by aspect turns an offset measured in screen heights into a fraction of the
		// width: on a 16:9 canvas 0.0521 / 1.778 gives about 0.0293.
		facebook = new AnimatedElement(activity.getAssetLoader(), R.drawable.opening_button_fb, 0.052083332f / aspect, 0.046875f, canvas.getWidth() / scale, canvas.getHeight() / scale, AnimatedElement.Animation.FLY_TOP, 1400);
		twitter = new AnimatedElement(activity.getAssetLoader(), R.drawable.opening_button_twitter, 0.15559895f / aspect, 0.046875f, canvas.getWidth() / scale, canvas.getHeight() / scale, AnimatedElement.Animation.FLY_TOP, 1400);
		youtube = new AnimatedElement(activity.getAssetLoader(), R.drawable.opening_button_youtube, 0.2721354f / aspect, 0.046875f, canvas.getWidth() / scale, canvas.getHeight() / scale, AnimatedElement.Animation.FLY_TOP, 1400);
		for (AnimatedElement ae : new AnimatedElement[] {facebook, twitter, youtube}) {
			aelist.add(ae);
		}
		
		// Menu buttons get a later time value (1600) than the social buttons (1400), so they
		// appear after them.
		loadMenu(canvas, scale, 1600);

	}
	
	public void loadQuit() {
		float aspect = (float) getWidth() / getHeight();
		// The dialog elements take last_time, the clock of the last finished frame, so they
		// animate in from now, and the buttons follow 200 ms later; appended to aelist, they
		// render last and sit on top of the menu.
		quitcanv = new AnimatedElement(activity.getAssetLoader(), R.drawable.continue_canvas, 0.5f, 0.5442708f, getWidth() / scale, getHeight() / scale, AnimatedElement.Animation.SCALE_UP, last_time);
		quityes = new AnimatedElement(activity.getAssetLoader(), R.drawable.button_414_ok, 0.5f - 0.1985677f / aspect, 0.74609375f, getWidth() / scale, getHeight() / scale, AnimatedElement.Animation.SCALE_UP, last_time + 200);
		quitno = new AnimatedElement(activity.getAssetLoader(), R.drawable.button_414_continue_no, 0.5f + 0.1985677f / aspect, 0.74609375f, getWidth() / scale, getHeight() / scale, AnimatedElement.Animation.SCALE_UP, last_time + 200);
		
		for (AnimatedElement ae : new AnimatedElement[] {quitcanv, quityes, quitno}) {
			aelist.add(ae);
		}
		
		is_quit = true;
	}
	
	public void unloadQuit() {
		for (AnimatedElement ae : new AnimatedElement[] {quitcanv, quityes, quitno}) {
			ae.unload();
			aelist.remove(ae);
		}
		is_quit = false;
	}
	
	public void loadMenu(Canvas canvas, float scale, long load_time) {
		float aspect = (float) canvas.getWidth() / canvas.getHeight();
		
		// x works out to (aspect/2 + 0.3366) / aspect, a fixed distance right of the screen centre
		// measured in screen heights: 4:3 gives 0.752 of the width and 16:9 gives 0.689.
		play = new AnimatedElement(activity.getAssetLoader(), R.drawable.opening_button_play_notext, (1.0032552f + (aspect-(4f/3f)) / 2f) / aspect, 0.5722656f, canvas.getWidth() / scale, canvas.getHeight() / scale, AnimatedElement.Animation.SCALE_UP, load_time);
		shop = new AnimatedElement(activity.getAssetLoader(), R.drawable.opening_button_store, (1.0032552f + (aspect-(4f/3f)) / 2f) / aspect, 0.8222656f, canvas.getWidth() / scale, canvas.getHeight() / scale, AnimatedElement.Animation.SCALE_UP, 300 + load_time);
		// Mission and options sit 0.1888 screen heights to either side of play, and the four
		// buttons are staggered 150 ms apart.
		mission = new AnimatedElement(activity.getAssetLoader(), R.drawable.opening_button_mission, (0.8144531f + (aspect-(4f/3f)) / 2f) / aspect, 0.75130206f, canvas.getWidth() / scale, canvas.getHeight() / scale, AnimatedElement.Animation.SCALE_UP, 150 + load_time);
		options = new AnimatedElement(activity.getAssetLoader(), R.drawable.opening_button_options, (1.1920573f + (aspect-(4f/3f)) / 2f) / aspect, 0.75130206f, canvas.getWidth() / scale, canvas.getHeight() / scale, AnimatedElement.Animation.SCALE_UP, 450 + load_time);
		
		for (AnimatedElement ae : new AnimatedElement[] {play, shop, mission, options}) {
			aelist.add(ae);
		}
	}
	
	public void unloadMenu() {
		for (AnimatedElement ae : new AnimatedElement[] {play, shop, mission, options}) {
			aelist.remove(ae);
			ae.unload();
		}
		play = null;
		shop = null;
		mission = null;
		options = null;
	}

	public void closeScreen() {
		// close_time records the menu clock, so onDraw can open the next screen once 300 ms more
		// have passed.
		close_time = time;
		close_page = true;
		if (play != null) {
			for (AnimatedElement ae : aelist) {
				ae.animateOut(time);
			}
		}
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		indraw = true;
		
		if (isdestroy) return;
		// In portrait nothing is drawn, and redraws keep being requested until the view is
		// landscape.
		if (getWidth() < getHeight()) {
			invalidate();
		} else {
			boolean animating = false;
			Paint paint = activity.getPaint();
			
			canvas.save();
			
			scale = ((canvas.getHeight() * MainActivity.bfo.inSampleSize) / Params.BASE_HEIGHT);

			float aspect = (float) canvas.getWidth() / canvas.getHeight();
			
			// width and height are the canvas size in base units after scaling; they centre the
			// background and pin the bubbles to the bottom-right corner.
			float width =  (Params.BASE_HEIGHT * aspect / MainActivity.bfo.inSampleSize);
			float height = (Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize);
			
			canvas.scale(scale, scale);
			if (!initialized) {
				loadResources(canvas, scale);
				initialized = true;
			}
			
			if (!loaded && activity.getAssetLoader().isCurrent()) {
				loaded = true;
				// Restarts the clock once assets are ready, shifted back: with already_shown the
				// clock starts at 1400, so the social buttons' value is reached at once and the
				// menu's 200 ms later; otherwise it starts at 500, and they follow after 900 and
				// 1100 ms.
				start_time = System.currentTimeMillis();
				if (already_shown) {
					start_time -= 1400;
				} else {
					start_time -= 500;
				}
			}
			
			time = System.currentTimeMillis() - start_time;
			
			Bitmap bg = activity.getAssetLoader().get(R.drawable.menu_background);
			Bitmap bottombmp = activity.getAssetLoader().get(R.drawable.opening_bubbles);
			
			// Waits for both bitmaps; each miss posts another attempt 50 ms later.
			if (bg == null || bottombmp == null) {
				postInvalidateDelayed(50);
				return;
			}
			
			paint.setColor(Color.BLACK);
			canvas.drawPaint(paint);
			canvas.drawBitmap(bg, (width - bg.getWidth()) / 2f, 0, paint);
			canvas.drawBitmap(bottombmp, width - bottombmp.getWidth(), height - bottombmp.getHeight(), paint);
			
			if (loaded) {
				paint.setColor(Color.WHITE);
				for (AnimatedElement ae : aelist) {
					// Covers everything drawn so far with half-transparent black just before the
					// dialog canvas, which follows all menu elements in aelist.
					if (is_quit && ae == quitcanv) {
						paint.setColor(0x80000000);
	    				canvas.drawPaint(paint);
	    				paint.setColor(Color.WHITE);
					}
					
					// During the tutorial only the highlighted button stays lit, drawn pulsing over a dark copy
					if (ae == focus || (is_first && ae != play) || (is_second && ae != shop)) {
						ae.setFilter(Params.filter_dark);
					}
					if (((is_first && ae == play) || (is_second && ae == shop)) && ae != focus) {						
						ae.setFilter(Params.filter_dark);
						ae.render(canvas, paint, time);
						
						ae.setFilter(null);
						
						// Alpha for the second, lit draw is 255 at each whole second, 0 at the
						// half second and 127 at 750 ms, so the lit copy fades in and out over the
						// dark one.
						paint.setAlpha((int) (255 * Math.abs(500 - (System.currentTimeMillis() % 1000)) / 500));
					}
					// render returning false marks the frame as still animating, which triggers an
					// immediate redraw below.
					if (!ae.render(canvas, paint, time)) {
						animating = true;
					}
					
					// Alpha is reset after each element so the pulse doesn't carry over to the
					// next one.
					paint.setAlpha(255);
					if (ae == focus) {
						ae.setFilter(null);
					}
				}
				
				if (is_quit && activity.getAssetLoader().isCurrent()) {
					paint.setColor(Color.WHITE);
					String quit = activity.getResources().getString(R.string.quit_game);
					paint.setTypeface(activity.getPiekos());
	        		paint.setTextAlign(Paint.Align.CENTER);        		
	        		// The title size starts at 60% of the play button's height and shrinks to fit
	        		// within 70% of the dialog width.
	        		paint.setTextSize(play.getHeight() * 0.6f);
	        		paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(quit), quitcanv.getWidth() * 0.7f) / paint.measureText(quit));
	        		canvas.save();
	        		canvas.translate(quitcanv.getX(time), quitcanv.getY(time));
	        		canvas.scale(1, Math.min(1, quitcanv.getElapsed(time) / 200f));
	        		// Text is drawn relative to the dialog centre: the title is lifted by 20% of
	        		// the dialog height, and the subtitle is lowered by 10%.
	        		canvas.drawText(quit, 0, paint.getTextSize() * 0.28f - quitcanv.getHeight() * 0.20f, paint);
	        		
	        		String sub = activity.getResources().getString(R.string.are_you_sure);
					paint.setTypeface(activity.getPiekos());
	        		paint.setTextAlign(Paint.Align.CENTER);        		
	        		paint.setTextSize(play.getHeight() * 0.4f);
	        		paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(sub), quitcanv.getWidth() * 0.7f) / paint.measureText(sub));
	        		
	        		canvas.drawText(sub, 0, paint.getTextSize() * 0.28f + quitcanv.getHeight() * 0.10f, paint);
	        		
	        		canvas.restore();
				}
			} else {
				postInvalidateDelayed(50);
				return;
			}
			
			canvas.restore();
			
			last_time = time;
			indraw = false;
			
			// The chosen screen opens only after the clock passes close_time by 300 ms, which
			// gives the animate-out time to play.
			if (close_page && close_time + 300 < time) {
				if (start_level) {
					activity.openSelectScreen();
				} else if (start_options) {
					activity.openOptions();
				} else if (start_shop) {
					activity.openShop(null);
				} else if (start_mission) {
					activity.openMissions();
				}
			} else if (isdestroy) {
				destroy();
			} else if (animating || close_page) {
				callInvalidate();
			} else {
				// When idle, a slow refresh is scheduled only if no redraw request is pending, so
				// repeated idle frames don't pile up posted redraws.
				if (delays == 0) {
					postInvalidateDelayed(50);
				}
			}
		}
	}

	@Override
	public void postInvalidateDelayed(long delayMilliseconds) {
		delays++;
		super.postInvalidateDelayed(delayMilliseconds);
	}
	
	@Override
	public void callInvalidate() {
		delays++;
		invalidate();
	}
	
	@Override
	public void invalidate() {
		// Each invalidate consumes one pending request, and the count never goes below 0.
		delays = Math.max(0, delays - 1);
		super.invalidate();
	}
	
	private AnimatedElement focus = null;
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Touches are ignored before the elements are built and the assets are loaded, and while
		// the screen is closing.
		if (isdestroy || !loaded || !initialized || close_page) return false;
		
		final int action = MotionEventCompat.getActionMasked(ev);
		int ptr_index = MotionEventCompat.getActionIndex(ev);
		int pointerId = ev.getPointerId(ptr_index);
		
		int i, index = MAX_TOUCHES;
		
		// Only the first two pointer indexes are tracked; others are ignored and return false.
		if (ptr_index < MAX_TOUCHES) {
			callInvalidate();
			
			float x = MotionEventCompat.getX(ev, ptr_index);
			float y = MotionEventCompat.getY(ev, ptr_index);
			
			index = ptr_index;
			boolean found = false;
			// Reuses the slot already tied to this pointer id, or else claims the first free one;
			// if no slot is free, the slot is the pointer index.
			for (i = 0; i < touch_ptr.length; i++) {
				if (touch_ptr[i] ==  pointerId) {
					index = i;
					found = true;
					break;
				}
			}
			if (!found) {
				for (i = 0; i < touch_ptr.length; i++) {
					if (touch_ptr[i] == -1) {
						index = i;
						touch_ptr[i] = pointerId;
						break;
					}
				}
			}
			
			switch (action) {
				case MotionEvent.ACTION_DOWN       : 
				case MotionEvent.ACTION_POINTER_DOWN :
					swipe_active[index] = false;
					// While the dialog is open, only its OK and cancel buttons can take focus.
					if (is_quit) {
						if (focus == null) {
							if (quityes.inRange(x / scale, y / scale)) {
								focus = quityes;
							} else if (quitno.inRange(x / scale, y / scale)) {
								focus = quitno;
							}
						}
					} else {
						if (focus == null && !close_page) {
							focus = AnimatedElement.findCollision(aelist, x / scale, y / scale);
							// In the first tutorial step only play keeps focus, and in the second
							// only shop; any other hit is cleared. Outside the tutorial every hit
							// keeps focus and plays a click, and play has its own sound.
							if (focus == play && !is_second) {
								activity.getSounds().playEffect(R.raw.startbutton);
							} else if (focus == shop && !is_first) {
								activity.getSounds().playEffect(R.raw.standard_click);
							} else if (focus == null || is_first || is_second) {
								focus = null;
							} else {
								activity.getSounds().playEffect(R.raw.standard_click);
							}
						}
					}
					break;
				case MotionEvent.ACTION_MOVE       :
					if (focus != null) {
						if (is_quit) {
							if (focus == quityes && !quityes.inRange(ev.getX() / scale, ev.getY() / scale)) {
								focus = null;
							} else if (focus == quitno && !quitno.inRange(ev.getX() / scale, ev.getY() / scale)) {
								focus = null;
							}
						} else if (focus != AnimatedElement.findCollision(aelist, ev.getX() / scale, ev.getY() / scale)) {
							focus = null;
						}
					}
					break;
				case MotionEvent.ACTION_POINTER_UP   :
				case MotionEvent.ACTION_UP         :
					if (focus != null) {
						if (focus == quityes) {
				    		perform_exit = true;
				    		activity.onBackPressed();
						} else if (focus == quitno) {
							unloadQuit();
						} else if (focus == play) {
							closeScreen();
							start_level = true;
							// The analytics category depends on whether the "tutorial_28" flag is
							// set.
							if (activity.getSharedPref().getBoolean("tutorial_28", false)) {
								RGAManager.sendEvent(new RGAEvent("Main_Menu","Play"));
				    		} else {
				    			RGAManager.sendEvent(new RGAEvent("FTUE","Play"));

				    		}
						} else if (focus == options) {
							closeScreen();
							start_options = true;
							RGAManager.sendEvent(new RGAEvent("Main_Menu","Options"));
						} else if (focus == shop) {
							closeScreen();
							start_shop = true;
							RGAManager.sendEvent(new RGAEvent("Main_Menu","Store"));
						} else if (focus == mission) {
							closeScreen();
							start_mission = true;
							RGAManager.sendEvent(new RGAEvent("Main_Menu","Missions"));
						} else if (focus == facebook) {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplestudio")));
						} else if (focus == twitter) {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/ExampleStudio")));
						} else if (focus == youtube) {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/user/ExampleStudio")));
						}
					}
					// A release always clears focus and frees the pointer's slot, whatever was
					// hit.
					focus = null;
					swipe_active[index] = false;
					touch_ptr[index] = -1;
					return false;
				}
				
			return true;
		}

    	return false;
	}
}
