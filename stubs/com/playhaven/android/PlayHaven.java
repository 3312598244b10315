/*
 * Stand-in for the PlayHaven ad service's SDK (not rebuilt): configuration is accepted and no
 * content is ever served.
 */
package com.playhaven.android;

import android.content.Context;

public class PlayHaven {

	public static void configure(Context context, int token_res, int secret_res) throws PlayHavenException {
	}
}
