/*
 * Web view overlay data: the page Uri plus display and interaction options; by default user
 * interaction is on and every other flag is off.
 */
package com.elvifen.library.articlemodel;

import android.net.Uri;

public class WebviewOverlay extends Overlay {

	public Uri uri;
	public boolean hasSoftBottom = false;
	public boolean autoStart = false;
	public int autoStartDelay = 0;
	public boolean useTransparentBackground = false;
	public boolean userInteractionEnabled = true;
	public boolean scaleContentToFit = false;
	public boolean isTrustedContent = false;

	public WebviewOverlay(String id) {
		super(id);
	}
}
