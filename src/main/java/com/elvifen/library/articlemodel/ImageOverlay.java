/*
 * Image overlay data: the main asset and thumbnail, background colors, and scaling and
 * justification settings, defaulting to no scaling and centered in both directions.
 */
package com.elvifen.library.articlemodel;

public class ImageOverlay extends Overlay {

	public Asset asset;
	public Asset thumbnail;
	public int backgroundColor = 0x00000000;
	public ScalingBehavior scalingBehavior = ScalingBehavior.NONE;
	public VerticalJustification verticalJustification = VerticalJustification.CENTER;
	public HorizontalJustification horizontalJustification = HorizontalJustification.CENTER;
	public int pdfBackgroundColor = 0xFFFFFFFF;
	
	public ImageOverlay(String id) {
		super(id);
	}

}
