/*
 * Checks that BitmapSoftRefCache works as the memory cache behind Volley's ImageLoader. A bitmap
 * fetched from the test server is stored, served again without a request, and forgotten once its
 * soft reference is cleared.
 */
package com.velnenix.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.velnenix.work.util.BitmapSoftRefCache;

import java.lang.ref.SoftReference;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** BitmapSoftRefCache as Volley's ImageLoader uses it, the image fetched from the server stand-in. */
public class BitmapCacheTest extends AppTestBase {

	/**
	 * Set by the first listener on the main looper, and polled by idle.
	 */
	private Bitmap got;

	@Test
	public void theImageLoaderKeepsAFetchedBitmapUntilItsSoftReferenceIsCleared() {
		BitmapSoftRefCache cache = new BitmapSoftRefCache();
		RequestQueue queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
		ImageLoader loader = new ImageLoader(queue, cache);
		// A zero delay delivers the response without waiting for batching.
		loader.setBatchedResponseDelay(0);
		String url = server.baseUrl() + "files/u1001";
		assertFalse(loader.isCached(url, 0, 0));
		loader.get(url, new ImageLoader.ImageListener() {
			public void onResponse(ImageLoader.ImageContainer c, boolean immediate) {
				got = c.getBitmap();
			}

			public void onErrorResponse(VolleyError error) {
				throw new AssertionError(error);
			}
		});
		idle(() -> got != null);
		assertEquals(120, got.getWidth());
		// isCached asks the cache's getBitmap, using the key built from the URL and the sizes 0,
		// 0.
		assertTrue(loader.isCached(url, 0, 0));
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		// A cache hit answers synchronously, so the view already holds the same bitmap without
		// idling.
		loader.get(url, ImageLoader.getImageListener(view, 0, 0));
		assertSame(got, ((BitmapDrawable) view.getDrawable()).getBitmap());
		// the collector clearing the soft references: the entry is dropped on the next get
		Map<String, SoftReference<Bitmap>> map = ReflectionHelpers.getField(cache, "mBitmapMap");
		assertNotNull(map.values().iterator().next().get());
		map.values().forEach(SoftReference::clear);
		// This lookup finds a cleared reference, which must count as a miss and remove the entry.
		assertFalse(loader.isCached(url, 0, 0));
		assertTrue(map.isEmpty());
		queue.stop();
	}
}
