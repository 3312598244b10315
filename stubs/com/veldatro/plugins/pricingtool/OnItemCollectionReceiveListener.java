/*
 * Replacement for the pricing-tool plug-in (its price server can't be had here): the callback
 * that receives the price table.
 */
package com.veldatro.plugins.pricingtool;

public interface OnItemCollectionReceiveListener {

	void OnItemCollectionReceive(ItemCollection ic);
}
