/*
 * Puts a 100×100 inner view in the top-left corner of a 400×400 outer layout and roots
 * DpsGestureListener at the window's decor view, with a third recorder as its external listener.
 * Each view answers through a Recorder that appends its callbacks to one shared log, so each test
 * feeds the listener a down at a point and asserts the exact order of that log. Every view under
 * the finger and then the external listener get the down. A tap goes to a view that returns true
 * from tapUp, or on to the external listener. A scroll is split innermost first.
 */
package com.elvifen.library.collectionview.gesture;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** How the central gesture listener shares one gesture among the views under the finger. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DpsGestureListenerTest {

    /**
     * Shared by all three recorders; the order of its entries is what every test asserts.
     */
    private final List<String> _log = new ArrayList<>();
    private final DpsGestureListener _listener = new DpsGestureListener();
    private Outer _outer;
    private Inner _inner;

    /** Records its calls; claims a scroll's y (inner) or what is left (outer). */
    private class Recorder extends OnGestureListener.SimpleOnGestureListener {
        final String name;
        /**
         * True only for the inner view: its tapUp returns true, its canScroll claims only y, and
         * its allowScroll halves what its parent may move in x.
         */
        final boolean claimsY;

        Recorder(String name, boolean claimsY) {
            this.name = name;
            this.claimsY = claimsY;
        }

        @Override public boolean onDown(MotionEvent e) { _log.add(name + ".down"); return true; }
        @Override public boolean onSingleTapUp(MotionEvent e) { _log.add(name + ".tapUp"); return claimsY; }
        @Override public boolean onSingleTapConfirmed(MotionEvent e) { _log.add(name + ".tap"); return true; }

        @Override public ScrollDescriptor canScroll(Vector2D delta) {
            ScrollDescriptor d = new ScrollDescriptor();
            // The claimed part is also reported as consumed, so the inner view claims (0, y) and
            // the others claim the whole delta.
            d.delta = claimsY ? new Vector2D(0, delta.y) : new Vector2D(delta);
            d.consumed = d.delta;
            return d;
        }

        // the inner view lets its parent move only half as far
        @Override public Vector2D allowScroll(Vector2D scroll) { return claimsY ? new Vector2D(scroll.x / 2, scroll.y) : scroll; }

        /**
         * Logs the delta it was handed and reports all of it as moved.
         */
        @Override public Vector2D doScroll(Vector2D delta, Vector2D start, ScrollDescriptor d) {
            _log.add(name + ".scroll(" + delta.x + "," + delta.y + ")");
            return delta;
        }
    }

    private class Outer extends FrameLayout implements HasOnGestureListener {
        final Recorder recorder = new Recorder("outer", false);
        Outer(Context context) { super(context); }
        @Override public OnGestureListener getOnGestureListener() { return recorder; }
    }

    private class Inner extends View implements HasOnGestureListener, HasOnDoubleTapListener {
        final Recorder recorder = new Recorder("inner", true);
        Inner(Context context) { super(context); }
        @Override public OnGestureListener getOnGestureListener() { return recorder; }
        @Override public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() { return recorder; }
    }

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        _outer = new Outer(activity);
        _inner = new Inner(activity);
        // At the top-left of the outer view, so a point 10 px inside the inner view lies on both
        // views, while one 200 px further right lies on the outer view only.
        _outer.addView(_inner, new FrameLayout.LayoutParams(100, 100));
        activity.setContentView(_outer, new FrameLayout.LayoutParams(400, 400));
        // Explicit measure and layout give the views their bounds now, so screen positions and hit
        // tests see 400×400 and 100×100.
        _outer.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        _outer.layout(0, 0, 400, 400);

        // Views under the finger are searched from the decor view down; the external recorder
        // hears events after them.
        _listener.setRoot(activity.getWindow().getDecorView());
        _listener.setExternalOnGestureListener(new Recorder("external", false));
    }

    /**
     * A down 10 px inside the view's top-left corner on screen, shifted right by dx: with dx 200
     * it lands at x 210 inside the outer view, beside the 100-wide inner one.
     */
    private MotionEvent downOn(View view, int dx) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 10 + dx, at[1] + 10, 0);
    }

    @Test
    public void everyViewUnderTheFingerGetsTheDownAndTheInnermostTheTap() {
        MotionEvent down = downOn(_inner, 0);
        _listener.onDown(down);
        _listener.onSingleTapUp(down);
        _listener.onSingleTapConfirmed(down);

        assertEquals(Arrays.asList("inner.down", "outer.down", "external.down", "inner.tapUp", "inner.tap"), _log);
    }

    @Test
    public void aScrollIsSplitInnermostFirstAndTheInnerViewLimitsItsParent() {
        MotionEvent down = downOn(_inner, 0);
        _listener.onDown(down);
        // Cleared so only the scroll's calls are left to compare.
        _log.clear();
        // Distances 30, 40: the inner view claims (0, 40) and logs it; its allowScroll halves x 30
        // to 15, and the outer view gets (15, 0) because the inner view already took y.
        _listener.onScroll(down, down, 30f, 40f);

        assertEquals(Arrays.asList("inner.scroll(0,40)", "outer.scroll(15,0)"), _log);
    }

    @Test
    public void aTapBesideTheInnerViewReachesTheExternalListener() {
        MotionEvent down = downOn(_inner, 200);
        _listener.onDown(down);
        _listener.onSingleTapUp(down);
        _listener.onSingleTapConfirmed(down);

        // The outer view's tapUp returns false, so the external listener's tapUp follows it and
        // the external listener gets the confirmed tap.
        assertEquals(Arrays.asList("outer.down", "external.down", "outer.tapUp", "external.tapUp", "external.tap"), _log);
    }
}
