/*
 * Renders a raster asset by decoding the image file its URI points to, with its work scheduled
 * through the scheduler handed to AbstractRenderer.
 */
package com.elvifen.library.content;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.elvifen.library.articlemodel.RasterAsset;
import com.elvifen.library.image.BitmapFactory;
import com.elvifen.library.image.RefCountedBitmap;
import com.elvifen.library.utils.concurrent.PrioritizedTaskScheduler;

public class RasterAssetRenderer extends AbstractRenderer {
    private final RasterAsset _asset;
    private final BitmapFactory _bitmapFactory;

    public RasterAssetRenderer(RasterAsset asset, PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> taskScheduler,
                               BitmapFactory bitmapFactory) {
        super(taskScheduler);
        _asset = asset;
        _bitmapFactory = bitmapFactory;
    }

    @Override
    public RefCountedBitmap render() {
        // Only the URI's path component reaches the decoder, so its scheme and host play no part.
        return _bitmapFactory.decodeFile(_asset.uri.getPath());
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ", uri:" + _asset.uri;
    }
}
