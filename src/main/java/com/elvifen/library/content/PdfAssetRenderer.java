/*
 * Renders one page of a PDF asset into a ref-counted bitmap on a worker thread. The source and
 * draw rectangles come from the current scaling factor and viewport, plus either overlay settings
 * or a sub-page region. Setters that may run on other threads store scaling, viewport and window
 * size under the object's lock, and render() copies them once under that same lock before it
 * builds a PdfPageBitmapRequest. The request goes to one of two page-bitmap paths, chosen per call
 * by a static PdfUtils flag, and both paths lazily create and reuse a PdfDocument that unload()
 * releases. The asynchronous path waits on a monitor for the advise-sink callback for up to 15
 * seconds, and render() turns the status codes it and the synchronous path produce into
 * exceptions.
 */
package com.elvifen.library.content;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.elvifen.library.articlemodel.Dimension;
import com.elvifen.library.articlemodel.HorizontalJustification;
import com.elvifen.library.articlemodel.PdfAsset;
import com.elvifen.library.articlemodel.ScalingBehavior;
import com.elvifen.library.articlemodel.VerticalJustification;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.image.BitmapFactory;
import com.elvifen.library.image.RefCountedBitmap;
import com.elvifen.library.image.RefCountedPdfBitmap;
import com.elvifen.library.pdf.PdfDocument;
import com.elvifen.library.pdf.PdfManager;
import com.elvifen.library.pdf.PdfPageBitmapRequest;
import com.elvifen.library.pdf.PdfPageBitmapResponse;
import com.elvifen.library.utils.FileUtils;
import com.elvifen.library.utils.PdfUtils;
import com.elvifen.library.utils.concurrent.PrioritizedTaskScheduler;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class PdfAssetRenderer extends AbstractRenderer {

    private final PdfAsset _asset;

    /**
     * Becomes true only through setScalingBehavior; when true, render takes the overlay branch and
     * ignores the sub-page region.
     */
    private boolean _isOverlay = false;
    /**
     * When true, render needs a non-empty viewport and setViewport accepts one; when false,
     * setViewport throws and setScalingFactor clamps the factor to the maximum.
     */
    private boolean _isViewportScalable = false;
    /**
     * Created lazily by whichever page-bitmap path runs first, kept across renders, and set back
     * to null by unload so the next render opens a new document.
     */
    private PdfDocument _pdfDoc = null;
    /**
     * May be null; its edges are unscaled page coordinates that render multiplies by the scaling
     * factor.
     */
    private final Rect _subPageRegion;
    private PdfManager _pdfManager;
    ThreadUtils _threadUtils;
    BitmapFactory _bitmapFactory;
    final FileUtils _fileUtils;

    private float _scalingFactor = 1;
    private float _anchorScalingFactor = 1;
    /**
     * Upper bound computed once from the asset; setScalingFactor applies it only when the renderer
     * is neither viewport scalable nor sub-page.
     */
    private final float _maxAnchorScalingFactor;
    /**
     * Viewport used by the previous render, kept so a renderer that is not viewport scalable can
     * detect a changed viewport.
     */
    private Rect _prevViewportRect = new Rect();
    /**
     * Written only under the lock by setViewport, and only with a non-empty rectangle.
     */
    private final Rect _viewportRect = new Rect();
    private Dimension _contentDeclaredSize = null;
    private Dimension _windowSize = null;
    private HorizontalJustification _horizontalJustification = HorizontalJustification.LEFT;
    private VerticalJustification _verticalJustification = VerticalJustification.TOP;
    private ScalingBehavior _scalingBehavior = null;
    /**
     * Sink of the asynchronous path; it is non-null only while a request is in flight, and unload
     * detaches whatever it holds.
     */
    private PdfDocumentAdviseSink _sink = null;

    public PdfAssetRenderer(PdfAsset asset, PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> taskScheduler, PdfManager pdfManager, boolean isViewportScalable, Rect subPageRegion, ThreadUtils threadUtils, BitmapFactory bitmapFactory, FileUtils fileUtils) {
        super(taskScheduler);
        _isViewportScalable = isViewportScalable;
        _asset = asset;
        _pdfManager = pdfManager;
        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
        _fileUtils = fileUtils;
        _subPageRegion = subPageRegion;
        // The cap depends only on the asset, so it is computed once here instead of on every
        // setScalingFactor call.
        _maxAnchorScalingFactor = PdfUtils.calculateMaxAnchorScalingFactor(asset);
    }

    @Override
    public RefCountedBitmap render() throws InterruptedException, ExecutionException {

        // Both page-bitmap paths block, either in a synchronous library call or in a wait of up to
        // 15 seconds, so render must run on a worker thread.
        if (_threadUtils.isMainThread()) {
            throw new IllegalStateException("Should never render a PDF on the main thread!");
        }

        Rect viewportRect;
        float scalingFactor, anchorScalingFactor;
        Dimension windowSize = null;
        // All mutable inputs are copied in one locked block so that concurrent setters cannot mix
        // old and new values within one render.
        synchronized (this) {
            // A scalable renderer with no viewport cancels the render instead of drawing the whole
            // page.
            if (_isViewportScalable && _viewportRect.isEmpty()) {
                throw new CancellationException("render is canceled due to ViewportView's viewport is not set.");
            }

            viewportRect = new Rect(_viewportRect);
            scalingFactor = _scalingFactor;
            anchorScalingFactor = _anchorScalingFactor;
            if (_windowSize != null) {
                windowSize = new Dimension(_windowSize.width, _windowSize.height);
            }

            // Once a non-scalable renderer has rendered with a non-empty viewport, any later
            // render with a different viewport is rejected.
            if (!_prevViewportRect.isEmpty() && !_prevViewportRect.equals(viewportRect) && !_isViewportScalable) {
                throw new IllegalStateException("Should not render with a diff viewport on a non-Scalable render.");
            }

            _prevViewportRect.set(viewportRect);
        }

        final String pdfFilePath = _fileUtils.normalizeUnicodeInFilePath(_asset.uri.getPath());

        // The asset's page index is converted to a zero-based index and clamped at 0; pageIndex 3
        // requests page 2, while 0 or a negative value requests page 0.
        int pageIndex = Math.max(_asset.pageIndex - 1, 0);

        Rect scaledDrawRect = new Rect();
        Rect scaledSrcRect;

        // In overlay mode PdfUtils computes a source rectangle already clipped to the viewport,
        // and the draw rectangle is the same rectangle.
        if (_isOverlay) {
            scaledSrcRect = PdfUtils.calculateOverlaySrcRectClippedToViewport(windowSize, _asset.size, viewportRect, _scalingBehavior, scalingFactor, _verticalJustification, _horizontalJustification);
            scaledDrawRect.set(scaledSrcRect);
        } else if (_subPageRegion != null) {
            // PdfAsset renders to bitmap of size srcRect and draws at drawRect position.
            int scaledSrcTop = Math.round(_subPageRegion.top * scalingFactor);
            // Example: region (100,200,300,400) at factor 1.5 gives a source rectangle of
            // (150,300,450,600) and a window of 300x300.
            int scaledSrcBottom = Math.round(_subPageRegion.bottom * scalingFactor);
            int scaledSrcLeft = Math.round(_subPageRegion.left  * scalingFactor);
            int scaledSrcRight = Math.round(_subPageRegion.right * scalingFactor);
            scaledSrcRect = new Rect(scaledSrcLeft, scaledSrcTop, scaledSrcRight, scaledSrcBottom);

            // The window becomes the scaled region's size and replaces any window size from
            // setWindowSize for this render.
            windowSize = new Dimension(scaledSrcRight - scaledSrcLeft, scaledSrcBottom - scaledSrcTop);

            if (!_isViewportScalable) {
                // renderer will render only the subpage section AND won't perform clipping
                // if this renderer is a viewport scalable renderer, renderer will render the clipped subpage section.
                scaledDrawRect.set(scaledSrcRect);
                // Shifting by the region's scaled origin puts the region's top-left corner at the
                // bitmap origin, so the example becomes (0,0,300,300).
                scaledDrawRect.offset(-scaledSrcLeft, -scaledSrcTop);
            } else if (!viewportRect.isEmpty()) {
                // The viewport is relative to the region, so it is shifted into page coordinates;
                // in the example, viewport (0,0,100,100) becomes (150,300,250,400).
                Rect adjustedViewport = new Rect(viewportRect.left + scaledSrcLeft,
                                                 viewportRect.top + scaledSrcTop,
                                                 viewportRect.right + scaledSrcLeft,
                                                 viewportRect.bottom + scaledSrcTop);
                // Rect.intersect leaves the rectangle unchanged when there is no overlap, so it is
                // emptied explicitly to request nothing instead of the whole region.
                if(!scaledSrcRect.intersect(adjustedViewport)){
                    scaledSrcRect.setEmpty();
                }
                scaledDrawRect.set(scaledSrcRect);
                scaledDrawRect.offset(-scaledSrcLeft, -scaledSrcTop);
            }
        } else {
            // For non-subpage pdf rendering, scale the asset size and clip it to the viewport.
            int scaledSrcWidth = Math.round(_asset.size.width * scalingFactor);
            // Example: an 800x600 asset at factor 2 gives (0,0,1600,1200); with viewport
            // (100,100,500,400), both rectangles become (100,100,500,400).
            int scaledSrcHeight = Math.round(_asset.size.height * scalingFactor);
            scaledSrcRect = new Rect(0, 0, scaledSrcWidth, scaledSrcHeight);

            // An empty viewport means no clipping, so the whole scaled page is requested.
            if (!viewportRect.isEmpty()) {
                if(!scaledSrcRect.intersect(viewportRect)){
                    scaledSrcRect.setEmpty();
                }
            }
            scaledDrawRect.set(scaledSrcRect);
        }

        // The request carries both scaled rectangles and every layout setting, so a page-bitmap
        // path needs no access to this renderer's fields.
        PdfPageBitmapRequest pdfPageBitmapRequest = new PdfPageBitmapRequest();
        pdfPageBitmapRequest.filePath = pdfFilePath;
        pdfPageBitmapRequest.pageNum = pageIndex;
        pdfPageBitmapRequest.zoomLevel = scalingFactor;
        pdfPageBitmapRequest.anchorZoomLevel = anchorScalingFactor;
        pdfPageBitmapRequest.scalingBehavior = _scalingBehavior;
        pdfPageBitmapRequest.srcRect = scaledSrcRect;
        pdfPageBitmapRequest.drawRect = scaledDrawRect;
        pdfPageBitmapRequest.declaredSize = _contentDeclaredSize;
        pdfPageBitmapRequest.viewportRect = viewportRect;
        pdfPageBitmapRequest.windowSize = windowSize;
        pdfPageBitmapRequest.horizontalJustification = _horizontalJustification;
        pdfPageBitmapRequest.verticalJustification = _verticalJustification;
        pdfPageBitmapRequest.isOverlay = _isOverlay;

        PdfPageBitmapResponse pdfPageBitmapResponse;
        if (PdfUtils.enableMuPDF) {
            //getPageBitmapSync PdfBitmap will produce a RefPdfBitmap
            pdfPageBitmapResponse = getPageBitmapViaMuPDF(pdfPageBitmapRequest);
        } else {
            //getPageBitmapAsync PdfBitmap will go through copy path
            pdfPageBitmapResponse = getPageBitmapViaTetra(pdfPageBitmapRequest);
        }

        RefCountedPdfBitmap refPdfBitmap = null;
        // If the response is null, the status checks are skipped and render logs and returns null.
        if (pdfPageBitmapResponse != null) {
            // Status codes: 0 ok, 5 timed out, 6 canceled, 7 out of memory.
            if (pdfPageBitmapResponse.status == 7) {
                throw new OutOfMemoryError("getPageBitmap failed due to out of memory");
            } else if (pdfPageBitmapResponse.status == 6 ||
                    pdfPageBitmapResponse.status == 5) {
                throw new CancellationException("getPageBitmap is canceled.");
            }
            // Any other non-zero status, such as 1 for a page mismatch, fails here, and so does a
            // zero status that comes without a bitmap.
            if (pdfPageBitmapResponse.status != 0 || pdfPageBitmapResponse.refPdfBitmap == null) {
                throw new IllegalStateException("getPageBitmap failed");
            }
            if (pdfPageBitmapResponse.refPdfBitmap != null) {
                // The bitmap is tagged with the geometry that produced it; the crop box is null on
                // the synchronous path.
                pdfPageBitmapResponse.refPdfBitmap.setViewport(viewportRect);
                pdfPageBitmapResponse.refPdfBitmap.setSourceRect(pdfPageBitmapRequest.srcRect);
                pdfPageBitmapResponse.refPdfBitmap.setDrawRect(pdfPageBitmapRequest.drawRect);
                pdfPageBitmapResponse.refPdfBitmap.setScalingFactor(scalingFactor);
                pdfPageBitmapResponse.refPdfBitmap.setCropBox(pdfPageBitmapResponse.cropBox);
                refPdfBitmap = pdfPageBitmapResponse.refPdfBitmap;
            }
        }

        // Guards the log arguments so a missing bitmap logs -1 for its size instead of
        // dereferencing null.
        boolean isBitmapNull = refPdfBitmap == null || refPdfBitmap.getBitmap() == null;
        DpsLog.v(DpsLogCategory.PDF, "PdfAssetRenderer.render() WxH=%dx%d, _subPageRegion:%s, scaledSrcRect:%s, _windowSize:%s, _viewportRect:%s, " +
                        "scaledDrawRect:%s, _asset.uri:%s",
                isBitmapNull ? -1 : refPdfBitmap.getBitmap().getWidth(),
                isBitmapNull ? -1 : refPdfBitmap.getBitmap().getHeight(), _subPageRegion,
                scaledSrcRect, windowSize, viewportRect, scaledDrawRect, _asset.uri);


        return refPdfBitmap;
    }

    /**
     * Asynchronous path: it issues the request and blocks on a private monitor until the sink
     * reports a result, the time limit passes or the thread is interrupted.
     */
    private PdfPageBitmapResponse getPageBitmapViaTetra(PdfPageBitmapRequest pdfPageBitmapRequest) {
        if (_pdfDoc == null) {
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(pdfPageBitmapRequest.filePath);
            if (_pdfDoc == null) {
                throw new IllegalArgumentException("Failed to create PdfDocument.");
            }
        }

        // render pdf pages to bitmap.
        final Object responseReadySignal = new Object();
        // A new sink is made for each call, and the callback notifies this call's monitor.
        _sink = new PdfDocumentAdviseSink(responseReadySignal);
        _pdfDoc.attachSink(_sink);

        // On failure the sink is detached before throwing so that the document does not keep it.
        if (!_pdfDoc.isOpened() && !_pdfDoc.open()) {
            DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d", pdfPageBitmapRequest.filePath, pdfPageBitmapRequest.pageNum);
            _pdfDoc.detachSink(_sink);
            throw new IllegalStateException("Failed to open PDF file.");
        }

        final long beginTime = System.currentTimeMillis();

        // The result arrives later through onPageBitmapReady on the sink.
        _pdfDoc.getPageBitmapAsync(pdfPageBitmapRequest);

        // The status is checked while holding the monitor the callback writes under, so a notify
        // sent before the wait starts is not lost.
        synchronized (responseReadySignal) {
            while (_sink._status == -1) {
                try {
                    // Each wait lasts at most 15 seconds; waking early or by timeout returns to
                    // the loop, which checks the status again.
                    responseReadySignal.wait(15000L);
                } catch (InterruptedException ex) {
                    // On interruption the request is canceled, marked with status 6 and the wait
                    // ends.
                    DpsLog.d(DpsLogCategory.PDF, "getPageBitmap is interrupted: %s, page %d, time %d", pdfPageBitmapRequest.filePath,
                            pdfPageBitmapRequest.pageNum, System.currentTimeMillis() - beginTime);
                    // Cancel the getPageBitmap
                    _pdfDoc.cancelGetPageBitmap();
                    _sink._status = 6;
                    break;
                }

                // Elapsed time is measured from the request's start rather than per wait, so the
                // total wait stays near 15 seconds.
                long totalWaitPeriod = System.currentTimeMillis() - beginTime;

                if (totalWaitPeriod >= 15000L) {
                    DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is timed out: %s, page %d, time %d", pdfPageBitmapRequest.filePath,
                            pdfPageBitmapRequest.pageNum, totalWaitPeriod);
                    _sink._status = 5;
                }

                // On timeout or out of memory, close and release the bad pdf.
                if (_sink._status == 5 ||
                        _sink._status == 7) {
                    // Closing and unloading sets _pdfDoc to null, so the detach below is skipped
                    // and the next render creates a new document.
                    _pdfDoc.close();
                    unload();
                    break;
                }
            }
        }

        if (_pdfDoc != null) {
            _pdfDoc.detachSink(_sink);
        }

        PdfPageBitmapResponse pdfPageBitmapResponse = new PdfPageBitmapResponse();
        pdfPageBitmapResponse.status = _sink._status;
        if (pdfPageBitmapResponse.status == 0) {
            // Verify the response first
            if (pdfPageBitmapRequest.pageNum == _sink._pageNum) {
                pdfPageBitmapResponse.pageNum = _sink._pageNum;

                if (_sink._bitmap != null) {
                    try {
                        // The sink's bitmap is copied into a new ref-counted bitmap; if the
                        // allocation fails, the status becomes 7, which render turns into
                        // OutOfMemoryError.
                        pdfPageBitmapResponse.refPdfBitmap = _bitmapFactory.copyAndCreateRefCountedPdfBitmap(_sink._bitmap);
                        pdfPageBitmapResponse.cropBox = _sink._cropBox;
                    } catch (OutOfMemoryError e) {
                        DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
                        pdfPageBitmapResponse.refPdfBitmap = null;
                        pdfPageBitmapResponse.status = 7;
                    }
                }
            } else {
                DpsLog.e(DpsLogCategory.PDF, "getPageBitmap returns invalid pageNum: %s, page %d, time %d",
                        pdfPageBitmapRequest.filePath, pdfPageBitmapRequest.pageNum,
                        System.currentTimeMillis() - beginTime);
                // Status 1 makes render throw IllegalStateException.
                pdfPageBitmapResponse.status = 1;
            }
        }

        // Cleared so the field refers to a sink only while a request is in flight.
        _sink = null;
        return pdfPageBitmapResponse;
    }

    /**
     * Synchronous path: it blocks in getPageBitmapSync and converts the result into a PDF bitmap.
     */
    private PdfPageBitmapResponse getPageBitmapViaMuPDF(PdfPageBitmapRequest pdfPageBitmapRequest) {
        if (_pdfDoc == null) {
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(pdfPageBitmapRequest.filePath);
            if (_pdfDoc == null) {
                throw new IllegalArgumentException("Failed to create PdfDocument.");
            }
        }

        // Hyperlinks are read once and stored on the asset, before the open check below.
        if (_asset.hyperLinks == null) {
            _asset.hyperLinks = _pdfDoc.getPageLinks(pdfPageBitmapRequest.pageNum);
        }

        if (!_pdfDoc.isOpened() && !_pdfDoc.open()) {
            DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d", pdfPageBitmapRequest.filePath, pdfPageBitmapRequest.pageNum);
            throw new IllegalStateException("Failed to open PDF file.");
        }

        RefCountedBitmap data = null;

        PdfPageBitmapResponse pdfPageBitmapResponse = new PdfPageBitmapResponse();
        try {
            // A null result is reported as canceled (status 6), which render turns into
            // CancellationException.
            data = _pdfDoc.getPageBitmapSync(pdfPageBitmapRequest);

            if (data != null) {
                pdfPageBitmapResponse.status = 0;
                pdfPageBitmapResponse.refPdfBitmap = data.toPdf();
                pdfPageBitmapResponse.cropBox = null;
            } else {
                pdfPageBitmapResponse.refPdfBitmap = null;
                pdfPageBitmapResponse.status = 6;
            }
        } catch (OutOfMemoryError e) {
            DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
            pdfPageBitmapResponse.refPdfBitmap = null;
            pdfPageBitmapResponse.status = 7;
        } finally {
            // Releases this method's reference to the original bitmap after toPdf has produced the
            // response bitmap.
            if (data != null) {
                // Release reference to item
                data.release();
            }
        }

        return pdfPageBitmapResponse;
    }

    @Override
    public boolean isViewportScalable() {
        return _isViewportScalable;
    }

    @Override
    public void setScalingFactor(float anchorScalingFactor, float scalingFactor) {
        // For a whole-page renderer that is not scalable, both factors become the capped anchor;
        // with a cap of 2 and an anchor of 3, both are 2 and the given scalingFactor is ignored.
        if (!_isViewportScalable && _subPageRegion == null) {
            synchronized (this) {
                _anchorScalingFactor = Math.min(_maxAnchorScalingFactor, anchorScalingFactor);
                _scalingFactor = _anchorScalingFactor;
            }
        } else {
            synchronized (this) {
                _anchorScalingFactor = anchorScalingFactor;
                _scalingFactor = scalingFactor;
            }
        }
    }

    @Override
    public void setViewport(Rect viewport) {
        if (!_isViewportScalable) {
            // Only viewport scalable renderers take viewports.
            throw new IllegalStateException("Only viewport scalable renderers take viewports. " +
                    "Non-viewport scalable renderers will render the entire pdf");
        }

        // A null or empty viewport is ignored, so once a viewport is set this method never empties
        // it.
        if (viewport != null && !viewport.isEmpty()) {
            synchronized (this) {
                _viewportRect.set(viewport);
            }
        }
    }

    @Override
    public Rect getViewport() {
        // Returns the field itself, not the copy that render works from.
        return _viewportRect;
    }

    @Override
    public void setContentDeclaredSize(Dimension declaredSize) {
        // Passed unchanged as declaredSize in each later request.
        _contentDeclaredSize = declaredSize;
    }

    @Override
    public void setScalingBehavior(ScalingBehavior scalingBehavior) {
        // Any call, even with null, switches the renderer to overlay mode, and nothing in this
        // class switches it back.
        _isOverlay = true;
        _scalingBehavior = scalingBehavior;
    }

    @Override
    public void setWindowSize(Dimension windowSize) {
        synchronized (this) {
            // Written under the lock because render copies its width and height inside its locked
            // block.
            _windowSize = windowSize;
        }
    }

    @Override
    public void setHorizontalJustification(HorizontalJustification horizontalJustification) {
        _horizontalJustification = horizontalJustification;
    }

    @Override
    public void setVerticalJustification(VerticalJustification verticalJustification) {
        _verticalJustification = verticalJustification;
    }

    @Override
    public void unload() {
        // Detaches the current sink, which may be null, and releases the document through the
        // library; the next render then creates a new one.
        if (_pdfDoc != null) {
            _pdfDoc.detachSink(_sink);
            _pdfManager.getPdfLibrary().releasePdfDocument(_pdfDoc);
            _pdfDoc = null;
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ", uri:" + _asset.uri;
    }

    public Rect getSubPageRegion(){
        return _subPageRegion;
    }

    /**
     * Receives the asynchronous result; a _status of -1 means no answer yet, and the waiting loop
     * also writes 5 or 6 into it.
     */
    class PdfDocumentAdviseSink implements IPdfDocumentAdviseSink {
        private final Object _responseReadySignal;

        public int _status = -1;
        public int _pageNum = -1;
        public Bitmap _bitmap = null;
        public Rect _cropBox = null;

        public PdfDocumentAdviseSink(Object responseReadySignal) {
            _responseReadySignal = responseReadySignal;
        }

        @Override
        public void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox) {
            // Notify that the response is ready.
            synchronized (_responseReadySignal) {
                _status = status;
                _pageNum = pageNum;
                _cropBox = cropBox;
                _bitmap = bitmap;
                _responseReadySignal.notify();
            }
        }
    }
}
