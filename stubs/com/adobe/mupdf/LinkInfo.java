package com.adobe.mupdf;

import android.graphics.RectF;

/**
 * Stand-in for the PDF renderer's hyperlink record (com.adobe.mupdf.LinkInfo): a link area on a
 * page, in page units with the origin at the page's top left. scaledRect is filled by the viewer
 * with the area at the current zoom.
 */
public class LinkInfo {
	public final RectF rect;
	public RectF scaledRect;

	public LinkInfo(float left, float top, float right, float bottom) {
		rect = new RectF(left, top, right, bottom);
	}
}
