/*
 * Holds the settings of an overlay that groups other overlays. These are its layout policy,
 * display flags, transition duration, child overlays, named states with their sets of strings, and
 * events. The id is passed on to BindableOverlay.
 */
package com.elvifen.library.articlemodel.parser;

import com.elvifen.library.articlemodel.BindableOverlay;
import com.elvifen.library.articlemodel.Overlay;
import com.elvifen.library.articlemodel.OverlayEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

class ContainerOverlay extends BindableOverlay {

    enum LayoutPolicy {
        NONE("none"),
        SNAP("snap");

        private String _name;

        private LayoutPolicy(final String name) {
            _name = name;
        }

        @Override
        public String toString() {
            return _name;
        }

        /**
         * Matching is exact and case-sensitive, unlike AssetType. A null or unknown value throws
         * IllegalArgumentException instead of falling back to NONE.
         */
        public static LayoutPolicy fromString(final CharSequence value) {
            if (null != value) {
                for (final LayoutPolicy lp : values()) {
                    if (lp.toString().contentEquals(value)) {
                        return lp;
                    }
                }
            }
            
            throw new IllegalArgumentException("Unknown container overlay layout type");
        }
    };

    /**
     * Stays NONE unless code assigns another policy.
     */
    public LayoutPolicy layoutPolicy = LayoutPolicy.NONE;
    public boolean showScrollIndicators = true;
    public boolean hiddenUntilTriggered = false;
    public boolean circularViewEnabled = false;
    public int stateTransitionDuration = 500;

    // Default state
    public String defaultState;

    // Children
    public final List<Overlay> children = new ArrayList<Overlay>();

    // States
    public final LinkedHashMap<String, Set<String>> overlayStates =
            new LinkedHashMap<String, Set<String>>();

    // Events & Events bindings
    public final List<OverlayEvent> overlayEvents = new ArrayList<OverlayEvent>();

    /** Constructor */
    public ContainerOverlay(final String id) {
        super(id);
    }
}
