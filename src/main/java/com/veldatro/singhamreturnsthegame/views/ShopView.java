/*
 * A landscape shop screen that subclasses fill in: it lays out up to six purchasable items in a
 * ring beside a black menu box with a BUY button, a BACK button and, for CrystalView only, a
 * free-tokens button, then animates them in and out. Drawing is lazy: the first landscape onDraw
 * builds the elements, later frames wait for the asset loader before showing anything, and `time`
 * counts from that moment. Touches pick a focused element on press and act on release, by
 * selecting an item, calling purchase() or closing the screen, and a running tutorial can narrow
 * which elements accept a press. Closing plays the out-animations, then reopens the shop with the
 * stored over_data.
 */
package com.veldatro.singhamreturnsthegame.views;

import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;

import com.app.pokktsdk.PokktManager;
import com.veldatro.singhamreturnsthegame.R;
import com.veldatro.singhamreturnsthegame.activities.MainActivity;
import com.veldatro.singhamreturnsthegame.animated.AnimatedElement;
import com.veldatro.singhamreturnsthegame.parameters.Params;

import java.util.LinkedList;
import java.util.List;

/**
 * Base class for the shop screens.
 * 
 * This class handles the appearance of the AnimatedElements. 
 * Extended classes give the rules to state if any item is available, and rendering and other details.
 * The player can press any of the options in ShopView, and purchase() is called when BUY is pressed. 
 * The player can also press BACK which ends the screen.
 * This class is also in charge of unloading itself.
 *
 */
public abstract class ShopView extends XView {
    
    // stores the MainActivity, starts the timer, creates the list of AnimatedElements
    // and loads the shared resources of every ShopView
    
    // Constructor
    public ShopView(MainActivity context, int[] _over_data) {
        // Only stores references and queues the shared bitmaps; the elements themselves need a
        // Canvas for their sizes, so they are built later in onDraw.
        super(context);
        activity = context;
        over_data = _over_data;
        // Provisional start; onDraw resets start_time once assets are ready, so the intro
        // animations are not consumed while loading.
        start_time = System.currentTimeMillis();
        aelist = new LinkedList<AnimatedElement>();
        // Each shared resource is requested with a second argument of 1; destroy() unloads the
        // same list.
        for (int r: resources) {
            activity.getAssetLoader().load(r, 1);
        }
        
        // Six fixed slots, one per position in the ring; loadMenu leaves a slot null when its
        // subclass reports no item.
        items = new AnimatedElement[6];
    }

    // When the MainActivity closes, things may still be partly loaded. 
    // Destroying flushes a lot of things and closes up the loose ends
    @Override
    public void destroy() {
        // Guarded so a second call does nothing; isdestroy also makes onDraw skip its body and
        // onTouchEvent ignore input from now on.
        if (!destroyed) {
            isdestroy = true;
            destroyed = true;
            // indraw is only cleared at the end of the loaded branch of onDraw, so this wait also
            // happens when the last frame did not finish that branch.
            if (indraw) {
                // if the onDraw is being executed, give it an extra 200ms to complete execution
                try { Thread.sleep(200); } catch (Exception e) { }
            }   
            // If a tutorial dialog is open when the screen goes away, its step is marked not done
            // and, depending on how far the player got, earlier flags are rewritten so that stage
            // of the tutorial is shown again next time.
            if (activity.getTutorialIndex() > 0) {
                int index = activity.getTutorialIndex();
                activity.unloadDialog();
                activity.getPrefEditor().putBoolean("tutorial_"+index, false);
                activity.getPrefEditor().commit();
                // Before step 21 is done, step 20 is cleared; after 21 but before 25, steps 23 and
                // 24 are cleared and 22 set; after 25 but before 28, step 27 is cleared and 26
                // set. Once 28 is done nothing more changes here.
                if (!activity.getSharedPref().getBoolean("tutorial_21", false)) {
                    activity.getPrefEditor().putBoolean("tutorial_20", false);                      
                    activity.getPrefEditor().commit();                      
                } else if (!activity.getSharedPref().getBoolean("tutorial_25", false)) {                    
                    activity.getPrefEditor().putBoolean("tutorial_23", false);                      
                    activity.getPrefEditor().putBoolean("tutorial_24", false);                      
                    activity.getPrefEditor().putBoolean("tutorial_22", true);                       
                    activity.getPrefEditor().commit();                      
                } else if (!activity.getSharedPref().getBoolean("tutorial_28", false)) {                    
                    activity.getPrefEditor().putBoolean("tutorial_27", false);                      
                    activity.getPrefEditor().putBoolean("tutorial_26", true);                       
                    activity.getPrefEditor().commit();                      
                }
            }               
            // as there are a lot of AnimatedElements, all of them have to be unloaded
            if (back != null) {
                for (AnimatedElement ae: aelist) {
                    ae.unload();
                }
            }
            for (int r: resources) {
                activity.getAssetLoader().unload(r);
            }
        }
    }

    // called when back button on phone is pressed. As long as we have not attemped to leave the screen 
    // 1) close the screen
    // 2) tell onDraw to open the shop menu afterwards 
    @Override
    public boolean onBack() { 
        // Repeated back presses during the closing animation are ignored so closeScreen() does not
        // restart close_time.
        if (!close_page) {
            closeScreen();
            // onDraw reads this after the closing animation and opens the shop menu with
            // over_data.
            start_menu = true;
        }
        return false;
    }
    
    
    /**
     * Load all the generic resources
     */
    public void loadResources(Canvas canvas,float scale) {
        // the AnimatedElements take time to create, so this is only called once
        loadMenu(canvas,scale,200);
    }

    /**
     * Canvas-to-layout factor computed each frame in onDraw; onTouchEvent divides raw touch
     * coordinates by it so hits are tested in the same units the elements are drawn in.
     */
    private float scale;    
    private AnimatedElement[] items;
    
    public void loadMenu(Canvas canvas,float scale,long time) {        
        // scdown is 0 at 16:9 and 1 at 4:3, linear between and beyond; for example an aspect of
        // 1.5 gives (1.778-1.5)/(1.778-1.333), about 0.62.
        float aspect = (float)canvas.getWidth()/canvas.getHeight();
        float scdown = (16.0f/9-aspect)/(16.0f/9-4.0f/3);   
        // create 6 items in a circle. These items represent what can be purchased,
        // gotten from getItem(). getItem() comes from the extended classes
        for (int i = 0; i < 6; i++) {
            // getItem is called again for the constructor argument; -1 means this slot stays
            // empty.
            if (getItem(i) != -1) {
                // Slot i sits at angle i*60 degrees around the point (0.23, 0.5): slot 0 directly
                // above it, slot 3 below, odd and even slots on both sides. The radius shrinks by
                // 17% at 4:3, the horizontal offset is divided by aspect, and each slot's
                // animation delay is 75 ms later than the previous one (75 for slot 0, 450 for
                // slot 5).
                items[i] = new AnimatedElement(activity.getAssetLoader(),getItem(i),
                    0.23f + (float)(-1*346*Math.sin(Math.PI*i/3)) / 1536 * (1 - 0.17f*scdown)/aspect,0.5f+(float)(-1*346*Math.cos(Math.PI*i/3)) / 1536 * (1 - 0.17f*scdown),
                    canvas.getWidth()/scale,canvas.getHeight()/scale,AnimatedElement.Animation.SCALE_UP,(i+1)*75);   
                // Same 1 - 0.17*scdown factor as the radius, so at 4:3 each item is drawn at 0.83
                // of its size.
                items[i].setScale(1 - 0.17f*scdown);
                aelist.add(items[i]);
            }
            else items[i] = null;
        }
        
        // creating the BUY button
        buy = new AnimatedElement(activity.getAssetLoader(), R.drawable.storemenu_button_upgrade_notext,
            0.750f, 0.5f+0.25455727646454265f*(1-0.23f*scdown),
            canvas.getWidth()/scale,canvas.getHeight()/scale,AnimatedElement.Animation.SCALE_UP,600);
        // creating the BACK button
        back = new AnimatedElement(activity.getAssetLoader(), R.drawable.opening_button_back,
                (110.0f/1024)/aspect, (932.0f/1024),
                canvas.getWidth()/scale,canvas.getHeight()/scale,AnimatedElement.Animation.SCALE_UP,600);
        // Order in aelist is the order of rendering and the list handed to collision tests: items
        // first, then back, buy and free.
        aelist.add(back);
        aelist.add(buy);
        // Exact class comparison, so only a CrystalView instance itself gets the free-tokens
        // button; for every other shop free stays null.
        if (getClass() == CrystalView.class) {
            free = new AnimatedElement(activity.getAssetLoader(), R.drawable.storemenu_button_upgrade_notext,
                0.750f, 0.5f-0.27408853247231747f*(1-0.23f*scdown),
                canvas.getWidth()/scale,canvas.getHeight()/scale,AnimatedElement.Animation.SCALE_UP,600);
            aelist.add(free);
        }
        
        // Evaluated once after building so the subclass can set the BUY state before the first
        // touch.
        isAvailable();  // check if something can be purchased
    }
    
    // This begins the ShopView closing phase. We set close_page to true, and set the close_time to the current
    // time of the XView. This is so that onDraw knows when the closing started.
    // Finally, for each item in aelist, we initiate "animateOut" so that they can slide offscreen
    public void closeScreen() {
        // close_time is in the same units as time, so onDraw measures each exit animation as time
        // - close_time.
        close_time = time;
        close_page = true;
        // Without built elements there is nothing to animate; close_page is still set so onDraw
        // and touch handling treat the screen as closing.
        if (back != null) {
            for (AnimatedElement ae: aelist) {
                // Elements already animating out, such as a BUY button hidden by the subclass,
                // keep their current animation.
                if (!ae.isAnimatingOut()) ae.animateOut(time);
            }
        }
    }
  
    /**
     * Read by destroy() to decide whether to wait for a frame in progress.
     */
    private boolean indraw = false;
    
    // ONDraw! this is called when the screen is redrawn
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        indraw = true;
        if (!isdestroy) {
            // if the player is in portrait mode, we don't draw anything. move along...
            if (getWidth() < getHeight()) {
                // Portrait frames draw nothing and request another frame straight away until the
                // view is wider than tall.
                invalidate();
            } else {
                boolean animating = false;
                Paint paint = activity.getPaint();
                canvas.save();                
                // scale the ShopView to the proper size
                scale = (float)canvas.getHeight()*MainActivity.bfo.inSampleSize  / Params.BASE_HEIGHT;
                // various measurements that needs to be reused throughout onDraw. based on the canvas size
                // so we can make the screen adjust to fit any aspect ratio
                float aspect = (float)canvas.getWidth()/canvas.getHeight();
                float width = (Params.BASE_HEIGHT*aspect)/MainActivity.bfo.inSampleSize;
                float height = Params.BASE_HEIGHT/MainActivity.bfo.inSampleSize;
                
                // 0 at an aspect ratio of 16:9 and 1 at 4:3; used to scale down elements on narrower screens
                float scdown = (16.0f/9-aspect)/(16.0f/9-4.0f/3);
                canvas.scale(scale,scale);
                
                // Elements are created on the first landscape frame, since their placement needs
                // the canvas size and scale.
                if (!initialized) {
                    loadResources(canvas,scale);
                    initialized = true;
                }
                
                // The first frame where the asset loader reports it is current restarts the clock,
                // so every time-based animation below starts from 0 at that frame.
                if (!loaded && activity.getAssetLoader().isCurrent()) {
                    loaded = true;
                    start_time = System.currentTimeMillis();
                }

                time = System.currentTimeMillis() - start_time;
                
                // Only one tutorial dialog is requested per frame: 21 until it is done, else 24
                // once 23 is done and 24 is not, else 28 once 27 is done and 28 is not.
                if (!activity.getSharedPref().getBoolean("tutorial_21", false)) {
                    activity.loadDialog(21, (Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize) * canvas.getWidth() / canvas.getHeight(), Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize, paint);
                } else if (activity.getSharedPref().getBoolean("tutorial_23", false) && !activity.getSharedPref().getBoolean("tutorial_24", false)) {
                    activity.loadDialog(24, (Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize) * canvas.getWidth() / canvas.getHeight(), Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize, paint);
                } else if (activity.getSharedPref().getBoolean("tutorial_27", false) && !activity.getSharedPref().getBoolean("tutorial_28", false)) {
                    activity.loadDialog(28, (Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize) * canvas.getWidth() / canvas.getHeight(), Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize, paint);
                }
                // draw the background
                Bitmap bg = activity.getAssetLoader().get(R.drawable.opening_background);
                Bitmap topbmp = activity.getAssetLoader().get(R.drawable.opening_toppattern);
                Bitmap bottombmp = activity.getAssetLoader().get(R.drawable.opening_bubbles);
                // The background is skipped until all three bitmaps are available; the two
                // overlays are anchored to the right edge, the bubbles also to the bottom.
                if (bg != null && topbmp != null && bottombmp != null) {
                    canvas.drawBitmap(bg, 0, 0, paint);
                    canvas.drawBitmap(topbmp, width - topbmp.getWidth(), 0, paint);
                    canvas.drawBitmap(bottombmp, width - bottombmp.getWidth(), height - bottombmp.getHeight(), paint);
                }
                
                if (loaded) {
                    // menu is a black box background
                    // base is a background for the items
                    Bitmap menu = activity.getAssetLoader().get(R.drawable.storemenu_blackmenu);
                    Bitmap base = activity.getAssetLoader().get(R.drawable.storemenu_charselectbutton_base);

                    // Paint is shared across the whole frame, so each change of filter, alpha,
                    // typeface or alignment below is reset or set again before the next use.
                    paint.setColor(Color.WHITE);     
                    
                    // this draws the base behind each item
                    for (int i = 0; i < items.length; i++) {
                        if (items[i] != null) {
                            // if this is in focus, it will be darkened
                            if (items[i] == focus) paint.setColorFilter(Params.filter_dark);
                            canvas.save();
                            canvas.translate(items[i].getX(time), items[i].getY(time));
                            canvas.scale(1 - 0.17f*scdown,1 - 0.17f*scdown);
                            // grow vertically during the first 200ms
                            canvas.scale(1,Math.max(0,Math.min(1,items[i].getElapsed(time)/200f)));
                            canvas.drawBitmap(base, -base.getWidth()/2, -base.getHeight()/2, paint);
                            canvas.restore();
                            if (items[i] == focus) paint.setColorFilter(null);
                        }
                    }
                    
                    paint.setTypeface(activity.getPiekos());                 
                    paint.setTextAlign(Paint.Align.CENTER);
                    
                    // now drawing the AnimatedElements
                    for (AnimatedElement ae: aelist) {
                        if (ae == focus) ae.setFilter(Params.filter_dark);
                        // The BUY button is drawn together with the black menu box and its label,
                        // all shifted by the same horizontal slide.
                        if (ae == buy) { // buy
                            canvas.save();
                            // slide the black menubox thing into place
                            if (close_page && time > close_time + 400) {
                                canvas.translate((time - close_time - 200) * height / 200,0);
                            } else if (time < 400) {
                                canvas.translate((400-time) * height / 200,0);
                            }
                            // scales the opening of the menubox
                            canvas.save();
                            canvas.translate(ae.getX(time),ae.getY(time));
                            canvas.scale(1 - 0.23f*scdown,1 - 0.23f*scdown);
                            
                            // The box opens vertically from 600 ms to 800 ms ((time-600)/200
                            // clamped); while closing it follows the BACK button's elapsed value
                            // over 200 instead.
                            if (time < 800) {
                                canvas.scale(1,Math.max(0,Math.min(1,(time-600)/200f)));
                            } else if (close_page) {
                                canvas.scale(1,Math.max(0,Math.min(1,back.getElapsed(time)/200f)));
                            }
                            
                            // Drawn centered horizontally with its bottom edge on the BUY
                            // position, so the box extends upward from the button.
                            canvas.drawBitmap(menu, -menu.getWidth()/2, -menu.getHeight(), paint);
                            // renderBox draws the content of the box, specific to each ShopView
                            renderBox(canvas, paint, height);
                            paint.setTypeface(activity.getPiekos());                 
                            paint.setTextAlign(Paint.Align.CENTER);       
    
                            canvas.restore();
                            // render returning false marks that some element is still animating,
                            // which keeps frames coming without delay.
                            if (!ae.render(canvas, paint, time)) animating = true;
                            canvas.translate(ae.getX(time),ae.getY(time));
                            canvas.scale(1 - 0.23f*scdown,(1 - 0.23f*scdown)*
                                    Math.max(0,Math.min(1,ae.getElapsed(time)/200f)));
    
                            // the text of the button, shrunk to fit
                            String buy_text = getButtonText();
                            // Fit-to-width: start at a base size, then multiply by min(width,
                            // limit)/width, so only text wider than the limit shrinks; a label
                            // measuring 800 against a 600 limit is scaled by 0.75.
                            paint.setTextSize(180*height/1536*1.4f*0.5f);
                            paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(buy_text), 600*height/1536) / paint.measureText(buy_text));
                            // The baseline is lowered by 28% of the text size so the label sits
                            // roughly centered on the button.
                            canvas.drawText(buy_text,0,paint.getTextSize()*0.28f,paint);
                            
                            canvas.restore();
                        } else if (ae == free) {
                            canvas.save();
                            // slide the button into place
                            if (close_page && time > close_time + 400) {
                                canvas.translate((time - close_time - 200) * height / 200,0);
                            } else if (time < 400) {
                                canvas.translate((400-time) * height / 200,0);
                            }
                            
                            paint.setTypeface(activity.getPiekos());                 
                            paint.setTextAlign(Paint.Align.CENTER);       
    
                            if (!ae.render(canvas, paint, time)) animating = true;
                            canvas.translate(ae.getX(time),ae.getY(time));
                            canvas.scale(1 - 0.23f*scdown,(1 - 0.23f*scdown)*
                                    Math.max(0,Math.min(1,ae.getElapsed(time)/200f)));
    
                            // the text of the button, shrunk to fit
                            String free_text = activity.getString(R.string.free_tokens);
                            paint.setTextSize(180*height/1536*1.4f*0.5f);
                            paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(free_text), 600*height/1536) / paint.measureText(free_text));
                            canvas.drawText(free_text,0,paint.getTextSize()*0.28f,paint);
                            
                            canvas.restore();
                        } else {
                            // Items and BACK need no extra drawing here; their bases and labels
                            // are handled by the surrounding loops.
                            if (!ae.render(canvas, paint, time)) animating = true; // render the remaining stuff, without issue
                        }
                        if (ae == focus) ae.setFilter(null);
                    }
                    
                    
                    // draw the label of each item
                    for (int i = 0; i < items.length; i++) {
                        // Labels are drawn after all elements so they appear on top of the item
                        // images; a null text means the slot has no label.
                        if (items[i] != null && getItemText(i) != null) {
                            paint.setTextSize(128*height/1536*1.4f*0.5f);
                            // Labels are capped at 192 units wide with the same shrink-to-fit rule
                            // as the button text.
                            paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(getItemText(i)), 192*height/1536) / paint.measureText(getItemText(i)));
                            canvas.save();
                            canvas.translate(items[i].getX(time),items[i].getY(time));
                            canvas.scale(1,Math.max(0,Math.min(1,items[i].getElapsed(time)/200f)));
                            // Baseline a third of the element height below its center, so the
                            // label sits in the lower part of the item.
                            canvas.drawText(getItemText(i),0,items[i].getHeight()/3,paint);
                            canvas.restore();
                        }
                    }
                    
                    // The purchasable items have been drawn, now to indicate how many crystals and coins 
                    // the player has
                    String crystal_text = activity.formatWithCommas(activity.getSharedPref().getInt("crystals",0));
                    String coin_tot_text = activity.formatWithCommas(activity.getSharedPref().getInt("coins",0));
                    paint.setTypeface(activity.getPiekos());                 
                    paint.setTextAlign(Paint.Align.LEFT);
                    // add an icon for crystals and coins, and text indicating how many the player has
                    paint.setTextSize(128*height/1536*1.4f*0.5f);
                    paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(crystal_text), 250*height/1536) / paint.measureText(crystal_text));
                    // This second shrink is measured at the size left by the first, so one text
                    // size serves both totals and neither exceeds 250 units.
                    paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(coin_tot_text), 250*height/1536) / paint.measureText(coin_tot_text));
                    canvas.save();
                        // The counters slide in from the right during the first 200 ms and slide
                        // out again from 200 ms after closing began.
                        if (close_page && time > close_time + 200) {
                            canvas.translate((time - close_time - 200) * height / 200,0);
                        } else if (time < 200) {
                            canvas.translate((200-time) * height / 200,0);
                        }
                        Bitmap crystal_icon = activity.getAssetLoader().get(R.drawable.storemenu_crystalsicon);
                        Bitmap coin_icon = activity.getAssetLoader().get(R.drawable.storemenu_coinicon);
                        // Icons and texts are placed from the right edge (aspect*height is the
                        // logical width), each icon ending just left of its number and all
                        // vertically centered on the same line.
                        canvas.drawBitmap(crystal_icon,aspect*height - 770*height/1536 - crystal_icon.getWidth(),1460*height/1536-crystal_icon.getHeight()/2,paint);
                        canvas.drawBitmap(coin_icon,aspect*height - 320*height/1536 - coin_icon.getWidth(),1460*height/1536-coin_icon.getHeight()/2,paint);
                        canvas.drawText(crystal_text,aspect*height - 750*height/1536,1460*height/1536+paint.getTextSize()*0.28f,paint);
                        canvas.drawText(coin_tot_text,aspect*height - 300*height/1536,1460*height/1536+paint.getTextSize()*0.28f,paint);
                    canvas.restore();

                    // add in the title of the shop screen
                    String title_text = getScreenTitle();
                    paint.setTypeface(activity.getPiekos());                 
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setTextSize(256*height/1536*1.4f*0.5f);
                    paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(title_text), 1200*height/1536) / paint.measureText(title_text));
                    canvas.save();
                        // The title drops in from a quarter of the height above during the first
                        // 200 ms and rises back out 200 ms after closing began.
                        if (close_page && time > close_time + 200) {
                            canvas.translate(0,-height/4*(time - close_time - 200) / 200);
                        } else if (time < 200) {
                            canvas.translate(0,-height/4*(200 - time) / 200);
                        }
                        canvas.drawText(title_text,aspect*height - 650*height/1536,65*height/1536+paint.getTextSize()*0.5f,paint);
                    canvas.restore();
                                        
                    // everything is drawn, but if the tutorial system is in tutorial mode
                    if (activity.getTutorialIndex() > 0) {
                        // ...the darkened background of the tutorial
                        paint.setColor(0x80000000);
                        // A half-transparent black layer covers the whole frame; the element the
                        // tutorial points to is then drawn again on top so it stands out.
                        canvas.drawPaint(paint);
                        paint.setColor(Color.WHITE);
                        // BUY is only highlighted once the player has selected the item the step
                        // asks for: slot 2 in steps 21 and 28, slot 0 in step 25.
                        if ((activity.getTutorialIndex() == 21 && getFocus() == 2) || (activity.getTutorialIndex() == 25 && getFocus() == 0) || (activity.getTutorialIndex() == 28 && getFocus() == 2)) {
                            // if the player is actually meant to be focusing on the BUY button, 
                            if (focus == buy) paint.setColorFilter(Params.filter_dark); // than darken it
                            else paint.setAlpha((int) (255*Math.abs(500 - System.currentTimeMillis() % 1000) / 500)); // otherwise just fade it
                            // Drawn without the slide and box frame used in the main loop, then
                            // given its label again, since the overlay covered the first one.
                            buy.render(canvas, paint, time); // render the BUY button
                            canvas.save();
                            paint.setTypeface(activity.getPiekos());                 
                            paint.setTextAlign(Paint.Align.CENTER);
    
                            canvas.translate(buy.getX(time),buy.getY(time));
                            canvas.scale(1 - 0.23f*scdown,(1 - 0.23f*scdown)*
                                    Math.max(0,Math.min(1,buy.getElapsed(time)/200f)));
    
                            String buy_text = getButtonText();
                            paint.setTextSize(180*height/1536*1.4f*0.5f);
                            paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(buy_text), 600*height/1536) / paint.measureText(buy_text));
                            canvas.drawText(buy_text,0,paint.getTextSize()*0.28f,paint);
                            canvas.restore();
                            
                            // Filter and alpha are reset so the dialog drawn next is unaffected.
                            if (focus == buy) paint.setColorFilter(null);
                            paint.setAlpha(255);
                        } else if (activity.getTutorialIndex() == 22 || activity.getTutorialIndex() == 26) { // just highlight or fade BACK button
                            if (focus == back) paint.setColorFilter(Params.filter_dark);
                            else paint.setAlpha((int) (255*Math.abs(500 - System.currentTimeMillis() % 1000) / 500));
                            back.render(canvas, paint, time);
                            if (focus == back) paint.setColorFilter(null);
                            paint.setAlpha(255);
                        }
                        if (activity.getTutorialIndex() == 21 || activity.getTutorialIndex() == 25 || activity.getTutorialIndex() == 28) { // fade item
                            int i = 0;
                            // The highlighted slot is 2 for steps 21 and 28 and 0 for step 25; it
                            // blinks only in step 21 while that slot is not yet selected.
                            if (activity.getTutorialIndex() == 21 || activity.getTutorialIndex() == 28) i = 2;
                            if (items[i] != null) {
                                if (activity.getTutorialIndex() == 21 && getFocus() != 2) {
                                    paint.setAlpha((int) (255*Math.abs(500 - System.currentTimeMillis() % 1000) / 500));
                                }
                                items[i].render(canvas,paint,time);
                                if (getItemText(i) != null) {
                                    paint.setTextSize(128*height/1536*1.4f*0.5f);
                                    paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(getItemText(i)), 192*height/1536) / paint.measureText(getItemText(i)));
                                    canvas.save();
                                    canvas.translate(items[i].getX(time),items[i].getY(time));
                                    canvas.scale(1,Math.max(0,Math.min(1,items[i].getElapsed(time)/200f)));
                                    canvas.drawText(getItemText(i),0,items[i].getHeight()/3,paint);
                                    canvas.restore();
                                }
                                paint.setAlpha(255);
                            }
                        }
                    } 
                    // The dialog is drawn last, above the tutorial overlay.
                    activity.drawDialog(canvas, paint);                                         
                    canvas.restore();
                    last_time = time;
                    indraw = false;
                    // once the closing animation is over, open the shop menu if requested
                    if (close_page && close_time+500<time) {
                        if (start_menu) {
                            activity.openShop(over_data);   
                        }
                        return;
                    }
                    // a destroy requested during drawing is finished here
                    if (isdestroy) {
                        destroy();
                        return;
                    }
                    // While animating or closing pages, there should be no delays
                    if (animating || close_page) callInvalidate();
                    else if (getDelays() == 0) postInvalidateDelayed(50);
                } else postInvalidateDelayed(50); // not in 'loaded' state, re-invalidate
            }
        }
    }
    
    // if the player is TOUCH'ing, this is called
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Input is ignored until the elements exist and the assets are loaded, and once closing or
        // destruction has started.
        if (!isdestroy && loaded && initialized && !close_page) {
            int index  = MotionEventCompat.getActionIndex(event);
            int ptr = event.getPointerId(index);
            // Only the first MAX_TOUCHES pointer indexes are handled.
            if (index < MAX_TOUCHES) {
                callInvalidate();
                
                float x = MotionEventCompat.getX(event, index);
                float y = MotionEventCompat.getY(event, index);
                
                // The pointer id is mapped to a slot in touch_ptr: an id already recorded keeps
                // its slot, a new one takes the first slot marked -1, and index then refers to
                // that slot for swipe_active and touch_ptr.
                boolean found = false;
                for (int i = 0; i < touch_ptr.length; i++)
                    if (touch_ptr[i] == ptr) { index = i; found = true; break; }
                if (!found) {
                    for (int i = 0; i < touch_ptr.length; i++)
                        if (touch_ptr[i] == -1) { index = i; touch_ptr[i] = ptr; break; }
                }
                
                switch (MotionEventCompat.getActionMasked(event)) {
                    case MotionEvent.ACTION_DOWN :
                    case MotionEvent.ACTION_POINTER_DOWN :
                        swipe_active[index] = false;
                        // In these tutorial steps a dialog is showing, so presses go only to its
                        // confirm or cancel button and the shop elements stay inactive.
                        if (activity.getTutorialIndex() == 24 || activity.getTutorialIndex() == 29 || activity.getTutorialIndex() == 37 || activity.getTutorialIndex() == 38 || activity.getTutorialIndex() == 40 || activity.getTutorialIndex() == 41 || activity.getTutorialIndex() == 42) {
                            if (activity.dialogInRange(x/scale,y/scale)) {
                                activity.pressDialogButton();
                            } else if (activity.cancelInRange(x/scale,y/scale)) {
                                activity.pressDialogCancel();
                            }                           
                        } else {
                            // if screen isn't closing, check if a button is pressed
                            if (focus == null && !close_page) {
                                // check if the event acts on any AnimatedElements
                                focus = AnimatedElement.findCollision(aelist,x/scale,y/scale);
                                // During item-selection steps only BUY or the requested slot (2 in
                                // steps 21 and 28, 0 in step 25) can be pressed.
                                if (focus != buy && ((activity.getTutorialIndex() == 21 && focus != items[2]) || (activity.getTutorialIndex() == 25 && focus != items[0]) || (activity.getTutorialIndex() == 28 && focus != items[2]))) {
                                    focus = null;
                                }
                                // BUY is refused until the requested slot is selected; in steps 22
                                // and 26 only BACK is accepted.
                                if (focus == buy && ((activity.getTutorialIndex() == 21 && getFocus() != 2) || (activity.getTutorialIndex() == 25 && getFocus() != 0) || (activity.getTutorialIndex() == 28 && getFocus() != 2))) {
                                    focus = null;
                                } else if (focus != back && (activity.getTutorialIndex() == 22 || activity.getTutorialIndex() == 26)) {
                                    focus = null;
                                }
                                if (focus != null) {
                                    // isAvailable() is asked again here, so pressing BUY when the
                                    // subclass reports nothing purchasable plays the no-money
                                    // sound instead of the click.
                                    if (!isAvailable() && focus == buy) {
                                        activity.getSounds().playEffect(R.raw.nomoney);
                                    } else {
                                        activity.getSounds().playEffect(R.raw.standard_click);
                                    }
                                }
                            }
                        }
                        // Returning true for a press keeps the rest of the gesture coming to this
                        // view, as Android requires.
                        return true;
                    case MotionEvent.ACTION_UP :
                    case MotionEvent.ACTION_POINTER_UP:
                        // Release also goes to the dialog in the dialog steps; in steps 37 to 42
                        // (except 39), confirming opens the crystal shop unless this already is
                        // the crystal shop.
                        if (activity.getTutorialIndex() == 24) {
                            activity.releaseDialogButton();
                        } else if (activity.getTutorialIndex() == 37 || activity.getTutorialIndex() == 38 || activity.getTutorialIndex() == 40 || activity.getTutorialIndex() == 41 || activity.getTutorialIndex() == 42) {
                            if (activity.releaseDialogButton()) {
                                if (getClass() != CrystalView.class) {
                                    activity.openCrystals(over_data);       
                                }
                            } else {
                                activity.releaseDialogCancel();
                            }
                        } else if (activity.getTutorialIndex() == 29) {
                            if (activity.releaseDialogButton()) {
                                activity.startLevel(0);
                            }
                        } else if (focus == back) {
                            if (activity.getTutorialIndex() == 22 || activity.getTutorialIndex() == 26) {
                                activity.unloadDialog();
                            }
                            closeScreen();
                            start_menu = true;
                        } else if (focus == buy) {
                            // In the purchase tutorial steps, pressing BUY also presses and
                            // releases the dialog's button, so the tutorial can move on along with
                            // the purchase.
                            if (activity.getTutorialIndex() == 21 || activity.getTutorialIndex() == 25 || activity.getTutorialIndex() == 28) {
                                activity.pressDialogButton();
                                activity.releaseDialogButton();
                            }
                            purchase();
                            // Availability is checked again after the purchase, and a BUY button
                            // that is animating out is brought back with a scale-up.
                            isAvailable();
                            if (buy.isAnimatingOut()) buy.animate(AnimatedElement.Animation.SCALE_UP, time);
                        } else if (free != null && focus == free) {
                            PokktManager.getInstance(activity).getCoins(activity, true);
                            try {
                                // The receiver is registered after requesting coins; an exception
                                // here, such as a failed registration, is printed and the touch
                                // still completes.
                                activity.registerReceiver(activity.pokkt, new IntentFilter("pokkt_receiver"));
                          } catch(Exception e) {
                          e.printStackTrace();
                          }       
                          
                        } else {
                            for (int i = 0; i < items.length; i++) {
                                if (items[i]!=null && items[i] == focus) {
                                    // Selecting a slot passes its index to the subclass, then
                                    // rechecks what can be bought and brings BUY back if it was
                                    // leaving.
                                    setItem(i);
                                    isAvailable();
                                    if (buy.isAnimatingOut()) buy.animate(AnimatedElement.Animation.SCALE_UP, time);
                                }
                            }  
                        }
                        // Every release clears the focus and frees the pointer's slot, whatever it
                        // acted on.
                        focus = null;
                        swipe_active[index] = false;
                        touch_ptr[index] = -1;
                        return false;
                    case MotionEvent.ACTION_MOVE :
                        if (activity.getTutorialIndex() == 24 || activity.getTutorialIndex() == 29 || activity.getTutorialIndex() == 37 || activity.getTutorialIndex() == 38 || activity.getTutorialIndex() == 40 || activity.getTutorialIndex() == 41 || activity.getTutorialIndex() == 42) {
                            // Moving off a dialog button releases its pressed state, so lifting
                            // the finger elsewhere does not confirm.
                            if (!activity.dialogInRange(x/scale,y/scale)) activity.offDialogButton();
                            if (!activity.cancelInRange(x/scale,y/scale)) activity.offDialogCancel();
                        } else {
                            // Focus is dropped if the finger no longer rests on the pressed
                            // element, which cancels the action at release.
                            if (focus != null && focus != AnimatedElement.findCollision(aelist,event.getX()/scale,event.getY()/scale)) focus = null;
                        }
                        
                        
                    
                        return true;
                    default:
                        return true;
                }
            }
        }
        return false;
    }
    
    // Unique render box to each shop
    protected abstract void renderBox(Canvas canvas, Paint paint, float height);   

    // Implemented by each shop screen
    protected abstract String getScreenTitle();
    /**
     * Image resource for slot i, or -1 for an empty slot.
     */
    protected abstract int getItem(int i);
    protected abstract String getItemText(int i);
    /**
     * Called after building and after each selection or purchase; its result also chooses the
     * sound for a BUY press.
     */
    protected abstract boolean isAvailable();
    protected abstract boolean purchase();
    protected abstract String getButtonText();
    /**
     * Index of the selected slot; the tutorial checks compare it with 0 or 2.
     */
    protected abstract int getFocus();
    protected abstract void setItem(int i);
    

    /**
     * Bitmaps shared by every shop screen, loaded in the constructor and unloaded in destroy().
     */
    private static int[] resources = { R.drawable.storemenu_charselectbutton_base,
        R.drawable.storemenu_blackmenu,R.drawable.storemenu_coinicon,
        R.drawable.storemenu_crystalsicon};
    private boolean isdestroy = false;
    /**
     * Milliseconds since start_time, updated each drawn frame and used by every animation and by
     * closeScreen().
     */
    private long time = 0;
    private long last_time = 0;
    private boolean loaded = false;
    private boolean initialized = false;
    
    // touch related variables, filled upon user touch
    private static final int MAX_TOUCHES = 2;
    private boolean[] pause_tapped = new boolean[MAX_TOUCHES];
    private float[] mousex = new float[MAX_TOUCHES];
    private float[] mousey = new float[MAX_TOUCHES];
    private boolean[] swipe_active = new boolean[MAX_TOUCHES];
    private long swipe_time = -10000;
    /**
     * Pointer id held by each slot, with -1 marking a free slot.
     */
    private int[] touch_ptr = new int[MAX_TOUCHES];
    
    private AnimatedElement buy;
    private AnimatedElement back;
    /**
     * Only assigned for CrystalView; otherwise it stays null and never matches focus.
     */
    private AnimatedElement free;
    private boolean back_tapped = false;
    
    private boolean destroyed = false;
    private boolean close_page = false;
    private long close_time = 0;
    /**
     * Set by either BACK path; tells onDraw to reopen the shop menu once closing has finished.
     */
    private boolean start_menu = false;
    /**
     * Element pressed by the current touch, or null; set on press, cleared on release or when the
     * finger leaves it.
     */
    private AnimatedElement focus = null;

    protected MainActivity activity;
    /**
     * Passed on unchanged when this screen opens the shop menu or the crystal shop.
     */
    private int[] over_data;
    private long start_time;
    /**
     * Every element that is rendered and hit-tested, in creation order; filled by loadMenu.
     */
    private List<AnimatedElement> aelist;
}
