/*
 * Asset for one page of a PDF, adding a page index and optional link info.
 */
package com.elvifen.library.articlemodel;

import android.net.Uri;

import com.adobe.mupdf.LinkInfo;
import com.elvifen.library.utils.PdfUtils;

public class PdfAsset extends Asset {

	public int pageIndex = 0;
	public LinkInfo[] hyperLinks = null;
	
	public PdfAsset(Uri uri, String oldSource, int pageIndex, Dimension size) {
		// The source passes through PdfUtils.getSourceWithoutPageIndex before storage; the page
		// index is kept in its own field.
		super(uri, PdfUtils.getSourceWithoutPageIndex(oldSource), size);
		this.pageIndex = pageIndex;
	}

}
