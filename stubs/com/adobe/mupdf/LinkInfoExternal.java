package com.adobe.mupdf;

/**
 * Stand-in for the PDF renderer's link to a URI (com.adobe.mupdf.LinkInfoExternal).
 */
public class LinkInfoExternal extends LinkInfo {
	public final String url;

	public LinkInfoExternal(float left, float top, float right, float bottom, String url) {
		super(left, top, right, bottom);
		this.url = url;
	}
}
