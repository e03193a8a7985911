/*
 * Maps the rendition type attribute to an asset kind, using the names the XML carries.
 */
package com.elvifen.library.articlemodel.parser;

enum AssetType {
    RASTER("raster"),
    PDF("pdf"),
    HTML("web");

    private String _name;

    private AssetType(final String name) {
        this._name = name;
    }

    @Override
    public String toString() {
        return this._name;
    }

    /**
     * Matching ignores case, so "WEB" gives HTML. Any other value throws IllegalArgumentException.
     */
    static AssetType fromString(final String name) {
        for (final AssetType type : values()) {
            if (name.equalsIgnoreCase(type.toString())) {
                return type;
            }
        }

        throw new IllegalArgumentException("Unknown asset type");
    }
}
