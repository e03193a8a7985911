package com.elvifen.library.collectionview.controller;

import java.util.EnumSet;

/**
 * The lifecycle window offered to one entity's content: the WindowLocations laid out as a cross
 * around a center (IN_VIEW for the focused entity, NEAR_RIGHT for its right neighbour, ...), the
 * horizontal arm running LEFT/RIGHT and the vertical arm UP/DOWN. The content consumes the
 * locations it has something to show in; what it leaves is free for the entities beside it.
 * Locations switched off globally (WindowLocation.isEnabled, e.g. while accessibility is on) are
 * never consumed.
 */
public class WindowSize {

    private static final WindowLocation[] HORIZONTAL = {
            WindowLocation.FAR_LEFT, WindowLocation.NEAR_LEFT, null, WindowLocation.NEAR_RIGHT, WindowLocation.FAR_RIGHT };
    private static final WindowLocation[] VERTICAL = {
            WindowLocation.FAR_UP, WindowLocation.NEAR_UP, null, WindowLocation.NEAR_DOWN, WindowLocation.FAR_DOWN };

    private final WindowLocation _center;
    private final EnumSet<WindowLocation> _consumed = EnumSet.noneOf(WindowLocation.class);

    WindowSize() {
        this(WindowLocation.IN_VIEW);
    }

    WindowSize(WindowLocation center) {
        _center = center;
    }

    public WindowLocation getCenterLocation() {
        return _center;
    }

    /** The content shows one thing: only the center is taken. */
    void consumeCenterLocation() {
        consume(_center);
    }

    /**
     * The content is one page tall: the center and the whole vertical arm are taken, so nothing
     * above or below it is loaded.
     */
    void consumeVerticalSlice() {
        consume(_center);
        for (WindowLocation location : VERTICAL) {
            consume(location);
        }
    }

    /**
     * The content runs vertically from minIndex to maxIndex (e.g. a column of tiles) and is at
     * focusIndex: the center and the vertical locations that have an index are taken, those past
     * either end stay free. range receives the inclusive [first, last] index of the window.
     */
    void unconsumeAroundVerticalSlice(int[] range, int focusIndex, int minIndex, int maxIndex) {
        consumeAround(VERTICAL, range, focusIndex, minIndex, maxIndex);
    }

    /** As unconsumeAroundVerticalSlice, along the horizontal arm. */
    void unconsumeAroundHorizontalSlice(int[] range, int focusIndex, int minIndex, int maxIndex) {
        consumeAround(HORIZONTAL, range, focusIndex, minIndex, maxIndex);
    }

    /** The content has gone: it holds no location any more. */
    void setLocationsToDisabled() {
        _consumed.clear();
    }

    private void consumeAround(WindowLocation[] arm, int[] range, int focusIndex, int minIndex, int maxIndex) {
        consume(_center);
        int first = focusIndex;
        int last = focusIndex;
        for (int offset = -2; offset <= 2; offset++) {
            int index = focusIndex + offset;
            WindowLocation location = arm[offset + 2];
            if (location != null && index >= minIndex && index <= maxIndex && location.isEnabled()) {
                consume(location);
                first = Math.min(first, index);
                last = Math.max(last, index);
            }
        }
        range[0] = first;
        range[1] = last;
    }

    private void consume(WindowLocation location) {
        if (location != null && (location == WindowLocation.IN_VIEW || location.isEnabled())) {
            _consumed.add(location);
        }
    }
}
