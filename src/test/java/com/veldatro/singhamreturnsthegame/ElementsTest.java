/*
 * Robolectric tests, drawing for real, of how AnimatedElement times, draws, filters and hit-tests
 * itself and how BackgroundElement places a world image by depth, all against one decoded image of
 * size w × h. Each test builds elements on the activity's loader and calls settle so their images
 * are decoded before anything is drawn. Elements built on the idle loader stand for ones whose
 * image never arrives. Drawing goes to one 2048 × 1152 bitmap, the screen size passed to every
 * element, and drawn() reads its alpha to tell where something landed.
 */
package com.veldatro.singhamreturnsthegame;

import static com.veldatro.singhamreturnsthegame.AssetLoaderTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.veldatro.singhamreturnsthegame.activities.MainActivity;
import com.veldatro.singhamreturnsthegame.animated.AnimatedElement;
import com.veldatro.singhamreturnsthegame.animated.AnimatedElement.Animation;
import com.veldatro.singhamreturnsthegame.graphics.AssetLoader;
import com.veldatro.singhamreturnsthegame.graphics.BackgroundElement;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Timing, drawing and hit tests of the screen elements, and the placement of world elements, with
 * the app's own loader. Expected places follow from the image's size, w x h as decoded; the
 * activity decodes at inSampleSize 1.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ElementsTest {

	private static final int ID = R.drawable.storemenu_button_upgrade_notext;
	private AssetLoader loader, idle;
	/**
	 * Size of the test image as the activity decodes it; every expected pixel below is worked from
	 * these.
	 */
	private int w, h;
	private Bitmap out;
	private Canvas canvas;
	private Paint paint = new Paint();

	@Before
	public void setUp() {
		MainActivity activity = new Phone().activity;
		loader = activity.getAssetLoader();
		// A loader with no thread: nothing it is asked for is decoded.
		idle = new AssetLoader(activity);
		Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), ID, MainActivity.bfo);
		w = bmp.getWidth();
		h = bmp.getHeight();
		// Same size as the screen given to each element, so a fraction of 0.5 lands at pixel
		// (1024, 576).
		out = Bitmap.createBitmap(2048, 1152, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(out);
	}

	/**
	 * True where any draw has left a pixel with alpha above zero; the bitmap starts fully
	 * transparent.
	 */
	private boolean drawn(int x, int y) {
		return Color.alpha(out.getPixel(x, y)) != 0;
	}

	@Test
	public void scaleUpGrowsFromItsStartAndFoldsAwayOnAnimateOut() throws Exception {
		// Centred at (1024, 576).
		AnimatedElement ae = new AnimatedElement(loader, ID, 0.5f, 0.5f, 2048, 1152, Animation.SCALE_UP, 100);
		settle(loader);
		// Rendering before the start time draws nothing, returns false and reports an elapsed time
		// of 0.
		assertFalse(ae.render(canvas, paint, 50));
		assertEquals(0, ae.getElapsed(50));
		assertFalse(drawn(1024, 576));

		// Half way it is half as tall: h / 4 above and below the centre.
		assertFalse(ae.render(canvas, paint, 200));
		// Probes sit a few pixels inside and outside the expected edge to allow for rounding and
		// filtering at the border.
		assertTrue(drawn(1024, 576 + h / 4 - 2));
		assertFalse(drawn(1024, 576 + h / 4 + 8));
		// By 300 the animation is over and render returns true.
		assertTrue(ae.render(canvas, paint, 300));

		// After animateOut, elapsed counts down: 50 ms in it reads 150, and 200 ms in it reads 0
		// and nothing is drawn.
		ae.animateOut(1000);
		assertTrue(ae.isAnimatingOut());
		assertEquals(150, ae.getElapsed(1050));
		assertFalse(ae.render(canvas, paint, 1050));
		assertEquals(0, ae.getElapsed(1200));
		// Clears the bitmap so that only the next render can make the centre pixel drawn.
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		assertFalse(ae.render(canvas, paint, 1200));
		assertFalse(drawn(1024, 576));

		// animate starts again from 2000 and clears the animating-out state, so elapsed counts up
		// again.
		ae.animate(Animation.SCALE_UP, 2000);
		assertFalse(ae.isAnimatingOut());
		assertEquals(100, ae.getElapsed(2100));
	}

	@Test
	public void noneShowsWholeFromItsStartAndFlyTopComesDownFromAbove() throws Exception {
		AnimatedElement none = new AnimatedElement(loader, ID, 0.5f, 0.5f, 2048, 1152, Animation.NONE, 100);
		AnimatedElement fly = new AnimatedElement(loader, ID, 0.5f, 0.5f, 2048, 1152, Animation.FLY_TOP, 100);
		settle(loader);
		// With NONE the element shows nothing at 99 and is complete at its start time of 100.
		assertFalse(none.render(canvas, paint, 99));
		assertTrue(none.render(canvas, paint, 100));
		// FLY_TOP starts with its centre half a height above the top edge and by 300 has come down
		// to the screen centre, 576.
		assertEquals(-h / 2f, fly.getY(100), 0.01f);
		assertEquals(576, fly.getY(300), 0.01f);
	}

	@Test
	public void elementFilterReplacesThePaintsForOneDraw() throws Exception {
		AnimatedElement ae = new AnimatedElement(loader, ID, 0.5f, 0.5f, 2048, 1152, Animation.NONE, 0);
		settle(loader);
		ColorFilter green = new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
		paint.setColorFilter(green);
		// The element's red filter wins over the paint's green one while it draws, and the paint
		// gets its own filter back afterwards.
		ae.setFilter(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN));
		ae.render(canvas, paint, 0);
		assertEquals(Color.RED, out.getPixel(1024, 576));
		assertSame(green, paint.getColorFilter());
		// With no filter of its own, the element draws with whatever filter the paint carries.
		ae.setFilter(null);
		ae.render(canvas, paint, 0);
		assertEquals(Color.GREEN, out.getPixel(1024, 576));
	}

	@Test
	public void hitsFallOnTheScaledImageOfLoadedElements() throws Exception {
		AnimatedElement a = new AnimatedElement(loader, R.drawable.opening_button_back, 0.25f, 0.5f, 2048, 1152, Animation.SCALE_UP, 0);
		AnimatedElement b = new AnimatedElement(loader, ID, 0.5f, 0.5f, 2048, 1152, Animation.SCALE_UP, 0);
		AnimatedElement c = new AnimatedElement(loader, ID, 0.5f, 0.5f, 2048, 1152, Animation.SCALE_UP, 0);
		// An element whose image was never decoded is hit nowhere, even at its own centre.
		assertFalse(new AnimatedElement(idle, ID, 0.5f, 0.5f, 2048, 1152, Animation.SCALE_UP, 0).inRange(1024, 576));
		settle(loader);
		b.setScale(2);
		assertEquals(2 * w, b.getWidth(), 0.01f);
		// At scale 2 the half-width is w, so 1024 + w - 4 is just inside the right edge and 1024 +
		// w + 6 just outside it.
		assertTrue(b.inRange(1024 + w - 4, 576 - h + 4));
		assertFalse(b.inRange(1024 + w + 6, 576));
		// a sits at a quarter of the width and c, at scale 1, ends w/2 from the centre, so only b
		// covers this point.
		assertSame(b, AnimatedElement.findCollision(Arrays.asList(a, b, c), 1024 + w - 4, 576));
		assertNull(AnimatedElement.findCollision(Arrays.asList(a, b, c), 1024, 576 + h + 60));

		// The elements share the image: letting go of one, even twice, leaves it with the other.
		b.unload();
		b.unload();
		assertFalse(b.isLoaded());
		assertTrue(c.isLoaded());
		// The unloaded b is no longer hit, so the search goes on to c at the same place.
		assertSame(c, AnimatedElement.findCollision(Arrays.asList(a, b, c), 1024, 576));
		// An element made with no loader or image can still be unloaded without failing.
		new AnimatedElement(0.5f, 0.5f, 2048, 1152, Animation.NONE, 0).unload();
	}

	@Test
	public void worldElementsStandOnTheirPointByDepthAndLeaveTheScene() throws Exception {
		// View point 400 in from the left (20% of 2048) on the bottom edge, as the scene draws.
		canvas.translate(409.6f, 1152);
		// Without a decoded image renderAtPosition draws nothing and returns false.
		assertFalse(new BackgroundElement(idle, ID, 1000, 700, 2, 1, 100, false, false).renderAtPosition(canvas, paint, 600, 500));
		BackgroundElement be = new BackgroundElement(loader, ID, 1000, 700, 2, 1, 100, false, false);
		// The first render asks for the image; settle then waits for it to be decoded.
		be.renderAtPosition(canvas, paint, 600, 500);
		settle(loader);
		// (1000 - 600) / 2 = 200 right and (500 - 700) / 2 = 100 up: w wide and standing there.
		assertTrue(be.renderAtPosition(canvas, paint, 600, 500));
		// The image's bottom edge lies on y 1052, so a pixel 2 above it is drawn and one 2 below
		// it is not; x 610 is near 609.6, the point the image is centred on.
		assertTrue(drawn(610, 1050));
		assertFalse(drawn(610, 1054));
		// This probe lies about 2.6 px left of the left edge at 609.6 - w/2.
		assertFalse(drawn(607 - w / 2, 1052 - h / 2));

		// Blur 2 draws it twice as large, 2w x 2h, standing on the same point.
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		BackgroundElement blurred = new BackgroundElement(loader, ID, 1000, 700, 2, 2, 100, false, true);
		blurred.renderAtPosition(canvas, paint, 600, 500);
		blurred.unload();
		// At blur 2 the top edge is 1052 - 2h and the left edge is 609.6 - w; the probes fall 6 px
		// inside the top edge, and about 4 px inside and 6 px outside the left edge.
		assertTrue(drawn(609, 1058 - 2 * h));
		assertTrue(drawn(614 - w, 1052 - h));
		assertFalse(drawn(604 - w, 1052 - h));

		// A screen is 2048 wide here: its left edge is 409.6 left of the view point.
		assertTrue(be.inScene(canvas, 1800, 100));
		assertFalse(be.isPastScene(canvas, 1800, 100));
		assertTrue(be.isPastScene(canvas, 2000, 100));
		// At -2800 the centre lies (1000 + 2800) / 2 = 1900 right of the view point, past the
		// right edge at 2048 - 409.6 = 1638.4.
		assertFalse(be.inScene(canvas, -2800, 100));
		// At -2400 the centre is 1700 right of the view point, 61.6 beyond the right edge; with a
		// last argument of 100 the distance expected is 11.6.
		assertEquals(11.6f, be.distanceToScene(canvas, 1000 - 3400, 100), 0.01f);

		// load and unload are idempotent: the count they hold is one.
		AnimatedElement other = new AnimatedElement(loader, ID, 0.5f, 0.5f, 2048, 1152, Animation.NONE, 0);
		be.load();
		be.unload();
		be.unload();
		// If be had released the shared image twice, other would have lost it too.
		assertTrue(other.isLoaded());

		// Both expected widths fit a × b − b: 162 × 1 − 1 = 161 and 24 × 12 − 12 = 276.
		assertEquals(161, BackgroundElement.getSliceWidth(162, 1), 0.01f);
		assertEquals(276, BackgroundElement.getSliceWidth(24, 12), 0.01f);
	}
}
