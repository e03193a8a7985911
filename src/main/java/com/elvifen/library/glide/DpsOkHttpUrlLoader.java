/*
 * Plugs OkHttp fetching into Glide: the factory builds a loader, and the loader hands each
 * GlideUrl request to its own DpsOkHttpFetcher.
 */
package com.elvifen.library.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

/**
 The loader that fetches Glide URLs through OkHttp instead of Glide's HttpURLConnection.
 */
public class DpsOkHttpUrlLoader implements ModelLoader<GlideUrl, InputStream> {

    /**
     * Width and height go unused; each call gets a new fetcher because a fetcher holds its stream
     * and response body until cleanup.
     */
    @Override
    public DataFetcher<InputStream> getResourceFetcher(final GlideUrl model, final int width, final int height) {
        return new DpsOkHttpFetcher(model);
    }

    /**
     The factory class that creates OkHttp URL loaders.
     */
    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {
        @Override
        public ModelLoader<GlideUrl, InputStream> build(final Context context, final GenericLoaderFactory factories) {
            // The loader keeps no state, so context and factories are not needed.
            return new DpsOkHttpUrlLoader();
        }

        /**
         * Nothing to release, since loaders hold no resources.
         */
        @Override
        public void teardown() {
        }
    }
}
