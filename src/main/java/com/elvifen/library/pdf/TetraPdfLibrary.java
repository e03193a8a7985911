/*
 * Engine that loads a native PDF library from the app's data directory and, if that succeeds, sets
 * up the app-wide viewer used for worker-thread posts and cache trimming. After a failed load,
 * newPdfDocument returns null and the viewer-backed calls do nothing, because the viewer is never
 * created.
 */
package com.elvifen.library.pdf;

import android.content.Context;

import com.adobe.reader.ARApp;
import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.ARViewer;
import com.adobe.reader.JNIInitializer;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;

public class TetraPdfLibrary extends PdfLibrary
{
    /**
     * Null when native initialization failed; the methods below check for that.
     */
    private static ARViewer _arViewer = null;

    public TetraPdfLibrary(Context appContext)
    {
        super(appContext);

        String libraryPath = appContext.getApplicationInfo().dataDir + "/lib/libAdobeReader.so";

        // Stores the result in the static flag shared with every PdfLibrary subclass.
        _initialized = JNIInitializer.ensureInit(libraryPath);

        if (_initialized)
        {
            ARApp.init(_appContext);

            _arViewer = new ARViewer(_appContext, this);
        }
        else
        {
            DpsLog.e(DpsLogCategory.PDF, "PdfLibrary initialization failed.");
        }
    }

    @Override
    public synchronized PdfDocument newPdfDocument(String filePath)
    {
        if (filePath == null || filePath.isEmpty())
        {
            throw new IllegalArgumentException("PDF filePath argument is invalid.");
        }

        PdfDocument pdfDoc = null;

        if (!_initialized)
        {
            return pdfDoc;
        }

        // The pool is told on every call, including calls that return a cached document.
        ARApp.getBitmapPool().onNewPDFDocument();

        // Initialize only if new
        pdfDoc = _pdfDocMap.get(filePath);

        if (pdfDoc == null)
        {
            DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", filePath);

            pdfDoc = new TetraPdfDocument(this, filePath);
            _pdfDocMap.put(filePath, pdfDoc);
        }

        // One reference per call; the caller must release it through releasePdfDocument.
        pdfDoc.AddRef();

        return pdfDoc;
    }

    @Override
    public void postToWorkerThread(Runnable runnableObj)
    {
        if (_arViewer != null)
        {
            _arViewer.postToWorkerThread(runnableObj);
        }
    }

    public synchronized void trimCache(ARDocViewManager docViewManagerExcluded)
    {
        if (_arViewer != null)
        {
            _arViewer.trimCache(docViewManagerExcluded);
        }
    }
}
