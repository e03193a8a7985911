/*
 * Holds one rendition parsed from a rendition tag: its type, href, resolved URI, overlay flag and
 * size.
 */
package com.elvifen.library.articlemodel.parser;

import android.net.Uri;

import com.elvifen.library.articlemodel.Dimension;

class AssetRendition {

    public AssetType type;
    public String source;
    public Uri uri;
    public boolean includesOverlays = false;
    public Dimension size;
    public boolean paginated = false;

}
