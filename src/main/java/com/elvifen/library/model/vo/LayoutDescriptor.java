package com.elvifen.library.model.vo;

import java.util.List;

public class LayoutDescriptor extends EntityDescriptor {

	/* Indicates wheather its a grid layout or masonry layout */
	public String layoutType = null;
	/* Number of cells per line of this layout */
	public Integer cellsPerLine = null;
	/* Aspect ratio of a cell */
	public Float cellAspectRatio = null;
	/* Left margin of a cell */
	public String lateralMargin = null;
	/* Top margin of a cell */
	public String topMargin = null;
	/* Right margin of a cell */
	public String gutter = null;

	/**
	 * Null means no background color was given, which is distinct from every color value.
	 */
	public Integer backgroundColor = null;
	/**
	 * Boxed, so null means unset rather than false.
	 */
	public Boolean useBackgroundImage = null;

	/* List of islands in this layout */
	public List<IslandDescriptor> islands = null;
	public List<CardTemplateDescriptor> cardTemplates = null;
}
