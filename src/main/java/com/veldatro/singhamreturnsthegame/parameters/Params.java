/*
 * Holds the game's tuning numbers, resource ID tables and two shared color filters as static
 * fields of a class with no methods, so callers read each value directly as Params.NAME. Most
 * scalars are static final primitives with constant initializers, which javac copies into every
 * class that reads them, so changing one means recompiling those readers.
 * BACKGROUND_REPEAT_DISTANCE and TOTAL_MISSIONS are instead computed from arrays when the class
 * initializes. Many tables have six rows whose row 0 is an empty array, and several fields are
 * plain public statics, or arrays whose elements, that any code can overwrite at run time.
 */
package com.veldatro.singhamreturnsthegame.parameters;

import android.graphics.ColorMatrixColorFilter;

import com.veldatro.singhamreturnsthegame.R;

/**
 * No constructor is declared, so Java supplies a public no-argument one; every member is static,
 * so no instance is needed to read anything here.
 */
public class Params {

	public static final float BASE_HEIGHT = 1152f;
	/**
	 * Being a false compile-time constant, any if (VERBOSE) block elsewhere is dead code that
	 * javac may omit entirely.
	 */
	public static final boolean VERBOSE = false;

	public static final float MAX_SELECTION_TIME = 5f;
	/**
	 * Evaluates to 3000f at compile time.
	 */
	public static final float WAIT_AT_START = 1f * 3000;
	public static final float ALIEN_TRANSFORMATION_SPEED_FACTOR = 1f;
	public static final float ALIEN_SELECTION_SPEED_FACTOR = 0.05f;

	/**
	 * Minimum and maximum are both 1, so any range drawn between them holds only the single value
	 * 1.
	 */
	public static final int MIN_ENEMIES_PER_GROUP = 1;
	public static final int MAX_ENEMIES_PER_GROUP = 1;
	public static final int PROP_HEIGHT = 0;
	public static final int JEEP_HITS = 10;
	
	public static final float DOUBLEJUMP_SMOKE_ANIMATION_TIME = 0.7f;
	public static final float LANDSMOKE_ANIMATION_TIME = 0.7f;
	public static final float HIT_ANIMATION_TIME = 0.8f;
	public static final float ACTIVATE_ANIMATION_TIME = 2f;
	public static final float BLINK_ANIMATION_TIME = 2.5f;
	public static final float STAND_ANIMATION_TIME = 1f;
	public static final float RAGE_JUMP_ANIMATION_TIME = 1.3f;
	public static final float JUMP_ANIMATION_TIME = 0.5f;
	/**
	 * Aliases JUMP_ANIMATION_TIME, so it is 0.5f and changes whenever that field does.
	 */
	public static final float JUMP_APEX_ANIMATION_TIME = JUMP_ANIMATION_TIME;
	public static final float RAGE_LAND_ANIMATION_TIME = 0.20f;
	/**
	 * 4 * 3 / 100 gives 0.12f, the same value as THWACK_ANIMATION_TIME below.
	 */
	public static final float LAND_ANIMATION_TIME = 4f * 3f / 100f;
	public static final float THWACK_ANIMATION_TIME = 4f * 3f / 100f;
	public static final float SPLAT_ANIMATION_TIME = 1f;
	public static final float FALL_ANIMATION_SPEED = 0.5f;
	public static final float RUN_ANIMATION_SPEED = 800f;
	public static final float HOVER_ANIMATION_SPEED = 3000f;
	public static final float BUFFER_DISTANCE = 400f;
	public static final float WALL_COLLIDE_ANIMATION_TIME = 0.5f;
	public static final float OBSTACLE_DESTROY_ANIMATION_TIME = 0.5f;
	public static final float OBSTACLE_COLLIDE_ANIMATION_TIME = 0.5f;

	public static final float HEATBLAST_FIRE_ANIMATION_TIME = 0.28f;

	public static final float FOURARMS_BREAKBOX_ANIMATION_TIME = 0.5f;

	public static final float JEEP_FALL_ANIMATION_TIME = 1.5f;

	// Omnitrix Related
	public static final float OMNITRIX_DISCHARGE_TIME = 12f;
	/**
	 * 6f is exactly half of OMNITRIX_DISCHARGE_TIME (12f).
	 */
	public static final float OMNITRIX_LOW_ALERT_TIME = 6f;
	public static final float OMNITRIX_CHARGE_VALUE_HUMAN = 0.5f;
	/**
	 * The leading factor 0 makes this 0f whatever OMNITRIX_CHARGE_VALUE_HUMAN holds; raising that
	 * factor to 1 would give 0.5f.
	 */
	public static final float OMNITRIX_OBSTACLE_COLLISION_PENALTY = 0 * OMNITRIX_CHARGE_VALUE_HUMAN;
	/**
	 * 0.5f / 4 = 0.125f, and it follows OMNITRIX_CHARGE_VALUE_HUMAN if that value changes.
	 */
	public static final float OMNITRIX_CHARGE_VALUE_ALIEN = OMNITRIX_CHARGE_VALUE_HUMAN / 4f;
	public static final float OMNITRIX_EXPAND_TIME = 0.1f;
	public static final float OMNITRIX_PULSE_RATE = 2f;

	// Shaking
	public static final float SHAKE_DURATION = 0.6f;
	public static final float SHAKE_OFFSET = 25f;

	public static final float SLICE_WIDTH_UHD = 3301;
	public static final float HERO_VIEW_PLACEMENT = 0.2f;
	public static final float HERO_VIEW_HEIGHT_UHD = 400f;
	public static final float START_HEIGHT = 600f;
	public static final float BUILDING_RIGHT_LEDGE_INSET = 0f;
	public static final float BUILDING_LEFT_LEDGE_INSET = 20f;
	public static final float BUILDING_LEDGE_VERTICAL_LEEWAY = 100;
	public static final float MIN_DIST_FROM_LEDGE = 100;
	public static final float BUILDING_HEIGHT_UHD = 362f;
	public static final float CHANCE_OF_ENEMY = 1f / 2f;
	public static final float ENEMY_SPEED = 250f;
	/**
	 * MAX is declared before MIN here; together they span 600 to 1800, and the fire pair below
	 * spans 400 to 1200.
	 */
	public static final float ENEMY_MAX_RUN_START_DISTANCE = 1800;
	public static final float ENEMY_MIN_RUN_START_DISTANCE = 600;
	public static final float ENEMY_MIN_FIRE_DISTANCE = 400;
	public static final float ENEMY_MAX_FIRE_DISTANCE = 1200;
	public static final float ENEMY_FIRE_PROB = 1f;
	public static final float ENEMY_RUN_PROB = 0f;
	public static final float ENEMY_FIRE_ANGLE = 0.2f;
	public static final float ENEMY_MELEE_ATTACK_RANGE = 500;

	/**
	 * MAX (1200) again precedes MIN (700).
	 */
	public static final float JEEP_MAX_DISTANCE = 1200;
	public static final float JEEP_MIN_DISTANCE = 700;
	/**
	 * Five ascending int values from 500 to 2000, unlike the float scalars around it.
	 */
	public static final int[] JEEP_APPEAR_DISTANCE = { 500, 750, 1000, 1500, 2000 };
	public static final float JEEP_PROJECTILE_SPEED = 300f;
	public static final float JEEP_CONE_AVG_DIST = 1000f;
	public static final float JEEP_ATTACK_INTERVAL = 5f;
	/**
	 * 1.6 * 2 evaluates to 3.2f.
	 */
	public static final float JEEP_PASSING_SPEED_MULTIPLIER = 1.6f * 2f;
	public static final float JEEP_SLOW_SPEED_MULTIPLIER = 0.7f;

	public static final float ROLL_ANIMATION_DISTANCE = 400f;
	public static final float STINKFLY_DESCEND_SPEED = 600;
	public static final float STINKFLY_OMNITRIX_HEIGHT_PENALTY = 0.015f;
	public static final float STINKFLY_OMNITRIX_DURATION = 40f;
	public static final float FOURARMS_DASH_CONTINUATION_DISTANCE = 1000f;
	public static final float FOURARMS_DASH_SPEED_MULTIPLIER = 0.5f;
	/**
	 * 2 * 0.75 evaluates to 1.5f.
	 */
	public static final float FOURARMS_DASH_DISCHARGE_MULTIPLIER = 2f * 0.75f;
	public static final float FOURARMS_DASH_RECHARGE = 0f;
	public static final float FOURARMS_DASH_DURATION = 0.28f;
	public static final float FOURARMS_SNAP_TO_GROUND_DISTANCE = 500f;
	public static final float HEATBLAST_OMNITRIX_DURATION = 40f;
	public static final float HEATBLAST_FIREBALL_RANGE = 2000f;
	public static final float HEATBLAST_FIREBALL_SPEED = 1500f;
	public static final float HEATBLAST_FIREBALL_HEIGHT = 150f;
	public static final float HEATBLAST_FIREBALL_ANIMATION_RATE = 500f;

	public static final float GRAVITY = 4400 * 1f;
	/**
	 * This array and the next three each have six entries, the same count as the indices 0 to 5
	 * declared as BENTEN through BLOXX; 1300 * 1f is just 1300f.
	 */
	public static final float HERO_JUMP_VELOCITY[] = { 1500, 1100, 1300 * 1f, 800, 1100, 1100 };
	public static final float DOUBLE_JUMP_VELOCITY[] = { 1100, 1100, 1100 * 1f, 800, 1100, 1100 };
	/**
	 * Index 3 holds 100f, far below the 1500f to 3000f of the other entries.
	 */
	public static final float JUMP_GRAVITY[] = { 3000f, 2000f, 1500f, 100f, 2000f, 2000f };
	/**
	 * Only index 2 is true, the same number as CRASHHOPPER.
	 */
	public static final boolean CAN_DOUBLEJUMP[] = { false, false, true, false, false, false };
	/**
	 * The mixed form float[] NAME[] declares a float[][]; row 0 is empty, so reading any element
	 * of it throws ArrayIndexOutOfBoundsException, while rows 1 to 5 each hold three 90f values.
	 */
	public static final float[] OBSTACLE_VERTICAL_OFFSET[] = {
			{},
			{ 90f, 90f, 90f },
			{ 90f, 90f, 90f },
			{ 90f, 90f, 90f },
			{ 90f, 90f, 90f },
			{ 90f, 90f, 90f } };
	/**
	 * Five entries, all 90.
	 */
	public static final float[] PLATFORM_OFFSETS = { 90, 90, 90, 90, 90 };

	/**
	 * Not final, so other code may reassign it, but BACKGROUND_REPEAT_DISTANCE is computed once at
	 * class init from its last two entries: 13000 - 10000 = 3000, and later edits never update it.
	 * The array needs at least two entries, or that computation indexes -1 and class
	 * initialization fails.
	 */
	public static int[] BACKGROUND_TRANSITION_DISTANCES = { 1000, 3000, 6000, 10000, 13000 };
	// Length of the last background stage, repeated after the final transition
	public static final int BACKGROUND_REPEAT_DISTANCE = BACKGROUND_TRANSITION_DISTANCES[BACKGROUND_TRANSITION_DISTANCES.length - 1]
			- BACKGROUND_TRANSITION_DISTANCES[BACKGROUND_TRANSITION_DISTANCES.length - 2];

	public static final float HERO_START_ACCELERATION = 500;
	public static final float HERO_STARTING_SPEED = 1000f;
	public static final float HERO_PROGRESSION_ACCELERATION = 2f;

	public static final int TRANISITION_ANIMATION_DISTANCE = 5;

	/**************************** Collision Related ********************************/
	public static final float PROJECTILE_SPEED = 500f;
	public static final float PROJECTILE_ROTATE_RATE = 600f;
	public static final float SHADOW_FADE_HEIGHT = 240f;

	public static final float COLLISION_BLINK_RATE = 5f;
	/*************************************************************************/

	/*********************************** Magnets *************************************/
	public static final float MIN_MAGNET_DISTANCE = 8000f;
	/**
	 * 8000 * 3 gives 24000f.
	 */
	public static final float MAX_MAGNET_DISTANCE = MIN_MAGNET_DISTANCE * 3f;
	/*************************************************************************/

	/******************************** Coin Related ******************************************/
	public static final float COIN_COLLECT_ACCELERATION = 10f;
	public static final float MIN_COIN_DISTANCE = 1500f;
	public static final float MAX_COIN_DISTANCE = 2500f;
	public static final float COIN_ARC_PROB = 0f;
	public static final float COIN_ARC_END_HEIGHT = 200f;
	public static final float COIN_ARC_END_INSET = 200f;
	public static final float COIN_MIN_HEIGHT_FOR_GAP = 300f;
	public static final float COIN_SPIN_TIME = 0.5f;
	public static final float MAGNET_RADIUS = 1000f;
	public static final float COINS_CTR_MAX_SCALE = 2f;
	public static final float COINS_CTR_GLOW_TIME = 0.5f;

	public static final int MIN_COIN_STRING = 8;
	public static final int MAX_COIN_STRING = 12;
	public static final float COIN_PATTERN_SPACING = 67f;
	/**
	 * Each row pairs a height, 280 - 200 = 80 and 650 - 200 = 450, with a second value that rises
	 * from 0.5 to 1 in the last row.
	 */
	public static final float[][] COIN_HEIGHT_PROB = { { 280f - 200f, 0.5f }, { 650f - 200, 1f } };

	/**
	 * Six rows of four numbers; -70f / 2 and 70f / 2 give -35 and 35, and only row 1 ends at 330 +
	 * 120 = 450, the rest at 330.
	 */
	public static final float[][] COIN_COLLECT_BOX = { { -70f / 2, -155f, 70f / 2, 330 },
			{ -70f / 2, -155f, 70f / 2, 330 + 120 },
			{ -70f / 2, -155f, 70f / 2, 330 },
			{ -70f / 2, -155f, 70f / 2, 330 },
			{ -70f / 2, -155f, 70f / 2, 330 },
			{ -70f / 2, -155f, 70f / 2, 330 } };

	public static final float COIN_SPACING = 125f;
	public static final int CONE_OFFSET = 10;
	public static final float PLATFORM_TO_BULIDING_TOP = 40f;

	/*************************************************************************/

	/*********************************** Destroyable Belt ***************************/
	public static final float MIN_BELT_DISTANCE = 8000f;
	/**
	 * 3 * 8000 gives 24000f.
	 */
	public static final float MAX_BELT_DISTANCE = 3f * MIN_BELT_DISTANCE;
	/**********************************************************************************/
	
	/*********************************** Instant Duplicator ***************************/
	public static final float MIN_DUPLICATOR_DISTANCE = 0.5f * 16000f;
	public static final float MAX_DUPLICATOR_DISTANCE = 3f * MIN_DUPLICATOR_DISTANCE;
	/**********************************************************************************/

	/*********************************** Charging Stations **************************/
	public static final float MIN_CHARGE_DISTANCE = 4000f;
	/**
	 * 4000 * 3 gives 12000f.
	 */
	public static final float MAX_CHARGE_DISTANCE = MIN_CHARGE_DISTANCE * 3f;
	/**
	 * Aliases MIN_COIN_DISTANCE, so it is 1500f and moves with it.
	 */
	public static final float MIN_OBSTACLE_DISTANCE = MIN_COIN_DISTANCE;
	/***********************************************************************************/

	/*********************************** Health Stations **************************/
	public static final float MIN_HEALTH_DISTANCE = 1f * 40000f;
	public static final float MAX_HEALTH_DISTANCE = 2f * 40000f;
	/***********************************************************************************/

	/*********************************  UHD Parameters **************************************/
	public static final float UHD_PIXELS_PER_METER = 150f;
	public static final float SEQUENCE_HEIGHT_STEP = 12f;
	public static final float SEQUENCE_GAP_STEP = 15f;

	/**
	 * Range 500f to 2000f.
	 */
	public static final float MIN_HEIGHT = 500f;
	public static final float MAX_HEIGHT = 2000f;

	/**
	 * Three identical rows of four values.
	 */
	public static final float PROJECTILE_COLLISION_BOX[][] = {
			{ -50, -50, 50, 500 }, { -50, -50, 50, 500 }, { -50, -50, 50, 500 } };
	/**
	 * Five rows of four values; only the last row has -200 in its second slot instead of -350.
	 */
	public static final float ENEMY_COLLISION_BOX[][] = {
			{ -80, -350, 40, 500 }, { -80, -350, 40, 500 }, { -80, -350, 40, 500 }, { -80, -350, 40, 500 }, { -80, -200, 40, 500 } };
	/***********************************************************************************************/

	// Projectiles
	public static final float THROW_SPEED = 2000f;
	public static final float THROW_REACH_DIST = 600f;
	public static final float THROW_DELAY_TIME = 0.3f;

	// Background Related
	public static final float BG_LAYER1_MIN_INTERVAL = 1150 * 1f;
	public static final float BG_LAYER1_MAX_INTERVAL = 3650 * 1f;
	public static final float BG_LAYER2_MIN_INTERVAL = 1520 * 1f;
	public static final float BG_LAYER2_MAX_INTERVAL = 2380 * 1f;
	public static final float BG_LAYER3_MIN_INTERVAL = 1150 * 1f;
	public static final float BG_LAYER3_MAX_INTERVAL = 3650 * 1f;

	public static final float FOREGROUND_DEPTH = 1f;

	// Tuning Gestures
	public static final float SWIPE_SENSITIVITY = 30f;
	// Loading screen
	public static final float LOAD_DISPLAY_TIME = 5f;

	public static final boolean JUMP_ALLOWED_DURING_ROLL = true;

	/**
	 * Six consecutive ints 0 to 5, the same count as the six-entry tables in this class.
	 */
	public static final int BENTEN = 0;
	public static final int FOURARMS = 1;
	public static final int CRASHHOPPER = 2;
	public static final int STINKFLY = 3;
	public static final int HEATBLAST = 4;
	public static final int BLOXX = 5;

	public final static float GADGET_WAIT = 3f;

	/**
	 * Row 0 is empty and rows 1 to 5 hold four values each, the last always 1200 * 2 = 2400f.
	 */
	public static final float[][] BG_DEPTHS = {
			{},
			{ 1.01f, 2f, 2.8f, 1200 * 2f },
			{ 1.01f, 1.5f, 1.8f, 1200 * 2f },
			{ 1.01f, 1.5f, 1.8f, 1200 * 2f },
			{ 1.01f, 2f, 12f, 1200 * 2f },
			{ 1.01f, 2f, 2.5f, 1200 * 2f }
	};

	/**
	 * Row 0 is empty; rows 1 to 5 are all { 1, 4, 8, 12 }.
	 */
	public static final int[][] BG_BLURS = { {}, { 1, 4, 8, 12 }, { 1, 4, 8, 12 }, { 1, 4, 8, 12 }, { 1, 4, 8, 12 }, { 1, 4, 8, 12 } };
	/**
	 * Every nonempty row ends in -80f; row 5's third value, -500f, is the only negative one in
	 * that column.
	 */
	public static final float[][] BG_OFFSETS = {
			{},
			{ 540.0f, 180.0f, 280.0f, -80f },
			{ 540.0f, 490.0f, 400.0f, -80f },
			{ 540.0f, 320.0f, 250.0f, -80f },
			{ 540.0f, 400.0f, 450.0f, -80f },
			{ 540.0f, 400.0f, -500.0f, -80f }
	};

	// Upgrades
	public static int UPGRADE_PRICES[][] = {
			{ 0, 500, 1000, 1500, 2000, 2500, 3000, 3500, 4000, 4500 },
			{ 0, 400, 600, 800, 1000 },
			{ 200, 400, 600, 800, 1000 },
			{ 200, 400, 600, 800, 1000 },
			{ 200, 400, 600, 800, 1000 },
			{ 200, 400, 600, 800, 1000 } };

	/**
	 * UPGRADE_PRICES above has six rows, ten prices in the first and five in the rest; this table
	 * has six rows of four. Neither field is final, so their references and elements can be
	 * replaced at run time.
	 */
	public static int[][] UPGRADE_VALUE = { { 3, 4, 5, 6 }, { 5, 6, 7, 8 }, { 5, 6, 7, 8 }, { 0, 5, 10, 15 }, { 0, 15, 30, 45 },
			{ 5, 6, 7, 8 } };

	// Gadget Related
	public static int GADGET_PRICE[] = { 10, 10, 10, 30, 0, 10 };
	/**
	 * GADGET_PRICE above has six entries, with 0 at index 4. These two distances are non-final
	 * ints, unlike the final speed multipliers that follow.
	 */
	public static int HOVERBOARD_DISTANCE = 250;
	public static int PROTOTRUK_DISTANCE = 150;
	public static final float HOVERBOARD_SPEED_MULTIPLIER = 4f;
	public static final float PROTOTRUK_SPEED_MULTIPLIER = 5f;

	/**
	 * Seven entries; indices 0, 4 and 5 are 0 and the rest, 0.3 + 0.2 + 0.2 + 0.3, add to 1 in
	 * exact arithmetic, though the float sum may differ slightly. Not final.
	 */
	public static float CRATE_CONTENTS_PROBABILITY[] = { 0f, 0.3f, 0.2f, 0.2f, 0f, 0f, 0.3f };
	public static final float CONE_PROBABILITY = 0.8f;
	public static final float PROP_PROBABILITY = 0.1f;

	/**
	 * Non-final int.
	 */
	public static int INSTANT_REVIVE_FACTOR = 100;

	public static final int LEVEL_END_DISTANCE = 10;

	// General Gameplay Values
	public static final int STARTING_LIVES = 3;

	/**
	 * Row 0 is empty; rows 1 to 5 hold four counts each.
	 */
	public static final int[][] NUM_BUILDINGS = {
			{},
			{ 1, 5, 4, 1 },
			{ 1, 4, 5, 1 },
			{ 1, 3, 2, 1 },
			{ 1, 1, 1, 1 },
			{ 1, 1, 1, 4 }
	};

	/**
	 * Each nonempty row is the single value 1.
	 */
	public static final int[][] BUILDING_MIDDLE_SECTIONS = {
			{},
			{ 1 },
			{ 1 },
			{ 1 },
			{ 1 },
			{ 1 }
	};

	/**
	 * Rows 1 to 4 are identical; row 5 differs in its last two values, 60 and 96 instead of 0 and
	 * 24.
	 */
	public static final float BG_SLICEWD[][] = {
			{},
			{ 162.0f, 0f, 0f, 24 },
			{ 162.0f, 0f, 0f, 24 },
			{ 162.0f, 0f, 0f, 24 },
			{ 162.0f, 0f, 0f, 24 },
			{ 162.0f, 0f, 60, 96 }
	};

	/**
	 * The trailing commas in rows 1 to 4 are legal and add no element, so every nonempty row has
	 * exactly two entries, 0 and 143.
	 */
	public static final float BUILDING_LEFT_SLICE_LENGTH[][] = {
			{},
			{ 0, 143, },
			{ 0, 143, },
			{ 0, 143, },
			{ 0, 143, },
			{ 0, 143 }
	};
	public static final float BUILDING_MID_SLICE_LENGTH[][] = {
			{},
			{ 0, 143 },
			{ 0, 143 },
			{ 0, 143 },
			{ 0, 143 },
			{ 0, 143 }
	};

	/**
	 * All nonempty rows are two zeros.
	 */
	public static final float BUILDING_SLOPE_SLICE_LENGTH[][] = {
			{},
			{ 0, 0 },
			{ 0, 0 },
			{ 0, 0 },
			{ 0, 0 },
			{ 0, 0 }
	};

	/**
	 * All nonempty rows are four zeros.
	 */
	public static final float SLOPE_HEIGHT_DIFF[][] = {
			{},
			{ 0f, 0f, 0f, 0f },
			{ 0f, 0f, 0f, 0f },
			{ 0f, 0f, 0f, 0f },
			{ 0f, 0f, 0f, 0f },
			{ 0f, 0f, 0f, 0f }
	};

	/**
	 * Three levels deep: row 0 is empty, and rows 1 to 5 each hold three boxes of four numbers.
	 * Only row 1's boxes differ from one another; rows 2 to 5 repeat { -118, -270, 38, 500 }.
	 */
	public static final float OBSTACLE_COLLISION_BOX[][][] = {
			{},
			{ { -85, -250, 70, 500 },
					{ -85, -285, 70, 500 },
					{ -40, -200, 32, 500 }
			},
			{ { -118, -270, 38, 500 },
					{ -118, -270, 38, 500 },
					{ -118, -270, 38, 500 }
			},
			{ { -118, -270, 38, 500 },
					{ -118, -270, 38, 500 },
					{ -118, -270, 38, 500 }
			},
			{ { -118, -270, 38, 500 },
					{ -118, -270, 38, 500 },
					{ -118, -270, 38, 500 }
			},
			{ { -118, -270, 38, 500 },
					{ -118, -270, 38, 500 },
					{ -118, -270, 38, 500 }
			}

	};

	/**
	 * Declared as final static, which Java treats the same as static final.
	 */
	public final static float ROLL_VELOCITY_THRESHOLD = 1500f;

	/**
	 * The outer trailing comma is legal, so there is exactly one row: 'l', a run of 'm', then 'r'
	 * and 'g'.
	 */
	public static final char SEQUENCE_PARTS[][] = {

	{ 'l', 'm', 'm', 'm', 'm', 'm', 'm', 'm', 'm', 'm', 'm', 'm', 'm', 'm', 'm', 'm', 'm', 'm', 'm', 'm', 'm', 'm', 'm', 'm', 'm', 'm', 'm', 'm', 'm', 'r', 'g' },
	};
	/**
	 * One row of 31 values; nonzero values, between 0.3 and 0.8, sit only at indices 4, 7, 10, 13,
	 * 16, 19, 22, 25 and 27, every third slot except the last step of two.
	 */
	public static final float[][] SEQUENCE_OBSTACLE_PROB = { { 0f, 0f, 0f, 0f, 3f / 5f, 0f, 0f, 1f / 2f, 0f, 0f, 4f / 5f, 0f, 0f, 3f / 10f, 0f, 0f, 1f / 2f, 0f, 0f, 7f / 20f, 0f, 0f, 7f / 20f, 0f, 0f, 2f / 5f, 0f, 4f / 5f, 0f, 0f, 0f } };
	/**
	 * new int[31] gives one row of 31 zeros by Java's default, matching the row length of
	 * SEQUENCE_OBSTACLE_PROB.
	 */
	public static final int[][] SEQUENCE_HEIGHT_DIFFS = { new int[31] };
	/**
	 * A 1 by 1 table holding 1.
	 */
	public static final int[][] SEQUENCE_TRANSITION_MATRIX = { { 1 } };
	public static final float IN_GROUP_GENERATION_PROB = 0.10f;

	/**
	 * Six boolean grids whose rows are equal length within each grid; their sizes are 5x5, 4x14,
	 * 5x9, 5x9, 4x12 and 5x12.
	 */
	public static final boolean[][][] COIN_PATTERNS = {
			{
					{ false, false, true, false, false },
					{ true, true, true, true, false },
					{ true, true, true, true, true },
					{ true, true, true, true, false },
					{ false, false, true, false, false }
			}, //
			{
					{ false, true, true, false, false, false, true, true, false, false, false, true, true, false },
					{ true, true, true, true, false, true, true, true, true, false, true, true, true, true },
					{ true, true, true, true, false, true, true, true, true, false, true, true, true, true },
					{ false, true, true, false, false, false, true, true, false, false, false, true, true, false }
			}, //
			{
					{ true, true, true, true, false, true, true, true, true },
					{ true, false, false, false, false, true, false, false, true },
					{ true, false, true, true, false, true, false, false, true },
					{ true, false, false, true, false, true, false, false, true },
					{ true, true, true, true, false, true, true, true, true }
			}, //
			{
					{ true, true, true, false, false, false, true, true, true },
					{ false, true, true, true, false, true, true, true, false },
					{ false, false, true, true, true, true, false, false, false },
					{ false, true, true, true, false, true, true, true, false },
					{ true, true, true, false, false, false, true, true, true }
			}, //
			{
					{ true, true, true, false, true, true, true, false, true, true, true, false },
					{ true, true, true, false, true, true, true, false, true, true, true, false },
					{ true, true, true, false, true, true, true, false, true, true, true, false },
					{ true, true, true, false, true, true, true, false, true, true, true, false }
			}, //
			{
					{ true, true, true, true, false, false, true, true, true, true, false, false },
					{ false, true, true, true, true, false, false, true, true, true, true, false },
					{ false, false, true, true, true, true, false, false, true, true, true, true },
					{ false, true, true, true, true, false, false, true, true, true, true, false },
					{ true, true, true, true, false, false, true, true, true, true, false, false }
			}
	};

	/**
	 * This and the next field are non-final ints.
	 */
	public static int RUNS_BEFORE_CRATEBASH = 5;
	public static int COIN_CRATE_REWARD = 100;
	
	/*********************************************** Mission Related **********************************************/
	public static int[] MISSION_BONUS = {
			3, 5, 5,
			5, 5, 5,
			5, 5, 5,
			5, 7, 7,
			7, 7, 7,
			7, 7, 7,
			7, 7, 8,
			8, 8, 8,
			8, 8, 8,
			8, 8, 8,
			10, 10, 10,
			10, 10, 10,
			10, 10, 10,
			10, 12, 12,
			12, 12, 12,
			12, 12, 12,
			12, 12, 15,
			15, 15, 15,
			15, 15, 15,
			15, 15, 15,
			18, 18, 18,
			18, 18, 18,
			18, 18, 18,
			18, 20, 20,
			20, 20, 20,
			20, 20, 20,
			20, 20, 25,
			25, 25, 25,
			25, 25, 25,
			25, 25, 25,
			30, 30, 30,
			30, 30, 40,
			40, 50, 75,
			100
	};
	/**
	 * 100 entries in ten rows of ten. MISSION_BONUS above also has 100 entries, 33 rows of three
	 * plus a final 100, and never decreases from 3 to 100.
	 */
	public static final int MISSION_PARAMS[] = {
		0, 50, 0, 100, 0, 500, 30, 10, 0, 1000,
		20, 100, 0, 100, 300, 300, 0, 400, 500, 5,
		2000, 20, 3000, 40, 0, 0, 10, 125, 5000, 500,
		200, 400, 0, 0, 0, 10, 250, 30, 600, 500,
		15, 10000, 60, 20000, 6, 600, 0, 0, 150, 350,
		40, 600, 7, 0, 700, 800, 20, 750, 50000, 0,
		25000, 175, 0, 50, 900, 0, 8, 15, 9, 15,
		200, 0, 0, 10, 20, 450, 0, 1000, 0, 0,
		25, 5, 225, 11, 0, 550, 12, 50000, 1200, 0,
		30, 1000, 100000, 250, 5, 1000, 60, 30, 0, 0
	};

	/**
	 * This and COIN_BONUS are non-final ints.
	 */
	public static int CRYSTAL_BONUS = 75;
	public static int COIN_BONUS = 250;

	/**
	 * Row 0 is empty; rows 1 to 5 list the same eleven bg1_thrower drawable IDs in order 1 to 11.
	 */
	public static final int[][] CONES = {
			{},
			{ R.drawable.bg1_thrower1, R.drawable.bg1_thrower2, R.drawable.bg1_thrower3, R.drawable.bg1_thrower4,
					R.drawable.bg1_thrower5, R.drawable.bg1_thrower6, R.drawable.bg1_thrower7, R.drawable.bg1_thrower8,
					R.drawable.bg1_thrower9, R.drawable.bg1_thrower10, R.drawable.bg1_thrower11 },
			{ R.drawable.bg1_thrower1, R.drawable.bg1_thrower2, R.drawable.bg1_thrower3, R.drawable.bg1_thrower4,
					R.drawable.bg1_thrower5, R.drawable.bg1_thrower6, R.drawable.bg1_thrower7, R.drawable.bg1_thrower8,
					R.drawable.bg1_thrower9, R.drawable.bg1_thrower10, R.drawable.bg1_thrower11 },
			{ R.drawable.bg1_thrower1, R.drawable.bg1_thrower2, R.drawable.bg1_thrower3, R.drawable.bg1_thrower4,
					R.drawable.bg1_thrower5, R.drawable.bg1_thrower6, R.drawable.bg1_thrower7, R.drawable.bg1_thrower8,
					R.drawable.bg1_thrower9, R.drawable.bg1_thrower10, R.drawable.bg1_thrower11 },
			{ R.drawable.bg1_thrower1, R.drawable.bg1_thrower2, R.drawable.bg1_thrower3, R.drawable.bg1_thrower4,
					R.drawable.bg1_thrower5, R.drawable.bg1_thrower6, R.drawable.bg1_thrower7, R.drawable.bg1_thrower8,
					R.drawable.bg1_thrower9, R.drawable.bg1_thrower10, R.drawable.bg1_thrower11 },
			{ R.drawable.bg1_thrower1, R.drawable.bg1_thrower2, R.drawable.bg1_thrower3, R.drawable.bg1_thrower4,
					R.drawable.bg1_thrower5, R.drawable.bg1_thrower6, R.drawable.bg1_thrower7, R.drawable.bg1_thrower8,
					R.drawable.bg1_thrower9, R.drawable.bg1_thrower10, R.drawable.bg1_thrower11 } };

	/**
	 * 100 string IDs in order, so index i holds mission_{i+1}.
	 */
	public static final int[] MISSION_TEXT = { R.string.mission_1, R.string.mission_2, R.string.mission_3, R.string.mission_4,
			R.string.mission_5, R.string.mission_6, R.string.mission_7, R.string.mission_8, R.string.mission_9,
			R.string.mission_10, R.string.mission_11, R.string.mission_12, R.string.mission_13, R.string.mission_14,
			R.string.mission_15, R.string.mission_16, R.string.mission_17, R.string.mission_18, R.string.mission_19,
			R.string.mission_20, R.string.mission_21, R.string.mission_22, R.string.mission_23, R.string.mission_24,
			R.string.mission_25, R.string.mission_26, R.string.mission_27, R.string.mission_28, R.string.mission_29,
			R.string.mission_30, R.string.mission_31, R.string.mission_32, R.string.mission_33, R.string.mission_34,
			R.string.mission_35, R.string.mission_36, R.string.mission_37, R.string.mission_38, R.string.mission_39,
			R.string.mission_40, R.string.mission_41, R.string.mission_42, R.string.mission_43, R.string.mission_44,
			R.string.mission_45, R.string.mission_46, R.string.mission_47, R.string.mission_48, R.string.mission_49,
			R.string.mission_50, R.string.mission_51, R.string.mission_52, R.string.mission_53, R.string.mission_54,
			R.string.mission_55, R.string.mission_56, R.string.mission_57, R.string.mission_58, R.string.mission_59,
			R.string.mission_60, R.string.mission_61, R.string.mission_62, R.string.mission_63, R.string.mission_64,
			R.string.mission_65, R.string.mission_66, R.string.mission_67, R.string.mission_68, R.string.mission_69,
			R.string.mission_70, R.string.mission_71, R.string.mission_72, R.string.mission_73, R.string.mission_74,
			R.string.mission_75, R.string.mission_76, R.string.mission_77, R.string.mission_78, R.string.mission_79,
			R.string.mission_80, R.string.mission_81, R.string.mission_82, R.string.mission_83, R.string.mission_84,
			R.string.mission_85, R.string.mission_86, R.string.mission_87, R.string.mission_88, R.string.mission_89,
			R.string.mission_90, R.string.mission_91, R.string.mission_92, R.string.mission_93, R.string.mission_94,
			R.string.mission_95, R.string.mission_96, R.string.mission_97, R.string.mission_98, R.string.mission_99,
			R.string.mission_100 };

	/**
	 * Read from MISSION_BONUS at class init, giving 100, the same length as MISSION_TEXT and
	 * MISSION_PARAMS, so indices 0 to 99 are valid in all three. MISSION_BONUS is not final;
	 * reassigning it later leaves this count at the old length.
	 */
	public static final int TOTAL_MISSIONS = MISSION_BONUS.length;

	/**
	 * Ten drawable IDs in digit order, so index i holds c{i}.
	 */
	public static final int[] NUMBERS = { R.drawable.c0, R.drawable.c1, R.drawable.c2, R.drawable.c3, R.drawable.c4, R.drawable.c5,
			R.drawable.c6, R.drawable.c7, R.drawable.c8, R.drawable.c9 };

	// Halves the RGB channels, keeps alpha
	public static final ColorMatrixColorFilter filter_dark = new ColorMatrixColorFilter(new float[] {
			0.5f, 0f, 0f, 0f, 0f,
			0f, 0.5f, 0f, 0f, 0f,
			0f, 0f, 0.5f, 0f, 0f,
			0f, 0f, 0f, 1f, 0f });
	// Zeroes the RGB channels, keeps alpha
	public static final ColorMatrixColorFilter filter_black = new ColorMatrixColorFilter(new float[] {
			0f, 0f, 0f, 0f, 0f,
			0f, 0f, 0f, 0f, 0f,
			0f, 0f, 0f, 0f, 0f,
			0f, 0f, 0f, 1f, 0f });

	/**
	 * Rows 1 to 4 are identical; row 5 differs only at index 2, which is false.
	 */
	public static final boolean[][] BG_IS_STANDALONE = {
			{},
			{ false, true, true, false },
			{ false, true, true, false },
			{ false, true, true, false },
			{ false, true, true, false },
			{ false, true, false, false } };
	
	/**
	 * Six entries, the same count as the two crystal arrays below; the elements are ordinary array
	 * slots that any code can overwrite.
	 */
	public static String[] IAP_PRICES = { "", "", "", "", "", "" };

	/**
	 * This and CRYSTAL_SCREEN_QUANTITIES are non-final, and each has six entries.
	 */
	public static int CRYSTAL_SCREEN_PRICES[] = { 799, 1599, 50, 500, 99, 299 };

	public static int CRYSTAL_SCREEN_QUANTITIES[] = { 600, 1500, 500, 5000, 50, 200 };
	
}
