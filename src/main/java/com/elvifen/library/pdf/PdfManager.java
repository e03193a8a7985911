/*
 * Singleton that picks the PDF engine: getPdfLibrary returns the MuPDF library or the Tetra
 * library according to PdfUtils.enableMuPDF, which it checks on every call. Each library lives in
 * its own holder class, so JVM class initialization builds it once, on first request, and an
 * engine that is never chosen is never constructed.
 */
package com.elvifen.library.pdf;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.elvifen.library.MainApplication;
import com.elvifen.library.utils.PdfUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.PrioritizedTaskScheduler;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Responsible for creating and caching {@link PdfLibrary}.
 */
@Singleton
public class PdfManager
{
    @Inject BackgroundExecutor _backgroundExecutor;
    /**
     * Null until the injector calls initTaskScheduler.
     */
    PrioritizedTaskScheduler<Integer, ListenableFutureTask<Boolean>> _taskScheduler;

    private static class TetraPdfLibraryHolder
    {
        /**
         * Runs once on first access, so the native library load and viewer setup happen only if
         * this engine is requested.
         */
        public static final TetraPdfLibrary tetraPdfLibraryInstance = new TetraPdfLibrary(MainApplication.getAppContext());
    }

    private static class MuPdfLibraryHolder
    {
        public static final MuPdfLibrary muPdfLibraryInstance = new MuPdfLibrary(MainApplication.getAppContext());
    }

    @Inject
    public PdfManager()
    {
    }

    /**
     * Called by the injector after the fields are set.
     */
    void initTaskScheduler()
    {
        this._taskScheduler = new PrioritizedTaskScheduler<>(_backgroundExecutor, 1);
    }

    public PdfLibrary getPdfLibrary()
    {
        if (PdfUtils.enableMuPDF)
        {
            return MuPdfLibraryHolder.muPdfLibraryInstance;
        }
        else
        {
            return TetraPdfLibraryHolder.tetraPdfLibraryInstance;
        }
    }
}
