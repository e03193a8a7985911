package com.adobe.reader;

import android.content.Context;

import javax.inject.Inject;

/**
 * Stand-in for the native PDF viewer's application object (com.adobe.reader.ARApp): holds the
 * application context and the viewer's bitmap pool bookkeeping. The app lists it among its static
 * injections, which hand it the application context at start-up.
 */
public class ARApp {
	@Inject static Context _context;
	private static final BitmapPool _bitmapPool = new BitmapPool();

	public static synchronized void init(Context context) {
		_context = context;
	}

	public static BitmapPool getBitmapPool() {
		return _bitmapPool;
	}

	/**
	 * Counts the documents the viewer was asked to open; the stand-in pools no bitmaps.
	 */
	public static class BitmapPool {
		private int _documentCount = 0;

		public synchronized void onNewPDFDocument() {
			_documentCount++;
		}
	}
}
