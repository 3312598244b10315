/*
 * Replacement for the pricing-tool plug-in (its price server can't be had here): it answers
 * GetAllItems on a background thread from a local table, the prices the game ships with, instead
 * of fetching them. A row "NAME_* a b c" gives NAME_1 = a, NAME_2 = b, ...; "NAME a" gives NAME = a.
 */
package com.veldatro.plugins.pricingtool;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PricingToolManager {

	private static final String[] TABLE = {
		"MISSION_BONUS_* 3 5 5 5 5 5 5 5 5 5 7 7 7 7 7 7 7 7 7 7 8 8 8 8 8 8 8 8 8 8 10 10 10 10 10 10 10 10 10 10"
			+ " 12 12 12 12 12 12 12 12 12 12 15 15 15 15 15 15 15 15 15 15 18 18 18 18 18 18 18 18 18 18"
			+ " 20 20 20 20 20 20 20 20 20 20 25 25 25 25 25 25 25 25 25 25 30 30 30 30 30 40 40 50 75 100",
		"GADGET_PRICE_* 10 10 30 10 0 10",
		"CRYSTAL_SCREEN_QUANTITIES_* 600 1500 500 5000 50 200",
		"CRYSTAL_SCREEN_PRICES_3 50",
		"CRYSTAL_SCREEN_PRICES_4 500",
		"UPGRADE_PRICES_1_* 0 500 1000 1500 2000 2500 3000 3500 4000 4500",
		"UPGRADE_PRICES_2_* 0 400 600 800 1000",
		"UPGRADE_PRICES_3_* 200 400 600 800 1000",
		"UPGRADE_PRICES_4_* 200 400 600 800 1000",
		"UPGRADE_PRICES_5_* 200 400 600 800 1000",
		"UPGRADE_PRICES_6_* 200 400 600 800 1000",
		"INSTANT_REVIVE_FACTOR 100",
		"COIN_BONUS 250",
		"CRYSTAL_BONUS 75",
		"RUNS_BEFORE_CRATEBASH 5",
		"COIN_CRATE_REWARD 100",
		"HOVERBOARD_DISTANCE 250",
		"PROTOTRUK_DISTANCE 150" };

	// The timeouts bound a server's answer; the local table answers at once.
	public static void GetAllItems(Context context, int connect_timeout, int read_timeout,
			final OnItemCollectionReceiveListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				listener.OnItemCollectionReceive(new ItemCollection(read()));
			}
		}).start();
	}

	private static Map<String, Integer> read() {
		Map<String, Integer> items = new HashMap<String, Integer>();
		for (String row : TABLE) {
			String[] cells = row.split(" ");
			for (int i = 1; i < cells.length; i++) {
				items.put(cells[0].replace("*", "" + i), Integer.parseInt(cells[i]));
			}
		}
		return items;
	}
}
