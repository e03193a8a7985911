package com.elvifen.library.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

/**
 The loader for media source of a DPS content element.
 */
public class DpsContentElementLoader implements ModelLoader<DpsGlideUrl, InputStream> {

    /**
     Constructs a new loader to load the resource for an element.
     */
    public DpsContentElementLoader() {

    }

    /*
     * (non-Javadoc)
     * @see com.bumptech.glide.load.model.ModelLoader#getResourceFetcher(java.lang.Object, int, int)
     */
    @Override
    public DataFetcher<InputStream> getResourceFetcher(final DpsGlideUrl model, final int width, final int height) {
        // Builds a new fetcher per request. Width and height are ignored, so the whole stored
        // resource is returned and Glide does any scaling.
        return new DpsContentElementFetcher(model);
    }

    /**
     The factory class that creates DPS content element URL loaders.
     */
    public static class Factory implements ModelLoaderFactory<DpsGlideUrl, InputStream> {
        /* 
         * (non-Javadoc)
         * @see com.bumptech.glide.load.model.ModelLoaderFactory#build(android.content.Context, com.bumptech.glide.load.model.GenericLoaderFactory)
         */
        @Override
        public ModelLoader<DpsGlideUrl, InputStream> build(final Context context, final GenericLoaderFactory factories) {
            // The loader holds no state, which is why teardown() has nothing to release.
            return new DpsContentElementLoader();
        }

        /*
         * (non-Javadoc)
         * @see com.bumptech.glide.load.model.ModelLoaderFactory#teardown()
         */
        @Override
        public void teardown() {
        }
    }
}
