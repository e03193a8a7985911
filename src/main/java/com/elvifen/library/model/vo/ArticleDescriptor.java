package com.elvifen.library.model.vo;

import com.elvifen.library.articlemodel.Dimension;
import com.elvifen.library.articlemodel.LayoutType;
import com.elvifen.library.articlemodel.Overlay;
import com.elvifen.library.articlemodel.parser.ContentStackAsset;
import com.elvifen.library.model.Tile;
import com.elvifen.library.model.enums.Orientation;
import com.elvifen.library.utils.Version;

import java.util.List;

/**
 * Most fields are boxed and start null, meaning "not known yet". Unboxing one in a condition
 * before a null check throws NullPointerException. isParsed is the exception: it starts false.
 */
public class ArticleDescriptor extends DynamicContentDescriptor {
	/* State of hide from browse page */
	public Boolean hideFromBrowsePage = null;
	/* Indicates if entity can access, one of {unknown, no, yes} */
	public String accessState = null;
	/* Indicates if this articles is to be to be given to all the users or not */
	public Boolean includeInHome = null;
	/* Indicates wheather this article is fit to screen or not */
	public Boolean isFitToScreen = null;
	/* Number of pages in this article */
	public Integer pages = null;
	/* List of the tiles of this article */
	public List<Tile> tiles = null;
	/* Layout policy of the article */
	public LayoutType layoutPolicy = null;
	/* Indicates wheather the article can be smooth scrolled or not */
	public Boolean isSmoothscrolling = null;
	/* Format version of the article */
	public Version formatVersion = null;
	/* List of assets used in this article */
	public List<ContentStackAsset> assets = null;
	/* List of overlays used in this article */
	public List<Overlay> overlays = null;
	/* Dimensions of this article */
	public Dimension dimensions = null;
	/* Indicates wheather the article has been parsed */
	public Boolean isParsed = false;
	/* Static text to be rendered on articles HTML page */
	public String articleText = null;
	/* Orientation of this article */
	public Orientation orientation = null;

	/*
	 * Indicated if this document is still in the legacy folio format. Two
	 * possible states: -- null: both eng documents (classic and hybrid) before
	 * this field was added; will be marked when the documents metadata is first
	 * retrieved during runtime -- false: only hybrid eng documents
	 */
	public Boolean isLegacyFolioFormat = null;
	/**
	 * Boxed like the flags above, so it has three states, with null meaning unset.
	 */
	public Boolean isMigrated = null;
	// marks an article that is currently being served by PhoneGap
	public Boolean isServedFromPhoneGap = null;
}
