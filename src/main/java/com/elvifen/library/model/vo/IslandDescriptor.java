package com.elvifen.library.model.vo;

/**
 * Offsets are at 96 DPI. A top of 192 means two inches, or 384 pixels on a 192 DPI screen.
 */
public class IslandDescriptor {
	/*
	 * The island is positioned in an absolute way based on its top left corner. top is
	 * the distance from the top of the island to the top of the scrolling
	 * container, in pixels @ 96 DPI
	 */
	public Integer top = null;
	/*
	 * The island is positioned in an absolute way based on its top left corner. left is
	 * distance from the left of the island to the left of the scrolling
	 * container, in pixels @ 96 DPI
	 */
	public Integer left = null;
	/* Type of the card to be used in this island */
	public String cardType = null;
}
