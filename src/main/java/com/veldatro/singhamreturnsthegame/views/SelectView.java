/*
 * Draws the world selection screen: five rows of level and endless buttons plus a back button.
 * Worlds past the stored max_world are shown dark and refuse taps. The elements are built on the
 * first frame from the canvas size, and the screen waits for the asset loader before drawing them.
 * onTouchEvent holds the pressed element in focus until release. Releasing a world button stores a
 * background number in start_background and runs closeScreen; 500 ms later onDraw passes that
 * number to startLevel, or calls openMenu when back or the back button closed the screen.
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
 * Starting location screen: one row per world, each with a level and an endless button. Worlds
 * past max_world are drawn dark and refuse taps.
 */
public class SelectView extends XView{
	
	/**
	 * World names by GameModel's background_type. Type 0 is world 1 as well, as GameModel maps
	 * background 0 to world 1.
	 */
	public static final int[] RGA_LEVEL_STR = new int[]{
		R.string.world_1,
		R.string.world_1,
		R.string.world_2,
		R.string.world_3,
		R.string.world_4,
		R.string.world_5
	};
	
	/**
	 * Number of rows and the length of levels and endless. RGA_LEVEL_STR is read at w + 1, so it
	 * needs WORLDS + 1 entries.
	 */
	private static final int WORLDS = 5;
	private static final int MAX_TOUCHES = 2;
	
	private float scale;
	private boolean indraw = false;
	private boolean isdestroy = false;
	private long time = 0;
	private boolean loaded = false;
	private boolean initialized = false;
	private List<AnimatedElement> aelist;
	private MainActivity activity;
	
	/**
	 * Indexed by world minus one. isLocked and the release handler compare elements against these
	 * arrays by reference.
	 */
	private AnimatedElement[] levels = new AnimatedElement[WORLDS];
	private AnimatedElement[] endless = new AnimatedElement[WORLDS];
	private AnimatedElement back;
	
	private long start_time;
	private boolean destroyed = false;
	
	// Worlds 1..max_world are open; the first always is.
	private int max_world;
	
	private boolean close_page = false;
	private long close_time = 0;
	private boolean start_menu = false;
	// The background startLevel is given, 0 while none is chosen.
	private int start_background = 0;
	
	private AnimatedElement focus = null;
	
	public SelectView(MainActivity context){
		super(context);
		activity = context;
		start_time = System.currentTimeMillis();
		
		aelist = new LinkedList<AnimatedElement>();
		
		// A missing or 0 max_world still opens world 1.
		max_world = Math.max(1, activity.getSharedPref().getInt("max_world", 0));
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
	
	public void loadResources(Canvas canvas, float scale){
		float aspect = ((float)canvas.getWidth()) / canvas.getHeight();
		
		// Rows are 0.14 of the height apart from 0.25 down: the world name, then its level and
		// endless buttons, about the centre.
		for(int w=0; w<WORLDS; w++){
			// Row w sits at 0.25 + 0.14w of the height, so world 5 is at 0.81. Its buttons enter
			// 50 ms after the row above, from 100 ms for world 1 to 300 ms for world 5.
			levels[w] = new AnimatedElement(activity.getAssetLoader(), R.drawable.storemenu_button_upgrade_notext, 0.5f - 0.03f / aspect, 0.25f + w * 0.14f, canvas.getWidth() / scale, canvas.getHeight() / scale, AnimatedElement.Animation.SCALE_UP, 100 + w * 50);
			endless[w] = new AnimatedElement(activity.getAssetLoader(), R.drawable.storemenu_button_upgrade_notext, 0.5f + 0.34f / aspect, 0.25f + w * 0.14f, canvas.getWidth() / scale, canvas.getHeight() / scale, AnimatedElement.Animation.SCALE_UP, 100 + w * 50);
			aelist.add(levels[w]);
			aelist.add(endless[w]);
		}
		// back is added last, so it is drawn over the rows.
		back = new AnimatedElement(activity.getAssetLoader(), R.drawable.opening_button_back, 0.107421875f / aspect, 0.91015625f, canvas.getWidth() / scale, canvas.getHeight() / scale, AnimatedElement.Animation.SCALE_UP, 400);
		aelist.add(back);
	}
	
	/**
	 * Stamps close_time and starts every element's exit. onDraw times the title rise and the
	 * navigation from it.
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
		float width = Params.BASE_HEIGHT * aspect / MainActivity.bfo.inSampleSize;
		float height = Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize;
		
		canvas.scale(scale, scale);
		
		// Elements need the canvas size, so they are built on the first frame that gets this far.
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
		// Worlds not reached are drawn dark, like a pressed button.
		for(AnimatedElement ae : aelist){
			// Locked worlds take the dark filter every frame. The filter is then cleared for each
			// element so it carries into no other draw.
			if(ae == focus || isLocked(ae)) ae.setFilter(Params.filter_dark);
			if(!ae.render(canvas, paint, time)) animating = true;
			ae.setFilter(null);
		}
		
		String level_text = activity.getResources().getString(R.string.level);
		String endless_text = activity.getResources().getString(R.string.endless);
		
		paint.setTypeface(activity.getPiekos());
		// Text size is taken from world 1's level button, which every row's buttons share,
		// starting at half its height.
		paint.setTextSize(levels[0].getHeight() * 0.5f);
		// One size fits both labels within 55% of a button's width.
		paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(level_text), levels[0].getWidth() * 0.55f) / paint.measureText(level_text));
		paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(endless_text), levels[0].getWidth() * 0.55f) / paint.measureText(endless_text));
		
		for(int w=0; w<WORLDS; w++){
			// Rows from index max_world on are locked and drawn grey. The colour returns to white
			// after each row.
			if(w >= max_world) paint.setColor(Color.GRAY);
			canvas.save();
			// Translating to the row's y first makes the vertical scale act about that row's line
			// rather than the top of the screen.
			canvas.translate(0, levels[w].getY(time));
			// Each row's labels grow with its buttons over their first 200 ms, and shrink with
			// them when the screen closes.
			canvas.scale(1, Math.min(1, levels[w].getElapsed(time) / 200f));
			paint.setTextAlign(Align.CENTER);
			canvas.drawText(level_text, levels[w].getX(time), paint.getTextSize() * 0.28f, paint);
			canvas.drawText(endless_text, endless[w].getX(time), paint.getTextSize() * 0.28f, paint);
			paint.setTextAlign(Align.RIGHT);
			// The world name is right-aligned 0.6 button widths left of the level button's centre.
			canvas.drawText(activity.getResources().getString(RGA_LEVEL_STR[w + 1]), levels[w].getX(time) - levels[w].getWidth() * 0.6f, paint.getTextSize() * 0.28f, paint);
			canvas.restore();
			paint.setColor(Color.WHITE);
		}
		
		String title = activity.getResources().getString(R.string.select_world);
		
		paint.setTextAlign(Align.CENTER);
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
			else activity.startLevel(start_background);
		} else if(animating || close_page){
			// Animating or closing frames redraw at once. An idle screen falls back to a 50 ms
			// poll when getDelays returns 0.
			callInvalidate();
		} else if(getDelays() == 0) postInvalidateDelayed(50);
	}
	
	// True for the level and endless buttons of a world past max_world.
	private boolean isLocked(AnimatedElement ae){
		// Starts at max_world: with max_world 2, indices 2 to 4, worlds 3 to 5, are locked. A null
		// element matches nothing and gives false.
		for(int w=max_world; w<WORLDS; w++){
			if(ae == levels[w] || ae == endless[w]) return true;
		}
		return false;
	}
	
	/**
	 * Starts the chosen world on release, and handles the back button.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Touches are ignored until the screen is ready, and again once closing has started.
		if(isdestroy || !loaded || !initialized || close_page) return false;
		int index = MotionEventCompat.getActionIndex(event);
		if(index >= MAX_TOUCHES) return false;
		callInvalidate();
		
		switch (MotionEventCompat.getActionMasked(event)) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			if(focus == null){
				// Screen coordinates are divided by scale to match the element positions.
				focus = AnimatedElement.findCollision(aelist, MotionEventCompat.getX(event, index) / scale, MotionEventCompat.getY(event, index) / scale);
				// A world not reached refuses the tap.
				if(isLocked(focus)){
					activity.getSounds().playEffect(R.raw.nomoney);
					focus = null;
				} else if(focus == back){
					activity.getSounds().playEffect(R.raw.standard_click);
				} else if(focus != null){
					activity.getSounds().playEffect(R.raw.startbutton);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Sliding off the pressed button drops focus, so the release then does nothing.
			if(focus != null && focus != AnimatedElement.findCollision(aelist, event.getX() / scale, event.getY() / scale)) focus = null;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			if(focus == back){
				closeScreen();
				start_menu = true;
			} else if(focus != null){
				// World w + 1 runs as its level with background w + 6, and endless with w + 1.
				for(int w=0; w<WORLDS; w++){
					// For example, world 3 is index 2, so its level button gives background 8 and
					// its endless button gives 3.
					if(focus == levels[w]) start_background = w + 6;
					else if(focus == endless[w]) start_background = w + 1;
				}
				// start_menu stays false, so onDraw starts the level rather than opening the menu.
				closeScreen();
			}
			focus = null;
			// Releases return false, and focus is cleared for the next gesture.
			return false;
		}
		// Returning true for down and move keeps the rest of the gesture coming to this view.
		return true;
	}
}
