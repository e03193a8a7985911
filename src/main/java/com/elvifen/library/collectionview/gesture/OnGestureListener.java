/*
 * Defines the gesture callbacks a view handles: the platform's tap, press and fling set, plus an
 * up event, a cancel, and a three-step scroll negotiation. Scroll amounts travel as Vector2D
 * integer points. canScroll reports what can be taken as a ScrollDescriptor, allowScroll adjusts a
 * delta given the parent's scroll, and doScroll applies a delta using the gesture start and that
 * descriptor. SimpleOnGestureListener supplies do-nothing defaults, also covering the double-tap
 * callbacks, so implementers override only what they need.
 */
package com.elvifen.library.collectionview.gesture;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.MotionEvent;

public interface OnGestureListener {

    /**
     * Every boolean callback here returns false, meaning unhandled. canScroll and doScroll return
     * null, while allowScroll passes the delta through unchanged.
     */
    public class SimpleOnGestureListener
            implements GestureDetector.OnDoubleTapListener, OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {
        }

        @Override
        public boolean onUp(MotionEvent upEvent) {
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {
        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent ev) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent ev) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent ev) {
            return false;
        }

        @Override
        public void onCancel() {
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D scrollDelta) {
            return null;
        }

        @Override
        public Vector2D allowScroll(Vector2D scrollDelta) {
            return scrollDelta;
        }

        @Override
        public Vector2D doScroll(Vector2D delta, Vector2D gestureStart, ScrollDescriptor scrollDescriptor) {
            return null;
        }
    }

    public class Vector2D extends Point {
        /**
         * Declaring CREATOR here hides Point's creator, so unparceling through this class yields a
         * Vector2D rather than a plain Point.
         */
        public static final Parcelable.Creator<Vector2D> CREATOR = new Parcelable.Creator<Vector2D>() {
            @Override
            public Vector2D createFromParcel(final Parcel parcel) {
                // Starts at zero and lets Point.readFromParcel fill x and y in the same order
                // Point writes them.
                final Vector2D result = new Vector2D(0,0);
                result.readFromParcel(parcel);
                return result;
            }

            @Override
            public Vector2D[] newArray(final int i) {
                return new Vector2D[i];
            }
        };

        public Vector2D(final int x, final int y) {
            super (x, y);
        }

        /**
         * Copies the coordinates, so later changes to other don't reach the new vector.
         */
        public Vector2D(final Vector2D other) {
            super (other.x, other.y);
        }
    }

    public class ScrollDescriptor {
        /**
         * Both vectors start at zero rather than null, so a caller can fill them in place.
         */
        public Vector2D consumed = new Vector2D(0, 0), delta = new Vector2D(0, 0);
    }

    boolean onDown(final MotionEvent ev);

    void onShowPress(MotionEvent motionEvent);

    boolean onUp(final MotionEvent ev);

    boolean onSingleTapUp(MotionEvent motionEvent);

    void onLongPress(MotionEvent motionEvent);

    boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float velocityX, float velocityY);

    void onCancel();

    /**
     * Checks whether the given scroll delta can be scrolled.
     * @param delta the requested scroll delta
     * @return Scroll Descriptor of consumed result and an optional delta, or null
     */
    ScrollDescriptor canScroll(Vector2D delta);

    /**
     * @param scroll
     *            Amount scrolled of the parent object
     */
    Vector2D allowScroll(Vector2D scroll);

    Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor scrollDescriptor);
}
