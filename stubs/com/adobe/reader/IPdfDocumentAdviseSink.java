package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Stand-in for the native PDF viewer's render callback (com.adobe.reader.IPdfDocumentAdviseSink).
 * status 0 is success; the bitmap belongs to the viewer and is copied by the receiver.
 */
public interface IPdfDocumentAdviseSink {
	void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox);
}
