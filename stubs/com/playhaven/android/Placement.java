/*
 * Stand-in for the PlayHaven ad service's SDK (not rebuilt): there are no ads, so preloading a
 * placement always ends in contentFailed.
 */
package com.playhaven.android;

import android.content.Context;

public class Placement {

	private final String placement_id;
	private PlacementListener listener;

	public Placement(String placement_id) {
		this.placement_id = placement_id;
	}

	public void setListener(PlacementListener listener) {
		this.listener = listener;
	}

	public void preload(Context context) {
		if (listener != null) {
			listener.contentFailed(this, new PlayHavenException("no content for " + placement_id));
		}
	}
}
