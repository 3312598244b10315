/*
 * Stand-in for the PlayHaven ad service's SDK (not rebuilt): how a shown content was dismissed.
 */
package com.playhaven.android.view;

public class PlayHavenView {

	public enum DismissType { }
}
