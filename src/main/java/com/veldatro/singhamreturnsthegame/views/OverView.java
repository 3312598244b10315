/*
 * Shows the end-of-run results screen: a background, a panel with this run's distance, the best
 * distance, coins collected and bonus, a hero picture, the player's crystal and coin totals, a
 * title, and three buttons for main menu, retry and shop. The constructor loads the bitmaps, may
 * send one analytics event built from shared preferences, and reads whether the level was won.
 * onDraw creates the buttons on its first landscape frame, restarts the clock once assets are
 * ready, and animates pieces in over the first 200 ms. A button release or back press calls
 * closeScreen and sets one of start_menu, start_game or start_shop; onDraw animates pieces out
 * and, 500 ms after closing, opens the matching screen. destroy unpins the bitmaps, using the
 * indraw and isdestroy flags to wait for a draw in progress.
 */
package com.veldatro.singhamreturnsthegame.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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

public class OverView extends XView {

    /**
     * Number of touch slots tracked; a pointer whose action index is at or above this is ignored
     * by onTouchEvent.
     */
    private static final int MAX_TOUCHES = 2;

    /**
     * Bitmaps pinned in the constructor with a count of 1 and unloaded in destroy; onDraw draws
     * the panel, markers and header icons from them.
     */
    private static int[] resources = new int[] {
        R.drawable.continue_canvas,
        R.drawable.gameover_coinicon,
        R.drawable.gameplay_distancetag_marker,
        R.drawable.storemenu_coinicon,
        R.drawable.storemenu_crystalsicon
    };
    /**
     * Indexed by run_hero for the hero picture, so run_hero must be 0 to 5; every entry names the
     * same drawable, so each hero shows the same image.
     */
    private static int[] aliens = new int[] {
        R.drawable.gameover_ben10,
        R.drawable.gameover_ben10,
        R.drawable.gameover_ben10,
        R.drawable.gameover_ben10,
        R.drawable.gameover_ben10,
        R.drawable.gameover_ben10,
    };

    /**
     * Canvas pixels per drawing unit, set on each frame; onTouchEvent divides raw touch
     * coordinates by it so hit tests match the scaled canvas.
     */
    private float scale;

    private MainActivity activity;

    /**
     * Set true at the start of onDraw and cleared only after a loaded frame finishes; destroy
     * sleeps 200 ms while it is set.
     */
    private boolean indraw = false;
    private boolean isdestroy = false;

    /**
     * Milliseconds since start_time, recomputed on each frame; all enter, exit and navigation
     * timing compares against it.
     */
    private long time = 0;
    private long last_time = 0;

    /**
     * Set once the asset loader reports isCurrent; initialized is set after the buttons are
     * created on the first landscape frame.
     */
    private boolean loaded = false;
    private boolean initialized = false;

    private boolean[] pause_tapped = new boolean[MAX_TOUCHES];

    private float[] mousex = new float[MAX_TOUCHES];
    private float[] mousey = new float[MAX_TOUCHES];
    private boolean[] swipe_active = new boolean[MAX_TOUCHES];

    private long swipe_time = -10000;

    /**
     * Pointer id owned by each touch slot, with -1 marking a free slot once released; Java
     * zero-fills the array, so before any release both slots hold 0.
     */
    private int[] touch_ptr = new int[MAX_TOUCHES];

    private boolean back_tapped = false;

    /**
     * Guards destroy so unloading runs only once, even when onDraw calls it again after isdestroy
     * is set.
     */
    private boolean destroyed = false;

    private List<AnimatedElement> aelist;

    /**
     * Read from the "level_success" preference; when true the tutorial 17 dialog is skipped and
     * the shop button starts level background_type + 6 instead of opening the shop.
     */
    private boolean was_victorious;
    private boolean close_page = false;
    private long close_time = 0;
    private boolean start_menu = false, start_game = false, start_shop = false;

    private AnimatedElement back, shop, replay;
    /**
     * Button under the current press; it is drawn darkened, cleared on release, and cleared on a
     * move that leaves it.
     */
    private AnimatedElement focus = null;

    private int run_distance, run_coins, run_bonus;

    private int background_type;

    private boolean show_events;

    private int run_hero;

    /**
     * Reset when assets finish loading, so the 200 ms entry animation starts from zero after
     * loading rather than from construction.
     */
    private long start_time;

    public OverView(MainActivity activity, int run_distance, int run_coins, int run_bonus, int hero, int background_type) {
        super (activity);

        this.activity = activity;
        this.background_type = background_type;
        this.start_time = System.currentTimeMillis();
        aelist = new LinkedList<AnimatedElement>();

        // Each pin here is matched by one unload in destroy.
        for (int r : resources) {
            activity.getAssetLoader().load(r, 1);
        }

        this.run_distance = run_distance;
        this.run_coins = run_coins;
        this.run_bonus = run_bonus;
        this.run_hero = hero;
        activity.getAssetLoader().load(aliens[run_hero], 1);

        // With no completed achievements the coins variant of the event is sent; otherwise the
        // crystals variant, which adds the achievement count to the payload.
        int achievement_completion = activity.getSharedPref().getInt("achievement_completion_count", 0);
        int level_crystals = activity.getSharedPref().getInt("level_crystals_earned", 0);

        show_events = activity.getSharedPref().getBoolean("show_over_events", false);

        // The payload is semicolon-joined: level name with spaces turned to underscores, last run
        // time, distance, mystery award, bonus; a level name "A B" with time 40, distance 900, no
        // award and bonus 5 gives "A_B;40;900;;5".
        if (achievement_completion == 0 && show_events) {
            RGAManager.sendEvent(new RGAEvent("Run_Result",
                activity.getString(SelectView.RGA_LEVEL_STR[background_type]).replace(' ', '_') + ";" +
                        activity.getSharedPref().getInt("last_run_time", 0) + ";" + run_distance + ";" +
                    activity.getSharedPref().getString("mystery_awarded", "").replace(' ', '_') + ";" +
                        run_bonus,
                "1", "" + run_coins, activity.getSharedPref().getInt("coins", 0) + "", ""));
        } else if (show_events) {
            RGAManager.sendEvent(new RGAEvent("Run_Result_1",
                activity.getString(SelectView.RGA_LEVEL_STR[background_type]).replace(' ', '_') + ";" +
                        activity.getSharedPref().getInt("last_run_time", 0) + ";" + run_distance + ";" +
                        activity.getSharedPref().getString("mystery_awarded", "").replace(' ', '_') + ";" +
                        run_bonus + ";" + achievement_completion,
                "3", "" + level_crystals, activity.getSharedPref().getInt("crystals", 0) + "",
                ""));
        }

        // Clearing both preferences and committing means the run-result event is sent only for the
        // first results screen after each run that sets "show_over_events".
        activity.getPrefEditor().putString("mystery_awarded", "");
        activity.getPrefEditor().putBoolean("show_over_events", false);
        activity.getPrefEditor().commit();

        was_victorious = activity.getSharedPref().getBoolean("level_success", false);
    }

    @Override
    public void destroy() {
        if (!destroyed) {
            // Setting this flag stops any further drawing
            isdestroy = true;
            destroyed = true;

            // Sleep to allow drawing to finish
            if (indraw) {
                try { Thread.sleep(200); } catch (Exception e) {}
            }

            // Unpin resources that we can immediately
            if (back != null)
                for (AnimatedElement ae : new AnimatedElement[] { back, shop, replay })
                    ae.unload();

            for (int r : resources)
                activity.getAssetLoader().unload(r);

            activity.getAssetLoader().unload(aliens[run_hero]);
        }
    }

    @Override
    public boolean onBack() {
        // While a tutorial dialog is open, back dismisses it, clears that step's flag, rewinds
        // earlier steps depending on which of steps 21, 25 and 28 is still unset, then heads to
        // the shop; otherwise back heads to the main menu. Both paths return false.
        if (activity.getTutorialIndex() > 0) {
            int idx = activity.getTutorialIndex();
            activity.unloadDialog();
            activity.getPrefEditor().putBoolean("tutorial_" + idx, false);
            activity.getPrefEditor().commit();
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
            // Skips a second close if the screen is already closing, so close_time and the
            // destination flag stay as first set.
            if (!close_page) {
                closeScreen();
                start_shop = true;
            }
        } else if (!close_page) {
            closeScreen();
            start_menu = true;
        }

        return false;
    }

    public void loadResources(Canvas canvas, float scale) {
        loadMenu(canvas, scale, 200);
    }

    public void loadMenu(Canvas canvas, float scale, long reveal_time) {
        // Button x positions are height fractions divided by aspect; at aspect 16/9, replay sits
        // at 0.5 - 0.0846 + 0.0981 = 0.5135 and shop at 0.5 + 0.0846 + 0.0981 = 0.6827, a pair
        // spaced 0.3008 height apart.
        float aspect = (float)canvas.getWidth() / canvas.getHeight();

        replay = new AnimatedElement(activity.getAssetLoader(), R.drawable.button_414_retry,
                (0.5f - 0.15039062f / aspect) + 0.17447917f / aspect, 0.7519531f, canvas.getWidth() / scale, canvas.getHeight() / scale,
                AnimatedElement.Animation.SCALE_UP, 200L);

        shop = new AnimatedElement(activity.getAssetLoader(), R.drawable.button_414_shop,
                (0.5f + 0.15039062f / aspect) + 0.17447917f / aspect, 0.7519531f, canvas.getWidth() / scale, canvas.getHeight() / scale,
                AnimatedElement.Animation.SCALE_UP, 300L);

        back = new AnimatedElement(activity.getAssetLoader(), R.drawable.button_414_mainmenu,
                0.13671875f / aspect, 0.92838544f, canvas.getWidth() / scale, canvas.getHeight() / scale,
                AnimatedElement.Animation.SCALE_UP, 100L);

        // List order sets both draw order and the order findCollision searches for hits.
        for (AnimatedElement ae : new AnimatedElement[] { back, shop, replay })
            aelist.add(ae);
    }

    /**
     * Records the close moment; onDraw measures every exit animation and the 500 ms navigation
     * delay from close_time.
     */
    public void closeScreen() {
        close_time = time;
        close_page = true;

        // Before the buttons exist there is nothing to animate out, but close_page is still set.
        if (back != null) {
            for (AnimatedElement ae : aelist) {
                ae.animateOut(time);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Set before the isdestroy check, so destroy still waits if a frame starts after
        // destruction began.
        indraw = true;

        // A destroyed view draws nothing; a portrait-shaped view keeps invalidating without
        // drawing until it becomes landscape.
        if (isdestroy) {
            // Nothing is drawn once destroyed
        }

        else if (getWidth() < getHeight()) {
            // Force a change
            invalidate();
        }

        else {
            boolean animating = false;

            Paint paint = activity.getPaint();

            canvas.save();

            // Drawing space is BASE_HEIGHT / inSampleSize units tall; with inSampleSize 2, a
            // canvas of height H is scaled by 2H / BASE_HEIGHT so that space fills it, and width
            // follows the aspect.
            scale = (float)canvas.getHeight() * MainActivity.bfo.inSampleSize / Params.BASE_HEIGHT;
            float aspect = (float)canvas.getWidth() / canvas.getHeight();
            float width = Params.BASE_HEIGHT * aspect / MainActivity.bfo.inSampleSize;
            float height = Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize;

            // Scale the Canvas
            canvas.scale(scale,scale);


            // Buttons need the canvas size, so they are built on the first landscape frame, not in
            // the constructor.
            if (!initialized) {
                loadResources(canvas, scale);
                initialized = true;
            }

            if (!loaded && activity.getAssetLoader().isCurrent()) {
                loaded = true;
                start_time = System.currentTimeMillis();
            }


            // Draw the game
            time = System.currentTimeMillis() - start_time;

            // Shows tutorial 17 each frame until its preference is set, and only after a run that
            // was not won.
            if (!activity.getSharedPref().getBoolean("tutorial_17", false) && !was_victorious)
                activity.loadDialog(17, Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize * canvas.getWidth() / canvas.getHeight(),
                        Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize, paint);

            Bitmap topbmp = activity.getAssetLoader().get(R.drawable.opening_background);
            Bitmap toppattern = activity.getAssetLoader().get(R.drawable.opening_toppattern);
            Bitmap bottompattern = activity.getAssetLoader().get(R.drawable.opening_bubbles);

            // These three bitmaps are neither pinned nor unloaded here, so the background is drawn
            // only when all three are already available.
            if (topbmp != null && toppattern != null && bottompattern != null) {
                canvas.drawBitmap(topbmp, 0, 0, paint);
                canvas.drawBitmap(toppattern, width - toppattern.getWidth(), 0, paint);
                canvas.drawBitmap(bottompattern, width - bottompattern.getWidth(), height - bottompattern.getHeight(), paint);
            }

            // Until assets load, only the background is drawn and a redraw is polled every 50 ms;
            // after loading, a frame with animating elements or a closing page redraws at once,
            // and an idle one redraws after 50 ms only when getDelays returns 0.
            if (loaded) {
                Bitmap overview = activity.getAssetLoader().get(R.drawable.continue_canvas);
                Bitmap marker = activity.getAssetLoader().get(R.drawable.gameplay_distancetag_marker);
                Bitmap marker_coin = activity.getAssetLoader().get(R.drawable.gameover_coinicon);
                Bitmap ben10 = activity.getAssetLoader().get(aliens[run_hero]);

                canvas.save();
                    // Panel centre sits at width / 2 + 268/1536 of height to the right, and 0.544
                    // of height down.
                    canvas.translate(width / 2f + 268 * height / 1536f, 0.544f * height);

                    // Vertical squash: on entry it grows from 0 to full over 200 ms; on close it
                    // holds for 200 ms then shrinks, so at close_time + 300 the factor is 100/200
                    // = 0.5 and 0 by close_time + 400.
                    if (close_page && time > close_time + 200L)
                        canvas.scale(1.0f, Math.max(close_time + 400L - time, 0) / 200f);
                    else if (time < 200L)
                        canvas.scale(1.0f, time / 200f);
                    canvas.drawBitmap(overview, -overview.getWidth()/2, -overview.getHeight()/2, paint);

                    String run_str = activity.getString(R.string.this_run) + " " + activity.formatWithCommas(run_distance) + "m";
                    String max_str = activity.getString(R.string.best) + " " + activity.formatWithCommas(activity.getSharedPref().getInt("max_dist", 0)) + "m";
                    String coins_str = activity.formatWithCommas(run_coins) + " " + activity.getString(R.string.collected);
                    String bonus_str = activity.formatWithCommas(run_bonus) + " " + activity.getString(R.string.bonus);

                    paint.setTypeface(activity.getEarthman());
                    paint.setTextAlign(Paint.Align.LEFT);
                    // 112/1536 of height at 70%, shared by all four panel text lines.
                    paint.setTextSize(1.0f * 112f * height / 1536f * 0.7f);

                    // Rows are placed relative to the shifted panel centre: the distance row at
                    // -0.125 height and the coin row near 0, each with its icon left of the text.
                    canvas.translate(0.065104164f * height, 0f);
                    canvas.drawBitmap(marker, -0.20898438f * height - marker.getWidth()/2, -0.12538025f * height - marker.getHeight()/2, paint);
                    canvas.drawBitmap(marker_coin, -0.20898438f * height - marker_coin.getWidth()/2, -0.00038021803f * height - marker_coin.getHeight()/2, paint);

                    // Each row's two lines sit 0.12 text-heights above and 0.68 below the icon's
                    // centre line.
                    canvas.drawText(run_str, -0.16276042f * height, -0.12538025f * height + paint.getTextSize() * -0.120000005f, paint);
                    canvas.drawText(max_str, -0.16276042f * height, -0.12538025f * height + paint.getTextSize() * 0.68f, paint);
                    canvas.drawText(coins_str, -0.16276042f * height, -0.00038021803f * height + paint.getTextSize() * -0.120000005f, paint);
                    canvas.drawText(bonus_str, -0.16276042f * height, -0.00038021803f * height + paint.getTextSize() * 0.68f, paint);

                canvas.restore();

                canvas.save();
                    // Hero slides in from the left over 200 ms and starts sliding back out the
                    // moment the page closes; at time 100 the offset is -width * 100/200, half the
                    // width.
                    if (close_page && time > close_time)
                        canvas.translate(-width * (time - close_time) / 200f, 0);
                    else if (time < 200L)
                        canvas.translate(-width * (200L - time) / 200f, 0);
                    canvas.drawBitmap(ben10, (85f * height / 1536f - 2f * height / 3f) + width / 2f, height - ben10.getHeight(), paint);
                canvas.restore();

                paint.setColor(Color.WHITE);

                // The dark filter is set only for the focused button's render and removed after;
                // render returning false marks the frame as still animating.
                for (AnimatedElement ae : aelist) {
                    if (ae == focus) ae.setFilter(Params.filter_dark);
                    if (!ae.render(canvas, paint, time))
                        animating = true;
                    if (ae == focus) ae.setFilter(null);
                }

                // Draw the header showing crystals & coins
                String crystals_str = activity.formatWithCommas(activity.getSharedPref().getInt("crystals", 0));
                String coins_total_str = activity.formatWithCommas(activity.getSharedPref().getInt("coins", 0));
                paint.setTypeface(activity.getPiekos());
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setTextSize(1.0f * 128f * height / 1536f);
                // Both header numbers share one size: each step shrinks it only if that string is
                // wider than 250/1536 of height, and the second step measures with the size the
                // first left, so a 500-unit-wide crystals string with a 250 cap halves the size.
                paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(crystals_str), 250f * height / 1536f) / paint.measureText(crystals_str));
                paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(coins_total_str), 250f * height / 1536f) / paint.measureText(coins_total_str));

                canvas.save();
                    // Header slides in from the right over 200 ms and, on close, waits 200 ms
                    // before sliding right again.
                    if (close_page && time > close_time + 200L)
                        canvas.translate(height * (time - close_time - 200L) / 200f, 0);
                    else if (time < 200L)
                        canvas.translate(height * (200L - time) / 200f, 0);
                    Bitmap bmp_crystal = activity.getAssetLoader().get(R.drawable.storemenu_crystalsicon);
                    Bitmap bmp_coin = activity.getAssetLoader().get(R.drawable.storemenu_coinicon);
                    canvas.drawBitmap(bmp_crystal, (aspect - 0.50130206f) * height - bmp_crystal.getWidth(), 1460f * height / 1536f - bmp_crystal.getHeight()/2, paint);
                    canvas.drawBitmap(bmp_coin, (aspect - 0.20833333f) * height - bmp_coin.getWidth(), 1460f * height / 1536f - bmp_coin.getHeight()/2, paint);
                    canvas.drawText(crystals_str, (aspect - 625f/1280f) * height, 1460f * height / 1536f + paint.getTextSize() * 0.28f, paint);
                    canvas.drawText(coins_total_str, (aspect - 250f/1280f) * height, 1460f * height / 1536f + paint.getTextSize() * 0.28f, paint);
                canvas.restore();


                // Write announcement text
                String label_str = activity.getResources().getString(R.string.run_results);

                paint.setTypeface(activity.getPiekos());
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(1.0f * 256f * height / 1536f * 0.7f);
                // Caps the centred title's width at 1200/1536 of height, shrinking the size in
                // proportion if wider.
                paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(label_str), 1200f * height / 1536f) / paint.measureText(label_str));

                canvas.save();
                // Title drops in from a quarter-height above over 200 ms and, 200 ms after close,
                // rises back.
                if (close_page && time > close_time + 200L)
                    canvas.translate(0, (-height / 4f) * (time - close_time - 200L) / 200f);
                else if (time < 200L)
                    canvas.translate(0, (-height / 4f) * (200L - time) / 200f);

                canvas.drawText(label_str, (aspect - 0.4231771f) * height, 65f * height / 1536f + paint.getTextSize() * 0.5f, paint);
                canvas.restore();

                // During tutorial 17 the whole screen is dimmed with half-transparent black and
                // the shop button is drawn again on top, so it is the only bright target.
                if (activity.getTutorialIndex() == 17) {
                    paint.setColor(0x80000000);
                    canvas.drawPaint(paint);
                    paint.setColor(Color.WHITE);
                    // Unpressed, the shop button pulses: alpha = 255 * |500 - t mod 1000| / 500,
                    // going 255 to 0 and back each second; at t mod 1000 = 250 it is 127.
                    if (focus == shop) paint.setColorFilter(Params.filter_dark);
                    else paint.setAlpha((int) (255L * Math.abs(500L - System.currentTimeMillis() % 1000) / 500));
                    shop.render(canvas, paint, time);
                    if (focus == shop) paint.setColorFilter(null);
                    paint.setAlpha(255);
                }

                activity.drawDialog(canvas, paint);

                canvas.restore();

                // Do some required things after the last frame was drawn
                last_time = time;
                // Cleared before navigation or destroy run, so a destroy started from here does
                // not sleep waiting on this frame.
                indraw = false;

                // Check if we should close the page
                if (close_page && close_time + 500 < time) {
                    // Reached on the first frame more than 500 ms after close_time, after all exit
                    // animations end at close_time + 400; e.g. with close_time 1000, the first
                    // frame past 1500.
                    if (start_menu) {
                        activity.openMenu();
                    }
                    else if (start_game) {
                        // Endless mode restarts level background_type; otherwise level
                        // background_type + 5.
                        if (activity.getSharedPref().getBoolean("is_endless", false))
                            activity.startLevel(background_type);
                        else
                            activity.startLevel(background_type + 5);
                    }
                    else if (start_shop) {
                        // During a tutorial the dialog is dropped and the shop opens with the run
                        // stats; a won run starts level background_type + 6 instead of the shop.
                        if (activity.getTutorialIndex() > 0) {
                            activity.unloadDialog();
                            activity.openShop(new int[]{run_distance, run_coins, run_bonus, run_hero, background_type});
                        } else if (was_victorious)
                            activity.startLevel(background_type + 6);
                        else
                            activity.openShop(new int[]{run_distance, run_coins, run_bonus, run_hero, background_type});
                    }
                }

                // Finish the draw operation and run "destroy"
                else if (isdestroy) {
                    destroy();
                }

                else if (animating || close_page)
                    callInvalidate();

                    // Wait a few delays before invalidating
                else if (getDelays() == 0)
                    postInvalidateDelayed(50);
            } else postInvalidateDelayed(50);

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are ignored until assets and buttons exist, and once the page is closing.
        if (isdestroy || !loaded || !initialized || close_page) return false;

        boolean ret = true;

        int index = MotionEventCompat.getActionIndex(event);
        int ptr_id = event.getPointerId(index);

        // Checked against the pointer's action index before slot mapping, so a third finger is
        // dropped.
        if (index >= MAX_TOUCHES)
            return false;

        // Any accepted touch asks for a redraw so focus changes show at once.
        callInvalidate();

        float ax = MotionEventCompat.getX(event, index);
        float ay = MotionEventCompat.getY(event, index);

        // A known pointer id reuses its slot, so index from here on is a slot number, not a
        // pointer index.
        boolean found = false;
        for (int i = 0; i < touch_ptr.length; i++) {
            if (touch_ptr[i] == ptr_id) {
                index = i;
                found = true;
                break;
            }
        }

        // An unseen id takes the first free slot, meaning one holding -1. If none is free, index
        // keeps the pointer index, which is below MAX_TOUCHES here.
        if (!found) {
            for (int i = 0; i < touch_ptr.length; i++) {
                if (touch_ptr[i] == -1) {
                    index = i;
                    touch_ptr[i] = ptr_id;
                    found = true;
                    break;
                }
            }
        }

        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                // ACTION_POINTER_DOWN shares this path, but focus is taken only when nothing is
                // pressed yet, so a second finger cannot steal it.
                swipe_active[index] = false;

                // Touch coordinates are divided by scale to match the button positions in drawing
                // units.
                if (focus == null && !close_page) {
                    focus = AnimatedElement.findCollision(aelist, ax / scale, ay / scale);
                    // During tutorial 17 only the shop button can be pressed; other hits are
                    // dropped.
                    if (activity.getTutorialIndex() == 17 && focus != shop) focus = null;
                    if (focus == replay) activity.getSounds().playEffect(R.raw.startbutton);
                    else if (focus != null) activity.getSounds().playEffect(R.raw.standard_click);
                }

                ret = true;
                break;

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // Acts on whatever is focused; because a move off the button clears focus, a press
                // released elsewhere triggers nothing.
                if (focus == back) {
                    closeScreen();
                    activity.getSounds().playMusic(R.raw.opening_menus);
                    start_menu = true;
                    if (show_events)
                        RGAManager.sendEvent(new RGAEvent("Run_Finish_Response",
                            activity.getString(SelectView.RGA_LEVEL_STR[background_type]).replace(' ', '_') + ";" + "Main_Menu"));
                } else if (focus == replay) {
                    closeScreen();
                    activity.getSounds().playMusic(R.raw.opening_menus);
                    start_game = true;
                    if (show_events)
                        RGAManager.sendEvent(new RGAEvent("Run_Finish_Response",
                            activity.getString(SelectView.RGA_LEVEL_STR[background_type]).replace(' ', '_') + ";" + "Restart"));
                } else if (focus == shop) {
                    closeScreen();
                    activity.getSounds().playMusic(R.raw.opening_menus);
                    start_shop = true;
                    if (show_events)
                        RGAManager.sendEvent(new RGAEvent("Run_Finish_Response",
                            activity.getString(SelectView.RGA_LEVEL_STR[background_type]).replace(' ', '_') + ";" + "Store"));
                }
                // Any finger lifting clears focus, including a second finger while the first still
                // presses.
                focus = null;
                swipe_active[index] = false;
                // Frees the slot so a later pointer id can claim it.
                touch_ptr[index] = -1;

                // Returning false on release leaves later events in the gesture to the view's
                // default handling.
                ret = false;
                break;

            case MotionEvent.ACTION_MOVE:
                // Hit tests with event.getX and getY, the first pointer's position, not ax and ay
                // of the action pointer.
                if (focus != null)
                    if (focus != AnimatedElement.findCollision(aelist, event.getX() / scale, event.getY() / scale))
                        focus = null;
                break;
        }

        return ret;
    }
}
