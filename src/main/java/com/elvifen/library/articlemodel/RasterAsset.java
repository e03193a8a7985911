/*
 * Asset for raster images; adds nothing to the base uri, source and size.
 */
package com.elvifen.library.articlemodel;

import android.net.Uri;

public class RasterAsset extends Asset {

	public RasterAsset(Uri uri, String source, Dimension size) {
		super(uri, source, size);
	}

}
