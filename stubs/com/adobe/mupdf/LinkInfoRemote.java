package com.adobe.mupdf;

/**
 * Stand-in for the PDF renderer's link to a page of another document
 * (com.adobe.mupdf.LinkInfoRemote).
 */
public class LinkInfoRemote extends LinkInfo {
	public final String fileSpec;
	public final int pageNumber;
	public final boolean newWindow;

	public LinkInfoRemote(float left, float top, float right, float bottom, String fileSpec, int pageNumber,
			boolean newWindow) {
		super(left, top, right, bottom);
		this.fileSpec = fileSpec;
		this.pageNumber = pageNumber;
		this.newWindow = newWindow;
	}
}
