/*
 * Base for a PDF document shared by reference count: callers AddRef through the library and
 * Release when done, and the library closes the document when the count reaches zero. It holds the
 * flags subclasses use to allow only one pending page render and to track whether the document is
 * open. It also passes page-bitmap results to every attached sink.
 */
package com.elvifen.library.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.mupdf.LinkInfo;
import com.adobe.reader.IPdfDocumentAdviseSink;
import com.elvifen.library.image.RefCountedBitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PdfDocument
{
    public abstract void getPageBitmapAsync(PdfPageBitmapRequest request);
    public abstract RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest request);
    public abstract void cancelGetPageBitmap();
    public abstract LinkInfo[] getPageLinks(int pageNum);

    protected final String _filePath;
    protected final PdfLibrary _pdfLibrary;
    /**
     * Guarded by this object's lock; it never goes below zero.
     */
    protected int _refCount = 0;
    protected List<IPdfDocumentAdviseSink> _sinkList = new ArrayList<>();
    /**
     * True while a page render is pending; subclasses set it with compareAndSet so a second
     * request fails. It is cleared by result delivery, cancel or close.
     */
    protected AtomicBoolean _renderPending = new AtomicBoolean(false);
    /**
     * Volatile because isOpened reads it without the lock.
     */
    protected volatile boolean _opened = false;
    protected LinkInfo[] _linkInfo = null;

    // Public API
    // ^^^^^^^^^^

    public PdfDocument(PdfLibrary pdfLibrary, String filePath)
    {
        this._pdfLibrary = pdfLibrary;
        this._filePath = filePath;
    }

    public synchronized void AddRef()
    {
        this._refCount++;
    }

    public synchronized int Release()
    {
        if (this._refCount > 0)
        {
            this._refCount--;
        }
        else
        {
            // A Release at zero is unbalanced and throws instead of going negative.
            throw new UnsupportedOperationException("Invalid refCount in PdfDocument.Release().");
        }

        return this._refCount;
    }

    public synchronized void attachSink(IPdfDocumentAdviseSink sink)
    {
        // Null and duplicate sinks are ignored, so a sink gets each result once.
        if (sink != null && !this._sinkList.contains(sink))
        {
            this._sinkList.add(sink);
        }
    }

    public synchronized void detachSink(IPdfDocumentAdviseSink sink)
    {
        if (sink != null && this._sinkList.contains(sink))
        {
            this._sinkList.remove(sink);
        }
    }

    public boolean open()
    { return true; }

    public boolean isOpened()
    { return this._opened; }

    public synchronized void close()
    {
        // Clearing the render flag lets a later request proceed even if a result never arrives.
        this._renderPending.set(false);
        this._opened = false;
    }

    public String getFilePath()
    { return this._filePath; }

    // Library/Document Messages
    // ^^^^^^^^^^^^^^^^^^^^^^^^^

    public void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox)
    {
        // Cleared before notifying sinks, so a sink may issue the next request from its callback.
        this._renderPending.set(false);

        List<IPdfDocumentAdviseSink> sinkListCopy;

        synchronized(this)
        {
            // Sinks are called on a copy, outside the lock, so they may attach or detach during
            // the callback without disturbing the loop.
            sinkListCopy = new ArrayList<>(this._sinkList);
        }

        for (IPdfDocumentAdviseSink sink : sinkListCopy)
        {
            sink.onPageBitmapReady(status, pageNum, bitmap, cropBox);
        }
    }
}
