/*
 * Stand-in for the PlayHaven ad service's SDK (not rebuilt): it has no screen to show content in.
 */
package com.playhaven.android.view;

import android.content.Context;
import android.content.Intent;

import com.playhaven.android.Placement;

public class FullScreen {

	public static Intent createIntent(Context context, Placement placement) {
		// This empty Intent names no activity, so starting it throws ActivityNotFoundException,
		// unlike the real SDK's intent, which opens its full-screen view.
		return new Intent();
	}
}
