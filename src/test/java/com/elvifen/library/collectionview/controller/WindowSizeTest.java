/*
 * Checks the tile range WindowSize writes into a two-element array around a focus tile, clipped to
 * the article's first and last tile, and how switching off WindowLocation values narrows it; an
 * @After hook turns every location back on.
 */
package com.elvifen.library.collectionview.controller;

import static org.junit.Assert.assertArrayEquals;

import org.junit.After;
import org.junit.Test;

/** The tile window a fixed-layout article reads from WindowSize (its _windowTileRange). */
public class WindowSizeTest {

    private static int[] vertical(int focus, int min, int max) {
        // Starting at {-1, -1} shows the call wrote both ends.
        int[] range = { -1, -1 };
        new WindowSize().unconsumeAroundVerticalSlice(range, focus, min, max);
        return range;
    }

    /**
     * The enabled flag sits on enum constants shared by the whole JVM, so without this a later
     * test would still see the narrowed window.
     */
    @After
    public void enableAll() {
        for (WindowLocation location : WindowLocation.values()) {
            location.setEnabled(true);
        }
    }

    @Test
    public void theWindowReachesTwoTilesEachWayWithinTheArticle() {
        // Focus 3 in 0..9 reaches 3-2=1 to 3+2=5; at the edges the reach is clipped, so focus 0
        // gives 0..2, focus 9 gives 7..9, and a one-tile article 0..0.
        assertArrayEquals(new int[] { 1, 5 }, vertical(3, 0, 9));
        assertArrayEquals(new int[] { 0, 2 }, vertical(0, 0, 9));
        assertArrayEquals(new int[] { 7, 9 }, vertical(9, 0, 9));
        assertArrayEquals(new int[] { 0, 0 }, vertical(0, 0, 0));

        int[] range = { -1, -1 };
        // Focus 1 in 0..2 already spans the whole article, 0 to 2.
        new WindowSize(WindowLocation.NEAR_RIGHT).unconsumeAroundHorizontalSlice(range, 1, 0, 2);
        assertArrayEquals(new int[] { 0, 2 }, range);
    }

    @Test
    public void switchedOffLocationsShrinkTheWindowToTheFocus() {
        // as MemoryManager does while accessibility is on
        for (WindowLocation location : WindowLocation.values()) {
            // Only IN_VIEW stays on, so focus 3 gives just 3..3.
            location.setEnabled(location == WindowLocation.IN_VIEW);
        }
        assertArrayEquals(new int[] { 3, 3 }, vertical(3, 0, 9));
    }
}
