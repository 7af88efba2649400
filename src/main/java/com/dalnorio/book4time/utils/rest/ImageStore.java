package com.dalnorio.book4time.utils.rest;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * ImageStore deals with downloading & caching images
 */
public class ImageStore extends ActiveModel implements ActiveModel.ActiveModelInterface, DiskCache.DiskCacheInterface {
    private static ImageStore instance;
    /**
     * Maps a request key to the one view waiting for it. The views are held strongly until their
     * response or a failure removes them.
     */
    private HashMap<String, ImageView> viewMap;
    private WeakReference<Context> context;
    /**
     * Keys with this prefix hold circle-clipped bitmaps, kept apart from the plain image under
     * both caches.
     */
    private static final String PREFIX_CROP = "crop_";

    private BitmapLoadListener mBitmapListener;

    public interface BitmapLoadListener {

        /**
         * Called when the bitmap for a specific request tag is in the memory cache
         * @param tag
         */
        public void onBitmapLoadedToMemCache (String tag);
    }

    /** Singleton retrieve */
    public static ImageStore getInstance () {
        if (instance == null)
        {
            instance = new ImageStore();
            // The store listens to itself, so ActiveModel responses arrive in onRequestSuccess and
            // onRequestFail below.
            instance.setListener(instance);
            instance.viewMap = new HashMap<String, ImageView>();
        }

        return instance;
    }

    /**
     * Sets the context to call getImage with (required)
     * @param appContext used to get internal storage path
     */
    public void setContext (Context appContext) {
        // Only the first context is kept, and the disk cache listener is registered only then.
        // Later calls do nothing.
        if (context == null) {
            context = new WeakReference<Context>(appContext);

            // Without room for a disk cache, images come from the network and the memory cache only.
            DiskCache diskCache = DiskCache.getInstance(appContext);
            if (diskCache != null) {
                diskCache.setCacheListener(this);
            }
        }
    }

    /**
     * Retrieves a given url from the image cache or downloads it
     * @param url url of the image to retrieve
     * @param defaultImage default image to display on screen/
     * @param imageView callback to fill in
     */
    public void load (String url, Bitmap defaultImage, ImageView imageView) {

        // With a null url or no context set, the view is left untouched.
        if (url != null && context != null) {
            Bitmap requestedImage = MemCache.getInstance().getBitmap(url);

            // A reused view stops waiting for the url it was given before.
            if (viewMap.get(url) != imageView) {
                viewMap.values().remove(imageView);
            }

            if (requestedImage == null) {
                imageView.setImageBitmap(defaultImage);

                // On a disk hit, this view replaces any view already waiting on the url. The
                // bitmap arrives in onBitmapReceived.
                DiskCache diskCache = DiskCache.getInstance(context.get());
                if (diskCache != null && diskCache.containsKey(url)) {
                    diskCache.get(url);
                    viewMap.put(url, imageView);

                } else if (!viewMap.containsKey(url)) {
                    viewMap.put(url, imageView);

                    executorRequest(url, "GET", url, "", null, null, "BITMAP");
                }
            } else {
                imageView.setImageBitmap(requestedImage);

                if (mBitmapListener != null) {
                    mBitmapListener.onBitmapLoadedToMemCache(url);
                }
            }
        }
    }

    /**
     * Retrieves a given url from the image cache or downloads it
     * @param url url of the image to retrieve
     * @param defaultImageId default image to display on screen/
     * @param imageView callback to fill in
     */
    public void load (String url, int defaultImageId, ImageView imageView) {

        // Unlike the Bitmap overload, an empty url also takes this early return. A reused view
        // stops waiting for the url it was given before here too.
        if (url == null || context == null || url.length() == 0) {
            viewMap.values().remove(imageView);
            try {
                imageView.setBackgroundDrawable(context.get().getResources().getDrawable(defaultImageId));
            } catch (Exception e) {
                Log.e("ImageStore", "Failed to set background image: " + e.getMessage());
            }

            return;
        }

        Bitmap requestedImage = MemCache.getInstance().getBitmap(url);

        // A reused view stops waiting for the url it was given before.
        if (viewMap.get(url) != imageView) {
            viewMap.values().remove(imageView);
        }

        if (requestedImage == null) {
            // The default goes to the background, and a loaded bitmap is later set as the image on
            // top of it.
            imageView.setBackgroundDrawable(context.get().getResources().getDrawable(defaultImageId));

            DiskCache diskCache = DiskCache.getInstance(context.get());
            if (diskCache != null && diskCache.containsKey(url)) {
                diskCache.get(url);
                viewMap.put(url, imageView);

            } else if (!viewMap.containsKey(url)) {
                viewMap.put(url, imageView);

                executorRequest(url, "GET", url, "", null, null, "BITMAP");
            }
        } else {

            imageView.setImageBitmap(requestedImage);

            if (mBitmapListener != null) {
                mBitmapListener.onBitmapLoadedToMemCache(url);
            }
        }
    }

    /**
     * Downloads a given url if it is not in the memory cache
     * @param url url of the image to retrieve
     */
    public void preload (String url) {
        // Preloading registers no view and skips the disk check. The result reaches the memory
        // cache but not the disk, which is written only when a view is waiting.
        if (url == null || context == null) {
            return;
        }

        Bitmap requestedImage = MemCache.getInstance().getBitmap(url);

        if (requestedImage == null) {
            executorRequest(url, "GET", url, "", null, null, "BITMAP");
        }
    }

    /**
     * Retrieves a given url from the image cache or downloads it with a circular radius (user photos)
     * @param url url of the image to retrieve
     * @param imageView callback to fill in
     */
    public void loadCircularCropped (String url, ImageView imageView) {
        if (url != null && context != null) {
            String requestUrl = PREFIX_CROP + url;
            Bitmap requestedImage = MemCache.getInstance().getBitmap(requestUrl);

            // Cleared first so a reused view does not keep showing its previous image, and no
            // longer waits for the url it was given before.
            imageView.setImageBitmap(null);
            if (viewMap.get(requestUrl) != imageView) {
                viewMap.values().remove(imageView);
            }

            if (requestedImage == null) {
                DiskCache diskCache = DiskCache.getInstance(context.get());
                if (diskCache != null && diskCache.containsKey(requestUrl)) {
                    diskCache.get(requestUrl);
                    viewMap.put(requestUrl, imageView);

                } else if (!viewMap.containsKey(requestUrl)) {
                    viewMap.put(requestUrl, imageView);

                    // The tag carries the crop prefix, but the unprefixed url is fetched.
                    executorRequest(requestUrl, "GET", url, "", null, null, "BITMAP");
                }
            } else {
                imageView.setImageBitmap(requestedImage);
            }
        }
    }

    /**
     * Calls for clear image cache
     */
    public void clearMemCache () {
        // Resetting the listener also cleans and drops the RestClient, so pending downloads lose
        // their client before the waiting views are forgotten.
        setListener(this);

        MemCache.getInstance().clear();
        viewMap.clear();
    }

    /**
     * Kills the singleton
     */
    public static void kill () {
        if (instance != null) {
            MemCache.kill();
            DiskCache.kill();

            instance.viewMap.clear();
            instance.viewMap = null;

            if (instance.context != null) {
                instance.context.clear();
                instance.context = null;
            }

            instance.clean();
            instance = null;
        }
    }

    @Override
    protected Object onData (String tag, Object data) {
        return null;
    }

    @Override
    public void onRequestSuccess(String tag, Object data) {
        if (data != null) {
            Bitmap b = (Bitmap)data;

            // Clipping happens before caching, so both caches store the circular bitmap under the
            // crop_ key.
            if (tag.startsWith(PREFIX_CROP)) {
                b = Tools.GetBitmapClippedCircle(b);
            }

            MemCache.getInstance().addBitmap(tag, b);

            if (mBitmapListener != null) {
                mBitmapListener.onBitmapLoadedToMemCache(tag);
            }

            ImageView view = viewMap.get(tag);

            if (view != null) {
                view.setImageBitmap(b);
                // Saved to disk only when a view was waiting for this tag and there is a disk cache.
                DiskCache diskCache = DiskCache.getInstance(context.get());
                if (diskCache != null) {
                    diskCache.put(tag, b);
                }
            }
        }

        // Removed even when data is null, so a later load for the same key can request it again.
        viewMap.remove(tag);
    }

    @Override
    public void onRequestFail(String tag, int code, String error) {
        viewMap.remove(tag);
    }

    /**
     * Callback for disk cache request
     * @param url
     * @param bitmap
     */
    @Override
    public void onBitmapReceived(String url, Bitmap bitmap) {
        ImageView view = viewMap.get(url);
        // Removed before the null check, so a failed disk read frees the key for a new request.
        viewMap.remove(url);

        if (view != null && bitmap != null) {
            view.setImageBitmap(bitmap);
            MemCache.getInstance().addBitmap(url, bitmap);
        }
    }

    /**
     * Sets the bitmap loading listener
     * @param listener
     */
    public void setBitmapListener(BitmapLoadListener listener) {
        mBitmapListener = listener;
    }
}
