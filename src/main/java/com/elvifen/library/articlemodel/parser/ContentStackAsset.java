/*
 * Groups one page's renditions by role; the parser requires content.
 */
package com.elvifen.library.articlemodel.parser;

public class ContentStackAsset {

    public AssetRendition content;
    public AssetRendition scrubber;
    public AssetRendition thumbnail;

}
