/*
 * Video overlay data: the video Uri and source plus playback options; by default it plays in
 * context, allows pause and hides when finished.
 */
package com.elvifen.library.articlemodel;

import android.net.Uri;

public class VideoOverlay extends Overlay {

	public Uri uri;
	public String source;
	public boolean playInContext = true;
	public boolean showControlsByDefault = false;
	public boolean autoStart = false;
	public int autoStartDelay = 0;
	public boolean hideWhenFinishedPlaying = true;
	public boolean allowPause = true;	
	
	public VideoOverlay(String id) {
		super(id);
	}
}
