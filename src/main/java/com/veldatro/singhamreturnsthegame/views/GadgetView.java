/*
 * Lets crystals buy consumable items, each kept as a count under gadgets_<slot> in shared
 * preferences. renderBox draws the focused slot's icon and crystal price, and isAvailable compares
 * the crystal balance with that price. purchase either shows a dialog or takes the price from the
 * crystals and adds one to the slot's count. getCount is the shared reader of those counts and
 * supplies the default for a slot never bought.
 */
package com.veldatro.singhamreturnsthegame.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.veldatro.singhamreturnsthegame.R;
import com.veldatro.singhamreturnsthegame.activities.MainActivity;
import com.veldatro.singhamreturnsthegame.parameters.Params;

public class GadgetView extends ShopView {

	/**
	 * Indexed by slot, which is also the index of gadgets_i and GADGET_PRICE. Only the continues
	 * (1) and the two gadgets the run lets the player start (2, 3) are sold; the other slots are
	 * empty.
	 */
	public static final int[] IMAGES = {-1,
		R.drawable.continue_screen_revive,
		R.drawable.gameplay_gadgetselect_prototruk,
		R.drawable.gameplay_gadgetselect_hoverboard,
		-1,
		-1};

	/**
	 * Tutorial 28 buys item 2, so it is selected from the start.
	 */
	private int current_item = 2;

	public GadgetView(MainActivity context, int[] over_data) {
		super(context, over_data);
	}

	@Override
	protected String getScreenTitle () {
		return activity.getString(R.string.gadget_central_1) + " " + activity.getString(R.string.gadget_central_2);
	}

	@Override
	protected int getItem(int position) {
		return IMAGES[position];
	}

	@Override
	protected String getItemText(int position) {
		return "x" + getCount(activity, position);
	}

	@Override
	protected String getButtonText() {
		return activity.getString(R.string.buy);
	}

	@Override
	protected void renderBox(Canvas canvas, Paint paint, float height) {
		
		// The item's own bitmap, held by its AnimatedElement, is shown large in the box.
		Bitmap gadget = activity.getAssetLoader().get(IMAGES[current_item]);
		Bitmap crystalbmp = activity.getAssetLoader().get(R.drawable.storemenu_crystalsicon);
		
		// The icon is drawn only when the loader returns a bitmap for the slot's id.
		if (gadget != null)
			canvas.drawBitmap(gadget, -gadget.getWidth() / 2, -600f/1536f*height - gadget.getHeight() / 2, paint);
		
		// The price row is drawn as OmnitrixView draws its price, with the crystal icon.
		if (crystalbmp != null) {
			String str = activity.formatWithCommas(Params.GADGET_PRICE[current_item]);
			
			paint.setTypeface(activity.getPiekos());
			paint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawBitmap(crystalbmp, 0.4f * crystalbmp.getWidth(), -319f/1536f*height, paint);
			
			paint.setTextSize(0.7f * 140f/1536f*height);
			// The price text is capped at 400/1536 of height. Text measuring 500 against a 400 cap
			// is drawn at 0.8 of the base size, and shorter prices keep the base size.
			paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(str), 400f/1536f*height)/paint.measureText(str));
			canvas.drawText(str, 0.3f * crystalbmp.getWidth(), -229f/1536f*height + paint.getTextSize() * 0.28f, paint);
		}
	}

	@Override
	protected boolean isAvailable() {
		// A balance equal to the price is enough.
		return activity.getSharedPref().getInt("crystals", 0) >= Params.GADGET_PRICE[current_item];
	}

	@Override
	protected boolean purchase() {
		
		if (!isAvailable()) {
			// Same sizing as CrystalView's dialogs: the height is BASE_HEIGHT over inSampleSize
			// and the width is scaled by the view's aspect.
			float height = Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize;
			activity.loadDialog(38, (float)(height * getWidth()) / (float)getHeight(), height, activity.getPaint());
			return false;
		}
		
		activity.getPrefEditor().putInt("crystals", activity.getSharedPref().getInt("crystals", 0) - Params.GADGET_PRICE[current_item]);
		// Counts up from getCount, so the first continue bought turns the default 1 into 2.
		activity.getPrefEditor().putInt("gadgets_" + current_item, getCount(activity, current_item) + 1);
		activity.getPrefEditor().commit();
		
		return true;
	}
	
	// gadgets_1 holds the continues, of which the player has one before buying any, as GameModel
	// reads it. CrateView counts its prize from here too.
	static int getCount (MainActivity activity, int position) {
		// A slot other than 1 with no stored key reads 0, which getItemText shows as "x0".
		return activity.getSharedPref().getInt("gadgets_" + position, position == 1 ? 1 : 0);
	}

	@Override
	protected void setItem(int position) {
		current_item = position;
	}

	@Override
	protected int getFocus() {
		return current_item;
	}

}
