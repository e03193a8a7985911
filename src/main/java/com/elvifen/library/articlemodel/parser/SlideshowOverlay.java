/*
 * Plain data for a slideshow overlay: its assets, an optional button layout and playback settings.
 * Defaults are set where the fields are declared, and values are assigned directly to the public
 * fields.
 */
package com.elvifen.library.articlemodel.parser;

import android.graphics.Rect;

import com.elvifen.library.articlemodel.Asset;
import com.elvifen.library.articlemodel.Overlay;

import java.util.LinkedHashMap;
import java.util.List;

class SlideshowOverlay extends Overlay
{
    /**
     * The LinkedHashMap keeps assets in insertion order, keyed by string.
     */
    public LinkedHashMap<String, Asset> assets;
    public Layout layout;

    public boolean reverseImageOrder = false;

    public boolean crossFadeImages = true;
    public float crossFadeImageDelay = 0.5f;
    public boolean defaultSelected  = true;
    public boolean autoStart        = false;
    public float autoStartDelay     = 0.0f;

    public int loopCount = -1;

    public boolean tapEnabled = true;
    public boolean swipeEnabled = true;
    public boolean swipeStop = false;

    public float autoTransitionDuration = 2.0f;

    public boolean autoPlayStopAtLast = false;

    public SlideshowOverlay( String id )
    {
        super( id );
    }

    /**
     * One slideshow button: its bounds, a stop flag, and the ids it refers to as default, selected
     * and target.
     */
    static final class Button
    {
        public boolean stopEnabled;
        public Rect bounds;
        public String defaultId;
        public String selectedId;
        public String targetId;
    }

    /**
     * Holds the slideshow's buttons and the rectangle it is displayed in.
     */
    static final class Layout
    {
        public List<Button> buttons;
        public Rect displayBounds;
    }
}
