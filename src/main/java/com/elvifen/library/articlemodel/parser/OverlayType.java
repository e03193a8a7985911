/*
 * Overlay kinds, each tied to the exact string that names it in content, such as "360" for
 * IMAGE_SEQUENCE.
 */
package com.elvifen.library.articlemodel.parser;

public enum OverlayType
{
    AD                  ("ad"),
    APPLICATION         ("application"),
    AUDIO               ("audio"),
    BUTTON              ("button"),
    CONTAINER           ("container"),
    HYPERLINK           ("hyperlink"),
    IMAGE               ("image"),
    IMAGE_PAN           ("imagepan"),
    IMAGE_SEQUENCE      ("360"),
    PANORAMA            ("panorama"),
    SCROLLABLE_FRAME    ("scrollable frame"),
    SLIDESHOW           ("slideshow"),
    VIDEO               ("video"),
    WEBVIEW             ("webview");

    private String _name;

    OverlayType( String name )
    {
        _name = name;
    }

    /**
     * Returns the content string rather than the constant name, and fromString matches against
     * this.
     */
    public String toString()
    {
        return _name;
    }

    /**
     * A linear, case-sensitive match on toString: "video" gives VIDEO, while "Video", an unknown
     * value or null all throw IllegalArgumentException.
     */
    public static OverlayType fromString( String value )
    {
        if( value != null )
        {
            for( OverlayType type : values() )
            {
                if( value.equals( type.toString() ) )
                    return type;
            }
        }

        throw new IllegalArgumentException( "Unknown overlay type" );
    }
}
