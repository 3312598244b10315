/*
 * Stand-in for the PlayHaven ad service's SDK (not rebuilt): the callbacks of a placement.
 */
package com.playhaven.android;

import android.os.Bundle;

import com.playhaven.android.view.PlayHavenView;

public interface PlacementListener {

	void contentLoaded(Placement placement);

	void contentFailed(Placement placement, PlayHavenException e);

	void contentDismissed(Placement placement, PlayHavenView.DismissType type, Bundle data);
}
