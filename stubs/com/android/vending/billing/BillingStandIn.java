/*
 * Stand-in for the store's billing service (not rebuilt): it knows the four crystal packs and
 * their prices, owns nothing by itself and so answers unpaid. A purchase exists only after a
 * test's own call to completePurchase, playing the store's purchase screen; the app then consumes
 * it as it would a real one.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingStandIn extends IInAppBillingService.Stub {

	private static final int RESULT_OK = 0;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context context;
	private final Map<String, String> prices = new LinkedHashMap<String, String>();
	// purchase token -> purchase data, for what is bought and not yet consumed
	private final Map<String, String> owned = new LinkedHashMap<String, String>();
	private int orders = 0;

	public BillingStandIn(Context context) {
		this.context = context;
		prices.put("crystals_1", "$0.99");
		prices.put("crystals_2", "$2.99");
		prices.put("crystals_3", "$7.99");
		prices.put("crystals_4", "$15.99");
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (prices.containsKey(sku)) {
				// Each detail holds only productId and price, whereas the real service's JSON also
				// carries fields such as title, description and type.
				details.add(json("productId", sku, "price", prices.get(sku)));
			}
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", RESULT_OK);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", RESULT_OK);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String purchase : owned.values()) {
			try {
				skus.add(new JSONObject(purchase).getString("productId"));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			data.add(purchase);
			// Every signature is empty here, whereas the real service returns one signed with the
			// app's store key.
			signatures.add("");
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", RESULT_OK);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE", signatures);
		return b;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}

	/** The purchase screen's part, for tests only: the user pays for sku; returns the purchase data. */
	public synchronized String completePurchase(String sku) {
		orders++;
		String token = sku + "." + orders;
		String purchase = json("productId", sku, "purchaseToken", token);
		owned.put(token, purchase);
		return purchase;
	}

	private static String json(String k1, String v1, String k2, String v2) {
		try {
			return new JSONObject().put(k1, v1).put(k2, v2).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
