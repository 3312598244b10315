/*
 * Shows a black screen with a bitmap centred and fitted to the view at 110 percent, then calls the
 * activity's onSplashTwoComplete after about two seconds. The first onDraw records the start time
 * and redraws at once; from the second frame exec is set and redraws come every 500 ms. A tap
 * release skips ahead only after that second frame and when the stored tutorial_1 flag is true.
 */
package com.veldatro.singhamreturnsthegame.views;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.veldatro.singhamreturnsthegame.R;
import com.veldatro.singhamreturnsthegame.activities.MainActivity;

public class SplashRelianceView extends XView {

	private MainActivity activity;

	private Paint paint;
	private Bitmap bmp;

	private long start_time;
	private boolean drawn = false;
	private boolean exec = false;
	private boolean indraw = false;
	private boolean isdestroy = false;

	public SplashRelianceView(MainActivity context) {
		super(context);
		activity = context;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setStyle(Paint.Style.FILL);

		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.logo_reliance, MainActivity.bfo);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;

		int action = event.getAction();

		invalidate();

		switch (action) {
		case MotionEvent.ACTION_UP:
			// Both flags being true means at least two frames have been drawn, so the timer has
			// started before a tap can end the screen.
			if (drawn && exec) {
				if (activity.getSharedPref().getBoolean("tutorial_1", false)) {
					activity.onSplashTwoComplete();
				}
			}
			break;
		default:
			handled = true;
			break;
		}

		return handled;
	}

	@Override
	public void destroy() {
		if (indraw) {
			isdestroy = true;
			try {
				Thread.sleep(200);
			} catch (Exception e) {
			}
		} else {
			bmp.recycle();
		}
	}

	@Override
	public boolean onBack() {
		return true;
	}

	@Override
	public void onDraw(Canvas c) {
		indraw = true;

		if (drawn && !exec) {
			exec = true;
		}

		paint.setColor(Color.BLACK);
		c.drawPaint(paint);

		c.save();
		c.translate(getWidth() / 2, getHeight() / 2);
		// Fits by the tighter ratio, then enlarges by 1.1: for a 1080x1920 view and a 600x300
		// bitmap, min(1.8, 6.4) is 1.8, and times 1.1 gives 1.98, so the drawn width of 1188
		// spills past the 1080 edge.
		c.scale(Math.min((float) getWidth() / bmp.getWidth(), (float) getHeight() / bmp.getHeight()) * 1.1f, Math.min((float) getWidth() / bmp.getWidth(), (float) getHeight() / bmp.getHeight()) * 1.1f);
		c.drawBitmap(bmp, -bmp.getWidth() / 2, -bmp.getHeight() / 2, paint);
		c.restore();

		if (!drawn) {
			drawn = true;
			start_time = System.currentTimeMillis();
		}

		if (System.currentTimeMillis() > start_time + 2000) {
			activity.onSplashTwoComplete();
		} else {
			if (exec) {
				postInvalidateDelayed(500);
			} else {
				invalidate();
			}
		}

		indraw = false;
		if (isdestroy)
			destroy();
	}

}
