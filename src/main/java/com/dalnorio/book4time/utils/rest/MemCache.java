/*
 * Keeps decoded bitmaps in one process-wide LRU cache, which getInstance builds on first use; kill
 * evicts every entry and drops the instance, so the next getInstance starts empty.
 */
package com.dalnorio.book4time.utils.rest;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * In-memory LRU bitmap cache in front of DiskCache, bounded to an eighth of the heap.
 */
public class MemCache {

    private static MemCache instance;

    private final LruCache<String, Bitmap> cache;

    private MemCache() {
        // The budget is in kilobytes and is an eighth of the VM's maximum heap; for example, a 256
        // MB heap gives 32768 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The size uses the same kilobyte unit as the budget, and the +1 makes a bitmap
                // under 1 KB still weigh 1.
                return bitmap.getByteCount() / 1024 + 1;
            }
        };
    }

    public static MemCache getInstance() {
        if (instance == null) {
            instance = new MemCache();
        }
        return instance;
    }

    public static void kill() {
        if (instance != null) {
            instance.clear();
            instance = null;
        }
    }

    public Bitmap getBitmap(String key) {
        return cache.get(key);
    }

    public void addBitmap(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }

    public void clear() {
        cache.evictAll();
    }
}
