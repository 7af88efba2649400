package com.dalnorio.book4time.utils.rest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * DiskCache to cache images on the external storage directory
 */
public class DiskCache {
    private static DiskCache instance;

    private File cacheDir;
    private WeakReference<DiskCacheInterface> delegate;
    private int cacheSize = 0, cacheByteSize = 0;
    /**
     * The third argument orders entries by access, so iteration starts at the least recently used
     * entry, which eviction removes first. Multi-step operations lock the map itself.
     */
    private final Map<String, String> mLinkedHashMap = Collections.synchronizedMap(new LinkedHashMap<String, String>(INITIAL_CAPACITY, LOAD_FACTOR, true));


    private static final String CACHE_FILENAME_PREFIX = "cache_";
    private static final String CACHE_DIR = "bitmaps";
    private static final int INITIAL_CAPACITY = 32;
    private static final int MAX_NUM_ITEMS = 400;
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes. This limit also serves as the free space the directory
     * must have.
     */
    private static final long MAX_CACHE_SIZE = 5 * 1024 * 1024; // 5MB
    private static final float LOAD_FACTOR = 0.75f;
    /**
     * PNG output is lossless, so this quality value does not change the written bytes.
     */
    private static final int COMPRESS_QUALITY = 70;
    private static final int IO_BUFFER_SIZE = 8 * 1024;
    /**
     * At most four entries are evicted per save, so the limits may stay exceeded until later
     * saves.
     */
    private static final int MAX_REMOVALS = 4;

    public interface DiskCacheInterface {
        void onBitmapReceived(String url, Bitmap bitmap);
    }

    public static DiskCache getInstance (Context context) {
        if (instance == null) {
            String cachePath = "";
            try {
                // The internal cache is used only when external storage is both unmounted and
                // removable. If either lookup throws, cachePath stays empty and the path becomes
                // File.separator + "bitmaps".
                if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable()) {
                    cachePath = context.getCacheDir().getPath();
                } else {
                    cachePath = context.getExternalCacheDir().getPath();
                }

            } catch (Exception ignored) {
            }

            File cachedDir = new File(cachePath + File.separator + CACHE_DIR);

            if (!cachedDir.exists()) {
                cachedDir.mkdir();
            }

            // The instance is created only for a writable directory with more than 5 MB free.
            // Otherwise this returns null, and the next call tries again.
            if (cachedDir.isDirectory() && cachedDir.canWrite() && cachedDir.getUsableSpace() > MAX_CACHE_SIZE) {
                instance = new DiskCache();
                instance.cacheDir = cachedDir;
            }
        }

        return instance;
    }

    public static void kill () {
        if (instance != null) {
            instance.clear();
            // The instance is discarded, so the next getInstance starts with an empty map and zero
            // counters.
            instance.cacheDir = null;

            if (instance.delegate != null) {
                instance.delegate.clear();
                instance.delegate = null;
            }

            instance = null;
        }
    }

    /**
     * Adds an image to the disk cache
     * @param key
     * @param value
     */
    public void put (String key, Bitmap value) {
        // From Honeycomb on, tasks go to the shared executor rather than the default serial one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new SaveTask().executeOnExecutor(Tools.getExecutor(), key, value);
        } else {
            new SaveTask().execute(key, value);
        }
    }

    /**
     * Calls to retrieve an image from the disk cache
     * @param key
     */
    public void get (String key) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new GetImageTask().executeOnExecutor(Tools.getExecutor(), key);
        } else {
            new GetImageTask().execute(key);
        }
    }

    /**
     * Sets the listener to callback with loaded requests
     * @param reference
     */
    public void setCacheListener(DiskCacheInterface reference) {
        // Only one listener is kept; each call replaces the previous one.
        delegate = new WeakReference<>(reference);
    }

    /**
     * Checks whether the image is in the disk cache for the given key
     * @param key
     * @return
     */
    public boolean containsKey (String key) {
        // A file left from an earlier run is registered in the map here, so this call can add to
        // the counters. Like the tasks, it holds the map lock while it checks and registers.
        synchronized (mLinkedHashMap) {
            if(!mLinkedHashMap.containsKey(key)) {
                String path = createFilePath(cacheDir, key);

                if (new File(path).exists()) {
                    put(key, path);
                } else {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Clears all images from the disk cache
     */
    public void clear () {

        FilenameFilter cacheFileFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith(CACHE_FILENAME_PREFIX);
            }
        };

        // Only files with the cache_ prefix are deleted.
        File[] files = cacheDir.listFiles(cacheFileFilter);

        for (File file : files) {
            file.delete();
        }
    }

    private void put (String key, String path) {
        mLinkedHashMap.put(key, path);
        cacheSize =  mLinkedHashMap.size();
        // The byte total is the sum of file lengths at the time each entry is registered.
        cacheByteSize += (int)new File(path).length();
    }

    /**
     * Returns file path for given key ID
     *
     * @param cacheDir directory where cache is stored
     * @param key ID of item to be cached
     * @return full path of a file that can be used for caching
     */
    private String createFilePath(File cacheDir, String key) {
        String path = null;

        try {
            path = cacheDir.getAbsolutePath() + File.separator
                    + CACHE_FILENAME_PREFIX + URLEncoder.encode(key.replace("*", ""), "UTF-8");
        } catch (UnsupportedEncodingException ignored) {}


        return path;
    }

    private class GetImageTask extends AsyncTask<String, Void, Object[]> {
        @Override
        protected Object[] doInBackground(String... params) {
            String url = params[0];
            Bitmap b = null;
            // Lookup, decode and registration run under the map lock, so a save or an eviction
            // cannot interleave with them.
            synchronized (mLinkedHashMap) {
                String path = mLinkedHashMap.get(url);

                if (path != null) {
                    b = BitmapFactory.decodeFile(path);
                } else {
                    path = createFilePath(cacheDir, url);

                    if (new File(path).exists()) {
                        put(url, path);
                        b = BitmapFactory.decodeFile(path);

                    }
                }
            }

            // The url travels with the result so the callback knows which request it answers. The
            // bitmap is null when the file is absent or cannot be decoded.
            return new Object[] {url, b};
        }

        @Override
        protected void onPostExecute(Object[] params) {
            if (delegate != null && delegate.get() != null) {
                delegate.get().onBitmapReceived((String) params[0], (Bitmap) params[1]);
            }
        }
    }

    private class SaveTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... params) {
            String key = (String) params[0];
            Bitmap bitmap = (Bitmap) params[1];

            boolean bitmapWrittenToDisk = false;
            synchronized (mLinkedHashMap) {
                // A key already in the map is not written again.
                if (mLinkedHashMap.get(key) == null) {
                    String path = createFilePath(cacheDir, key);
                    try {

                        OutputStream out = null;
                        try {
                            out = new BufferedOutputStream(new FileOutputStream(path), IO_BUFFER_SIZE);
                            bitmapWrittenToDisk = bitmap.compress(Bitmap.CompressFormat.PNG, COMPRESS_QUALITY, out);
                        } finally {
                            if (out != null) {
                                out.close();
                            }
                        }
                        // if all went fine - add to map
                        if (bitmapWrittenToDisk) {
                            put(key, path);

                            int removals = 0;

                            // drop the eldest entries while either number of items or cache size is exceeded
                            while (removals < MAX_REMOVALS && (cacheSize > MAX_NUM_ITEMS || cacheByteSize > MAX_CACHE_SIZE)) {
                                // The first entry in access order is the least recently used.
                                Map.Entry<String,String> entry = mLinkedHashMap.entrySet().iterator().next();
                                File file = new File(entry.getValue());
                                long length = file.length();

                                mLinkedHashMap.remove(entry.getKey());
                                file.delete();
                                cacheSize = mLinkedHashMap.size();
                                cacheByteSize -= length;

                                removals++;
                            }
                        }
                    } catch (Exception e) {
                        Log.e("DiskCache", "Error during disk cache: " + e.getMessage());
                    }
                    // A file that failed to compress or write in full is not left for later
                    // lookups to take as cached.
                    if (!mLinkedHashMap.containsKey(key)) {
                        new File(path).delete();
                    }
                }
            }
            return null;
        }
    }
}
