/*
 * Creates and caches MuPDF-backed documents and owns the single worker thread that runs posted
 * work, such as destroying a document's native core. The constructor blocks until that thread's
 * handler exists, and newPdfDocument hands out one shared document per path, adding a reference on
 * each call.
 */
package com.elvifen.library.pdf;

import android.content.Context;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.image.BitmapPool;

import javax.inject.Inject;

public class MuPdfLibrary extends PdfLibrary
{
    private static MuPdfWorkerThread _workerThread = null;
    /**
     * Set by static injection; it must be in place before newPdfDocument, or documents receive a
     * null pool.
     */
    @Inject static BitmapPool _bitmapPool;

    public MuPdfLibrary(Context appContext)
    {
        super(appContext);

        _initialized = true;

        // Start the worker thread and wait until its handler is ready.
        final Object readySignal = new Object();
        _workerThread = new MuPdfWorkerThread(readySignal);
        _workerThread.start();

        synchronized (readySignal)
        {
            try
            {
                // Looping on isReady covers a thread that signals before this wait starts as well
                // as spurious wakeups; an interrupt ends the wait early without rethrowing.
                while(!_workerThread.isReady())
                {
                    readySignal.wait();
                }
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    @Override
    public synchronized MuPdfDocument newPdfDocument(String filePath)
    {
        if (filePath == null || filePath.isEmpty())
        {
            throw new IllegalArgumentException("PDF filePath argument is invalid.");
        }

        MuPdfDocument pdfDoc = (MuPdfDocument)_pdfDocMap.get(filePath);

        if (pdfDoc == null)
        {
            DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", filePath);

            pdfDoc = new MuPdfDocument(this, _bitmapPool, filePath);
            _pdfDocMap.put(filePath, pdfDoc);
        }

        // Every call adds a reference, e.g. two calls for one path return the same object with a
        // count of 2, so each call needs a matching releasePdfDocument.
        pdfDoc.AddRef();

        return pdfDoc;
    }

    @Override
    public void postToWorkerThread(Runnable runnableObj)
    {
        // Work runs on this library's single worker thread, in posting order.
        _workerThread.post(runnableObj);
    }
}
