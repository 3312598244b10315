/*
 * Shows a black screen with five language buttons stacked vertically under a heading, and redraws
 * itself about every 50 ms. onDraw builds the buttons on its first pass and starts the clock, and
 * touches are ignored until a later pass sets exec. A press on ACTION_DOWN sets focus, which
 * onDraw darkens, and moving off the button clears it. Releasing on a button stores the choice as
 * its index plus one, switches the app locale and hands control back to the activity. destroy and
 * onDraw share indraw and isdestroy, so the elements are unloaded outside a draw pass.
 */
package com.veldatro.singhamreturnsthegame.views;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.veldatro.singhamreturnsthegame.R;
import com.veldatro.singhamreturnsthegame.activities.MainActivity;
import com.veldatro.singhamreturnsthegame.animated.AnimatedElement;
import com.veldatro.singhamreturnsthegame.parameters.Params;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class LanguageView extends XView {
	private MainActivity activity;
	private List<AnimatedElement> lang;
	/**
	 * drawn is set on the first onDraw and exec on the second, so touches count only after one
	 * full pass has drawn the buttons.
	 */
	private boolean drawn = false;
	private boolean exec = false;
	private Paint paint;
	
	private float scale;
	private boolean indraw = false;
	private boolean isdestroy = false;
	
	private long time, start_time;
	
	public LanguageView(MainActivity context) {
		super(context);
		
		activity = context;	
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setStyle(Paint.Style.FILL);
	}
	
	@Override
	public void destroy() {
		// If a draw pass is running, this only flags the request and waits 200 ms; onDraw then
		// calls destroy again at its end, when indraw is false, and the elements are unloaded
		// there.
		if (indraw) {
			isdestroy = true;
			try {
				Thread.sleep(200);
			} catch (Exception ie) {}
		} else if (lang != null) {
			for (AnimatedElement ae : lang) {
				ae.unload();
			}
		}
	}
	
	@Override
	public boolean onBack() {
		// A stored value above 0 means a language was already chosen, because the touch handler
		// stores index plus one, so back moves on to the next screen instead of returning true.
		if (activity.getSharedPref().getInt("language", 0) > 0) {
			activity.onSplashFourComplete();
			return false;
		} else {
			return true;
		}
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		indraw = true;

		// Maps base-resolution coordinates to pixels; everything below is drawn after
		// canvas.scale(scale, scale), and touch points are divided by the same factor.
		scale = ((canvas.getHeight() * MainActivity.bfo.inSampleSize) / Params.BASE_HEIGHT);
		
		if (drawn && !exec) {
			exec = true;
			
		}
		
		paint.setColor(Color.BLACK);
		canvas.drawPaint(paint);		
		
		if (!drawn) {
			drawn = true;
			
			lang = new LinkedList<AnimatedElement>();
			for (int i = 0; i < 5; i++) {
				// Buttons are centred horizontally and spaced 240/1536 apart vertically: i = 0
				// sits at 0.2396 and i = 4 at 0.2396 + 0.625 = 0.8646.
				lang.add(new AnimatedElement(activity.getAssetLoader(), R.drawable.storemenu_button_upgrade_notext, 0.5f, 0.23958333f + (i * 240f / 1536f), canvas.getWidth() / scale, canvas.getHeight() / scale, AnimatedElement.Animation.NONE, 0));
			}
			
			start_time = System.currentTimeMillis();
			time = 0;
		} else {
			time = System.currentTimeMillis() - start_time;
		}
		
		canvas.save();
		canvas.scale(scale, scale);
		
		// The text size below is fitted once to this label and then shared by all five labels.
		String btn_text = activity.getResources().getString(R.string.language_ka);
		if (lang.get(2).isLoaded() && lang.get(0).isLoaded()) {
			paint.setTypeface(activity.getPiekos());
			paint.setTextAlign(Paint.Align.CENTER);        		
    		paint.setTextSize(lang.get(2).getHeight() * 0.8f);
    		// Starts at 80% of the button height, then shrinks only when the text is wider than
    		// 55% of the button: a measured 300 against a limit of 200 gives a factor of 200/300,
    		// while narrower text keeps a factor of 1.
    		paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(btn_text), lang.get(2).getWidth() * 0.55f) / paint.measureText(btn_text));
			paint.setColor(Color.WHITE);			
        	
			// The heading sits two button heights above the first button.
			canvas.drawText(activity.getResources().getString(R.string.select_language), lang.get(0).getX(time), lang.get(0).getY(time) - lang.get(0).getHeight() * 2, paint);
        	
        	for (int i = 0; i < lang.size(); i++) {
        		if (lang.get(i).isLoaded()) {
        			// The dark filter is set only for this render and cleared right after, so only
        			// the pressed button looks dark.
        			if (focus == lang.get(i)) {
        				lang.get(i).setFilter(Params.filter_dark);
                	}
        			lang.get(i).render(canvas, paint, time);
        			
        			if (i == 0) {
        				btn_text = activity.getResources().getString(R.string.language_en);
        			} else if (i == 1) {
        				btn_text = activity.getResources().getString(R.string.language_hi);
        			} else if (i == 2) {
        				btn_text = activity.getResources().getString(R.string.language_ka);
        			} else if (i == 3) {
        				btn_text = activity.getResources().getString(R.string.language_ta);
        			} else if (i == 4) {
        				btn_text = activity.getResources().getString(R.string.language_te);
        			}

        			canvas.save();
        			canvas.translate(lang.get(i).getX(time), lang.get(i).getY(time));
        			// Labels grow vertically with the button's elapsed time and reach full height
        			// after 200 ms; at 100 ms they are half height.
        			canvas.scale(1, Math.min(1, lang.get(i).getElapsed(time) / 200f));
        			// Offsetting the baseline by 0.28 times the text size lowers the text so it
        			// sits roughly centred on the button's y.
        			canvas.drawText(btn_text, 0, paint.getTextSize() * 0.28f, paint);
        			canvas.restore();
                	
        			if (focus == lang.get(i)) {
	        			lang.get(i).setFilter(null);
	            	}
        		}
        	}
		}
		canvas.restore();	
		
		// Keeps redrawing every 50 ms so time advances and animations play without input.
		postInvalidateDelayed(50);
		indraw = false;
		
		if (isdestroy) {
			destroy();
		}
	}
	
	private AnimatedElement focus = null;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!exec || isdestroy) return false;
		
		int action = event.getAction();
		
		invalidate();
		switch (action) {
			case MotionEvent.ACTION_DOWN   : 
				focus = AnimatedElement.findCollision(lang, event.getX() / scale, event.getY() / scale);
				if (focus != null) {
					activity.getSounds().playEffect(R.raw.standard_click);
				}
				break;
			case MotionEvent.ACTION_UP     :
				if (focus != null) {
					for (int i = 0; i < lang.size(); i++) {
						if (focus == lang.get(i)) {
							// Stored as i + 1 so that 0 keeps meaning no choice, which onBack
							// checks.
							activity.getPrefEditor().putInt("language", i + 1);
							activity.getPrefEditor().commit();
							
							Locale locale;
							
							// Index 0 and the fallback use "en"; indexes 1 to 4 each get their own
							// code, in the same order as the button labels.
							if (i == 1) {
								locale = new Locale("xh");
							} else if (i == 2) {
								locale = new Locale("xk");
							} else if (i == 3) {
								locale = new Locale("xt");
							} else if (i == 4) {
								locale = new Locale("xe");
							} else {
								locale= new Locale("en");
							}
							// Both the default locale and the base context configuration are
							// updated, so strings loaded afterwards use the new language.
							Locale.setDefault(locale);
			
							Configuration config = new Configuration();
							config.locale = locale;
							activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());
							
							activity.onSplashFourComplete();
						}
					}
				}
				return false;
			case MotionEvent.ACTION_MOVE   :
				if (focus != null) {
					// Sliding off the pressed button drops focus, so the later release selects
					// nothing.
					if (focus != AnimatedElement.findCollision(lang, event.getX() / scale, event.getY() / scale)) {
						focus = null;
					}
				}
				break;
		}		
		return true;
	}
	
}
