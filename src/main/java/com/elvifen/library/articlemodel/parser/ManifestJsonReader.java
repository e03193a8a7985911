/*
 * Reads a manifest JSON stream through the injected ManifestJsonParser. Any exception, checked or
 * unchecked, is logged and rethrown as ArticleReaderException.
 */
package com.elvifen.library.articlemodel.parser;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.vo.ManifestJsonDescriptor;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ManifestJsonReader {
	@Inject
	ManifestJsonParser _manifestJsonParser;

	@Inject
	public ManifestJsonReader() {
	}

	public ManifestJsonDescriptor readManifestJson(InputStream inManifestJson)
			throws ArticleReaderException {
		try {
			final ManifestJsonDescriptor manifestJson = _manifestJsonParser
					.parse(inManifestJson);

			return manifestJson;
		} catch (Exception e) {
			DpsLog.e(DpsLogCategory.PARSING, e,
					"Failed to read article manifest json");
			throw new ArticleReaderException(e);
		} finally {
			// The stream is closed whatever the outcome, and a failure while closing is ignored so
			// that it cannot hide the parse result or error.
			if (inManifestJson != null)
				try {
					inManifestJson.close();
				} catch (Exception ignore) {
				}
		}
	}
}
