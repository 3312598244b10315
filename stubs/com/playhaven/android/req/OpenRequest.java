/*
 * Stand-in for the PlayHaven ad service's SDK (not rebuilt): the open signal is not sent.
 */
package com.playhaven.android.req;

import android.content.Context;

public class OpenRequest {

	public void send(Context context) {
	}
}
