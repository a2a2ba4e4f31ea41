/*
 * Keeps one shared instance that asks the image loader to fetch a photo into its caches with no
 * view attached. A later display of the same url can then be served from memory or disk instead of
 * the network.
 */
package com.talmetro.guardian.utils;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Loads photos ahead of display so that later displayImage calls find them in the image loader's
 * memory and disk caches.
 */
public class PhotoLoaderManager {
    private static PhotoLoaderManager sSingleton;

    /**
     * Synchronized so that two first calls at once still create only one instance; every later
     * call returns that same object.
     */
    public static synchronized PhotoLoaderManager getInstance(Context context) {
        if (sSingleton == null) {
            sSingleton = new PhotoLoaderManager();
        }
        return sSingleton;
    }

    /**
     * Skipped until TalmetroApplication has set the image loader up; the data container is made
     * and starts loading before that.
     */
    public void preloadPhoto(String url) {
        ImageLoader loader = ImageLoader.getInstance();
        if (loader.isInited()) {
            loader.loadImage(url, null);
        }
    }
}
