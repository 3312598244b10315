/*
 * Base for the activity's full-screen views: subclasses supply destroy and onBack, and inherit a
 * count of requested delayed redraws plus a locale switch in onDraw. The counter rises on each
 * postInvalidateDelayed and falls on each invalidate, never below zero. onDraw reads the stored
 * language choice and, when it differs from the current default, sets the default locale and
 * updates the base context's resource configuration.
 */
package com.veldatro.singhamreturnsthegame.views;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.view.View;

import com.veldatro.singhamreturnsthegame.activities.MainActivity;

import java.util.Locale;

public abstract class XView extends View {

	private int delays = 0;
	private MainActivity activity;
	
	@SuppressLint("NewApi")
	public XView(MainActivity context) {
		super(context);
		this.activity = context;
	}

	@Override
	public void postInvalidateDelayed(long delayMilliseconds) {
		delays++;
		super.postInvalidateDelayed(delayMilliseconds);
	}

	public void callInvalidate() {
		// The increment offsets the decrement in invalidate, so this redraws without changing the
		// count.
		delays++;
		invalidate();
	}

	@Override
	public void invalidate() {
		delays = Math.max(0, delays - 1);
		super.invalidate();
	}

	public int getDelays() {
		return delays;
	}

	public abstract void destroy();
	
	public abstract boolean onBack();
	
	@Override
	public void onDraw(Canvas canvas) {
		int lang = activity.getSharedPref().getInt("language", 0);
		// Zero or less leaves the locale alone; other values are shifted down, so a stored 3
		// becomes 2 and selects xk, while 1 or anything above 5 falls to en.
		if(lang > 0){
			lang--;
			Locale new_locale;
			if(lang == 1){
				if (Locale.getDefault().getLanguage().equalsIgnoreCase("xh"))
					return;
				new_locale = new Locale("xh");
			}else if(lang == 2){
				if (Locale.getDefault().getLanguage().equalsIgnoreCase("xk"))
					return;
				new_locale = new Locale("xk");
			}else if(lang == 3){
				if (Locale.getDefault().getLanguage().equalsIgnoreCase("xt"))
					return;
				new_locale = new Locale("xt");
			}else if(lang == 4){
				if (Locale.getDefault().getLanguage().equalsIgnoreCase("xe"))
					return;
				new_locale = new Locale("xe");
			}else{
				if (Locale.getDefault().getLanguage().equalsIgnoreCase("en"))
					return;
				new_locale = new Locale("en");
			}
			Locale.setDefault(new_locale);
			Configuration config = new Configuration();
			config.locale = new_locale;
			activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());
		}
	}
}
