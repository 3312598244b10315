/*
 * Lists up to three unfinished missions, each with its crystal bonus and, for missions counted
 * across runs, its progress, behind a back button to the menu. The constructor builds the mission
 * strings once. onDraw builds the button on its first landscape frame, restarts the clock once
 * assets are ready, and animates the tabs and title in. Back and the button both call closeScreen
 * and set start_menu, and the first frame more than 500 ms later calls openMenu. getMissionText
 * and drawMissions are shared with MissionCompleteView.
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
 * Missions screen: the three open missions, as the loading screen lists them, with their crystal
 * bonus.
 */
public class MissionView extends XView{
	
	private static int[] resources = new int[]{
		R.drawable.missionscreen_missiontab,
		R.drawable.missionscreen_tab_crystals
	};
	
	/**
	 * A pointer whose action index is 2 or more is ignored.
	 */
	private static final int MAX_TOUCHES = 2;
	
	private float scale;
	private boolean indraw = false;
	private boolean isdestroy = false;
	private long time = 0;
	private boolean loaded = false;
	private boolean initialized = false;
	private List<AnimatedElement> aelist;
	private MainActivity activity;
	
	private AnimatedElement back;
	
	private long start_time;
	private boolean destroyed = false;
	
	private boolean close_page = false;
	private long close_time = 0;
	/**
	 * Set alongside every closeScreen call in this class, so a finished close always opens the
	 * menu.
	 */
	private boolean start_menu = false;
	
	private AnimatedElement focus = null;
	
	// Texts and crystal bonuses of the missions listed, in mission order
	private List<String> texts;
	private List<String> bonuses;
	
	public MissionView(MainActivity context){
		super(context);
		activity = context;
		start_time = System.currentTimeMillis();
		
		aelist = new LinkedList<AnimatedElement>();
		
		for(int r : resources) activity.getAssetLoader().load(r, 1);
		
		// Open missions are those whose "mission_i" flag is unset; the first three are listed,
		// as in GameplayView's loading screen. None can change while this screen shows.
		texts = new LinkedList<String>();
		bonuses = new LinkedList<String>();
		// Stops after three open missions. If every mission flag is set, the lists stay empty and
		// no tab is drawn.
		for(int i=0; i<Params.TOTAL_MISSIONS && texts.size()<3; i++){
			if(!activity.getSharedPref().getBoolean("mission_"+i, false)){
				// getMissionAppendage takes the 1-based number, hence i+1: index 5 is looked up as
				// case 6.
				texts.add(getMissionText(activity, i) + getMissionAppendage(activity, i+1));
				bonuses.add(""+Params.MISSION_BONUS[i]);
			}
		}
	}
	
	/**
	 * Progress of a mission that adds up over several runs, read from the counter GameModel's
	 * checkMissions keeps for it, e.g. " (120/500)"; "" for every other mission. mission is
	 * 1-based, as checkMissions' case numbers.
	 */
	public static String getMissionAppendage(MainActivity activity, int mission){
		String counter;
		// Each case maps a 1-based mission number to the preference counter that holds its running
		// total.
		switch(mission){
		case 6: case 23: case 44: case 59: case 93:
			counter = "cum_dist";
			break;
		case 10: case 21: case 29: case 42: case 61: case 88:
			counter = "pl_coins";
			break;
		case 11: case 24: case 43:
			counter = "obs_coll";
			break;
		case 36:
			counter = "mag_uses";
			break;
		case 68:
			counter = "dup_uses";
			break;
		case 82:
			counter = "hov_uses";
			break;
		case 95:
			counter = "prot_uses";
			break;
		default:
			return "";
		}
		// The target comes from MISSION_PARAMS at the 0-based index. Mission 36, for instance,
		// shows mag_uses against MISSION_PARAMS[35], both passed through formatWithCommas.
		return " (" + activity.formatWithCommas(activity.getSharedPref().getInt(counter, 0)) + "/" + activity.formatWithCommas(Params.MISSION_PARAMS[mission - 1]) + ")";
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
			// Unloads every element in aelist, here only the back button, then this screen's own
			// bitmaps.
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
		// Always false, whether or not a close was started.
		return false;
	}
	
	public void loadResources(Canvas canvas, float scale){
		float aspect = ((float)canvas.getWidth()) / canvas.getHeight();
		
		// Built here rather than in the constructor because its position needs the canvas aspect.
		// Sizes are in the same virtual units onDraw uses.
		back = new AnimatedElement(activity.getAssetLoader(), R.drawable.opening_button_back, 0.107421875f / aspect, 0.91015625f, canvas.getWidth() / scale, canvas.getHeight() / scale, AnimatedElement.Animation.SCALE_UP, 400);
		aelist.add(back);
	}
	
	public void closeScreen(){
		close_time = time;
		close_page = true;
		
		// Every element begins its exit animation at the current time.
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
		// The virtual width follows the aspect: a 16:9 canvas is about 1.78 times the virtual
		// height wide.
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
		
		if(bg != null && topbmp != null && bottombmp != null){
			canvas.drawBitmap(bg, 0.0f, 0.0f, paint);
			canvas.drawBitmap(topbmp, width - topbmp.getWidth(), 0.0f, paint);
			canvas.drawBitmap(bottombmp, width - bottombmp.getWidth(), height - bottombmp.getHeight(), paint);
		}
		
		// Only the background shows until then, with a redraw every 50 ms. indraw is cleared
		// because no element is drawn.
		if(!loaded){
			canvas.restore();
			indraw = false;
			postInvalidateDelayed(50);
			return;
		}
		
		paint.setColor(Color.WHITE);
		Bitmap missiontab = activity.getAssetLoader().get(R.drawable.missionscreen_missiontab);
		Bitmap missioncrystal = activity.getAssetLoader().get(R.drawable.missionscreen_tab_crystals);
		
		canvas.save();
		// The three tabs are centred on the screen. They open vertically over the first 200 ms
		// and fold between close_time+200 and close_time+400.
		canvas.translate(width / 2f, height / 2f);
		// Scaling after the move to the centre folds the tabs toward the screen's middle line. At
		// close_time+300 the vertical scale is 0.5.
		if(close_page && time > close_time + 200){
			canvas.scale(1f, Math.max(close_time + 400 - time, 0) / 200f);
		} else if(time < 200){
			canvas.scale(1f, time / 200f);
		}
		// Moving up 1.5 tab heights centres a block of three tabs. With two missions, the block
		// runs from 1.5 tabs above the centre to 0.5 below it.
		canvas.translate(0, -missiontab.getHeight() * 1.5f);
		
		drawMissions(activity, canvas, paint, missiontab, missioncrystal, texts, bonuses);
		canvas.restore();
		
		// Elements still animating return false from render, which keeps frames coming.
		for(AnimatedElement ae : aelist){
			if(ae == focus) ae.setFilter(Params.filter_dark);
			if(!ae.render(canvas, paint, time)) animating = true;
			if(ae == focus) ae.setFilter(null);
		}
		
		String title = activity.getResources().getString(R.string.missions);
		
		paint.setTypeface(activity.getPiekos());
		paint.setTextAlign(Align.CENTER);
		paint.setTextSize(256 * height/1536 * 0.7f);
		// The title shrinks only if wider than 1200/1536 of height. One 1500 wide is scaled by
		// 0.8.
		paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(title),(1200 * height/1536))/paint.measureText(title));
		
		canvas.save();
		// The title drops in over the first 200 ms and rises out 200 ms after closing starts.
		if(close_page && time > close_time + 200){
			canvas.translate(0, -(((float)height) / 4)*(((float)time) - ((float)close_time) - 200f)/200);
		} else if(time < 200){
			canvas.translate(0, -(((float)height) / 4)*(200f - ((float)time))/200);
		}
		canvas.drawText(title, (aspect - 0.4231771f) * height, (65 * height/1536) + (paint.getTextSize() * 0.5f), paint);
		canvas.restore();
		
		canvas.restore();
		// Cleared before any navigation or invalidation below.
		indraw = false;
		
		// Navigation waits 500 ms after closing so the exit animations can finish.
		if(close_page && close_time + 500 < time){
			// close_page stays true, so later frames take this branch again and call openMenu only
			// while start_menu is set.
			if(start_menu) activity.openMenu();
		} else if(animating || close_page){
			callInvalidate();
		} else if(getDelays() == 0) postInvalidateDelayed(50);
	}
	
	// Mission i (0-based) as the loading screen words it: X_X is its parameter, Y_Y that plus 100.
	static String getMissionText(MainActivity activity, int i){
		// Every occurrence of each placeholder is replaced. A parameter of 400 puts 400 in place
		// of X_X and 500 in place of Y_Y.
		return activity.getResources().getString(Params.MISSION_TEXT[i])
				.replace("X_X", activity.formatWithCommas(Params.MISSION_PARAMS[i]))
				.replace("Y_Y", activity.formatWithCommas(Params.MISSION_PARAMS[i]+100));
	}
	
	/**
	 * Draws the mission tabs down from the origin, centred on it, each with its crystal bonus and
	 * its text, as GameplayView's loading screen lists them. A first pass finds one text size that
	 * fits the longest text in 75% of a tab. MissionCompleteView draws its list here too.
	 */
	static void drawMissions(MainActivity activity, Canvas canvas, Paint paint, Bitmap missiontab, Bitmap missioncrystal, List<String> texts, List<String> bonuses){
		paint.setTypeface(activity.getEarthman());
		// Starts at half the tab height, and each text can only lower it.
		paint.setTextSize(missiontab.getHeight()/2);
		for(String txt : texts){
			// Each text multiplies the size by min(width, cap)/width, measured at the current
			// size. A 600-wide tab has a cap of 450, so a text 900 wide halves the size, and later
			// texts are measured at that smaller size.
			paint.setTextSize(paint.getTextSize()*Math.min(paint.measureText(txt), missiontab.getWidth()*0.75f)/paint.measureText(txt));
		}
		// One size for every line, so all tab texts match.
		float mission_size = paint.getTextSize();
		for(int i=0; i<texts.size(); i++){
			canvas.drawBitmap(missiontab, -missiontab.getWidth()/2, 0, paint);
			// The crystal badge sits flush with the tab's right edge, and the bonus is centred on
			// it.
			canvas.drawBitmap(missioncrystal, missiontab.getWidth()/2-missioncrystal.getWidth(), 0, paint);
			
			paint.setTypeface(activity.getPiekos());
			paint.setTextAlign(Align.CENTER);
			paint.setTextSize(missiontab.getHeight()*0.6f);
			canvas.drawText(bonuses.get(i), missiontab.getWidth()/2-missioncrystal.getWidth()/2, missiontab.getHeight()/2+paint.getTextSize()*0.28f, paint);
			
			paint.setTypeface(activity.getEarthman());
			paint.setTextSize(mission_size);
			// Uses the CENTER alignment set for the bonus, placed slightly left of the tab's
			// middle to clear the badge.
			canvas.drawText(texts.get(i), -missiontab.getWidth()*0.05f, missiontab.getHeight()/2+paint.getTextSize()*0.24f, paint);
			
			// Leaves the canvas shifted down one tab per mission, so callers wrap the call in save
			// and restore.
			canvas.translate(0, missiontab.getHeight());
		}
	}
	
	/**
	 * Handles the back button.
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
				// The first element pressed keeps focus until release. Further fingers down don't
				// change it.
				focus = AnimatedElement.findCollision(aelist, MotionEventCompat.getX(event, index) / scale, MotionEventCompat.getY(event, index) / scale);
				if(focus != null) activity.getSounds().playEffect(R.raw.standard_click);
			}
			break;
		// Tests the position of the event's first pointer.
		case MotionEvent.ACTION_MOVE:
			// Sliding off the pressed button drops focus, so the release then does nothing.
			if(focus != null && focus != AnimatedElement.findCollision(aelist, event.getX() / scale, event.getY() / scale)) focus = null;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			if(focus == back){
				closeScreen();
				start_menu = true;
			}
			focus = null;
			// Release returns false after any back action has already run.
			return false;
		}
		// Returning true for down and move keeps the rest of the gesture coming to this view.
		return true;
	}
}
