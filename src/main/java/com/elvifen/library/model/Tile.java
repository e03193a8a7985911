package com.elvifen.library.model;

import android.graphics.Rect;

import com.elvifen.library.articlemodel.Asset;
import com.elvifen.library.articlemodel.Dimension;
import com.elvifen.library.articlemodel.Overlay;

import java.util.ArrayList;
import java.util.List;

public class Tile {
	public final int index;
	public final Asset content;
	public final Dimension dimensions;
	/**
	 * The reference is final but the list is not. It starts empty and overlays are added after
	 * construction.
	 */
	public final List<Overlay> overlays = new ArrayList<Overlay>();
	/**
	 * When the tile is rendered on its tile bar, bounds maps the region it occupies onscreen relative to the tile bar.
	 * If there are multiple rows, bounds may have a top or bottom value greater than 1.
	 */
	public final Rect bounds;
	public final Asset browseThumbnail;
	public final Asset scrubberThumbnail;

	/**
	 * @param bounds describes the region it occupies on its tilebar. left and right are values from 0 to 1, taken as
	 *        percentage along the tile bar. Top and bottom are row numbers starting at 0. Multiply row by tileHeight
	 *        to get the top or bottom in pixels relative to the top of the tile bar.
	 */
	public Tile(
			final int index,
			final Asset content,
			final Dimension dimensions,
			final Rect bounds,
			final Asset browseThumbnail,
			final Asset scrubberThumbnail) {
		this.index = index;
		this.content = content;
		this.dimensions = dimensions;
		// Kept as passed, not copied, so changing that Rect later changes this tile too. E.g. with
		// tileHeight 100, top 1 and bottom 2 span 100 to 200 pixels.
		this.bounds = bounds;
		this.browseThumbnail = browseThumbnail;
		this.scrubberThumbnail = scrubberThumbnail;
	}
}
