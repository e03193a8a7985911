/*
 * Link overlay data: target Uri and description, optional up and down state assets given as Uri
 * and source, and flags for confirmation and in-app opening, both off by default.
 */
package com.elvifen.library.articlemodel;

import android.net.Uri;

public class HyperlinkOverlay extends Overlay {
	public Uri uri;
	public String uriDescription;
	public Uri upStateAssetUri;
	public String upStateAssetSource;
	public Uri downStateAssetUri;
	public String downStateAssetSource;
	public boolean requestNavigationConfirmation = false;
	public boolean openInApplication = false;
	
	public HyperlinkOverlay(String id) {
		super(id);
	}
}
