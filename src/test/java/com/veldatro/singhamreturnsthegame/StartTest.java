/*
 * Launches the app, checks that the first splash is up, puts the activity through pause and resume
 * after one frame, waits up to 4 s for the second splash, and checks that back finishes the
 * activity.
 */
package com.veldatro.singhamreturnsthegame;

import static org.junit.Assert.assertTrue;

import com.veldatro.singhamreturnsthegame.views.SplashCNView;
import com.veldatro.singhamreturnsthegame.views.SplashRelianceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startsOnTheFirstSplashSurvivesPauseAndBackFinishes() {
		Phone phone = new Phone();
		assertTrue(phone.screen() instanceof SplashCNView);
		phone.frame();
		phone.controller.pause().resume();
		assertTrue(phone.until(SplashRelianceView.class, 4000));
		phone.activity.onBackPressed();
		assertTrue(phone.activity.isFinishing());
	}
}
