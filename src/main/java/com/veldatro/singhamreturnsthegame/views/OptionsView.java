/*
 * Draws the options screen over the menu background and lets the player flip the stored sound and
 * music settings. The constructor queues this screen's bitmaps with the activity's asset loader.
 * The first onDraw builds the switch and back elements from the canvas size, and onDraw draws only
 * the background until the loader reports isCurrent. onTouchEvent keeps the pressed element in
 * focus and acts on release. The back element and the back button both go through closeScreen,
 * whose close_time times the exit animations and, 500 ms later, the call to openMenu; destroy
 * frees the elements and the queued bitmaps once.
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
 * Options screen: the sound and music switches of the pause panel, on the menu background.
 */
public class OptionsView extends XView{
	
	/**
	 * Each id gets one load in the constructor and one unload in destroy, so the two loops stay
	 * paired through this array.
	 */
	private static int[] resources = new int[]{
		R.drawable.continue_canvas,
		R.drawable.icon_music,
		R.drawable.icon_sound,
		R.drawable.soundmusic_slider
	};
	
	/**
	 * Pointers with an action index of 2 or more are ignored by onTouchEvent.
	 */
	private static final int MAX_TOUCHES = 2;
	
	/**
	 * Canvas scale of the last frame; touch coordinates are divided by it so they land in the same
	 * space as the elements.
	 */
	private float scale;
	private boolean indraw = false;
	private boolean isdestroy = false;
	/**
	 * Milliseconds since start_time, refreshed each frame and shared by render, closeScreen and
	 * the touch handlers.
	 */
	private long time = 0;
	/**
	 * Set once the asset loader has caught up; until then only the background is drawn and touches
	 * are refused.
	 */
	private boolean loaded = false;
	/**
	 * Set after loadResources has built the elements, which needs a canvas and so waits for the
	 * first frame.
	 */
	private boolean initialized = false;
	/**
	 * Render order, and the set findCollision searches.
	 */
	private List<AnimatedElement> aelist;
	private MainActivity activity;
	
	private AnimatedElement sound;
	private AnimatedElement music;
	private AnimatedElement back;
	
	/**
	 * Reset when the assets finish loading, so time counts from the moment the screen can first
	 * show.
	 */
	private long start_time;
	private boolean destroyed = false;
	
	private boolean close_page = false;
	private long close_time = 0;
	/**
	 * Tells onDraw to open the menu once the close has finished.
	 */
	private boolean start_menu = false;
	
	/**
	 * Element held by the current gesture, drawn darkened; null when nothing is pressed.
	 */
	private AnimatedElement focus = null;
	
	public OptionsView(MainActivity context){
		super(context);
		activity = context;
		start_time = System.currentTimeMillis();
		
		aelist = new LinkedList<AnimatedElement>();
		
		for(int r : resources) activity.getAssetLoader().load(r, 1);
	}
	
	@Override
	public void destroy(){
		// Runs once, whether reached from onDraw or from outside.
		if(!destroyed){
			isdestroy = true;
			destroyed = true;
			// A frame still drawing gets 200 ms to finish before its bitmaps are unloaded.
			if(indraw){
				try {
					Thread.sleep(200);
				} catch (Exception e) {};
			}
			for(AnimatedElement ae : aelist) ae.unload();
			
			for(int r : resources) activity.getAssetLoader().unload(r);
		}
	}
	
	@Override
	public boolean onBack(){
		// Back plays the close animation; onDraw opens the menu once it ends.
		if(!close_page){
			closeScreen();
			start_menu = true;
		}
		return false;
	}
	
	/**
	 * The x offsets are divided by aspect, and since width is aspect times height, an offset of c
	 * becomes c heights of distance on any screen width.
	 */
	public void loadResources(Canvas canvas, float scale){
		float aspect = ((float)canvas.getWidth()) / canvas.getHeight();
		
		// The switches sit where the pause panel has them.
		sound = new AnimatedElement(activity.getAssetLoader(), R.drawable.soundmusic_sliderbase, 0.5f + 0.068359375f / aspect, 0.41861978f, canvas.getWidth() / scale, canvas.getHeight() / scale, AnimatedElement.Animation.NONE, 200);
		music = new AnimatedElement(activity.getAssetLoader(), R.drawable.soundmusic_sliderbase, 0.5f + 0.068359375f / aspect, 0.55403644f, canvas.getWidth() / scale, canvas.getHeight() / scale, AnimatedElement.Animation.NONE, 200);
		back = new AnimatedElement(activity.getAssetLoader(), R.drawable.opening_button_back, 0.107421875f / aspect, 0.91015625f, canvas.getWidth() / scale, canvas.getHeight() / scale, AnimatedElement.Animation.SCALE_UP, 400);
		
		// The order here is the draw order, so back is drawn last.
		for(AnimatedElement ae : new AnimatedElement[]{sound, music, back}) aelist.add(ae);
	}
	
	/**
	 * Stamps close_time with the current frame's time and starts every element's exit. onDraw
	 * times the panel fold, the title rise and the navigation from close_time.
	 */
	public void closeScreen(){
		close_time = time;
		close_page = true;
		
		for(AnimatedElement ae : aelist) ae.animateOut(time);
	}
	
	@Override
	public void onDraw(Canvas canvas){
		super.onDraw(canvas);
		indraw = true;
		if(isdestroy) return;
		// Portrait sizes are never drawn; the view keeps redrawing until it is landscape.
		if(getWidth() < getHeight()){
			invalidate();
			return;
		}
		boolean animating = false;
		
		Paint paint = activity.getPaint();
		
		canvas.save();
		
		// Drawing uses a virtual space 1152 units tall, divided by the bitmap sample size.
		scale = MainActivity.bfo.inSampleSize * ((float)canvas.getHeight())/Params.BASE_HEIGHT;
		
		float aspect = ((float)canvas.getWidth()) / canvas.getHeight();
		// width and height are the canvas size in the scaled space. For example, a 1920x1080
		// canvas with sample size 1 gives scale 1080/1152 = 0.9375, height 1152 and width 2048.
		float width = Params.BASE_HEIGHT * aspect / MainActivity.bfo.inSampleSize;
		float height = Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize;
		
		canvas.scale(scale, scale);
		
		if(!initialized){
			loadResources(canvas, scale);
			initialized = true;
		}
		
		// The clock restarts once the assets are ready, so the entry animations start from 0.
		if(!loaded && activity.getAssetLoader().isCurrent()){
			loaded = true;
			start_time = System.currentTimeMillis();
		}
		
		time = System.currentTimeMillis() - start_time;
		
		Bitmap bg = activity.getAssetLoader().get(R.drawable.opening_background);
		Bitmap topbmp = activity.getAssetLoader().get(R.drawable.opening_toppattern);
		Bitmap bottombmp = activity.getAssetLoader().get(R.drawable.opening_bubbles);
		
		// The backdrop is drawn only when all three bitmaps are present. The pattern is pinned to
		// the top right and the bubbles to the bottom right.
		if(bg != null && topbmp != null && bottombmp != null){
			canvas.drawBitmap(bg, 0.0f, 0.0f, paint);
			canvas.drawBitmap(topbmp, width - topbmp.getWidth(), 0.0f, paint);
			canvas.drawBitmap(bottombmp, width - bottombmp.getWidth(), height - bottombmp.getHeight(), paint);
		}
		
		// Until the assets are ready, only the backdrop shows and the view polls every 50 ms.
		if(!loaded){
			canvas.restore();
			indraw = false;
			postInvalidateDelayed(50);
			return;
		}
		
		paint.setColor(Color.WHITE);
		Bitmap menu = activity.getAssetLoader().get(R.drawable.continue_canvas);
		Bitmap icon_s = activity.getAssetLoader().get(R.drawable.icon_sound);
		Bitmap icon_m = activity.getAssetLoader().get(R.drawable.icon_music);
		
		canvas.save();
		// The panel is centred across the screen and 0.544 of the height down. The icons below are
		// placed from that centre in height units.
		canvas.translate(width / 2f, 0.544f * height);
		// The panel opens vertically over the first 200 ms and folds between close_time+200 and
		// close_time+400.
		if(close_page && time > close_time + 200){
			// For example, 300 ms after closing the factor is (400 - 300) / 200 = 0.5, and
			// Math.max holds it at 0 after 400 ms.
			canvas.scale(1f, Math.max(close_time + 400 - time, 0) / 200f);
		} else if(time < 200){
			canvas.scale(1f, time / 200f);
		}
		canvas.drawBitmap(menu, -menu.getWidth()/2, -menu.getHeight()/2, paint);
		canvas.drawBitmap(icon_s, -0.23632812f * height - icon_s.getWidth()/2, -0.12538025f * height - icon_s.getHeight()/2, paint);
		canvas.drawBitmap(icon_m, -0.23632812f * height - icon_m.getWidth()/2, -0.00038021803f * height - icon_m.getHeight()/2, paint);
		canvas.restore();
		
		// Elements still animating return false from render, which keeps frames coming.
		for(AnimatedElement ae : aelist){
			// The dark filter applies to the focused element for this render only and is cleared
			// straight after, so it never sticks.
			if(ae == focus) ae.setFilter(Params.filter_dark);
			if(!ae.render(canvas, paint, time)) animating = true;
			if(ae == focus) ae.setFilter(null);
		}
		
		// The knob sits left for on and one knob width to the right for off. Knobs and labels
		// go as the switches fold away.
		if(sound.getElapsed(time) > 0){
			Bitmap slider = activity.getAssetLoader().get(R.drawable.soundmusic_slider);
			float off = slider.getWidth();
			// Preferences are read every frame, so a toggle in onTouchEvent shows on the next
			// frame. A missing value counts as on.
			canvas.drawBitmap(slider, sound.getX(time) - sound.getWidth()/2 + (activity.getSharedPref().getBoolean("sound_on", true) ? 0 : off), sound.getY(time) - slider.getHeight()/2, paint);
			canvas.drawBitmap(slider, music.getX(time) - music.getWidth()/2 + (activity.getSharedPref().getBoolean("music_on", true) ? 0 : off), music.getY(time) - slider.getHeight()/2, paint);
			
			String on_text = activity.getResources().getString(R.string.On);
			String off_text = activity.getResources().getString(R.string.Off);
			
			paint.setTypeface(activity.getEarthman());
			paint.setTextSize(180f * height/1536f);
			// One size fits both On and Off within 140 units.
			paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(on_text), 140f * height/1536f)/paint.measureText(on_text));
			paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(off_text), 140f * height/1536f)/paint.measureText(off_text));
			paint.setTextAlign(Align.RIGHT);
			// On ends at the switch's left edge and Off starts at its right edge. A baseline 0.28
			// of the text size below the element's y brings the text down to its middle.
			canvas.drawText(on_text, sound.getX(time) - sound.getWidth()/2, sound.getY(time) + paint.getTextSize() * 0.28f, paint);
			canvas.drawText(on_text, music.getX(time) - music.getWidth()/2, music.getY(time) + paint.getTextSize() * 0.28f, paint);
			paint.setTextAlign(Align.LEFT);
			canvas.drawText(off_text, sound.getX(time) + sound.getWidth()/2, sound.getY(time) + paint.getTextSize() * 0.28f, paint);
			canvas.drawText(off_text, music.getX(time) + music.getWidth()/2, music.getY(time) + paint.getTextSize() * 0.28f, paint);
		}
		
		String title = activity.getResources().getString(R.string.options);
		
		paint.setTypeface(activity.getPiekos());
		paint.setTextAlign(Align.CENTER);
		// The title starts at 0.7 of 256/1536 of the height, then shrinks only if it is wider than
		// 1200/1536 of the height.
		paint.setTextSize(256 * height/1536 * 0.7f);
		paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(title),(1200 * height/1536))/paint.measureText(title));
		
		canvas.save();
		// The title drops in over the first 200 ms and rises out 200 ms after closing starts.
		if(close_page && time > close_time + 200){
			// For example, 250 ms after closing the shift is -(height / 4) * 50 / 200, that is
			// -height/16.
			canvas.translate(0, -(((float)height) / 4)*(((float)time) - ((float)close_time) - 200f)/200);
		} else if(time < 200){
			canvas.translate(0, -(((float)height) / 4)*(200f - ((float)time))/200);
		}
		// (aspect - k) * height equals width - k * height, so the title keeps a fixed distance, in
		// heights, from the right edge.
		canvas.drawText(title, (aspect - 0.4231771f) * height, (65 * height/1536) + (paint.getTextSize() * 0.5f), paint);
		canvas.restore();
		
		canvas.restore();
		indraw = false;
		
		// Navigation waits 500 ms after closing so the exit animations can finish.
		if(close_page && close_time + 500 < time){
			if(start_menu) activity.openMenu();
		} else if(animating || close_page){
			// Animating or closing frames redraw at once. An idle screen falls back to a 50 ms
			// poll when getDelays returns 0.
			callInvalidate();
		} else if(getDelays() == 0) postInvalidateDelayed(50);
	}
	
	/**
	 * Toggles the switches on release and handles the back button.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Touches are ignored until the screen is ready, and again once closing has started.
		if(isdestroy || !loaded || !initialized || close_page) return false;
		int index = MotionEventCompat.getActionIndex(event);
		if(index >= MAX_TOUCHES) return false;
		// Every accepted touch requests a frame, so the focus darkening follows the finger.
		callInvalidate();
		
		switch (MotionEventCompat.getActionMasked(event)) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger does not take focus from the first.
			if(focus == null){
				focus = AnimatedElement.findCollision(aelist, MotionEventCompat.getX(event, index) / scale, MotionEventCompat.getY(event, index) / scale);
				if(focus != null) activity.getSounds().playEffect(R.raw.standard_click);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Sliding off the pressed element drops focus, so the release then does nothing.
			if(focus != null && focus != AnimatedElement.findCollision(aelist, event.getX() / scale, event.getY() / scale)) focus = null;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// A release acts on whatever focus still holds; after a slide-off it holds null and
			// nothing happens.
			if(focus == back){
				closeScreen();
				start_menu = true;
			} else if(focus == sound){
				// Flips sound_on, reading a missing value as on, and commits at once.
				activity.getPrefEditor().putBoolean("sound_on", !activity.getSharedPref().getBoolean("sound_on", true));
				activity.getPrefEditor().commit();
			} else if(focus == music){
				activity.getPrefEditor().putBoolean("music_on", !activity.getSharedPref().getBoolean("music_on", true));
				activity.getPrefEditor().commit();
				// Music starts or stops right away to match the new value, while sound_on is only
				// stored.
				if(activity.getSharedPref().getBoolean("music_on", true)) activity.getSounds().startMusic();
				else activity.getSounds().stopMusic();
			}
			focus = null;
			// Releases return false, and focus is cleared for the next gesture.
			return false;
		}
		// Returning true for down and move keeps the rest of the gesture coming to this view.
		return true;
	}
}
