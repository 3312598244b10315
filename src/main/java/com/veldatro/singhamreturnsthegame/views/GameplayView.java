/*
 * Draws and drives one run of the game on an Android View. Each onDraw refreshes the GameModel,
 * renders the Scene beneath a scaled heads-up display, and schedules the next frame with
 * postInvalidateDelayed. The HUD holds the pause button, life units, distance and coin counters,
 * the omnitrix charge ring and the gadget buttons. Until the Scene first renders, onDraw shows a
 * loading bar with up to three unfinished missions instead. While the model is paused, the same
 * pass builds and animates a pause menu or a continue offer, then tears it down and resumes,
 * continues, restarts or leaves the level. onTouchEvent maps up to two pointers to slots and turns
 * presses into jumps, swipes, omnitrix activation, gadget picks and menu choices, with a shown
 * tutorial dialog from MainActivity taking the press first.
 */
package com.veldatro.singhamreturnsthegame.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;

import com.veldatro.plugins.rga.RGAEvent;
import com.veldatro.plugins.rga.RGAManager;
import com.veldatro.singhamreturnsthegame.R;
import com.veldatro.singhamreturnsthegame.activities.MainActivity;
import com.veldatro.singhamreturnsthegame.animated.AnimatedElement;
import com.veldatro.singhamreturnsthegame.animated.AnimatedElement.Animation;
import com.veldatro.singhamreturnsthegame.graphics.Scene;
import com.veldatro.singhamreturnsthegame.models.GameModel;
import com.veldatro.singhamreturnsthegame.parameters.Params;

import java.util.LinkedList;
import java.util.List;

/**
 * Run state lives in fields shared by onDraw, onTouchEvent, onBack and destroy. onDraw must run
 * once on a landscape canvas before touches are accepted, because loadResources and the scale
 * factor are only set there.
 */
public class GameplayView extends XView {
	
	/**
	 * Number of pointer slots. Every per-touch array is sized by it, and onTouchEvent ignores a
	 * pointer whose action index is this value or higher.
	 */
	private static final int MAX_TOUCHES = 2;	
	/**
	 * Drawables loaded when the pause menu opens and unloaded when it closes. resources_continue
	 * plays the same role for the continue screen.
	 */
	private static int[] pause_resources = new int[]{
		R.drawable.opening_toppattern,
		R.drawable.continue_canvas,
		R.drawable.icon_music,
		R.drawable.icon_sound,
		R.drawable.soundmusic_slider
	};
	private static int[] resources_continue = new int[]{
		R.drawable.opening_toppattern,
		R.drawable.continue_canvas,
		R.drawable.continue_screen_revive,
		R.drawable.continue_timebar_empty,
		R.drawable.continue_timebar_full
	};
	
	private GameModel model;
	private Scene scene;
	private MainActivity activity;
	/**
	 * indraw is true while onDraw runs, so destroy waits before releasing assets. Once isdestroy
	 * is set, onDraw and onTouchEvent return at once.
	 */
	private boolean indraw = false;
	private boolean isdestroy = false;
	/**
	 * Pixels per base unit, recomputed every frame. Touch coordinates are divided by it before any
	 * hit test.
	 */
	private float scale;
	/**
	 * Model time of the current and previous frame. Their difference paces the charge easing and
	 * the redraw delay.
	 */
	private long time = 0;
	private long last_time = 0;
	/**
	 * loaded turns true when the Scene first renders successfully and the model is started.
	 * initialized turns true once the HUD elements exist.
	 */
	private boolean loaded = false;
	private boolean initialized = false;
	
	private AnimatedElement pause;
	/**
	 * Per-slot flags: the pointer in that slot pressed the pause button or the omnitrix and has
	 * not yet released or slid off.
	 */
	private boolean[] pause_tapped = new boolean[MAX_TOUCHES];
	private AnimatedElement omnitrix;
	private boolean[] omnitrix_tapped = new boolean[MAX_TOUCHES];
	private AnimatedElement health;
	private AnimatedElement distance;
	private AnimatedElement coins;
	private AnimatedElement wheel;
	/**
	 * omnitrix_closing marks a wheel close in progress. omnitrix_open_time holds the model time
	 * when the wheel opened or began closing; starting it at -10000 places it far in the past.
	 */
	private boolean omnitrix_open = false;
	private boolean omnitrix_closing = false;
	private long omnitrix_open_time = -10000;
	
	/**
	 * display_charge eases toward the model's omnitrix charge. old_charge is the value the ring
	 * path was last built for, so the path is rebuilt only when the displayed charge moves.
	 */
	private float display_charge = 0;
	private float old_charge = 0;
	private Path[] charge_path;
	
	/**
	 * Chosen alien, -1 when none. It becomes 0 on an omnitrix press and then takes the loadHead
	 * argument.
	 */
	private int on_alien = -1;
	
	/**
	 * Per-slot press position in raw pixels and a swipe flag. touch_ptr holds the pointer id
	 * owning each slot and is set to -1 when that pointer releases.
	 */
	private float[] mousex = new float[MAX_TOUCHES];
	private float[] mousey = new float[MAX_TOUCHES];
	private boolean[] swipe_active = new boolean[MAX_TOUCHES];
	private long swipe_time = -10000;
	private int[] touch_ptr = new int[MAX_TOUCHES];
	/**
	 * Slot of the pointer that started the current jump, so that only its release calls endJump.
	 */
	private int jump_index = 0;
	
	/**
	 * pause_loaded marks that the menu elements exist for this pause. aelist holds the menu
	 * elements hit-tested by findCollision, and quitlist holds the confirm dialog.
	 */
	private boolean pause_loaded = false;
	private AnimatedElement quitcanv;
	private AnimatedElement quityes;
	private AnimatedElement quitno;
	private AnimatedElement sound;
	private AnimatedElement music;
	private AnimatedElement to_play;
	private AnimatedElement to_restart;
	private AnimatedElement to_menu;
	private List<AnimatedElement> aelist;
	private List<AnimatedElement> quitlist;
	/**
	 * close_page starts the close animation. close_time is its start, in ms since pause_time, and
	 * the menu is torn down 500 ms after it.
	 */
	private boolean close_page = false;
	private long close_time = 0;
	/**
	 * Element currently pressed. It is drawn darkened, and it is acted on at release only if the
	 * pointer has not slid off it.
	 */
	private AnimatedElement focus = null;
	/**
	 * Wall-clock ms when the menu appeared. Menu animations run on System.currentTimeMillis()
	 * minus this value.
	 */
	private long pause_time;
	/**
	 * start_menu and restart_game record the chosen outcome; it is applied once the close
	 * animation ends.
	 */
	private boolean start_menu = false;
	private boolean restart_game = false;
	private boolean destroyed = false;
	/**
	 * is_continue means the open menu is the continue offer rather than the pause menu.
	 * on_continue means its resources are loaded and still need unloading.
	 */
	private boolean is_continue = false;
	private boolean on_continue = false;
	
	/**
	 * gadgets and gadget_img share indices with the "gadgets_" count preferences and with
	 * model.activateGadget. A -1 in gadget_img means there is no button at that index.
	 */
	private AnimatedElement[] gadgets;
	private int[] gadget_img = new int[]{
		R.drawable.gameplay_gadgetselect_prototruk, -1, R.drawable.gameplay_gadgetselect_prototruk, R.drawable.gameplay_gadgetselect_hoverboard, -1, R.drawable.gameplay_gadgetselect_hoverboard};
	private int last_hero = 1;
	/**
	 * True when drawDialog drew a dialog this frame. While it is set and back_override is clear,
	 * presses go to the dialog.
	 */
	private boolean tutorial_shown = false;
	private boolean is_quit = false;
	private boolean is_restart = false;
	/**
	 * Fixed at construction: true until the "tutorial_5" preference is set. It selects which set
	 * of tutorial triggers onDraw checks.
	 */
	private boolean first_run;
	/**
	 * Flipped by back during a tutorial. While set, a shown dialog no longer pauses the model or
	 * captures touches, and a paused menu is built as the pause menu even when a continue is
	 * needed.
	 */
	private boolean back_override = false;
	
	/**
	 * Preloads the digit, comma and life-unit bitmaps used by the HUD, creates the Scene from the
	 * model and reads the tutorial flag. HUD elements are built later in onDraw because they need
	 * the canvas size.
	 */
	public GameplayView(MainActivity context, GameModel game_model) {
		super(context);
		
		activity = context;
		model = game_model;
		// Ring paths for the charge indicator, reset and reused every frame instead of being
		// reallocated.
		charge_path = new Path[3];
		for(int i=0; i<charge_path.length; i++){
			charge_path[i] = new Path();
		}
		
		for(int i=0; i<Params.NUMBERS.length; i++){
			activity.getAssetLoader().load(Params.NUMBERS[i], 1);
		}
		activity.getAssetLoader().load(R.drawable.comma, 1);
		activity.getAssetLoader().load(R.drawable.gameplay_lifeunit_full, 1);
		
		aelist = new LinkedList<AnimatedElement>();
		quitlist = new LinkedList<AnimatedElement>();
		
		model.getBackgroundType();
		scene = Scene.create(model);
		gadgets = new AnimatedElement[6];
		
		first_run = !activity.getSharedPref().getBoolean("tutorial_5", false);
	}
	
	/**
	 * Runs once, guarded by destroyed. If a draw is under way it sleeps 200 ms first, giving that
	 * pass time to finish before assets go. It then ends the game as incomplete and releases the
	 * continue assets, HUD elements, wheel, digits, gadgets and background. Any exception during
	 * release is swallowed.
	 */
	@Override
	public void destroy(){
		if(!destroyed){
			isdestroy = true;
			destroyed = true;
			if(indraw){
				try{Thread.sleep(200);}catch(Exception e){}
			}
			
			model.endGameIncomplete();
			
			try{
				
				if(on_continue){
					for(int r : resources_continue){
						activity.getAssetLoader().unload(r);
					}
					on_continue = false;
				}
				
				// The five HUD elements are created together in loadResources, so a non-null
				// omnitrix means all five exist.
				if(omnitrix != null){
					omnitrix.unload();
					pause.unload();
					health.unload();
					distance.unload();
					coins.unload();
				}
				unloadOmnitrix();
				revertToBen();

				for(int i=0; i<Params.NUMBERS.length; i++){
					activity.getAssetLoader().unload(Params.NUMBERS[i]);
				}
				activity.getAssetLoader().unload(R.drawable.comma);
				activity.getAssetLoader().unload(R.drawable.gameplay_lifeunit_full);
				
				unloadGadgets();
				
				scene.unloadBackground();
				scene = null;
				System.gc();
			}catch(Exception e){}
		}
	}
	
	/**
	 * Builds the confirm dialog for leaving (restart false) or restarting (restart true). Start
	 * times use the current ms since pause_time, so the panel scales up immediately in ptime terms
	 * and both buttons follow 200 ms later. The buttons sit 0.1985677/aspect either side of
	 * centre; aspect 1.5 puts them near 0.368 and 0.632.
	 */
	public void loadQuit(boolean restart){
		float aspect = (float)getWidth()/getHeight();
		quitcanv = new AnimatedElement(activity.getAssetLoader(), R.drawable.continue_canvas,
				0.5f, 0.5442708f, getWidth()/scale, getHeight()/scale, Animation.SCALE_UP, System.currentTimeMillis()-pause_time);
		quityes = new AnimatedElement(activity.getAssetLoader(), R.drawable.button_414_ok,
				0.5f-0.1985677f/aspect, 0.74609375f, getWidth()/scale, getHeight()/scale, Animation.SCALE_UP, System.currentTimeMillis()-pause_time+200L);
		quitno = new AnimatedElement(activity.getAssetLoader(), R.drawable.button_414_continue_no,
				0.5f+0.1985677f/aspect, 0.74609375f, getWidth()/scale, getHeight()/scale, Animation.SCALE_UP, System.currentTimeMillis()-pause_time+200L);
		
		for(AnimatedElement ae : new AnimatedElement[]{quitcanv, quityes, quitno})
			quitlist.add(ae);
		
		is_quit = !restart;
		is_restart = restart;
	}
	
	/**
	 * Unloads the three dialog elements, removes them from quitlist and clears both mode flags. It
	 * dereferences the elements, so loadQuit must have run first.
	 */
	public void unloadQuit(){
		for(AnimatedElement ae : new AnimatedElement[]{quitcanv, quityes, quitno}){
			ae.unload();
			quitlist.remove(ae);
		}
		is_quit = false;
		is_restart = false;
	}
	
	/**
	 * Back does nothing until the scene has loaded. While playing, it pauses. While paused, it
	 * closes an open confirm dialog; otherwise the tutorial index decides. At 43 it cancels the
	 * dialog, and any other positive index toggles back_override. With no tutorial, it closes the
	 * pause menu, or at index 0 on the continue screen chooses to restart. It always returns
	 * false.
	 */
	@Override
	public boolean onBack(){
		if(loaded){
			if(model.isPaused() && model.hasStarted()){
				if(!is_quit && !is_restart){
					if(activity.getTutorialIndex() == 43){
						activity.pressDialogCancel();
						activity.releaseDialogCancel();
					}
					else if(activity.getTutorialIndex() > 0){
						back_override = !back_override;
						// Dialog 16 is loaded when model.needsContinue(). Here the menu elements
						// are released directly instead of through the close animation. Clearing
						// pause_loaded makes onDraw build a fresh menu on the next paused frame.
						if(activity.getTutorialIndex() == 16){
							aelist.clear();
							if(on_continue){
								for(int r : resources_continue){
									activity.getAssetLoader().unload(r);
								}
								on_continue = false;
							}
							else{
								for(int r : pause_resources){
									activity.getAssetLoader().unload(r);
								}
							}
							close_page = false;
							pause_loaded = false;

							to_play.unload();
							to_restart.unload();
							
							// to_menu, sound and music are only created for the pause menu, never
							// for the continue screen.
							if(!is_continue){
								to_menu.unload();
								sound.unload();
								music.unload();
							}
							
							to_play = null;
							to_restart = null;
							to_menu = null;
							sound = null;
							music = null;
						}
					}
					else{
						if(!is_continue){
							closeScreen();
						}
						else if(activity.getTutorialIndex() == 0){
							// restart_game is read when the close animation ends. On the continue
							// screen it ends the game instead of spending a continue.
							restart_game = true;
							closeScreen();
						}
					}
				}
				else{
					unloadQuit();
				}
			}
			else model.pause();
		}
		return false;
	}
	
	public Scene getScene(){
		return scene;
	}
	
	/**
	 * Creates the fixed HUD elements in base units from the canvas size. Horizontal positions are
	 * multiplied by 1.7777778/aspect, so each element's distance from its screen edge, measured in
	 * screen heights, stays the same at any aspect; at aspect 1.7777778 the factor is 1. Gadget
	 * buttons are only built once the "tutorial_5" preference is set.
	 */
	public void loadResources(Canvas canvas, float scale){
		
		float aspect = (float)canvas.getWidth()/canvas.getHeight();
		
		pause = new AnimatedElement(activity.getAssetLoader(), R.drawable.gameplay_button_pause,
				0.5f , 0.07f, canvas.getWidth()/scale, canvas.getHeight()/scale, Animation.NONE, 0);
		
		omnitrix = new AnimatedElement(activity.getAssetLoader(), R.drawable.omnitrix_empty,
				0.09f*(1.7777778f/aspect), 0.85f, canvas.getWidth()/scale, canvas.getHeight()/scale, Animation.NONE, 0);
		
		health = new AnimatedElement(activity.getAssetLoader(), R.drawable.gameplay_lifebar,
				0.165f*(1.7777778f/aspect), 0.11f, canvas.getWidth()/scale, canvas.getHeight()/scale, Animation.NONE, 0);
		
		distance = new AnimatedElement(activity.getAssetLoader(), R.drawable.gameplay_distancetag,
				1.0f-0.11f*(1.7777778f/aspect), 0.08f, canvas.getWidth()/scale, canvas.getHeight()/scale, Animation.NONE, 0);
		
		coins = new AnimatedElement(activity.getAssetLoader(), R.drawable.gameplay_coinstag,
				1.0f-0.087f*(1.7777778f/aspect), 0.20f, canvas.getWidth()/scale, canvas.getHeight()/scale, Animation.NONE, 0);
		
		// Centres the gadget buttons: the position starts half a slot right of centre and steps
		// back half a slot for each present image. With images at indices 2 and 3, the first lands
		// at 0.5-w/2 and the second at 0.5+w/2, where w is 0.29166666/aspect. The loop never gives
		// indices 0 and 5 an element.
		float gadget_loc = 0.5f+0.29166666f/aspect/2.0f;
		for(int i=1; i<gadgets.length-1; i++)
			if(gadget_img[i] != -1)
				gadget_loc -= 0.29166666f/aspect/2.0f;
		
		if(activity.getSharedPref().getBoolean("tutorial_5", false)){
			for(int i=1; i<gadgets.length-1; i++){
				if(gadget_img[i] != -1){
					gadgets[i] = new AnimatedElement(activity.getAssetLoader(), gadget_img[i],
							gadget_loc, 0.4f, canvas.getWidth()/scale, canvas.getHeight()/scale, Animation.SCALE_UP, 0);
					gadget_loc += 0.29166666f/aspect;
				}
				else gadgets[i] = null;
			}
		}
	}
	
	/**
	 * Replaces the wheel, unloading any previous one so only one is held. It is made with the
	 * constructor that takes no asset loader or drawable.
	 */
	public void loadOmnitrix(Canvas canvas, float scale){
		if(wheel!=null) wheel.unload();
		wheel = new AnimatedElement(0, 0, canvas.getWidth()/scale, canvas.getHeight()/scale, Animation.NONE, 0);
	}
	
	public void unloadOmnitrix(){
		if(wheel!=null){
			wheel.unload();
			wheel = null;
		}
	}
	
	public void unloadGadgets(){
		if(gadgets!=null){
			for(int i=0; i<gadgets.length; i++)
				if(gadgets[i] != null)
					gadgets[i].unload();
			gadgets = null;
		}
	}
	
	/**
	 * Records a new alien choice; calling again with the same value changes nothing. last_hero
	 * keeps the latest choice after revertToBen resets on_alien.
	 */
	public void loadHead(int alien){
		if(alien != on_alien){
			on_alien = alien;
			last_hero = on_alien;
		}
	}
	
	public void revertToBen(){
		on_alien = -1;
	}
	
	/**
	 * Starts the menu close at the current ms since pause_time. onDraw folds the panel from 200 to
	 * 400 ms after this and tears the menu down after 500. Elements are animated out only when the
	 * menu buttons exist.
	 */
	public void closeScreen(){
		close_time = System.currentTimeMillis()-pause_time;
		close_page = true;
		if(to_play != null){
			for(AnimatedElement ae : aelist){
				ae.animateOut(close_time);
			}
		}
	}
	
	/**
	 * Draws the omnitrix button and its charge ring. A pressed button is darkened, and a ready
	 * button with no alien chosen pulses. The ring follows the eased charge and blinks while the
	 * omnitrix is active below a quarter charge. On return the color filter is cleared and alpha
	 * is 255.
	 */
	private void renderOmnitrix(Canvas canvas, Paint paint, boolean omnitap){
		
		if(omnitap){
			paint.setColorFilter(Params.filter_dark);
		}
		else if(model.omnitrixReady() && on_alien==-1){
			// Triangle wave with a 500-unit period: time%500 of 0 gives 1, and 250 gives 0. In the
			// matrix, tparam 0 turns an opaque pixel into full red, half green and no blue, while
			// tparam 1 leaves it unchanged.
			float tparam = Math.abs(250.0f-(time%500.0f))*2.0f/500.0f;
			// During tutorial index 9 the pulse runs on wall-clock ms instead of model time.
			if(activity.getTutorialIndex() == 9) tparam = Math.abs(250.0f-(System.currentTimeMillis()%500))*2.0f/500.0f;
			paint.setColorFilter(new ColorMatrixColorFilter(new float[]{
					tparam, 0, 0, 1.0f-tparam, 0,
					0, tparam, 0, (1.0f-tparam)/2, 0,
					0, 0, tparam, 0, 0,
					0, 0, 0, 1, 0
			}));
		}
		omnitrix.render(canvas, paint, time);

		// Moves the shown charge toward the model's charge by at most 0.001 per unit of model
		// time, in either direction. For example, a 100-unit frame going from 0 toward 0.5 steps
		// to 0.1.
		display_charge = Math.max(Math.min(model.getOmnitrixCharge(), display_charge + (time-last_time)*0.001f),
				display_charge - (time-last_time)*0.001f);
		// The ring uses the button's position and size, so it is rebuilt only when the button
		// bitmap is loaded and the shown charge has changed.
		if(omnitrix.isLoaded() && display_charge != old_charge){
			float insize = 0.325f;
			float outsize = 0.400f;
			// The loop builds charge_path[0] from secsize[0] and secsize[1]. Its sweep is the
			// shown charge times 360, clamped to 0..359.99, so a full charge stops just short of a
			// closed circle.
			float[] secsize = new float[]{0.0f,359.99f};
		
			RectF inrect = new RectF(	omnitrix.getX(time)-omnitrix.getWidth()*insize,
										omnitrix.getY(time)-omnitrix.getHeight()*insize,
										omnitrix.getX(time)+omnitrix.getWidth()*insize,
										omnitrix.getY(time)+omnitrix.getHeight()*insize);
			RectF outrect = new RectF(	omnitrix.getX(time)-omnitrix.getWidth()*outsize,
										omnitrix.getY(time)-omnitrix.getHeight()*outsize,
										omnitrix.getX(time)+omnitrix.getWidth()*outsize,
										omnitrix.getY(time)+omnitrix.getHeight()*outsize);
			
			
			for(int i=0; i<1; i++){
				charge_path[i].reset();
				// The inner arc runs clockwise from 90°, which is straight down in Android's angle
				// convention, through the sweep. The outer arc then returns by the same sweep, and
				// close() joins the two into a band. A charge of 0.25 gives a quarter ring.
				charge_path[i].arcTo(inrect, 90.0f+secsize[i],
						Math.max(0.0f,Math.min(secsize[i+1], (display_charge*360.0f)-secsize[i])));
	        	
				charge_path[i].arcTo(outrect, 90.0f+secsize[i]+
						Math.max(0.0f,Math.min(secsize[i+1], (display_charge*360.0f)-secsize[i])),
						-Math.max(0.0f,Math.min(secsize[i+1], (display_charge*360.0f)-secsize[i]))
						);
	        	
				charge_path[i].close();
			}
			old_charge = display_charge;
		}
		
		// The blink applies to the ring drawn next, not to the button. Its period is
		// 500*(display_charge+1) units, for example 600 at charge 0.2. Doubling and capping at 1
		// keeps full brightness for half of each period, and the ring fades to transparent at the
		// period's midpoint.
		if(model.omnitrixActive() && model.getOmnitrixCharge() < 1.0f/4.0f){
			float tparam = Math.abs(250.0f*(display_charge+1)-((time)%(500.0f*(display_charge+1))))*2.0f/(display_charge+1)/500.0f;
			tparam = Math.min(2*tparam, 1);
			paint.setColorFilter(new ColorMatrixColorFilter(new float[]{
					tparam, 0, 0, 0, 0,
					0, tparam, 0, 0, 0,
					0, 0, tparam, 0, 0,
					0, 0, 0, tparam, 0
			}));
		}
        // The ring is drawn orange with whatever color filter is still set, so the pressed, pulse
        // or blink filter tints it too.
        paint.setColor(Color.rgb(255, 128, 0));
        canvas.drawPath(charge_path[0], paint);
        paint.setAlpha(255);
        paint.setColorFilter(null);
	}

	/**
	 * One frame: refresh the model, render the scene, the HUD, tutorial prompts and any menu, then
	 * schedule the next frame. Nothing is drawn in portrait, after destroy, or when model.refresh
	 * returns false.
	 */
	@Override
	public void onDraw(Canvas canvas){
		super.onDraw(canvas);
		indraw = true;
		
		if(getWidth()<getHeight() || isdestroy) return;
		// With background type 0, a teleport transition starts when the distance enters a
		// different background stage. Past the last transition distance, stages cycle every
		// BACKGROUND_REPEAT_DISTANCE through as many stages as there are transition distances.
		// Before it, a transition starts when the current stage's threshold is passed. The scene
		// returns the model to use next, and loaded stays false until the scene renders again.
		if(model.refresh(time)){
			if(model.getBackgroundType()==0){
				if((model.getDistance()>Params.BACKGROUND_TRANSITION_DISTANCES[Params.BACKGROUND_TRANSITION_DISTANCES.length-1] &&
						(model.getDistance()-Params.BACKGROUND_TRANSITION_DISTANCES[Params.BACKGROUND_TRANSITION_DISTANCES.length-1]
								)/Params.BACKGROUND_REPEAT_DISTANCE%Params.BACKGROUND_TRANSITION_DISTANCES.length
								!= model.getCurrentBackground()-1) ||
					(model.getDistance()<Params.BACKGROUND_TRANSITION_DISTANCES[Params.BACKGROUND_TRANSITION_DISTANCES.length-1] &&
						model.getDistance()>Params.BACKGROUND_TRANSITION_DISTANCES[model.getCurrentBackground()-1])){
					activity.getSounds().playEffect(R.raw.start_teleport);
					model = scene.transitionOut(time);
					loaded = false;
				}
			}
			Paint paint = activity.getPaint();
			// time is read after refresh, so the whole frame draws with the model's newest time.
			time = model.getTime();
			
			// Gadget buttons start animating out once the run has moved, and they are released
			// beyond distance 10. After that gadgets is null, which later code checks.
			if(gadgets!=null){
				if(model.getDistance()>0){
					for(int i=0; i<gadgets.length; i++)
						if(gadgets[i] != null)
							if(!gadgets[i].isAnimatingOut())
								gadgets[i].animateOut(time);
					
					if(model.getDistance()>10) unloadGadgets();
				}
			}
			
			canvas.save();//CANVAS_SAVE1
			
			// The origin moves to the hero's horizontal placement at the bottom edge before
			// scaling, and the scene renders in that space.
			canvas.translate(canvas.getWidth()*Params.HERO_VIEW_PLACEMENT, canvas.getHeight());
			// scale is the canvas height divided by BASE_HEIGHT/inSampleSize, so a layout measured
			// in those units exactly fills the height.
			scale = (canvas.getHeight()*MainActivity.bfo.inSampleSize/Params.BASE_HEIGHT) ;
			canvas.scale(scale, scale);
			
			// HUD elements need the canvas size and scale, so they are built on the first
			// landscape frame rather than in the constructor.
			if(!initialized){
				loadResources(canvas, scale);
				initialized = true;
			}
			
			// The first successful scene render starts the model, sends the mission-start RGAEvent
			// while "tutorial_28" is unset, and frees the loading-screen bitmaps.
			if(scene.render(canvas, paint)){
				if(!loaded){
					loaded = true;
					if(!activity.getSharedPref().getBoolean("tutorial_28", false))
						RGAManager.sendEvent(new RGAEvent("FTUE", "MissionStart"));
					model.start();
					activity.getAssetLoader().unload(R.drawable.loadingimage_empty);
					activity.getAssetLoader().unload(R.drawable.loadingimage_full);
					activity.getAssetLoader().unload(R.drawable.missionscreen_missiontab);
					activity.getAssetLoader().unload(R.drawable.missionscreen_tab_crystals);
				}
			}
			// Before the run starts, the frame is a loading screen. SAVE1 is restored first
			// because this screen uses its own save and scale pairs, and the method returns before
			// the HUD. If the scene is reloading mid-run (distance above 0), the scene layer is
			// painted white instead.
			if(!loaded){
				if(model.getDistance()<=0){
					canvas.restore();//CANVAS_SAVE1
					
					paint.setColor(Color.BLACK);
					canvas.drawPaint(paint);
					Bitmap ebmp = activity.getAssetLoader().get(R.drawable.loadingimage_empty);
					Bitmap fbmp = activity.getAssetLoader().get(R.drawable.loadingimage_full);
					Bitmap missiontab = activity.getAssetLoader().get(R.drawable.missionscreen_missiontab);
					Bitmap missioncrystal = activity.getAssetLoader().get(R.drawable.missionscreen_tab_crystals);
					// Drawn only when all four loading bitmaps are available. Otherwise the frame
					// stays black and is retried in 50 ms.
					if(ebmp!=null && fbmp!=null && missiontab!=null && missioncrystal!=null){
						canvas.save();//CANVAS_SAVE1b
						canvas.scale(scale, scale);
						float remain = 1.0f-scene.getLaunchProgress();
						// Centre horizontally, a fifth of the way down, in base units. The full
						// bar is revealed from the bottom: both rects skip the top remain
						// fraction, so a launch progress of 0.3 shows the lower 30%.
						canvas.translate(Params.BASE_HEIGHT*canvas.getWidth()/canvas.getHeight()/MainActivity.bfo.inSampleSize/2.0f, Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize/5.0f);
						canvas.drawBitmap(ebmp, -ebmp.getWidth()/2, -ebmp.getHeight()/2, paint);
						canvas.drawBitmap(fbmp, new Rect(0, (int)(fbmp.getHeight()*remain), fbmp.getWidth(), fbmp.getHeight()),
								new RectF(-fbmp.getWidth()/2, -fbmp.getHeight()/2+(fbmp.getHeight()*remain),
								fbmp.getWidth()/2, fbmp.getHeight()/2), paint);
					
						paint.setColor(Color.WHITE);
						String loading_text = activity.getResources().getString(R.string.loading);
						paint.setTypeface(activity.getPiekos());
						paint.setTextAlign(Align.CENTER);
						paint.setTextSize(115.2f/MainActivity.bfo.inSampleSize);
						canvas.drawText(loading_text, 0, paint.getTextSize()*(2.48f), paint);
						canvas.restore();//CANVAS_SAVE1b
						
						canvas.save();//CANVAS_SAVE1c
						canvas.scale(scale, scale);
						canvas.translate(Params.BASE_HEIGHT*canvas.getWidth()/canvas.getHeight()/MainActivity.bfo.inSampleSize/2.0f, Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize/2.0f);
						
						// Two passes over the first three missions whose "mission_" preference is
						// false. This pass shrinks one shared text size, starting at half the tab
						// height, until each text fits 75% of the tab width. Because the size only
						// shrinks, the widest text decides it. The second pass draws the tabs,
						// bonuses and texts at that size, one tab height apart.
						int missions_shown = 0;
						paint.setTypeface(activity.getEarthman());
						paint.setTextSize(missiontab.getHeight()/2);
						for(int i=0; i<Params.TOTAL_MISSIONS && missions_shown<3; i++){
							if(activity.getSharedPref().getBoolean("mission_"+i, false) == false){
								String txt = activity.getResources().getString(Params.MISSION_TEXT[i])
										.replace("X_X", activity.formatWithCommas(Params.MISSION_PARAMS[i]))
										.replace("Y_Y", activity.formatWithCommas(Params.MISSION_PARAMS[i]+100))+
										MissionView.getMissionAppendage(activity, i+1);
								// Fit-to-width idiom used throughout: multiply the size by
								// min(width, limit)/width. The factor is 1 when the text fits and
								// shrinks it otherwise; a text 300 wide with a limit of 150 gets
								// half the size.
								paint.setTextSize(paint.getTextSize()*Math.min(paint.measureText(txt), missiontab.getWidth()*0.75f)/paint.measureText(txt));
								missions_shown += 1;
							}
						}
						float mission_size = paint.getTextSize();
						missions_shown = 0;
						for(int i=0; i<Params.TOTAL_MISSIONS && missions_shown<3; i++){
							if(activity.getSharedPref().getBoolean("mission_"+i, false) == false){
								canvas.drawBitmap(missiontab, -missiontab.getWidth()/2, 0, paint);
								canvas.drawBitmap(missioncrystal, missiontab.getWidth()/2-missioncrystal.getWidth(), 0, paint);
						
								String txt = activity.getResources().getString(Params.MISSION_TEXT[i])
										.replace("X_X", activity.formatWithCommas(Params.MISSION_PARAMS[i]))
										.replace("Y_Y", activity.formatWithCommas(Params.MISSION_PARAMS[i]+100))+
										MissionView.getMissionAppendage(activity, i+1);
						
						
								paint.setTypeface(activity.getPiekos());
								paint.setTextAlign(Align.CENTER);
								paint.setTextSize(missiontab.getHeight()*0.6f);
								// The bonus number is centred on the crystal at the tab's right
								// end. An offset of 0.28 of the text size lowers the baseline
								// toward the tab's middle.
								canvas.drawText(""+Params.MISSION_BONUS[i], missiontab.getWidth()/2-missioncrystal.getWidth()/2, missiontab.getHeight()/2+paint.getTextSize()*0.28f, paint);
				       	
								paint.setTypeface(activity.getEarthman());
								paint.setTextSize(mission_size);
								canvas.drawText(txt, -missiontab.getWidth()*0.05f, missiontab.getHeight()/2+paint.getTextSize()*0.24f, paint);
						
								canvas.translate(0, missiontab.getHeight());
								missions_shown += 1;
							}
						}
						canvas.restore();//CANVAS_SAVE1c
					}
					this.postInvalidateDelayed(50);
					return;
				}
				else{
					paint.setColor(Color.WHITE);
					canvas.drawPaint(paint);				
				}
			}
			canvas.restore();//CANVAS_SAVE1
			
			// A white wipe over the scene during a background change. The four cases cover
			// entering and leaving a change zone, both before and within the repeating area. prog
			// is (1 - remaining/TRANISITION_ANIMATION_DISTANCE)^2, and the rectangle spans from
			// (1-prog)*0.15W to (0.2+0.85*prog)*W. That is a thin strip at prog 0 and wider than
			// the screen at prog 1; halfway through the distance, prog is 0.25. The hero is drawn
			// again over the white.
			if(model.getBackgroundType()==0){
				float cone_size = 0.05f;
				if(model.getDistance()<Params.BACKGROUND_TRANSITION_DISTANCES[Params.BACKGROUND_TRANSITION_DISTANCES.length-1] &&
						model.getDistance()>Params.BACKGROUND_TRANSITION_DISTANCES[model.getCurrentBackground()-1]-Params.TRANISITION_ANIMATION_DISTANCE){//overlay trans
					paint.setColor(Color.WHITE);
					float prog = (float)Math.pow(1.0f-(Params.BACKGROUND_TRANSITION_DISTANCES[model.getCurrentBackground()-1]-model.getDistanceFractional())/Params.TRANISITION_ANIMATION_DISTANCE, 2);
					canvas.drawRect(new RectF((1.0f-prog)*(0.2f-cone_size)*canvas.getWidth(), 0,
							(0.2f+(0.8f+cone_size)*prog)*canvas.getWidth(), canvas.getHeight()), paint);
					scene.drawHero(canvas, paint, time, true);
				}
				else if(model.getDistance()<Params.BACKGROUND_TRANSITION_DISTANCES[Params.BACKGROUND_TRANSITION_DISTANCES.length-1] &&
						model.getDistanceFractional()>Params.TRANISITION_ANIMATION_DISTANCE && model.getCurrentBackground()!=1 &&
						model.getDistanceFractional()<Params.BACKGROUND_TRANSITION_DISTANCES[model.getCurrentBackground()-2]+Params.TRANISITION_ANIMATION_DISTANCE){//reverse overlay
					paint.setColor(Color.WHITE);
					float prog = (float)Math.pow(1.0f-(-(float)Params.BACKGROUND_TRANSITION_DISTANCES[model.getCurrentBackground()-2]+model.getDistanceFractional())/Params.TRANISITION_ANIMATION_DISTANCE, 2);
					canvas.drawRect(new RectF((1.0f-prog)*(0.2f-cone_size)*canvas.getWidth(), 0,
							(0.2f+(0.8f+cone_size)*prog)*canvas.getWidth(), canvas.getHeight()), paint);
					scene.drawHero(canvas, paint, time, true);
				}
				else if(model.getDistance()>=Params.BACKGROUND_TRANSITION_DISTANCES[Params.BACKGROUND_TRANSITION_DISTANCES.length-1] &&
						((model.getDistance()-Params.BACKGROUND_TRANSITION_DISTANCES[Params.BACKGROUND_TRANSITION_DISTANCES.length-1]+Params.TRANISITION_ANIMATION_DISTANCE
									)/Params.BACKGROUND_REPEAT_DISTANCE)%Params.BACKGROUND_TRANSITION_DISTANCES.length
										!= model.getCurrentBackground()-1){//trans within repeated area
					paint.setColor(Color.WHITE);
					// reps counts the repeat blocks already passed plus one, so the target is the
					// end of the current block.
					int reps = (model.getDistance()-Params.BACKGROUND_TRANSITION_DISTANCES[Params.BACKGROUND_TRANSITION_DISTANCES.length-1])/Params.BACKGROUND_REPEAT_DISTANCE+1;
					float prog = (float)Math.pow(1.0f-(Params.BACKGROUND_TRANSITION_DISTANCES[Params.BACKGROUND_TRANSITION_DISTANCES.length-1]+Params.BACKGROUND_REPEAT_DISTANCE*reps-model.getDistanceFractional())/Params.TRANISITION_ANIMATION_DISTANCE, 2);
					canvas.drawRect(new RectF((1.0f-prog)*(0.2f-cone_size)*canvas.getWidth(), 0,
							(0.2f+(0.8f+cone_size)*prog)*canvas.getWidth(), canvas.getHeight()), paint);
					scene.drawHero(canvas, paint, time, true);
				}
				else if(model.getDistance()>=Params.BACKGROUND_TRANSITION_DISTANCES[Params.BACKGROUND_TRANSITION_DISTANCES.length-1] &&
						((model.getDistance()-Params.BACKGROUND_TRANSITION_DISTANCES[Params.BACKGROUND_TRANSITION_DISTANCES.length-1]-Params.TRANISITION_ANIMATION_DISTANCE
									+Params.BACKGROUND_TRANSITION_DISTANCES.length*Params.BACKGROUND_REPEAT_DISTANCE
									)/Params.BACKGROUND_REPEAT_DISTANCE)%Params.BACKGROUND_TRANSITION_DISTANCES.length
										!= model.getCurrentBackground()-1){//reverse trans within repeated area
					paint.setColor(Color.WHITE);
					int reps = (model.getDistance()-Params.BACKGROUND_TRANSITION_DISTANCES[Params.BACKGROUND_TRANSITION_DISTANCES.length-1])/Params.BACKGROUND_REPEAT_DISTANCE;
					float prog = (float)Math.pow(1.0f-(-Params.BACKGROUND_TRANSITION_DISTANCES[Params.BACKGROUND_TRANSITION_DISTANCES.length-1]+model.getDistanceFractional()-Params.BACKGROUND_REPEAT_DISTANCE*reps)/Params.TRANISITION_ANIMATION_DISTANCE, 2);
					canvas.drawRect(new RectF((1.0f-prog)*(0.2f-cone_size)*canvas.getWidth(), 0,
							(0.2f+(0.8f+cone_size)*prog)*canvas.getWidth(), canvas.getHeight()), paint);
					scene.drawHero(canvas, paint, time, true);
				}
			}
			
			canvas.save();//CANVAS_SAVE2
			canvas.scale(scale, scale);
			
			// A button counts as pressed if any touch slot holds it.
			boolean omnitap = false;
			for(boolean b : omnitrix_tapped) if(b == true) omnitap = true;
			boolean pausetap = false;
			for(boolean b : pause_tapped) if(b == true) pausetap = true;
			
			if(pausetap){
				paint.setColorFilter(Params.filter_dark);
			}
			pause.render(canvas, paint, time);
			if(pausetap){
				paint.setColorFilter(null);
			}
			
			// Six life units are laid out from an offset on the bar, each 83/81 of the bitmap
			// width apart. Units at or above the current life count are darkened.
			if(health.render(canvas, paint, time)){
				Bitmap hbmp = activity.getAssetLoader().get(R.drawable.gameplay_lifeunit_full);
				canvas.save();//CANVAS_SAVE3
				canvas.translate(health.getX(time)-health.getWidth()*0.057f,
						health.getY(time)-health.getHeight()*0.207f);
				for(int i=0; i<6; i++){
					if(i>=model.getLives()){
						paint.setColorFilter(Params.filter_dark);
					}
					if(hbmp != null)
						canvas.drawBitmap(hbmp, -hbmp.getWidth()/2, -hbmp.getHeight()/2, paint);
					paint.setColorFilter(null);

					if(hbmp != null)
						canvas.translate(hbmp.getWidth()*83/81, 0);
				}
				canvas.restore();//CANVAS_SAVE3
			}
			
			if(distance.render(canvas, paint, time)){
				canvas.save();//CANVAS_SAVE4
				canvas.translate(distance.getX(time)+distance.getWidth()*0.38f,
						distance.getY(time)-distance.getHeight()*0.1f);
				// Longer distances get a smaller digit scale, in five steps from 0.8 down to 0.43.
				if(model.getDistance()<1000) canvas.scale(0.8f, 0.8f);
				else if(model.getDistance()<10000) canvas.scale(0.67f, 0.67f);
				else if(model.getDistance()<100000) canvas.scale(0.55f, 0.55f);
				else if(model.getDistance()<1000000) canvas.scale(0.47f, 0.47f);
				else canvas.scale(0.43f, 0.43f);
				
				// Digits are drawn right to left from the anchor, each one moving left by its own
				// width. A comma goes before the thousands, millions and billions digits, so 12345
				// draws 5, 4, 3, comma, 2, 1 and reads 12,345. The i==1 clause still draws a
				// single 0 for zero.
				for(int i=1; i<=model.getDistance() || i==1; i*=10){
					Bitmap num = activity.getAssetLoader().get(Params.NUMBERS[(model.getDistance()/i)%10]);
					if(i==1000 || i==1000000 || i==1000000000){
						Bitmap comma = activity.getAssetLoader().get(R.drawable.comma);
						if(comma != null){
							canvas.translate(-comma.getWidth(), 0);
							canvas.drawBitmap(comma, 0, -comma.getHeight()/2, paint);
						}
					}
					if(num != null){
						canvas.translate(-num.getWidth(), 0);
						canvas.drawBitmap(num, 0, -num.getHeight()/2, paint);
					}
				}
				canvas.restore();//CANVAS_SAVE4
			}
			
			// While getCoinsTime(time) is below 500, the matrix adds (1-tparam) of alpha to each
			// color channel. tparam 0 turns opaque pixels white and tparam 1 leaves them
			// unchanged. The counter is also scaled by COINS_CTR_MAX_SCALE minus tparam.
			if(model.getCoinsTime(time)<500.0f){
				float tparam = (model.getCoinsTime(time)/Params.COINS_CTR_GLOW_TIME)/1000.0f;
				paint.setColorFilter(new ColorMatrixColorFilter(new float[]{
	                tparam, 0, 0, 1.0f-tparam, 0,
	                0, tparam, 0, 1.0f-tparam, 0,
	                0, 0, tparam, 1.0f-tparam, 0,
	                0, 0, 0, 1, 0
	           }));
			}
			
			if(coins.render(canvas, paint, time)){
				canvas.save();//CANVAS_SAVE5
				canvas.translate(coins.getX(time)+coins.getWidth()*0.38f,
						coins.getY(time)-coins.getHeight()*0.1f);
				if(model.getCoinTotal()<1000) canvas.scale(0.8f, 0.8f);
				else if(model.getCoinTotal()<10000) canvas.scale(0.55f, 0.55f);
				else canvas.scale(0.42f, 0.42f);
				
				if(model.getCoinsTime(time)<500.0f){
					canvas.scale(
							Params.COINS_CTR_MAX_SCALE-(model.getCoinsTime(time)/Params.COINS_CTR_GLOW_TIME)/1000.0f,
							Params.COINS_CTR_MAX_SCALE-(model.getCoinsTime(time)/Params.COINS_CTR_GLOW_TIME)/1000.0f);
				}
				
				for(int i=1; i<=model.getCoinTotal() || i==1; i*=10){
					Bitmap num = activity.getAssetLoader().get(Params.NUMBERS[(model.getCoinTotal()/i)%10]);
					if(i==1000 || i==1000000 || i==1000000000){
						Bitmap comma = activity.getAssetLoader().get(R.drawable.comma);
						if(comma != null){
							canvas.translate(-comma.getWidth(), 0);
							canvas.drawBitmap(comma, 0, -comma.getHeight()/2, paint);
						}
					}
					if(num != null){
						canvas.translate(-num.getWidth(), 0);
						canvas.drawBitmap(num, 0, -num.getHeight()/2, paint);
					}
				}
				canvas.restore();//CANVAS_SAVE5
			}
			
			// Clears the coin glow so it does not carry over to the omnitrix.
			paint.setColorFilter(null);
			
			renderOmnitrix(canvas, paint, omnitap);
			float factor = 0;
			// Whenever the omnitrix is not ready, the wheel closes. The first such frame marks
			// omnitrix_closing and its time, and the wheel is unloaded more than 100 units later.
			// The alien choice is cleared only once the omnitrix is neither active nor ready.
			if(factor>1 && !omnitrix_open || !model.omnitrixReady()){//close omnitrix
				if(!omnitrix_closing){
					omnitrix_closing = true;
					omnitrix_open_time = time;
				}
				else if(time-omnitrix_open_time>100.0f){
					unloadOmnitrix();
				}
				if(!model.omnitrixActive() && !model.omnitrixReady()) revertToBen();
			}
			else{//open omnitrix
				// Otherwise a wheel is created once, while the omnitrix is neither active nor
				// activating, and the closing flag is cleared.
				if(wheel == null && !model.omnitrixActive() && !model.isActivating(time)){
					loadOmnitrix(canvas, scale);
					omnitrix_closing = false;
				}
			}
			
			//slowmo
			if(!model.isActivating(time)){
				// With the wheel open and not closing, from 100 units after opening the speed is
				// ALIEN_SELECTION_SPEED_FACTOR plus a ramp, (elapsed/0.05-5000)/2000. The ramp is
				// 0 until 250 units, gives 0.5 at 300, and reaches its cap of 0.95 at 345. In
				// every other case where the model is not activating, the speed returns to 1.
				if((time-omnitrix_open_time)/0.1f/1000.0f >= 1 && wheel != null && !omnitrix_closing){
					model.setSimSpeed(Params.ALIEN_SELECTION_SPEED_FACTOR+Math.max(0, Math.min(0.95f, ((time-omnitrix_open_time)/0.05f-5000f)/2000f)));
				}
				else model.setSimSpeed(1.0f);
			}
			
			activity.getTutorialIndex();
			if(omnitrix_closing && !model.omnitrixReady() && model.omnitrixActive()){
			}
			
			if(omnitap){
				paint.setColorFilter(Params.filter_dark);
			}

			if(gadgets!=null){
				paint.setColor(Color.WHITE);
				for(int i=0; i<gadgets.length; i++){
					paint.setTypeface(activity.getEarthman());
					paint.setTextAlign(Align.CENTER);
					if(gadgets[i] != null){
						if(focus == gadgets[i]){
							paint.setColorFilter(Params.filter_dark);
						}
						gadgets[i].render(canvas, paint, time);
						canvas.save();
						// The count label "x" plus the owned amount sits under each button, fitted
						// to 150/1536 of the base height. It is squashed vertically during the
						// first 200 ms of the button's animation.
						float height = Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize;
						String txt = "x"+activity.getSharedPref().getInt("gadgets_"+i, 0);
						paint.setTextSize(100.0f*height/1536.0f);
						paint.setTextSize(paint.getTextSize()*Math.min(paint.measureText(txt), 150.0f*height/1536.0f)/paint.measureText(txt));
						canvas.translate(gadgets[i].getX(time), gadgets[i].getY(time));
						canvas.scale(1.0f, Math.min(1, Math.max(0, gadgets[i].getElapsed(time)/200.0f)));
						canvas.drawText(txt, 0, gadgets[i].getHeight()*0.44f, paint);
						canvas.restore();
						if(focus == gadgets[i]){
							paint.setColorFilter(null);
						}
					}
				}
			}
			// First-run prompts appear at distance or charge thresholds, each until its
			// "tutorial_" preference is set. Later runs only offer index 32, between positions 500
			// and 1500, when at least one "gadgets_2" item is owned and model.isPrototruk() is
			// false.
			if(first_run){
				if(model.getDistance() >= 5 && model.isOnGround() && !activity.getSharedPref().getBoolean("tutorial_1", false)){
					activity.loadDialog(1, Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize*canvas.getWidth()/canvas.getHeight(),
							Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize, paint);
				}
				if(model.getDistance() >= 20 && !activity.getSharedPref().getBoolean("tutorial_7", false)){
					activity.loadDialog(7, Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize*canvas.getWidth()/canvas.getHeight(),
							Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize, paint);
				}
				if(model.getDistance() >= 80 && !activity.getSharedPref().getBoolean("tutorial_5", false)){
					activity.loadDialog(5, Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize*canvas.getWidth()/canvas.getHeight(),
							Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize, paint);
				}
				if(model.getDistance() >= 60 && !activity.getSharedPref().getBoolean("tutorial_13", false)){
					activity.loadDialog(13, Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize*canvas.getWidth()/canvas.getHeight(),
							Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize, paint);
				}
				if(model.getDistance() >= 40 && !activity.getSharedPref().getBoolean("tutorial_14", false)){
					activity.loadDialog(14, Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize*canvas.getWidth()/canvas.getHeight(),
							Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize, paint);
				}
				if(display_charge >= 1.0f-0.0001f && !activity.getSharedPref().getBoolean("tutorial_8", false)){
					activity.loadDialog(8, Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize*canvas.getWidth()/canvas.getHeight(),
							Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize, paint);
				}
				if(model.omnitrixActive() && model.getOmnitrixCharge() < 1.0f-0.0001f && !activity.getSharedPref().getBoolean("tutorial_11", false)){
					activity.loadDialog(11, Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize*canvas.getWidth()/canvas.getHeight(),
							Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize, paint);
				}
			}
			else{
				if(model.getPosition() <= 1500.0f && model.getPosition() >= 500.0f &&
						!model.isPrototruk() && !activity.getSharedPref().getBoolean("tutorial_32", false) && activity.getSharedPref().getInt("gadgets_2", 0)>0){
					activity.loadDialog(32, Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize*canvas.getWidth()/canvas.getHeight(),
							Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize, paint);
				}
			}
			// The index 16 prompt is checked on every run, not only the first.
			if(model.needsContinue() && !activity.getSharedPref().getBoolean("tutorial_16", false)){
				activity.loadDialog(16, Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize*canvas.getWidth()/canvas.getHeight(),
						Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize, paint);
			}
			
			// For these tutorial indices the screen is dimmed and the element the prompt points at
			// is drawn again above the dim. For index 32 that is gadget 2. Otherwise it is the
			// omnitrix, with alpha on a one-second triangle wave: 255 at whole seconds and 0 at
			// the half.
			if(activity.getTutorialIndex() == 8 || activity.getTutorialIndex() == 9 || activity.getTutorialIndex() == 10 ||
					activity.getTutorialIndex() == 12 || activity.getTutorialIndex() == 32){
				paint.setColor(Color.argb(128, 0, 0, 0));
				canvas.drawPaint(paint);
				paint.setColor(Color.WHITE);
				if(activity.getTutorialIndex() == 32){
					paint.setTypeface(activity.getEarthman());
					paint.setTextAlign(Align.CENTER);
					if(gadgets[2] != null){
						if(focus == gadgets[2]){
							paint.setColorFilter(Params.filter_dark);
						}
						gadgets[2].render(canvas, paint, time);
						canvas.save();
						float height = Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize;
						String txt = "x"+activity.getSharedPref().getInt("gadgets_2", 0);
						paint.setTextSize(100.0f*height/1536.0f);
						paint.setTextSize(paint.getTextSize()*Math.min(paint.measureText(txt), 150.0f*height/1536.0f)/paint.measureText(txt));
						canvas.translate(gadgets[2].getX(time), gadgets[2].getY(time));
						canvas.scale(1.0f, Math.min(1, Math.max(0, gadgets[2].getElapsed(time)/200.0f)));
						canvas.drawText(txt, 0, gadgets[2].getHeight()*0.44f, paint);
						canvas.restore();
						if(focus == gadgets[2]){
							paint.setColorFilter(null);
						}
					}
				}
				else{
					paint.setAlpha((int)(255L*Math.abs(500L-System.currentTimeMillis()%1000L)/500L));
					renderOmnitrix(canvas, paint, omnitap);
					paint.setAlpha(255);
				}
			}
			// drawDialog reports whether a dialog is on screen. While one is, the model is kept
			// paused, unless back has overridden it or the index is 16, whose dialog is drawn
			// again over the menu at the end of the frame.
			tutorial_shown = activity.drawDialog(canvas, paint);
			if(tutorial_shown && activity.getTutorialIndex() != 16 && !back_override){
				model.pause();
			}
			else if(model.isPaused() && model.hasStarted()){
				// The menu is laid out in base units; width and height are the canvas size divided
				// by scale.
				float aspect = (float)canvas.getWidth()/canvas.getHeight();
				float width = Params.BASE_HEIGHT*aspect/MainActivity.bfo.inSampleSize;
				float height = Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize;
				
				paint.setColor(Color.argb(128, 0, 0, 0));
				canvas.drawPaint(paint);
				paint.setColor(Color.WHITE);
				// The menu is built once per pause. scdown is 0 at aspect 1.7777778 and 1 at
				// 1.3333334, so buttons shrink by up to 12% on narrower screens. The continue
				// offer is built when the model needs a continue and back has not overridden it.
				// Otherwise the pause menu is built, and once "tutorial_28" is set an extra
				// activity call is made with "pause".
				if(!pause_loaded){
					pause_time = System.currentTimeMillis();
					float scdown = ((1.7777778f-aspect)/(1.7777778f-1.3333334f));
					is_continue = model.needsContinue() && !back_override;
					if(is_continue){
						for(int r : resources_continue)
							activity.getAssetLoader().load(r, 1);
						on_continue = true;
							to_play = new AnimatedElement(activity.getAssetLoader(), R.drawable.button_414_continue_yes,
									0.5f-0.19791667f/aspect, 0.7519531f, canvas.getWidth()/scale, canvas.getHeight()/scale, Animation.SCALE_UP, 200L);
						to_restart = new AnimatedElement(activity.getAssetLoader(), R.drawable.button_414_continue_no,
								0.5f+0.19791667f/aspect, 0.7519531f, canvas.getWidth()/scale, canvas.getHeight()/scale, Animation.SCALE_UP, 200L);
						for(AnimatedElement ae : new AnimatedElement[]{to_play, to_restart}){
							ae.setScale(1.0f-0.12f*scdown);
							aelist.add(ae);
						}
					}
					else{
						if(activity.getSharedPref().getBoolean("tutorial_28", false))
							activity.startPlayhaven("pause");
						for(int r : pause_resources)
							activity.getAssetLoader().load(r, 1);
						to_play = new AnimatedElement(activity.getAssetLoader(), R.drawable.buttons_414_play,
								0.5f, 0.7519531f, canvas.getWidth()/scale, canvas.getHeight()/scale, Animation.SCALE_UP, 200L);
						to_restart = new AnimatedElement(activity.getAssetLoader(), R.drawable.button_414_retry,
								0.5f+0.30143228f/aspect, 0.7519531f, canvas.getWidth()/scale, canvas.getHeight()/scale, Animation.SCALE_UP, 200L);
						to_menu = new AnimatedElement(activity.getAssetLoader(), R.drawable.button_414_mainmenu,
								0.5f-0.30143228f/aspect, 0.7519531f, canvas.getWidth()/scale, canvas.getHeight()/scale, Animation.SCALE_UP, 200L);
						sound = new AnimatedElement(activity.getAssetLoader(), R.drawable.soundmusic_sliderbase,
								0.5f+0.068359375f/aspect, 0.41861978f, canvas.getWidth()/scale, canvas.getHeight()/scale, Animation.NONE, 200L);
						music = new AnimatedElement(activity.getAssetLoader(), R.drawable.soundmusic_sliderbase,
								0.5f+0.068359375f/aspect, 0.55403644f, canvas.getWidth()/scale, canvas.getHeight()/scale, Animation.NONE, 200L);
						for(AnimatedElement ae : new AnimatedElement[]{to_play, to_restart, to_menu, sound, music} ){
							ae.setScale(1.0f-0.12f*scdown);
							aelist.add(ae);
						}

					}
					pause_loaded = true;
				}
				// While the menu bitmaps are still loading, pause_time keeps moving forward, so
				// the opening animation only starts once they are ready. Until then the frame is
				// retried in 50 ms and the rest is skipped.
				if(!activity.getAssetLoader().isCurrent() && (!is_quit && !is_restart)){
					pause_time = System.currentTimeMillis();
					this.postInvalidateDelayed(50);
					return;
				}
				// ptime drives the whole menu. From 0 to 200 ms the top pattern slides in and the
				// panel unfolds. After closeScreen, from close_time+200 the panel folds over 200
				// ms while the pattern slides back up, and everything is released after
				// close_time+500.
				long ptime = System.currentTimeMillis()-pause_time;
				Bitmap topbmp = activity.getAssetLoader().get(R.drawable.opening_toppattern);
				canvas.save();//CANVAS_TOP1
				if(close_page && ptime>close_time+200L){
					canvas.translate(0, -(height/4.0f)*(ptime-close_time-200L)/200.0f);
				}
				else if(ptime<200L){
					canvas.translate(0, -(height/4.0f)*(200L-ptime)/200.0f);
				}
				canvas.drawBitmap(topbmp, width-topbmp.getWidth(), 0, paint);
				canvas.restore();//CANVAS_TOP1
				
				Bitmap menu = activity.getAssetLoader().get(R.drawable.continue_canvas);
				
				canvas.save();//CANVAS_SAVE6
				canvas.translate(width/2.0f, (0.5440f)*height);
				if(close_page && ptime>close_time+200L){
					canvas.scale(1.0f, Math.max(close_time+400L-ptime, 0)/200.0f);
				}
				else if(ptime<200L){
					canvas.scale(1.0f, (ptime)/200.0f);
				}
				canvas.drawBitmap(menu, -menu.getWidth()/2, -menu.getHeight()/2, paint);
				
				if(is_continue){
					Bitmap timebar_empty = activity.getAssetLoader().get(R.drawable.continue_timebar_empty);
					Bitmap timebar_full = activity.getAssetLoader().get(R.drawable.continue_timebar_full);
					Bitmap icon_r = activity.getAssetLoader().get(R.drawable.continue_screen_revive);
	            	
					// The time bar fills from the left by getContinueProgress; 0.5 draws the left
					// half of the full bar.
					float c_prog = model.getContinueProgress();
					canvas.drawBitmap(timebar_empty, -timebar_empty.getWidth()/2, 21.0f*height/1536.0f, paint);
					canvas.drawBitmap(timebar_full, new Rect(0, 0, (int)(timebar_full.getWidth()*c_prog), timebar_full.getHeight()),
						new RectF(-timebar_full.getWidth()/2, 21.0f*height/1536.0f,
								-timebar_full.getWidth()/2+timebar_full.getWidth()*c_prog, 21.0f*height/1536.0f+timebar_full.getHeight()), paint);
	     
					String c_text = activity.getResources().getString(R.string.continue_text);
					paint.setTypeface(activity.getPiekos());
					paint.setTextAlign(Align.CENTER);
					paint.setTextSize(128.0f*height/1536.0f);
					paint.setTextSize(paint.getTextSize()*Math.min(paint.measureText(c_text), 800.0f*height/1536.0f)/paint.measureText(c_text));
					canvas.drawText(c_text, 0, -timebar_empty.getHeight()*0.3f, paint);
	            	
					canvas.save();//CANVAS_SAVE7
					paint.setTypeface(activity.getPiekos());
					paint.setTextAlign(Align.LEFT);
					canvas.translate(-menu.getWidth()/2+188.0f*width/1536.0f,
						-menu.getHeight()/2+52.0f*height/1536.0f);
					canvas.drawBitmap(icon_r, -icon_r.getWidth(), 0, paint);
					paint.setTextSize(160.0f*height/1536.0f);
					String c_count = "x "+model.countContinues();
					paint.setTextSize(paint.getTextSize()*Math.min(paint.measureText(c_count), 400.0f*height/1536.0f)/paint.measureText(c_count));
					canvas.drawText(c_count, 5.0f*height/1536.0f, icon_r.getHeight()/2+paint.getTextSize()*0.28f, paint);
					canvas.restore();//CANVAS_SAVE7
				}
				else{
					Bitmap icon_s = activity.getAssetLoader().get(R.drawable.icon_sound);
					Bitmap icon_m = activity.getAssetLoader().get(R.drawable.icon_music);
					
					canvas.drawBitmap(icon_s, -0.23632812f*height-icon_s.getWidth()/2, -0.12538025f*height-icon_s.getHeight()/2, paint);
					canvas.drawBitmap(icon_m, -0.23632812f*height-icon_m.getWidth()/2, -0.00038021803f*height-icon_m.getHeight()/2, paint);
				}
				canvas.restore();//CANVAS_SAVE6
				
				paint.setColor(Color.WHITE);
				for(AnimatedElement ae : aelist){
					// The pressed element is drawn darkened for this frame only.
					if(ae == focus || (activity.getTutorialIndex() == 16 && ae == to_restart)){
						ae.setFilter(Params.filter_dark);
					}
					ae.render(canvas, paint, ptime);
					if(ae == focus) ae.setFilter(null);
				}
				// Each slider knob sits at the base's left edge when its setting is on, and shifts
				// right by its own width when off. Both knobs appear once the sound element's
				// animation has started.
				if(!is_continue && sound.getElapsed(ptime)>0){
					Bitmap slider = activity.getAssetLoader().get(R.drawable.soundmusic_slider);
					canvas.save();
					if(!activity.getSharedPref().getBoolean("sound_on", true)){
						canvas.translate(slider.getWidth(), 0);
					}
					canvas.drawBitmap(slider, sound.getX(ptime)-sound.getWidth()/2, sound.getY(ptime)-slider.getHeight()/2, paint);
					canvas.restore();
					canvas.save();
					if(!activity.getSharedPref().getBoolean("music_on", true)){
						canvas.translate(slider.getWidth(), 0);
					}
					canvas.drawBitmap(slider, music.getX(ptime)-music.getWidth()/2, music.getY(ptime)-slider.getHeight()/2, paint);
					canvas.restore();
				}
				else if(is_continue && to_play.getElapsed(ptime)>200L){
					// The continue cost is written on the yes button once it has been shown for
					// 200 ms.
					String c_text = ""+Math.round(model.getContinueCost());
					paint.setTypeface(activity.getPiekos());
					paint.setTextAlign(Align.CENTER);
					paint.setTextSize(128.0f*height/1536.0f);
					paint.setTextSize(paint.getTextSize()*Math.min(paint.measureText(c_text), 90.0f*height/1536.0f)/paint.measureText(c_text));
					canvas.drawText(c_text, to_play.getX(ptime)+to_play.getWidth()/5, to_play.getY(ptime)+paint.getTextSize()*0.28f, paint);
				}
				String options_text = activity.getResources().getString(R.string.paused);
				if(is_continue){
					options_text = activity.getResources().getString(R.string.game_over);
				}
				paint.setTypeface(activity.getPiekos());
				paint.setTextAlign(Align.CENTER);
				paint.setTextSize((256.0f*height/1536.0f)*0.7f);
				paint.setTextSize(paint.getTextSize()*Math.min(paint.measureText(options_text), 1200.0f*height/1536.0f)/paint.measureText(options_text));
				
				canvas.save();//CANVAS_TOP2
				if(close_page && ptime>close_time+200L){
					canvas.translate(0, -(height/4.0f)*(ptime-close_time-200L)/200.0f);
				}
				else if(ptime<200L){
					canvas.translate(0, -(height/4.0f)*(200L-ptime)/200.0f);
				}
				
				canvas.drawText(options_text, (aspect-0.4231771f)*height,
						65.0f*height/1536.0f+paint.getTextSize()*0.5f, paint);
				canvas.restore();//CANVAS_TOP2
				
				// On and Off labels flank each slider after 500 ms and disappear when the fold
				// begins. The size is shrunk to fit On within 140/1536 of the height, then shrunk
				// again from there for Off, so one size fits both.
				if(!is_continue && ptime>500L && (!close_page || ptime<close_time+200L)){
					String on_text = activity.getResources().getString(R.string.On);
					String off_text = activity.getResources().getString(R.string.Off);
					
					paint.setTypeface(activity.getEarthman());
					paint.setTextSize(180.0f*height/1536.0f);
					paint.setTextSize(paint.getTextSize()*Math.min(paint.measureText(on_text), 140.0f*height/1536.0f)/paint.measureText(on_text));
					paint.setTextSize(paint.getTextSize()*Math.min(paint.measureText(off_text), 140.0f*height/1536.0f)/paint.measureText(off_text));
			    	
					canvas.save();//CANVAS_SAVE8
					paint.setTextAlign(Align.RIGHT);
					canvas.drawText(on_text, sound.getX(ptime)-sound.getWidth()/2, sound.getY(ptime)+paint.getTextSize()*0.28f, paint);
					canvas.drawText(on_text, music.getX(ptime)-music.getWidth()/2, music.getY(ptime)+paint.getTextSize()*0.28f, paint);
					paint.setTextAlign(Align.LEFT);
					canvas.drawText(off_text, sound.getX(ptime)+sound.getWidth()/2, sound.getY(ptime)+paint.getTextSize()*0.28f, paint);
					canvas.drawText(off_text, music.getX(ptime)+music.getWidth()/2, music.getY(ptime)+paint.getTextSize()*0.28f, paint);
					canvas.restore();//CANVAS_SAVE8
				}
				
			    // Teardown 500 ms after closeScreen: unload the menu, then apply the outcome. On
			    // the continue screen, a chosen restart ends the game and otherwise a continue is
			    // spent. From the pause menu, the game leaves for the main menu or restarts the
			    // level, restoring SAVE2 before returning. Otherwise it resumes, except that a set
			    // back_override is cleared instead of toggling pause.
			    if(close_page && close_time+500L < ptime){
			    	aelist.clear();
			    	if(on_continue){
						for(int r : resources_continue){
							activity.getAssetLoader().unload(r);
						}
						on_continue = false;
			    	}
			    	else{
						for(int r : pause_resources){
							activity.getAssetLoader().unload(r);
						}
					}
			    	close_page = false;
			    	pause_loaded = false;

					to_play.unload();
					to_restart.unload();
					
					if(!is_continue){
						to_menu.unload();
						sound.unload();
						music.unload();
					}
					
					to_play = null;
					to_restart = null;
					to_menu = null;
					sound = null;
					music = null;
					
					if(is_continue){
						if(restart_game) model.endGame();
						else model.useContinue();
					}
					else{
						if(start_menu){
							activity.unloadDialog();
							activity.stopLevel();
							activity.openMenu();
							canvas.restore();
							return;
						}
						if(restart_game){
							activity.unloadDialog();
							activity.restartLevel();
							canvas.restore();
							return;
						}
						if(back_override) back_override = false;
						else model.togglePause();
					}
			    	
					pause_loaded = false;
			    }
			    // The confirm dialog is drawn over the menu once the asset loader reports it is
			    // current. Its title and subtitle are fitted to 70% of the panel width and unfold
			    // with the panel over the first 200 ms.
			    if((is_quit || is_restart) && activity.getAssetLoader().isCurrent()){
			    	paint.setColor(Color.argb(128, 0, 0, 0));
					canvas.drawPaint(paint);
					paint.setColor(Color.WHITE);
					
			    	for(AnimatedElement ae : quitlist){
			    		if(ae == focus){
			    			ae.setFilter(Params.filter_dark);
			    		}
			    		ae.render(canvas, paint, ptime);
			    		if(ae == focus) ae.setFilter(null);
			    	}
			    	paint.setColor(Color.WHITE);
			    	
			    	String quit;
			    	if(is_quit) quit = activity.getResources().getString(R.string.end_level);
			    	else quit = activity.getResources().getString(R.string.restart_level);
					paint.setTypeface(activity.getPiekos());
					paint.setTextAlign(Align.CENTER);
					paint.setTextSize(quitcanv.getHeight()*462.0f/743.0f*0.45f);
					paint.setTextSize(paint.getTextSize()*Math.min(paint.measureText(quit), quitcanv.getWidth()*0.7f)/paint.measureText(quit));
					
					canvas.save();
					
					canvas.translate(quitcanv.getX(ptime), quitcanv.getY(ptime));
					canvas.scale(1.0f, Math.min(1, quitcanv.getElapsed(ptime)/200.0f));
					canvas.drawText(quit, 0, paint.getTextSize()*0.28f-quitcanv.getHeight()*0.2f, paint);
					
					String sub = activity.getResources().getString(R.string.are_you_sure);
					paint.setTypeface(activity.getPiekos());
					paint.setTextAlign(Align.CENTER);
					if(is_quit) paint.setTextSize(quitcanv.getHeight()*462.0f/743.0f*0.3f);
					else paint.setTextSize(quitcanv.getHeight()*462.0f/743.0f*0.23f);
					paint.setTextSize(paint.getTextSize()*Math.min(paint.measureText(sub), quitcanv.getWidth()*0.7f)/paint.measureText(sub));
					canvas.drawText(sub, 0, paint.getTextSize()*0.28f+quitcanv.getHeight()*0.1f, paint);
					
					canvas.restore();
			    }
			}
			
			// Dialog 16 is drawn a second time so it sits above the continue menu.
			if(activity.getTutorialIndex() == 16){
				activity.drawDialog(canvas, paint);
			}
			
			canvas.restore();//CANVAS_SAVE2
			// The next frame aims for 20 units after this one, counting the model time that passed
			// during this draw. If 12 units passed, the delay is 8, and it never drops below 3.
			last_time = time;
			time = model.getTime();
			this.postInvalidateDelayed(Math.max(3, 20-time+last_time));
			indraw = false;
			if(isdestroy){
				destroy();
			}
		}
	}
	
	/**
	 * Touches are ignored until the scene has loaded and the HUD exists. A press picks one target
	 * in priority order: the tutorial dialog, the paused menu or confirm dialog, the pause button,
	 * a swipe on the omnitrix for heroes 1 and 4, the omnitrix, and otherwise gadgets and a jump.
	 * Release acts on what was pressed, and a move drops a press that slides off its target.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(isdestroy || !loaded || !initialized) return false;
		
		// index starts as the action's pointer index and is then reused as the slot. The slot
		// already holding this pointer id is found first; otherwise the first slot set to -1 is
		// claimed. If neither exists, the pointer index itself is used as the slot. Action indices
		// of 2 or more fall through and return false.
		int index = MotionEventCompat.getActionIndex(event);
		int ptr = event.getPointerId(index);
		boolean found = false;
		
		if(index < MAX_TOUCHES){
			float x = MotionEventCompat.getX(event, index);
			float y = MotionEventCompat.getY(event, index);
	
			for(int i=0; i<touch_ptr.length; i++){
				if(touch_ptr[i] == ptr){
					index = i;
					found = true;
					break;
				}
			}
			if(!found){
				for(int i=0; i<touch_ptr.length; i++){
					if(touch_ptr[i] == -1){
						index = i;
						touch_ptr[i] = ptr;
						break;
					}
				}
			}
			
			switch(MotionEventCompat.getActionMasked(event)){
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					swipe_active[index] = false;
					// While a dialog is shown and not overridden, presses go to it and never reach
					// the game. Indices 1, 3 and 4 dismiss it and jump, and 9 accepts only a press
					// on a ready omnitrix. Index 12 swipes on the omnitrix, 16 and 32 arm the
					// highlighted button, and any other index presses the dialog's own buttons.
					if(tutorial_shown && !back_override){
						if(activity.getTutorialIndex() == 1 || activity.getTutorialIndex() == 3 || activity.getTutorialIndex() == 4){
							if(activity.getTutorialIndex() == 1) RGAManager.sendEvent(new RGAEvent("FTUE", "Tap_Hold"));
							else if(activity.getTutorialIndex() == 4) RGAManager.sendEvent(new RGAEvent("FTUE", "DoubleJump"));
							activity.unloadDialog();
							model.jump();
							jump_index = index;
						}
						else if (activity.getTutorialIndex() == 9){//open omnitrix
							if(model.omnitrixReady() && omnitrix.isLoaded() && omnitrix.inRange(x/scale, y/scale)){
								omnitrix_tapped[index] = true;
								activity.pressDialogButton();
								activity.releaseDialogButton();
								// Opens the wheel: the press position is stored and alien 1 is
								// chosen straight away, so the release can activate it.
								if(!omnitrix_open && on_alien==-1){
									omnitrix_open = false;
									omnitrix_open_time = model.getTime();
									on_alien = 0;
									mousex[index] = x;
									mousey[index] = y;
									activity.getSounds().playEffect(R.raw.choosealienstart);
									loadHead(1);
								}
							}
						}
						else if (activity.getTutorialIndex() == 12){//swipe
							if(omnitrix.inRange(x/scale, y/scale)){
								activity.unloadDialog();
								model.swipe();
								RGAManager.sendEvent(new RGAEvent("FTUE", "Smash"));
							}
						}
						else if(activity.getTutorialIndex() == 16){
							if(to_play != null && to_play.inRange(x/scale, y/scale))
								focus = to_play;
						}
						else if(activity.getTutorialIndex() == 32){
							if(gadgets[2] != null && gadgets[2].inRange(x/scale, y/scale))
								focus = gadgets[2];
						}
						else{
							if(activity.dialogInRange(x/scale, y/scale)) activity.pressDialogButton();
							else if(activity.cancelInRange(x/scale, y/scale)) activity.pressDialogCancel();
	
						}
						return true;
					}
					// In the paused menu, the first press with nothing focused picks the element
					// under it and plays a sound. Continue without a continue left plays the
					// no-money sound, continue or retry plays the start sound, and the sliders use
					// forcePlayEffect.
					if(model.isPaused()){
						if(!is_quit && !is_restart){
							if(focus == null && !close_page){
								focus = AnimatedElement.findCollision(aelist, x/scale, y/scale);
								if(focus == to_play && is_continue && !model.hasContinue()){
									activity.getSounds().playEffect(R.raw.nomoney);
								}
								else if(focus == to_play || focus == to_restart){
									activity.getSounds().playEffect(R.raw.startbutton);
								}
								else if(focus == sound || focus == music){
									activity.getSounds().forcePlayEffect(R.raw.standard_click);
								}
								else if(focus != null){
									activity.getSounds().playEffect(R.raw.standard_click);
								}
							}
						}
						else{
							if(focus == null){
								if(quityes.inRange(x/scale, y/scale)) focus = quityes;
								else if(quitno.inRange(x/scale, y/scale)) focus = quitno;
							}
						}
					}
					else if(pause.isLoaded() && pause.inRange(x/scale, y/scale)){
						pause_tapped[index] = true;
					}
					else if((model.getHero()==1 || model.getHero()==4) && omnitrix.inRange(x/scale, y/scale)){
						// Heroes 1 and 4 swipe at once from the omnitrix spot after "tutorial_12"
						// is set. This branch comes before the wheel branch, so these heroes never
						// open the wheel by pressing there.
						if(activity.getSharedPref().getBoolean("tutorial_12", false)){
							model.swipe();//swipe immediately
						}
					}
					else if(omnitrix.isLoaded() && omnitrix.inRange(x/scale, y/scale)){
						if(model.omnitrixReady()){
							omnitrix_tapped[index] = true;
							if(!omnitrix_open && on_alien==-1){
								omnitrix_open = false;
								omnitrix_open_time = model.getTime();
								on_alien = 0;
								mousex[index] = x;
								mousey[index] = y;
								activity.getSounds().playEffect(R.raw.choosealienstart);
								loadHead(1);
							}
						}
					}
					else{
						// A press on a gadget button focuses it and plays the activate or no-money
						// sound depending on the owned count. It still falls through and counts as
						// a jump press.
						if(gadgets!= null && (activity.getSharedPref().getBoolean("tutorial_32", false) || activity.getTutorialIndex() == 32)){
							for(int i=0; i<gadgets.length; i++){
								if(gadgets[i]!=null && gadgets[i].inRange(x/scale, y/scale)){
									focus = gadgets[i];
									if(activity.getSharedPref().getInt("gadgets_"+i, 0)>0){
										activity.getSounds().playEffect(R.raw.activate);
									}
									else{
										activity.getSounds().playEffect(R.raw.nomoney);
									}
								}
							}
						}
						swipe_time = last_time;
						mousex[index] = x;
						mousey[index] = y;
						if(model.jump())
							jump_index = index;
					}
					return true;
					
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					swipe_active[index] = false;
					
					//track which gadget to get into
					if(gadgets != null && focus != null){
						// Releasing a focused gadget asks the model to activate it. On success,
						// the other buttons animate out.
						for(int i=0; i<gadgets.length; i++){
							if(gadgets[i] == focus){
								if(activity.getTutorialIndex() == 32) activity.unloadDialog();
								if(model.activateGadget(i)){
									for(int j=0; j<gadgets.length; j++){
										if(i != j && gadgets[j] != null){
											gadgets[j].animateOut(time);
										}
									}
								}
								break;
							}
						}
					}
					
					// Index 10 finishes the wheel tutorial. With an alien chosen it transforms;
					// otherwise it presses the dialog button and closes the wheel.
					if(tutorial_shown && !back_override){
						if(activity.getTutorialIndex() == 10 && on_alien>=0){
							if (on_alien>0){
								activity.unloadDialog();
								model.activateOmnitrix(on_alien);
								omnitrix_open = false;
								unloadOmnitrix();
								RGAManager.sendEvent(new RGAEvent("FTUE", "AlienTransform"));
							}
							else{
								activity.pressDialogButton();
								activity.releaseDialogButton();
								on_alien = -1;
								omnitrix_open = false;
								unloadOmnitrix();
							}
							omnitrix_tapped[index] = false;
						}
						else if (activity.getTutorialIndex() == 16){
							if(focus == to_play){
								activity.unloadDialog();
								closeScreen();
							}
						}
						else if (activity.getTutorialIndex() == 32){
						}
						else if (activity.getTutorialIndex() == 43){
							activity.releaseDialogButton();
						}
						else{
							if (activity.getTutorialIndex() == 7) RGAManager.sendEvent(new RGAEvent("FTUE", "Smoothies"));
							else if (activity.getTutorialIndex() == 5) RGAManager.sendEvent(new RGAEvent("FTUE", "OmnitrixCharges"));
							else if (activity.getTutorialIndex() == 8) RGAManager.sendEvent(new RGAEvent("FTUE", "FullCharge"));
							activity.releaseDialogButton();
						}
					}
					else if(model.isPaused()){
						// Menu choices act on release. Confirming sets the outcome and starts the
						// close. Main menu and retry open the confirm dialog first, except retry
						// on the continue screen, which restarts directly. Each slider flips and
						// commits its preference, and music starts or stops to match.
						if(focus != null){
							if(focus == quityes){
								if(is_restart){
									restart_game = true;
								}
								else{
									start_menu = true;
								}
								unloadQuit();
								closeScreen();
							}
							else if(focus == quitno){
								unloadQuit();
							}
							else if(focus == to_menu){
								loadQuit(false);
							}
							else if(focus == to_play){
								// Pressing continue with no continue left opens dialog 43 instead
								// of closing the menu.
								if(is_continue && !model.hasContinue()){
									activity.loadDialog(43, Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize*getWidth()/getHeight(),
											Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize, activity.getPaint());
								}
								else{
									closeScreen();
								}
							}
							else if(focus == to_restart){
								if(is_continue){
									restart_game = true;									
									closeScreen();
								}
								else loadQuit(true);
							}
							else if(focus == sound){
								activity.getPrefEditor().putBoolean("sound_on", !activity.getSharedPref().getBoolean("sound_on", true));
								activity.getPrefEditor().commit();
							}
							else if(focus == music){
								activity.getPrefEditor().putBoolean("music_on", !activity.getSharedPref().getBoolean("music_on", true));
								activity.getPrefEditor().commit();
								if(activity.getSharedPref().getBoolean("music_on", true)) activity.getSounds().startMusic();
								else activity.getSounds().stopMusic();
							}
						}
					}
					else{
						// In play, a release acts only for the slot that pressed, and only while
						// the hero is alive. A pause press toggles pause, an omnitrix press
						// activates the chosen alien, and the jump slot ends the jump.
						if(pause_tapped[index] && model.isHeroAlive()){
							model.togglePause();
							pause_tapped[index] = false;
						}
						else if(omnitrix_tapped[index] && model.isHeroAlive()){
							model.activateOmnitrix(on_alien);
							omnitrix_open = false;
							unloadOmnitrix();
							omnitrix_tapped[index] = false;
						}
						else if(jump_index == index && model.isHeroAlive()){
							model.endJump();
						}
					}
					
					// Every release frees its slot and clears focus.
					touch_ptr[index] = -1;
					focus = null;
					return false;
					
				case MotionEvent.ACTION_MOVE:
					// A move off a dialog button or its cancel turns them off, except at index 10.
					// In the menus, focus is dropped when the first pointer leaves the focused
					// element. In play, a pause press or a no-longer-ready omnitrix press is
					// dropped.
					if(tutorial_shown && !back_override){
						if(activity.getTutorialIndex() == 10){
						}
						else if (!activity.dialogInRange(x/scale, y/scale)) activity.offDialogButton();
						else if (!activity.cancelInRange(x/scale, y/scale)) activity.offDialogCancel();
					}
					else if(model.isPaused()){
						if(!is_quit && !is_restart){
							if(focus != null && focus != AnimatedElement.findCollision(aelist, event.getX()/scale, event.getY()/scale)){
								focus = null;
							}
						}
						else{
							if(focus == quityes && !quityes.inRange(event.getX()/scale, event.getY()/scale)){
								focus = null;
							}
							else if(focus == quitno && !quitno.inRange(event.getX()/scale, event.getY()/scale)){
								focus = null;
							}
						}
					}
					else if(pause_tapped[index] && !pause.inRange(x/scale, y/scale)){
						pause_tapped[index] = false;
					}
					else if(omnitrix_tapped[index] && !model.omnitrixReady() &&
						(!omnitrix.inRange(x/scale, y/scale) || !model.omnitrixReady())){
						omnitrix_tapped[index] = false;
					}
					else if(omnitrix_tapped[index] && wheel != null && !model.omnitrixActive() && !model.isActivating(time)){}
					else{
						if(gadgets != null && focus != null){
							if(!focus.inRange(x/scale, y/scale)){
								focus = null;
							}
						}
						else if(swipe_active[index] && omnitrix.isLoaded() && x-mousex[index]>omnitrix.getWidth()*(30.0f/300.0f)){
							// A swipe fires when the slot's swipe flag is set and the pointer has
							// moved right by more than a tenth of the omnitrix width from its
							// press point. Clearing the flag makes it fire only once.
							swipe_active[index] = false;
							model.swipe();
						}
					}

					return true;
					
				default:
					return true;
				}
		}
		
		return false;
	}
}
