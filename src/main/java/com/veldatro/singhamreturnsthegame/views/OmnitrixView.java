/*
 * Runs the character upgrade station of the shop for six characters. Each character's upgrade
 * level is kept in shared preferences under "upgrade_<index>": 4 means fully upgraded, 0 means
 * locked, and the first two characters count as level 1 when nothing is stored. setItem switches
 * the selected character. renderBox draws that character's portrait, price, progress bar and
 * description, while isAvailable and purchase check and spend the "coins" balance. Portrait
 * bitmaps are loaded per selection: current_item and last_item each hold one outstanding load, and
 * destroy releases both.
 */
package com.veldatro.singhamreturnsthegame.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.veldatro.plugins.rga.RGAEvent;
import com.veldatro.plugins.rga.RGAManager;
import com.veldatro.singhamreturnsthegame.R;
import com.veldatro.singhamreturnsthegame.activities.MainActivity;
import com.veldatro.singhamreturnsthegame.parameters.Params;

public class OmnitrixView extends ShopView {

	/**
	 * The six character arrays are parallel, indexed by character position 0 to 5 in the same
	 * order, and current_item indexes them.
	 */
	public static final int[] IMAGES = {R.drawable.storemenu_charselectbutton_ben10,
		R.drawable.storemenu_charselectbutton_fourarms,
		R.drawable.storemenu_charselectbutton_crashhopper,
		R.drawable.storemenu_charselectbutton_stinkfly,
		R.drawable.storemenu_charselectbutton_heatblast,
		R.drawable.storemenu_charselectbutton_bloxx};

	public static final int[] HEADS = {R.drawable.storemenu_standalone_ben10,
		R.drawable.storemenu_standalone_fourarms,
		R.drawable.storemenu_standalone_crashhopper,
		R.drawable.storemenu_standalone_stinkfly,
		R.drawable.storemenu_standalone_heatblast,
		R.drawable.storemenu_standalone_bloxx};

	/**
	 * The first two entries use the generic unlock text, matching the two characters that start
	 * unlocked.
	 */
	public static final int[] UNLOCK = {R.string.unlock,
		R.string.unlock,
		R.string.unlock_crashhopper,
		R.string.unlock_stinkfly,
		R.string.unlock_heatblast,
		R.string.unlock_bloxx};

	public static final int[] UPGRADE_1 = {
		R.string.upgrade_benten_lives_1,R.string.upgrade_fourarms_1,
		R.string.upgrade_crashhopper_1,R.string.upgrade_stinkfly_1,
		R.string.upgrade_heatblast_1,R.string.upgrade_bloxx_1};

	public static final int[] UPGRADE_2 = {
		R.string.upgrade_benten_lives_2,R.string.upgrade_fourarms_2,
		R.string.upgrade_crashhopper_2,R.string.upgrade_stinkfly_2,
		R.string.upgrade_heatblast_2,R.string.upgrade_bloxx_2};

	public static final int[] BENTEN_UPGRADE_1 = {
		R.string.upgrade_benten_in_game_item_1,R.string.upgrade_benten_in_game_item_1,R.string.upgrade_benten_in_game_item_1,
		R.string.upgrade_benten_omnitrix_1,R.string.upgrade_benten_omnitrix_1,R.string.upgrade_benten_omnitrix_1,
		R.string.upgrade_benten_lives_1,R.string.upgrade_benten_lives_1,R.string.upgrade_benten_lives_1};

	public static final int[] BENTEN_UPGRADE_2 = {
		R.string.upgrade_benten_in_game_item_2,R.string.upgrade_benten_in_game_item_2,R.string.upgrade_benten_in_game_item_2,
		R.string.upgrade_benten_omnitrix_2,R.string.upgrade_benten_omnitrix_2,R.string.upgrade_benten_omnitrix_2,
		R.string.upgrade_benten_lives_2,R.string.upgrade_benten_lives_2,R.string.upgrade_benten_lives_2};

	/**
	 * Fill fraction of the three-slot upgrade bar, indexed by level minus one: level 1 shows an
	 * empty bar, level 2 fills 59/168 of its width, level 3 fills 109/168, and level 4 fills it
	 * all.
	 */
	private static float[] BARPROG_3 = {0, 59/168f, 109/168f, 1};
	
	/**
	 * Selected character, whose portrait loadItem loads and unloadItem releases.
	 */
	private int current_item = -1;
	/**
	 * Character whose portrait is on screen; it lags current_item until the new portrait's bitmap
	 * is available.
	 */
	private int last_item = 0;

	public OmnitrixView(MainActivity context, int[] over_data) {
		super(context, over_data);
		// Selects character 0 first, so current_item is valid before anything indexes the arrays
		// with it.
		loadItem(0);
		
		context.getAssetLoader().load(R.drawable.storemenu_coinicon, 1);
		
		context.getAssetLoader().load(R.drawable.storemenu_upgradebar_9slots_full, 1);
		context.getAssetLoader().load(R.drawable.storemenu_upgradebar_9slots, 1);
		
		context.getAssetLoader().load(R.drawable.storemenu_upgradebar_3slots_full, 1);
		context.getAssetLoader().load(R.drawable.storemenu_upgradebar_3slots, 1);
		
		// last_item is also 0 here, so portrait 0 gets two loads, one per tracking field; destroy
		// releases one and unloadItem the other.
		context.getAssetLoader().load(HEADS[last_item], 1);
	}
	
	@Override
	public void destroy () {
		super.destroy();
		
		activity.getAssetLoader().unload(R.drawable.storemenu_coinicon);
		
		activity.getAssetLoader().unload(HEADS[last_item]);
		
		activity.getAssetLoader().unload(R.drawable.storemenu_upgradebar_9slots_full);
		activity.getAssetLoader().unload(R.drawable.storemenu_upgradebar_9slots);
		
		activity.getAssetLoader().unload(R.drawable.storemenu_upgradebar_3slots_full);
		activity.getAssetLoader().unload(R.drawable.storemenu_upgradebar_3slots);
		
		unloadItem();
	}
	
	@Override
	protected String getScreenTitle () {
		return activity.getString(R.string.omnitrix_station_1) + " " + activity.getString(R.string.omnitrix_station_2);
	}

	@Override
	protected int getItem(int position) {
		return IMAGES[position];
	}

	@Override
	protected String getItemText(int position) {
		return null;
	}

	@Override
	protected String getButtonText() {
		// Characters 0 and 1, or any character with a stored level above 0, are already owned, so
		// the action is an upgrade.
		if (current_item < 2 || activity.getSharedPref().getInt("upgrade_" + current_item, 0) > 0)
			return activity.getString(R.string.upgrade);
		else
			return activity.getString(R.string.unlock);
	}

	@Override
	protected void renderBox(Canvas canvas, Paint paint, float height) {
		
		int position = current_item;
		
		int uplvl;
		
		String str1, str2 = null, str3 = null;
		boolean full = false;
		
		Bitmap up_empty = activity.getAssetLoader().get(R.drawable.storemenu_upgradebar_3slots);
		Bitmap up_full = activity.getAssetLoader().get(R.drawable.storemenu_upgradebar_3slots_full);
		
		uplvl = activity.getSharedPref().getInt("upgrade_" + position, 0);
	
		// For the first two characters the read is repeated with default 1, since they start
		// unlocked; a stored value still wins.
		if (position == 0 || position == 1) // the first two characters start unlocked at level 1
			uplvl = activity.getSharedPref().getInt("upgrade_" + position, 1);
		
		// Three cases. Level 4 shows only the fully upgraded message with no price. Level 0 shows
		// the unlock text and the unlock price at index 0. Levels 1 to 3 fill the "XXX"
		// placeholder in both description lines with that level's value and show the next price.
		if (uplvl == 4) {
			full = true;
			str1 = activity.getString(R.string.fully_upgraded);
			str2 = " ";
		} else if (uplvl == 0) {
			str1 = activity.getString(UNLOCK[position]);
			str2 = " ";
			str3 = activity.formatWithCommas(Params.UPGRADE_PRICES[position][uplvl]);
		} else {
			str1 = activity.getString(UPGRADE_1[position]).replace("XXX", activity.formatWithCommas(Params.UPGRADE_VALUE[position][uplvl]));
			str2 = activity.getString(UPGRADE_2[position]).replace("XXX", activity.formatWithCommas(Params.UPGRADE_VALUE[position][uplvl]));
			str3 = activity.formatWithCommas(Params.UPGRADE_PRICES[position][uplvl]);
		}
		
		Bitmap coinbmp = activity.getAssetLoader().get(R.drawable.storemenu_coinicon);
		
		Bitmap head = activity.getAssetLoader().get(HEADS[current_item]);
		
		// While the new portrait is not available, the previous one stays on screen. Once it is,
		// the old portrait's load is released and last_item moves to the current character with a
		// fresh load, which destroy later releases.
		if (head == null) {
			head = activity.getAssetLoader().get(HEADS[last_item]);
		} else {
			activity.getAssetLoader().unload(HEADS[last_item]);
			last_item = current_item;
			activity.getAssetLoader().load(HEADS[last_item], 1);
		}
		
		paint.setTypeface(activity.getPiekos());
		paint.setTextAlign(Paint.Align.RIGHT);
		
		if (head != null)
			canvas.drawBitmap(head, -286f/512f*height, -808f/1536f*height, paint);
		
		
		// No price is drawn at level 4, where str3 stays null.
		if (!full && coinbmp != null) {
			canvas.drawBitmap(coinbmp, 0.4f * coinbmp.getWidth(), -319f/1536f*height, paint);
			
			paint.setTextSize(0.7f * 140f/1536f*height);
			// Shrinks the price only when it would be wider than 400/1536 of the height; e.g. at
			// height 1536 the start size is 98, and a 500-pixel measure scales it by 400/500 to
			// 78.4.
			paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(str3), 400f/1536f*height)/paint.measureText(str3));
			// Offsetting the baseline by 0.28 of the text size roughly centres the digits
			// vertically on the given y.
			canvas.drawText(str3, 0.3f * coinbmp.getWidth(), -229f/1536f*height + paint.getTextSize() * 0.28f, paint);
		}
		
		// Turns the level into a BARPROG_3 index.
		uplvl--;
		
		if (up_empty != null && up_full != null) {
			
			canvas.save();
			
			canvas.translate(0, -742f/1536f*height);
			
			canvas.drawBitmap(up_empty, -up_empty.getWidth() / 2, 0, paint);
			
			// Copies only the left part of the full bar, drawn from the same origin as the empty
			// bar, so the filled width matches the fraction.
			canvas.drawBitmap(
					up_full, 
					new Rect(0, 0, (int)(up_full.getWidth() * BARPROG_3[uplvl]), up_full.getHeight()), 
					new RectF(-up_full.getWidth() / 2, 0, -up_full.getWidth() / 2 + up_full.getWidth() * BARPROG_3[uplvl], up_full.getHeight()), 
					paint);
			
			canvas.restore();
		}
		
		paint.setTypeface(activity.getEarthman());
		paint.setTextAlign(Paint.Align.CENTER);
		
		canvas.save();
		
		canvas.translate(0, -168f / 512f * height);
		
		paint.setTextSize(0.7f * 160f/1536f*height);
		// The two description lines are scaled in turn, so they end at one shared size at which
		// each fits within 1200/1536 of the height.
		paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(str1), 1200f/1536f*height)/paint.measureText(str1));
		paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(str2), 1200f/1536f*height)/paint.measureText(str2));
		// str2 is drawn below with this same final size.
		canvas.drawText(str1, 0, paint.getTextSize() * 0.28f, paint);
		
		canvas.restore();
		
		canvas.save();
		
		canvas.translate(0, -394f/1536f*height);
		
		canvas.drawText(str2, 0, paint.getTextSize() * 0.28f, paint);
		
		canvas.restore();
		
	}

	@Override
	protected boolean isAvailable() {
		
		int position = current_item;
		
		int uplvl;
		
		if (position == 0 || position == 1)
			uplvl = activity.getSharedPref().getInt("upgrade_" + position, 1);
		else
			uplvl = activity.getSharedPref().getInt("upgrade_" + position, 0);
		
		// Available only below level 4 and when the coin balance covers the price at the current
		// level; the first two characters again default to level 1.
		return (uplvl != 4 && activity.getSharedPref().getInt("coins", 0) >= Params.UPGRADE_PRICES[position][uplvl]);
		
	}

	@Override
	protected boolean purchase() {
		
		int position = current_item;
		
		int uplvl;
		
		if (position == 0 || position == 1)
			uplvl = activity.getSharedPref().getInt("upgrade_" + position, 1);
		else
			uplvl = activity.getSharedPref().getInt("upgrade_" + position, 0);

		// Fully upgraded characters cannot be bought, so the price table is not indexed at level 4
		// here.
		if (uplvl == 4) return false;
		
		if (activity.getSharedPref().getInt("coins", 0) < Params.UPGRADE_PRICES[position][uplvl]) {
			// Sizes the not-enough-coins dialog from the base height divided by the bitmap sample
			// size, with the width following this view's aspect ratio.
			float height = Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize;
			activity.loadDialog(37, height * getWidth() / getHeight(), height, activity.getPaint());
			return false;
		}
		
		// The coin deduction and the new level go through the editor and are committed together
		// before the event is sent.
		activity.getPrefEditor().putInt("coins", activity.getSharedPref().getInt("coins", 0) - Params.UPGRADE_PRICES[position][uplvl]);
		activity.getPrefEditor().putInt("upgrade_" + position, uplvl + 1);
		activity.getPrefEditor().commit();
		String upstr = "";
        // Builds the character's name for the analytics event label.
        if (position == 0) upstr += "Ben";
        else if (position == 1) upstr += "Fourarms";
        else if (position == 5) upstr += "Bloxx";
        else if (position == 2) upstr += "Crashhopper";
        else if (position == 3) upstr += "Stinkfly";
        else if (position == 4) upstr += "Heatblast";
        // The event carries the level before this purchase, its price, and the balance read after
        // the commit, i.e. the coins left.
        RGAManager.sendEvent(new RGAEvent("Omnitrix_Station", upstr + ";" + uplvl, "1", Params.UPGRADE_PRICES[position][uplvl] + "", activity.getSharedPref().getInt("coins", 0) + "", ""));
		
		return true;
	}

	@Override
	protected void setItem(int position) {
		// The old portrait must be released while current_item still points to it, since loadItem
		// overwrites current_item.
		unloadItem();
		loadItem(position);
	}
	
	private void unloadItem () {
		activity.getAssetLoader().unload(HEADS[current_item]);
	}
	
	private void loadItem (int position) {
		current_item = position;
		activity.getAssetLoader().load(HEADS[current_item], 1);
	}

	@Override
	protected int getFocus() {
		return current_item;
	}

}
