package com.elvifen.library.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;
import com.elvifen.library.MainApplication;

import java.io.File;
import java.io.InputStream;

/**
 Configures the module extensions for the Glide image loading library.
 */
public class DpsGlideModule implements GlideModule {

    /* 
     * (non-Javadoc)
     * @see com.bumptech.glide.module.ConfigurationModule#applyOptions(android.content.Context, com.bumptech.glide.GlideBuilder)
     */
    @Override
    public void applyOptions(final Context context, final GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.DEFAULT);

        // Configure a custom disk cache for Glide.
        builder.setDiskCache(new DiskCache.Factory() {
            @Override
            public DiskCache build() {
                // getExternalCacheDir() returns null when external storage is unavailable. In that
                // case the internal cache directory is used.
                File cacheLocation = MainApplication.getAppContext().getExternalCacheDir();

                if (cacheLocation == null) {
                    cacheLocation = MainApplication.getAppContext().getCacheDir();
                }

                cacheLocation = new File(cacheLocation, "DpsDiskCache");
                // The result is not checked. mkdirs() also returns false when the directory
                // already exists.
                cacheLocation.mkdirs();

                // Size cap: 250 * 1024 * 1024 = 262,144,000 bytes.
                return DpsDiskLruCacheWrapper.get(cacheLocation, 250 * 1024 * 1024);
            }
        });
    }

    /* 
     * (non-Javadoc)
     * @see com.bumptech.glide.module.ConfigurationModule#registerComponents(android.content.Context, com.bumptech.glide.Glide)
     */
    @Override
    public void registerComponents(final Context context, final Glide glide) {
        // Overwrite the internally registered Glide URL loader implementation with an OkHttp specific implementation.
        glide.register(GlideUrl.class, InputStream.class, new DpsOkHttpUrlLoader.Factory());

        // Add a fetcher to support DPS content element resources that may be available as pinned content.
        glide.register(DpsGlideUrl.class, InputStream.class, new DpsContentElementLoader.Factory());
    }
}
