package com.adobe.reader;

import java.io.File;

/**
 * Stand-in for the native PDF viewer's loader (com.adobe.reader.JNIInitializer): loads the viewer's
 * native library from the given path. No such library ships with the stand-ins, so on a normal
 * install this reports false and the app logs that the viewer could not be initialized.
 */
public class JNIInitializer {
	private static boolean _initialized = false;

	public static synchronized boolean ensureInit(String libraryPath) {
		if (!_initialized && libraryPath != null && new File(libraryPath).isFile()) {
			try {
				System.load(libraryPath);
				_initialized = true;
			} catch (UnsatisfiedLinkError e) {
				_initialized = false;
			}
		}
		return _initialized;
	}
}
