/*
 * Wraps an UnknownHostException so android.util.Log prints its trace: getCause hides the wrapped
 * exception, and printStackTrace writes the original's trace.
 */
package com.elvifen.library.debug.log;

import java.io.PrintWriter;
import java.net.UnknownHostException;

class DpsUnknownHostException extends Exception {

	private final UnknownHostException _exception;

	public DpsUnknownHostException(UnknownHostException exception) {
		super(exception);
		_exception = exception;
	}

	@Override
	public void printStackTrace(PrintWriter err) {
		_exception.printStackTrace(err);
	}

	@Override
	public Throwable getCause() {
		return null;
	}
}
