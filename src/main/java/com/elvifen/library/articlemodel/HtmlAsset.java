/*
 * Asset for HTML content; adds nothing to the base uri, source and size.
 */
package com.elvifen.library.articlemodel;

import android.net.Uri;

public class HtmlAsset extends Asset {

	public HtmlAsset(Uri uri, String source, Dimension size) {
		super(uri, source, size);
	}
}
