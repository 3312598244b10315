/*
 * Robolectric tests of AssetLoader and CachedAssetLoader, using an activity taken from Phone.
 * Loads are only decoded while a thread runs the loader. Each test therefore starts one and calls
 * settle, which polls isCurrent every 10 ms and fails after five seconds.
 */
package com.veldatro.singhamreturnsthegame;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.veldatro.singhamreturnsthegame.activities.MainActivity;
import com.veldatro.singhamreturnsthegame.graphics.AssetLoader;
import com.veldatro.singhamreturnsthegame.graphics.CachedAssetLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssetLoaderTest {

	private static final int A = R.drawable.opening_logo, B = R.drawable.comma;
	private MainActivity activity;

	@Before
	public void setUp() {
		activity = new Phone().activity;
	}

	/** Waits for the loader's thread to decode everything asked for. */
	static void settle(AssetLoader loader) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!loader.isCurrent() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertTrue(loader.isCurrent());
	}

	@Test
	public void loadsAreCountedPerId() throws Exception {
		AssetLoader loader = new AssetLoader(activity);
		loader.load(0, 1);
		loader.load(B, 1);
		loader.unload(B);
		// A load undone by its unload leaves nothing pending, so the loader is current with no
		// thread running yet.
		assertTrue(loader.isCurrent());
		loader.load(A, 1);
		loader.load(A, 1);
		assertFalse(loader.isCurrent());
		new Thread(loader).start();
		settle(loader);
		// B was unloaded before any decoding, so nothing is kept for it.
		assertNull(loader.get(B));

		loader.unload(A);
		// A was loaded twice, so it takes two unloads before get returns null.
		assertNotNull(loader.get(A));
		loader.unload(A);
		assertNull(loader.get(A));
		// One unload too many leaves the count at 0, so the next load holds again.
		loader.unload(A);
		loader.load(A, 1);
		settle(loader);
		assertNotNull(loader.get(A));
		loader.pause();
	}

	@Test
	public void pauseEndsTheThreadAndANewOneCarriesOn() throws Exception {
		AssetLoader loader = new AssetLoader(activity);
		Thread first = new Thread(loader);
		first.start();
		loader.pause();
		// After pause and interrupt, the thread must end within the 2 second join for the
		// assertion to hold.
		first.interrupt();
		first.join(2000);
		assertFalse(first.isAlive());

		loader.load(A, 1);
		Thread.sleep(100);
		// With no thread running the new load stays undecoded, even after 100 ms.
		assertNull(loader.get(A));
		new Thread(loader).start();
		settle(loader);
		assertNotNull(loader.get(A));
		loader.pause();
	}

	@Test
	public void cacheKeepsUnloadedAndPreloadedBitmaps() throws Exception {
		AssetLoader loader = new CachedAssetLoader(activity);
		new Thread(loader).start();
		loader.load(A, 1);
		settle(loader);
		Bitmap bmp = loader.get(A);
		loader.unload(A);
		assertNull(loader.get(A));
		loader.load(A, 1);
		// The cached loader keeps A after unload and hands back the same bitmap at once on the
		// next load, with no decode.
		assertSame(bmp, loader.get(A));

		loader.preload(B, 1);
		// preload adds nothing pending for isCurrent, and get still returns null for B until B is
		// loaded.
		assertTrue(loader.isCurrent());
		Thread.sleep(1000);
		assertNull(loader.get(B));
		loader.load(B, 1);
		assertNotNull(loader.get(B));
		loader.destroy();
	}
}
