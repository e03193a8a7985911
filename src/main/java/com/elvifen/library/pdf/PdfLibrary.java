/*
 * Base for a PDF engine: keeps one document per file path in a shared map and closes and removes a
 * document when its last reference is released. It also tracks the most recently rendered document
 * and holds an extra reference on it, so that document stays open between renders. Subclasses
 * supply document creation and a worker thread for posted work.
 */
package com.elvifen.library.pdf;

import android.content.Context;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;

import java.util.AbstractMap;
import java.util.concurrent.ConcurrentHashMap;

public abstract class PdfLibrary
{
    public abstract PdfDocument newPdfDocument(String filePath);
    public abstract void postToWorkerThread(Runnable runnableObj);

    /**
     * These fields are static, so every PdfLibrary subclass instance shares them; each constructor
     * starts a new empty document map.
     */
    protected static boolean _initialized = false;
    protected static Context _appContext = null;
    protected static PdfDocument _currentPdf = null;
    protected static ConcurrentHashMap<String, PdfDocument> _pdfDocMap = null;

    public PdfLibrary(Context appContext)
    {
        if (appContext == null)
        {
            throw new NullPointerException("context was null");
        }

        _appContext = appContext;
        _pdfDocMap = new ConcurrentHashMap<>();
    }

    public synchronized void releasePdfDocument(PdfDocument pdfDoc)
    {
        // Does nothing before initialization or for null, so onGetPageBitmap can pass the
        // initially null current document.
        if (_initialized && pdfDoc != null)
        {
            // Close and forget the document once its last reference is released.
            if (pdfDoc.Release() == 0)
            {
                DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.releasePdfDocument: %s", pdfDoc.getFilePath());

                pdfDoc.close();
                // Removed by path after close, so the next newPdfDocument for that path builds a
                // fresh document.
                _pdfDocMap.remove(pdfDoc.getFilePath());
            }
        }
    }

    public synchronized void onGetPageBitmap(PdfDocument pdfDoc)
    {
        DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.onGetPageBitmap: %s", pdfDoc.getFilePath());

        releasePdfDocument(_currentPdf);    // Release the previously current document
        // Keeps exactly one extra reference: switching from A to B drops A's reference and takes
        // one on B, which closes A if its callers have already released it.
        _currentPdf = pdfDoc;
        _currentPdf.AddRef();					// This will hold document open
    }

    public synchronized void logResourceInformation()
    {
        DpsLog.d(DpsLogCategory.PDF, "PdfLibrary: %d pdf documents are currently open.", _pdfDocMap.size());

        // The cast makes keySet resolve to AbstractMap's Set-returning signature rather than
        // ConcurrentHashMap's own.
        for (String path : ((AbstractMap<String, PdfDocument>) _pdfDocMap).keySet())
        {
            DpsLog.v(DpsLogCategory.PDF, "PdfLibrary: pdf document is open: %s", path);
        }
    }

    public PdfDocument getCurrentPdf()
    {
        return _currentPdf;
    }
}
