/*
 * Stand-in for the event-reporting plug-in (its server can't be had here): one reported event,
 * a category and an action, with up to four values.
 */
package com.veldatro.plugins.rga;

import java.util.Arrays;

public class RGAEvent {

	private final String[] fields;

	public RGAEvent(String category, String action) {
		fields = new String[] { category, action };
	}

	public RGAEvent(String category, String action, String value1, String value2, String value3, String value4) {
		fields = new String[] { category, action, value1, value2, value3, value4 };
	}

	@Override
	public String toString() {
		return Arrays.toString(fields);
	}
}
