package com.elvifen.library.content.overlays;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The video bar of the full-screen player: its full-screen button leaves full screen.
 */
public class FullscreenCustomVideoControls extends CustomVideoControls {

	public FullscreenCustomVideoControls(Context context) {
		super(context);
		setFullscreenState(FullscreenState.YES);
	}

	public FullscreenCustomVideoControls(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFullscreenState(FullscreenState.YES);
	}
}
