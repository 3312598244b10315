/*
 * Builds, streams and draws a side-scrolling world: parallax background layers, walkway buildings
 * assembled slice by slice, collectables, cones, enemies, the hero and hit effects. A single
 * static instance is created by init, which immediately starts building every skeleton sheet on a
 * background task. create then binds a GameModel and loads the world on another task. render is
 * called once per frame and extends the world with addSequence when the camera nears the end of
 * the generated walkway. Every drawable piece lives in the items list, kept sorted by depth, while
 * the generation cursor fields carry the end position, height and building type from one
 * addSequence call to the next. render returns false until the sheets are built, the launch
 * display time has passed and loadBackground has finished.
 */
package com.veldatro.singhamreturnsthegame.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.AsyncTask;

import com.veldatro.singhamreturnsthegame.R;
import com.veldatro.singhamreturnsthegame.activities.MainActivity;
import com.veldatro.singhamreturnsthegame.animated.ItemRenderable;
import com.veldatro.singhamreturnsthegame.models.ConeModel;
import com.veldatro.singhamreturnsthegame.models.EnemyModel;
import com.veldatro.singhamreturnsthegame.models.GameModel;
import com.veldatro.singhamreturnsthegame.parameters.Params;

import java.util.LinkedList;

/**
 * Holds and renders all elements of the scene: the background layers, the walkways built from
 * sequences of building slices, the collectable items, the enemies and the hero.
 */
public class Scene {
    private MainActivity activity;
    private GameModel game;
    /**
     * sequence_end_position is the world x where the next walkway slice will start, and
     * sequence_end_height is the base height that slice sits on.
     */
    private float sequence_end_height, sequence_end_position;
    /**
     * current_sequence indexes the Params SEQUENCE_* tables and is -1 until the first sequence is
     * picked. building_type selects the slice image set and the per-type lengths and slopes.
     */
    private int current_sequence, building_type;
    /**
     * coin_sequence_count counts coins already placed in the current coin run and is zero when no
     * run is in progress.
     */
    private int layer1blur, layer2blur, layer3blur, coin_sequence_count;
    private float layer1depth,layer2depth,layer3depth, layer1offset, layer2offset, layer3offset;
    /**
     * last_time holds the game time of the previous rendered frame and is used to decay
     * last_y_offset. pause_time is the wall-clock moment a launch pause began.
     */
    private long last_time, pause_time;
    private long transition_time;
    private LinkedList<BackgroundElement> items;
    /**
     * loadedhero is the index of the hero sheet currently loaded, or -1 for none. lastbg and
     * nlastbg hold the last and second-to-last building picked for each standalone layer.
     */
    private int loadedhero, lastbg1,lastbg2,lastbg3, nlastbg1,nlastbg2,nlastbg3;
    /**
     * viewx and viewy are the camera's world position. coin_next_pos is the x of the next coin or
     * collectable, and it also blocks obstacles from being placed on top of a coin run.
     */
    private float viewx, viewy, coin_next_pos, coinheight;
    /**
     * The world x at which the next standalone building of each background layer will be placed.
     */
    private float layer1loc, layer2loc, layer3loc;
    /**
     * done_loading is set only after every sheet has been built. background_loaded gates render
     * and is cleared first by unloadBackground.
     */
    private boolean done_loading, tutorial_charge, last_was_up, transitioning, background_loaded;
    private int coin_sequence_length;
    /**
     * This is the start x of the most recently generated sequence. render compares it with the
     * camera to decide when to generate the next one.
     */
    private float prior_sequence_end;
    /**
     * This is the number of enemies still owed to the current enemy group. While it is positive,
     * the next middle slices keep trying to add enemies.
     */
    private int enemy_group_ct;
    /**
     * progress is written by the sheet-building task and read by getLoadProgress. The exact values
     * 0.05 and 0.4 mark stages that get time-interpolated.
     */
    private float progress;
    /**
     * prog_time is when the current interpolated loading stage began. start_time is when the
     * launch display timer began; resumeLoad shifts it forward.
     */
    private long prog_time, start_time;
    private boolean prototruk_loaded, just_added_enemy;
    private boolean load_paused;
    /**
     * last_cone_pos is the x of the last cone dropped between enemies. last_y_offset is an extra
     * upward camera offset, as a fraction of BASE_HEIGHT, that fades out once the run starts.
     */
    private float last_cone_pos, last_y_offset;
    private SkeletonSheet[] herosheet;
    private SkeletonSheet thwacksheet1, thwacksheet2, jeepexplodesheet, boxbreaksheet, obstaclehit, enlargecircle, rotatinglights;
    private SkeletonSheet[] enemysheet;
    private SkeletonSheet jeepsheet, bosssheet, bigjeepsheet, bigbosssheet;
    private int tutorial_adds;
    private boolean tutorial_health, tutorial_dash;
    /**
     * This is the single instance used by the static init, create and kill methods. init must run
     * before create or kill.
     */
    private static Scene scene;
    /**
     * Sets the same generation defaults as reset and then starts building the sheets. The game
     * model passed by init is null, so no method that reads game may run until create replaces it.
     */
    private Scene(MainActivity context, GameModel game_model){
        sequence_end_height=600;
        current_sequence=-1;
        sequence_end_position=-500;
        prior_sequence_end=-500;
        building_type=-1;
        coin_sequence_count=0;
        loadedhero=-1;
        // Each standalone layer starts its first building at a random x in the range 0 to 575 (or
        // 0 to 760 for layer 2), so worlds do not all begin alike.
        layer1loc=(float)Math.random()*1150/2;
        layer2loc=(float)Math.random()*1520/2;
        layer3loc=(float)Math.random()*1150/2;
        lastbg1=-1;lastbg2=-1;lastbg3=-1;
        nlastbg1=-1;nlastbg2=-1;nlastbg3=-1;
        done_loading=false;
        progress=0;
        last_was_up=false;
        last_y_offset = 0.08f;
        enemy_group_ct=0;
        just_added_enemy=false;
        prototruk_loaded=false;
        tutorial_charge=false;
        tutorial_health=false;
        tutorial_dash=false;
        tutorial_adds=0;
        activity=context;
        game=game_model;
        transitioning=false;
        last_cone_pos=0;
        load_paused=false;
        // This is started last so that activity and the other fields are already assigned when the
        // background task reads them.
        execTask();
    }
    /**
     * Creates the singleton and starts sheet construction right away, so the loading can overlap
     * with menus shown before create.
     */
    public static void init(final MainActivity context){
        scene=new Scene(context,null);
    }
    /**
     * Releases the world on a background thread, because unload can block while it waits for sheet
     * construction to finish.
     */
    public static void kill(){
            new AsyncTask<String, Float, String>() {
                @Override
                protected String doInBackground(String... params) {
                    scene.unload();
                    return null;
                }
            }.execute("");
    }
    /**
     * Freezes the launch display timer. The call is ignored once the launch progress has
     * effectively reached 1, so a finished launch can never be paused again.
     */
    public void pauseLoad(){
        if(getLaunchProgress()>0.999f){
            return;
        }
        // Only the first of several pause calls records a time. Repeated pauses therefore do not
        // shorten the paused interval that resumeLoad later adds back.
        if(!load_paused){
            pause_time=System.currentTimeMillis();
            load_paused=true;
        }
    }
    public void resumeLoad(){
        if(load_paused){
            // Pushing start_time forward by the paused duration removes the pause from the elapsed
            // time. For example, a 3000 ms pause adds 3000 to start_time.
            start_time+=System.currentTimeMillis()-pause_time;
            load_paused=false;
        }
    }
    /**
     * Binds a new game model, resets the generation state and loads the world asynchronously. The
     * scene is returned at once, and render refuses to draw until background_loaded is set.
     */
    public static Scene create(GameModel game_model){
        scene.game=game_model;
        // The reset has to happen before the background task starts, because loadBackground reads
        // the cursor fields and the tutorial flags that reset restores.
        scene.reset();
        new AsyncTask<String, Float, String>() {
            @Override
            protected String doInBackground(String... params) {
                scene.loadBackground();
                return null;
            }
        }.execute("");
        // This restarts the time base for the interpolated loading stage that getLoadProgress
        // reports.
        scene.prog_time=System.currentTimeMillis();
        return scene;
    }
    /**
     * Generation state restarts for each world. layer1loc, layer2loc and layer3loc are re-rolled
     * in loadBackground instead.
     */
    private void reset(){
        // Restarting start_time makes getLaunchProgress hold back for the full LOAD_DISPLAY_TIME
        // again for each world that create sets up.
        start_time = System.currentTimeMillis();
        sequence_end_height=600;
        current_sequence=-1;
        sequence_end_position=-500;
        prior_sequence_end=-500;
        building_type=-1;
        coin_sequence_count=0;
        loadedhero=-1;
        lastbg1=-1;lastbg2=-1;lastbg3=-1;
        nlastbg1=-1;nlastbg2=-1;nlastbg3=-1;
        last_was_up=false;
        last_y_offset = 0.08f;
        enemy_group_ct=0;
        just_added_enemy=false;
        prototruk_loaded=false;
        tutorial_charge=false;
        tutorial_health=false;
        tutorial_dash=false;
        tutorial_adds=0;
        transitioning=false;
        last_cone_pos=0;
    }
    /**
     * Builds every skeleton sheet object on a background task, updating progress as it goes. It
     * sets done_loading only after the last sheet exists, so loadBackground and unload can wait on
     * progress.
     */
    public void execTask(){
        // We want various animations and effects to be loaded offscreen and then spawned in later
        new AsyncTask<String, Float, String>() {
            @Override
            protected String doInBackground(String... params) {
                // While progress is exactly 0.05, getLoadProgress adds time-based growth capped at
                // 0.4, so the bar moves during this long construction step.
                progress=0.05f;
                // The array is indexed by game.getHero(). Index 0 is the base hero, index 1 is the
                // rage form with the slam animations, and indexes 2 to 5 are four separate sheets
                // built from the same bike resources.
                herosheet = new SkeletonSheet[]{
                        new SkeletonSheet(activity, "singham", R.drawable.singham_spritesheet, R.drawable.singham_plist,
                                new String[]{"run", "hit", "jump", "stand", "throw", "belt", "fall"},
                                new String[]{
                                        "leftlowerarm", "leftupperarm", "leftshirtsleeve", "lefthand", "lefthand1",
                                        "lefthand2", "leftupperleg", "leftlowerleg", "leftshoefront",
                                        "neck", "head", "pelvis", "torso", "torso2", "torso3", "belt", "belt2",
                                        "belt3", "belt4", "belt5", "belt6", "belt7", "belt8", "belt9", "belt10", "belt11",
                                        "rightshoefront", "rightupperleg", "rightlowerleg", "rightlowerarm",
                                        "righthand", "righthand1", "righthand2", "righthand3",
                                        "rightupperarm", "rightshirtsleevetop"
                                },
                                -530, -425, 1.0f
                        ),
                        new SkeletonSheet(activity, "singhamrage", R.drawable.singhamrage_spritesheet, R.drawable.singhamrage_plist,
                                new String[]{"run",
                                        "slamjump", "slamdescend", "slamland", "slamapex"
                                },
                                new String[]{
                                        "leftlowerarm", "leftupperarm", "leftshirtsleeve", "lefthand", "lefthand1", "lefthand2",
                                        "lefthand4", "leftupperleg", "leftlowerleg",
                                        "leftshoefront",
                                        "neck", "head", "pelvis", "torso", "torso2", "torso3", "torso4",
                                        "torso5", "torso6", "belt", "belt2",
                                        "rightshoefront",
                                        "rightupperleg", "rightlowerleg", "rightlowerarm",
                                        "rightlowerarm1", "rightlowerarm2", "rightlowerarm3",
                                        "righthand", "righthand1", "righthand2", "righthand3", "righthand4", "righthand5", "righthand6",
                                        "rightupperarm", "rightupperarm1", "rightupperarm3", "rightupperarm4",
                                        "rightshirtsleevetop", "rightshirtsleevetop2", "rightshirtsleevetop3", "rightshirtsleevetop4",
                                        "kolar"
                                },
                                -530, -425, 0.7f
                        ),
                        new SkeletonSheet(activity, "bike", R.drawable.bike_spritesheet, R.drawable.bike_plist,
                                new String[]{"run",
                                },
                                new String[]{
                                        "tyre6", "tyre5", "bike"
                                },
                                -530, -425, 1.0f
                        ),
                        new SkeletonSheet(activity, "bike", R.drawable.bike_spritesheet, R.drawable.bike_plist,
                                new String[]{"run",
                                },
                                new String[]{
                                        "tyre6", "tyre5", "bike"
                                },
                                -530, -425, 1.0f
                        ),
                        new SkeletonSheet(activity, "bike", R.drawable.bike_spritesheet, R.drawable.bike_plist,
                                new String[]{"run",
                                },
                                new String[]{
                                        "tyre6", "tyre5", "bike"
                                },
                                -530, -425, 1.0f
                        ),
                        new SkeletonSheet(activity, "bike", R.drawable.bike_spritesheet, R.drawable.bike_plist,
                                new String[]{"run",
                                },
                                new String[]{
                                        "tyre6", "tyre5", "bike"
                                },
                                -530, -425, 1.0f
                        )
                };
                // prog_time is reset here so the next interpolated stage, capped at 0.9, measures
                // its growth from this moment rather than from the previous stage.
                progress=0.4f;
                prog_time=System.currentTimeMillis();
                // The jeep and boss sheets are used for jeep enemies on every background except 5.
                // Background 5 uses bigjeepsheet and bigbosssheet instead.
                jeepsheet=new SkeletonSheet(activity,"jeep1",R.drawable.jeep1_spritesheet,
                            R.drawable.jeep1_plist,
                new String[]{"run","fall"},
                        new String[]{"body","body2","tyre3","tyre3b","tyre4"},
                        -390,-1385,1.0f);
                bosssheet=new SkeletonSheet(activity,"enemyboss1",R.drawable.enemyboss1_spritesheet,
                        R.drawable.enemyboss1_plist,
                        new String[]{"attack","hit","fall","stand"},
                        new String[]{"lefthand3","knife",
                                "leftlowerarm","leftupperarm","leftshirtsleeve","lefthand1","leftupperleg","leftlowerleg",
                                "leftshoefront","neck","head","pelvis","torso2","torso3","rightshoefront",
                                "rightupperleg","rightlowerleg","rightlowerarm","righthand1","righthand2","rightupperarm","rightshirtsleevetop"
                        },
                        -500,-480,1.0f);
                bigjeepsheet=new SkeletonSheet(activity,"jeep2",R.drawable.jeep2_spritesheet,
                            R.drawable.jeep2_plist,
                        new String[]{"run","fall"},
                        new String[]{"body","body2","tyre2","tyre2b","tyre1"},
                        -390,-1385,1.0f);
                bigbosssheet=new SkeletonSheet(activity,"bosspolitician",R.drawable.bosspolitician_spritesheet,
                            R.drawable.bosspolitician_plist,
                        new String[]{"attack","hit","fall","stand"},
                        new String[]{"leftlowerarm","leftupperarm","leftshirtsleeve","lefthand1","lefthand",
                                "leftupperleg","leftlowerleg",
                                "leftshoefront","neck","head","pelvis","torso2","torso3","rightshoefront",
                                "rightupperleg","rightlowerleg","rightlowerarm","rightupperarm","rightshirtsleevetop",
                                "righthand1","righthand2","righthand"
                        },
                        -500,-480,1.0f);
                jeepexplodesheet=new SkeletonSheet(activity,"jeepexplode",R.drawable.jeepexplode_effect_spritesheet,
                        R.drawable.jeepexplode_effect_plist,
                        new String[]{"effect"},
                        new String[]{"p1","p2","p3","p4","p5","p6"},
                        0,-95,6.0f);
                // Indexed by enemy type 0 to 3, the same random type that addSequence passes to
                // game.addEnemy and that render reads back through getType.
                enemysheet= new SkeletonSheet[]{
                        new SkeletonSheet(activity, "enemyranged1", R.drawable.enemyranged1_spritesheet, R.drawable.enemyranged1_plist,
                                new String[]{"attack", "hit", "fall","stand"},
                                new String[]{"lefthand3","knife",
                                        "leftlowerarm","leftupperarm","leftshirtsleeve","lefthand1","leftupperleg","leftlowerleg",
                                        "leftshoefront","neck","head","pelvis","torso2","torso3","rightshoefront",
                                        "rightupperleg","rightlowerleg","rightlowerarm","righthand1","righthand2","rightupperarm","rightshirtsleevetop"
                                },
                                -550,-410,1.0f),
                        new SkeletonSheet(activity, "enemyranged2", R.drawable.enemyranged2_spritesheet, R.drawable.enemyranged2_plist,
                                new String[]{"attack", "hit", "fall","stand"},
                                new String[]{"lefthand3","knife",
                                        "leftlowerarm","leftupperarm","leftshirtsleeve","lefthand1","leftupperleg","leftlowerleg",
                                        "leftshoefront","neck","head","pelvis","torso2","torso3","rightshoefront",
                                        "rightupperleg","rightlowerleg","rightlowerarm","righthand1","righthand2","rightupperarm","rightshirtsleevetop"
                                },
                                -550,-410,1.0f),
                        new SkeletonSheet(activity,"enemymelee1",R.drawable.enemymelee1_spritesheet,
                                R.drawable.enemymelee1_plist,
                                new String[]{"attack","hit","fall","stand"},
                                new String[]{"leftupperarm","leftlowerarm",
                                        "leftshirtsleeve","lefthand1","lefthand2","leftupperleg","leftlowerleg",
                                        "leftshoefront","neck","head",
                                        "pelvis","torso2","torso3","rightshoefront","rightupperleg","rightlowerleg",
                                        "rightlowerarm","righthand1","rightupperarm","rightshirtsleevetop","righthand2"
                                },
                                -550,-410,1.0f),
                        new SkeletonSheet(activity,"enemymelee2",R.drawable.enemymelee2_spritesheet,
                                R.drawable.enemymelee2_plist,
                                new String[]{"attack","hit","fall","stand"},
                                new String[]{"leftupperarm","leftlowerarm",
                                        "leftshirtsleeve","lefthand1","lefthand2","leftupperleg","leftlowerleg",
                                        "leftshoefront","neck","head",
                                        "pelvis","torso2","torso3","rightshoefront","rightupperleg","rightlowerleg",
                                        "rightlowerarm","righthand1","rightupperarm","rightshirtsleevetop","righthand2"
                                },
                                -550,-410,1.0f)
                };
                progress=0.9f;
                boxbreaksheet = new SkeletonSheet(activity,"boxbreak",R.drawable.boxbreak_effect_spritesheet,
                        R.drawable.boxbreak_effect_plist,new String[]{"effect"},new String[]{
                        "p1","p2","p3","p4","p5","p6","p7","p8","p9","p10"
                },-50,-55,6.0f);
                thwacksheet1 = new SkeletonSheet(activity,"thwack1",R.drawable.thwack1_effecct_spritesheet,
                        R.drawable.thwack1_effect_plist,new String[]{"effect"},new String[]{
                        "p1","p2","p3","p4","p5","p6"
                },-50,-155,2.0f);
                thwacksheet2 = new SkeletonSheet(activity,"thwack2",R.drawable.thwack2_effect_spritesheet,
                        R.drawable.thwack2_effect_plist,new String[]{"effect"},new String[]{
                        "p1","p2","p3","p4","p5","p6"
                },-50,-155,2.0f);
                // Each of these assignments is a fixed step, so getLoadProgress reports these
                // values exactly, without interpolation.
                progress=0.91f;
                progress=0.92f;
                obstaclehit = new SkeletonSheet(activity,"obstaclehit", R.drawable.obstaclehit_effect_spritesheet,
                        R.drawable.obstaclehit_effect_plist,new String[]{"effect"},new String[]{
                        "p1","p2","p3","p4","p5","p6"
                },-75,-110,1.4f);
                progress=0.93f;
                progress=0.94f;
                progress=0.95f;
                enlargecircle = new SkeletonSheet(activity,"enlargecircle",R.drawable.enlargecircle_effect_spritesheet,
                        R.drawable.enlargecircle_effect_plist,new String[]{"effect"},new String[]{
                        "p1","p2","p3"
                },-200,-375,2.0f);
                progress=0.96f;
                rotatinglights = new SkeletonSheet(activity,"rotatinglights", R.drawable.rotatinglights_spritesheet,
                        R.drawable.rotatinglights_plist,new String[]{"effect"},new String[]{
                        "rlight2","rlight1"
                },-500,-500,0.7f);
                progress=0.97f;
                progress=0.99f;
                progress=1.0f;
                // done_loading is set only after progress reaches 1.0. Both render and isReady
                // depend on it.
                done_loading=true;
                return null;
            }
        }.execute("");
    }
    /**
     * Returns the smaller of the real load progress and the fraction of LOAD_DISPLAY_TIME seconds
     * that have elapsed, so loading never appears to finish faster than that time. It returns 0
     * while paused.
     */
    public float getLaunchProgress(){
        if(load_paused){
            return 0.0f;
        }
        // For example, with LOAD_DISPLAY_TIME 4 and 2000 ms elapsed, the time term is 0.5. With a
        // load progress of 0.9 the result is 0.5.
        return Math.min(getLoadProgress(),Math.min((System.currentTimeMillis() - start_time) / Params.LOAD_DISPLAY_TIME / 1000.0f, 1.0f));
    }
    /**
     * Turns the coarse progress steps into a smooth value. It grows by 0.00007 per millisecond
     * since prog_time during the two long stages, each capped at that stage's end value.
     */
    public float getLoadProgress(){
        // For example, 2000 ms into the 0.05 stage gives 0.05 + 0.14 = 0.19. Any later step value,
        // such as 0.9 or 1.0, is returned unchanged.
        return progress==0.05f?Math.min(0.4f,progress+(System.currentTimeMillis()-prog_time)*0.00007f):
                progress==0.4f?Math.min(0.9f,progress+(System.currentTimeMillis()-prog_time)*0.00007f):progress;
    }
    /**
     * Releases everything loadBackground and rendering loaded for the current world: the element
     * bitmaps, enemy and hero sheets, cone images, effect sheets and the shared shadow and
     * projectile images.
     */
    public void unloadBackground(){
        // Clearing this first makes render bail out before it touches items, which becomes null a
        // few lines below.
        background_loaded=false;
        for(BackgroundElement be:items){
            be.unload();
        }
        // unload checks items for null to tell whether a world is still loaded, so this assignment
        // marks the world as released.
        items=null;
        // Only sheets for enemies still in the list are released here. An enemy type with no live
        // enemy was already released when render removed its last enemy.
        for(EnemyModel e:game.getEnemies()){
            if(e.isJeep()){
                if(game.getCurrentBackground()==5){
                    bigjeepsheet.unload();
                    bigbosssheet.unload();
                }else {
                    jeepsheet.unload();bosssheet.unload();
                }
                jeepexplodesheet.unload();
            }else{
                enemysheet[e.getType()].unload();
            }
            e.unloadProjectile();
        }
        // Sheets that were never loaded are skipped. Setting loadedhero to -1 afterwards makes
        // render load the current hero sheet again on its next frame.
        for(SkeletonSheet sheet:herosheet){
            if(sheet!=null && sheet.isLoaded()){
                sheet.unload();
            }
        }
        loadedhero=-1;
        // Each cone releases the image of its own type, mirroring the per-cone release render
        // performs when a cone falls behind.
        for(ConeModel c:game.getCones()){
            activity.getAssetLoader().unload(Params.CONES[game.getCurrentBackground()][c.getType()]);
        }
        boxbreaksheet.unload();
        thwacksheet1.unload();
        thwacksheet2.unload();
        obstaclehit.unload();
        enlargecircle.unload();
        rotatinglights.unload();
        activity.getAssetLoader().unload(R.drawable.shadow);
        activity.getAssetLoader().unload(R.drawable.projectile_violet);
    }
    /**
     * Sets up a world for the current background. It waits for sheet construction, loads the
     * effect assets, preloads the slice, obstacle, cone, enemy and layer images, lays out the
     * repeating and standalone layers, places tutorial items and generates the first walkway
     * sequence.
     */
    public void loadBackground(){
        // Polls every 200 ms until execTask has built every sheet. Interruptions are ignored, so
        // the loop keeps waiting.
        while(progress<0.999f){
            try{
                Thread.sleep(200);
            }catch(InterruptedException e){}
        }
        // These effect sheets and the two shared images stay loaded for the whole world.
        // unloadBackground releases them.
        boxbreaksheet.load();
        thwacksheet1.load();
        thwacksheet2.load();
        obstaclehit.load();
        enlargecircle.load();
        rotatinglights.load();
        activity.getAssetLoader().load(R.drawable.shadow,1);
        activity.getAssetLoader().load(R.drawable.projectile_violet, 1);
        // The walkway cursor starts at x -500, and the previous sequence end is set to match, so
        // the first sequence begins behind the hero.
        sequence_end_position=-500;
        prior_sequence_end=-500;
        current_sequence=-1;
        enemy_group_ct=0;
        coin_next_pos=0;
        just_added_enemy=false;
        int current_background=game.getCurrentBackground();
        float[] depths= Params.BG_DEPTHS[current_background];
        int[] blurs= Params.BG_BLURS[current_background];
        float[] offsets= Params.BG_OFFSETS[current_background];
        // The camera starts at the hero. viewy sits 400 units below the hero height, the same
        // offset render applies each frame.
        viewx=game.getPosition();
        viewy=game.getHeight()-400;
        items=new LinkedList<BackgroundElement>();

        // Seeding last_time with the current game time makes the first frame's decay of
        // last_y_offset measure from this moment rather than from an older world.
        last_time=game.getTime();
        layer1loc=(float)Math.random()*1150/2;
        layer2loc=(float)Math.random()*1520/2;
        layer3loc=(float)Math.random()*1150/2;
        layer1depth=depths[0];
        layer2depth=depths[1];
        layer1blur=blurs[0];
        layer2blur=blurs[1];
        layer1offset=offsets[0];
        layer2offset=offsets[1];
        // Only backgrounds whose depth table has a third entry get a third layer. Otherwise the
        // layer-3 fields keep their earlier values.
        if(depths.length>2){
            layer3depth=depths[2];
            layer3blur=blurs[2];
            layer3offset=offsets[2];
        }
        // Preload some of the items
        for(int i=1;i<Params.BUILDING_MID_SLICE_LENGTH[current_background].length;i++){
            // Middle slices are named bg{background}_m{type}{letter}, with letters from 'a'. For
            // example, type 1 with three sections preloads bg2_m1a, bg2_m1b and bg2_m1c on
            // background 2.
            for(int j=0;j<Params.BUILDING_MIDDLE_SECTIONS[current_background][i-1];j++){
                activity.getAssetLoader().preload(activity.getResources().getIdentifier("bg"+current_background+"_m"+i+(char)(j+'a'), "drawable", activity.getPackageName()),1);
            }
        }
        // Obstacle images are named bg1_obstacle1, bg1_obstacle2 and so on for every background.
        // Their count is taken from the collision box table of the current background.
        for(int i=0;i<Params.OBSTACLE_COLLISION_BOX[current_background].length;i++){
            activity.getAssetLoader().preload(activity.getResources().getIdentifier("bg1_obstacle"+(i+1), "drawable", activity.getPackageName()),1);
        }
        for(int i=0;i<Params.CONES[current_background].length;i++){
            activity.getAssetLoader().preload(Params.CONES[current_background][i],1);
        }
        // All four enemy types are preloaded because addSequence may spawn any type and then calls
        // load on its sheet.
        for(int i=0;i<4;i++){
            enemysheet[i].preload();
        }
        for(int i=0;i<Params.NUM_BUILDINGS[current_background].length;i++) {
            for (int j = 0; j < Params.NUM_BUILDINGS[current_background][i]; j++) {
                // Layer images use two-digit numbers: j 0 gives _01 and j 9 gives _10.
                if(j<9){
                    activity.getAssetLoader().preload(activity.getResources().getIdentifier("bg" + current_background + "_layer" + (i + 1) + "_0" + (j + 1), "drawable", activity.getPackageName()), 1);
                }else {
                    activity.getAssetLoader().preload(activity.getResources().getIdentifier("bg" + current_background + "_layer" + (i + 1) + "_" + (j + 1), "drawable", activity.getPackageName()), 1);
                }
            }
        }
        // Places the first standalone buildings ahead of the initial camera position. render keeps
        // calling this each frame afterwards.
        addBackgroundBuildings(viewx);
        // Non-standalone layers are tiled from a fixed strip of slices. render shifts each slice
        // right by the full strip length once it scrolls past, so the strip repeats forever.
        for(int i=0;i<depths.length;i++){
            if(!Params.BG_IS_STANDALONE[current_background][i]){
                float slicewd=BackgroundElement.getSliceWidth(Params.BG_SLICEWD[current_background][i],blurs[i]);
                int num_slice=Params.NUM_BUILDINGS[current_background][i];
                // Enough whole cycles of the layer's images are laid out to cover 2304 units with
                // spare. For example, 3 images 400 wide give int(2304/1200 + 2.1) = 4 cycles,
                // which is 12 slices.
                int total_slices=num_slice*(int)(2304.0f/(num_slice*slicewd)+2.1f);
                // A random fractional slot offset rotates the strip, so each world shows the layer
                // starting at a different image and sub-slice position.
                float hoffset=(float)Math.random()*total_slices;
                for (int j = 0; j < total_slices; j++) {
                    int identifier = activity.getResources().getIdentifier("bg" + current_background + "_layer" + (i+1) + "_0" + ((j%num_slice)+1), "drawable", activity.getPackageName());
                    // The wrapped slot minus total_slices places every slice at or left of x 0,
                    // spaced depth times the slice width apart. The height is the layer offset
                    // scaled by depth.
                    add(identifier, (((j+hoffset) % total_slices) - total_slices) * (depths[i] * slicewd), depths[i] * offsets[i], depths[i], blurs[i], slicewd, true,false);
                }
            }
        }
        // Tutorial items go at fixed x positions only while their shared preference flag is still
        // unset. They are inserted directly rather than through the random generator.
        if(!activity.getSharedPref().getBoolean("tutorial_1",false)) {
            game.addObstacle(add(activity.getResources().getIdentifier("bg1_obstacle1", "drawable", activity.getPackageName()), 4200, sequence_end_height - 50 - Params.OBSTACLE_VERTICAL_OFFSET[current_background][0], 0.999f, 1, 500, false,false),1);
        }
        activity.getSharedPref().getBoolean("tutorial_2",false);
        // These flags are cleared again right after their items are placed below, so the tutorial
        // items appear once per loaded world.
        if(!activity.getSharedPref().getBoolean("tutorial_5",false))
            tutorial_charge=true;
        if(!activity.getSharedPref().getBoolean("tutorial_7",false))
            tutorial_health=true;
        if(!activity.getSharedPref().getBoolean("tutorial_12",false)) {
            tutorial_adds=2;
            tutorial_dash=true;
        }
        if(tutorial_health){
            // Collectables are placed 100 above the starting walkway height, which has been reset
            // to 600 by create or by the constructor.
            game.addHealth(add(R.drawable.hotdog, 6750, sequence_end_height + 100, 0.999f,1, 135, false,false));
            tutorial_health=false;
        }
        if(tutorial_charge) {
            // The charge tutorial also places obstacle type 2 further on, registered with the game
            // as type 2.
            game.addCharge(add(R.drawable.gameplay_powercore, 15750, sequence_end_height + 100, 0.999f,1, 135, false,false));
            game.addObstacle(add(activity.getResources().getIdentifier("bg1_obstacle2", "drawable", activity.getPackageName()), 18000, sequence_end_height - 50 - Params.OBSTACLE_VERTICAL_OFFSET[current_background][1], 0.999f,1, 500, false,false),2);
            tutorial_charge=false;
        }
        if(!activity.getSharedPref().getBoolean("tutorial_13",false)) {
            game.addDuplicator(add(R.drawable.gameplay_duplicator, 12750, sequence_end_height + 100, 0.999f, 1,135, false,false));
        }
        if(!activity.getSharedPref().getBoolean("tutorial_15",false)) {
            game.addBelt(add(R.drawable.gameplay_belt, 9750, sequence_end_height + 100, 0.999f, 1,135, false,false));
        }
        // The first sequence is marked initial, so addSequence puts obstacles but no enemies in
        // it.
        addSequence(true);
        // Set last, so render draws nothing until the layers and the first walkway are in place.
        background_loaded=true;
    }
    /**
     * Appends one walkway sequence at the cursor. It picks the sequence, then for each part letter
     * adds the slice image, records walkable building start and end points with the game, advances
     * the cursor and places obstacles, enemies, cones, props, collectables and coins.
     */
    public void addSequence(boolean isinitial){
        int current_background=game.getCurrentBackground();
        // This sequence's start is saved here before the cursor moves. render uses it to decide
        // when to call again.
        prior_sequence_end=sequence_end_position;
        if(current_sequence!=-1){
            // Builds a weighted candidate list of the sequences allowed to follow the current one.
            // Only sequences whose simulated end height stays inside the height limits are kept.
            LinkedList<Integer> candidates=new LinkedList<Integer>();
            for(int i=0;i<Params.SEQUENCE_TRANSITION_MATRIX[current_sequence].length;i++){
                // The transition matrix entry is a weight: an entry of 2 adds the index twice.
                // Rows {0,2,1} with every end height in range give [1,1,2], so sequence 1 is
                // picked with probability 2/3.
                for(int k=0;k<Params.SEQUENCE_TRANSITION_MATRIX[current_sequence][i];k++){
                    float last_height=sequence_end_height;
                    float curr_height=last_height;
                    // Replays the candidate's parts without placing anything. Slopes move the base
                    // by the current building type's slope height, gaps are skipped, and each
                    // other part sets the end height to base plus step times its height diff.
                    for(int j=0;j<Params.SEQUENCE_HEIGHT_DIFFS[i].length;j++){
                        if(Params.SEQUENCE_PARTS[i][j]=='u'){
                            curr_height+=Params.SLOPE_HEIGHT_DIFF[current_background][building_type];
                        }else if(Params.SEQUENCE_PARTS[i][j]=='d'){
                            curr_height-=Params.SLOPE_HEIGHT_DIFF[current_background][building_type];
                        }
                        if(Params.SEQUENCE_PARTS[i][j]=='g'){
                            continue;
                        }
                        last_height=curr_height+Params.SEQUENCE_HEIGHT_STEP*Params.SEQUENCE_HEIGHT_DIFFS[i][j];
                    }
                    if(last_height>Params.MIN_HEIGHT && last_height<Params.MAX_HEIGHT){
                        candidates.add(i);
                    }
                }
            }
            // At least one candidate must pass the height check, because get on an empty list
            // throws IndexOutOfBoundsException.
            current_sequence=candidates.get((int)(Math.random()*candidates.size()));
        }else {
            // The first sequence of a world picks a building type from 1 to one less than the
            // section table length, then uses sequence 0.
            building_type=(int)(Math.random()*(Params.BUILDING_MIDDLE_SECTIONS[current_background].length-1)+1);
            current_sequence=0;
        }
        // max_height tracks the highest walkway or obstacle-derived height in this sequence.
        // Collectables are placed relative to it so they stay above anything placed earlier.
        float last_height=sequence_end_height;
        float max_height=last_height;
        for(int i=0;i<Params.SEQUENCE_PARTS[current_sequence].length;i++){
            boolean obs_added=false;
            // The height and x at the start of this part are kept so coin heights can be
            // interpolated along a slope.
            float sequence_start_height=sequence_end_height;
            float last_position=sequence_end_position;
            switch (Params.SEQUENCE_PARTS[current_sequence][i]) {
                case 'l':
                    // The left end slice is centred half its width past the cursor, rounded to a
                    // multiple of inSampleSize. A length of 300 with inSampleSize 2 gives
                    // int(75.1) * 2 = 150.
                    add(activity.getResources().getIdentifier("bg" + current_background + "_m" + building_type + "a", "drawable", activity.getPackageName()),
                            sequence_end_position + (int) (Params.BUILDING_LEFT_SLICE_LENGTH[current_background][building_type] / MainActivity.bfo.inSampleSize / 2.0f + 0.1f) * MainActivity.bfo.inSampleSize,
                            sequence_end_height + Params.SEQUENCE_HEIGHT_STEP * Params.SEQUENCE_HEIGHT_DIFFS[current_sequence][i] - 362, 1.0f, 1,
                            Params.BUILDING_LEFT_SLICE_LENGTH[current_background][building_type],false,false);
                    // The cursor advances one sample step less than the slice width, so
                    // neighbouring slices overlap. A length of 300 with inSampleSize 2 gives
                    // int(149.1) * 2 = 298.
                    sequence_end_position += (int) (Params.BUILDING_LEFT_SLICE_LENGTH[current_background][building_type] / MainActivity.bfo.inSampleSize + 0.1f - 1.0f) * MainActivity.bfo.inSampleSize;
                    last_height=sequence_end_height+Params.SEQUENCE_HEIGHT_STEP*Params.SEQUENCE_HEIGHT_DIFFS[current_sequence][i];
                    // Starts a walkable segment 20 units inside the left edge of this end slice,
                    // at its surface height.
                    game.addBuildingStart(new float[]{sequence_end_position-Params.BUILDING_LEFT_SLICE_LENGTH[current_background][building_type]+20, last_height}, Math.random() < 0.0);
                    break;
                case 'm':
                    // Picks a random middle variant letter: 97 is 'a', and the value is below the
                    // number of sections for this type.
                    add(activity.getResources().getIdentifier("bg"+current_background+"_m"+building_type+(char)((int)(Math.random()*Params.BUILDING_MIDDLE_SECTIONS[current_background][building_type-1])+97), "drawable", activity.getPackageName()),
                            sequence_end_position+(int)(Params.BUILDING_MID_SLICE_LENGTH[current_background][building_type]/MainActivity.bfo.inSampleSize/2.0f+0.1f)*MainActivity.bfo.inSampleSize,
                            sequence_end_height+Params.SEQUENCE_HEIGHT_STEP*Params.SEQUENCE_HEIGHT_DIFFS[current_sequence][i]-362, 1.0f, 1,
                            Params.BUILDING_MID_SLICE_LENGTH[current_background][building_type],false,false);
                    sequence_end_position+=(int)(Params.BUILDING_MID_SLICE_LENGTH[current_background][building_type]/MainActivity.bfo.inSampleSize+0.1f-1)*MainActivity.bfo.inSampleSize;
                    last_height=sequence_end_height+Params.SEQUENCE_HEIGHT_STEP*Params.SEQUENCE_HEIGHT_DIFFS[current_sequence][i];
                    // An obstacle or enemy goes here when either a new placement passes the game's
                    // obstacle check, or a pending group continues after a slice without an enemy.
                    // The previous part must not be an up slope, and the last coin must be left of
                    // this slice.
                    if((enemy_group_ct==0 && game.shouldAddObstacle(sequence_end_position,Params.SEQUENCE_OBSTACLE_PROB[current_sequence][i])
                            || enemy_group_ct>0 && !just_added_enemy && Math.random()<Params.IN_GROUP_GENERATION_PROB) && !last_was_up && coin_next_pos<sequence_end_position-Params.BUILDING_MID_SLICE_LENGTH[current_background][building_type]){
                        // Enemies are never placed in the initial sequence, and a pending group
                        // always takes the enemy branch even if the random chance fails.
                        if ((Math.random()<Params.CHANCE_OF_ENEMY || enemy_group_ct>0) && !isinitial){
                            if(enemy_group_ct==0) {
                                enemy_group_ct = (int) (Math.random() + 1);
                            }
                            int type=(int)(Math.random()*4);
                            // The enemy spans this slice from its left edge to its right edge, at
                            // the slice's surface height.
                            game.addEnemy(type,sequence_end_position-Params.BUILDING_MID_SLICE_LENGTH[current_background][building_type],sequence_end_position,last_height);
                            // If the game now reports a jeep and no jeep sheet is loaded, the
                            // jeep, boss and explosion sheets for this background are loaded.
                            // Otherwise the sheet for the random enemy type is loaded.
                            if(game.isJeepActive() && !jeepsheet.isLoaded() && !bigjeepsheet.isLoaded()){
                                if(current_background==5) {
                                    bigjeepsheet.load();
                                    bigbosssheet.load();
                                }else {
                                    jeepsheet.load();
                                    bosssheet.load();
                                }
                                jeepexplodesheet.load();
                            }else {
                                enemysheet[type].load();
                            }
                            // The body only acts when the walk reaches ten parts back, so a cone
                            // can appear only if the ten previous parts were all middle slices and
                            // the tenth lies past index 0.
                            for(int j=i-1;j>=i-10 && j>0 && Params.SEQUENCE_PARTS[current_sequence][j]=='m';j--){
                                if(j!=i-10){
                                    continue;
                                }
                                if(Math.random()<Params.CONE_PROBABILITY) {
                                    game.addCone((int) (Math.random() * Params.CONES[game.getCurrentBackground()].length), sequence_end_position - Params.BUILDING_MID_SLICE_LENGTH[current_background][building_type] * 10, last_height);
                                }
                            }
                            // This raises max_height by the enemy's collision box, so collectables
                            // placed later in the sequence clear the enemy.
                            max_height=Math.max(max_height,last_height-Params.ENEMY_COLLISION_BOX[type][1]);
                            enemy_group_ct--;
                            just_added_enemy=true;
                        }else {
                            // Obstacle types run from 1 to the number of collision boxes. Index
                            // type - 1 reads that type's offsets and box.
                            int type=(int)(Math.random()*Params.OBSTACLE_COLLISION_BOX[current_background].length)+1;
                            // The obstacle is centred in the slice and lowered by 50 plus its
                            // vertical offset. Its depth of 0.999 sorts it just after the depth
                            // 1.0 building slices in items.
                            game.addObstacle(add(activity.getResources().getIdentifier("bg1_obstacle" + type, "drawable", activity.getPackageName()), sequence_end_position-Params.BUILDING_MID_SLICE_LENGTH[current_background][building_type]/2, last_height - 50 - Params.OBSTACLE_VERTICAL_OFFSET[current_background][type - 1], 0.999f,1, 500,false,false),type);
                            max_height=Math.max(max_height,last_height-Params.OBSTACLE_COLLISION_BOX[current_background][type-1][1]-Params.OBSTACLE_VERTICAL_OFFSET[current_background][type-1]);
                        }
                        obs_added=true;
                    }else if(game.isJeepActive() && !just_added_enemy && sequence_end_position-last_cone_pos>500+1000*Math.random()){
                        game.addCone((int)(Math.random()*Params.CONES[game.getCurrentBackground()].length),sequence_end_position-Params.BUILDING_MID_SLICE_LENGTH[current_background][building_type]*10,last_height);
                        just_added_enemy=true;
                        last_cone_pos=sequence_end_position;
                    }else if(Math.random()<0.1){
                        add(activity.getResources().getIdentifier("prop"+(int)(Math.random()*12+1), "drawable", activity.getPackageName()),
                                sequence_end_position-Params.BUILDING_MID_SLICE_LENGTH[current_background][building_type]/2, last_height+0, 0.9999f, 1,500,false,false);
                        just_added_enemy=false;
                    }else{
                        just_added_enemy=false;
                    }
                    break;
                case 'r':
                    // The right end reuses the left end image, with the reverse flag set so it is
                    // drawn mirrored.
                    add(activity.getResources().getIdentifier("bg"+current_background+"_m"+building_type+"a", "drawable", activity.getPackageName()),
                            sequence_end_position+(int)(Params.BUILDING_LEFT_SLICE_LENGTH[current_background][building_type]/MainActivity.bfo.inSampleSize/2.0f+0.1f)*MainActivity.bfo.inSampleSize,
                            sequence_end_height+Params.SEQUENCE_HEIGHT_STEP*Params.SEQUENCE_HEIGHT_DIFFS[current_sequence][i]-362, 1.0f, 1,
                            Params.BUILDING_LEFT_SLICE_LENGTH[current_background][building_type],false,true);
                    sequence_end_position+=(int)(Params.BUILDING_LEFT_SLICE_LENGTH[current_background][building_type]/MainActivity.bfo.inSampleSize+0.1f-1)*MainActivity.bfo.inSampleSize;
                    last_height=sequence_end_height+Params.SEQUENCE_HEIGHT_STEP*Params.SEQUENCE_HEIGHT_DIFFS[current_sequence][i];
                    // Ends the walkable segment 20 units inside the right edge, at its surface
                    // height.
                    game.addBuildingEnd(new float[]{sequence_end_position - 20, last_height});
                    break;
                case 'd':
                    // A run of down slopes splits the walkway once, at its top. Later down slopes
                    // in the same run only add the split after themselves.
                    if (i == 0 || Params.SEQUENCE_PARTS[current_sequence][i - 1] != 'd') {
                        game.addBuildingEnd(new float[]{sequence_end_position,last_height});
                        game.addBuildingStart(new float[]{sequence_end_position, last_height}, false);
                    }
                    // For a down slope the base is lowered before the image is placed, so the
                    // incline image sits at the lower end height, the same as an up slope.
                    sequence_end_height = sequence_end_height - Params.SLOPE_HEIGHT_DIFF[current_background][building_type];
                    // The incline image is centred at half its width, rounded to twice
                    // inSampleSize. A length of 400 with inSampleSize 2 gives int(50.1) * 4 = 200.
                    add(activity.getResources().getIdentifier("bg" + current_background + "_m" + building_type + (char) ((int) (Math.random() * Params.BUILDING_MIDDLE_SECTIONS[current_background][building_type - 1]) + 97) + "_incline", "drawable", activity.getPackageName()),
                            sequence_end_position+(int)(Params.BUILDING_SLOPE_SLICE_LENGTH[current_background][building_type]/MainActivity.bfo.inSampleSize/4.0f+0.1f)*MainActivity.bfo.inSampleSize*2,
                            sequence_end_height + Params.SEQUENCE_HEIGHT_STEP * Params.SEQUENCE_HEIGHT_DIFFS[current_sequence][i] - 362, 1.0f, 2, Params.BUILDING_SLOPE_SLICE_LENGTH[current_background][building_type],false,true);
                    // The cursor advances by the incline width less two sample steps. A length of
                    // 400 with inSampleSize 2 gives int(99.1) * 4 = 396.
                    sequence_end_position += (int) (Params.BUILDING_SLOPE_SLICE_LENGTH[current_background][building_type] / MainActivity.bfo.inSampleSize / 2.0f + 0.1f - 1.0f) * MainActivity.bfo.inSampleSize * 2;
                    last_height=sequence_end_height+Params.SEQUENCE_HEIGHT_STEP*Params.SEQUENCE_HEIGHT_DIFFS[current_sequence][i];
                    game.addBuildingEnd(new float[]{sequence_end_position, last_height});
                    game.addBuildingStart(new float[]{sequence_end_position, last_height}, false);
                    break;
                case 'u':
                    // The up incline is placed before the base rises, so its image also sits at
                    // the lower height.
                    add(activity.getResources().getIdentifier("bg"+current_background+"_m"+building_type+(char)((int)(Math.random()*Params.BUILDING_MIDDLE_SECTIONS[current_background][building_type-1])+97)+"_incline", "drawable", activity.getPackageName()),
                            sequence_end_position+(int)(Params.BUILDING_SLOPE_SLICE_LENGTH[current_background][building_type]/MainActivity.bfo.inSampleSize/4.0f+0.1f)*MainActivity.bfo.inSampleSize*2,
                            sequence_end_height+Params.SEQUENCE_HEIGHT_STEP*Params.SEQUENCE_HEIGHT_DIFFS[current_sequence][i]-362, 1.0f, 2,
                            Params.BUILDING_SLOPE_SLICE_LENGTH[current_background][building_type],false,false);
                    // Like down slopes, only the first up slope in a run splits the walkway at its
                    // foot. Every up slope splits it again at its top.
                    if(i==0 || Params.SEQUENCE_PARTS[current_sequence][i-1]!='u') {
                        game.addBuildingEnd(new float[]{sequence_end_position, last_height});
                        game.addBuildingStart(new float[]{sequence_end_position, last_height}, false);
                    }
                    sequence_end_position+=(int)(Params.BUILDING_SLOPE_SLICE_LENGTH[current_background][building_type]/MainActivity.bfo.inSampleSize/2.0f+0.1f-1)*MainActivity.bfo.inSampleSize*2;
                    sequence_end_height+=Params.SLOPE_HEIGHT_DIFF[current_background][building_type];
                    last_height=sequence_end_height+Params.SEQUENCE_HEIGHT_STEP*Params.SEQUENCE_HEIGHT_DIFFS[current_sequence][i];
                    game.addBuildingEnd(new float[]{sequence_end_position, last_height});
                    game.addBuildingStart(new float[]{sequence_end_position, last_height}, false);
                    break;
                case 'g':
                    // A gap only moves the cursor, by the part's height diff times
                    // SEQUENCE_GAP_STEP minus 1. The next slice may use another building type,
                    // from 1 to the section table length.
                    sequence_end_position+=Params.SEQUENCE_HEIGHT_DIFFS[current_sequence][i]*Params.SEQUENCE_GAP_STEP-1;
                    building_type=(int)(Math.random()*Params.BUILDING_MIDDLE_SECTIONS[current_background].length+1);
                default:
                    break;
            }
            // Read by the next middle slice, which never places an obstacle or enemy right after
            // an up slope.
            last_was_up=Params.SEQUENCE_PARTS[current_sequence][i]=='u';
            max_height=Math.max(max_height,last_height);
            // A gap or a new obstacle or enemy ends the current coin run, so coins never continue
            // across it.
            if(Params.SEQUENCE_PARTS[current_sequence][i]=='g' || obs_added){
                coin_sequence_count=0;
                coin_sequence_length=0;
                continue;
            }
            // An active run keeps placing coins at COIN_SPACING across this slice until it reaches
            // its length or the slice end. It stops once the run is complete.
            if(coin_sequence_count>0){
                if(coin_sequence_count<coin_sequence_length && Params.SEQUENCE_PARTS[current_sequence][i]!='g'){
                    while (coin_sequence_count<coin_sequence_length && coin_next_pos<sequence_end_position) {
                        // The coin follows the slope. For a slice from 1000 to 1400 that rises
                        // 100, a coin at 1100 is 0.75 * 100 = 75 below the end surface, plus
                        // coinheight.
                        game.addCoin(add(R.drawable.plumbercoin_gameplay, coin_next_pos, coinheight+last_height-(sequence_end_height-sequence_start_height)*(sequence_end_position-coin_next_pos)/(sequence_end_position-last_position), 0.999f, 1,135, false,false));
                        coin_next_pos+=Params.COIN_SPACING;
                        coin_sequence_count++;
                    }
                }else{
                    coin_sequence_count=0;
                }
            }else{
                // At most one collectable kind starts per slice, tried in the order charge,
                // magnet, duplicator, belt, health, coin. Each needs the game's own check to pass
                // and the previous item to end no more than 62.5 past the slice start.
                if(Params.SEQUENCE_PARTS[current_sequence][i]!='g' && game.shouldAddCharge(sequence_end_position,sequence_end_position-last_position) && last_position-coin_next_pos>-62.5f){
                    coinheight=0;
                    float random=(float)Math.random();
                    // COIN_HEIGHT_PROB is read as cumulative thresholds: the first row whose
                    // threshold exceeds the draw gives the height. If no row matches, the height
                    // stays 0.
                    for(float[] height_prob:Params.COIN_HEIGHT_PROB){
                        if(random<height_prob[1]){
                            coinheight=height_prob[0];
                            break;
                        }
                    }
                    // Slices shorter than 125 get the item centred. Otherwise it lands uniformly
                    // between 62.5 from each end: for a slice from 1000 to 1400, between 1062.5
                    // and 1337.5.
                    if (sequence_end_position-last_position-125<0) {
                        coin_next_pos=(sequence_end_position-last_position)/2+last_position;
                    }else {
                        coin_next_pos = (float) ((sequence_end_position - last_position - 125) * Math.random() + last_position + 62.5);
                    }
                    // Power-ups sit above max_height rather than the local surface, so they clear
                    // every slope top and obstacle placed earlier in the sequence.
                    game.addCharge(add(R.drawable.gameplay_powercore, coin_next_pos, coinheight+max_height, 0.999f, 1, 135, false, false));
                }else if(Params.SEQUENCE_PARTS[current_sequence][i]!='g' && game.shouldAddMagnet(sequence_end_position,sequence_end_position-last_position) && last_position-coin_next_pos>-62.5f){
                    coinheight=0;
                    float random=(float)Math.random();
                    for(float[] height_prob:Params.COIN_HEIGHT_PROB){
                        if(random<height_prob[1]){
                            coinheight=height_prob[0];
                            break;
                        }
                    }
                    if (sequence_end_position-last_position-125<0) {
                        coin_next_pos=(sequence_end_position-last_position)/2+last_position;
                    }else {
                        coin_next_pos = (float) ((sequence_end_position - last_position - 125) * Math.random() + last_position + 62.5);
                    }
                    game.addMagnet(add(R.drawable.gameplay_magnet, coin_next_pos, coinheight +max_height, 0.999f,1, 135, false,false));
                }else if(Params.SEQUENCE_PARTS[current_sequence][i]!='g' && game.shouldAddDuplicator(sequence_end_position,sequence_end_position-last_position) && last_position-coin_next_pos>-62.5f){
                    coinheight=0;
                    float random=(float)Math.random();
                    for(float[] height_prob:Params.COIN_HEIGHT_PROB){
                        if(random<height_prob[1]){
                            coinheight=height_prob[0];
                            break;
                        }
                    }
                    if (sequence_end_position-last_position-125<0) {
                        coin_next_pos=(sequence_end_position-last_position)/2+last_position;
                    }else {
                        coin_next_pos = (float) ((sequence_end_position - last_position - 125) * Math.random() + last_position + 62.5);
                    }
                    game.addDuplicator(add(R.drawable.gameplay_duplicator, coin_next_pos, coinheight+max_height, 0.999f, 1, 135, false, false));
                }else if(Params.SEQUENCE_PARTS[current_sequence][i]!='g' && game.shouldAddBelt(sequence_end_position,sequence_end_position-last_position) && last_position-coin_next_pos>-62.5f){
                    coinheight=0;
                    float random=(float)Math.random();
                    for(float[] height_prob:Params.COIN_HEIGHT_PROB){
                        if(random<height_prob[1]){
                            coinheight=height_prob[0];
                            break;
                        }
                    }
                    if (sequence_end_position-last_position-125<0) {
                        coin_next_pos=(sequence_end_position-last_position)/2+last_position;
                    }else {
                        coin_next_pos = (float) ((sequence_end_position - last_position - 125) * Math.random() + last_position + 62.5);
                    }
                    game.addBelt(add(R.drawable.gameplay_belt, coin_next_pos, coinheight +max_height, 0.999f, 1, 135, false,false));
                }else if(Params.SEQUENCE_PARTS[current_sequence][i]!='g' && game.shouldAddHealth(sequence_end_position,sequence_end_position-last_position) && last_position-coin_next_pos>-62.5f){
                    coinheight=0;
                    float random=(float)Math.random();
                    for(float[] height_prob:Params.COIN_HEIGHT_PROB){
                        if(random<height_prob[1]){
                            coinheight=height_prob[0];
                            break;
                        }
                    }
                    if (sequence_end_position-last_position-125<0) {
                        coin_next_pos=(sequence_end_position-last_position)/2+last_position;
                    }else {
                        coin_next_pos = (float) ((sequence_end_position - last_position - 125) * Math.random() + last_position + 62.5);
                    }
                    game.addHealth(add(R.drawable.hotdog, coin_next_pos, coinheight +max_height, 0.999f,1, 135, false,false));
                }else if(Params.SEQUENCE_PARTS[current_sequence][i]!='g' && game.shouldAddCoin(sequence_end_position,sequence_end_position-last_position) && last_position-coin_next_pos>-62.5f){
                    coinheight=0;
                    float random=(float)Math.random();
                    for(float[] height_prob:Params.COIN_HEIGHT_PROB){
                        if(random<height_prob[1]){
                            coinheight=height_prob[0];
                            break;
                        }
                    }
                    if (sequence_end_position-last_position-125<0) {
                        coin_next_pos=(sequence_end_position-last_position)/2+last_position;
                    }else {
                        coin_next_pos = (float) ((sequence_end_position - last_position - 125) * Math.random() + last_position + 62.5);
                    }
                    // The run length is MIN_COIN_STRING plus a random value below 4, truncated to
                    // an int.
                    coin_sequence_length = (int) (Params.MIN_COIN_STRING + 4 * Math.random());
                    coin_sequence_count=0;
                    // Where two middle slices follow each other, there is room for a whole coin
                    // pattern. A random grid from COIN_PATTERNS is stamped instead of a linear
                    // run.
                    if (Params.SEQUENCE_PARTS[current_sequence].length>i + 1 && Params.SEQUENCE_PARTS[current_sequence][i] == 'm' && Params.SEQUENCE_PARTS[current_sequence][i + 1] == 'm') {
                        int coin_type= (int)(Params.COIN_PATTERNS.length*Math.random());
                        float coinsz=Params.COIN_PATTERN_SPACING;
                        for(int c=0;c<Params.COIN_PATTERNS[coin_type][0].length;c++){
                            for(int r=0;r<Params.COIN_PATTERNS[coin_type].length;r++){
                                if(Params.COIN_PATTERNS[coin_type][r][c]){
                                    // Rows are counted from the top: in a 3-row pattern, row 0 is
                                    // two pattern spacings above the lowest coin height plus the
                                    // surface.
                                    game.addCoin(add(R.drawable.plumbercoin_gameplay,coin_next_pos+c*coinsz,(Params.COIN_PATTERNS[coin_type].length-r-1)*coinsz+(Params.COIN_HEIGHT_PROB[0][0]+last_height),0.999f,1,135,false,false));
                                }
                            }
                        }
                        // The cursor moves past the pattern's width, measured from its last row.
                        // coin_sequence_count stays 0, so the next slice picks a new item rather
                        // than continuing the run.
                        coin_next_pos+=Params.COIN_PATTERNS[coin_type][Params.COIN_PATTERNS[coin_type].length-1].length*coinsz;
                    }else {
                        // Starts the linear run on this slice. Later slices continue it through
                        // the active-run branch above.
                        while (coin_sequence_count < coin_sequence_length && coin_next_pos < sequence_end_position) {
                            game.addCoin(add(R.drawable.plumbercoin_gameplay, coin_next_pos, coinheight + last_height - (sequence_end_height - sequence_start_height) * (sequence_end_position - coin_next_pos) / (sequence_end_position - last_position), 0.999f, 1, 135, false,false));
                            coin_next_pos += Params.COIN_SPACING;
                            coin_sequence_count++;
                        }
                    }
                }
            }
        }
        Math.max(max_height,last_height);
        // The next sequence starts from the height of this one's last part.
        sequence_end_height=last_height;
    }
    /**
     * Creates an element and inserts it so items stays sorted by descending depth. render draws in
     * list order, so deeper layers are drawn first. The element is returned so callers can
     * register it with the game.
     */
    public BackgroundElement add(int resource, float position, float heightforbase, float depth,int blur, float width, boolean repeat,boolean reverse) {
        // Every placed element is raised by the platform offset of the current background. The
        // table index is background - 1, so background numbers start at 1.
        float offset= Params.PLATFORM_OFFSETS[game.getCurrentBackground()-1];
        int i=0;
        for (BackgroundElement be : items) {
            // Insertion happens before the first element that is strictly shallower. An element of
            // equal depth therefore goes after the existing ones and keeps the order in which they
            // were added.
            if (be.getDepth() < depth) {
                BackgroundElement elem=new BackgroundElement(activity.getAssetLoader(), resource, position, heightforbase + offset, depth,blur, width, repeat, reverse);
                items.add(i, elem);
                return elem;
            }
            i++;
        }
        BackgroundElement elem=new BackgroundElement(activity.getAssetLoader(), resource, position, heightforbase + offset, depth, blur,width, repeat,reverse);
        items.add(i, elem);
        return elem;
    }
    /**
     * Removes the element from drawing and releases its bitmap.
     */
    public void remove(BackgroundElement element){
        items.remove(element);
        element.unload();
    }
    /**
     * Waits until sheet construction has finished, then releases the current world if one is
     * loaded.
     */
    private void unload(){
        // Polls every 100 ms, because unloadBackground needs the sheet objects that execTask
        // creates.
        while(getLoadProgress()<0.999f){
            try{
                Thread.sleep(100);
            }catch(InterruptedException e){}
        }
        if(items!=null){
            unloadBackground();
        }
        // System.gc only requests a collection, after the released bitmaps drop their references.
        System.gc();
    }
    /**
     * For each standalone layer, places one random building when the layer's next spawn x is
     * within a lookahead of x, then moves that spawn x further ahead. Being called each frame, it
     * adds at most one building per layer per call.
     */
    public void addBackgroundBuildings(float x){
        int current_background=game.getCurrentBackground();
        // The layer 1 lookahead is depth * 2304 units past x. Deeper layers scroll slower, so
        // their lookahead is scaled the same way.
        if(layer1depth*1152*2+x>layer1loc && Params.BG_IS_STANDALONE[current_background][0]){
            int i=0;
            int j;
            do{
                // Redraws while the pick repeats the last building (when the layer has more than
                // one) or the one before it (when it has more than three). With three buildings
                // and last 1, only 0 or 2 pass.
                j=(int)(Math.random()*Params.NUM_BUILDINGS[current_background][i]);
            }while(j==lastbg1 && Params.NUM_BUILDINGS[current_background][i]>1 || j==nlastbg1 && Params.NUM_BUILDINGS[current_background][i]>3);
            // The two-deep history is shifted before the new pick is recorded.
            nlastbg1=lastbg1;
            lastbg1=j;
            int identifier=activity.getResources().getIdentifier("bg"+current_background+"_layer1_0" + (j + 1), "drawable", activity.getPackageName());
            add(identifier, layer1loc, layer1depth * layer1offset, layer1depth, layer1blur, 9903, false,false);
            // The next building comes after a random gap of BG_LAYER1_MIN_INTERVAL plus up to
            // 2500, scaled by depth.
            layer1loc+=(Params.BG_LAYER1_MIN_INTERVAL+Math.random()*2500)*layer1depth;
        }
        if(layer2depth*1152*2+x>layer2loc && Params.BG_IS_STANDALONE[current_background][1]){
            int i=1;
            int j;
            do{
                j=(int)(Math.random()*Params.NUM_BUILDINGS[current_background][i]);
            }while(j==lastbg2 && Params.NUM_BUILDINGS[current_background][i]>1 || j==nlastbg2 && Params.NUM_BUILDINGS[current_background][i]>3);
            nlastbg2=lastbg2;
            lastbg2=j;
            // With fewer than four buildings the second-last history is not consulted, so setting
            // it to the current pick has no effect on later choices.
            if(Params.NUM_BUILDINGS[current_background][i]<4){
                nlastbg2=j;
            }
            int identifier=activity.getResources().getIdentifier("bg"+current_background+"_layer2_0" + (j + 1), "drawable", activity.getPackageName());
            add(identifier, layer2loc, layer2depth*layer2offset, layer2depth, layer2blur, 9903, false,false);
            layer2loc+=(Params.BG_LAYER2_MIN_INTERVAL+Math.random()*860)*layer2depth;
        }
        // Layer 3 uses a fixed lookahead of depth * 5605 units.
        if(layer3depth*5605+x>layer3loc && Params.BG_IS_STANDALONE.length>2 && Params.BG_IS_STANDALONE[current_background][2]){
            int i=2;
            int j;
            do{
                j=(int)(Math.random()*Params.NUM_BUILDINGS[current_background][i]);
            }while(j==lastbg3 && Params.NUM_BUILDINGS[current_background][i]>1|| j==nlastbg3 && Params.NUM_BUILDINGS[current_background][i]>3);
            nlastbg3=lastbg3;
            lastbg3=j;
            if(Params.NUM_BUILDINGS[current_background][i]<4){
                nlastbg3=j;
            }
            int identifier=activity.getResources().getIdentifier("bg"+current_background+"_layer3_0" + (j + 1), "drawable", activity.getPackageName());
            add(identifier, layer3loc, layer3depth*layer3offset, layer3depth, layer3blur, 9903, false,false);
            layer3loc+=(Params.BG_LAYER3_MIN_INTERVAL+Math.random()*2500)*layer3depth;
        }
    }
    /**
     * True once every skeleton sheet object has been constructed.
     */
    public boolean isReady(){
        return done_loading;
    }
    /**
     * Moves to the next world: it releases the current one, has the activity build a new game
     * model that carries over the run's state and counters, then loads the new world synchronously
     * before returning the model.
     */
    public GameModel transitionOut(long time){
        transition_time=time;
        // The old model is still needed here to decide which enemy and cone assets to release.
        unloadBackground();
        // Backgrounds cycle from 1 to 5: 3 % 5 + 1 = 4, and 5 % 5 + 1 = 1.
        game=activity.progressToWorld(game.getCurrentBackground()%5+1,
                    game.getDistance(),game.getOmnitrixCharge(),game.getHero(),
                    game.getHeroSpeed(),game.getHeroTargetSpeed(),time,
                    game.getLives(), game.getCoinTotal(),game.getDistanceAs(),
                    game.getHeroChangeDist(),game.getContinueCost(),game.isMagnet(),
                    game.isDuplicator(),game.isHoverboard(),game.isPrototruk(),
                    game.jump_count,game.fourarms_bash_count,game.obstacle_collide_count,
                    game.no_collide_dist,game.max_no_coll,game.bloxx_ledge_count,
                    game.prototruk_used,game.hoverboard_used,game.heatblast_destroy_count,
                    game.crashhopper_destroy_count
            );
        // This runs on the caller's thread, including the wait for sheet construction and all
        // preloading.
        loadBackground();
        return game;
    }
    public boolean isTransitioning(){
        return transitioning;
    }
    /**
     * Draws one frame in the order layers and walkway, cones, enemies, collected items, hero,
     * destruction effects and tutorial highlight. It then extends the walkway if needed. It
     * returns false when nothing was drawn or when some element could not render yet.
     */
    public boolean render(Canvas canvas,Paint paint){
        // Portrait canvases are skipped. The layout assumes landscape, and the lookahead further
        // down scales with width over height.
        if(canvas.getWidth() < canvas.getHeight()) {
            return false;
        }
        if(!done_loading){
            return false;
        }
        if(getLaunchProgress()<0.999f){
            return false;
        }
        if(!background_loaded){
            return false;
        }
        // done is cleared if any visible element's renderAtPosition returns false, so the caller
        // can tell an incomplete frame.
        boolean done=true;
        long time=game.getTime();
        float x=game.getPosition();
        float y=game.getHeight();
        int hero=game.getHero();
        // The matrix keeps red and scales green by 1 - 0.5p and blue by 1 - 0.8p. At p = 1, green
        // is 0.5 and blue is 0.2. The filter stays on the shared paint until drawHero clears it,
        // so everything drawn before the hero in this frame is tinted too.
        if(hero==1){
            // Tint the rage hero according to the activation progress
            float prog= Math.min(game.activateProgress(time),1.0f);
            paint.setColorFilter(new ColorMatrixColorFilter(new float[]{
                    1, 0, 0, 0, 0,
                    0, 1-0.5f*prog, 0, 0, 0,
                    0, 0, 1-0.8f*prog, 0, 0,
                    0, 0, 0, 1, 0
            }));
        }
        // Keep only the sheet of the current hero loaded
        if(loadedhero!=hero){
            // After unloadBackground sets loadedhero to -1, nothing is released here and the
            // current hero's sheet is simply loaded again.
            if(loadedhero!=-1){
                herosheet[loadedhero].unload();
            }
            herosheet[hero].load();
            loadedhero=hero;
        }
        // While the hero falls, viewy is not updated from the hero height, so the camera does not
        // follow the hero down.
        if(!game.isFalling()) {
            viewy = y - 400;
        }
        // The camera is kept no lower than the higher end of the next walkway segment, measured at
        // that segment's slice image base, and never below 0.
        if(game.getNextBuildingEnd()!=null) {
            viewy = Math.max(viewy, Math.max(0, Math.max(game.getNextBuildingStart()[1],game.getNextBuildingEnd()[1]) - 362 + Params.PLATFORM_OFFSETS[game.getCurrentBackground() - 1]));
        }
        viewx=x;
        // The camera eases in: it stays at 600 until x 500, then follows 600 + ((x - 500) / 500)^2
        // * 400. x = 750 gives 700, and at x = 1000 it meets x.
        if(viewx<500){
            viewx=600;
        }else if(viewx<1000){
            viewx=600+(float)Math.pow((viewx-500)/500,2)*400;
        }
        // The initial upward offset of 0.08 of BASE_HEIGHT fades at 0.0003 per millisecond once
        // distance is positive, so it is gone after about 267 ms.
        if(last_y_offset>0 && game.getDistance()>0){
            last_y_offset=Math.max(0,last_y_offset-(time-last_time)*0.0003f);
        }
        viewy+=last_y_offset*Params.BASE_HEIGHT;
        addBackgroundBuildings(viewx);
        // Shakes the camera for the first destroyed-obstacle list whose newest entry is under 600
        // ms old. The amplitude falls linearly to zero at 600 ms. The vertical shift is only
        // upward, while the horizontal one goes either way.
        LinkedList<ItemRenderable>[] collisions=game.getDestroyedObstacles();
        for(int i=0;i<collisions.length;++i){
            if(collisions[i].size()>0 && collisions[i].peek().getTimeStamp()>time-600.0f && !game.isPaused()){
                viewy+= 2 * Math.random() * Params.SHAKE_OFFSET * (collisions[i].peek().getTimeStamp() + 600.0f - time) / Params.SHAKE_DURATION / 1000.0f;
                viewx+= (2 * Math.random() - 1) * Params.SHAKE_OFFSET * (collisions[i].peek().getTimeStamp() + 600.0f - time) / Params.SHAKE_DURATION / 1000.0f;
                break;
            }
        }
        // items is walked by index because elements can be removed during the loop. Each removal
        // is followed by i-- so no element is skipped.
        for(int i=0;i<items.size();i++){
            BackgroundElement be=items.get(i);
            if(be.inScene(canvas,viewx, be.getSliceWidth())){
                done=be.renderAtPosition(canvas, paint,viewx,viewy) && done;
                // A recent hit on an element plays the obstacle-hit effect at the hero's screen
                // position, not at the element's own position.
                if(be.getTimeStamp()>0 && time-be.getTimeStamp()<500) {
                    canvas.save();
                    canvas.translate((x - viewx) / MainActivity.bfo.inSampleSize, (viewy - y) / MainActivity.bfo.inSampleSize);
                    // The frame is elapsed time over 500 ms: 250 ms gives 0.5.
                    obstaclehit.getAnimation("effect").renderAtFrame(canvas, paint, ((time - be.getTimeStamp()) % 500) / 0.5f / 1000.0f);
                    canvas.restore();
                }
            }else if(be.isPastScene(canvas,viewx, be.getSliceWidth())) {
                if (be.isRepeated()) {
                    for(int j=0;j<Params.BG_DEPTHS[game.getCurrentBackground()].length;j++){
                        if(be.getDepth()==Params.BG_DEPTHS[game.getCurrentBackground()][j]) {
                            be.moveRight(be.getDepth() * be.getSliceWidth() * Params.NUM_BUILDINGS[game.getCurrentBackground()][j]*(int)(2304.0f/(be.getSliceWidth() * Params.NUM_BUILDINGS[game.getCurrentBackground()][j])+2.1f));
                            break;
                        }
                    }
                } else {
                    items.remove(i);
                    i--;
                }
                be.unload();
            }else if(be.distanceToScene(canvas,viewx, be.getSliceWidth()) < 400){
                be.load();
            }
        }
        // A cone more than 800 behind the hero is removed and its type's image released. A cone
        // whose image is not loaded yet is skipped for this frame.
        for (int i = 0; i < game.getCones().size(); i++) {
            ConeModel c = game.getCones().get(i);
            if ((c.getPosition() < x - 800.0f)) {
                game.getCones().remove(i);
                activity.getAssetLoader().unload(Params.CONES[game.getCurrentBackground()][c.getType()]);
                i--;
            } else {
                // The cone is drawn centred on its position and rotated by its own angle.
                Bitmap coneimg = activity.getAssetLoader().get(Params.CONES[game.getCurrentBackground()][c.getType()]);
                if(coneimg!=null){
                    canvas.save();
                    canvas.translate((c.getPosition() - viewx) / MainActivity.bfo.inSampleSize, (viewy - c.getHeight()) / MainActivity.bfo.inSampleSize);
                    canvas.rotate(c.getAngle());
                    canvas.drawBitmap(coneimg, -coneimg.getWidth() / 2, -coneimg.getHeight() / 2, paint);
                    canvas.restore();
                }
            }
        }
        for(int i=0;i<game.getEnemies().size();i++){
            EnemyModel e=game.getEnemies().get(i);
            // Only non-jeep enemies are removed when they fall 800 behind the hero. Jeep enemies
            // stay in the list.
            if (e.getPosition()<x - 800.0f && !e.isJeep()){
                if(e.isJeep()){
                    if (game.getCurrentBackground() == 5) {
                        bigjeepsheet.unload();
                        bigbosssheet.unload();
                    } else {
                        jeepsheet.unload();
                        bosssheet.unload();
                    }
                    jeepexplodesheet.unload();
                }else {
                    enemysheet[e.getType()].unload();
                }
                game.getEnemies().remove(i);
                i--;
            }else{
                canvas.save();
                canvas.translate((e.getPosition() - viewx) / MainActivity.bfo.inSampleSize, (viewy - e.getHeight()) / MainActivity.bfo.inSampleSize);
                // Progress is clamped to the range 0.001 to 0.999, so the animation is never asked
                // for a frame exactly at either end.
                float prog=Math.max(0.001f,Math.min(0.999f,e.getProgress(time)));
                // A jeep enemy is drawn as two layers: the boss, mirrored horizontally, then the
                // jeep body unmirrored. Both use the big sheets on background 5.
                if(e.isJeep()){
                    canvas.scale(-1.0f, 1.0f);
                    if(game.getCurrentBackground()==5) {
                        bigbosssheet.getAnimation(e.getAnimation()).renderWithShadow(canvas, paint, prog, activity.getAssetLoader().get(R.drawable.shadow), game, false);
                    }else {
                        bosssheet.getAnimation(e.getAnimation()).renderWithShadow(canvas, paint, prog, activity.getAssetLoader().get(R.drawable.shadow), game, false);
                    }
                    canvas.scale(-1.0f, 1.0f);
                    // A falling jeep uses the jeep sheet's fall animation plus the explosion
                    // effect until progress reaches 0.99. Otherwise the jeep runs, whatever the
                    // boss animation is.
                    if(e.getAnimation().equals("fall")) {
                        if (game.getCurrentBackground() == 5) {
                            bigjeepsheet.getAnimation(e.getAnimation()).renderWithShadow(canvas, paint, prog, activity.getAssetLoader().get(R.drawable.shadow), game,false);
                        } else {
                            jeepsheet.getAnimation(e.getAnimation()).renderWithShadow(canvas, paint, prog, activity.getAssetLoader().get(R.drawable.shadow), game,false);
                        }
                        if (prog < 0.99f)
                            jeepexplodesheet.getAnimation("effect").renderAtFrame(canvas, paint, prog);
                    }else{
                        if(game.getCurrentBackground()==5) {
                            bigjeepsheet.getAnimation("run").renderWithShadow(canvas, paint, prog, activity.getAssetLoader().get(R.drawable.shadow), game, false);
                        }else {
                            jeepsheet.getAnimation("run").renderWithShadow(canvas, paint, prog, activity.getAssetLoader().get(R.drawable.shadow), game, false);
                        }
                    }
                }else {
                    // Regular enemies are mirrored horizontally and use the sheet for their type
                    // with their current animation name.
                    canvas.scale(-1.0f, 1.0f);
                    enemysheet[e.getType()].getAnimation(e.getAnimation()).renderWithShadow(canvas, paint, prog, activity.getAssetLoader().get(R.drawable.shadow), game,false);
                }
                canvas.restore();
                // The projectile is drawn after the restore, because it renders in world
                // coordinates relative to the camera.
                if(e.getProjectile()!=null) {
                    e.getProjectile().renderAtPosition(canvas, paint, viewx, viewy);
                }
            }
        }
        // Collected items are still rendered by position from the game's collected lists, after
        // all enemies.
        for(BackgroundElement be:game.getCollectedCoins()){
            be.renderAtPosition(canvas, paint, viewx, viewy);
        }
        for(BackgroundElement be:game.getCollectedCharges()){
            be.renderAtPosition(canvas, paint, viewx, viewy);
        }
        for(BackgroundElement be:game.getCollectedMagnets()){
            be.renderAtPosition(canvas,paint,viewx,viewy);
        }
        for(BackgroundElement be:game.getCollectedDuplicators()){
            be.renderAtPosition(canvas,paint,viewx,viewy);
        }
        for(BackgroundElement be:game.getCollectedBelts()){
            be.renderAtPosition(canvas,paint,viewx,viewy);
        }
        for(BackgroundElement be:game.getCollectedHealths()){
            be.renderAtPosition(canvas,paint,viewx,viewy);
        }
        // Hero together with the activation effects
        paint.setColor(Color.RED);
        canvas.save();
        canvas.translate((x - viewx) / MainActivity.bfo.inSampleSize, (viewy - y) / MainActivity.bfo.inSampleSize);
        // While activating, rotating lights are drawn 150 units above the hero, behind it, at the
        // activation progress.
        float activate_prog=0;
        if(game.isActivating(time)){
            activate_prog=game.activateProgress(time);
            canvas.save();
            canvas.translate(0,-150.0f/MainActivity.bfo.inSampleSize);
            rotatinglights.getAnimation("effect").renderAtFrame(canvas,paint,activate_prog);
            canvas.restore();
        }else if(game.omnitrixActive() && (game.getHero()!=4 || game.getOmnitrixCharge()<0.05f)){
            activate_prog= Math.max(0,0.5f-game.getOmnitrixCharge()* game.getOmnitrixDischangeTime()/6);
        }else{
            if(game.activateProgress(time)<1.0f){
                activate_prog=Math.max(0,0.5f-game.activateProgress(time)* game.getOmnitrixDischangeTime()/2*2);
            }
        }
        // The hero is drawn at the origin of the hero-translated canvas set up above.
        drawHero(canvas, paint, time,false);
        if(game.isActivating(time)){
            canvas.save();
            canvas.translate(0,-150.0f/MainActivity.bfo.inSampleSize);
            enlargecircle.getAnimation("effect").renderAtFrame(canvas,paint,activate_prog);
            canvas.restore();
        }
        canvas.restore();
        // Destroyed obstacles are removed from items so the main loop stops drawing them. They are
        // drawn here for their first 200 ms and followed by a 500 ms break effect.
        for(int j=0;j<collisions.length;++j) {
            for (ItemRenderable be : collisions[j]) {
                items.remove(be);
                if (time - be.getTimeStamp() < 200) {
                    be.renderAtPosition(canvas, paint, viewx, viewy);
                }
                if (time - be.getTimeStamp() < 500) {
                    canvas.save();
                    if(be.isSmokeTop()) {
                        canvas.translate((be.getPosition() - viewx) / MainActivity.bfo.inSampleSize, (viewy - be.getHeight() ) / MainActivity.bfo.inSampleSize);
                        // Parity of the rounded position picks one of the two thwack effects, so a
                        // given item keeps the same variant on every frame.
                        if(Math.round(be.getPosition())%2==0) {
                            thwacksheet1.getAnimation("effect").renderAtFrame(canvas, paint, (time - be.getTimeStamp()) / Params.THWACK_ANIMATION_TIME / 1000);
                        }else{
                            thwacksheet2.getAnimation("effect").renderAtFrame(canvas, paint, (time - be.getTimeStamp()) / Params.THWACK_ANIMATION_TIME / 1000);
                        }
                    }else{
                        canvas.translate((be.getPosition() - viewx) / MainActivity.bfo.inSampleSize, (viewy - be.getHeight()) / MainActivity.bfo.inSampleSize);
                        boxbreaksheet.getAnimation("effect").renderAtFrame(canvas, paint, (time - be.getTimeStamp()) / 0.5f / 1000);
                    }
                    canvas.restore();
                }
            }
        }
        // Tutorial steps 5, 7, 13 and 14 or 15 dim the screen with 50% black and redraw the first
        // charge, health, duplicator or belt on top, pulsing in size.
        if(activity.getTutorialIndex()==5 && game.getCharges().size()>0){
            paint.setColor(0x80000000);
            canvas.drawPaint(paint);
            paint.setColor(Color.WHITE);
            canvas.save();
            canvas.translate((game.getCharges().get(0).getPosition()-viewx)/MainActivity.bfo.inSampleSize,(viewy-game.getCharges().get(0).getHeight())/MainActivity.bfo.inSampleSize);
            // The scale is 1 + |500 - t mod 1000| / 500, which swings between 1 and 2 once per
            // second. t mod 1000 = 250 gives 1.5.
            canvas.scale(1.0f+Math.abs(500-System.currentTimeMillis()%1000)/500.0f,1.0f+Math.abs(500-System.currentTimeMillis()%1000)/500.0f);
            // Passing the item's own position as the view origin draws it at the translated
            // origin, so the pulse scales around the item.
            game.getCharges().get(0).renderAtPosition(canvas,paint,game.getCharges().get(0).getPosition(),game.getCharges().get(0).getHeight());
            canvas.restore();
        }else if(activity.getTutorialIndex()==7 && game.getHealths().size()>0){
            paint.setColor(0x80000000);
            canvas.drawPaint(paint);
            paint.setColor(Color.WHITE);
            canvas.save();
            canvas.translate((game.getHealths().get(0).getPosition()-viewx)/MainActivity.bfo.inSampleSize,(viewy-game.getHealths().get(0).getHeight())/MainActivity.bfo.inSampleSize);
            canvas.scale(1.0f+Math.abs(500-System.currentTimeMillis()%1000)/500.0f,1.0f+Math.abs(500-System.currentTimeMillis()%1000)/500.0f);
            game.getHealths().get(0).renderAtPosition(canvas,paint,game.getHealths().get(0).getPosition(),game.getHealths().get(0).getHeight());
            canvas.restore();
        }else if(activity.getTutorialIndex()==13 && game.getDuplicators().size()>0){
            paint.setColor(0x80000000);
            canvas.drawPaint(paint);
            paint.setColor(Color.WHITE);
            canvas.save();
            canvas.translate((game.getDuplicators().get(0).getPosition() - viewx) / MainActivity.bfo.inSampleSize, (viewy - game.getDuplicators().get(0).getHeight()) / MainActivity.bfo.inSampleSize);
            canvas.scale(1.0f+Math.abs(500-System.currentTimeMillis()%1000)/500.0f,1.0f+Math.abs(500-System.currentTimeMillis()%1000)/500.0f);
            game.getDuplicators().get(0).renderAtPosition(canvas,paint,game.getDuplicators().get(0).getPosition(),game.getDuplicators().get(0).getHeight());
            canvas.restore();
        }else if((activity.getTutorialIndex()==14 || activity.getTutorialIndex()==15) && game.getBelts().size()>0){
            paint.setColor(0x80000000);
            canvas.drawPaint(paint);
            paint.setColor(Color.WHITE);
            canvas.save();
            canvas.translate((game.getBelts().get(0).getPosition() - viewx) / MainActivity.bfo.inSampleSize, (viewy - game.getBelts().get(0).getHeight()) / MainActivity.bfo.inSampleSize);
            canvas.scale(1.0f + Math.abs(500-System.currentTimeMillis()%1000)/500.0f,1.0f + Math.abs(500-System.currentTimeMillis()%1000)/500.0f);
            game.getBelts().get(0).renderAtPosition(canvas, paint, game.getBelts().get(0).getPosition(), game.getBelts().get(0).getHeight());
            canvas.restore();
        }else if(activity.getTutorialIndex()==12){
            paint.setColor(0x80000000);
            canvas.drawPaint(paint);
            paint.setColor(Color.WHITE);
            if(game.getObstacles()[2].size()>0) {
                game.getObstacles()[2].get(0).renderAtPosition(canvas,paint,viewx,viewy);
            }
        }
        // Generates the next sequence once the start of the newest one is within about 0.8 screen
        // widths plus 400 of the camera. On a 1920x1080 canvas that is 1152 * 1920 / 1080 = 2048
        // in integer division, times 0.8, plus 400, which is 2038.4.
        if(prior_sequence_end<viewx+1152*canvas.getWidth()/canvas.getHeight()*0.8f+400){
            addSequence(false);
        }
        // drawHero has already cleared the filter. This clears it again for the rage hero at frame
        // end.
        if(hero==1){
            paint.setColorFilter(null);
        }
        // Saved for the next frame's last_y_offset decay.
        last_time=time;
        if(!done){
            return false;
        }else{
            return true;
        }
    }
    /**
     * Draws the hero's current animation with its shadow. During a transition, it first moves the
     * canvas to a fixed screen spot, applies world scale and fills the hero black. It clears the
     * paint's colour filter before returning.
     */
    public void drawHero(Canvas canvas, Paint paint, long time, boolean in_transition){
        int hero=game.getHero();
        float x=game.getPosition();
        float y=game.getHeight();
        // The flag reported by isTransitioning follows the most recent drawHero call. render
        // passes false on every frame.
        transitioning=in_transition;
        if(in_transition){
            paint.setColorFilter(Params.filter_black);
            canvas.save();
            // Draw the hero as a black silhouette at a fixed spot on the screen
            canvas.translate(canvas.getWidth()*Params.HERO_VIEW_PLACEMENT,canvas.getHeight());
            // Scales world units to the canvas: canvas height times inSampleSize over BASE_HEIGHT.
            canvas.scale(canvas.getHeight()*MainActivity.bfo.inSampleSize/Params.BASE_HEIGHT,canvas.getHeight()*MainActivity.bfo.inSampleSize/Params.BASE_HEIGHT);
            canvas.translate((x - viewx) / MainActivity.bfo.inSampleSize, (viewy - y) / MainActivity.bfo.inSampleSize);
            // When the position is exactly 3000, the animation phase is driven by wall-clock time
            // times hero speed, so the run cycle keeps moving.
            if(game.getPosition()==3000){
                x=game.getHeroSpeed()*(System.currentTimeMillis()%100000)/1000.0f;
            }
        }
        // In either ride mode the hero plays only the run animation, whatever else the game state
        // says.
        if(!(game.isHoverboard() || game.isPrototruk())) {
            // Render corresponding hero
            if(hero==1){
                // For the rage hero, charge times discharge time is the remaining time, played
                // backwards through land, descend (0.52 s), apex (0.26 s) and jump, up to 1.5.
                // With a land time of 0.2, descend would span 0.2 to 0.72 and jump 0.98 to 1.5,
                // each with progress rising from 0.
                if(game.getOmnitrixCharge()*game.getOmnitrixDischangeTime()<Params.RAGE_LAND_ANIMATION_TIME){
                    herosheet[hero].getAnimation("slamland").renderWithShadow(canvas, paint, 1.0f - game.getOmnitrixCharge() * game.getOmnitrixDischangeTime() / Params.RAGE_LAND_ANIMATION_TIME, activity.getAssetLoader().get(R.drawable.shadow),game,true);
                }else if(game.getOmnitrixCharge()*game.getOmnitrixDischangeTime()<Params.RAGE_LAND_ANIMATION_TIME+0.52f){
                    herosheet[hero].getAnimation("slamdescend").renderWithShadow(canvas, paint, 1.0f - (game.getOmnitrixCharge() * game.getOmnitrixDischangeTime() - Params.RAGE_LAND_ANIMATION_TIME) / 0.52f, activity.getAssetLoader().get(R.drawable.shadow),game,true);
                }else if(game.getOmnitrixCharge()*game.getOmnitrixDischangeTime()<Params.RAGE_LAND_ANIMATION_TIME+0.52f+0.26f){
                    herosheet[hero].getAnimation("slamapex").renderWithShadow(canvas, paint, 1.0f - (game.getOmnitrixCharge() * game.getOmnitrixDischangeTime() - Params.RAGE_LAND_ANIMATION_TIME-0.52f) / 0.26f, activity.getAssetLoader().get(R.drawable.shadow),game,true);
                }else if(game.getOmnitrixCharge()*game.getOmnitrixDischangeTime()<1.5f){
                    herosheet[hero].getAnimation("slamjump").renderWithShadow(canvas, paint, 1.0f - (game.getOmnitrixCharge() * game.getOmnitrixDischangeTime() - Params.RAGE_LAND_ANIMATION_TIME - (0.260f+0.52f)) / 0.52f, activity.getAssetLoader().get(R.drawable.shadow),game,true);
                }else{
                    herosheet[hero].getAnimation("run").renderWithShadow(canvas, paint, (x / Params.RUN_ANIMATION_SPEED) % 1.0f,activity.getAssetLoader().get(R.drawable.shadow),game,true);
                }
            }else if(game.isKnockdown()){
                herosheet[hero].getAnimation("fall").renderWithShadow(canvas, paint, game.getDieProgress(time), activity.getAssetLoader().get(R.drawable.shadow),game,true);
            }else if(game.isBelt()){
                // The belt and jump animations complete one cycle every 800 units of x.
                herosheet[hero].getAnimation("belt").renderWithShadow(canvas, paint, x / 800 % 1.0f, activity.getAssetLoader().get(R.drawable.shadow),game,true);
            }else if(!game.blinking(time) || game.isPaused()){
                if(game.isFiring(time)){
                    herosheet[hero].getAnimation("throw").renderWithShadow(canvas,paint,game.getFireProgress(time), activity.getAssetLoader().get(R.drawable.shadow),game,true);
                }else if(game.isJumping()){
                    herosheet[hero].getAnimation("jump").renderWithShadow(canvas,paint,x / 800 % 1.0f, activity.getAssetLoader().get(R.drawable.shadow),game,true);
                }else{
                    herosheet[hero].getAnimation("run").renderWithShadow(canvas, paint, x / Params.RUN_ANIMATION_SPEED % 1.0f, activity.getAssetLoader().get(R.drawable.shadow),game,true);
                }
            }
        }else{
            herosheet[hero].getAnimation("run").renderWithShadow(canvas,paint,x / Params.RUN_ANIMATION_SPEED % 1.0f, activity.getAssetLoader().get(R.drawable.shadow),game,true);
        }
        // This also removes the rage tint that render set, so nothing drawn after the hero is
        // filtered.
        paint.setColorFilter(null);
        if(in_transition) {
            canvas.restore();
        }
    }
}
