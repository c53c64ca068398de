package com.valvonex.bitmapview.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The document's tile cache keeps its images within the number and the byte budget it was given,
 * dropping the least recently shown first but never the newest.
 */
public class ImageCacheTest {

    private static ImageView tile(int i, int bytes) throws Exception {
        RenderSettings viewport = new RenderSettings();
        viewport.posX = i * 10.0;
        viewport.width = 10.0;
        viewport.height = 10.0;
        viewport.resX = 1.0;
        viewport.resY = 1.0;
        return new ImageView(viewport, new byte[bytes], 0);
    }

    @Test
    public void keepsWithinItsByteBudgetAndCount() throws Exception {
        ImageCache cache = new ImageCache(null, null, 25, 1000);
        for (int i = 0; i < 10; i++) {
            cache.store(tile(i, 300));
            assertTrue("after " + (i + 1) + " images", cache.getByteCount() <= 1000);
        }
        assertEquals(900, cache.getByteCount());

        // one image larger than the budget is still kept, as the newest
        cache.store(tile(10, 5000));
        assertEquals(5000, cache.getByteCount());

        ImageCache counted = new ImageCache(null, null, 2, 1 << 20);
        for (int i = 0; i < 5; i++) {
            counted.store(tile(i, 100));
        }
        assertEquals(200, counted.getByteCount());
    }
}
