package com.elvifen.library.chrome;

/**
 * One named style of the chrome theme. Every field stays null when the theme does not set it, and
 * a null field leaves that part of a view's look as it was. Colors are ARGB ints, opacities run
 * from 0 to 1 and font sizes are in sp.
 */
public class ChromeStyleDescriptor {
    public Integer backgroundColor;
    public Float backgroundOpacity;

    public Integer primaryColor;
    public Float primaryOpacity;
    public Integer secondaryColor;
    public Float secondaryOpacity;

    public String fontFace;
    public Integer fontSize;
    public Integer fontColor;

    public String fontFaceHighlighted;
    public Integer fontColorHighlighted;
    public Float fontOpacityHighlighted;

    public String hyperlinkFontFace;
    public Integer hyperlinkFontColor;
}
