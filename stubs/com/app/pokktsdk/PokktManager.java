/*
 * Stand-in for the rewarded-offers ad service's SDK (not rebuilt): no offers are shown and no
 * coins are ever awarded, so nothing is broadcast to the app's "pokkt_receiver".
 */
package com.app.pokktsdk;

import android.content.Context;

public class PokktManager {

	private static PokktManager instance;

	public static synchronized PokktManager getInstance(Context context) {
		if (instance == null) {
			instance = new PokktManager();
		}
		return instance;
	}

	public void getPendingCoins(Context context) {
	}

	public void getCoins(Context context, boolean show_offers) {
	}
}
