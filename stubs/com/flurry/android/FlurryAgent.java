/*
 * Stand-in for the analytics SDK (not rebuilt): sessions are neither recorded nor sent.
 */
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {

	public static void onStartSession(Context context, String api_key) {
	}

	public static void onEndSession(Context context) {
	}
}
