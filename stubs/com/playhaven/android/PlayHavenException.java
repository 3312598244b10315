/*
 * Stand-in for the PlayHaven ad service's SDK (not rebuilt): its error type.
 */
package com.playhaven.android;

public class PlayHavenException extends Exception {

	public PlayHavenException(String message) {
		super(message);
	}
}
