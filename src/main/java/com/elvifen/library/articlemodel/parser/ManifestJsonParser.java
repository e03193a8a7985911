/*
 * Streams a manifest JSON object into a ManifestJsonDescriptor, using a Jackson parser from the
 * injected JsonFactory. Top-level version and targetViewer become Version values. Each object in
 * the resources array under _links becomes a Resource keyed by its href, and those with the
 * symbolic-link media type are also added to sharedResources. Unknown top-level fields are logged
 * and skipped.
 */
package com.elvifen.library.articlemodel.parser;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.vo.ManifestJsonDescriptor;
import com.elvifen.library.model.vo.Resource;
import com.elvifen.library.utils.Version;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ManifestJsonParser {
	@Inject
	JsonFactory _jsonFactory;

	@Inject
	public ManifestJsonParser() {
	}

	public ManifestJsonDescriptor parse(InputStream in) throws IOException {
		ManifestJsonDescriptor manifestJsonDescriptor = new ManifestJsonDescriptor();

		JsonParser jp = _jsonFactory.createParser(in);
		// The first token must be START_OBJECT; anything else is rejected.
		if (jp.nextToken() != JsonToken.START_OBJECT) { // skip the opening START_OBJECT
			// An empty stream gives a null token here, so it is rejected in the same way as a
			// top-level array or scalar.
			throw new IOException("Manifest JSON is empty or its top level is not an object.");
		}
		// Each pass starts on a FIELD_NAME token, and the loop stops at the closing brace of the
		// top-level object.
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jp.getCurrentName();
			jp.nextToken(); // move to value
			if ("version".equals(fieldName)) {
				manifestJsonDescriptor.formatVersion = Version.fromString(jp
						.getText());
			} else if ("targetViewer".equals(fieldName)) {
				manifestJsonDescriptor.targetViewerVersion = Version
						.fromString(jp.getText());
			} else if ("dateModified".equals(fieldName)) {
				// ignored
			} else if ("_links".equals(fieldName)) {
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					fieldName = jp.getCurrentName(); // expected "resources"
					if ("resources".equals(fieldName)) {
						// start an array of links
						jp.nextToken();
						// Each array element is expected to be an object; the inner loop consumes
						// its fields up to its END_OBJECT.
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							// each JSON token is a complete resources mapping
							String href = null, type = null;
							// Fields missing from a resource object keep these defaults, so
							// {"href":"a.png","length":12} yields Resource("a.png", null, 12,
							// null).
							int length = 0;
							String md5 = null;

							while (jp.nextToken() != JsonToken.END_OBJECT) {
								fieldName = jp.getCurrentName();
								jp.nextToken();
								if ("href".equals(fieldName)) {
									href = jp.getText();
								} else if ("type".equals(fieldName)) {
									type = jp.getText();
								} else if ("length".equals(fieldName)) {
									// getIntValue needs a numeric token, so a quoted value such as
									// "12" makes Jackson throw.
									length = jp.getIntValue();
								} else if ("md5".equals(fieldName)) {
									md5 = jp.getText();
								} else {
									// unsupported attributes
									jp.skipChildren();
								}
							}
							// build one resource
							Resource resource = new Resource(href, type,
									length, md5);
							manifestJsonDescriptor.resources
									.put(href, resource);

							// A shared resource is both in the resources map and in
							// sharedResources.
							if ("application/vnd.adobe.symboliclink+json"
									.equals(resource.type)) {
								manifestJsonDescriptor.sharedResources
										.add(resource);
							}
						}
					} else {
						// else skip the whole thing
						jp.skipChildren();
					}
				}
			} else {
				DpsLog.w(DpsLogCategory.PARSING,
						"Unrecognized entitlement response field '%s'.",
						fieldName);
				// skipChildren jumps past a nested object or array value and does nothing for a
				// scalar, so the loop stays aligned on the next field name.
				jp.skipChildren();
			}
		}

		return manifestJsonDescriptor;
	}
}
