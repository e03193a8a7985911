/*
 * Wraps one MuPDF core for a single file: the constructor opens it synchronously and reads every
 * page's link array up front, and getPageBitmapSync renders a tile of a page into a bitmap
 * borrowed from the shared pool. The inherited _renderPending flag allows only one render at a
 * time per document, and each render registers this document as the library's current one. close
 * marks the document closed at once but hands destruction of the native core to the library's
 * worker thread.
 */
package com.elvifen.library.pdf;

import android.graphics.Bitmap;

import com.adobe.mupdf.LinkInfo;
import com.adobe.mupdf.MuPDFCore;
import com.elvifen.library.articlemodel.Dimension;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.image.BitmapPool;
import com.elvifen.library.image.RefCountedBitmap;

public class MuPdfDocument extends PdfDocument
{
    /**
     * Null until the constructor opens the file, and null again after closeInternal runs on the
     * worker thread.
     */
    private MuPDFCore _muPdfCore = null;
    private final BitmapPool _bitmapPool;
    private int _numPages = 0;
    /**
     * One link array per page, indexed by page number and filled once at open, so getPageLinks
     * does no native work.
     */
    private LinkInfo[][] _linkInfos = null;

    public MuPdfDocument(MuPdfLibrary pdfLib, BitmapPool bitmapPool, String filePath)
    {
        super(pdfLib, filePath);

        this._bitmapPool = bitmapPool;

        // The document is opened synchronously on the calling thread.
        try
        {
            // Any exception while opening or reading links lands in the catch and leaves the
            // document unopened.
            _muPdfCore = new MuPDFCore(null, filePath);
            _numPages = _muPdfCore.countPages();

            // Allocated before the loop, so a zero-page file gets an empty array.
            _linkInfos = new LinkInfo[_numPages][];
            for (int i = 0; i < _numPages; i++)
            {
                _linkInfos[i] = _muPdfCore.getPageLinks(i);
            }

            // Reached only after the links of every page were read.
            _opened = true;
        }
        catch (Exception ex)
        {
            _opened = false;
        }

        // A zero-page file stays marked opened but is still logged as invalid.
        if (!_opened || _numPages == 0)
        {
            DpsLog.e(DpsLogCategory.PDF, "Invalid PDF file: " + filePath);
        }
    }

    @Override
    public synchronized void close()
    {
        super.close();
        // The native core is destroyed on the worker thread after this call returns; _opened is
        // already false, so getPageBitmapSync refuses new renders in the meantime.
        _pdfLibrary.postToWorkerThread(new Runnable()
        {
            @Override
            public void run()
            {
                MuPdfDocument.this.closeInternal();
            }
        });
    }

    /**
     * Asynchronous rendering is not provided for MuPDF documents,
     * so this method does nothing. Callers use getPageBitmapSync instead.
     */
    @Override
    public void getPageBitmapAsync(PdfPageBitmapRequest pdfPageBitmapRequest)
    {
    }

    @Override
    public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest pdfPageBitmapRequest)
    {
        Bitmap bitmap = null;
        final PdfPageBitmapRequest pdfPageBitmapRequestCopy = pdfPageBitmapRequest;
        RefCountedBitmap refBitmap = null;

        if (!_opened)
        {
            return refBitmap;
        }

        // Only one sync render may run per document; a second concurrent caller gets an exception
        // instead of waiting.
        if (!_renderPending.compareAndSet(false, true))
        {
            throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
        }

        // Makes this the library's current document, which takes an extra reference that keeps it
        // open.
        _pdfLibrary.onGetPageBitmap(this);

        // The output bitmap matches the requested tile, not the whole page.
        Dimension reqBitmapSize = new Dimension(pdfPageBitmapRequestCopy.srcRect.width(), pdfPageBitmapRequestCopy.srcRect.height());

        try
        {
            // If the pool returns no bitmap, rendering is skipped and this method returns null.
            refBitmap = _bitmapPool.getBitmap(reqBitmapSize, Bitmap.Config.ARGB_8888, false);

            if (refBitmap != null)
            {
                bitmap = refBitmap.getBitmap();

                // Full page size at the requested zoom, e.g. a 612x792 declared page at zoom 2.0
                // becomes 1224x1584; srcRect then picks a tile inside that area.
                int sourceWidth = (int)Math.round(pdfPageBitmapRequestCopy.declaredSize.width * pdfPageBitmapRequestCopy.zoomLevel);
                int sourceHeight = (int)Math.round(pdfPageBitmapRequestCopy.declaredSize.height * pdfPageBitmapRequestCopy.zoomLevel);

                // Render the source rectangle of the page, scaled to the zoomed page size.
                _muPdfCore.drawPage(
                                bitmap,
                                pdfPageBitmapRequestCopy.pageNum,
                                sourceWidth,
                                sourceHeight,
                                pdfPageBitmapRequestCopy.srcRect.left,
                                pdfPageBitmapRequestCopy.srcRect.top,
                                pdfPageBitmapRequestCopy.srcRect.width(),
                                pdfPageBitmapRequestCopy.srcRect.height(),
                                pdfPageBitmapRequestCopy.isOverlay);

                // Thread.interrupted also clears the interrupt flag; a render whose thread was
                // interrupted hands its bitmap back to the pool and returns null.
                if (Thread.interrupted())
                {
                    refBitmap.release();
                    refBitmap = null;
                }
            }
        }
        catch (OutOfMemoryError memoryError)
        {
            throw memoryError;
        }
        finally
        {
            // Cleared on every exit path, including thrown errors, so the next render is not
            // blocked.
            _renderPending.set(false);
        }

        return refBitmap;
    }

    @Override
    public void cancelGetPageBitmap()
    {
        // Only clears the guard flag; a render already inside drawPage is not stopped.
        _renderPending.set(false);
    }

    @Override
    public LinkInfo[] getPageLinks(int pageNum)
    {
        // pageNum must lie between 0 and the page count minus one.
        return _linkInfos[pageNum];
    }

    /**
     * Runs on the worker thread from close; the null check makes a second run a no-op.
     */
    private void closeInternal()
    {
        if (_muPdfCore != null)
        {
            _muPdfCore.onDestroy();
            _muPdfCore = null;
        }
    }
}
