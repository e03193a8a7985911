package com.adobe.mupdf;

/**
 * Stand-in for the PDF renderer's link to a page of the same document
 * (com.adobe.mupdf.LinkInfoInternal); pageNumber counts from 0.
 */
public class LinkInfoInternal extends LinkInfo {
	public final int pageNumber;

	public LinkInfoInternal(float left, float top, float right, float bottom, int pageNumber) {
		super(left, top, right, bottom);
		this.pageNumber = pageNumber;
	}
}
