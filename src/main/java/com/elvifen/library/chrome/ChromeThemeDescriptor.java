/*
 * Plain data holder for a named theme, with no behaviour of its own: visibility settings, per-view
 * string maps and style descriptors keyed by name.
 */
package com.elvifen.library.chrome;

import java.util.Map;

public class ChromeThemeDescriptor {
    public String name;
    public Object pinchZoom;
    public Map<String, Map<String, String>> views;
    public Map<String, String> hudVisiblity;
    public String signInVisibility;
    public String menuVisibility;
    public Map<String, ChromeStyleDescriptor> styles;
}
