/*
 * Stand-in for the event-reporting plug-in (its server can't be had here): it records the events
 * it is sent, in order, instead of sending them.
 */
package com.veldatro.plugins.rga;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class RGAManager {

	public static final List<RGAEvent> sent = new ArrayList<RGAEvent>();

	public static void initilize(Activity activity) {
	}

	public static synchronized void sendEvent(RGAEvent event) {
		sent.add(event);
		Log.d("rga", event.toString());
	}

	public static void destroy() {
	}
}
