/*
 * Replacement for the pricing-tool plug-in (its price server can't be had here): the items of a
 * price table, by key.
 */
package com.veldatro.plugins.pricingtool;

import java.util.Map;

public class ItemCollection {

	public static class Item {

		private final int quantity;

		Item(int quantity) {
			this.quantity = quantity;
		}

		public int getQuantity() {
			return quantity;
		}
	}

	private final Map<String, Integer> items;

	ItemCollection(Map<String, Integer> items) {
		this.items = items;
	}

	public Item getItem(String key) {
		Integer quantity = items.get(key);
		return quantity == null ? null : new Item(quantity);
	}
}
