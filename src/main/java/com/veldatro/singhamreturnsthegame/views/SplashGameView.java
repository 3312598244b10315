/*
 * Shows a black screen with a bitmap fitted to the view height and centred across, then calls the
 * activity's onIntroComplete after about two seconds. onDraw keeps its own timing: the first frame
 * records the start time and redraws at once, and later frames redraw every 500 ms. A tap release
 * ends it early once a second frame has run and the stored tutorial_1 flag is true.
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

public class SplashGameView extends XView {

	private MainActivity activity;

	private Paint paint;
	private Bitmap bmp;

	private long start_time;
	private boolean drawn = false;
	private boolean exec = false;
	private boolean indraw = false;
	private boolean isdestroy = false;

	public SplashGameView(MainActivity context) {
		super(context);
		activity = context;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setStyle(Paint.Style.FILL);

		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.splashbg, MainActivity.bfo);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;

		int action = event.getAction();

		invalidate();

		switch (action) {
		case MotionEvent.ACTION_UP:
			if (drawn && exec) {
				if (activity.getSharedPref().getBoolean("tutorial_1", false)) {
					activity.onIntroComplete();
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
		// While onDraw runs the bitmap is still in use, so recycling is left to the end of onDraw,
		// which calls destroy again once indraw is false.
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
		// Example: a 1080x1920 view and an 800x960 bitmap give scale 2 and w of 540 bitmap units,
		// so x is -130 and 130 pixels are cut from each side.
		float scale = getHeight() / (float)bmp.getHeight();
		float w = getWidth() / scale;
		c.scale(scale, scale);
		c.drawBitmap(bmp, (w-bmp.getWidth()) / 2.0f, 0, paint);
		c.restore();

		if (!drawn) {
			drawn = true;
			start_time = System.currentTimeMillis();
		}

		if (System.currentTimeMillis() > start_time + 2000) {
			activity.onIntroComplete();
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
