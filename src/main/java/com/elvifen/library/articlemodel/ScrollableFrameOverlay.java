/*
 * Bindable frame overlay holding child overlays, overlays grouped per grid chunk, and scroll
 * settings: scroll indicators are shown by default.
 */
package com.elvifen.library.articlemodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class ScrollableFrameOverlay extends BindableOverlay {
	
	// Overlays grouped per chunk of the frame's grid
	public Overlay[][][] overlayChunkGrid;
	
	public boolean showScrollIndicators = true;

	public final List<Overlay> children = new ArrayList<Overlay>();
	
	public ScrollableFrameOverlay(String id) {
		super(id);
		
		// Scrolling starts disabled in both directions with no scrollable bounds; these repeat the
		// Java defaults for the fields below.
		allowVerticalScroll = false;
		allowHorizontalScroll = false;
		scrollableBounds = null;
		
	}
	
	public boolean allowVerticalScroll;
	
	public boolean allowHorizontalScroll;
	
	public Rect scrollableBounds;

}
