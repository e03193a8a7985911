/*
 * Document backed by a PageView that renders asynchronously: getPageBitmapAsync opens the document
 * on the first request and asks for a page bitmap on later ones. Results return through the base
 * class's sink notification. The synchronous render and the page links are not offered here and
 * return null. Requests keep going through openDocument until onOpened is called.
 */
package com.elvifen.library.pdf;

import com.adobe.mupdf.LinkInfo;
import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.PageView;
import com.elvifen.library.image.RefCountedBitmap;

public class TetraPdfDocument extends PdfDocument
{
    private final PageView _pageView;

    public TetraPdfDocument(TetraPdfLibrary pdfLib, String filePath)
    {
        super(pdfLib, filePath);

        _pageView = new PageView(this);
    }

    @Override
    public synchronized void close()
    {
        super.close();
        // The base close runs first, clearing the render flag and the open state before the page
        // view closes.
        _pageView.closeDocument();
    }

    public void postToWorkerThread(Runnable runnableObj)
    {
        if (this._pdfLibrary == null)
        {
            throw new IllegalStateException("_pdfLibrary is null");
        }

        ((TetraPdfLibrary)this._pdfLibrary).postToWorkerThread(runnableObj);
    }

    // OBTAIN PDF BITMAP
    // ^^^^^^^^^^^^^^^^^

    /**
     * Starts rendering the requested page. Opens the document first
     * if it is not open yet. Only one request may be pending at a time.
     * @param request
     */
    @Override
    public synchronized void getPageBitmapAsync(PdfPageBitmapRequest request)
    {
        // Throws if a previous request has not yet been answered, cancelled or closed.
        if (!this._renderPending.compareAndSet(false, true))
        {
            throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
        }

        this._pdfLibrary.onGetPageBitmap(this);

        // Until onOpened sets _opened, requests go to openDocument, which is given the request.
        if (!_opened)
        {
            _pageView.openDocument(request);
        }
        else
        {
            _pageView.getPageBitmap(request);
        }
    }

    @Override
    public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest pdfPageBitmapRequest)
    {
        return null;
    }

    @Override
    public void cancelGetPageBitmap()
    {
        // getAndSet makes the page view cancel only when a render was actually pending, and only
        // once.
        if (this._renderPending.getAndSet(false))
        {
            this._pageView.cancelGetPageBitmap();
        }
    }

    public void trimCache(ARDocViewManager docViewManagerExcluded)
    {
        // Does nothing without a library; the given view manager is passed on to be left out of
        // trimming.
        if (this._pdfLibrary != null)
        {
            ((TetraPdfLibrary) _pdfLibrary).trimCache(docViewManagerExcluded);
        }
    }

    public void onOpened()
    {
        this._opened = true;
    }

    // ACCESSOR AND MUTATOR METHODS
    // ^^^^^^^^^^^^^^^^^^^^^^^^^^^^

    public PageView getPageView()
    {
        return _pageView;
    }

    @Override
    public LinkInfo[] getPageLinks(int pageNum)
    {
        return  null;
    }
}
