/*
 * Runs the whole game from one activity that swaps a single full-screen view, held in focus,
 * through the splash screens, language picker, menus, shop screens and gameplay, and destroys each
 * view before replacing it. The activity also owns what those views share: the asset loader and
 * its thread, menu music, typefaces, preferences, and the tutorial dialog that gameplay and menu
 * views draw through loadDialog, drawDialog and the press/release hit-test methods. A second
 * thread, run by this activity itself, polls the billing service for prices and owned purchases,
 * consumes queued purchase tokens, credits crystals, and resumes the app once the device is
 * unlocked after onPause. Remote price tables from the pricing tool and coin broadcasts from
 * PokktReceiver also write into Params and the crystals preference.
 */
package com.veldatro.singhamreturnsthegame.activities;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.app.pokktsdk.PokktManager;
import com.flurry.android.FlurryAgent;
import com.playhaven.android.Placement;
import com.playhaven.android.PlacementListener;
import com.playhaven.android.PlayHaven;
import com.playhaven.android.PlayHavenException;
import com.playhaven.android.req.OpenRequest;
import com.playhaven.android.view.FullScreen;
import com.playhaven.android.view.PlayHavenView;
import com.veldatro.plugins.pricingtool.ItemCollection;
import com.veldatro.plugins.pricingtool.OnItemCollectionReceiveListener;
import com.veldatro.plugins.pricingtool.PricingToolManager;
import com.veldatro.plugins.rga.RGAEvent;
import com.veldatro.plugins.rga.RGAManager;
import com.veldatro.singhamreturnsthegame.R;
import com.veldatro.singhamreturnsthegame.graphics.AssetLoader;
import com.veldatro.singhamreturnsthegame.graphics.CachedAssetLoader;
import com.veldatro.singhamreturnsthegame.graphics.Scene;
import com.veldatro.singhamreturnsthegame.models.GameModel;
import com.veldatro.singhamreturnsthegame.parameters.Params;
import com.veldatro.singhamreturnsthegame.sounds.MenuMusic;
import com.veldatro.singhamreturnsthegame.views.CrateView;
import com.veldatro.singhamreturnsthegame.views.CrystalView;
import com.veldatro.singhamreturnsthegame.views.GadgetView;
import com.veldatro.singhamreturnsthegame.views.GameplayView;
import com.veldatro.singhamreturnsthegame.views.LanguageView;
import com.veldatro.singhamreturnsthegame.views.MenuView;
import com.veldatro.singhamreturnsthegame.views.MissionCompleteView;
import com.veldatro.singhamreturnsthegame.views.MissionView;
import com.veldatro.singhamreturnsthegame.views.OmnitrixView;
import com.veldatro.singhamreturnsthegame.views.OptionsView;
import com.veldatro.singhamreturnsthegame.views.OverView;
import com.veldatro.singhamreturnsthegame.views.PlumberView;
import com.veldatro.singhamreturnsthegame.views.SelectView;
import com.veldatro.singhamreturnsthegame.views.SplashCNView;
import com.veldatro.singhamreturnsthegame.views.SplashGameView;
import com.veldatro.singhamreturnsthegame.views.SplashRelianceView;
import com.veldatro.singhamreturnsthegame.views.SplashRocktasticView;
import com.veldatro.singhamreturnsthegame.views.XView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements Runnable {
	
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null once the activity is destroyed.
	 */
	public static MainActivity current_activity;
	/**
	 * Shared bitmap decode options; onCreate sets inSampleSize once from the display height.
	 */
	public static BitmapFactory.Options bfo;

	/**
	 * Runs assetloader; onPause interrupts it and resumeApp starts a new thread when the old one
	 * has finished.
	 */
	private Thread assetthread;
	private AssetLoader assetloader;
	private Typeface piekos, earthman;
	private Paint paint;
	private GameModel game;
	private GameplayView gameview;

	/**
	 * Null until the billing service binds and again after it disconnects; the polling thread
	 * checks it before querying.
	 */
	private IInAppBillingService iabs;
	/**
	 * Bundle listing the four crystal SKUs, built once in onCreate and reused by every
	 * getSkuDetails call.
	 */
	private Bundle query_sku;

	public MainActivity my_activity;
	/**
	 * The one view currently shown; removeAll destroys it and sets it to null, and each open
	 * method replaces it.
	 */
	private XView focus;
	private boolean menu_shown = false;
	/**
	 * Volatile because the polling thread reads it while onDestroy writes it on the main thread.
	 */
	private volatile boolean mthread_end = false;
	/**
	 * Set to true in onPause and cleared by resumeApp, so true means a resume is still pending.
	 */
	private boolean app_live = false;
	private boolean infg = true;
	
	/**
	 * True between startLevel and stopLevel; while set, onPause and onResume cast focus to
	 * GameplayView.
	 */
	private boolean inlevel = false;
	private boolean minimized = false;
	
	private SharedPreferences shared_pref;
	private SharedPreferences.Editor pref_editor;
	
	private MenuMusic sounds;
	
	/**
	 * Time the first dialog of a chain was shown; it is not reset when one dialog replaces
	 * another.
	 */
	private long dialog_time = 0;
	private int tutorial_index = 0;
	/**
	 * The four tutorial_* fields hold drawable resource ids, or -1 when that part of the dialog is
	 * absent.
	 */
	private int tutorial_canvas = -1;
	private int tutorial_image = -1;
	private int tutorial_button = -1;
	private int tutorial_cancel = -1;
	private boolean dialog_loaded = false;
	private boolean dialog_button_pressed = false;
	private boolean dialog_cancel_pressed = false;
	private String[] dialog_lines;
	private float dialog_text_size;
	private Paint tutorial_paint;
	private float screen_width, screen_height;

	/**
	 * One slot per SKU crystals_1 to crystals_4, each holding a purchase token that the polling
	 * thread consumes and then clears.
	 */
	public String[] purchase_waiting = new String[4];
	
	
	//connection to the in app billing service
	private ServiceConnection iabconn = new ServiceConnection() {
    	// Converts the binder into the billing interface; until this runs, iabs stays null and
    	// buyCrystals cannot proceed.
    	public void onServiceConnected(ComponentName name, IBinder service) {
    		iabs = IInAppBillingService.Stub.asInterface(service);
    	}

    	@Override
    	public void onServiceDisconnected(ComponentName name) {
    		iabs = null;
    	}
    };

	public PlacementListener playhavenListener = new PlacementListener() {
		
		@Override
		public void contentLoaded(Placement placement) {
			// Called after startPlayhaven preloads a placement; the loaded content opens in its
			// own full-screen activity.
			startActivity(FullScreen.createIntent(my_activity, placement));
		}

		@Override
		public void contentFailed(Placement placement, PlayHavenException e) {
		}

		@Override
		public void contentDismissed(Placement placement, PlayHavenView.DismissType type, Bundle data) {
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		my_activity = this;

		bfo = new BitmapFactory.Options();
		
		// Example with ratio r = BASE_HEIGHT/display_height: r = 2.0 gives width_test 2 and
		// height_test 2, so sample size 2; r = 1.5 gives 1 and 1; r = 3.0 caps width_test at 2 but
		// height_test is 3, so sample size 3; r below 1 rounds to 0 or less and the max clamps it
		// to 1.
		float display_height = getResources().getDisplayMetrics().heightPixels;
		
		//shrink bitmaps on screens smaller than the 1152 pixel design height
		int width_test = Math.min(2,Math.round(Params.BASE_HEIGHT/display_height - 0.2f));
		
		int height_test = Math.round(Params.BASE_HEIGHT/display_height - 0.4f);
		
		bfo.inSampleSize = Math.max(1,Math.max(width_test,height_test));
		
		
		setContentView(R.layout.activity_main);
		
		// The cached loader is chosen only on API 12 and later; older devices use the plain
		// AssetLoader.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			assetloader = new CachedAssetLoader(this);
		} else {
			assetloader = new AssetLoader(this);
		}
		
		assetthread = new Thread(assetloader);
		// The loader thread starts here, before any view requests bitmaps, and it runs at maximum
		// priority.
		assetthread.setPriority(Thread.MAX_PRIORITY);
		assetthread.start();
		Scene.init(this);
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setStyle(Paint.Style.FILL);
		
		// Every preference read and write in this class goes through this private preference file
		// and its single shared editor.
		shared_pref = getPreferences(MODE_PRIVATE);
		pref_editor = shared_pref.edit();
		
		sounds = new MenuMusic(this,50,50);
		
		sounds.startMusic();
		piekos = Typeface.createFromAsset(getAssets(),"zrnic.ttf");
		earthman = piekos;
		
		focus = new SplashCNView(this);
		setContentView(focus);
		
		current_activity = this;

		pref_editor.commit();
		
		//redo tutorials
		if(!getSharedPref().getBoolean("tutorial_5",false)) {
			// If tutorial_5 was never completed, all of tutorials 1 to 16 and max_world are reset,
			// so the first-run tutorials play again.
			for (int t = 1; t <= 16; t++) {
				getPrefEditor().putBoolean("tutorial_"+t, false);
			}
			getPrefEditor().putInt("max_world", 0);
			getPrefEditor().commit();
		}
		
		//validate upgrade data
		for (int i = 0; i < 6; i++) {
			//upgrade levels start at one
			if (getSharedPref().getInt("upgrade_"+i,0) == 0) {
				// A stored value of 0 (or a missing key) is raised to 1 for each of the six
				// upgrade slots.
				getPrefEditor().putInt("upgrade_"+i,1);
			}			
		}		
		pref_editor.commit();
		
		//reset tutorial sequences that were left unfinished
		if (!getSharedPref().getBoolean("tutorial_21", false)) {
			// Only the first unfinished menu tutorial chain is reset: restarting at 20 if 21 is
			// not done, otherwise at 23 and 24 with 22 marked done, otherwise at 27 with 26 marked
			// done.
			getPrefEditor().putBoolean("tutorial_20", false);
			getPrefEditor().commit();
		} else if (!getSharedPref().getBoolean("tutorial_25", false)) {
			getPrefEditor().putBoolean("tutorial_23", false);
			getPrefEditor().putBoolean("tutorial_24", false);
			getPrefEditor().putBoolean("tutorial_22", true);
			getPrefEditor().commit();
		} else if (!getSharedPref().getBoolean("tutorial_28", false)) {
			getPrefEditor().putBoolean("tutorial_27", false);
			getPrefEditor().putBoolean("tutorial_26", true);
			getPrefEditor().commit();
		}

		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		
		//start playhaven
		try {
			PlayHaven.configure(this, R.string.token, R.string.secret);
            //send an open signal
            new OpenRequest().send(this);
		} catch(PlayHavenException e) {
			//handle library configuration error
    		e.printStackTrace();
		}

		// Binding is explicit to the store package; the connection callbacks fill in or clear
		// iabs.
		Intent bind_intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		bind_intent.setPackage("com.android.vending");
		bindService(bind_intent,iabconn,Context.BIND_AUTO_CREATE);
		
		
		// Placeholder prices go into IAP_PRICES slots 0, 1, 4 and 5 (i = 0, 1 write slots 0 and 1;
		// i = 2, 3 write slots 4 and 5), the same slots run() later fills for crystals_3,
		// crystals_4, crystals_1 and crystals_2.
		ArrayList<String> iapsku = new ArrayList<String>();
		for (int i = 0; i < 4; i++) {

			if (i < 2) {
				Params.IAP_PRICES[i] = getString(R.string.network_unavailable);
			} else {
				Params.IAP_PRICES[i+2] = getString(R.string.network_unavailable);
			}
			
			iapsku.add("crystals_" + (i+1));
		}

		//query data for IAP orders
		query_sku = new Bundle();
		query_sku.putStringArrayList("ITEM_ID_LIST", iapsku);
		
		//poll the billing service on a separate thread
		mthread = new Thread(this);
		// The polling thread starts only after query_sku exists, because its first pass may read
		// it.
		mthread.start();
		
		
		// Remote values overwrite the Params defaults when the callback arrives; any exception
		// thrown while starting the request is ignored and the defaults stay.
		try {
			PricingToolManager.GetAllItems(this, 3000, 3000, new OnItemCollectionReceiveListener(){

				@Override
				public void OnItemCollectionReceive(ItemCollection ic) {

					Log.d("dtw","RG price response");
					
					
					for(int i = 0; i < Params.TOTAL_MISSIONS; i++) {
						Params.MISSION_BONUS[i] = ic.getItem("MISSION_BONUS_" + (i+1)).getQuantity();
					}
					
					// Slots 2 and 3 read swapped keys: slot 2 reads GADGET_PRICE_4 and slot 3
					// reads GADGET_PRICE_3, while every other slot i reads GADGET_PRICE_(i+1).
					for (int i = 0; i < 6; i++) {
						if(i==2) {
							Params.GADGET_PRICE[i] = ic.getItem("GADGET_PRICE_" + (i+2)).getQuantity();
						} else if(i==3) {
							Params.GADGET_PRICE[i] = ic.getItem("GADGET_PRICE_" + (i)).getQuantity();
						} else {
							Params.GADGET_PRICE[i] = ic.getItem("GADGET_PRICE_" + (i+1)).getQuantity();
						}
					}

					for (int i = 0; i < 6; i++) {
						Params.CRYSTAL_SCREEN_QUANTITIES[i] = 
								ic.getItem("CRYSTAL_SCREEN_QUANTITIES_" + (i+1)).getQuantity();
					}
					// Only crystal screen prices 2 and 3 come from the pricing tool; the other
					// four slots are the ones mapped to billing SKUs.
					for (int i = 2; i < 4; i++) {
						Params.CRYSTAL_SCREEN_PRICES[i] = 
								ic.getItem("CRYSTAL_SCREEN_PRICES_" + (i+1)).getQuantity();
					}

					// Keys are one-based in both dimensions, so UPGRADE_PRICES[0][0] reads
					// UPGRADE_PRICES_1_1.
					for (int i = 0; i < Params.UPGRADE_PRICES.length; i++) {
						for (int j = 0; j < Params.UPGRADE_PRICES[i].length; j++) {
							Params.UPGRADE_PRICES[i][j] = 
									ic.getItem("UPGRADE_PRICES_" + (i+1) + "_" + (j+1)).getQuantity();
						}
					}
					
					Params.INSTANT_REVIVE_FACTOR = ic.getItem("INSTANT_REVIVE_FACTOR").getQuantity();
					Params.COIN_BONUS = ic.getItem("COIN_BONUS").getQuantity();
					Params.CRYSTAL_BONUS = ic.getItem("CRYSTAL_BONUS").getQuantity();
					Params.RUNS_BEFORE_CRATEBASH = ic.getItem("RUNS_BEFORE_CRATEBASH").getQuantity();
					Params.COIN_CRATE_REWARD = ic.getItem("COIN_CRATE_REWARD").getQuantity();
					Params.HOVERBOARD_DISTANCE = ic.getItem("HOVERBOARD_DISTANCE").getQuantity();
					Params.PROTOTRUK_DISTANCE = ic.getItem("PROTOTRUK_DISTANCE").getQuantity();
					

					Log.d("dtwrgp","all prices loaded");
					
				}
			});
			
		} catch (Exception e) {}

		
		
		// The receiver object is created here; onDestroy unregisters it and ignores any failure.
		pokkt = new PokktReceiver();
		
		PokktManager.getInstance(this).getPendingCoins(this);
		
	}

    /**
     * Launches the billing purchase flow for a crystal screen slot, with the result arriving in
     * onActivityResult under request code 4749.
     */
    public void buyCrystals(int type) {
    	try {
    		// Maps a screen slot to a SKU number: type 4 gives i = 0 and crystals_1, type 5 gives
    		// crystals_2, type 0 gives crystals_3 and type 1 gives crystals_4, the inverse of the
    		// (i+4)%6 used when crediting.
    		int i = (type+2)%6;
    		int t = i+1;

    		// iabs must be bound before this call; the purchase is only started when both the
    		// bundle and its BUY_INTENT are present.
    		Bundle buy_intent = iabs.getBuyIntent(3, getPackageName(), "crystals_" + t, "inapp", "");
    		
    		if (buy_intent != null) {
    			PendingIntent pending = buy_intent.getParcelable("BUY_INTENT");
    			
    			if (pending != null) {
    				startIntentSenderForResult(pending.getIntentSender(), 4749, new Intent(),
    						Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
    			}
    		}
			
    	} catch (RemoteException e) {
			e.printStackTrace();
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
		}
    	
    }

	@Override
	protected void onActivityResult(int req_code, int res_code, Intent data) {

		// Only results for the request code used by buyCrystals that also carry data are handled.
		if (req_code == 4749 && data != null) {
			String pdata = data.getStringExtra("INAPP_PURCHASE_DATA");
			
			// A successful purchase is not credited here; its token is queued in purchase_waiting,
			// and the polling thread consumes it and adds the crystals.
			if (res_code == RESULT_OK) {
				try {
					//get the json packet for the purchase data
					JSONObject jo = new JSONObject(pdata);
					String sku = jo.getString("productId");
					
					// SKU names compare without case, and each SKU writes its own slot, so a
					// second token for the same SKU replaces the first.
					if (sku.equalsIgnoreCase("crystals_1")) {
						purchase_waiting[0] = jo.getString("purchaseToken");
					} else if (sku.equalsIgnoreCase("crystals_2")) {
						purchase_waiting[1] = jo.getString("purchaseToken");
					} else if (sku.equalsIgnoreCase("crystals_3")) {
						purchase_waiting[2] = jo.getString("purchaseToken");
					} else if (sku.equalsIgnoreCase("crystals_4")) {
						purchase_waiting[3] = jo.getString("purchaseToken");
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			} else if (res_code == RESULT_CANCELED) {
				//if the user canceled then inform the crystalview
				if (focus != null && focus.getClass() == CrystalView.class) {
					((CrystalView) focus).onPurchaseCancelled();
				}
				
			}
		}
		
 	}

	/**
	 * Synchronized, and called from the polling thread once app_live is set and the keyguard is
	 * down, so music and asset loading restart only after the device is unlocked.
	 */
	private synchronized void resumeApp() {
		if (app_live) {

			app_live = false;

			//check if thread has finished
			if ((assetthread == null) || (!assetthread.isAlive())) {
				// A new Thread object is needed because a finished Java thread cannot be started
				// again.
				assetthread = new Thread(assetloader);
				assetthread.start();
			}

			minimized = false;
			sounds.startMusic();
		}
		
	}
	
	/**
	 * Polling loop: the outer pass queries prices and owned purchases, then the inner loop sleeps
	 * 500 ms, resumes the app if needed and consumes queued tokens; it repeats only while prices
	 * have loaded, so a failed query is retried every half second.
	 */
	@Override
	public void run() {

		while (!mthread_end) {

			// Stays false unless getSkuDetails returns response code 0, which sends control back
			// to the outer loop after one inner pass.
			boolean iap_ready = false;

			if (iabs != null) {
				try {
					// The billing calls in this loop all pass API version 3 and the "inapp" item
					// type.
					Bundle results = iabs.getSkuDetails(3, getPackageName(), "inapp", query_sku);

					if (results != null && results.getInt("RESPONSE_CODE") == 0) {
							

						ArrayList<String> response_list = results.getStringArrayList("DETAILS_LIST");

						for (String response: response_list) {
							JSONObject jo = new JSONObject(response);

							String sku = jo.getString("productId");
							String price = jo.getString("price");

							// Price slots follow the crystal screen layout: crystals_1 goes to
							// slot 4, crystals_2 to slot 5, crystals_3 to slot 0 and crystals_4 to
							// slot 1.
							if (sku.equalsIgnoreCase("crystals_1")) {
								Params.IAP_PRICES[4] = price;
							} else if (sku.equalsIgnoreCase("crystals_2")) {
								Params.IAP_PRICES[5] = price;
							} else if (sku.equalsIgnoreCase("crystals_3")) {
								Params.IAP_PRICES[0] = price;
							} else if (sku.equalsIgnoreCase("crystals_4")) {
								Params.IAP_PRICES[1] = price;
							}

							Log.d("dtw", "sku: " + sku + ", price: " + price);
						}
						Log.d("dtw","iap ready: "+getPackageName());
						iap_ready = true;

					}
					

					// Owned but unconsumed purchases are queued again on every outer pass, so
					// purchases left over from an earlier session are credited too.
					Bundle owed_items = iabs.getPurchases(3, getPackageName(), "inapp", null);

					if (owed_items.getInt("RESPONSE_CODE") == 0) {
						//get the purchase_data from them also
						ArrayList<String> owned_skus = 
								owed_items.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						ArrayList<String> purchase_data = 
								owed_items.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

						
						//signatures and continuation token are read but not verified
						ArrayList<String> signatures = 
								owed_items.getStringArrayList("INAPP_DATA_SIGNATURE");

						String token = owed_items.getString("INAPP_CONTINUATION_TOKEN");

						// Relies on the item list and the data list being index-aligned, as the
						// billing response returns them.
						for (int i = 0; i < purchase_data.size(); i++) {

							String data = purchase_data.get(i);
							String sku = owned_skus.get(i);
							
							JSONObject jo = new JSONObject(data);

							//queue the purchase token for consumption
							if (sku.equalsIgnoreCase("crystals_1")) {
								purchase_waiting[0] = jo.getString("purchaseToken");
							} else if (sku.equalsIgnoreCase("crystals_2")) {
								purchase_waiting[1] = jo.getString("purchaseToken");
							} else if (sku.equalsIgnoreCase("crystals_3")) {
								purchase_waiting[2] = jo.getString("purchaseToken");
							} else if (sku.equalsIgnoreCase("crystals_4")) {
								purchase_waiting[3] = jo.getString("purchaseToken");
							}
							
						}
					}

				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}


			// After prices load, this inner loop is the only thing that runs until mthread_end is
			// set, so prices and owned purchases are not queried again.
			do {
				//run this every half a second
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}

				// infg is true only after onResume, so an app that is paused but still in the
				// background is not resumed.
				if (app_live && infg) {

					KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

					// While the lock screen is up, the resume waits for a later half-second tick.
					if (!km.inKeyguardRestrictedInputMode()) {
						resumeApp();
					}
				}


				//process any pending purchases
				for (int i = 0; i < purchase_waiting.length; i++) {
					// Slots can be filled from onActivityResult on the main thread or from the
					// outer pass of this thread.
					if (purchase_waiting[i] != null) {

						Log.d("dtwiap","running iap");
						//no piracy check is performed
						boolean was_pirated = false;

						if (!was_pirated) {
							try {
								// A queued token is only consumed when iabs is bound; the slot is
								// cleared only on response 0, so a failed consume is retried on
								// the next tick.
								int response = iabs.
										consumePurchase(3, getPackageName(), purchase_waiting[i]);

								Log.d("dtwiap","response code: "+response);
								
								if (response == 0) {
									purchase_waiting[i] = null;
									
									// Converts the SKU slot back to a crystal screen slot: i = 0
									// gives 4, 1 gives 5, 2 gives 0 and 3 gives 1, matching
									// buyCrystals.
									int type = (i+4)%6;
									
									// Crystals are added to the stored total and committed before
									// the event is sent, so the event reports the new balance.
									getPrefEditor().putInt("crystals",
											getSharedPref().getInt("crystals", 0)
											+Params.CRYSTAL_SCREEN_QUANTITIES[type]);
									getPrefEditor().commit();
									
									//report the purchase
									RGAManager.sendEvent(new RGAEvent("Crystals", "Crystals_"+(i+1), "3", 
											Params.CRYSTAL_SCREEN_QUANTITIES[type]+"", 
											getSharedPref().getInt("crystals", 0)+"", ""));
									
									// The crystal screen is notified only if it is the view
									// currently shown.
									if (focus != null && focus.getClass() == CrystalView.class) {
										((CrystalView) focus).onPurchaseSuccess();
									}

								}

							} catch (RemoteException e) {
								e.printStackTrace();
							}

						}

					}
				}

			} while (!mthread_end && iap_ready);

		}

	}

	/**
	 * The polling thread started in onCreate; it stops itself after mthread_end is set.
	 */
	private Thread mthread;
	
	/**
	 * Tears down in a fixed order: unregister the coin receiver, end analytics, signal the polling
	 * thread, clear the static activity reference and kill the scene, then unbind billing if it
	 * was bound.
	 */
	public void onDestroy() {
		
		//unregister the broadcast receiver for pokkt here
		try {
			unregisterReceiver(pokkt);
		} catch (Exception e) { }
		
		FlurryAgent.onEndSession(this);
		RGAManager.destroy();

		// The thread notices this at its next check, which may be up to one 500 ms sleep later.
		mthread_end = true;
		
		current_activity = null;
		Scene.kill();
		super.onDestroy();
		
		if (iabs != null) {
			unbindService(iabconn);
		}
	}

	/**
	 * Preloads a named placement; playhavenListener opens it full screen once it loads and ignores
	 * failures and dismissals.
	 */
	public void startPlayhaven(String placement_id) {

		Placement placement = new Placement(placement_id);
		placement.setListener(playhavenListener);
		placement.preload(this);

	}

	/**
	 * Each splash step destroys the current view before creating the next, so only one splash
	 * holds its resources at a time.
	 */
	public void onSplashOneComplete() {
		focus.destroy();

		focus = new SplashRelianceView(this);
		setContentView(focus);
	}

	public void onSplashTwoComplete() {
		focus.destroy();

		focus = new SplashRocktasticView(this);
		setContentView(focus);


		//apply the saved language
		int languageset = shared_pref.getInt("language", 0);

		// A stored language of 0 keeps the system locale; any stored value n above 0 selects
		// branch n-1, and branch 0 or anything above 4 falls back to English.
		Locale locale = null;

		if(languageset > 0) {

			languageset -= 1;

			if (languageset == 1) {
				locale = new Locale("xh");
			} else if(languageset == 2) {
				locale = new Locale("xk");
			} else if(languageset == 3) {
				locale = new Locale("xt");
			} else if(languageset == 4) {
				locale = new Locale("xe");
			} else {
				locale = new Locale("en");
			}

			// Changes both the JVM default locale and the base context resources, so later
			// getString calls return the chosen language.
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config, 
					getBaseContext().getResources().getDisplayMetrics());


		}
		


	}

	public void onSplashThreeComplete() {
		focus.destroy();

		focus = new SplashGameView(this);
		setContentView(focus);
	}

	//open the language settings
	public void openLanguage() {
		focus.destroy();

		focus = new LanguageView(this);
		setContentView(focus);
	}

	/**
	 * After the intro the language picker opens, and the menu follows through
	 * onSplashFourComplete.
	 */
	public void onIntroComplete() {
		openLanguage();
	}

	//load the menu backgrounds and start the menu theme
	public void onSplashFourComplete() {
		// The three menu backgrounds are queued before openMenu so the menu view can find them in
		// the loader; startLevel unloads the same three and stopLevel loads them back.
		focus.destroy();

		getAssetLoader().load(R.drawable.opening_background,1);
		getAssetLoader().load(R.drawable.opening_toppattern, 1);
		getAssetLoader().load(R.drawable.opening_bubbles,1);
		openMenu();
		sounds.startMusic();
	}
	
	public SharedPreferences getSharedPref() {
		return shared_pref;
	}
	
	public SharedPreferences.Editor getPrefEditor() {
		return pref_editor;
	}
	
	public Typeface getPiekos() {
		return piekos;
	}

	public Typeface getEarthman() {
		return earthman;
	}

	public int getTutorialIndex() {
		return tutorial_index;
	}
	
	/**
	 * Returns true only when index differs from the one currently shown; asking for the same index
	 * again changes nothing and returns false. w and h are the screen size, and paint ends up with
	 * the fitted text size.
	 */
	public boolean loadDialog(int index,float w, float h,Paint paint) {
		
		boolean load = false;
		
		// Index 0 means no dialog, so loadDialog(0, ...) while nothing is shown does nothing.
		if (index != tutorial_index) {
			load = true;
			
			//if a dialog is already loaded, then unload it first
			if (dialog_loaded) {
				// Replacing a dialog goes through unloadDialog, which marks the old index done in
				// preferences and frees its bitmaps before the new ones load.
				unloadDialog();
			} else {
				//record when the first dialog was shown
				dialog_time = System.currentTimeMillis();
			}
			
			// The paint and screen size are kept so releaseDialogButton can load the next page of
			// a chain without its caller supplying them again.
			tutorial_paint = paint;
			
			//buttons have not been pressed
			dialog_button_pressed = false;
			dialog_cancel_pressed = false;

			tutorial_index = index;
			screen_width = w;
			screen_height = h;
			
			dialog_loaded = true;

			//get the tutorial systems for the scene and load in those bitmaps
			switch (tutorial_index) {
			case 1:
				tutorial_canvas = R.drawable.tutorial_canvas;
				tutorial_image = R.drawable.tutorial_gesture_taphold;
				tutorial_button = -1;
				tutorial_cancel = -1;
				break;
			case 2:
				tutorial_canvas = R.drawable.tutorial_canvas;
				tutorial_image = -1;
				tutorial_button = R.drawable.button_414_next;
				tutorial_cancel = -1;
				break;
			case 3:
				tutorial_canvas = R.drawable.tutorial_canvas;
				tutorial_image = R.drawable.tutorial_gesture_taphold;
				tutorial_button = -1;
				tutorial_cancel = -1;
				break;
			case 4:
				tutorial_canvas = R.drawable.tutorial_canvas;
				tutorial_image = -1;
				tutorial_button = -1;
				tutorial_cancel = -1;
				break;
			case 5:
				tutorial_canvas = R.drawable.tutorial_canvas;
				tutorial_image = -1;
				tutorial_button = R.drawable.button_414_ok;
				tutorial_cancel = -1;
				break;
			case 7:
				tutorial_canvas = R.drawable.tutorial_canvas;
				tutorial_image = -1;
				tutorial_button = R.drawable.button_414_ok;
				tutorial_cancel = -1;
				break;
			case 8:
				tutorial_canvas = R.drawable.tutorial_canvas;
				tutorial_image = -1;
				tutorial_button = R.drawable.button_414_next;
				tutorial_cancel = -1;
				break;
			case 9:
				tutorial_canvas = R.drawable.tutorial_canvas;
				tutorial_image = -1;
				tutorial_button = -1;
				tutorial_cancel = -1;
				break;
			case 10:
				tutorial_canvas = R.drawable.tutorial_canvas;
				tutorial_image = -1;
				tutorial_button = -1;
				tutorial_cancel = -1;
				break;
			case 11:
				tutorial_canvas = R.drawable.tutorial_canvas;
				tutorial_image = -1;
				tutorial_button = R.drawable.button_414_ok;
				tutorial_cancel = -1;
				break;
			case 12:
				tutorial_canvas = R.drawable.tutorial_canvas;
				tutorial_image = -1;
				tutorial_button = -1;
				tutorial_cancel = -1;
				break;
			case 13:
				tutorial_canvas = R.drawable.tutorial_canvas;
				tutorial_image = -1;
				tutorial_button = R.drawable.button_414_ok;
				tutorial_cancel = -1;
				break;
			case 14:
				tutorial_canvas = R.drawable.tutorial_canvas;
				tutorial_image = R.drawable.tutorial_gesture_taphold;
				tutorial_button = R.drawable.button_414_ok;
				tutorial_cancel = -1;
				break;
			case 15:
				tutorial_canvas = R.drawable.tutorial_canvas;
				tutorial_image = R.drawable.tutorial_gesture_taphold;
				tutorial_button = R.drawable.button_414_ok;
				tutorial_cancel = -1;
				break;
			case 16:
				tutorial_canvas = R.drawable.tutorial_canvas;
				tutorial_image = -1;
				tutorial_button = -1;
				tutorial_cancel = -1;
				break;	
			//menu tutorials
			case 17:
				tutorial_canvas = R.drawable.tutorial_canvas_shrunkformenu;
				tutorial_image = -1;
				tutorial_button = -1;
				tutorial_cancel = -1;
				break;	
			case 18:
				tutorial_canvas = R.drawable.tutorial_canvas_formenu;
				tutorial_image = -1;
				tutorial_button = R.drawable.button_414_next;
				tutorial_cancel = -1;
				break;	
			case 19:
				tutorial_canvas = R.drawable.tutorial_canvas_formenu;
				tutorial_image = -1;
				tutorial_button = R.drawable.button_414_next;
				tutorial_cancel = -1;
				break;	
			case 20:
				tutorial_canvas = R.drawable.tutorial_canvas_shrunkformenu;
				tutorial_image = -1;
				tutorial_button = -1;
				tutorial_cancel = -1;
				break;	
			case 21:
				tutorial_canvas = R.drawable.tutorial_canvas_shrunkformenu;
				tutorial_image = -1;
				tutorial_button = -1;
				tutorial_cancel = -1;
				break;	
			case 22:
				tutorial_canvas = R.drawable.tutorial_canvas_shrunkformenu;
				tutorial_image = -1;
				tutorial_button = -1;
				tutorial_cancel = -1;
				break;	
			case 23:
				tutorial_canvas = R.drawable.tutorial_canvas_shrunkformenu;
				tutorial_image = -1;
				tutorial_button = -1;
				tutorial_cancel = -1;
				break;	
			case 24:
				tutorial_canvas = R.drawable.tutorial_canvas_formenu;
				tutorial_image = -1;
				tutorial_button = R.drawable.button_414_next;
				tutorial_cancel = -1;
				break;	
			case 25:
				tutorial_canvas = R.drawable.tutorial_canvas_shrunkformenu;
				tutorial_image = -1;
				tutorial_button = -1;
				tutorial_cancel = -1;
				break;
			case 26:
				tutorial_canvas = R.drawable.tutorial_canvas_shrunkformenu;
				tutorial_image = -1;
				tutorial_button = -1;
				tutorial_cancel = -1;
				break;
			case 27:
				tutorial_canvas = R.drawable.tutorial_canvas_shrunkformenu;
				tutorial_image = -1;
				tutorial_button = -1;
				tutorial_cancel = -1;
				break;
			case 28:
				tutorial_canvas = R.drawable.tutorial_canvas_shrunkformenu;
				tutorial_image = -1;
				tutorial_button = -1;
				tutorial_cancel = -1;
				break;
			case 29:
				tutorial_canvas = R.drawable.tutorial_canvas_formenu;
				tutorial_image = -1;
				tutorial_button = R.drawable.button_414_ok;
				tutorial_cancel = -1;
				break;	
			case 32:
				tutorial_canvas = R.drawable.tutorial_canvas;
				tutorial_image = -1;
				tutorial_button = -1;
				tutorial_cancel = -1;
				break;	
			case 33:
				tutorial_canvas = R.drawable.tutorial_canvas_formenu;
				tutorial_image = -1;
				tutorial_button = R.drawable.button_414_next;
				tutorial_cancel = -1;
				break;
			case 34:
				tutorial_canvas = R.drawable.tutorial_canvas_formenu;
				tutorial_image = -1;
				tutorial_button = R.drawable.button_414_ok;
				tutorial_cancel = -1;
				break;
			case 35:
				tutorial_canvas = R.drawable.tutorial_canvas_formenu;
				tutorial_image = -1;
				tutorial_button = R.drawable.button_414_next;
				tutorial_cancel = -1;
				break;
			case 36:
				tutorial_canvas = R.drawable.tutorial_canvas_formenu;
				tutorial_image = -1;
				tutorial_button = R.drawable.button_414_ok;
				tutorial_cancel = -1;
				break;
			case 37:
				tutorial_canvas = R.drawable.tutorial_canvas_formenu;
				tutorial_image = -1;
				tutorial_button = R.drawable.button_414_ok;
				tutorial_cancel = R.drawable.button_414_continue_no;
				break;	
			case 38:
				tutorial_canvas = R.drawable.tutorial_canvas_formenu;
				tutorial_image = -1;
				tutorial_button = R.drawable.button_414_ok;
				tutorial_cancel = R.drawable.button_414_continue_no;
				break;	
			case 39:
				tutorial_canvas = R.drawable.tutorial_canvas;
				tutorial_image = R.drawable.tutorial_gesture_taphold;
				tutorial_button = R.drawable.button_414_ok;
				tutorial_cancel = -1;
				break;
			case 40:
				tutorial_canvas = R.drawable.tutorial_canvas_formenu;
				tutorial_image = -1;
				tutorial_button = R.drawable.button_414_ok;
				tutorial_cancel = -1;
				break;
			case 41:
				tutorial_canvas = R.drawable.tutorial_canvas_formenu;
				tutorial_image = -1;
				tutorial_button = R.drawable.button_414_ok;
				tutorial_cancel = -1;
				break;
			case 42:
				tutorial_canvas = R.drawable.tutorial_canvas_formenu;
				tutorial_image = -1;
				tutorial_button = R.drawable.button_414_ok;
				tutorial_cancel = -1;
				break;
			case 43:
				tutorial_canvas = R.drawable.tutorial_canvas_formenu;
				tutorial_image = -1;
				tutorial_button = R.drawable.button_414_ok;
				tutorial_cancel = -1;
				break;
			}
			
			
			// Every case sets either the tap-hold gesture or -1, so this check keeps only that
			// single image id.
			if (tutorial_image != R.drawable.tutorial_gesture_taphold) {
				tutorial_image = -1;
			}
			
			// The string resource is looked up by name, so index N needs a string named
			// tutorial_N; index 21 fills X_X with the current crystal total.
			paint.setTypeface(getPiekos());
			
			//load the lines into a string array based on fitting them into a box
			String basetext = getString(getResources().
						getIdentifier("tutorial_"+tutorial_index, "string", getPackageName()));
			
			if (index == 21) {
				basetext = basetext.replace("X_X",getSharedPref().getInt("crystals", 0)+"");
			}
			
			// Box sizes scale with screen height; for example at h = 720 the plain canvas without
			// an image gives a box about 855 by 162 pixels, and with the gesture image about 585
			// by 162.
			if (tutorial_canvas == R.drawable.tutorial_canvas) {
				
				if (tutorial_image == -1) {
					dialog_lines = fitTextToBox(basetext,1.1875f*h, 0.22460938f*h,paint);
				} else {
					dialog_lines = fitTextToBox(basetext,0.8125f*h, 0.22460938f*h,paint);
				}
				
				//pause the gameplay
				game.pause();
				
			} else if (tutorial_canvas == R.drawable.tutorial_canvas_formenu) {

				dialog_lines = fitTextToBox(basetext,1.1041666f*h, 0.27083334f*h,paint);
				
			} else if (tutorial_canvas == R.drawable.tutorial_canvas_shrunkformenu) {
				dialog_lines = fitTextToBox(basetext,1.0625f*h, 0.1875f*h,paint);
			}
			
			// Each part loads at priority 1 and is released again by unloadDialog.
			if (tutorial_canvas != -1) {
				getAssetLoader().load(tutorial_canvas,1);
			}
			
			if (tutorial_image != -1) {
				getAssetLoader().load(tutorial_image,1);
			}
			
			if (tutorial_button != -1) {
				getAssetLoader().load(tutorial_button,1);
			}
			
			if (tutorial_cancel != -1) {
				getAssetLoader().load(tutorial_cancel,1);
			}
			
		}
		
		return load;
	}
	
	/**
	 * Closing a dialog records tutorial_<index> as done, restarts gameplay for the in-game canvas,
	 * frees the bitmaps and resets every field to its no-dialog state.
	 */
	public void unloadDialog() {
		if (dialog_loaded) {
			getPrefEditor().putBoolean("tutorial_" + tutorial_index, true);
			Log.d("dtw","unload dialog "+tutorial_index);
			
			getPrefEditor().commit();
			
			if (tutorial_canvas == R.drawable.tutorial_canvas) {
				game.start();
			}
			
			if (tutorial_canvas != -1) {
				getAssetLoader().unload(tutorial_canvas);
			}
			
			if (tutorial_image != -1) {
				getAssetLoader().unload(tutorial_image);
			}
			
			if (tutorial_button != -1) {
				getAssetLoader().unload(tutorial_button);
			}
			
			if (tutorial_cancel != -1) {
				getAssetLoader().unload(tutorial_cancel);
			}
			
			tutorial_canvas = -1;
			tutorial_image = -1;
			tutorial_button = -1;
			tutorial_cancel = -1;
			
			tutorial_index = 0;
			
			dialog_loaded = false;
			dialog_button_pressed = false;
			dialog_cancel_pressed = false;
		}		
	}
	
	/**
	 * Hit test for the confirm button, using the rectangle where drawDialog draws it; the in-game
	 * canvas is anchored to the right edge and the menu canvases are centred.
	 */
	public boolean dialogInRange(float x,float y) {
		boolean in_range = false;
		
		if (dialog_loaded) {
			// With a cancel button the confirm button is drawn 0.1953125 screen heights further
			// left, so the touch is shifted right by the same amount to reuse the unshifted
			// rectangle.
			if (tutorial_cancel != -1) {
				x += 0.1953125f*screen_height;
			}
				
			//check the X,Y parameters of what we're reading into
			
			if (tutorial_canvas == R.drawable.tutorial_canvas) {
				
				// Extra width beyond 16:9 shifts the rectangle right by the full difference; at
				// 1280 by 720 the box spans x 747 to 941 and y 180 to 273.
				float min_x = (1.0377604f+(screen_width/screen_height-1.7777778f))*screen_height;
				float max_x = (1.3072916f+(screen_width/screen_height-1.7777778f))*screen_height;
				float min_y = 0.25f*screen_height;
				float max_y = 0.37955728f*screen_height;
				
				if (x > min_x && x < max_x) {
					if (y > min_y && y < max_y) {
						in_range = true;
					}
				}
				
			} else {
				//its a menu button, so its a different offset coordinates
				float min_x = (0.75390625f+(screen_width/screen_height-1.7777778f)/2.0f)*screen_height;
				// Menu dialogs are centred, so only half of the extra width is added; at 1280 by
				// 720 the box spans x 543 to 737 and y 453 to 546.
				float max_x = (1.0234375f+(screen_width/screen_height-1.7777778f)/2.0f)*screen_height;
				float min_y = 0.62890625f*screen_height;
				float max_y = 0.75846356f*screen_height;
				
				if (x > min_x && x < max_x) {
					if (y > min_y && y < max_y) {
						in_range = true;
					}
				}
				
			}
		}
		
		return in_range;
	}

	/**
	 * The cancel button is drawn at 0.94921875 heights, which is the menu confirm position plus
	 * 0.1953125, so subtracting that offset lets the same rectangle be reused.
	 */
	public boolean cancelInRange(float x, float y) {

		boolean in_range = false;

		if (dialog_loaded && tutorial_cancel != -1) {

			//coordinates have to be offset
			x -= 0.1953125f*screen_height;

			float min_x = (0.75390625f+(screen_width/screen_height-1.7777778f)/2.0f)*screen_height;
			float max_x = (1.0234375f+(screen_width/screen_height-1.7777778f)/2.0f)*screen_height;
			float min_y = 0.62890625f*screen_height;
			float max_y = 0.75846356f*screen_height;

			if (x > min_x && x < max_x) {
				if (y > min_y && y < max_y) {
					in_range = true;
				}
			}

		}

		return in_range;

	}
	
	/**
	 * Press, off and release follow touch down, move-out and up; only a release after a press that
	 * was not cancelled by offDialogButton acts.
	 */
	public void pressDialogButton() {
		
		if (dialog_loaded) {
			dialog_button_pressed = true;
			getSounds().playEffect(R.raw.standard_click);
		}
		
	}
	
	public void offDialogButton() {
		dialog_button_pressed = false;
	}
	
	public boolean releaseDialogButton() {
		boolean released = false;
		
		//some tutorials continue on to another page instead of closing
		if (dialog_button_pressed) {
			// These indices lead to index+1, which unloads and marks the current page done; index
			// 9 leads to 10 and index 10 leads back to 9.
			if (tutorial_index == 2 
					|| tutorial_index == 8 
					|| tutorial_index == 9 
					|| tutorial_index == 14 
					|| tutorial_index == 18 
					|| tutorial_index == 19 
					|| tutorial_index == 21 
					|| tutorial_index == 24 
					|| tutorial_index == 25
					|| tutorial_index == 28
					|| tutorial_index == 33
					|| tutorial_index == 35) {
				loadDialog(tutorial_index+1,screen_width, screen_height,tutorial_paint);
			} else if (tutorial_index == 10) {
				// From 10 the chain returns to 9 rather than closing.
				loadDialog(tutorial_index-1,screen_width, screen_height, tutorial_paint);
			} else {
				unloadDialog();
			}
			
			// Returns true whenever a pending press was consumed, whether the dialog closed or
			// moved to another page.
			dialog_button_pressed = false;
			released = true;
		}
		
		return released;
	}

	public void pressDialogCancel() {
		if (dialog_loaded) {
			dialog_cancel_pressed = true;
			getSounds().playEffect(R.raw.standard_click);
		}

	}

	public void offDialogCancel() {
		dialog_cancel_pressed = false;
	}

	/**
	 * A cancel release is routed through releaseDialogButton, so cancel follows the same next-page
	 * or close rules as confirm.
	 */
	public boolean releaseDialogCancel() {
		boolean unloaded = false;

		if (dialog_cancel_pressed) {
			dialog_button_pressed = true;
			dialog_cancel_pressed = false;

			unloaded = releaseDialogButton();
		}

		return unloaded;
	}


	/**
	 * Returns true whenever a dialog is loaded, including when its canvas bitmap has not finished
	 * loading and nothing is drawn yet, so callers can tell that a dialog is active.
	 */
	public boolean drawDialog(Canvas canvas,Paint paint) {
		
		boolean loaded = false;
		
		if (dialog_loaded) {
			
			paint.setTypeface(getPiekos());
			paint.setColor(Color.WHITE);
			
			// The in-game and shrunken canvases are drawn against the top-right corner; the full
			// menu canvas is centred on screen.
			if (tutorial_canvas == R.drawable.tutorial_canvas 
					|| tutorial_canvas == R.drawable.tutorial_canvas_shrunkformenu) {
				
				Bitmap bm = getAssetLoader().get(tutorial_canvas);
				
				if (bm == null) {
					return true;
				} else {
					canvas.drawBitmap(bm,screen_width-bm.getWidth(),0,paint);
				}
				
			} else {
				
				Bitmap bm = getAssetLoader().get(tutorial_canvas);
				
				if (bm == null) {
					return true;
				} else {
					canvas.drawBitmap(bm,(screen_width-bm.getWidth())/2.0f,
							(screen_height-bm.getHeight())/2.0f,paint);
				}
				
			}
			
			if (tutorial_button != -1) {
				
				Bitmap bm = getAssetLoader().get(tutorial_button);

				// The cancel button is drawn first at its own position, then the canvas is shifted
				// left so the confirm button below lands beside it; the matching restore follows
				// the confirm draw.
				if (tutorial_cancel != -1) {

					Bitmap cancel = getAssetLoader().get(tutorial_cancel);
					if (cancel != null) {

						if (dialog_cancel_pressed) {
							paint.setColorFilter(Params.filter_dark);
						}

						canvas.drawBitmap(cancel,
								(0.94921875f+(screen_width/screen_height-1.7777778f)/2.0f)
								*screen_height,
								0.62890625f*screen_height,paint);

						if (dialog_cancel_pressed) {
							paint.setColorFilter(null);
						}

					}
					
					//shift the confirm button left to make room for the cancel button
					canvas.save();
					canvas.translate(-0.1953125f*screen_height,0);
					
				}

				if (bm != null) {

					// The dark filter is applied only for this draw and removed right after,
					// because the same paint is used for everything else in the dialog.
					if (dialog_button_pressed) {
						paint.setColorFilter(Params.filter_dark);
					}
					
					if (tutorial_canvas == R.drawable.tutorial_canvas) {
						canvas.drawBitmap(bm,
								(1.0377604f+(screen_width/screen_height-1.7777778f))*screen_height,
								0.25f*screen_height,paint);
					} else {
						canvas.drawBitmap(bm,
								(0.75390625f+(screen_width/screen_height-1.7777778f)/2.0f)*screen_height,
								0.62890625f*screen_height,paint);
					}
					
					if (dialog_button_pressed) {
						paint.setColorFilter(null);
					}
				}

				if (tutorial_cancel != -1) {
					canvas.restore();
				}

			}
			
			// dialog_text_size comes from the last fitTextToBox call, so the text is drawn at the
			// size that fit the box.
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(dialog_text_size);
			
			//draw the image we're looking at
			if (tutorial_image != -1) {
				Bitmap bm = getAssetLoader().get(tutorial_image);
				if (bm != null) {
					canvas.drawBitmap(bm,screen_width-bm.getWidth(),0,paint);
				}
			}
			
			//centre the text vertically when the last line is empty
			if (dialog_lines[dialog_lines.length-1].length() == 0) {
				// An empty last line means the text fit in fewer lines than were allotted;
				// shifting down half a text size moves the block toward the centre, and the
				// matching restore follows the loop.
				canvas.save();
				canvas.translate(0, paint.getTextSize()/2);
			}
			
			
			// Each line's baseline is its top offset plus text size times (i + 0.61); x is the
			// centre of the text box because the alignment is CENTER.
			for (int i = 0; i < dialog_lines.length; i++) {
				if (tutorial_canvas == R.drawable.tutorial_canvas) {
					
					if (tutorial_image == -1) {
						canvas.drawText(dialog_lines[i],(1.15625f+(screen_width/screen_height-1.7777778f))*screen_height,
								0.03125f*screen_height+paint.getTextSize()*(i+0.61f),paint);
					} else {
						canvas.drawText(dialog_lines[i],(0.96875f+(screen_width/screen_height-1.7777778f))*screen_height,
								0.03125f*screen_height+paint.getTextSize()*(i+0.61f),paint);
					}
				} else if (tutorial_canvas == R.drawable.tutorial_canvas_formenu) {
					
					canvas.drawText(dialog_lines[i],(0.8886719f+(screen_width/screen_height-1.7777778f)/2.0f)*screen_height,
							0.359375f*screen_height+paint.getTextSize()*(i+0.61f),paint);
					
				} else if (tutorial_canvas == R.drawable.tutorial_canvas_shrunkformenu) {
					// This position is offset from the 4:3 ratio, not from the 16:9 ratio the
					// other canvases use.
					canvas.drawText(dialog_lines[i],(0.78125f+(screen_width/screen_height-1.3333334f))*screen_height,
							0.03125f*screen_height+paint.getTextSize()*(i+0.61f),paint);
				}
					
			}
			
			if (dialog_lines[dialog_lines.length-1].length() == 0) {
				canvas.restore();
			}
			
			loaded = true;
		}
		
		return loaded;
	}
	
	/**
	 * Finds the fewest lines that fit the words within width, setting the text size to 70% of
	 * height divided by the line count, so each extra line makes the text smaller; it sets paint's
	 * text size and dialog_text_size as side effects.
	 */
	public String[] fitTextToBox(String text,float width,float height,Paint paint) {
		
		int num = 0;
		String[] words = text.split(" ");
		String[] lines;

		boolean overflow = false;
		
		//for every loop iteration add a new line
		do {
			overflow = false;
			num += 1;
			lines = new String[num];

			for (int i = 0; i < lines.length; i++) {
				lines[i] = "";
			}

			paint.setTextSize((height/num)*0.7f);

			//add words to the current line until it overflows
			int line = 0;
			// Words are appended greedily with a trailing space; a word that does not fit starts
			// the next line, and running out of lines or a single word wider than width marks
			// overflow and retries with one more line.
			for (int i = 0; i < words.length; i++) {				

				//measure the line with the new word added
				float new_width = paint.measureText(lines[line]+words[i]);

				//if its greater than width, its too big
				if (new_width < width) {
					//add the word
					lines[line] = lines[line] + words[i] + " ";
				} else {
					// Text with no spaces is one word, and an empty string fits on one empty line
					// at the first try.
					line++;
					//if theres no more line available then fail to get a height fit
					if (line < lines.length && paint.measureText(words[i]) < width) {
						lines[line] = (words[i] + " ");
					} else {
						overflow = true;
						break;
					}

				}


			}

		} while (overflow);
		
		dialog_text_size = paint.getTextSize();
		
		return lines;
	}
	
	/**
	 * Valid only while a level is running; stopLevel sets gameview to null.
	 */
	public Scene getScene() {
		return gameview.getScene();
	}
	
	public MenuMusic getSounds() {
		return sounds;
	}
	
	public boolean isMinimized() {
		return minimized;
	}
	
	/**
	 * Stops music, pauses asset loading and any running level, and detaches the current view by
	 * swapping in the layout; onResume puts focus back.
	 */
	public void onPause() {
		sounds.stopMusic();
		minimized = true;
		assetloader.pause();
		// The interrupt wakes the loader thread; resumeApp starts a new one only if this one has
		// ended.
		assetthread.interrupt();

		if (inlevel) {
			game.pause();
			((GameplayView) focus).getScene().pauseLoad();
		}
		
		setContentView(R.layout.activity_main);

		// Marks a pending resume for the polling thread; infg false holds it off until onResume.
		app_live = true;
		infg = false;

		super.onPause();
	}
	
	/**
	 * Reapplies the saved language with the same mapping as onSplashTwoComplete, reattaches focus
	 * and resumes level loading; music and the asset thread restart later from the polling thread.
	 */
	public void onResume() {
		infg = true;
		super.onResume();
		
		int languageset = shared_pref.getInt("language", 0);
		
		//apply the saved language
		Locale locale = null;
		
		if(languageset > 0) {
			
			languageset -= 1;
			
			if(languageset == 1) {
				locale = new Locale("xh");
			} else if(languageset == 2) {
				locale = new Locale("xk");
			} else if(languageset == 3) {
				locale = new Locale("xt");
			} else if(languageset == 4) {
				locale = new Locale("xe");
			} else {
				locale = new Locale("en");
			}
			
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config, 
					getBaseContext().getResources().getDisplayMetrics());
			
			 
		}
	   
		// focus is null if the activity pauses right after removeAll and before a new view is set.
		setContentView(focus);
		RGAManager.initilize(this);
		
		if (focus != null) {
			focus.invalidate();
		}
		
		if (inlevel) {
			((GameplayView) focus).getScene().resumeLoad();
		}
		
	}
	
	public void onBackPressed() {
		if (focus != null) {
			// The view decides whether back means quit; only then are assets freed, music stopped
			// and the activity finished.
			if (focus.onBack()) {
				assetloader.destroy();
				sounds.stopMusic();
				
				setContentView(R.layout.activity_main);
				System.gc();
				finish();
			}
		}
	}
	
	public Paint getPaint() {
		return paint;
	}
	
	/**
	 * Every open method first destroys the current view through removeAll, then builds and shows
	 * the new one.
	 */
	public void openMenu() {
		removeAll();
		
		getSounds().playMusic(R.raw.opening_menus);
		// The first menu gets false and every later menu gets true, because the flag is set only
		// after the view is built.
		focus = new MenuView(this,menu_shown);
		menu_shown = true;

		setContentView(focus);
		
		// Placements are shown on these screens only after tutorial_28 is done, so the first-run
		// tutorials are not interrupted; the missions screen has no such check.
		if (shared_pref.getBoolean("tutorial_28",false)) {
			startPlayhaven("main_menu");
		}
	}
	
	public void openOptions() {
		removeAll();
		
		focus = new OptionsView(this);
		setContentView(focus);
	}

	public void openMissions() {
		removeAll();
		
		focus = new MissionView(this);
		setContentView(focus);
		
		startPlayhaven("missions");
	}
	
	public void openShop(int[] over_data) {
		removeAll();
		
		focus = new PlumberView(this,over_data);
		setContentView(focus);
		
		if (shared_pref.getBoolean("tutorial_28",false)) {
			startPlayhaven("plumber_hq");
		}
	}
	
	public void openCrystals(int[] over_data) {
		removeAll();
		
		focus = new CrystalView(this,over_data);
		setContentView(focus);
		
		if (shared_pref.getBoolean("tutorial_28",false)) {
			startPlayhaven("crystals");
		}
	}
	
	public void openOmnitrixStation(int[] over_data) {
		removeAll();
		
		focus = new OmnitrixView(this,over_data);
		setContentView(focus);
		
		if (shared_pref.getBoolean("tutorial_28",false)) {
			startPlayhaven("omnitrix_station");
		}

	}

	public void openGadgetCentral(int[] over_data) {
		removeAll();
		
		focus = new GadgetView(this,over_data);
		setContentView(focus);
		
		if (shared_pref.getBoolean("tutorial_28",false)) {
			startPlayhaven("gaget_central");
		}

	}
	
	
	public void openSelectScreen() {
		removeAll();
		
		focus = new SelectView(this);
		setContentView(focus);
		
		if (shared_pref.getBoolean("tutorial_28",false)) {
			startPlayhaven("select_starting_location_screen");
		}
	}
	
	public void openMissionComplete(int distance,int coins, int crystals,int active_hero, 
			int background_type) {

		//if its not the crate view then its inside the main game, which means we 
		//should stop the gameplay units
		if(focus.getClass() != CrateView.class) {
			// Gameplay is stopped only when this is called from the level; coming from the crate
			// view the level was already stopped by openCrateView.
			stopLevel();
			getSounds().playMusic(R.raw.continue_and_gameover);
		}
		
 		removeAll();
		
		focus = new MissionCompleteView(this,distance,coins,crystals,active_hero,background_type);
		setContentView(focus);
	}
	
	/**
	 * Game over can also be reached from the crate, shop and mission complete views, whose levels
	 * are already stopped, so stopLevel runs only for the other views.
	 */
	public void openGameOver(int distance,int coins,int crystals,int hero,int background_type) {

		//only stop the level when coming straight from gameplay
		if (focus.getClass() != CrateView.class && focus.getClass() != PlumberView.class
				&& focus.getClass() != MissionCompleteView.class) {
			stopLevel();
			getSounds().playMusic(R.raw.continue_and_gameover);
		}
		
		removeAll();
		
		focus = new OverView(this,distance,coins,crystals,hero,background_type);
		setContentView(focus);
		
		if (shared_pref.getBoolean("tutorial_28",false)) {
			startPlayhaven("results_screen");
		}
	}
	
	public void openCrateView(int distance, int coins, int crystals, int active_hero) {
		// The background is read before stopLevel, because stopLevel sets game to null.
		int background_type = game.getBackgroundType();
		
		stopLevel();
		removeAll();
		
		focus = new CrateView(this,distance,coins,crystals,active_hero,background_type);
		setContentView(focus);
		getSounds().playMusic(R.raw.continue_and_gameover);
	}
	
	public void restartLevel() {
		
		// Non-endless games add 5 to the background type; startLevel maps anything above 10 to 6.
		final int background = game.isEndless() ? game.getBackgroundType() : game.getBackgroundType() + 5;
		stopLevel();
		// startLevel runs about one millisecond later through a Handler on the main looper, after
		// the current call has returned and the old level is torn down.
		getSounds().playMusic(R.raw.opening_menus);
		
		//start the level again on the next handler pass
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				startLevel(background);
			}
		},1);
		
	}
	
	//called when a new region is being progressed to
	public GameModel progressToWorld(int new_background,int distance,float omnitrix_charge,
			int active_hero,float speed,float target_speed,long time,int lives,int coins,
			int[] hero_distances,int hero_change_dist,float continue_cost, 
			boolean magnet,boolean duplicator,boolean hoverboard,boolean prototruk, 
			int jump_count,int fourarms_bash_count,
			int obstacle_collide_count,int no_collide_dist,int max_no_collide_dist,
			int bloxx_ledge_count,boolean prototruk_used,boolean hoverboard_used,
			int heatblast_destroy_count,int crashhopper_destroy_count) {
		
		game = new GameModel(this,0,new_background,
				distance,omnitrix_charge,active_hero,speed,target_speed,time,
				lives,coins,hero_distances,hero_change_dist,continue_cost,
				magnet,duplicator,hoverboard,prototruk,jump_count,
				fourarms_bash_count,
				obstacle_collide_count,no_collide_dist,max_no_collide_dist,bloxx_ledge_count,
				prototruk_used,hoverboard_used,heatblast_destroy_count,crashhopper_destroy_count);
		
		return game;
	}
	
	/**
	 * Builds a fresh GameModel with zeroed progress and shows it in a new GameplayView; the menu
	 * bitmaps are swapped for the loading screen bitmaps first.
	 */
	public void startLevel(int background) {
		
		//fall back to background 6 for out of range values
		if (background > 10) {
			// Values above 10 fall back to 6; values at or below 10 pass through unchanged.
			background = 6;
		}
		
		// Same first-run reset as in onCreate, without clearing max_world, and it also sends an
		// FTUE analytics event.
		if(!getSharedPref().getBoolean("tutorial_5",false)) {
			for (int t = 1; t <= 16; t++) {
				getPrefEditor().putBoolean("tutorial_"+t, false);
			}
			getPrefEditor().commit();
			
			RGAManager.sendEvent(new RGAEvent("FTUE", "NewMission"));
		}
		
		removeAll();
		
		getAssetLoader().unload(R.drawable.opening_background);
		getAssetLoader().unload(R.drawable.opening_toppattern);
		getAssetLoader().unload(R.drawable.opening_bubbles);
		
		System.gc();
		
		getAssetLoader().load(R.drawable.loadingimage_empty,1);
		getAssetLoader().load(R.drawable.loadingimage_full,1);
		getAssetLoader().load(R.drawable.missionscreen_missiontab,1);
		getAssetLoader().load(R.drawable.missionscreen_tab_crystals,1);
		
		// The background value is passed twice, and the zeros, null array and 1 stand for starting
		// distance, lives, coins and the other carried state that progressToWorld passes between
		// regions.
		game = new GameModel(this,background,background,
				0,0,0,0,0,0,0,0,null,0,1,
				false,false,false,false,0,0,0,0,0,0,false,false,0,0);
		
		gameview = new GameplayView(this,game);
		setContentView(gameview);

		// focus and gameview point to the same view here, so removeAll and stopLevel both reach
		// it.
		inlevel = true;
		focus = gameview;
		
		Log.d("dtw","starting level");
		
		if (shared_pref.getBoolean("tutorial_28",false)) {
			startPlayhaven("loading_screen");
		}
	}
	
	/**
	 * Must be called while a level exists: it destroys the view, drops the model and reloads the
	 * three menu bitmaps that startLevel unloaded.
	 */
	public void stopLevel() {
		Log.d("dtw","stopping level");
		inlevel = false;

		gameview.destroy();
		gameview = null;
		game = null;
		
		System.gc();
		
		getAssetLoader().load(R.drawable.opening_bubbles,1);
		getAssetLoader().load(R.drawable.opening_background,1);
			
		getAssetLoader().load(R.drawable.opening_toppattern,1);
		
	}

	/**
	 * Builds the string from the right in groups of three, padding each earlier group to three
	 * digits before adding the next comma; inputs under 1000 come back as their plain digits.
	 */
	public String formatWithCommas(int number) {
		String res = "" + (number % 1000);
		number = number / 1000;

		while (number > 0) {

			// The length before each new comma is the lead group plus 4 per finished ",ddd", so
			// length mod 4 gives the lead group's width; for 1005000: "0" pads to "000", then
			// "5,000" pads to "005,000", giving "1,005,000".
			if (res.length() % 4 == 1) {
				res = "00"+res;
			} else if (res.length() % 4 == 2) {
				res = "0"+res;
			}

			res = (number % 1000) + "," + res;
			number = number / 1000;
		}

		return res;
	}
	
	/**
	 * Destroying before dropping the reference lets the view free its resources before the next
	 * view is built.
	 */
	public void removeAll() {
		
		if (focus != null) {
			focus.destroy();
			focus = null;
		}
		
		System.gc();
	}
	
	public AssetLoader getAssetLoader() {
		return assetloader;
	}
	
	/**
	 * Created in onCreate and unregistered in onDestroy, which ignores the exception if it was
	 * never registered.
	 */
	public BroadcastReceiver pokkt;
	
    /**
     * Handles "pokkt_receiver" broadcasts carrying coin_status, coins and message extras; any
     * exception, including a non-numeric coins value, is ignored.
     */
    public class PokktReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	try {
        		Log.d("broadcast","rec");
        		
        		if(intent.getExtras() != null) {
        			Log.d("broadcast","rec-nonull");
        			
        			if (intent.getAction().equals("pokkt_receiver")) {
        				Log.d("broadcast","rec-pokkt");
        				
                    	//close any open tutorial dialog during gameplay
        				if (focus.getClass() == GameplayView.class) {
        					// An open gameplay tutorial is closed first, which also restarts the
        					// game it paused.
        					unloadDialog();
                        }

                        Bundle b = intent.getExtras();
                        String coin_status = b.getString("coin_status");
                        String coins = b.getString("coins");
                        String message = b.getString("message");
                        
                        // Only status "1" credits; the coin amount is added to the stored crystal
                        // total and committed immediately.
                        if(coin_status.equals("1")) {
                        	//credit the awarded coins as crystals
                        	getPrefEditor().putInt("crystals", 
                        			getSharedPref().getInt("crystals", 0) + Integer.parseInt(coins));
                			getPrefEditor().commit();
                        }

                        // Removing the sticky broadcast stops the same award from being delivered
                        // again.
                        removeStickyBroadcast(intent);
        			}
        			
        		}
        		
        	} catch (Exception e) {}
		}
    }
    
    
}
