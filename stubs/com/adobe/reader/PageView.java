package com.adobe.reader;

/**
 * Stand-in for the native PDF viewer's page view (com.adobe.reader.PageView). Pages are rendered
 * by the native viewer, which the stand-ins do not have (JNIInitializer reports it missing, so the
 * app makes no PageView then); the stand-in only keeps the document and request state. The
 * document argument is the app's PdfDocument it serves.
 */
public class PageView {
	private final Object _document;
	private Object _pendingRequest = null;
	private boolean _opened = false;

	public PageView(Object document) {
		_document = document;
	}

	public synchronized void openDocument(Object request) {
		_opened = true;
		_pendingRequest = request;
	}

	public synchronized void getPageBitmap(Object request) {
		_pendingRequest = request;
	}

	public synchronized void cancelGetPageBitmap() {
		_pendingRequest = null;
	}

	public synchronized void closeDocument() {
		_opened = false;
		_pendingRequest = null;
	}
}
