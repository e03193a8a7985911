/*
 * Mutable holder for one overlay asset; type is RASTER until a parser sets it.
 */
package com.elvifen.library.articlemodel.parser;

import com.elvifen.library.articlemodel.Dimension;

class OverlayAsset
{
    public String id;
    public String source;
    public String tag;
    public AssetType type = AssetType.RASTER;
    public Dimension size;
}
