/*
 * Draws a hub screen with three large animated buttons (crystals, omnitrix station and gadget
 * central) and a back button, along with the player's crystal and coin totals and a title, and
 * sends taps to the chosen screen. The first landscape onDraw builds the AnimatedElement list. The
 * animation clock starts once the asset loader reports its assets current. A press sets focus, and
 * a release calls closeScreen and sets a destination flag; onDraw then waits 500 ms from
 * close_time before asking MainActivity to open that screen with over_data. Tutorial steps, stored
 * as shared-preference flags, decide which dialog shows and which button alone may be tapped, and
 * destroy rolls unfinished steps back.
 */
package com.veldatro.singhamreturnsthegame.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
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

public class PlumberView extends XView{
	
	/**
	 * Requested from the asset loader in the constructor and released in destroy; the background
	 * bitmaps drawn in onDraw are not in this list and are null-checked instead.
	 */
	private static int[] resources = new int[]{
		R.drawable.storemenu_bigbutton_base,
		R.drawable.storemenu_sectiontabs,
		R.drawable.storemenu_coinicon,
		R.drawable.storemenu_crystalsicon,
	};
	
	/**
	 * Canvas pixels per base unit, recomputed on each landscape frame; touch coordinates are
	 * divided by it so they can be compared with element and dialog positions.
	 */
	private float scale;
	/**
	 * Set while onDraw runs so that destroy can give a frame in progress time to finish before
	 * unloading.
	 */
	private boolean indraw = false;
	/**
	 * Stops drawing and input as soon as destroy starts, while destroyed below only keeps destroy
	 * from running twice.
	 */
	private boolean isdestroy = false;
	/**
	 * Milliseconds since start_time, updated every landscape frame and used as the clock for all
	 * entry and exit animations.
	 */
	private long time = 0;
	private long last_time = 0;
	private boolean loaded = false;
	private boolean initialized = false;
	private boolean[] pause_tapped = new boolean[MAX_TOUCHES];
    private float[] mousex = new float[MAX_TOUCHES];
    private float[] mousey = new float[MAX_TOUCHES];
    private boolean[] swipe_active = new boolean[MAX_TOUCHES];
    private long swipe_time = -10000;
	/**
	 * A compile-time constant, so the arrays declared above can be sized from it even though it
	 * appears after them.
	 */
	private static final int MAX_TOUCHES = 2;
	/**
	 * Maps tracking slots to pointer ids; a slot is given back by writing -1 when its pointer is
	 * released.
	 */
	private int[] touch_ptr = new int[MAX_TOUCHES];
	/**
	 * Holds omnitrix, crystal, gadget and back in that order once loadMenu has run, and stays
	 * empty before that, which is why closeScreen and destroy test back for null.
	 */
	private List<AnimatedElement> aelist;
	private MainActivity activity;
	
	private AnimatedElement omnitrix;
	private AnimatedElement crystal;
	private AnimatedElement gadget;
	private AnimatedElement back;
	
	private boolean back_tapped = false;
	
	private long start_time;
	private boolean destroyed = false;
	
	/**
	 * Forwarded to the next screen; when the page closes toward the menu with a non-null array,
	 * its first five entries go to openGameOver.
	 */
	private int[] over_data;
	
	private boolean close_page = false;
	/**
	 * Measured on the same clock as time, so the slide-out and the 500 ms wait before switching
	 * screens count from it.
	 */
	private long close_time = 0;
	/**
	 * One of these flags is set together with closeScreen, and onDraw checks them in the order
	 * declared here.
	 */
	private boolean start_menu = false;
	private boolean to_crystals = false;
	private boolean to_omnitrix = false;
	private boolean to_gadgets = false;
	
    /**
     * The element under the pressed finger, or null; it is drawn darkened and decides the action
     * taken on release.
     */
    private AnimatedElement focus = null;
	
	public PlumberView(MainActivity context, int[] _over_data){
		super(context);
		over_data = _over_data;
        activity = context;
        // Covers frames drawn before assets are ready; onDraw resets it once they are current.
        start_time = System.currentTimeMillis();
        
        aelist = new LinkedList<AnimatedElement>();
        
        for(int r : resources ) activity.getAssetLoader().load(r, 1);
	}
	
	@Override
	public void destroy(){
		// The sleep only happens when a frame is mid-draw, giving it 200 ms to finish before
		// elements and bitmaps are unloaded.
		if(!destroyed){
			isdestroy = true;
			destroyed = true;
			if(indraw){
				try {
					Thread.sleep(200);
				} catch (Exception e) {}
			}
			// Leaving mid-tutorial clears the current step's flag so it shows again, then rolls
			// progress back: without tutorial_21, step 20 is cleared; otherwise without
			// tutorial_25, steps 23 and 24 are cleared and 22 is set; otherwise without
			// tutorial_28, step 27 is cleared and 26 is set.
			if(activity.getTutorialIndex() > 0){
				int index = activity.getTutorialIndex();
				activity.unloadDialog();
				
				activity.getPrefEditor().putBoolean("tutorial_" + index, false);
				activity.getPrefEditor().commit();
				if(activity.getSharedPref().getBoolean("tutorial_21", false) == false){
					activity.getPrefEditor().putBoolean("tutorial_20", false);
					activity.getPrefEditor().commit();
				} else if(activity.getSharedPref().getBoolean("tutorial_25", false) == false){
					activity.getPrefEditor().putBoolean("tutorial_23", false);
					activity.getPrefEditor().putBoolean("tutorial_24", false);
					activity.getPrefEditor().putBoolean("tutorial_22", true);
					activity.getPrefEditor().commit();
				} else if(activity.getSharedPref().getBoolean("tutorial_28", false) == false){
					activity.getPrefEditor().putBoolean("tutorial_27", false);
					activity.getPrefEditor().putBoolean("tutorial_26", true);
					activity.getPrefEditor().commit();
				}
				over_data = null;
			}
			// back is only non-null after loadMenu, so elements that were never created are not
			// unloaded.
			if(back != null){
				for(AnimatedElement ae : aelist) ae.unload();
			}
			
			for(int r : resources ) activity.getAssetLoader().unload(r);
		}
	}
	
	@Override
	public boolean onBack(){
		// During a tutorial the game-over data is dropped, so closing leads to openMenu rather
		// than openGameOver.
		if(activity.getTutorialIndex() > 0) over_data = null;
    	// A second back press while the page is already closing is ignored.
    	if(!close_page){
			closeScreen();
			start_menu = true;
    	}
    	return false;
	}
	
	public void loadResources(Canvas canvas, float scale){
		// Called once, from the first landscape frame, after the canvas scale is known.
		loadMenu(canvas, scale, 200);
	}
    
    public void loadMenu(Canvas canvas, float scale, long load_time){
		float aspect = ((float)canvas.getWidth()) / canvas.getHeight();
    	
		// Shrinks the buttons on screens narrower than 16:9
		float scdown = (16f / 9f - aspect) / 0.44444442f;
		
		// At 16:9, scdown is 0 and the buttons keep scale 1; at 4:3, aspect is 1.3333, scdown is
		// (1.7778 - 1.3333) / 0.4444 = 1 and the scale is 0.88. Vertical offsets shrink by the
		// same factor. Horizontal offsets are shrunk and also divided by aspect, so they stay
		// proportional to the canvas height.
		omnitrix = new AnimatedElement(activity.getAssetLoader(), R.drawable.storemenu_bigbutton_omnitrix, 0.5f + (-0.14713542f * (1 - 0.12f * scdown) / aspect), 0.33333334f + 0.014322917f * (1 - 0.12f * scdown), canvas.getWidth()  / scale, canvas.getHeight() / scale, AnimatedElement.Animation.SCALE_UP, 100);
		crystal = new AnimatedElement(activity.getAssetLoader(), R.drawable.storemenu_bigbutton_crystals, 0.5f + (0.15234375f * (1 - 0.12f * scdown) / aspect), 0.33333334f + 0.1842448f * (1 - 0.12f * scdown), canvas.getWidth()  / scale, canvas.getHeight() / scale, AnimatedElement.Animation.SCALE_UP, 200);
		gadget = new AnimatedElement(activity.getAssetLoader(), R.drawable.storemenu_bigbutton_gadgetcentral, 0.5f + (-0.14713542f * (1 - 0.12f * scdown) / aspect), 0.33333334f + 0.35481772f * (1 - 0.12f * scdown), canvas.getWidth()  / scale, canvas.getHeight() / scale, AnimatedElement.Animation.SCALE_UP, 300);
		back = new AnimatedElement(activity.getAssetLoader(), R.drawable.opening_button_back, 0.107421875f / aspect, 0.91015625f, canvas.getWidth() / scale, canvas.getHeight() / scale, AnimatedElement.Animation.SCALE_UP, 400);
		
		// Only the three big buttons get the narrow-screen scale, and back keeps its own size; the
		// insertion order is also the order they render in each frame.
		for(AnimatedElement ae : new AnimatedElement[]{omnitrix, crystal, gadget}){
			ae.setScale(1 - 0.12f * scdown);
			aelist.add(ae);
		}
		aelist.add(back);
    }
	
	public void closeScreen(){
		// Every element animates out from the current clock; the totals and title in onDraw wait
		// 200 ms past close_time before sliding away.
		close_time = time;
		close_page = true;
		
		if(back != null){
			for(AnimatedElement ae : aelist){
				ae.animateOut(time);
			}
		}
	}
	
	@Override
	public void onDraw(Canvas canvas){
		super.onDraw(canvas);
		indraw = true;
		if(!isdestroy){
			// In portrait the frame is skipped and another is requested until the view is wider
			// than tall.
			if(getWidth() < getHeight()){
				invalidate();
			} else {
				boolean animating = false;
				
				Paint paint = activity.getPaint();
				
				canvas.save();
				
				// width and height are the canvas size in base units, so width is always height
				// times aspect, matching the full canvas after canvas.scale.
				scale = MainActivity.bfo.inSampleSize * ((float)canvas.getHeight())/Params.BASE_HEIGHT;
				
				float aspect = ((float)canvas.getWidth()) / canvas.getHeight();
				float width = Params.BASE_HEIGHT * aspect / MainActivity.bfo.inSampleSize;
				float height = Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize;
			
				float scdown = (16f / 9f - aspect) / 0.44444442f;
				
				canvas.scale(scale , scale);
				
				// Deferred to the first landscape frame because element positions need the canvas
				// size and scale.
				if(!initialized){
					
					loadResources(canvas, scale);
					
					initialized = true;
				}
				
				// Resetting start_time when assets become ready makes the entry animations run
				// from time zero, not from construction.
				if(!loaded && activity.getAssetLoader().isCurrent()){
					loaded = true;
					start_time = System.currentTimeMillis();
				}
				
				time = System.currentTimeMillis() - start_time;
				
				// Only one dialog per frame: step 18 first, then 19 and 20 once 18 is done, 23 once
				// 22 is set, and 27 once 26 is set.
				if(!activity.getSharedPref().getBoolean("tutorial_18", false)){
					if(activity.loadDialog(18, Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize * canvas.getWidth() / canvas.getHeight(), Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize, paint)){
						// The analytics event is sent only when loadDialog returns true.
						RGAManager.sendEvent(new RGAEvent("FTUE", "PlumbersHQ"));
					}
				} else if(activity.getSharedPref().getBoolean("tutorial_18", false) &&
						!activity.getSharedPref().getBoolean("tutorial_20", false)){
					activity.loadDialog(activity.getSharedPref().getBoolean("tutorial_19", false) ? 20 : 19, Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize * canvas.getWidth() / canvas.getHeight(), Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize, paint);
				} else if(activity.getSharedPref().getBoolean("tutorial_22", false) &&
						!activity.getSharedPref().getBoolean("tutorial_23", false)){
					activity.loadDialog(23, Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize * canvas.getWidth() / canvas.getHeight(), Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize, paint);
				} else if(activity.getSharedPref().getBoolean("tutorial_26", false) &&
						!activity.getSharedPref().getBoolean("tutorial_27", false)){
					activity.loadDialog(27, Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize * canvas.getWidth() / canvas.getHeight(), Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize, paint);
				}
				
				Bitmap bg = activity.getAssetLoader().get(R.drawable.opening_background);
				Bitmap topbmp = activity.getAssetLoader().get(R.drawable.opening_toppattern);
				Bitmap bottombmp = activity.getAssetLoader().get(R.drawable.opening_bubbles);
				
				// The backdrop is skipped until all three bitmaps are available; the pattern is
				// anchored to the right edge and the bubbles to the bottom-right corner.
				if(bg != null && topbmp != null && bottombmp != null){
	
					canvas.drawBitmap(bg, 0.0f, 0.0f, paint);
					canvas.drawBitmap(topbmp, width - topbmp.getWidth(), 0.0f, paint);
					canvas.drawBitmap(bottombmp, width - bottombmp.getWidth(), height - bottombmp.getHeight(), paint);
					
				}
						
				if(loaded){
				
					paint.setColor(Color.BLACK);
					Bitmap base = activity.getAssetLoader().get(R.drawable.storemenu_bigbutton_base);
					Bitmap tag = activity.getAssetLoader().get(R.drawable.storemenu_sectiontabs);
					paint.setTypeface(activity.getEarthman());
					paint.setTextAlign(Align.CENTER);
					
					{
						canvas.save();
						canvas.translate(omnitrix.getX(time), omnitrix.getY(time));
						// Each button is drawn around its animated position. The vertical scale
						// grows from 0 to full over the first 200 ms of its elapsed time, so at
						// 100 ms it is half height, and it then holds at 1 - 0.12 * scdown.
						canvas.scale(1 - 0.12f * scdown, Math.max(0, Math.min(1, ((float)omnitrix.getElapsed(time)) / 200)) * (1 - 0.12f*scdown));
						
						{
							canvas.save();
							// The omnitrix tab sits above and to the left of the base; crystal
							// mirrors it to the right, and gadget puts it at the bottom left.
							canvas.translate(-base.getWidth()/8 - tag.getWidth()/2, -base.getHeight() * 197f/437);
							
							canvas.drawBitmap(tag, -tag.getWidth()/2, 0, paint);
							
							String omni_text_1 = activity.getString(R.string.omnitrix_station_1);
							String omni_text_2 = activity.getString(R.string.omnitrix_station_2);
							
							// Text starts at a preset size and is only ever shrunk: each line
							// multiplies the size by min(width, limit) / width, so a line
							// measuring 500 against a 400 limit cuts it by 0.8. Applying both
							// lines in turn leaves a size at which both fit.
							paint.setTextSize(120 * height/1536 * 0.7f);
							paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(omni_text_1),(400 * height/1536))/paint.measureText(omni_text_1));
							paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(omni_text_2),(400 * height/1536))/paint.measureText(omni_text_2));
							canvas.drawText(omni_text_1, -tag.getWidth()/12, (tag.getHeight() * 0.3f) + (paint.getTextSize() * 0.25f), paint);
							canvas.drawText(omni_text_2, -tag.getWidth()/12, (tag.getHeight() * 0.7f) + (paint.getTextSize() * 0.25f), paint);
							canvas.restore();
						}
						
						// The focused button is darkened for its base only, and the filter is
						// cleared so later draws with the same paint are unaffected.
						if(omnitrix == focus) paint.setColorFilter(Params.filter_dark);
						canvas.drawBitmap(base, -base.getWidth()/2, -base.getHeight()/2, paint);
						if(omnitrix == focus) paint.setColorFilter(null);
						
						canvas.restore();
					}
	
					{
						canvas.save();
						canvas.translate(crystal.getX(time), crystal.getY(time));
						canvas.scale(1 - 0.12f * scdown, Math.max(0, Math.min(1, ((float)crystal.getElapsed(time)) / 200)) * (1 - 0.12f*scdown));
						
						{
							canvas.save();
							canvas.translate(base.getWidth()/8 + tag.getWidth()/2, -base.getHeight() * 197f/437);
							
							canvas.drawBitmap(tag, -tag.getWidth()/2, 0, paint);
							
							String crystals_text_1 = activity.getString(R.string.crystals_1);
							String crystals_text_2 = activity.getString(R.string.crystals_2);
							
							// The crystal label starts larger, at 180 rather than 120, before the
							// same fitting step.
							paint.setTextSize(180 * height/1536 * 0.7f);
							paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(crystals_text_1),(400 * height/1536))/paint.measureText(crystals_text_1));
							paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(crystals_text_2),(400 * height/1536))/paint.measureText(crystals_text_2));
							canvas.drawText(crystals_text_1, tag.getWidth()/10, (tag.getHeight() * 0.3f) + (paint.getTextSize() * 0.25f), paint);
							canvas.drawText(crystals_text_2, tag.getWidth()/10, (tag.getHeight() * 0.7f) + (paint.getTextSize() * 0.25f), paint);
							canvas.restore();
						}
						
						if(crystal == focus) paint.setColorFilter(Params.filter_dark);
						canvas.drawBitmap(base, -base.getWidth()/2, -base.getHeight()/2, paint);
						if(crystal == focus) paint.setColorFilter(null);
						
						canvas.restore();
					}
	
					{
						canvas.save();
						canvas.translate(gadget.getX(time), gadget.getY(time));
						canvas.scale(1 - 0.12f * scdown, Math.max(0, Math.min(1, ((float)gadget.getElapsed(time)) / 200)) * (1 - 0.12f*scdown));
						
						{
							canvas.save();
							canvas.translate(-base.getWidth()/8 - tag.getWidth()/2, base.getHeight() * 197f/437 - tag.getHeight());
							
							canvas.drawBitmap(tag, -tag.getWidth()/2, 0, paint);
							
							String gadget_text_1 = activity.getString(R.string.gadget_central_1);
							String gadget_text_2 = activity.getString(R.string.gadget_central_2);
							
							paint.setTextSize(120 * height/1536 * 0.7f);
							paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(gadget_text_1),(400 * height/1536))/paint.measureText(gadget_text_1));
							paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(gadget_text_2),(400 * height/1536))/paint.measureText(gadget_text_2));
							canvas.drawText(gadget_text_1, -tag.getWidth()/12, (tag.getHeight() * 0.3f) + (paint.getTextSize() * 0.25f), paint);
							canvas.drawText(gadget_text_2, -tag.getWidth()/12, (tag.getHeight() * 0.7f) + (paint.getTextSize() * 0.25f), paint);
							canvas.restore();
						}
						
						if(gadget == focus) paint.setColorFilter(Params.filter_dark);
						canvas.drawBitmap(base, -base.getWidth()/2, -base.getHeight()/2, paint);
						if(gadget == focus) paint.setColorFilter(null);
						
						canvas.restore();
					}
					
					paint.setColor(Color.WHITE);
					
					// render returns false while an element is still animating, which keeps frames
					// coming at full rate at the end of onDraw.
					for(AnimatedElement ae : aelist){
						if(ae == focus) ae.setFilter(Params.filter_dark);
						if(!ae.render(canvas, paint, time)) animating = true;
						if(ae == focus) ae.setFilter(null);
					}
					
					String crystal_text = activity.formatWithCommas(activity.getSharedPref().getInt("crystals", 0));
					String coin_tot_text = activity.formatWithCommas(activity.getSharedPref().getInt("coins", 0));
					
					paint.setTypeface(activity.getPiekos());
					paint.setTextAlign(Align.LEFT);
					paint.setTextSize(128 * height/1536 * 0.7f);
					// Both totals share one text size, fitted so that the wider of the two stays
					// within the 250-unit limit.
					paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(crystal_text),(250 * height/1536))/paint.measureText(crystal_text));
					paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(coin_tot_text),(250 * height/1536))/paint.measureText(coin_tot_text));
					
					canvas.save();
					// The totals slide in from the right over the first 200 ms, offset by height *
					// (200 - time) / 200, so at time 100 they sit half a screen height to the
					// right. After closing they wait 200 ms, then slide out to the right at the
					// same rate.
					if(close_page && time > close_time + 200){
						canvas.translate((((float)time) - ((float)close_time) - 200f) * height/200, 0);
					} else if(time < 200){
						canvas.translate((200f - ((float)time)) * height/200, 0);
					}
					
					Bitmap crystal_icon = activity.getAssetLoader().get(R.drawable.storemenu_crystalsicon);
					Bitmap coin_icon = activity.getAssetLoader().get(R.drawable.storemenu_coinicon);
					
					// Icons are right-aligned at points measured back from the right edge in
					// multiples of height, and each number starts just after its icon.
					canvas.drawBitmap(crystal_icon, (aspect - 0.50130206f) * height - crystal_icon.getWidth(), 1460 * height/1536 - crystal_icon.getHeight()/2, paint);
					canvas.drawBitmap(coin_icon, (aspect - 0.20833333f) * height - coin_icon.getWidth(), 1460 * height/1536 - coin_icon.getHeight()/2, paint);
					canvas.drawText(crystal_text, (aspect - 0.48828125f) * height, (1460 * height/1536) + (paint.getTextSize() * 0.28f), paint);
					canvas.drawText(coin_tot_text, (aspect - 0.1953125f) * height, (1460 * height/1536) + (paint.getTextSize() * 0.28f), paint);
					canvas.restore();
					
					String title_text = activity.getResources().getString(R.string.plumber_hq);
					
					paint.setTypeface(activity.getPiekos());
					paint.setTextAlign(Align.CENTER);
					paint.setTextSize(256 * height/1536 * 0.7f);
					paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(title_text),(1200 * height/1536))/paint.measureText(title_text));
					
					canvas.save();
					// The title drops in from a quarter height above over the first 200 ms, and
					// rises away after the same close delay as the totals.
					if(close_page && time > close_time + 200){
						canvas.translate(0, -(height / 4)*(((float)time) - ((float)close_time) - 200f)/200);
					} else if(time < 200){
						canvas.translate(0, -(height / 4)*(200f - ((float)time))/200);
					}
					canvas.drawText(title_text, (aspect - 0.4231771f) * height, (65 * height/1536) + (paint.getTextSize() * 0.5f), paint);
					canvas.restore();

					// During a tutorial, a half-transparent black layer dims the whole view, and
					// then only the button the current step allows is drawn again on top of it.
					if(activity.getTutorialIndex() > 0){
						paint.setColor(0x80000000);
	                	canvas.drawPaint(paint);
						paint.setColor(Color.WHITE);
						
						if(activity.getTutorialIndex() == 20){
							if(focus == crystal){
								paint.setColorFilter(Params.filter_dark);
							} else {
								// Alpha pulses with a one-second period: 255 * |500 - ms % 1000| /
								// 500 is 255 on each whole second, 0 at the half second and about
								// 127 at 250 ms.
								paint.setAlpha((int)(255 * Math.abs(500 - (System.currentTimeMillis() % 1000))/500));
							}
							crystal.render(canvas, paint, time);
							if(focus == crystal){
								paint.setColorFilter(null);
							}
						} else if(activity.getTutorialIndex() == 23){
							if(focus == omnitrix){
								paint.setColorFilter(Params.filter_dark);
							} else {
								paint.setAlpha((int)(255 * Math.abs(500 - (System.currentTimeMillis() % 1000))/500));
							}
							omnitrix.render(canvas, paint, time);
							if(focus == omnitrix){
								paint.setColorFilter(null);
							}
						} else if(activity.getTutorialIndex() == 27){
							if(focus == gadget){
								paint.setColorFilter(Params.filter_dark);
							} else {
								paint.setAlpha((int)(255 * Math.abs(500 - (System.currentTimeMillis() % 1000))/500));
							}
							gadget.render(canvas, paint, time);
							if(focus == gadget){
								paint.setColorFilter(null);
							}
						}	
			        	// Alpha is restored so that later drawing with this paint is opaque.
			        	paint.setAlpha(255);
					}
					
					// The dialog is drawn last so that it sits above the dimming layer.
					activity.drawDialog(canvas, paint);
					
					canvas.restore();
					
					last_time = time;
					indraw = false;
					
				

					// Once 500 ms have passed since closeScreen, the destination flags are checked
					// in order and over_data is forwarded. Otherwise frames continue at full rate
					// while animating or closing, or every 50 ms when getDelays() returns 0.
					if(close_page && close_time + 500 < time){
						if(start_menu){
							if(over_data == null) activity.openMenu(); else activity.openGameOver(over_data[0], over_data[1], over_data[2], over_data[3], over_data[4]);
						} else if(to_crystals){
							activity.openCrystals(over_data);
						} else if(to_omnitrix){
							activity.openOmnitrixStation(over_data);
						} else if(to_gadgets){
							activity.openGadgetCentral(over_data);
						}
					} else if(isdestroy){
						destroy();
					} else if(animating || close_page){
						callInvalidate();
					} else if(getDelays() == 0) postInvalidateDelayed(50);
				} else {
					// Until assets are current, the view polls every 50 ms.
					postInvalidateDelayed(50);
				}
			}
		}
	}
	
	/** 
	* Handles taps on the menu buttons and the tutorial dialog. 
	*/ 
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		// Input waits until the first frame has built the elements and assets are loaded. It is
		// refused once closing has begun, so a second tap cannot set another destination.
		if(isdestroy || !loaded || !initialized || close_page) return false;
		int index = MotionEventCompat.getActionIndex(event);
		int ptr = event.getPointerId(index);
		
		// This test uses the pointer's action index, before that index is remapped to a tracking
		// slot below.
		if(index >= MAX_TOUCHES) return false;
		callInvalidate();
		
		float x = MotionEventCompat.getX(event, index);
		float y = MotionEventCompat.getY(event, index);
		
		// A pointer keeps the slot that already holds its id, or else takes the first slot set to
		// -1; if neither exists, index stays the action index.
		boolean found = false;
		for(int i=0; i<touch_ptr.length; i++){
			if(touch_ptr[i] == ptr){
				found = true;
				index = i;
				break;
			}
         }
		
		if(!found){
			for(int i=0; i<touch_ptr.length; i++){
				if(touch_ptr[i] == -1){
					touch_ptr[i] = ptr;
					index = i;
					break;
				}
	         }
		}
		switch (MotionEventCompat.getActionMasked(event)) {
		//MOUSE FIRST CLICKED -----------------------------------------------------------------------------------------------
		case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN: {
	            swipe_active [index] = false;
	            // In tutorial steps 18 and 19 only the dialog button reacts, and the buttons
	            // behind it ignore presses.
	            if(activity.getTutorialIndex() == 18 || activity.getTutorialIndex() == 19){
                	if(activity.dialogInRange(x/scale, y/scale)){
		                activity.pressDialogButton();
                	}
	            } else {
		            if(focus == null && !close_page){
			            // A press picks the element under the finger only when nothing is focused
			            // yet. In steps 20, 23 and 27, any element but the highlighted one is
			            // dropped, and the click sound plays only for an accepted press.
			            focus = AnimatedElement.findCollision(aelist, x / scale, y / scale);
			            if(activity.getTutorialIndex() == 20 && focus != crystal) focus = null;
			            else if(activity.getTutorialIndex() == 23 && focus != omnitrix) focus = null;
			            else if(activity.getTutorialIndex() == 27 && focus != gadget) focus = null;
			            if(focus != null) activity.getSounds().playEffect(R.raw.standard_click);
		            }
	            }
            break;
		}
		case MotionEvent.ACTION_MOVE:
		{
			if(activity.getTutorialIndex() == 18 || activity.getTutorialIndex() == 19){
				if(!activity.dialogInRange(x/scale, y/scale)){
					activity.offDialogButton();
				}
			} else {
		        if(focus != null){
		        	// Sliding off the focused element cancels it, so a release elsewhere does
		        	// nothing; this test reads event.getX() and event.getY(), which give the first
		        	// pointer's position.
		        	if(focus != AnimatedElement.findCollision(aelist, event.getX() / scale, event.getY() / scale)) focus = null;
		        }
			}
            break;
		}
		case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
		{
			if(activity.getTutorialIndex() == 18){
				// Releasing the step 18 dialog button, when releaseDialogButton returns true, adds
				// Params.CRYSTAL_BONUS crystals and Params.COIN_BONUS coins to the totals drawn in
				// onDraw, in a single commit.
				if(activity.releaseDialogButton()){
					activity.getPrefEditor().putInt("crystals", activity.getSharedPref().getInt("crystals", 0) + Params.CRYSTAL_BONUS);
					activity.getPrefEditor().putInt("coins", activity.getSharedPref().getInt("coins", 0) + Params.COIN_BONUS);
					activity.getPrefEditor().commit();
				}
            } else if(activity.getTutorialIndex() == 19){
            	activity.releaseDialogButton();
            } else if(focus == back){
            	if(activity.getTutorialIndex() > 0){
            		activity.unloadDialog();
        		}
				closeScreen();
				start_menu = true;
            } else if(focus == crystal){
            	if(activity.getTutorialIndex() > 0){
            		activity.unloadDialog();
        		}
            	closeScreen();
            	to_crystals = true;
            } else if(focus == omnitrix){
            	if(activity.getTutorialIndex() > 0){
            		activity.unloadDialog();
        		}
            	closeScreen();
            	to_omnitrix = true;
            } else if(focus == gadget){
            	if(activity.getTutorialIndex() > 0){
            		activity.unloadDialog();
        		}
            	closeScreen();
            	to_gadgets = true;
            }
            // Every release clears focus and frees the pointer's slot, whether or not an action
            // fired.
            focus = null;
            swipe_active [index] = false;
            touch_ptr[index] = -1;
            return false;
		}
		}
		// Press and move return true so that the view keeps receiving the rest of the gesture.
		return true;
	}
}
