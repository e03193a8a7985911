package com.elvifen.library.articlemodel;

import android.graphics.PointF;
import android.graphics.Rect;

/**
 * asset and initialViewport start null. Each instance gets its own mutable anchorPoint.
 */
public class ImagePanOverlay extends Overlay {

	public Asset asset;
	/**
	 * A normalized point (x,y in [0,1]x[0,1]) describing where the overlay should be placed
	 * inside the frame. Defaults to the center (0.5,0.5).
	 */
	public PointF anchorPoint = new PointF(0.5f, 0.5f);
	/**
	 * The initial view (bounds of the overlay visible inside the frame).
	 */
	public Rect initialViewport;
	
	public ImagePanOverlay(String id) {
		super(id);
	}

}
