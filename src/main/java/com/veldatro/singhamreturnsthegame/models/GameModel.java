/*
 * Runs one play session of a side-scrolling runner. It holds the hero's position and velocity, two
 * queues of building edges that define the ground, and lists of coins, pickups, obstacles,
 * enemies, projectiles, cones and fireballs that are filled through the add* methods and gated by
 * the shouldAdd* checks. refresh(time) is the per-frame step: it expires power-ups, switches or
 * reverts the alien form, moves the hero, resolves swept box collisions, flies collected orbs
 * toward their targets and applies their rewards. Game time comes from getTime(), which start(),
 * pause() and setSimSpeed() keep continuous by shifting start_time. Progress, gadget stock,
 * continues, missions and unlocks are read from and written to the activity's shared preferences,
 * and endGame() or endGameIncomplete() closes the run once.
 */
package com.veldatro.singhamreturnsthegame.models;

import com.veldatro.plugins.rga.RGAEvent;
import com.veldatro.plugins.rga.RGAManager;
import com.veldatro.singhamreturnsthegame.R;
import com.veldatro.singhamreturnsthegame.activities.MainActivity;
import com.veldatro.singhamreturnsthegame.animated.ItemRenderable;
import com.veldatro.singhamreturnsthegame.graphics.BackgroundElement;
import com.veldatro.singhamreturnsthegame.parameters.Params;
import com.veldatro.singhamreturnsthegame.views.SelectView;

import java.util.LinkedList;
import java.util.Queue;

//Class for running gameplay
public class GameModel {

    /**
     * Source of shared preferences, the preference editor, sounds, the scene, the asset loader and
     * view switching; every persistent read and write in this class goes through it.
     */
    private MainActivity activity;

    //boolean to keep track if game is currently paused
    private boolean ispaused = true;

    //time in milliseconds when hero started running
    private long start_time;
    //time in milliseconds when game was paused
    private long pause_time;
    //time in milliseconds during the last refresh
    private long last_time;

    //x-coordinate of the hero
    private float herox = 0;
    //y-coordinate of the hero
    private float heroy = 600;

    //x-coordinate of the last coin placed
    private float last_coin_pos = 0;
    //x-coordinate of the last charge placed
    private float last_charge_pos = 0;
    //x-coordinate of the last health placed
    private float last_health_pos = 0;
    //x-coordinate of the last dupicator placed
    private float last_dup_pos = 0;
    //x-coordinate of the last magnet placed
    private float last_mag_pos = 0;
    //x-coordinate of the last belt placed
    private float last_belt_pos = 0;
    //x-coordinate of the last obstacle placed
    private float last_obstacle_pos = 0;
    //hero horizontal speed
    private float hero_speed = 0;
    //hero cruising horizontal speed
    private float hero_target_speed = 1000;
    //hero vertical velocity
    private float hero_vel_y = 0;
    //last time when hero died
    private long die_time;

    //boolean for whether hero if currently falling
    private boolean falling = false;
    //boolean for whether hero is on the ground
    private boolean on_ground = true;
    //boolean for whether hero is ascending due to jump
    private boolean jumping = false;
    //boolean for whether hero can currently jump
    private boolean can_jump = true;
    //boolean for whether hero can currently double jump
    private boolean can_doublejump = true;
    //last time hero landed on an obstacle
    private long land_time = -10000;
    //last time hero got hit by an obstacle
    private long hit_time = -10000;
    //last time hero broke an obstacle
    private long breakbox_time = -10000;
    //last time hero left the ground
    private long jump_time = -10000;
    //last time hero started descending
    private long descent_time = -10000;
    //boolean for whether last landing was hard
    private boolean hard_landing = false;
    //array storing the position of the most recent double jump
    private float[] last_double_jump = {-1000, -1000};
    //elapsed time of the current "continue" prompt
    private long time_continue = 0;
    //boolean for whether the game is waiting for a "continue"
    private boolean needs_continue = false;
    //cost of the next continue
    private float cost_continue = 1;

    //x-coordinate and height of each building edge (used for collision detection)
    private Queue<float[]> building_starts;
    /**
     * Right edges, stored as (x, height) like building_starts. getGroundHeight reads the head of
     * both queues, addBuildingStart pulls back any end lying past a newer start, and refresh polls
     * both queues as the hero passes each edge.
     */
    private Queue<float[]> building_ends;
    //list of coins collected by hero and must be animated flying towards icons
    private LinkedList<BackgroundElement> coins_collected;
    //list of collected charges
    private LinkedList<BackgroundElement> charges_collected;
    //collected duplicators
    private LinkedList<BackgroundElement> duplicators_collected;
    //collected magnets
    private LinkedList<BackgroundElement> magnets_collected;
    //collected belts
    private LinkedList<BackgroundElement> belts_collected;
    //collected healths
    private LinkedList<BackgroundElement> healths_collected;
    //list of coins available on map
    private LinkedList<BackgroundElement> coins;
    //list of charges available on map
    private LinkedList<BackgroundElement> charges;
    //list of duplicators available on map
    private LinkedList<BackgroundElement> duplicators;
    //list of magnets available on map
    private LinkedList<BackgroundElement> magnets;
    //list of belts available on map
    private LinkedList<BackgroundElement> belts;
    //list of healths available on map
    private LinkedList<BackgroundElement> healths;
    //list of enemies on map
    private LinkedList<EnemyModel> enemies;
    //list of cones on map
    private LinkedList<ConeModel> cones;
    //list of collided obstacles for each type
    private LinkedList<ItemRenderable>[] collided_obstacles;
    //list of obstacles for each type
    private LinkedList<BackgroundElement>[] obstacles;
    //list of projectiles for each type
    private LinkedList<BackgroundElement>[] projectiles;

    //list of coordinates for fireballs launched by heatblast
    private LinkedList<float[]> fireballs;

    //current omnitrix charge
    private float omnitrix_charge = 0;
    //index of the current hero
    private int herotype = 0;
    //whether a hero is currently being activated
    private boolean activating = false;
    //hero that will be activated next
    private int nexthero = 0;
    //whether a hero is currently active
    private boolean omnitrix_active = false;
    //time when hero was activated
    private long omnitrix_time = -10000;
    //what type of background is current presented
    private int background_type;
    //the index of the current background
    private int current_background;
    //speed factor
    private float sim_factor = 1;
    //x-coordinate of where the omnitrix was activated
    private float activatex = -1000;
    //last time hero dashed
    private long dash_time = -10000;
    //last time hero fired
    private long fire_time;
    //distance traversed as each hero
    private int[] distance_as;

    /**
     * Game times at which the magnet, duplicator and belt last took effect; refresh ends each
     * effect once the matching upgrade value, read as seconds, has passed since this time.
     */
    private long magnet_time;
    private long duplicator_time;
    private long belt_time;

    /**
     * Read only by the charge drain in refresh, where true multiplies the drain by
     * Params.FOURARMS_DASH_DISCHARGE_MULTIPLIER.
     */
    private boolean wasdashing = false;
    /**
     * Coins banked this run; refresh adds 1 for each coin orb that reaches its target, or 2 while
     * the duplicator is active.
     */
    private int coin_total = 0;
    /**
     * Set from the upgrade_0 level or from the lives argument, lowered by one on each unprotected
     * hit and raised by health orbs to at most 6; reaching 0 sets knockdown.
     */
    private int lives_left;
    /**
     * Set when lives_left reaches 0; it zeroes speed, blocks jumping and makes isHeroAlive false
     * until useContinue clears it.
     */
    private boolean knockdown = false;
    //x and y-coordinates of where hero splat
    private float splatx = -1000;
    private float splaty = -1000;
    //last time a coin was collected
    private long coins_time = -10000;

    /**
     * True only when the constructor's background argument is 1 to 5; a run that is not endless
     * finishes Params.LEVEL_END_DISTANCE after the jeep is killed.
     */
    private boolean is_endless;
    /**
     * Set for a fresh run (distance 0) and cleared when a gadget is bought or the tutorial setup
     * runs.
     */
    private boolean gadget_wait = false;
    /**
     * Distance at the last hero change; each change adds getDistance() - change_dist to the
     * outgoing hero's slot in distance_as and then moves this mark to the current distance.
     */
    private int change_dist = 0;
    /**
     * Set by the first start(); pause() does nothing until then.
     */
    private boolean started = false;
    /**
     * Guards endGame and endGameIncomplete, so the distance, coins and end event of a run are
     * recorded once between the two.
     */
    private boolean game_ended = false;
    /**
     * Hoverboard and prototruk hold the hero one unit above the ground and block jumping;
     * activateGadget refuses a new gadget while any of hoverboard, prototruk, magnet or duplicator
     * is on.
     */
    private boolean hoverboard_active = false;
    private boolean prototruk_active = false;
    private boolean magnet_active = false;
    private boolean duplicator_active = false;
    private boolean belt_active = false;
    private float hover_dist = 0;//Extra distance travelled while on hoverboard
    /**
     * bloxxing is true while Params.BLOXX crosses a gap on a bridge; bloxx_start and bloxx_end are
     * the x range of that bridge, with bloxx_end at least 100 past the next building's start.
     */
    private boolean bloxxing = false;
    private float bloxx_start;
    private float bloxx_end;
    /**
     * Set only on a hard Crashhopper landing on a roof and set back to null on any other roof
     * landing.
     */
    private float[] land_point = null;
    /**
     * Limits the Play_Location event to one attempt per run.
     */
    private boolean rga_sent = false;

    //boolean for whether the jeep is currently on the map
    private boolean jeep_active = false;

    /**
     * Distance at which the last jeep was killed, 0 before any; it spaces the next jeep and starts
     * the level-end countdown.
     */
    private int last_jeep_dist = 0;
    /**
     * Distance carried over from an earlier segment of the run; the distance counter adds it, and
     * a nonzero value makes the constructor resume instead of starting fresh.
     */
    private int previous_distance;

    //number of power cores collected
    private int core_count = 0;

    //number of time jumped
    public int jump_count = 0;

    /**
     * Run statistics read by checkMissions; the constructor takes their previous values, so they
     * keep accumulating across a resumed run.
     */
    public int fourarms_bash_count = 0;
    public int obstacle_collide_count = 0;
    public int no_collide_dist = 0;
    public int max_no_coll = 0;
    public int bloxx_ledge_count = 0;
    public boolean prototruk_used = false;
    public boolean hoverboard_used = false;
    public int heatblast_destroy_count = 0;
    public int crashhopper_destroy_count = 0;
    /**
     * Counts of delivered magnet, belt and duplicator orbs and of cone launches; unlike the public
     * counters these start at 0 in every GameModel.
     */
    private int magnet_count = 0;
    private int belt_count = 0;
    private int duplicator_count = 0;
    private int launch_count = 0;


    /**
     * Builds a run either fresh (distance 0) or resumed, with speed, charge, hero, lives, coins,
     * statistics and active gadgets passed back in. The background argument encodes the mode: 0
     * becomes world 1, 1 to 5 are endless worlds, and 6 or more are level worlds numbered
     * background - 5, so 7 gives world 2 with is_endless false. The world is recorded in max_world
     * if it is new, and level_success is cleared.
     */
    public GameModel(MainActivity context, int background, int last_background,
                     int distance, float last_omnitrix, int hero, float speed,
                     float target_speed, long time,
                     int lives, int _coin_total, int[] hero_distances,
                     int hero_change_dist, float _cost_continue,
                     boolean magnet, boolean duplicator, boolean hoverboard, boolean prototruk, int _jump_count,
                     int _fourarms_bash_count, int _obstacle_collide_count, int _no_collide_dist,
                     int _max_no_coll, int _bloxx_ledge_count, boolean _prototruk_used,
                     boolean _hoverboard_used, int _heatblast_destroy_count,
                     int _crashhopper_destroy_count)
    {
        activity = context;
        is_endless = background > 0 && background < 6;

        if (background == 0) {
            background = 1;
        } else if (background >= 6) {
            background -= 5;
        }
        previous_distance = distance;
        omnitrix_charge = last_omnitrix;
        herotype = hero;
        nexthero = hero;
        // Speeds are restored only on resume; a fresh run starts at speed 0 with target speed 1000
        // and accelerates in refresh.
        if (distance > 0) {
            hero_target_speed = target_speed;
            hero_speed = speed;
        }
        // A nonzero hero index marks the omnitrix active, so refresh keeps draining charge for
        // that alien instead of reverting it.
        if (hero > 0) {
            omnitrix_active = true;
        }
        jump_count = _jump_count;

        fourarms_bash_count = _fourarms_bash_count;
        obstacle_collide_count = _obstacle_collide_count;
        no_collide_dist = _no_collide_dist;
        max_no_coll = _max_no_coll;
        bloxx_ledge_count = _bloxx_ledge_count;
        prototruk_used = _prototruk_used;
        hoverboard_used = _hoverboard_used;
        heatblast_destroy_count = _heatblast_destroy_count;
        crashhopper_destroy_count = _crashhopper_destroy_count;

        coin_total = _coin_total;

        change_dist = hero_change_dist;
        cost_continue = _cost_continue;

        magnet_active = magnet;
        duplicator_active = duplicator;
        hoverboard_active = hoverboard;
        prototruk_active = prototruk;

        start_time = 0;
        // With ispaused true and start_time 0, the first start() sets start_time to now - time, so
        // getTime() resumes at the passed-in game time rather than at zero.
        pause_time = time;
        last_time = time;
        background_type = background;

        building_starts = new LinkedList<float[]>();
        building_ends = new LinkedList<float[]>();
        enemies = new LinkedList<EnemyModel>();
        coins = new LinkedList<BackgroundElement>();
        coins_collected = new LinkedList<BackgroundElement>();

        charges_collected = new LinkedList<BackgroundElement>();
        charges = new LinkedList<BackgroundElement>();
        duplicators_collected = new LinkedList<BackgroundElement>();
        duplicators = new LinkedList<BackgroundElement>();
        magnets_collected = new LinkedList<BackgroundElement>();
        magnets = new LinkedList<BackgroundElement>();
        belts_collected = new LinkedList<BackgroundElement>();
        belts = new LinkedList<BackgroundElement>();
        healths_collected = new LinkedList<BackgroundElement>();
        healths = new LinkedList<BackgroundElement>();

        // Three slots each for obstacles, their collided counterparts and projectiles; addObstacle
        // and addProjectile take 1-based types and subtract 1 to index these arrays.
        collided_obstacles = new LinkedList[3];
        obstacles = new LinkedList[3];

        for(int i = 0; i < obstacles.length; i++) {
            obstacles[i] = new LinkedList<BackgroundElement>();
            collided_obstacles[i] = new LinkedList<ItemRenderable>();
        }
        projectiles = new LinkedList[3];
        for(int i = 0; i < projectiles.length; i++) {
            projectiles[i] = new LinkedList<BackgroundElement>();
        }

        fireballs = new LinkedList<float[]>();

        // A null array gives six per-hero distance slots at zero; otherwise the caller's array is
        // kept, and every += on distance_as changes that same array.
        if (hero_distances == null) {
            distance_as = new int[6];
        } else {
            distance_as = hero_distances;
        }

        lives_left = 3;
        // The lives upgrade level is stored 1-based, so level 1 reads column 0 of
        // Params.UPGRADE_VALUE[0].
        int up_level = activity.getSharedPref().getInt("upgrade_0", 1) - 1;
        lives_left = Params.UPGRADE_VALUE[0][up_level];

        // A nonzero lives count from a resumed run takes precedence over the upgrade value.
        if (lives != 0) lives_left = lives;

        // A fresh run leaves the hero at x 0 waiting for a gadget choice. A resumed run puts the
        // hero at 3000, where distance counting begins, and gives each spawn tracker a random
        // negative start so coins, charges, health and gadgets do not all fall due together; the
        // obstacle tracker starts up to 1500 behind x 3000.
        if (distance == 0) {
            gadget_wait = true;
        } else {
            herox = 3000;

            last_coin_pos = (float) (-1500.0 * Math.random());
            last_charge_pos = (float) (-4000.0 * Math.random());
            last_health_pos = (float) (-40000.0 * Math.random());

            last_dup_pos = (float) (-4000.0 * Math.random());
            last_mag_pos = (float) (-4000.0 * Math.random());
            last_belt_pos = (float) (-4000.0 * Math.random());

            last_obstacle_pos = 3000 - (float) (1500.0 * Math.random());
        }

        if (background > 0) {
            current_background = background;
        } else {
            current_background = 1;
        }

        // max_world only grows, so it holds the highest world number started.
        if (current_background > activity.getSharedPref().getInt("max_world", 0)) {
            activity.getPrefEditor().putInt("max_world", current_background);
            activity.getPrefEditor().commit();
        }

        // Setup some objects for tutorial
        if (!activity.getSharedPref().getBoolean("tutorial_5",
                false)) {
            // Until tutorial_5 is done, the omnitrix starts at 0.751 charge, the hero starts at
            // 3000, and the spawn trackers are pushed far ahead, so the shouldAdd* gap checks stay
            // inside their minimum gaps and refuse random items and obstacles early in the run.
            omnitrix_charge = 0.751f;
            gadget_wait = false;
            herox = 3000;

            last_coin_pos = 18000;
            last_charge_pos = 18000;
            last_health_pos = 18000;
            last_obstacle_pos = 33000;
        }


        cones = new LinkedList<ConeModel>();

        // level_success is cleared at the start of every run and set only when refresh detects the
        // level end.
        activity.getPrefEditor().putBoolean("level_success", false);
        activity.getPrefEditor().commit();
    }



    //produce the factor of how much the omnitrix charge will decrease per second
    public float getOmnitrixDischangeTime() {
        // Every branch returns Params.OMNITRIX_DISCHARGE_TIME, so the result does not change with
        // nexthero; refresh multiplies it by the charge to decide whether power cores may charge
        // Params.FOURARMS.
        if (nexthero == Params.FOURARMS || nexthero == Params.CRASHHOPPER) { // Four Arms, Crashhopper
            return Params.OMNITRIX_DISCHARGE_TIME;
        } else if (nexthero == Params.STINKFLY) {
            return Params.OMNITRIX_DISCHARGE_TIME;
        } else if (nexthero == Params.HEATBLAST) {
            return Params.OMNITRIX_DISCHARGE_TIME;
        } else {
            return Params.OMNITRIX_DISCHARGE_TIME;
        }
    }

    /**
     * Spends one use of gadget index from the gadgets_<index> stock in preferences. Only one of
     * hoverboard, prototruk, magnet and duplicator can run at once, and index 1 is rejected
     * because that stock is spent as continues by useContinue. On success the stock is decremented
     * and committed before the flag is set; indexes 0, 2, 3 and 5 turn on their flags, and the
     * used flags feed the gadget missions in checkMissions.
     */
    public boolean activateGadget(int index) {
        if (hoverboard_active || prototruk_active || magnet_active || duplicator_active) {
            return false;
        } else if (index == 1) {
            return false;
        } else if (activity.getSharedPref().getInt("gadgets_" + index, 0) > 0) {
            activity.getPrefEditor().putInt("gadgets_" + index, activity.getSharedPref().getInt("gadgets_" + index, 0) - 1);
            activity.getPrefEditor().commit();
            gadget_wait = false;

            if (index == 0) {//Magnet
                magnet_active = true;
            } else if (index == 2) {//Prototruk
                prototruk_active = true;
                prototruk_used = true;
            } else if (index == 3) {//Hoverboard
                hoverboard_active = true;
                hoverboard_used = true;
            } else if (index == 5) {//Duplicator
                duplicator_active = true;
            }

            return true;
        } else {
            return false;
        }
    }

    //set speed factor of the engine
    public void setSimSpeed(float factor) {
        // Shifts start_time so getTime() does not jump when the factor changes: with elapsed real
        // time e, the new start gives e × old / new elapsed time, which times the new factor is
        // again e × old. For example, e = 1000 ms, old 1, new 2: start_time moves by 500 and
        // getTime() still reads 1000. While paused, e is measured up to pause_time instead of now.
        if (ispaused) {
            start_time += (long) ((pause_time - start_time) * (1 - sim_factor / factor));
        } else {
            start_time += (long) ((System.currentTimeMillis() - start_time) * (1 - sim_factor / factor));
        }
        sim_factor = factor;
    }

    //called when the screen is swiped
    public boolean swipe() {
        // A swipe is either a Four Arms dash, at most once per 280 ms of game time, or a Heatblast
        // fireball while charge is above 0.05; for any other hero it returns false. Each fireball
        // costs 0.95 / (upgrade value - 0.0001) of charge, floored at 0.0499, just under the 0.05
        // needed to fire again. With an upgrade value of 5 the cost is about 0.19, so a full
        // charge gives five shots.
        if (herotype == Params.FOURARMS && last_time - dash_time > 280) {
            dash_time = last_time;
            activity.getSounds().playEffect(R.raw.fourarms_ram);
        } else if (herotype == Params.HEATBLAST && omnitrix_charge > 0.05f) {
            omnitrix_charge = Math.max(0.0499f, omnitrix_charge - 0.95f /(Params.UPGRADE_VALUE[herotype][activity.getSharedPref().getInt("upgrade_" + herotype, 1) - 1] - 0.0001f));
            fire_time = last_time;
            activity.getSounds().playEffect(R.raw.heatblast_throwfireball);
            // Fireballs start at the hero's x, 150 above heroy; refresh moves them forward and
            // removes them on a hit or once they are Params.HEATBLAST_FIREBALL_RANGE ahead.
            fireballs.add(new float[] {herox, heroy + 150});
        } else {
            return false;
        }
        return true;
    }

    //get fireballs launched by hero
    public LinkedList<float[]> getFireballs() {
        return fireballs;
    }

    //get the current height of the building on the map
    public float getGroundHeight(float pos) {
        // Reads only the heads of the two edge queues, so at least one start must be queued. With
        // no end, or with the next start after the next end, the ground is flat at the start's
        // height. Otherwise the height is a straight line between start and end: for start (1000,
        // 500), end (2000, 700) and pos 1500, (500 × 700 + 500 × 500) / 1000 = 600. A pos outside
        // that span extends the same line.
        if (building_ends.isEmpty() || building_starts.peek()[0] > building_ends.peek()[0]) {
            return building_starts.peek()[1];
        } else {

            return (((pos - building_starts.peek()[0]) * building_ends.peek()[1] +
                    (building_ends.peek()[0] - pos) * building_starts.peek()[1]) /
                    (building_ends.peek()[0] - building_starts.peek()[0]));
        }
    }

    //get whether the current play is a character that can dash
    public boolean isDashing() {
        return herotype == Params.FOURARMS;
    }

    /**
     * True until getFireProgress reaches 1; a cone launch in refresh also restarts fire_time.
     */
    public boolean isFiring(long time) {
        return getFireProgress(time) < 1;
    }

    //get animation progress of the dash
    public float getDashProgress(long time) {
        // Runs from 0 at dash_time to 1 after Params.FOURARMS_DASH_DURATION seconds and is not
        // capped.
        return (time - dash_time) / Params.FOURARMS_DASH_DURATION / 1000;
    }

    public float getFireProgress(long time) {
        return (time - fire_time) / Params.HEATBLAST_FIRE_ANIMATION_TIME / 1000;
    }

    //return the height hero is above the ground
    public float getHeightAboveGround() {
        // Adds 40 to the gap between heroy and the ground under herox; Stinkfly's charge drain in
        // refresh grows with this value.
        return heroy - getGroundHeight(herox) + 40;
    }

    //return whether the hero is currently knocked and requires a "continue"
    public boolean isKnockdown() {
        return knockdown;
    }

    //return whether the game is currently paused
    public boolean isPaused() {
        return ispaused;
    }

    //get current omnitrix charge
    public float getOmnitrixCharge() {
        return omnitrix_charge;
    }

    //get whether the omnitrix icon is clickable
    public boolean omnitrixReady() {
        // activateOmnitrix accepts an icon tap only while this holds.
        return omnitrix_charge > 0.9999f;
    }

    //get whether an alien is active
    public boolean omnitrixActive() {
        return omnitrix_active;
    }

    //get hero index that is on the map
    public int getHero() {
        // Hoverboard and prototruk report hero indexes 2 and 3 to callers while herotype itself
        // stays unchanged.
        if (hoverboard_active) {
            return 2;
        } else if (prototruk_active) {
            return 3;
        } else {
            return herotype;
        }
    }

    public float getSimSpeed() {
        return sim_factor;
    }

    //get the number of lives remaining
    public int getLives() {
        return lives_left;
    }

    //get how far the hero has run as each type of hero
    public int[] getDistanceAs() {
        return distance_as;
    }

    //get the distance at which the current hero was changed
    public int getHeroChangeDist() {
        return change_dist;
    }

    //get if duplicator is active
    public boolean isDuplicator() {
        return duplicator_active;
    }

    //get if magnet is active
    public boolean isMagnet() {
        return magnet_active;
    }

    //get if belt is active
    public boolean isBelt() {
        return belt_active;
    }


    //called when an omnitrix icon is clicked.
    //alien - index of alien to activate
    public void activateOmnitrix(int alien) {
        // Needs full charge and no activation already running. It records the chosen alien, stamps
        // omnitrix_time and activatex for the flash, resets sim speed to 1 and ends any
        // hoverboard. Charge is not spent here; refresh swaps herotype halfway through the flash,
        // sets omnitrix_active when it ends, and then drains the charge over time.
        if (!omnitrixReady()) {
            return;
        }
        if (activating) {
            return;
        }
        hoverboard_active = false;
        activating = true;
        nexthero = alien;
        omnitrix_time = last_time;
        setSimSpeed(1);
        activity.getSounds().playEffect(R.raw.activate);
        activatex = herox;
    }

    public float getActivateX() {
        return activatex;
    }

    //get if vertical velocity is ascending or descending
    public boolean isAscending() {
        return hero_vel_y > 0;
    }

    //get if hero is within the omnitrix flash time period
    public boolean isActivating(long time) {

        // The flash window is 2000 ms scaled by sim_factor, the same scale getTime() applies, so
        // it spans two seconds of real time at any speed.
        return activating && time - omnitrix_time < 2000f * sim_factor;
    }

    //get the percent progress if the omnitrix flash animation
    public float activateProgress(long time) {
        return (time - omnitrix_time) / Params.ACTIVATE_ANIMATION_TIME / 1000 / sim_factor;
    }

    //get the coords of the next building edge start
    public float[] getNextBuildingStart() {
        return building_starts.peek();
    }

    //get the coords of the next building edge end
    public float[] getNextBuildingEnd() {
        return building_ends.peek();
    }

    //add a building edge and create a series of coins above the jump over it
    public void addBuildingStart(float[] points, boolean add_coins) {
        // Queues a new left edge and, when add_coins is set and tutorial_5 is done, lays an arc of
        // coins over the jump onto it. First, every queued end whose x lies past the new start is
        // pulled back to it. The end queue is polled and re-added once per element, which leaves
        // its order unchanged, and startht becomes the height of the last end in the queue, the
        // roof the jump leaves from.
        float endht = points[1];
        float startht = points[1];
        for(int i = 0; i < building_ends.size(); i++) {
            float[] be = building_ends.poll();
            if (be[0] > points[0]) {
                be[0] = points[0];//Create a ceiling for the purpose of collision detection
            }
            building_ends.add(be);
            if (i == building_ends.size() - 1) {
                startht = be[1];
            }
        }
        building_starts.add(points);
        if (!add_coins || building_ends.size() <= 0 || !activity.getSharedPref().getBoolean("tutorial_5", false)) {
            return;
        }

        // The arc follows Params.BENTEN's jump. dur is the time to reach the top (jump velocity /
        // gravity), and the top, maxht, sits v × dur / 2 above the higher of the two roofs plus
        // 200. midx, the x of the top, lies dur seconds of running at target speed before the new
        // building, plus 200.
        float dur = Params.HERO_JUMP_VELOCITY[Params.BENTEN] / Params.JUMP_GRAVITY[Params.BENTEN];
        float maxht = Math.max(endht, startht) + Params.HERO_JUMP_VELOCITY[Params.BENTEN] *
                dur / 2f + 200;
        float midx = points[0] - hero_target_speed * dur + 200;

        // Clears existing coins from the arc zone, from one coin spacing before the arc's left end
        // onward, so arc coins do not overlap placed ones. remove(i) also hands the coin to the
        // scene for removal, and i is stepped back to revisit the shifted slot.
        for(int i = 0; i < coins.size(); i++) {
            if (coins.get(i).getPosition() > midx - hero_target_speed * dur - Params.COIN_SPACING) {
                activity.getScene().remove(coins.remove(i));
                i--;
            }
        }

        // Left half of the arc: offsets from the top in whole coin spacings, from the largest that
        // fits inside speed × dur down to one spacing, each placed at height maxht - g × x² /
        // speed². Coins less than 200 above the take-off roof are skipped.
        float x = (int)(hero_target_speed * dur / Params.COIN_SPACING) * Params.COIN_SPACING;
        while(x > 0.01f) {
            float ypos = maxht - Params.JUMP_GRAVITY[Params.BENTEN] * x * x /
                    hero_target_speed / hero_target_speed;
            if (ypos > 200 + startht) {
                addCoin(activity.getScene().add(
                        R.drawable.plumbercoin_gameplay,
                        midx - x,
                        ypos,
                        0.999f,
                        1, 135f, false, false));
            }
            x -= Params.COIN_SPACING;
        }

        // Right half, from the top itself (x 0) outward, skipping coins less than 200 above the
        // new roof; the left loop stops above 0.01, so the coin at the top is added only here.
        x = 0;
        while(x < hero_target_speed * dur) {
            float ypos = maxht - Params.JUMP_GRAVITY[Params.BENTEN] * x * x /
                    hero_target_speed / hero_target_speed;
            if (ypos > 200 + endht) {
                addCoin(activity.getScene().add(
                        R.drawable.plumbercoin_gameplay,
                        midx + x,
                        ypos,
                        0.999f,
                        1, 135f, false, false));
            }
            x += Params.COIN_SPACING;
        }
    }

    //create the right side coordinates of a building
    public void addBuildingEnd(float[] points) {
        // Ends are queued as given; addBuildingStart later pulls back any that lie past a newer
        // start.
        building_ends.add(points);
    }

    //check for whether to create an obstacle
    public boolean shouldAddObstacle(float dist, float prob) {
        // An obstacle may be placed only with no jeep on the map, at dist 4500 or more, more than
        // Params.MIN_OBSTACLE_DISTANCE past the last obstacle or enemy, and then only with chance
        // prob.
        return !jeep_active && !(dist < 4500) &&
                dist - last_obstacle_pos > Params.MIN_OBSTACLE_DISTANCE &&
                Math.random() < prob &&
                dist > 3000;
    }

    //get the obstacle list
    public LinkedList<BackgroundElement>[] getObstacles() {
        return obstacles;
    }

    //create an obstacle of the given type
    public void addObstacle(BackgroundElement obstacle, int type) {
        // type is 1-based; addEnemy also moves last_obstacle_pos, so obstacles and enemies share
        // one spacing.
        obstacles[type - 1].add(obstacle);
        last_obstacle_pos = obstacle.getPosition();
    }

    //add a projectile fired at the hero from an enemy
    public void addProjectile(BackgroundElement projectile, int type) {
        projectiles[type - 1].add(projectile);
    }

    //check if a coin should be added to the given segment
    public boolean shouldAddCoin(float dist, float segment_width) {
        // Nothing before 6000. Past the maximum gap (target speed × Params.MAX_COIN_DISTANCE /
        // 1000) a coin is forced, and inside the minimum gap it is refused. Between the two the
        // chance is segment_width divided by the gap still left before the maximum, so it rises
        // toward certainty: with a maximum of 3000, 2000 since the last coin and a 500-wide
        // segment, the chance is 500 / 1000 = 0.5. Both gaps scale with target speed.
        if (dist < 6000) {
            return false;
        } else if (dist - last_coin_pos >
                hero_target_speed * Params.MAX_COIN_DISTANCE / 1000f) {
            return true;
        } else if (dist - last_coin_pos <
                Params.MIN_COIN_DISTANCE * hero_target_speed / 1000f) {
            return false;
        } else if (segment_width /
                (hero_target_speed * Params.MAX_COIN_DISTANCE / 1000f -
                        dist + last_coin_pos) > Math.random()) {
            return true;
        }
        return false;
    }

    //check if an omnitrix charge should be added to the given segment
    public boolean shouldAddCharge(float dist, float segment_width) {

        if (dist < 6000) {
            return false;
        } else {
            // Same scheme as shouldAddCoin, with both gaps divided by freq = 1 + the upgrade_3
            // value / 100; an upgrade value of 25 gives freq 1.25 and gaps 80% as long. The
            // duplicator, magnet, belt and health checks below have the same form and use the same
            // upgrade.
            int up_level = activity.getSharedPref().getInt("upgrade_3", 1) - 1;
            float freq = Params.UPGRADE_VALUE[3][up_level] / 100f + 1;

            if (dist - last_charge_pos >
                    hero_target_speed * Params.MAX_CHARGE_DISTANCE / 1000f / freq) {
                return true;
            } else if (dist - last_charge_pos <
                    Params.MIN_CHARGE_DISTANCE * hero_target_speed / 1000f / freq) {
                return false;
            } else if (segment_width /
                    (hero_target_speed * Params.MAX_CHARGE_DISTANCE / 1000f / freq - dist + last_charge_pos) > Math.random()) {
                return true;
            } else {
                return false;
            }
        }
    }


    //check if an duplicator should be added to the given segment
    public boolean shouldAddDuplicator(float dist, float segment_width) {
        if (dist < 6000) {
            return false;
        } else {
            // Uses Params.MIN_DUPLICATOR_DISTANCE and MAX_DUPLICATOR_DISTANCE measured from
            // last_dup_pos, which addDuplicator and the constructor set.
            int up_level = activity.getSharedPref().getInt("upgrade_3", 1) - 1;
            float freq = Params.UPGRADE_VALUE[3][up_level] / 100f + 1;

            if (dist - last_dup_pos >
                    hero_target_speed * Params.MAX_DUPLICATOR_DISTANCE / 1000f / freq) {
                return true;
            } else if (dist - last_dup_pos <
                    Params.MIN_DUPLICATOR_DISTANCE * hero_target_speed / 1000f / freq) {
                return false;
            } else if (segment_width /
                    (hero_target_speed * Params.MAX_DUPLICATOR_DISTANCE / 1000f / freq - dist + last_dup_pos) > Math.random()) {
                return true;
            } else {
                return false;
            }
        }
    }

    //check if a magnet should be added to the given segment
    public boolean shouldAddMagnet(float dist, float segment_width) {
        if (dist < 6000) {
            return false;
        } else {
            // Uses the magnet distance constants measured from last_mag_pos, which addMagnet and
            // the constructor set.
            int up_level = activity.getSharedPref().getInt("upgrade_3", 1) - 1;
            float freq = Params.UPGRADE_VALUE[3][up_level] / 100f + 1;

            if (dist - last_mag_pos >
                    hero_target_speed * Params.MAX_MAGNET_DISTANCE / 1000f / freq) {
                return true;
            } else if (dist - last_mag_pos <
                    Params.MIN_MAGNET_DISTANCE * hero_target_speed / 1000f / freq) {
                return false;
            } else if (segment_width /
                    (hero_target_speed * Params.MAX_MAGNET_DISTANCE / 1000f / freq - dist + last_mag_pos) > Math.random()) {
                return true;
            } else {
                return false;
            }
        }
    }

    //check if a belt should be added to the given segment
    public boolean shouldAddBelt(float dist, float segment_width) {
        if (dist < 6000) {
            return false;
        } else {
            // Uses the belt distance constants measured from last_belt_pos, which addBelt and the
            // constructor set.
            int up_level = activity.getSharedPref().getInt("upgrade_3", 1) - 1;
            float freq = Params.UPGRADE_VALUE[3][up_level] / 100f + 1;

            if (dist - last_belt_pos >
                    hero_target_speed * Params.MAX_BELT_DISTANCE / 1000f / freq) {
                return true;
            } else if (dist - last_belt_pos <
                    Params.MIN_BELT_DISTANCE * hero_target_speed / 1000f / freq) {
                return false;
            } else if (segment_width /
                    (hero_target_speed * Params.MAX_BELT_DISTANCE / 1000f / freq - dist + last_belt_pos) > Math.random()) {
                return true;
            } else {
                return false;
            }
        }
    }

    //check if a health should be added to the given segment
    public boolean shouldAddHealth(float dist, float segment_width) {
        if (dist < 6000) {
            return false;
        } else {
            // Uses the health distance constants measured from last_health_pos; the constructor
            // can start that tracker up to 40000 back, ten times further than the other pickups.
            int up_level = activity.getSharedPref().getInt("upgrade_3", 1) - 1;
            float freq = Params.UPGRADE_VALUE[3][up_level] / 100f + 1;

            if (dist - last_health_pos >
                    hero_target_speed * Params.MAX_HEALTH_DISTANCE / 1000f / freq) {
                return true;
            } else if (dist - last_health_pos <
                    Params.MIN_HEALTH_DISTANCE * hero_target_speed / 1000f / freq) {
                return false;
            } else if (segment_width /
                    (hero_target_speed * Params.MAX_HEALTH_DISTANCE / 1000f / freq - dist + last_health_pos) > Math.random()) {
                return true;
            } else {
                return false;
            }
        }
    }

    //get list of coins
    public LinkedList<BackgroundElement> getCoins() {
        return coins;
    }

    //get list of charges
    public LinkedList<BackgroundElement> getCharges() {
        return charges;
    }

    //get list of healths
    public LinkedList<BackgroundElement> getHealths() {
        return healths;
    }

    //get list of duplicators
    public LinkedList<BackgroundElement> getDuplicators() {
        return duplicators;
    }

    //get list of belts
    public LinkedList<BackgroundElement> getBelts() {
        return belts;
    }

    //get list of collided obstacles
    public LinkedList<ItemRenderable>[] getDestroyedObstacles() {
        return collided_obstacles;
    }

    //add a coin to the list of coins on the map
    public void addCoin(BackgroundElement coin) {
        // Takes the maximum because addBuildingStart's arc adds coins out of x order; the other
        // add methods overwrite their trackers with the new item's x.
        coins.add(coin);
        last_coin_pos = Math.max(last_coin_pos, coin.getPosition());
    }

    //add a charge to the list of charges on the map
    public void addCharge(BackgroundElement charge) {
        // The tracker takes the new charge's x as it is, whatever the previous value was.
        charges.add(charge);
        last_charge_pos = charge.getPosition();
    }


    //add a magnet to the list of magnets on the map
    public void addMagnet(BackgroundElement magnet) {
        magnets.add(magnet);
        last_mag_pos = magnet.getPosition();
    }


    //add a belt to the list of belts on the map
    public void addBelt(BackgroundElement belt) {
        belts.add(belt);
        last_belt_pos = belt.getPosition();
    }

    //add a duplicator to the list of duplicators on the map
    public void addDuplicator(BackgroundElement duplicator) {
        duplicators.add(duplicator);
        last_dup_pos = duplicator.getPosition();
    }

    //add a health to the list of healths on the map
    public void addHealth(BackgroundElement health) {
        healths.add(health);
        last_health_pos = health.getPosition();
    }

    //get whether the hero is currently falling into a pit
    public boolean isFalling() {
        // A knockdown counts as falling for every hero except Params.BENTEN, so in refresh those
        // heroes take the falling branch, and only a knocked-down Params.BENTEN takes the
        // knockdown branch.
        return falling || (knockdown && herotype != Params.BENTEN);
    }

    //return if hero is on the ground
    public boolean isOnGround() {
        return on_ground;
    }

    //return if hero is ascending from a jump
    public boolean isJumping() {
        return jumping;
    }

    //return if hero is currently double jumping
    public boolean isDoubleJumping() {
        // The second jump clears can_doublejump, so jumping with that flag false marks a double
        // jump; refresh restores the flag while the hero is on the ground.
        return jumping && !can_doublejump;
    }

    //return the animation frame of a jump depending on how far hero has moved
    public float getJumpProgress() {
        // Measured from jump_time, which both kinds of jump reset, over Params.JUMP_ANIMATION_TIME
        // seconds, and held at 0.99.
        return Math.min(0.99f, (last_time - jump_time) / Params.JUMP_ANIMATION_TIME / 1000);
    }


    //return the animation frame of a dive depending on how far hero has moved
    public float getDescentProgress() {
        // Has a side effect: the first call after an airborne hero starts moving down stamps
        // descent_time, because descent_time is then older than jump_time. The dive animation then
        // runs over half a second.
        if (!on_ground && descent_time < jump_time && hero_vel_y < 0) {
            descent_time = last_time;
        }
        return Math.min(0.99f, (last_time - descent_time) / 0.5f / 1000);
    }

    //return the animation progress on the death animation
    public float getDieProgress(long time) {
        // Held at 0.99 about one second after die_time.
        return Math.min(0.99f, (time - die_time + 0.2f) / 1f / 1000);
    }

    //return the time since hero has died
    public float getSplatProgress(long time) {
        return (time - die_time) / 0.5f / 1000;
    }

    //return horizontal speed
    public float getHeroSpeed() {
        return hero_speed;
    }

    //return cruising horizontal speed
    public float getHeroTargetSpeed() {
        return hero_target_speed;
    }

    //start the game
    public void start() {
        // Shifts start_time by the length of the pause so paused time is left out of getTime();
        // the first call also marks the game as started, and every resume starts the music.
        if (ispaused) {
            activity.getSounds().playMusic(R.raw.testsong);
            started = true;
            start_time += System.currentTimeMillis() - pause_time;
            ispaused = false;
        }
    }

    //pause the game
    public void pause() {
        // Ignored before the first start(); pause_time freezes getTime() at (pause_time -
        // start_time) × sim_factor.
        if (hasStarted() && !ispaused) {
            pause_time = System.currentTimeMillis();
            ispaused = true;
            activity.getSounds().playEffect(R.raw.menuwhoosh);
        }
    }

    //return if hero is currently alive
    public boolean isHeroAlive() {
        return !falling && !knockdown;
    }

    //toggle between paused or not paused
    public void togglePause() {
        if (ispaused) {
            start();
        } else {
            pause();
        }
    }

    //return if game has started
    public boolean hasStarted() {
        return started;
    }

    //return if hero just collided with an obstacle
    public boolean justHit(long time) {
        return time - hit_time < 800;
    }

    //return if hero just broke an obstacle
    public boolean brokeBox(long time) {
        return time - breakbox_time < 500;
    }

    //return animation progress of the obstacles falling
    public float getBreakBoxProgress(long time) {
        return Math.min(0.99f, Math.max(0, 0.001f * (time - breakbox_time) / 0.5f));
    }

    //return if the hero should be blinking in whiteness
    public boolean blinking(long time) {
        // Within 3300 ms of a hit, the same window in which refresh ignores further hits, the hero
        // blinks, showing during the second 100 ms of every 200.
        return time - hit_time < 3300 && time % 200 > 100;
    }


    //return animation progress of the hero being hit
    public float getHeroHitProgress(long time) {
        return Math.min(1, Math.max(0, 0.001f * (time - hit_time) / Params.HIT_ANIMATION_TIME));
    }

    /**
     * hard_landing is set on each landing and is true when vertical speed was below -1500 at that
     * moment.
     */
    public boolean wasHardLanding() {
        return hard_landing;
    }

    //return if hero just landed on an obstacle
    public boolean justLanded(long time) {
        return time - land_time < 120;
    }

    //return if hero just landed on the ground
    public boolean justHardLanded(long time) {
        // Measures distance run since landing rather than time: the window closes after 400 units,
        // using speed with a floor of 250. At speed 1000 it lasts 400 ms; at speed 100 the floor
        // applies and it lasts 1600 ms.
        return (time - land_time) * Math.max(hero_speed, 250f) / 1000f < 400;
    }


    //return the animation progress of the hero landing
    public float getLandingProgress(long time) {
        return Math.min(0.99f, Math.max(0, 0.001f * (time - land_time) / Params.LAND_ANIMATION_TIME));
    }

    //return the animation progress of the hero landing as Crashhopper
    public float getCrashhopperLandProgress(long time) {
        return Math.min(0.999f, Math.max(0, 0.001f * (time - land_time) / 0.7f));
    }

    //return the animation progress of the hero falling on the ground
    public float getHardLandProgress(long time) {
        // Same distance-based timing as justHardLanded, reaching 0.99 once the hero has covered
        // about 396 units since land_time.
        return Math.min(0.99f, Math.max(0,
                0.001f * (time - land_time) * Math.max(hero_speed, 250f) / 400f));
    }

    //return the location of the spot on ground where Crashhopper hit heavily
    public float[] getLandPoint() {
        return land_point;
    }

    //get list of coins collected and must be animated
    public LinkedList<BackgroundElement> getCollectedCoins() {
        return coins_collected;
    }

    //get list of charges collected and must be animated
    public LinkedList<BackgroundElement> getCollectedCharges() {
        return charges_collected;
    }

    //get list of duplicators collected and must be animated
    public LinkedList<BackgroundElement> getCollectedDuplicators() {
        return duplicators_collected;
    }

    //get list of magnets collected and must be animated
    public LinkedList<BackgroundElement> getCollectedMagnets() {
        return magnets_collected;
    }

    //get list of belts collected and must be animated
    public LinkedList<BackgroundElement> getCollectedBelts() {
        return belts_collected;
    }

    //get list of healths collected and must be animated
    public LinkedList<BackgroundElement> getCollectedHealths() {
        return healths_collected;
    }

    //get x-coordinate of where hero splat
    public float getSplatX() {
        return splatx;
    }

    //get y-coordinate of where hero splat
    public float getSplatY() {
        return splaty;
    }

    //get the time since coins had been collected
    public long getCoinsTime(long time) {
        // Time since refresh last banked a coin.
        return time - coins_time;
    }

    public float[] getLastDoubleJump() {
        return last_double_jump;
    }

    //called when the hero jumps
    public boolean jump() {
        // Refuses while knocked down or falling, while already rising faster than this hero's jump
        // velocity, while nearly stopped, before x 3000, as Four Arms, and while belt, hoverboard
        // or prototruk is on. On the ground, or with can_jump set, it starts a normal jump and
        // counts it in jump_count. Otherwise a double jump is allowed once per landing, or any
        // number of times as Stinkfly; double jumps are not counted.
        if (knockdown || falling ||
                hero_vel_y > Params.HERO_JUMP_VELOCITY[herotype] ||
                hero_speed < 0.1f ||
                hoverboard_active ||
                herox < 3000 ||
                herotype == Params.FOURARMS ||
                belt_active ||
                prototruk_active) {
            return false;
        } else if (on_ground || can_jump)  {//Normal Jump
            can_jump = false;
            jump_time = last_time;
            hero_vel_y = Params.HERO_JUMP_VELOCITY[herotype];
            if (herotype == Params.CRASHHOPPER) {
                // Crashhopper's jump velocity is scaled by the square root of its upgrade value
                // over the level-1 value. Jump height grows with velocity squared, so height
                // scales by that ratio: a ratio of 4 doubles the velocity and gives four times the
                // height.
                hero_vel_y = (float) (hero_vel_y * Math.sqrt((float) Params.UPGRADE_VALUE[herotype][activity.getSharedPref().getInt("upgrade_" + herotype, 1) - 1] / Params.UPGRADE_VALUE[herotype][0]));
            }
            on_ground = false;
            jumping = true;

            // A jump sound, chosen by hero type, plays on about a third of jumps.
            if (Math.random() < 0.33) {
                if (herotype == Params.BLOXX) {
                    activity.getSounds().playEffect(R.raw.bloxx_jump);
                } else if (herotype == Params.STINKFLY) {
                    activity.getSounds().playEffect(R.raw.stinkfly_flapwings);
                } else if (herotype == Params.FOURARMS) {
                    activity.getSounds().playEffect(R.raw.fourarms_jump);
                } else if (herotype == Params.CRASHHOPPER) {
                    activity.getSounds().playEffect(R.raw.crashhopper_jump);
                } else if (herotype == Params.HEATBLAST) {
                    activity.getSounds().playEffect(R.raw.heatblast_jump);
                } else {
                    activity.getSounds().playEffect(R.raw.jump);
                }
            }

            jump_count++;
            return true;
        } else if (can_doublejump || herotype == Params.STINKFLY) {//Double Jump
            // The take-off point of the double jump is kept for getLastDoubleJump. Velocity uses
            // max, so a double jump never slows a faster rise.
            last_double_jump[0] = herox;
            last_double_jump[1] = heroy;
            jump_time = last_time;
            can_doublejump = false;
            hero_vel_y = Math.max(hero_vel_y, Params.DOUBLE_JUMP_VELOCITY[herotype]);
            on_ground = false;
            jumping = true;

            if (Math.random() < 0.33) {
                if (herotype == Params.BLOXX) {
                    activity.getSounds().playEffect(R.raw.bloxx_jump);
                } else if (herotype == Params.STINKFLY) {
                    activity.getSounds().playEffect(R.raw.stinkfly_flapwings);
                } else if (herotype == Params.FOURARMS) {
                    activity.getSounds().playEffect(R.raw.fourarms_jump);
                } else if (herotype == Params.CRASHHOPPER) {
                    activity.getSounds().playEffect(R.raw.crashhopper_jump);
                } else if (herotype == Params.HEATBLAST) {
                    activity.getSounds().playEffect(R.raw.heatblast_jump);
                } else {
                    activity.getSounds().playEffect(R.raw.jump);
                }
            }

            return true;
        }
        return false;
    }

    //set whether hero is not jumping
    public void endJump() {
        jumping = false;
    }

    //get the sum of distances run as aliens
    public int getCoinBonus() {
        // Skips slot 0, so only distance run as an alien counts; both end methods add this bonus
        // to the coins saved.
        int bonus = 0;
        for (int i = 1; i < distance_as.length; i++) {
            bonus += distance_as[i];
        }
        return bonus;
    }

    //get the alien used for the longest distance
    public int getFavoriteHero() {
        // Slot 0 is ignored and ties keep the lower index; the result is 0 when no alien ran any
        // distance.
        int hero = 0;
        int mdist = 0;
        for (int i = 1; i < distance_as.length; i++) {
            if (distance_as[i] > mdist) {
                mdist = distance_as[i];
                hero = i;
            }
        }
        return hero;
    }

    public boolean isBloxxing() {
        return bloxxing;
    }

    //get the angle of the bridge built by Bloxx, flattening out near its end
    public float getBloxxAngle() {
        // Angle in degrees from the hero up to the next building's roof height at bloxx_end. It is
        // scaled down linearly over the last 50 units and is 0 from 1 unit before bloxx_end, so
        // the bridge flattens out as the hero reaches it. A start must be queued, since the roof
        // height is read from building_starts.
        if (herox >= bloxx_end - 1) {
            return 0;
        }
        float angle = (float) (Math.atan2(building_starts.peek()[1] - heroy, bloxx_end - herox) * 180 / Math.PI);
        if (herox >= bloxx_end - 50) {
            return angle * (bloxx_end - herox) / 50f;
        }
        return angle;
    }

    public float getBloxxProgress() {
        // Fraction of the bridge crossed, held between 0.001 and 0.999.
        return Math.max(0.001f, Math.min(0.999f, (herox - bloxx_start) / (bloxx_end - bloxx_start)));
    }

    public float getBloxxStart() {
        // Gives a span centred on the hero: past the midpoint, the start is mirrored from
        // bloxx_end. For start 1000, end 1400 and hero 1300, 300 > 100, so the start becomes 1400
        // - 2 × 100 = 1200.
        if (herox - bloxx_start > bloxx_end - herox) {
            return bloxx_end - 2 * (bloxx_end - herox);
        }
        return bloxx_start;
    }

    public float getBloxxEnd() {
        // Mirror of getBloxxStart: before the midpoint, the end is placed as far ahead of the hero
        // as the start is behind. For start 1000, end 1400 and hero 1100 it returns 1200.
        if (herox - bloxx_start < bloxx_end - herox) {
            return bloxx_start + 2 * (herox - bloxx_start);
        }
        return bloxx_end;
    }

    public boolean needsContinue() {
        return needs_continue;
    }

    public int getContinueCost() {
        // cost_continue is a float that useContinue multiplies after each revive; callers see it
        // rounded.
        return Math.round(cost_continue);
    }

    //check if player has enough continues for the current cost
    public boolean hasContinue() {
        // Continues are the gadgets_1 stock; with the key absent the stock reads as 1, enough for
        // a first continue at cost 1.
        return activity.getSharedPref().getInt("gadgets_1", 1) - Math.round(cost_continue) >= 0;
    }

    //get the time the "continue" prompt has been shown
    public long getContinueTime() {
        // Elapsed ms of the continue prompt, counted from pause_time, which pauseForContinue set.
        // Until tutorial_17 is done, and while a continue is affordable, the value is capped at
        // 2500, so getContinueProgress never drops below 0.5 and the prompt cannot time out. While
        // tutorial index 43 is showing, pause_time is moved forward so the elapsed value stays
        // fixed.
        if (!activity.getSharedPref().getBoolean("tutorial_17", false) && hasContinue()) {
            time_continue = System.currentTimeMillis() - pause_time;
            return Math.min(2500, time_continue);
        } else if (activity.getTutorialIndex() == 43) {
            //hold the prompt timer while this tutorial is shown
            pause_time = System.currentTimeMillis() - time_continue;
            return time_continue;
        } else {
            time_continue = System.currentTimeMillis() - pause_time;
            return time_continue;
        }
    }

    public int countContinues() {
        return activity.getSharedPref().getInt("gadgets_1", 1);
    }

    public float getContinueProgress() {
        // Counts down from 1 to 0 over 5000 ms of prompt time; refresh ends the game once it falls
        // below 0.001, about 4995 ms in.
        return Math.max(5000 - getContinueTime(), 0) / 5000f;
    }

    public void pauseForContinue() {
        // needs_continue is set before pausing so refresh's timeout check and useContinue see the
        // prompt; pause() itself does nothing if the game is already paused.
        needs_continue = true;
        pause();
    }

    public MainActivity getActivity() {
        return activity;
    }

    //add an enemy, or the jeep once enough distance has been covered
    public void addEnemy(int type, float near_bound, float far_bound, float height) {
        // Once distance passes the last jeep plus this world's Params.JEEP_APPEAR_DISTANCE, the
        // call places a jeep instead of the requested enemy, or nothing if a jeep is already on
        // the map. Types 0 and 1 are built with true as the last argument and every other type
        // with false. last_obstacle_pos moves to the middle of the bounds in every case, so even a
        // call that adds nothing spaces later obstacles.
        if (getDistance() > last_jeep_dist + Params.JEEP_APPEAR_DISTANCE[current_background - 1]) {
            if (!jeep_active) {
                enemies.add(new JeepModel(this, 0, near_bound, far_bound, height, true));
                jeep_active = true;
            }
        } else if (type != 0 && type != 1) {
            enemies.add(new EnemyModel(this, type, near_bound, far_bound, height, false));
        } else {
            enemies.add(new EnemyModel(this, type, near_bound, far_bound, height, true));
        }
        last_obstacle_pos = (near_bound + far_bound) / 2f;
    }

    public boolean isJeepActive() {
        return jeep_active;
    }

    public void killJeep() {
        // Recording this distance restarts the interval before the next jeep and, in a run that is
        // not endless, starts the countdown to the level end in refresh.
        last_jeep_dist = getDistance();
        jeep_active = false;
    }

    public void addCone(int type, float pos, float height) {
        // The cone image for the current world and type is loaded before the model that uses it is
        // created.
        activity.getAssetLoader().load(Params.CONES[getCurrentBackground()][type], 1);
        cones.add(new ConeModel(this, type, pos, height));
    }

    public LinkedList<ConeModel> getCones() {
        return cones;
    }

    public LinkedList<EnemyModel> getEnemies() {
        return enemies;
    }

    //spend continues to revive the hero
    public boolean useContinue() {
        // Works only while the prompt is up and enough continues remain. It spends the rounded
        // cost, then multiplies the cost by (Params.INSTANT_REVIVE_FACTOR + 100) / 100, so a
        // factor of 100 gives costs 1, 2, 4. The hero is moved 400 forward onto the ground at a
        // tenth of target speed, falling and knockdown state is cleared, and lives are raised to
        // at least 3 and at least the lives upgrade value.
        int remaining_continues = activity.getSharedPref().getInt("gadgets_1", 1) - Math.round(cost_continue);
        if (remaining_continues >= 0 && needs_continue) {
            activity.getPrefEditor().putInt("gadgets_1", remaining_continues);
            activity.getPrefEditor().commit();
            cost_continue *= (Params.INSTANT_REVIVE_FACTOR + 100) / 100f;
            herox += 400;
            hero_speed = hero_target_speed / 10;
            hero_vel_y = 0;
            heroy = getGroundHeight(herox);
            needs_continue = false;
            falling = false;
            on_ground = true;
            jumping = false;
            knockdown = false;
            die_time = 0;
            lives_left = Math.max(lives_left, 3);
            int up_level = activity.getSharedPref().getInt("upgrade_0", 1) - 1;
            lives_left = Math.max(lives_left, Params.UPGRADE_VALUE[0][up_level]);
            // Puts the last hit 800 ms in the past: justHit is already false, but refresh's 3300
            // ms protection still covers the next 2500 ms.
            hit_time = getTime() - 800;

            // Reports the revive with the world label, spaces replaced by underscores, and the
            // remaining continue stock, before start() resumes the clock.
            RGAManager.sendEvent(new RGAEvent("Run_End",
                    activity.getString(SelectView.RGA_LEVEL_STR[background_type]).replace(' ', '_') +
                            ";Revive;" + activity.getSharedPref().getInt("gadgets_1", 1)));
            start();
            return true;
        }
        return false;
    }

    //update activities with achievements
    public boolean checkMissions() {
        // Examines the first three missions not yet completed, in index order; missions_shown
        // counts each unfinished mission examined, passed or not, so later missions are not
        // checked in this call. Each passed mission is saved with a _show flag and its crystal
        // bonus, the totals for this call are stored in preferences, and the result says whether
        // any mission passed.
        int missions_shown = 0;
        boolean mission_complete = false;
        int missions_passed = 0;
        int crystals_earned = 0;

        for (int i = 0; i < Params.TOTAL_MISSIONS && missions_shown < 3; i++) {
            if (!activity.getSharedPref().getBoolean("mission_" + i, false)) {
                boolean passed = false;
                // Cases are numbered from 1 while i and the mission_ keys count from 0, so case n
                // reads Params.MISSION_PARAMS[n - 1] and Params.MISSION_BONUS[n - 1].
                switch (i + 1) {
                    case 1:
                        passed = true;
                        break;
                    case 2:
                        if (getDistance() >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 3: //Collect any power core
                        if (core_count >= 1) {
                            passed = true;
                        }
                        break;
                    case 4:
                        if (this.getCoinTotal() >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 5:
                        if (distance_as[Params.FOURARMS] > 0) {
                            passed = true;
                        }
                        break;
                    case 6:
                        // Cumulative missions keep a running total in preferences: the saved total
                        // plus this run is compared with the target, and the total then resets to
                        // 0 on success or stores the new sum. With 800 saved, 300 this run and a
                        // target of 1000 the mission passes; with a target of 1500, 1100 is saved.
                        // The pl_coins and obs_coll cases below work the same way, and the totals
                        // change only while their mission is among the three examined.
                        passed = activity.getSharedPref().getInt("cum_dist", 0) + getDistance() >= Params.MISSION_PARAMS[i];
                        if (passed) {
                            activity.getPrefEditor().putInt("cum_dist", 0);
                        } else {
                            activity.getPrefEditor().putInt("cum_dist", getDistance() + activity.getSharedPref().getInt("cum_dist", 0));
                        }
                        activity.getPrefEditor().commit();
                        break;
                    case 7:
                        if (distance_as[Params.FOURARMS] >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 8:
                        if (jump_count >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 9:
                        if (fourarms_bash_count >= 1) {
                            passed = true;
                        }
                        break;
                    case 10:
                        passed = activity.getSharedPref().getInt("pl_coins", 0) + getCoinTotal() >= Params.MISSION_PARAMS[i];
                        if (passed) {
                            activity.getPrefEditor().putInt("pl_coins", 0);
                        } else {
                            activity.getPrefEditor().putInt("pl_coins", getCoinTotal() + activity.getSharedPref().getInt("pl_coins", 0));
                        }
                        activity.getPrefEditor().commit();
                        break;
                    case 11:
                        passed = activity.getSharedPref().getInt("obs_coll", 0) + obstacle_collide_count >= Params.MISSION_PARAMS[i];
                        if (passed) {
                            activity.getPrefEditor().putInt("obs_coll", 0);
                        } else {
                            activity.getPrefEditor().putInt("obs_coll", obstacle_collide_count + activity.getSharedPref().getInt("obs_coll", 0));
                        }
                        activity.getPrefEditor().commit();
                        break;
                    case 12:
                        if (max_no_coll >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 13:
                        if (magnet_count >= 1) {
                            passed = true;
                        }
                        break;
                    case 14:
                        if (distance_as[Params.FOURARMS] >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 15:
                        // Passes only when the run ends within 100 of the target, from
                        // MISSION_PARAMS[i] to MISSION_PARAMS[i] + 100 inclusive.
                        if (getDistance() >= Params.MISSION_PARAMS[i] && getDistance() <= Params.MISSION_PARAMS[i] + 100) {
                            passed = true;
                        }
                        break;
                    case 16:
                        if (this.getCoinTotal() >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 17:
                        // Continue-cost missions: after n revives the cost is base^n with base =
                        // (INSTANT_REVIVE_FACTOR + 100) / 100, so comparing with round(base^n) -
                        // 0.01 asks whether at least n continues were bought. With a factor of 100
                        // and n = 1, a cost of 2 clears 1.99 after one revive.
                        if (cost_continue >= Math.round(Math.pow((float)(Params.INSTANT_REVIVE_FACTOR + 100) / 100, 1)) - 0.01f) {
                            passed = true;
                        }
                        break;
                    case 18:
                        // Needs the target distance with distance_as[Params.FOURARMS] still 0,
                        // that is, with no distance run as that hero.
                        if (getDistance() >= Params.MISSION_PARAMS[i] && distance_as[Params.FOURARMS] == 0) {
                            passed = true;
                        }
                        break;
                    case 19:
                        if (getDistance() >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 20:
                        if (fourarms_bash_count >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 21:
                        passed = activity.getSharedPref().getInt("pl_coins", 0) + getCoinTotal() >= Params.MISSION_PARAMS[i];
                        if (passed) {
                            activity.getPrefEditor().putInt("pl_coins", 0);
                        } else {
                            activity.getPrefEditor().putInt("pl_coins", getCoinTotal() + activity.getSharedPref().getInt("pl_coins", 0));
                        }
                        activity.getPrefEditor().commit();
                        break;
                    case 22:
                        if (jump_count >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 23:
                        passed = activity.getSharedPref().getInt("cum_dist", 0) + getDistance() >= Params.MISSION_PARAMS[i];
                        if (passed) {
                            activity.getPrefEditor().putInt("cum_dist", 0);
                        } else {
                            activity.getPrefEditor().putInt("cum_dist", getDistance() + activity.getSharedPref().getInt("cum_dist", 0));
                        }
                        activity.getPrefEditor().commit();
                        break;
                    case 24:
                        passed = activity.getSharedPref().getInt("obs_coll", 0) + obstacle_collide_count >= Params.MISSION_PARAMS[i];
                        if (passed) {
                            activity.getPrefEditor().putInt("obs_coll", 0);
                        } else {
                            activity.getPrefEditor().putInt("obs_coll", obstacle_collide_count + activity.getSharedPref().getInt("obs_coll", 0));
                        }
                        activity.getPrefEditor().commit();
                        break;
                    case 25:
                        if (duplicator_count >= 1) {
                            passed = true;
                        }
                        break;
                    case 26:
                        passed = hoverboard_used;
                        break;
                    case 27:
                        if (fourarms_bash_count >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 28:
                        if (max_no_coll >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 29:
                        passed = activity.getSharedPref().getInt("pl_coins", 0) + getCoinTotal() >= Params.MISSION_PARAMS[i];
                        if (passed) {
                            activity.getPrefEditor().putInt("pl_coins", 0);
                        } else {
                            activity.getPrefEditor().putInt("pl_coins", getCoinTotal() + activity.getSharedPref().getInt("pl_coins", 0));
                        }
                        activity.getPrefEditor().commit();
                        break;
                    case 30:
                        if (this.getCoinTotal() >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 31:
                        if (distance_as[Params.FOURARMS] >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 32:
                        if (getDistance() >= Params.MISSION_PARAMS[i] && getDistance() <= Params.MISSION_PARAMS[i] + 100) {
                            passed = true;
                        }
                        break;
                    case 33:
                        // World missions pass when the run took place in that world and ended with
                        // at least one life left.
                        if (current_background == 1 && lives_left > 0) {
                            passed = true;
                        }
                        break;
                    case 34:
                        if (cost_continue >= Math.round(Math.pow((float)(Params.INSTANT_REVIVE_FACTOR + 100) / 100, 2)) - 0.01f) {
                            passed = true;
                        }
                        break;
                    case 35:
                        if (belt_count >= 1) {
                            passed = true;
                        }
                        break;
                    case 36:
                        if (magnet_count > 0) {
                            // Adds this run's magnet orbs to the saved mag_uses only when there
                            // were any, and writes the total back only when it changed or the
                            // mission passed; a pass resets it to 0.
                            if ((activity.getSharedPref().getInt("mag_uses", 0) + magnet_count) >= Params.MISSION_PARAMS[i]) {
                                passed = true;
                            }
                        } else {
                            if (activity.getSharedPref().getInt("mag_uses", 0) >= Params.MISSION_PARAMS[i]) {
                                passed = true;
                            }
                        }
                        if (passed) {
                            activity.getPrefEditor().putInt("mag_uses", 0);
                        } else if (magnet_count > 0) {
                            activity.getPrefEditor().putInt("mag_uses", magnet_count + activity.getSharedPref().getInt("mag_uses", 0));
                        }
                        activity.getPrefEditor().commit();
                        break;
                    case 37:
                        if (distance_as[Params.FOURARMS] >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 38:
                        if (jump_count >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 39:
                        if (getDistance() >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 40:
                        if (this.getCoinTotal() >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 41:
                        if (fourarms_bash_count >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 42:
                        passed = activity.getSharedPref().getInt("pl_coins", 0) + getCoinTotal() >= Params.MISSION_PARAMS[i];
                        if (passed) {
                            activity.getPrefEditor().putInt("pl_coins", 0);
                        } else {
                            activity.getPrefEditor().putInt("pl_coins", getCoinTotal() + activity.getSharedPref().getInt("pl_coins", 0));
                        }
                        activity.getPrefEditor().commit();
                        break;
                    case 43:
                        passed = activity.getSharedPref().getInt("obs_coll", 0) + obstacle_collide_count >= Params.MISSION_PARAMS[i];
                        if (passed) {
                            activity.getPrefEditor().putInt("obs_coll", 0);
                        } else {
                            activity.getPrefEditor().putInt("obs_coll", obstacle_collide_count + activity.getSharedPref().getInt("obs_coll", 0));
                        }
                        activity.getPrefEditor().commit();
                        break;
                    case 44:
                        passed = activity.getSharedPref().getInt("cum_dist", 0) + getDistance() >= Params.MISSION_PARAMS[i];
                        if (passed) {
                            activity.getPrefEditor().putInt("cum_dist", 0);
                        } else {
                            activity.getPrefEditor().putInt("cum_dist", getDistance() + activity.getSharedPref().getInt("cum_dist", 0));
                        }
                        activity.getPrefEditor().commit();
                        break;
                    case 45:
                        if (belt_count >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 46:
                        if (getDistance() >= Params.MISSION_PARAMS[i] && distance_as[Params.FOURARMS] == 0) {
                            passed = true;
                        }
                        break;
                    case 47:
                        passed = prototruk_used;
                        break;
                    case 48:
                        // Reads the raw stored upgrade_1 level, which must equal 4, together with
                        // any distance run as Params.FOURARMS.
                        if (activity.getSharedPref().getInt("upgrade_1", 1) == 4 && distance_as[Params.FOURARMS] > 0) {
                            passed = true;
                        }
                        break;
                    case 49:
                        if (max_no_coll >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 50:
                        if (distance_as[Params.FOURARMS] >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 51:
                        if (jump_count >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 52:
                        if (getDistance() >= Params.MISSION_PARAMS[i] && getDistance() <= Params.MISSION_PARAMS[i] + 100) {
                            passed = true;
                        }
                        break;
                    case 53:
                        if (magnet_count >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 54:
                        if (cost_continue >= Math.round(Math.pow((float)(Params.INSTANT_REVIVE_FACTOR + 100) / 100, 3)) - 0.01f) {
                            passed = true;
                        }
                        break;
                    case 55:
                        if (getDistance() >= Params.MISSION_PARAMS[i] && distance_as[Params.FOURARMS] == 0) {
                            passed = true;
                        }
                        break;
                    case 56:
                        if (getDistance() >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 57:
                        if (fourarms_bash_count >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 58:
                        if (this.getCoinTotal() >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 59:
                        passed = activity.getSharedPref().getInt("cum_dist", 0) + getDistance() >= Params.MISSION_PARAMS[i];
                        if (passed) {
                            activity.getPrefEditor().putInt("cum_dist", 0);
                        } else {
                            activity.getPrefEditor().putInt("cum_dist", getDistance() + activity.getSharedPref().getInt("cum_dist", 0));
                        }
                        activity.getPrefEditor().commit();
                        break;
                    case 60:
                        if (current_background == 2 && lives_left > 0) {
                            passed = true;
                        }
                        break;
                    case 61:
                        passed = activity.getSharedPref().getInt("pl_coins", 0) + getCoinTotal() >= Params.MISSION_PARAMS[i];
                        if (passed) {
                            activity.getPrefEditor().putInt("pl_coins", 0);
                        } else {
                            activity.getPrefEditor().putInt("pl_coins", getCoinTotal() + activity.getSharedPref().getInt("pl_coins", 0));
                        }
                        activity.getPrefEditor().commit();
                        break;
                    case 62:
                        if (max_no_coll >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 63://use prototruk or hoverboard
                        passed = prototruk_used || hoverboard_used;
                        break;
                    case 64:
                        if (jump_count >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 65:
                        if (getDistance() >= Params.MISSION_PARAMS[i] && getDistance() <= Params.MISSION_PARAMS[i] + 100) {
                            passed = true;
                        }
                        break;
                    case 66:
                        if (activity.getSharedPref().getInt("upgrade_1", 1) == 4) {
                            passed = true;
                        }
                        break;
                    case 67:
                        if (belt_count >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 68:
                        if (duplicator_count > 0) {
                            if ((activity.getSharedPref().getInt("dup_uses", 0) + duplicator_count) >= Params.MISSION_PARAMS[i]) {
                                passed = true;
                            }
                        } else {
                            if (activity.getSharedPref().getInt("dup_uses", 0) >= Params.MISSION_PARAMS[i]) {
                                passed = true;
                            }
                        }
                        if (passed) {
                            activity.getPrefEditor().putInt("dup_uses", 0);
                        } else if (duplicator_count > 0) {
                            activity.getPrefEditor().putInt("dup_uses", duplicator_count + activity.getSharedPref().getInt("dup_uses", 0));
                        }
                        activity.getPrefEditor().commit();
                        break;
                    case 69:
                        if (magnet_count >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 70:
                        if (launch_count >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 71:
                        if (max_no_coll >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 72:
                        if (current_background == 3 && lives_left > 0) {
                            passed = true;
                        }
                        break;
                    case 73:
                        if (cost_continue >= Math.round(Math.pow((float)(Params.INSTANT_REVIVE_FACTOR + 100) / 100, 5)) - 0.01f) {
                            passed = true;
                        }
                        break;
                    case 74:
                        if (duplicator_count >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 75:
                        if (launch_count >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 76:
                        if (distance_as[Params.FOURARMS] >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 77:
                        if (activity.getSharedPref().getInt("upgrade_2", 0) == 4) {
                            passed = true;
                        }
                        break;
                    case 78:
                        if (getDistance() >= Params.MISSION_PARAMS[i] && getDistance() <= Params.MISSION_PARAMS[i] + 100) {
                            passed = true;
                        }
                        break;
                    case 79:
                        if (current_background == 4 && lives_left > 0) {
                            passed = true;
                        }
                        break;
                    case 80:
                        // Passes when no magnet orb was delivered this run; magnets bought through
                        // activateGadget do not raise magnet_count.
                        if (magnet_count == 0) {
                            passed = true;
                        }
                        break;
                    case  81:
                        if (launch_count >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 82:
                        if (hoverboard_used) {
                            // A run that used the hoverboard adds exactly 1 to hov_uses, whatever
                            // else happened in it.
                            if ((activity.getSharedPref().getInt("hov_uses", 0) + 1) >= Params.MISSION_PARAMS[i]) {
                                passed = true;
                            }
                        } else {
                            if (activity.getSharedPref().getInt("hov_uses", 0) >= Params.MISSION_PARAMS[i]) {
                                passed = true;
                            }
                        }
                        if (passed) {
                            activity.getPrefEditor().putInt("hov_uses", 0);
                        } else if (hoverboard_used) {
                            activity.getPrefEditor().putInt("hov_uses", activity.getSharedPref().getInt("hov_uses", 0) + 1);
                        }
                        activity.getPrefEditor().commit();
                        break;
                    case 83:
                        if (max_no_coll >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 84:
                        if (belt_count >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 85:
                        if (activity.getSharedPref().getInt("upgrade_5", 0) == 4) {
                            passed = true;
                        }
                        break;
                    case 86:
                        if (distance_as[Params.FOURARMS] >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 87:
                        if (magnet_count >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 88:
                        passed = activity.getSharedPref().getInt("pl_coins", 0) + getCoinTotal() >= Params.MISSION_PARAMS[i];
                        if (passed) {
                            activity.getPrefEditor().putInt("pl_coins", 0);
                        } else {
                            activity.getPrefEditor().putInt("pl_coins", getCoinTotal() + activity.getSharedPref().getInt("pl_coins", 0));
                        }
                        activity.getPrefEditor().commit();
                        break;
                    case 89:
                        if (getDistance() >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 90://Collect all lives
                        // Compares with 6, the cap refresh puts on lives gained from health orbs.
                        if (lives_left == 6) {
                            passed = true;
                        }
                        break;
                    case 91:
                        if (fourarms_bash_count >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 92:
                        if (this.getCoinTotal() >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 93:
                        passed = activity.getSharedPref().getInt("cum_dist", 0) + getDistance() >= Params.MISSION_PARAMS[i];
                        if (passed) {
                            activity.getPrefEditor().putInt("cum_dist", 0);
                        } else {
                            activity.getPrefEditor().putInt("cum_dist", getDistance() + activity.getSharedPref().getInt("cum_dist", 0));
                        }
                        activity.getPrefEditor().commit();
                        break;
                    case 94:
                        if (max_no_coll >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 95://Use Prototruk
                        // Same counting as the hoverboard mission: a run that used the prototruk
                        // adds 1 to prot_uses, and a pass resets it to 0.
                        passed = prototruk_used ? activity.getSharedPref().getInt("prot_uses", 0) + 1 >= Params.MISSION_PARAMS[i] : activity.getSharedPref().getInt("prot_uses", 0) >= Params.MISSION_PARAMS[i];
                        if (passed) {
                            activity.getPrefEditor().putInt("prot_uses", 0);
                        } else if (prototruk_used) {
                            activity.getPrefEditor().putInt("prot_uses",  activity.getSharedPref().getInt("prot_uses", 0) + 1);
                        }
                        activity.getPrefEditor().commit();
                        break;
                    case 96:
                        if (getDistance() >= Params.MISSION_PARAMS[i] && distance_as[Params.FOURARMS] == 0) {
                            passed = true;
                        }
                        break;
                    case 97:
                        if (jump_count >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 98:
                        if (fourarms_bash_count >= Params.MISSION_PARAMS[i]) {
                            passed = true;
                        }
                        break;
                    case 99:
                        if (activity.getSharedPref().getInt("upgrade_3", 0) == 4) {
                            passed = true;
                        }
                        break;
                    case 100:
                        if (current_background == 5 && lives_left > 0) {
                            passed = true;
                        }
                        break;
                }
                // A passed mission is committed right away with its _show flag and crystal bonus;
                // crystals_earned sums the bonuses for this call.
                if (passed) {
                    activity.getPrefEditor().putBoolean("mission_" + i, true);
                    activity.getPrefEditor().putBoolean("mission_" + i + "_show", true);
                    activity.getPrefEditor().putInt("crystals", activity.getSharedPref().getInt("crystals", 0) + Params.MISSION_BONUS[i]);
                    activity.getPrefEditor().commit();
                    mission_complete = true;
                    missions_passed++;
                    crystals_earned += Params.MISSION_BONUS[i];
                }
                missions_shown++;
            }
        }
        // Overwritten on every call, so these keys describe only the latest check.
        activity.getPrefEditor().putInt("achievement_completion_count", missions_passed);
        activity.getPrefEditor().putInt("level_crystals_earned", crystals_earned);
        activity.getPrefEditor().commit();
        return mission_complete;
    }

    //end game without opening a view
    public void endGameIncomplete() {
        // Closes the run without opening a view or checking missions. It credits the current
        // hero's distance, raises max_dist, banks coins plus the alien distance bonus, reports the
        // end, and unloads any orbs still flying. The game_ended flag lets only one of this method
        // and endGame do its work for a run.
        if (game_ended) {
            return;
        } else {
            pause();
            game_ended = true;

            // The distance since the last hero change is credited to the current hero before the
            // bonus is summed from distance_as.
            distance_as[herotype] += getDistance() - change_dist;
            change_dist = getDistance();

            activity.getPrefEditor().putInt("max_dist", Math.max(getDistance(), activity.getSharedPref().getInt("max_dist", 0)));
            activity.getPrefEditor().putInt("coins", getCoinTotal() +
                    getCoinBonus() + activity.getSharedPref().getInt("coins", 0));

            activity.getPrefEditor().commit();

            RGAManager.sendEvent(new RGAEvent("Run_End",
                    activity.getString(SelectView.RGA_LEVEL_STR[background_type]).replace(' ', '_') +
                            ";End;" + activity.getSharedPref().getInt("gadgets_1", 1)));

            while (!coins_collected.isEmpty()) {
                coins_collected.poll().unload();
            }
            while (!charges_collected.isEmpty()) {
                charges_collected.poll().unload();
            }
            while (!magnets_collected.isEmpty()) {
                magnets_collected.poll().unload();
            }
            while (!belts_collected.isEmpty()) {
                belts_collected.poll().unload();
            }
            while (!duplicators_collected.isEmpty()) {
                duplicators_collected.poll().unload();
            }
            while (!healths_collected.isEmpty()) {
                healths_collected.poll().unload();
            }
        }
    }

    //tell activity that the game has ended
    public void endGame() {
        // Records the same distance and coin totals as endGameIncomplete, plus the crate counter,
        // run time and end-screen flags, then checks missions and opens one of three views. The
        // crate view opens when the counter exceeds Params.RUNS_BEFORE_CRATEBASH times a random
        // factor from 0.5 to 1.5, a threshold between 5 and 15 for a base of 10; otherwise a
        // completed mission takes precedence over the plain game-over view.
        if (game_ended) {
            return;
        } else {
            pause();
            game_ended = true;

            distance_as[herotype] += getDistance() - change_dist;
            change_dist = getDistance();

            RGAManager.sendEvent(new RGAEvent("Run_End",
                    activity.getString(SelectView.RGA_LEVEL_STR[background_type]).replace(' ', '_') +
                            ";End;" + activity.getSharedPref().getInt("gadgets_1", 1)));

            // The FTUE event is sent only while tutorial_28 is not yet done.
            if (!activity.getSharedPref().getBoolean("tutorial_28", false)) {
                RGAManager.sendEvent(new RGAEvent("FTUE", "MissionComplete"));
            }

            activity.getPrefEditor().putInt("max_dist", Math.max(getDistance(), activity.getSharedPref().getInt("max_dist", 0)));
            activity.getPrefEditor().putInt("coins", getCoinTotal() +
                    getCoinBonus() + activity.getSharedPref().getInt("coins", 0));
            activity.getPrefEditor().putInt("cratebash_dist", activity.getSharedPref().getInt("cratebash_dist", 0) + 1);
            // Run length in whole seconds, counted from start_time, which start() and
            // setSimSpeed() shift; the int cast applies to the difference before the division.
            activity.getPrefEditor().putInt("last_run_time", (int)(System.currentTimeMillis() - start_time) / 1000);
            activity.getPrefEditor().putBoolean("show_over_events", true);
            activity.getPrefEditor().putBoolean("is_endless", is_endless);

            activity.getPrefEditor().commit();
            // checkMissions runs after this commit, so its own preference writes come after the
            // run totals are saved.
            boolean to_missions = checkMissions();
            if (activity.getSharedPref().getInt("cratebash_dist", 0) >
                    Params.RUNS_BEFORE_CRATEBASH + (Math.random() - 0.5) * Params.RUNS_BEFORE_CRATEBASH) {
                activity.openCrateView(getDistance(), getCoinTotal(),
                        getCoinBonus(), getFavoriteHero());
                // The counter resets only when the crate view is chosen, so it keeps growing
                // across the other runs.
                activity.getPrefEditor().putInt("cratebash_dist", 0);
            } else if (to_missions) {
                activity.openMissionComplete(getDistance(), getCoinTotal(),
                        getCoinBonus(), getFavoriteHero(), background_type);
            } else {
                activity.openGameOver(getDistance(), getCoinTotal(),
                        getCoinBonus(), getFavoriteHero(), background_type);
            }
        }
    }

    //get game background
    public int getBackgroundType() {
        return background_type;
    }

    //get whether the run is endless
    public boolean isEndless() {
        return is_endless;
    }

    //get current background index
    public int getCurrentBackground() {
        return current_background;
    }

    public boolean isHoverboard() {
        return hoverboard_active;
    }

    public boolean isPrototruk() {
        return prototruk_active;
    }

    //main refresh function - moves time and updates all locations on the screen
    public boolean refresh(long time) {
        // time is in game milliseconds; timesecs is the step since the previous refresh and nextx
        // the hero's proposed x before collisions. The collision checks below test the box swept
        // between (herox, heroy) and (nextx, nexty), so an item passed within one frame is still
        // touched.
        float timesecs = (time - last_time) / 1000f;
        float nextx = herox + hero_speed * timesecs;

        // The current collision-free streak is the distance since the last frontal contact;
        // max_no_coll keeps the best streak.
        max_no_coll = Math.max(max_no_coll, getDistance() - no_collide_dist);
        //check if timestamps got messed up due to pause
        if (time < 100) {
            // A time under 100 only resyncs last_time and stops the hero, so the next step is
            // measured from this time.
            last_time = time;
            hero_speed = 0;
            return true;
        } else if (needs_continue && getContinueProgress() < 0.001f) {//check if ran out of time for use of continue
            endGame();
            return false;
        } else if (last_jeep_dist > 0 && getDistance() > last_jeep_dist + Params.LEVEL_END_DISTANCE && !is_endless) {//level finished after the jeep
            // Finishing a level that is not endless unlocks the next world, up to world 5, and
            // marks level_success before endGame runs.
            if (current_background != 5) {
                activity.getPrefEditor().putInt("max_world", Math.max(current_background + 1, activity.getSharedPref().getInt("max_world", 0)));
            }
            activity.getPrefEditor().putBoolean("level_success", true);
            activity.getPrefEditor().commit();
            endGame();
            return false;
        } else {
            // Sends one Play_Location event the first time distance becomes positive, and only if
            // it is still under 50; each gadget adds ;0 when active and ;1 when not, in the order
            // magnet, prototruk, hoverboard, duplicator.
            if (!rga_sent && getDistance() > 0) {//Send info to analytics
                if (getDistance() < 50) {
                    String sub_text = activity.getString(SelectView.RGA_LEVEL_STR[background_type]).replace(' ', '_');
                    if (magnet_active) {
                        sub_text += ";0";
                    } else {
                        sub_text += ";1";
                    }

                    if (prototruk_active) {
                        sub_text += ";0";
                    } else {
                        sub_text += ";1";
                    }

                    if (hoverboard_active) {
                        sub_text += ";0";
                    } else {
                        sub_text += ";1";
                    }

                    if (duplicator_active) {
                        sub_text += ";0";
                    } else {
                        sub_text += ";1";
                    }

                    RGAManager.sendEvent(new RGAEvent("Play_Location", sub_text));
                }
                rga_sent = true;
            }

            // Effects expire after the matching upgrade value in seconds: magnet from upgrade_1,
            // duplicator from upgrade_5 and belt from upgrade_2, each stored as a 1-based level.
            if (magnet_active && time > magnet_time + Params.UPGRADE_VALUE[1][activity.getSharedPref().getInt("upgrade_1", 0) - 1] * 1000) {
                magnet_active = false;
            }
            if (duplicator_active && time > duplicator_time + Params.UPGRADE_VALUE[5][activity.getSharedPref().getInt("upgrade_5", 0) - 1] * 1000) {
                duplicator_active = false;
            }
            if (belt_active && time > belt_time + Params.UPGRADE_VALUE[2][activity.getSharedPref().getInt("upgrade_2", 0) - 1] * 1000) {
                belt_active = false;
            }

            if (on_ground) {
                // Being on the ground restores the double jump for heroes whose
                // Params.CAN_DOUBLEJUMP entry is true.
                can_doublejump = Params.CAN_DOUBLEJUMP[herotype];
            }

            if (activating) {
                //detect if time to change hero
                if (herotype != nexthero && activateProgress(time) > 0.5f) {
                    // The form switches halfway through the flash; distance so far is credited to
                    // the old hero first so distance_as stays split by hero.
                    distance_as[herotype] += getDistance() - change_dist;
                    change_dist = getDistance();
                    herotype = nexthero;
                }
                //check if done activating
                if (!isActivating(time)) {
                    // When the flash ends the alien counts as active, which starts the charge
                    // drain below, and sim speed is reset to 1.
                    activating = false;
                    omnitrix_active = true;
                    setSimSpeed(1);
                }
            }

            if (hoverboard_active || prototruk_active) {
                // Board riders are held one unit above the ground under herox, and on_ground is
                // kept false while they ride.
                heroy = getGroundHeight(herox) + 1;
                on_ground = false;
            }

            if (hoverboard_active) {
                // Board speed rises by 2000 per second on the hoverboard and 2500 on the
                // prototruk, up to the target speed times that board's multiplier.
                hero_speed = Math.min(hero_speed + 500 * timesecs * 4, hero_target_speed * Params.HOVERBOARD_SPEED_MULTIPLIER);
            } else if (prototruk_active) {
                hero_speed = Math.min(hero_speed + 500 * timesecs * 5, hero_target_speed * Params.PROTOTRUK_SPEED_MULTIPLIER);
            }

            // Both boards end together at their own distance limit or 10 before this world's jeep
            // appearance distance, whichever comes first.
            if (hoverboard_active && (getDistance() >= Params.HOVERBOARD_DISTANCE ||
                    getDistance() >= Params.JEEP_APPEAR_DISTANCE[current_background - 1] - 10) ||
                    prototruk_active && (getDistance() >= Params.PROTOTRUK_DISTANCE ||
                            getDistance() >= Params.JEEP_APPEAR_DISTANCE[current_background - 1] - 10)) {
                hoverboard_active = false;
                prototruk_active = false;
            }


            float nexty;
            // Vertical motion uses y + (v - g·dt/2)·dt, exact for constant gravity: with v 1000, g
            // 3000 and dt 0.1, y rises 85 and v drops to 700. A paused or stalled hero falls under
            // Params.GRAVITY, Four Arms is snapped to the ground, a rising jump uses the hero's
            // own Params.JUMP_GRAVITY, Stinkfly sinks at a fixed speed, and any other hero falls.
            if (isPaused() || nextx == herox) {//Falling
                nexty = heroy + (hero_vel_y - Params.GRAVITY * timesecs / 2) * timesecs;
                hero_vel_y -= Params.GRAVITY * timesecs;
            } else if (isDashing()) {//Dashing
                nexty = getGroundHeight(herox);
                // Four Arms covers extra ground: the step is multiplied by 1.5 plus the upgrade_4
                // value / 100, so 1.7 for a value of 20.
                nextx += (nextx - herox) * (0.5f + Params.UPGRADE_VALUE[4][activity.getSharedPref().getInt("upgrade_4", 1) - 1] / 100f);
                hero_vel_y = 0;
            } else if (jumping) {//Jumping
                nexty = heroy + (hero_vel_y - Params.JUMP_GRAVITY[herotype] * timesecs / 2) * timesecs;
                hero_vel_y -= Params.JUMP_GRAVITY[herotype] * timesecs;
            } else if (herotype == Params.STINKFLY) {//Stinkfly
                hero_vel_y = -Params.STINKFLY_DESCEND_SPEED;
                nexty = heroy + hero_vel_y * timesecs;
            } else {//Falling in the air
                nexty = heroy + (hero_vel_y - Params.GRAVITY * timesecs / 2) * timesecs;
                hero_vel_y -= Params.GRAVITY * timesecs;

            }

            //drain omnitrix charge while an alien is active
            if (omnitrix_active) {

                // A full charge lasts discharge_time seconds, since each step removes elapsed ms /
                // discharge_time / 1000. Stinkfly's time shrinks with height above ground,
                // softened by its upgrade value and floored at 1 second; Heatblast uses its own
                // duration while charge is above 0.05; Params.FOURARMS and Params.BLOXX use the
                // shared constant.
                float discharge_time = Params.OMNITRIX_DISCHARGE_TIME;
                if (herotype == Params.FOURARMS || herotype == Params.BLOXX) {
                    discharge_time = Params.OMNITRIX_DISCHARGE_TIME;
                } else if (herotype == Params.STINKFLY) {
                    discharge_time = Params.STINKFLY_OMNITRIX_DURATION - Params.STINKFLY_OMNITRIX_HEIGHT_PENALTY * getHeightAboveGround() * 3 / (Params.UPGRADE_VALUE[herotype][activity.getSharedPref().getInt("upgrade_" + herotype, 1) - 1] + 2);
                    if (discharge_time <= 1) {
                        discharge_time = 1;
                    }
                } else if (herotype == Params.HEATBLAST && omnitrix_charge > 0.05f) {
                    discharge_time = Params.HEATBLAST_OMNITRIX_DURATION;
                }


                if (discharge_time != 0) {
                    if (wasdashing) {
                        omnitrix_charge -= (time - last_time) / discharge_time / 1000f * Params.FOURARMS_DASH_DISCHARGE_MULTIPLIER;
                    } else {
                        omnitrix_charge -= (time - last_time) / discharge_time / 1000f;
                    }
                }

                //clear everything nearby when the alien runs out of charge
                if (omnitrix_charge <= 0) {
                    // At zero charge the alien ends, and every live enemy, projectile and obstacle
                    // less than 2304 ahead of the hero, including those behind it, is destroyed
                    // and moved to the collided lists.
                    omnitrix_charge = 0;
                    omnitrix_active = false;
                    for (EnemyModel be : enemies) {
                        if (!be.hasCollided() && be.getPosition() - herox < 2304) {
                            be.kill(time);
                            be.stampTime(time);
                            collided_obstacles[0].add(be);
                        }
                    }
                    for(int i = 0; i < projectiles.length; i++) {
                        for(int j = 0; j < projectiles[i].size(); j++) {
                            BackgroundElement be = projectiles[i].get(j);
                            if (be.getPosition() - herox < 2304) {
                                be.stampTime(time);
                                projectiles[i].remove(j);
                                j--;
                                collided_obstacles[0].add(be);
                            }
                        }
                    }
                    for(int i = 0; i < obstacles.length; i++) {
                        for(int j = 0; j < obstacles[i].size(); j++) {
                            BackgroundElement be = obstacles[i].get(j);
                            if (be.getPosition() - herox < 2304) {
                                be.stampTime(time);
                                obstacles[i].remove(j);
                                j--;
                                collided_obstacles[i].add(be);
                            }
                        }
                    }
                }
            } else if (!activating && herotype != Params.BENTEN && isHeroAlive()) {//Reverting to human form
                // The revert happens only when no activation is running and the hero is alive, so
                // a dying alien keeps its form; distance is credited before herotype returns to 0
                // and omnitrix_time is restamped.
                distance_as[herotype] += getDistance() - change_dist;
                change_dist = getDistance();
                herotype = 0;
                omnitrix_time = time;
            }
            boolean on_obstacle = false;
            // Fireballs move at their own speed plus the target speed; this step length is also
            // the sweep used in the fireball hit tests.
            float fireball_dist = timesecs * (Params.HEATBLAST_FIREBALL_SPEED + hero_target_speed);

            for (ConeModel c : cones) {
                // Each cone is refreshed against the hero. Once the hero is past it, a hero on the
                // ground or on a board launches it if it can be launched, counting launch_count;
                // an airborne hero passes over it. A launched cone kills the first live enemy
                // lying between the hero and the cone.
                c.refresh(time, herox, heroy);
                if (c.getPosition() < herox - 0.1f) {
                    if (on_ground || hoverboard_active || prototruk_active) {
                        if (c.canLaunch()) {
                            c.launch(time);
                            launch_count++;
                            activity.getSounds().playEffect(R.raw.launch);
                            fire_time = last_time;
                        }
                    } else {
                        c.passOver();
                    }
                }
                if (c.isLaunched() && !c.isHit()) {
                    for (EnemyModel e : enemies) {
                        if (!e.hasCollided() && c.getPosition() > e.getPosition() && e.getPosition() > herox) {
                            e.kill(time);
                            c.reachTarget();

                            activity.getSounds().playEffect(R.raw.destroyobstacle1);
                            break;
                        }
                    }
                }
            }

            for (EnemyModel be : enemies) {
                for(int i = 0; i < fireballs.size(); i++) {
                    float[] f = fireballs.get(i);
                    // Swept fireball test: a hit needs the fireball to reach the enemy's x within
                    // this step, with 1000·dt of slack, and to lie between the bottom and top rows
                    // ([1] and [3]) of the enemy's collision box. Only the first matching fireball
                    // is used and removed.
                    if (!be.hasCollided() && f[0] + fireball_dist > be.getPosition() - 1000 * timesecs &&
                            f[0] < be.getPosition() &&
                            f[1] > be.getHeight() + Params.ENEMY_COLLISION_BOX[be.getType()][1] &&
                            f[1] < be.getHeight() + Params.ENEMY_COLLISION_BOX[be.getType()][3]) {
                        be.stampTime(time);
                        collided_obstacles[0].add(be);
                        be.kill(time);
                        fireballs.remove(i);

                        activity.getSounds().playEffect(R.raw.heatblast_projectile_hitenemy);
                        heatblast_destroy_count++;
                        break;
                    }
                }
                // The enemy moves after the fireball test, so fireballs are checked against its
                // previous position.
                be.refresh(time, herox, heroy);

                if (!be.isJeep()) {
                    int enemy_type = be.getType();
                    // Collision boxes are offsets from the hero: [0] and [2] bound x around the
                    // step from herox to nextx, and [1] and [3] bound height around the span
                    // between heroy and nexty. The jeep is never tested here.
                    if (!be.hasCollided() &&
                            be.getPosition() < Params.ENEMY_COLLISION_BOX[enemy_type][2] + nextx &&
                            be.getPosition() > herox + Params.ENEMY_COLLISION_BOX[enemy_type][0] &&
                            be.getHeight() < Math.max(nexty, heroy) + Params.ENEMY_COLLISION_BOX[enemy_type][3] &&
                            be.getHeight() > Math.min(nexty, heroy) + Params.ENEMY_COLLISION_BOX[enemy_type][1]) {
                        // An enemy more than 100 above the box bottom at the current heroy counts
                        // as a frontal hit; anything lower means the hero came down onto it.
                        if (be.getHeight() > heroy + Params.ENEMY_COLLISION_BOX[enemy_type][1] + 100 + 0.00001f) {
                            obstacle_collide_count++;
                            no_collide_dist = getDistance();
                            // Within 3300 ms of the last hit, or during an activation flash,
                            // contact does no harm: the enemy is only marked collided.
                            if (time - hit_time < 3300 || isActivating(time)) {
                                be.collide();
                            } else {
                                // Four Arms, a scene transition, the belt or a board smashes the
                                // enemy; only a Four Arms contact counts as a bash, since
                                // isDashing is true only for that hero.
                                if (herotype == Params.FOURARMS || activity.getScene().isTransitioning() || belt_active || hoverboard_active || prototruk_active) {//Destroy the obstacle
                                    be.kill(time);
                                    be.stampTime(time);
                                    collided_obstacles[0].add(be);
                                    if (!isDashing()) {
                                        breakbox_time = time;
                                        omnitrix_charge = Math.max(0, omnitrix_charge - 0);
                                    } else {
                                        fourarms_bash_count++;
                                    }
                                    if (enemy_type == 0) {
                                        activity.getSounds().playEffect(R.raw.destroyobstacle1);
                                    } else {
                                        activity.getSounds().playEffect(R.raw.destroyobstacle2);
                                    }
                                } else {//Obstacle hits player
                                    be.collide();
                                    be.hit(time);
                                    hit_time = time;
                                    // An unprotected hit costs one life; reaching 0 knocks the
                                    // hero down, stops it and starts the death timer that opens
                                    // the continue prompt.
                                    lives_left--;
                                    if (lives_left == 0) {
                                        knockdown = true;
                                        hero_speed = 0;
                                        die_time = time;
                                    }
                                    activity.getSounds().playEffect(R.raw.wallsplat);
                                }
                            }
                        } else {//Landing on top of enemy destroys it
                            // Landing on an enemy always kills it. Crashhopper keeps falling
                            // through and counts the kill; any other hero, when not rising, stands
                            // on its top, and land_time and the landing sound are set only if the
                            // hero was above that top by more than 0.0001.
                            be.kill(time);
                            be.stampTime(time);
                            be.smokeTop();
                            collided_obstacles[0].add(be);
                            if (herotype == Params.CRASHHOPPER) {
                                crashhopper_destroy_count++;
                            } else {
                                if (nexty <= heroy) {
                                    if (heroy > be.getHeight() - Params.ENEMY_COLLISION_BOX[enemy_type][1] + 0.0001f) {
                                        land_time = time;
                                        hard_landing = hero_vel_y < -1500;
                                        activity.getSounds().playEffect(R.raw.land);
                                    }
                                    can_jump = true;
                                    on_ground = true;
                                    jumping = false;
                                    on_obstacle = true;
                                }
                                // The hero is lifted toward the top at most 1000 units per second
                                // rather than snapped, so stepping onto a taller item is gradual.
                                heroy = Math.min(heroy + 1000 * timesecs, be.getHeight() - Params.ENEMY_COLLISION_BOX[enemy_type][1]);
                            }
                        }
                    }
                }
            }
            for(int i = 0; i < projectiles.length; i++) {
                for(int j = 0; j < projectiles[i].size(); j++) {
                    BackgroundElement be = projectiles[i].get(j);
                    // Projectiles use the same swept test, with a box per projectile slot; unlike
                    // enemies, they are removed from their list on any frontal contact.
                    if (be.getPosition() < Params.PROJECTILE_COLLISION_BOX[i][2] + nextx &&
                            be.getPosition() > herox + Params.PROJECTILE_COLLISION_BOX[i][0] &&
                            be.getHeight() < Math.max(nexty, heroy) + Params.PROJECTILE_COLLISION_BOX[i][3] &&
                            be.getHeight() > Math.min(nexty, heroy) + Params.PROJECTILE_COLLISION_BOX[i][1]) {
                        if (be.getHeight() > heroy + Params.PROJECTILE_COLLISION_BOX[i][1] + 100 + 0.00001f) {
                            no_collide_dist = getDistance();
                            be.stampTime(time);
                            obstacle_collide_count++;
                            if (time - hit_time < 3300 || isActivating(time)) {
                                projectiles[i].remove(j);
                                j--;
                            } else {
                                projectiles[i].remove(j);
                                j--;
                                // && binds first here: a dashing Four Arms, a transition, the belt
                                // or a board destroys the projectile into collided_obstacles[0];
                                // otherwise it costs a life.
                                if (herotype == Params.FOURARMS && isDashing() || activity.getScene().isTransitioning() || belt_active || hoverboard_active || prototruk_active) {
                                    collided_obstacles[0].add(be);
                                    if (!isDashing()) {
                                        breakbox_time = time;
                                        omnitrix_charge = Math.max(0, omnitrix_charge - 0);
                                    }
                                } else {
                                    hit_time = time;
                                    lives_left--;
                                    if (lives_left == 0) {
                                        knockdown = true;
                                        hero_speed = 0;
                                        die_time = time;
                                    }
                                }

                                // The impact sound depends on the projectile slot and plays
                                // whether or not a life was lost.
                                if (i == 0) {
                                    activity.getSounds().playEffect(R.raw.violet_projectile_hitplayer);
                                } else if (i == 1) {
                                    activity.getSounds().playEffect(R.raw.incursean_projectile_hitplayer);
                                } else if (i == 2) {
                                    activity.getSounds().playEffect(R.raw.majorglorff_projectile_hitplayer);
                                }

                            }
                        } else {//Landing on top of projectile
                            // Projectiles can be stood on like enemies, but they stay in the list
                            // and do not set can_jump.
                            if (nexty <= heroy) {
                                if (heroy > be.getHeight() - Params.PROJECTILE_COLLISION_BOX[i][1] + 0.0001f) {
                                    land_time = time;
                                    hard_landing = hero_vel_y < -1500;
                                    activity.getSounds().playEffect(R.raw.land);
                                }
                                on_ground = true;
                                jumping = false;
                                on_obstacle = true;
                            }
                            heroy = Math.min(heroy + 1000 * timesecs, be.getHeight() - Params.PROJECTILE_COLLISION_BOX[i][1]);
                        }
                    } else if (herox - be.getPosition() > 2304) {
                        // Items more than 2304 behind the hero are dropped without any contact.
                        projectiles[i].remove(j);
                        j--;
                    }
                }
            }

            for(int i = 0; i < obstacles.length; i++) {
                next_obstacle:
                for(int j = 0; j < obstacles[i].size(); j++) {
                    BackgroundElement be = obstacles[i].get(j);
                    // Obstacles are tested against fireballs first. Their box is taken from the
                    // current world's row in OBSTACLE_COLLISION_BOX. One a fireball breaks is not
                    // tested against the hero.
                    for(int k = 0; k < fireballs.size(); k++) {
                        float[] f = fireballs.get(k);
                        if (f[0] + fireball_dist > be.getPosition() - 1000 * timesecs &&
                                f[0] < be.getPosition() &&
                                f[1] > be.getHeight() + Params.OBSTACLE_COLLISION_BOX[current_background][i][1] &&
                                f[1] < be.getHeight() + Params.OBSTACLE_COLLISION_BOX[current_background][i][3]) {

                            be.stampTime(time);
                            obstacles[i].remove(j);
                            j--;
                            collided_obstacles[i].add(be);
                            fireballs.remove(k);
                            continue next_obstacle;
                        }
                    }

                    // Obstacles use the current world's row,
                    // Params.OBSTACLE_COLLISION_BOX[current_background][i]; the same
                    // frontal-versus-landing split and 3300 ms protection apply, and every frontal
                    // contact removes the obstacle from the list.
                    if (be.getPosition() < Params.OBSTACLE_COLLISION_BOX[current_background][i][2] + nextx &&
                            be.getPosition() > herox + Params.OBSTACLE_COLLISION_BOX[current_background][i][0] &&
                            be.getHeight() < Math.max(nexty, heroy) + Params.OBSTACLE_COLLISION_BOX[current_background][i][3] &&
                            be.getHeight() > Math.min(nexty, heroy) + Params.OBSTACLE_COLLISION_BOX[current_background][i][1]) {
                        if (be.getHeight() > heroy + Params.OBSTACLE_COLLISION_BOX[current_background][i][1] + 100 + 0.00001f) {
                            be.stampTime(time);

                            obstacle_collide_count++;
                            no_collide_dist = getDistance();
                            if (time - hit_time < 3300 || isActivating(time)) {
                                obstacles[i].remove(j);
                                j--;
                            } else {
                                if (herotype == Params.FOURARMS || activity.getScene().isTransitioning() || belt_active || hoverboard_active || prototruk_active) {
                                    obstacles[i].remove(j);
                                    j--;
                                    collided_obstacles[i].add(be);
                                    if (!isDashing()) {
                                        breakbox_time = time;
                                        omnitrix_charge = Math.max(0, omnitrix_charge - 0);
                                    } else {
                                        fourarms_bash_count++;
                                    }
                                    if (i == 0) {
                                        activity.getSounds().playEffect(R.raw.destroyobstacle1);
                                    } else {
                                        activity.getSounds().playEffect(R.raw.destroyobstacle2);
                                    }
                                } else {
                                    obstacles[i].remove(j);
                                    j--;
                                    hit_time = time;
                                    lives_left--;
                                    if (lives_left == 0) {
                                        knockdown = true;
                                        hero_speed = 0;
                                        die_time = time;
                                    }
                                    activity.getSounds().playEffect(R.raw.wallsplat);
                                }
                            }
                        } else {//Landing on top of obstacle
                            // Crashhopper breaks any obstacle it lands on, with a separate sound
                            // for slot 0 in world 3.
                            if (herotype == Params.CRASHHOPPER) {
                                crashhopper_destroy_count++;
                                obstacles[i].remove(j);
                                j--;
                                collided_obstacles[i].add(be);

                                if (!isDashing()) {
                                    breakbox_time = time;
                                }
                                if (current_background == 3 && i == 0) {
                                    activity.getSounds().playEffect(R.raw.bg3_obstacle1cactus_destroyed);
                                } else if (i == 0) {
                                    activity.getSounds().playEffect(R.raw.destroyobstacle1);
                                } else {
                                    activity.getSounds().playEffect(R.raw.destroyobstacle2);
                                }
                            } else if (nexty <= heroy) {
                                if (heroy > be.getHeight() - Params.OBSTACLE_COLLISION_BOX[current_background][i][1] + 0.0001f) {
                                    land_time = time;
                                    hard_landing = hero_vel_y < -1500;
                                    activity.getSounds().playEffect(R.raw.land);
                                }
                                can_jump = true;
                                on_ground = true;
                                jumping = false;
                                on_obstacle = true;
                            }
                            heroy = Math.min(heroy + 1000 * timesecs, be.getHeight() - Params.OBSTACLE_COLLISION_BOX[current_background][i][1]);
                        }
                    } else if (herox - be.getPosition() > 2304) {
                        obstacles[i].remove(j);
                        j--;
                    }
                }
                // At most one expired collided item per slot is dropped each step.
                if (collided_obstacles[i].size() > 0 && herox - collided_obstacles[i].getFirst().getPosition() > 2304) {
                    collided_obstacles[i].remove();
                }
            }


            for(int i = 0; i < fireballs.size(); i++) {
                // Fireballs advance by fireball_dist and disappear once they are further ahead of
                // the hero than Params.HEATBLAST_FIREBALL_RANGE.
                fireballs.get(i)[0] += fireball_dist;
                if (fireballs.get(i)[0] - herox > Params.HEATBLAST_FIREBALL_RANGE) {
                    fireballs.remove(i);
                    i--;
                }
            }

            for (BackgroundElement be : coins) {

                // A touched coin becomes a flying orb at its spot; the coin itself is moved 10000
                // back, so the cleanup below removes it, and its stamp is reset to 0. The loop
                // stops at the first coin more than 200 ahead of nextx, so coins further ahead
                // must come later in the list.
                if(be.getPosition() < Params.COIN_COLLECT_BOX[herotype][2] + nextx &&
                        be.getPosition() > herox + Params.COIN_COLLECT_BOX[herotype][0] &&
                        be.getHeight() < Math.max(nexty, heroy) + Params.COIN_COLLECT_BOX[herotype][3] &&
                        be.getHeight() > Math.min(nexty, heroy) + Params.COIN_COLLECT_BOX[herotype][1]) {
                    BackgroundElement orb = new BackgroundElement( activity.getAssetLoader(), R.drawable.plumbercoins_orb, be.getPosition(), be.getHeight(),
                            be.getDepth(), 1,
                            100f, false, false);
                    orb.stampTime(time);
                    coins_collected.add(orb);

                    be.moveRight(-10000);
                    be.stampTime(0);

                    activity.getSounds().playEffect(R.raw.pickup_plumbercoin);
                } else if (be.getPosition() > 200 + nextx) {
                    break;
                }
            }

            //coins pulled by the magnet are marked with a negative time stamp
            if (magnet_active && !isPaused()) {
                // A captured coin carries the negative of its capture time. Each step moves it
                // toward the centre of the collect box by new_dur: with remaining = capture + 500
                // - time, new_dur = 500·dt / max(remaining, 500·dt) × (1 - remaining / 500). With
                // dt 0.016 and 400 ms left that is 8 / 400 × 0.2 = 0.004; once 500 ms have passed
                // new_dur is 1 and the coin sits at the box centre.
                for (BackgroundElement be : coins) {
                    if (be.getTimeStamp() < 0) {
                        int duration = 500;
                        float new_dur = duration * timesecs / Math.max(-be.getTimeStamp() + duration - time, duration * timesecs);
                        float pt = Math.max((float)(-be.getTimeStamp() + duration - time) / duration, 0);
                        new_dur *= (1 - pt);

                        be.setLocation(be.getPosition() * (1 - new_dur) + (Params.COIN_COLLECT_BOX[herotype][0] / 2f + nextx + Params.COIN_COLLECT_BOX[herotype][2] / 2f) * new_dur,
                                be.getHeight() * (1 - new_dur) + (Params.COIN_COLLECT_BOX[herotype][1] / 2f + nexty + Params.COIN_COLLECT_BOX[herotype][3] / 2f) * new_dur);
                    } else if (Math.sqrt(Math.pow(be.getPosition() - herox, 2) + Math.pow(be.getHeight() - heroy, 2)) < Params.MAGNET_RADIUS) {
                        // A coin within Params.MAGNET_RADIUS of the hero is captured; -time is
                        // negative for any positive time, which is what marks it.
                        be.stampTime(-time);
                    }
                }
            }

            // Every coin more than 2304 behind is removed, oldest first.
            while (coins.size() > 0 && herox - coins.getFirst().getPosition() > 2304) {
                activity.getScene().remove(coins.remove());
            }

            // Charges, duplicators, magnets, belts and health use the coins' collect box, but
            // magnet capture stamps the positive time, and the pull runs only when the item is not
            // collected in the same step.
            for (BackgroundElement be : charges) {

                if (be.getPosition() < Params.COIN_COLLECT_BOX[herotype][2] + nextx &&
                        be.getPosition() > herox + Params.COIN_COLLECT_BOX[herotype][0] &&
                        be.getHeight() < Math.max(nexty, heroy) + Params.COIN_COLLECT_BOX[herotype][3] &&
                        be.getHeight() > Math.min(nexty, heroy) + Params.COIN_COLLECT_BOX[herotype][1]) {
                    BackgroundElement orb = new BackgroundElement(activity.getAssetLoader(), R.drawable.powercore_orb, be.getPosition(), be.getHeight(),
                            be.getDepth(), 1,
                            100f, false, false);
                    orb.stampTime(time);
                    charges_collected.add(orb);

                    be.moveRight(-10000);

                    activity.getSounds().playEffect(R.raw.pickup_omni_charge);
                } else if (magnet_active && be.getTimeStamp() > 0 && !isPaused()) {//pull towards hero
                    int duration = 500;
                    float new_dur = duration * timesecs / Math.max(be.getTimeStamp() + duration - time, duration * timesecs);
                    float pt = Math.max((float)(be.getTimeStamp() + duration - time) / duration, 0);
                    new_dur *= (1 - pt);

                    be.setLocation(be.getPosition() * (1 - new_dur) + (Params.COIN_COLLECT_BOX[herotype][0] / 2f + nextx + Params.COIN_COLLECT_BOX[herotype][2] / 2f) * new_dur,
                            be.getHeight() * (1 - new_dur) + (Params.COIN_COLLECT_BOX[herotype][1] / 2f + nexty + Params.COIN_COLLECT_BOX[herotype][3] / 2f) * new_dur);
                } else if (magnet_active && Math.sqrt(Math.pow(be.getPosition() - herox, 2) + Math.pow(be.getHeight() - heroy, 2)) < Params.MAGNET_RADIUS) {
                    be.stampTime(time);
                }
            }
            // At most one expired charge is removed per step.
            if (charges.size() > 0 && herox - charges.getFirst().getPosition() > 2304) {
                activity.getScene().remove(charges.remove());
            }

            for (BackgroundElement be : duplicators) {

                if (be.getPosition() < Params.COIN_COLLECT_BOX[herotype][2] + nextx &&
                        be.getPosition() > herox + Params.COIN_COLLECT_BOX[herotype][0] &&
                        be.getHeight() < Math.max(nexty, heroy) + Params.COIN_COLLECT_BOX[herotype][3] &&
                        be.getHeight() > Math.min(nexty, heroy) + Params.COIN_COLLECT_BOX[herotype][1]) {
                    // Duplicators, magnets and belts reuse the power-core orb image and the charge
                    // pickup sound.
                    BackgroundElement orb = new BackgroundElement(activity.getAssetLoader(), R.drawable.powercore_orb, be.getPosition(), be.getHeight(),
                            be.getDepth(), 1,
                            100f, false, false);
                    orb.stampTime(time);
                    duplicators_collected.add(orb);

                    be.moveRight(-10000);

                    activity.getSounds().playEffect(R.raw.pickup_omni_charge);
                } else if (magnet_active && be.getTimeStamp() > 0 && !isPaused()) {//pull towards hero
                    int duration = 500;
                    float new_dur = duration * timesecs / Math.max(be.getTimeStamp() + duration - time, duration * timesecs);
                    float pt = Math.max((float)(be.getTimeStamp() + duration - time) / duration, 0);
                    new_dur *= (1 - pt);

                    be.setLocation(be.getPosition() * (1 - new_dur) + (Params.COIN_COLLECT_BOX[herotype][0] / 2f + nextx + Params.COIN_COLLECT_BOX[herotype][2] / 2f) * new_dur,
                            be.getHeight() * (1 - new_dur) + (Params.COIN_COLLECT_BOX[herotype][1] / 2f + nexty + Params.COIN_COLLECT_BOX[herotype][3] / 2f) * new_dur);
                } else if (magnet_active && Math.sqrt(Math.pow(be.getPosition() - herox, 2) + Math.pow(be.getHeight() - heroy, 2)) < Params.MAGNET_RADIUS) {
                    be.stampTime(time);
                }
            }
            if (duplicators.size() > 0 && herox - duplicators.getFirst().getPosition() > 2304) {
                activity.getScene().remove(duplicators.remove());
            }

            for (BackgroundElement be : magnets) {

                if (be.getPosition() < Params.COIN_COLLECT_BOX[herotype][2] + nextx &&
                        be.getPosition() > herox + Params.COIN_COLLECT_BOX[herotype][0] &&
                        be.getHeight() < Math.max(nexty, heroy) + Params.COIN_COLLECT_BOX[herotype][3] &&
                        be.getHeight() > Math.min(nexty, heroy) + Params.COIN_COLLECT_BOX[herotype][1]) {
                    BackgroundElement orb = new BackgroundElement(activity.getAssetLoader(), R.drawable.powercore_orb, be.getPosition(), be.getHeight(),
                            be.getDepth(), 1,
                            100f, false, false);
                    orb.stampTime(time);
                    magnets_collected.add(orb);

                    be.moveRight(-10000);

                    activity.getSounds().playEffect(R.raw.pickup_omni_charge);
                } else if (magnet_active && be.getTimeStamp() > 0 && !isPaused()) {//pull towards hero
                    int duration = 500;
                    float new_dur = duration * timesecs / Math.max(be.getTimeStamp() + duration - time, duration * timesecs);
                    float pt = Math.max((float)(be.getTimeStamp() + duration - time) / duration, 0);
                    new_dur *= (1 - pt);

                    be.setLocation(be.getPosition() * (1 - new_dur) + (Params.COIN_COLLECT_BOX[herotype][0] / 2f + nextx + Params.COIN_COLLECT_BOX[herotype][2] / 2f) * new_dur,
                            be.getHeight() * (1 - new_dur) + (Params.COIN_COLLECT_BOX[herotype][1] / 2f + nexty + Params.COIN_COLLECT_BOX[herotype][3] / 2f) * new_dur);
                } else if (magnet_active && Math.sqrt(Math.pow(be.getPosition() - herox, 2) + Math.pow(be.getHeight() - heroy, 2)) < Params.MAGNET_RADIUS) {
                    be.stampTime(time);
                }
            }
            if (magnets.size() > 0 && herox - magnets.getFirst().getPosition() > 2304) {
                activity.getScene().remove(magnets.remove());
            }

            for (BackgroundElement be : belts) {

                if (be.getPosition() < Params.COIN_COLLECT_BOX[herotype][2] + nextx &&
                        be.getPosition() > herox + Params.COIN_COLLECT_BOX[herotype][0] &&
                        be.getHeight() < Math.max(nexty, heroy) + Params.COIN_COLLECT_BOX[herotype][3] &&
                        be.getHeight() > Math.min(nexty, heroy) + Params.COIN_COLLECT_BOX[herotype][1]) {
                    BackgroundElement orb = new BackgroundElement(activity.getAssetLoader(), R.drawable.powercore_orb, be.getPosition(), be.getHeight(),
                            be.getDepth(), 1,
                            100f, false, false);
                    orb.stampTime(time);
                    belts_collected.add(orb);

                    be.moveRight(-10000);

                    activity.getSounds().playEffect(R.raw.pickup_omni_charge);
                } else if (magnet_active && be.getTimeStamp() > 0  && !isPaused()) {//pull towards hero
                    int duration = 500;
                    float new_dur = duration * timesecs / Math.max(be.getTimeStamp() + duration - time, duration * timesecs);
                    float pt = Math.max((float)(be.getTimeStamp() + duration - time) / duration, 0);
                    new_dur *= (1 - pt);

                    be.setLocation(be.getPosition() * (1 - new_dur) + (Params.COIN_COLLECT_BOX[herotype][0] / 2f + nextx + Params.COIN_COLLECT_BOX[herotype][2] / 2f) * new_dur,
                            be.getHeight() * (1 - new_dur) + (Params.COIN_COLLECT_BOX[herotype][1] / 2f + nexty + Params.COIN_COLLECT_BOX[herotype][3] / 2f) * new_dur);
                } else if (magnet_active && Math.sqrt(Math.pow(be.getPosition() - herox, 2) + Math.pow(be.getHeight() - heroy, 2)) < Params.MAGNET_RADIUS) {
                    be.stampTime(time);
                }
            }
            if (belts.size() > 0 && herox - belts.getFirst().getPosition() > 2304) {
                activity.getScene().remove(belts.remove());
            }

            for (BackgroundElement be : healths) {

                if (be.getPosition() < Params.COIN_COLLECT_BOX[herotype][2] + nextx &&
                        be.getPosition() > herox + Params.COIN_COLLECT_BOX[herotype][0] &&
                        be.getHeight() < Math.max(nexty, heroy) + Params.COIN_COLLECT_BOX[herotype][3] &&
                        be.getHeight() > Math.min(nexty, heroy) + Params.COIN_COLLECT_BOX[herotype][1]) {
                    // Health uses its own orb image and sound; the extra life is granted when the
                    // orb is delivered, not here.
                    BackgroundElement orb = new BackgroundElement(activity.getAssetLoader(), R.drawable.health_orb, be.getPosition(), be.getHeight(),
                            be.getDepth(), 1,
                            100f, false, false);
                    orb.stampTime(time);
                    healths_collected.add(orb);

                    be.moveRight(-10000);

                    activity.getSounds().playEffect(R.raw.get_hotdog);
                } else if (magnet_active && be.getTimeStamp() > 0  && !isPaused()) {//pull towards hero
                    int duration = 500;
                    float new_dur = duration * timesecs / Math.max(be.getTimeStamp() + duration - time, duration * timesecs);
                    float pt = Math.max((float)(be.getTimeStamp() + duration - time) / duration, 0);
                    new_dur *= (1 - pt);

                    be.setLocation(be.getPosition() * (1 - new_dur) + (Params.COIN_COLLECT_BOX[herotype][0] / 2f + nextx + Params.COIN_COLLECT_BOX[herotype][2] / 2f) * new_dur,
                            be.getHeight() * (1 - new_dur) + (Params.COIN_COLLECT_BOX[herotype][1] / 2f + nexty + Params.COIN_COLLECT_BOX[herotype][3] / 2f) * new_dur);
                } else if (magnet_active && Math.sqrt(Math.pow(be.getPosition() - herox, 2) + Math.pow(be.getHeight() - heroy, 2)) < Params.MAGNET_RADIUS) {
                    be.stampTime(time);
                }
            }
            if (healths.size() > 0 && herox - healths.getFirst().getPosition() > 2304) {
                activity.getScene().remove(healths.remove());
            }

            // Target speed rises steadily with time, which also widens every spawn gap, since the
            // shouldAdd* gaps scale with it.
            hero_target_speed += Params.HERO_PROGRESSION_ACCELERATION * timesecs;

            // A falling hero, or any knocked-down hero other than Params.BENTEN, drops freely with
            // no forward speed; one second after die_time the continue prompt opens whichever
            // branch hasContinue takes.
            if (isFalling()) {
                hero_speed = 0;
                heroy = nexty;
                if (time - die_time > 1000) {
                    if (hasContinue()) {
                        pauseForContinue();

                    } else {
                        pauseForContinue();
                    }
                }
            } else if (knockdown) {
                hero_speed = 0;
                // A knocked-down Params.BENTEN sinks at least 500 units per second, faster if
                // gravity gives more, but never below the ground under herox.
                heroy = Math.max(Math.min(nexty, heroy - 500 * timesecs), getGroundHeight(herox));
                if (heroy == nexty) {
                    hero_vel_y = 0;
                }
                if (time - die_time > 1000) {
                    if (hasContinue()) {
                        pauseForContinue();
                    } else {
                        pauseForContinue();
                    }
                }
            } else if (on_obstacle) {
                // The item loops already set heroy on a landing, so only x advances and vertical
                // speed is cleared.
                hero_vel_y = 0;
                herox = nextx;
            } else if (building_ends.isEmpty() || building_ends.peek()[0] > herox) {
                // Bloxx's bridge ends once the hero passes bloxx_end.
                if (bloxxing && herox > bloxx_end) {
                    bloxxing = false;
                }
                // Still on the current building: if nexty is above the ground at nextx the hero is
                // airborne; if the hero was above the ground it lands on the surface; if it is
                // rising faster than the slope it keeps flying; otherwise it runs along the roof.
                if (nexty > getGroundHeight(nextx)) {
                    herox = nextx;
                    heroy = nexty;
                    on_ground = false;
                } else if (heroy > getGroundHeight(herox)) {//falling onto ground
                    herox = nextx;
                    heroy = getGroundHeight(herox);
                    hard_landing = hero_vel_y < -1500;
                    land_time = time;
                    // On landing, vertical speed becomes the slope's rise per unit times speed, so
                    // the hero follows the roof; at speed 1000 over a rise of 0.2 per unit that is
                    // 200 upward. A landing faster than 1500 downward is hard, and a hard
                    // Crashhopper landing records land_point.
                    hero_vel_y = hero_speed * (getGroundHeight(herox + 1) - getGroundHeight(herox));
                    on_ground = true;
                    jumping = false;
                    if (herotype == Params.CRASHHOPPER && hard_landing) {
                        land_point = new float[] {herox, heroy};
                        activity.getSounds().playEffect(R.raw.crashhopper_land);
                    } else {
                        land_point = null;
                        activity.getSounds().playEffect(R.raw.land);
                    }

                } else if (hero_vel_y > hero_speed * (getGroundHeight(herox + 1) -
                        getGroundHeight(herox)) + 0.00001f) {
                    herox = nextx;
                    heroy = nexty;
                } else {//on the ground
                    herox = nextx;
                    heroy = getGroundHeight(herox);
                    on_ground = true;
                    jumping = false;
                    // On the ground the hero accelerates by Params.HERO_START_ACCELERATION per
                    // second up to the target speed.
                    hero_speed = Math.min(hero_speed + Params.HERO_START_ACCELERATION * timesecs, hero_target_speed);
                    hero_vel_y = hero_speed * (getGroundHeight(herox + 1) -
                            getGroundHeight(herox));
                }
            } else {//passed the end of the current building
                // Past the head end: a start at or before it belongs to the building just left and
                // is dropped, so the next building's start becomes the head.
                if (!building_starts.isEmpty() && building_starts.peek()[0] <= building_ends.peek()[0]) {
                    building_starts.poll();
                }

                // A start exactly at the end continues the roof without a gap: the end is dropped
                // and the hero sticks to the new surface if within 0.1 of it, otherwise it keeps
                // flying.
                if (building_starts.peek()[0] == building_ends.peek()[0]) {
                    building_ends.poll();
                    herox = nextx;
                    heroy = getGroundHeight(herox);
                    if (nexty <= heroy + 0.1f) {//Magically stick to ground
                        hero_vel_y = hero_speed * (getGroundHeight(herox + 1) - getGroundHeight(herox));
                        on_ground = true;
                    } else {
                        heroy = nexty;
                        on_ground = false;
                    }
                } else if (building_starts.peek()[0] < nextx) {//reaching the next building
                    on_ground = false;

                    if (!building_ends.isEmpty() && nextx >= building_ends.peek()[0]) {
                        building_ends.poll();
                    }

                    if (nexty >= getGroundHeight(herox) || hero_vel_y > 0 && (hero_vel_y * hero_vel_y / Params.GRAVITY / 2 + nexty > getGroundHeight(herox) - 100)) {
                        herox = nextx;
                        heroy = nexty;
                        if (hero_vel_y > 0 && (hero_vel_y * hero_vel_y / Params.GRAVITY / 2 + nexty >
                                getGroundHeight(herox) - 100) &&
                                hero_vel_y * hero_vel_y / Params.GRAVITY / 2 + nexty <
                                getGroundHeight(herox)) {
                            hero_vel_y = (float) Math.sqrt((getGroundHeight(herox) - nexty) * Params.GRAVITY * 2);
                        }
                    } else {
                        herox = nextx;
                        if (heroy < getGroundHeight(herox)) {
                            nexty = heroy;
                            hero_vel_y = (float)Math.sqrt((getGroundHeight(herox) - nexty) * Params.GRAVITY * 2);
                        } else {
                            heroy = getGroundHeight(herox);
                            hero_vel_y = hero_speed * (getGroundHeight(herox + 1) -
                                    getGroundHeight(herox));
                            on_ground = true;
                            jumping = false;
                        }
                    }
                } else {//Gap before next building
                    // Over a gap the hero falls, unless Bloxx is no higher than the next roof. A
                    // bridge then starts at herox and ends 100 past the next start, or at least
                    // 100 ahead, and each step moves heroy toward the roof by the step's share of
                    // the remaining distance: from 500 toward 700 with 400 left, a 20-unit step
                    // raises it by 10.
                    on_ground = false;

                    //Bloxx builds a bridge over the gap
                    if (herotype == Params.BLOXX && nexty <= building_starts.peek()[1]) {
                        if (bloxxing) {
                            if (herox > bloxx_end) {
                                bloxxing = false;
                            }
                            heroy += (building_starts.peek()[1] - heroy) * (nextx - herox) / (bloxx_end - herox);
                        } else {
                            bloxx_start = herox;
                            bloxx_end = Math.max(100 + herox, building_starts.peek()[0] + 100);
                            activity.getSounds().playEffect(R.raw.bloxx_makebridge);
                            bloxx_ledge_count++;
                            bloxxing = true;
                        }
                        hero_vel_y = 0;
                    } else {

                        heroy = nexty;
                    }
                    herox = nextx;
                }
            }

            // Coin orbs fly toward a target whose x offset from the hero is a fixed multiple of
            // Params.BASE_HEIGHT scaled by the screen's width-to-height ratio, at a fixed offset
            // from heroy, so the target moves with the hero.
            float destx = 1.2129999f * ((float) activity.getResources().getDisplayMetrics().widthPixels / activity.getResources().getDisplayMetrics().heightPixels) * Params.BASE_HEIGHT + herox;
            float desty = 904.32f + heroy - 400;

            float mod_speed = hero_speed;
            // Orbs also carry the hero's forward speed, raised for Four Arms by the same factor as
            // the dash step, so they keep pace with the hero.
            if (isDashing()) {
                mod_speed *= (1.5f + Params.UPGRADE_VALUE[4][activity.getSharedPref().getInt("upgrade_4", 1) - 1] / 100f);
            }

            for (BackgroundElement be : coins_collected) {
                // Orb speed grows with age: Params.COIN_COLLECT_ACCELERATION × age in ms, split
                // between x and y by each axis's share of the combined remaining distance
                // (denominator floored at 1), plus the hero's own velocity.
                be.setLocation(be.getPosition() + (Params.COIN_COLLECT_ACCELERATION * (time - be.getTimeStamp()) * Math.abs(destx - be.getPosition()) /
                                Math.max(destx + desty - be.getPosition() - be.getHeight(), 1) + mod_speed) * timesecs,
                        be.getHeight() + (Params.COIN_COLLECT_ACCELERATION * (time - be.getTimeStamp()) * Math.abs(desty - be.getHeight()) /
                                Math.max(destx + desty - be.getPosition() - be.getHeight(), 1) + hero_vel_y) * timesecs);
            }

            // An orb is banked once it passes the target x or has flown for 1000 ms, never while
            // paused; each counts 1 coin, or 2 with the duplicator, and stamps coins_time.
            while (!coins_collected.isEmpty() && (coins_collected.peek().getPosition() > destx ||
                    time - coins_collected.peek().getTimeStamp() > 1000) && !isPaused()) {
                coins_collected.poll().unload();

                coins_time = time;
                if (duplicator_active) {
                    coin_total += 2;
                } else {
                    coin_total += 1;
                }
            }

            // Charge, duplicator, magnet and belt orbs head for a target on the other side of the
            // hero, with the pull negative in both axes in the formulas below.
            destx =  -0.147f * ((float) activity.getResources().getDisplayMetrics().widthPixels / activity.getResources().getDisplayMetrics().heightPixels) * Params.BASE_HEIGHT + herox;
            desty = 236.16f + heroy - 400;

            for (BackgroundElement be : charges_collected) {
                be.setLocation(be.getPosition() + (Params.COIN_COLLECT_ACCELERATION * (time - be.getTimeStamp()) * -Math.abs(destx - be.getPosition()) /
                                Math.max(-destx - desty + be.getPosition() + be.getHeight(), 1) + mod_speed) * timesecs,
                        be.getHeight() + (Params.COIN_COLLECT_ACCELERATION * (time - be.getTimeStamp()) *  - Math.abs(desty - be.getHeight()) /
                                Math.max(-destx - desty + be.getPosition() + be.getHeight(), 1) + hero_vel_y) * timesecs);
            }

            // One charge orb is settled per step, when it reaches the target x (allowing for this
            // step's movement) or after 1000 ms. It counts a power core and adds the human or
            // alien charge value, capped at 1, except that Params.FOURARMS gets nothing with under
            // 1.5 seconds of charge left: charge 0.1 with a 10-second discharge time leaves 1
            // second, so nothing is added.
            if (!charges_collected.isEmpty() && (charges_collected.peek().getPosition() < mod_speed * timesecs + destx ||
                    time - charges_collected.peek().getTimeStamp() > 1000)) {

                charges_collected.poll().unload();

                float prev_charge = omnitrix_charge;

                core_count++;

                if (herotype != Params.FOURARMS || getOmnitrixCharge() * getOmnitrixDischangeTime() >= 1.5f) {

                    if (herotype == Params.BENTEN) {//Human
                        omnitrix_charge = Math.min(1, omnitrix_charge + Params.OMNITRIX_CHARGE_VALUE_HUMAN);
                    } else {
                        omnitrix_charge = Math.min(1, omnitrix_charge + Params.OMNITRIX_CHARGE_VALUE_ALIEN);
                    }
                }

                // The full-charge sound plays only on the step charge first reaches exactly 1, and
                // only while no alien is active.
                if (omnitrix_charge == 1 && prev_charge != 1 && !omnitrix_active) {
                    activity.getSounds().playEffect(R.raw.omnitrixchargefull);
                }
            }

            for (BackgroundElement be : duplicators_collected) {
                be.setLocation(be.getPosition() + (Params.COIN_COLLECT_ACCELERATION * (time - be.getTimeStamp()) * -Math.abs(destx - be.getPosition()) /
                                Math.max(-destx - desty + be.getPosition() + be.getHeight(), 1) + mod_speed) * timesecs,
                        be.getHeight() + (Params.COIN_COLLECT_ACCELERATION * (time - be.getTimeStamp()) *  - Math.abs(desty - be.getHeight()) /
                                Math.max(-destx - desty + be.getPosition() + be.getHeight(), 1) + hero_vel_y) * timesecs);
            }

            if (!duplicators_collected.isEmpty() && (duplicators_collected.peek().getPosition() < mod_speed * timesecs + destx ||
                    time - duplicators_collected.peek().getTimeStamp() > 1000)) {

                duplicators_collected.poll().unload();

                // A delivered duplicator, magnet or belt orb starts that effect now and counts it;
                // its expiry is checked at the top of refresh.
                duplicator_time = time;
                duplicator_count++;
                duplicator_active = true;
            }

            for (BackgroundElement be : magnets_collected) {
                be.setLocation(be.getPosition() + (Params.COIN_COLLECT_ACCELERATION * (time - be.getTimeStamp()) * -Math.abs(destx - be.getPosition()) /
                                Math.max(-destx - desty + be.getPosition() + be.getHeight(), 1) + mod_speed) * timesecs,
                        be.getHeight() + (Params.COIN_COLLECT_ACCELERATION * (time - be.getTimeStamp()) *  - Math.abs(desty - be.getHeight()) /
                                Math.max(-destx - desty + be.getPosition() + be.getHeight(), 1) + hero_vel_y) * timesecs);
            }


            if (!magnets_collected.isEmpty() && (magnets_collected.peek().getPosition() < mod_speed * timesecs + destx ||
                    time - magnets_collected.peek().getTimeStamp() > 1000)) {

                magnets_collected.poll().unload();

                magnet_time = time;
                magnet_count++;
                magnet_active = true;
            }

            for (BackgroundElement be : belts_collected) {
                be.setLocation(be.getPosition() + (Params.COIN_COLLECT_ACCELERATION * (time - be.getTimeStamp()) * -Math.abs(destx - be.getPosition()) /
                                Math.max(-destx - desty + be.getPosition() + be.getHeight(), 1) + mod_speed) * timesecs,
                        be.getHeight() + (Params.COIN_COLLECT_ACCELERATION * (time - be.getTimeStamp()) *  - Math.abs(desty - be.getHeight()) /
                                Math.max(-destx - desty + be.getPosition() + be.getHeight(), 1) + hero_vel_y) * timesecs);
            }

            if (!belts_collected.isEmpty() && (belts_collected.peek().getPosition() < mod_speed * timesecs + destx ||
                    time - belts_collected.peek().getTimeStamp() > 1000)) {

                belts_collected.poll().unload();

                belt_time = time;
                belt_count++;
                belt_active = true;
            }

            // Health orbs aim at a target on the same side as the charge orbs but at the coin
            // orbs' height offset, so the y pull has the opposite sign to the charge orbs'.
            destx =  -0.147f * ((float) activity.getResources().getDisplayMetrics().widthPixels / activity.getResources().getDisplayMetrics().heightPixels) * Params.BASE_HEIGHT + herox;
            desty = 904.32f + heroy - 400;


            for (BackgroundElement be : healths_collected) {
                be.setLocation(be.getPosition() + (Params.COIN_COLLECT_ACCELERATION * (time - be.getTimeStamp()) * -Math.abs(destx - be.getPosition()) / Math.max(-destx + desty + be.getPosition() - be.getHeight(), 1) + mod_speed) * timesecs,
                        be.getHeight() + (Params.COIN_COLLECT_ACCELERATION * (time - be.getTimeStamp()) *  Math.abs(desty - be.getHeight()) / Math.max(-destx + desty + be.getPosition() - be.getHeight(), 1) + hero_vel_y) * timesecs);
            }
            if(!healths_collected.isEmpty() && (healths_collected.peek().getPosition() < mod_speed * timesecs + destx || time - healths_collected.peek().getTimeStamp() > 1000)) {

                healths_collected.poll().unload();
                // Each delivered health orb adds a life, up to 6.
                lives_left = Math.min(lives_left + 1, 6);
            }

            // last_time marks the start of the next step's timesecs.
            last_time = time;
            return true;
        }
    }

    /**
     * Whole units, truncated; missions, spawning, jeep timing and the level end all compare this
     * value.
     */
    public int getDistance() {
        return (int)getDistanceFractional();
    }

    //get total distance traveled
    public float getDistanceFractional() {
        // Distance counts from x 3000, includes hover_dist, and is never negative; a resumed run
        // adds previous_distance. With herox at 13000, the run's own share is 10000 /
        // Params.UHD_PIXELS_PER_METER.
        if (previous_distance == 0) {
            return  Math.max(((herox + hover_dist - 3000) / Params.UHD_PIXELS_PER_METER), 0);
        } else {
            return  Math.max(((herox + hover_dist - 3000) / Params.UHD_PIXELS_PER_METER), 0) + previous_distance;
        }
    }

    //get total number of coins collected
    public int getCoinTotal() {
        return coin_total;
    }
    //get current y-coordinate
    public float getHeight() {
        return heroy;
    }
    //get current x-coordinate
    public float getPosition() {
        return herox;
    }

    //return the time of the game with speed factor and pauses accounted for
    public long getTime() {
        // Game time is the real ms elapsed since start_time times sim_factor, frozen at pause_time
        // while paused; start() and setSimSpeed() move start_time so this value stays continuous.
        return ispaused ? (long)((pause_time - start_time) * sim_factor) : (long)((System.currentTimeMillis() - start_time) * sim_factor);
    }
}
