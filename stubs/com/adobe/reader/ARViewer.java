package com.adobe.reader;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * Stand-in for the native PDF viewer (com.adobe.reader.ARViewer): owns the worker thread that
 * document work is posted to. The library argument is the app's PdfLibrary that made it.
 */
public class ARViewer {
	private final HandlerThread _workerThread;
	private final Handler _handler;

	public ARViewer(Context context, Object library) {
		_workerThread = new HandlerThread("ARViewerWorker");
		_workerThread.start();
		_handler = new Handler(_workerThread.getLooper());
	}

	public void postToWorkerThread(Runnable runnable) {
		_handler.post(runnable);
	}

	/**
	 * The stand-in caches no rendered pages, so there is nothing to trim.
	 */
	public void trimCache(ARDocViewManager docViewManagerExcluded) {
	}
}
