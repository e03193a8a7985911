/*
 * Creates the renderer that matches an asset's type and holds the schedulers those renderers
 * share. Every PDF renderer made here uses one scheduler and every raster renderer another, both
 * running on the injected background executor, so the two kinds of work queue apart. The other
 * services are injected after construction, so the renderer methods need injection to have
 * completed.
 */
package com.elvifen.library.content;

import android.graphics.Rect;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.elvifen.library.articlemodel.Asset;
import com.elvifen.library.articlemodel.PdfAsset;
import com.elvifen.library.articlemodel.RasterAsset;
import com.elvifen.library.image.BitmapFactory;
import com.elvifen.library.pdf.PdfLibrary;
import com.elvifen.library.pdf.PdfManager;
import com.elvifen.library.utils.FileUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.PrioritizedTaskScheduler;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RendererFactory {
    private final BackgroundExecutor _executor;
    private final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> _pdfScheduler;
    private final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> _rasterScheduler;
    
    @Inject PdfManager _pdfManager;
    @Inject BitmapFactory _bitmapFactory;
    @Inject ThreadUtils _threadUtils;
    @Inject FileUtils _fileUtils;

    @Inject
    public RendererFactory(BackgroundExecutor executor) {
        _executor = executor;

        // Both schedulers are created once here, so all renderers of one kind share one queue for
        // this singleton's lifetime.
        _pdfScheduler = new PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>>(_executor, 1);
        _rasterScheduler = new PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>>(_executor, 1);
    }

    public AbstractRenderer rendererForAsset(Asset asset) {
        AbstractRenderer renderer;

        if (asset instanceof PdfAsset) {
            // PDF renderers made here are not scalable and get no sub-page region; their declared
            // size comes from the asset, while raster renderers get no declared size.
            renderer = new PdfAssetRenderer((PdfAsset) asset, _pdfScheduler, _pdfManager, false, null, _threadUtils,
                    _bitmapFactory, _fileUtils);
            renderer.setContentDeclaredSize(asset.size);
        } else if (asset instanceof RasterAsset) {
            renderer = new RasterAssetRenderer((RasterAsset) asset, _rasterScheduler, _bitmapFactory);
        } else {
            // A null asset fails both instanceof checks and then throws NullPointerException from
            // getClass while the message is built.
            throw new IllegalArgumentException("Invalid asset type: " + asset.getClass().getName());
        }
        return renderer;
    }

    @SuppressWarnings ("SameParameterValue")
    public AbstractRenderer rendererForPdfAsset(PdfAsset asset, boolean scalable, Rect subPageRegion) {
        PdfAssetRenderer renderer = new PdfAssetRenderer(asset, _pdfScheduler, _pdfManager, scalable,
                subPageRegion, _threadUtils, _bitmapFactory, _fileUtils);
        renderer.setContentDeclaredSize(asset.size);
        return renderer;
    }

    public void logResourceInformation() {
        PdfLibrary pdfLibrary = _pdfManager.getPdfLibrary();
        pdfLibrary.logResourceInformation();
    }
}
