package com.elvifen.library.content.delegates;

/**
 * Interface for a web view lifecycle delegate
 * 
 * 
 */
public interface IHtmlLifecycle {

	/**
	 * Called when the page finishes loading. Implementations send appear only while IN_VIEW.
	 */
	public void onPageFinished();
}
