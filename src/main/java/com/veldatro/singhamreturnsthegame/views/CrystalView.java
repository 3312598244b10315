/*
 * Sells six crystal-screen packs on a ShopView page. renderBox draws the focused slot's icon,
 * amount and price, isAvailable decides whether Buy may go ahead, and purchase carries it out.
 * Trades move crystals into coins in shared preferences on the spot, while store packs go to
 * MainActivity.buyCrystals and report back later through onPurchaseSuccess or onPurchaseCancelled.
 * setItem stores the slot that all of these read.
 */
package com.veldatro.singhamreturnsthegame.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.veldatro.singhamreturnsthegame.R;
import com.veldatro.singhamreturnsthegame.activities.MainActivity;
import com.veldatro.singhamreturnsthegame.parameters.Params;

public class CrystalView extends ShopView {

	/**
	 * Slot i holds pack type i of CRYSTAL_SCREEN_QUANTITIES. Slots 2 and 3 trade crystals for
	 * coins at once; slots 4, 5, 0 and 1 are the store packs crystals_1 to crystals_4, bought
	 * through MainActivity.buyCrystals.
	 */
	public static final int[] IMAGES = {R.drawable.storemenu_crystalsicon,
		R.drawable.storemenu_crystalsicon,
		R.drawable.storemenu_coinicon,
		R.drawable.storemenu_coinicon,
		R.drawable.storemenu_crystalsicon,
		R.drawable.storemenu_crystalsicon};

	/**
	 * Focused slot, 0 to 5, used as the index into IMAGES and every Params array this page reads.
	 */
	private int current_item = 0;

	public CrystalView(MainActivity context, int[] over_data) {
		super(context, over_data);
	}

	// Called by the billing thread once a pack is consumed and credited, so the dialog is loaded
	// on the UI thread.
	public void onPurchaseSuccess() {
		// View.post queues the dialog on the UI thread, so even a caller already on it sees the
		// dialog on a later pass.
		post(new Runnable() {
			@Override
			public void run() {
				showDialog(42);
			}
		});
	}

	/**
	 * Unlike onPurchaseSuccess, this loads the dialog on the calling thread.
	 */
	public void onPurchaseCancelled() {
		showDialog(41);
	}

	private void showDialog (int index) {
		// The dialog height is BASE_HEIGHT over inSampleSize, and the width follows the view's
		// aspect. A 1920x1080 view passes a width about 1.78 times that height.
		float height = Params.BASE_HEIGHT / MainActivity.bfo.inSampleSize;
		activity.loadDialog(index, (float)(height * getWidth()) / (float)getHeight(), height, activity.getPaint());
	}
	
	private boolean isTrade (int position) {
		return position == 2 || position == 3;
	}

	@Override
	protected String getScreenTitle () {
		return activity.getString(R.string.crystals_1) + " " + activity.getString(R.string.crystals_2);
	}

	@Override
	protected int getItem(int position) {
		return IMAGES[position];
	}

	@Override
	protected String getItemText(int position) {
		return activity.formatWithCommas(Params.CRYSTAL_SCREEN_QUANTITIES[position]);
	}

	@Override
	protected String getButtonText() {
		return activity.getString(R.string.buy);
	}

	@Override
	protected void renderBox(Canvas canvas, Paint paint, float height) {
		
		Bitmap icon = activity.getAssetLoader().get(IMAGES[current_item]);
		Bitmap crystalbmp = activity.getAssetLoader().get(R.drawable.storemenu_crystalsicon);
		
		String str1 = activity.formatWithCommas(Params.CRYSTAL_SCREEN_QUANTITIES[current_item]);
		
		if (icon != null)
			canvas.drawBitmap(icon, -icon.getWidth() / 2, -600f/1536f*height - icon.getHeight() / 2, paint);
		
		paint.setTypeface(activity.getEarthman());
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(0.7f * 160f/1536f*height);
		// Positions are multiples of height/1536 measured from the box centre. Adding 0.28 of the
		// text size lowers the baseline so the text sits about centred on that y.
		canvas.drawText(str1, 0, -420f/1536f*height + paint.getTextSize() * 0.28f, paint);
		
		paint.setTypeface(activity.getPiekos());
		paint.setTextSize(0.7f * 140f/1536f*height);
		
		if (!isTrade(current_item)) {
			// the store's price text, or network_unavailable until the store has answered
			String str2 = Params.IAP_PRICES[current_item];
			// The text shrinks only when wider than 1200/1536 of height. A price measuring 1500
			// against a 1200 cap is scaled by 0.8, and narrower text keeps its size.
			paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(str2), 1200f/1536f*height)/paint.measureText(str2));
			canvas.drawText(str2, 0, -260f/1536f*height + paint.getTextSize() * 0.28f, paint);
		} else if (crystalbmp != null) {
			// the price in crystals, drawn as OmnitrixView draws its price in coins
			String str2 = activity.formatWithCommas(Params.CRYSTAL_SCREEN_PRICES[current_item]);
			paint.setTextAlign(Paint.Align.RIGHT);
			// The icon's left edge sits 0.4 icon widths right of centre, and the right-aligned
			// number ends at 0.3, leaving a gap of 0.1 widths.
			canvas.drawBitmap(crystalbmp, 0.4f * crystalbmp.getWidth(), -319f/1536f*height, paint);
			paint.setTextSize(paint.getTextSize() * Math.min(paint.measureText(str2), 400f/1536f*height)/paint.measureText(str2));
			canvas.drawText(str2, 0.3f * crystalbmp.getWidth(), -229f/1536f*height + paint.getTextSize() * 0.28f, paint);
		}
	}

	@Override
	protected boolean isAvailable() {
		// A balance equal to the price is enough: 500 crystals against a price of 500 passes.
		if (isTrade(current_item))
			return activity.getSharedPref().getInt("crystals", 0) >= Params.CRYSTAL_SCREEN_PRICES[current_item];
		// A store pack can be bought once the store has given its price.
		return !Params.IAP_PRICES[current_item].equals(activity.getString(R.string.network_unavailable));
	}

	@Override
	protected boolean purchase() {
		
		if (!isTrade(current_item)) {
			if (!isAvailable()) return false;
			// No crystals are credited here. true only means the request was handed on.
			activity.buyCrystals(current_item);
			return true;
		}
		
		if (!isAvailable()) {
			showDialog(40);
			return false;
		}
		
		// Both balances are read from the stored preferences and staged before the single commit
		// below. With 800 crystals, a price of 500 and a quantity of 5,000, this leaves 300
		// crystals and adds 5,000 coins.
		activity.getPrefEditor().putInt("crystals", activity.getSharedPref().getInt("crystals", 0) - Params.CRYSTAL_SCREEN_PRICES[current_item]);
		activity.getPrefEditor().putInt("coins", activity.getSharedPref().getInt("coins", 0) + Params.CRYSTAL_SCREEN_QUANTITIES[current_item]);
		activity.getPrefEditor().commit();
		
		return true;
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
