/*
 * A RecyclerView that drops its own touch handling while custom gestures are enabled and scrolls
 * through the OnGestureListener it exposes instead. For each gesture, the listener locks to
 * horizontal or vertical on the first canScroll call. It claims vertical movement only up to the
 * list's scroll bounds and records a handoff when the bounds cut a request short. allowScroll then
 * holds the handoff until the summed movement turns back past it. doScroll moves the list only in
 * the vertical state. Subclasses can override canScrollVertically and trackScroll, which onUp
 * calls after a vertical gesture.
 */
package com.elvifen.library.collectionview.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.elvifen.library.collectionview.gesture.HasOnGestureListener;
import com.elvifen.library.collectionview.gesture.OnGestureListener;

public abstract class DpsRecyclerView extends RecyclerView
        implements HasOnGestureListener {

    /**
     * While true, onTouchEvent returns false without calling RecyclerView, so all movement comes
     * through the gesture listener. While false, the stock touch handling runs.
     */
    private boolean _customGesturesEnabled = true;

    private final OnGestureListener _gestureListener =
            new OnGestureListener.SimpleOnGestureListener() {

                private boolean inScrollVerticalState = false;
                private boolean inScrollHorizontalState = false;

                // Sum of the y deltas seen by allowScroll since the handoff began. It resets on
                // onDown and when the handoff ends.
                private int verticalHandoffDistance = 0;
                // Set when canScroll could not claim the whole y delta. While it is set, canScroll
                // returns null.
                private boolean hasHandedOffScroll = false;
                // True when the request that started the handoff had negative y. It is read only
                // while hasHandedOffScroll is set, so onDown does not reset it.
                private boolean handoffUp = false;

                @Override
                public boolean onDown(MotionEvent e) {
                    inScrollVerticalState = false;
                    inScrollHorizontalState = false;
                    hasHandedOffScroll = false;
                    verticalHandoffDistance = 0;
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                    // Velocity is negated because RecyclerView.fling takes scroll velocity, which
                    // runs opposite to finger velocity. The fling also happens when no axis has
                    // been locked yet.
                    if (canScrollVertically() && !inScrollHorizontalState) {
                        return fling(0, (int)-velocityY);
                    }

                    return false;
                }

                @Override
                public boolean onUp(MotionEvent ev) {
                    if (inScrollVerticalState) {
                        trackScroll();
                    }
                    return true;
                }

                @Override
                public ScrollDescriptor canScroll(Vector2D scrollDelta) {
                    // The axis is fixed once per gesture from the first delta, and a tie goes to
                    // vertical. For example, (5, 5) locks vertical.
                    if(!inScrollHorizontalState && !inScrollVerticalState){
                        if(Math.abs(scrollDelta.x) > Math.abs(scrollDelta.y)){
                            inScrollHorizontalState = true;
                        } else {
                            inScrollVerticalState = true;
                        }
                    }

                    ScrollDescriptor ret = null;

                    if(!hasHandedOffScroll) {
                        ret = new ScrollDescriptor();

                        if (!hasHandedOffScroll) {
                            if (inScrollHorizontalState) {
                                // Horizontal: y is copied through unchanged, so it never differs
                                // from the request and no handoff can start.
                                ret.delta.y = scrollDelta.y;
                            } else {
                                int currentPosition = computeVerticalScrollOffset();
                                // Largest reachable offset. For example, a range of 1600 with an
                                // extent of 600 gives 1000.
                                int maxPosition = computeVerticalScrollRange() - computeVerticalScrollExtent();

                                ret.delta.x = scrollDelta.x;

                                // Claims only what the offset range still allows. Offset 900,
                                // maximum offset 1000 and delta +300 claim 100; offset 40 and delta -100
                                // claim -40.
                                if (scrollDelta.y > 0) {
                                    ret.delta.y = Math.min(scrollDelta.y, maxPosition - currentPosition);
                                } else {
                                    ret.delta.y = Math.max(scrollDelta.y, currentPosition * -1);
                                }
                            }

                            // Any shortfall starts the handoff, including claiming 0 at a bound.
                            // Its direction follows the sign of the requested y.
                            if (ret.delta.y != scrollDelta.y) {
                                hasHandedOffScroll = true;
                                if (scrollDelta.y > 0) {
                                    handoffUp = false;
                                } else {
                                    handoffUp = true;
                                }
                            }

                            // consumed becomes the same object as delta, so a later change to
                            // either shows in both.
                            ret.consumed = ret.delta;
                        }

                        // Null is returned when nothing is claimed. For example, delta (0, -50) at
                        // offset 0 claims (0, 0), which also starts an upward handoff.
                        if (ret.consumed.equals(0, 0)) {
                            ret = null;
                        }
                    }

                    return ret;
                }

                // Once the accumulated y changes sign against the handoff, the handoff ends and
                // only the part past the turning point is returned. Upward handoff, deltas -10
                // then +25: the sum is 15, so y = 15.
                @Override
                public Vector2D allowScroll(Vector2D scrollDelta) {
                    Vector2D ret = scrollDelta;
                    if (hasHandedOffScroll) {
                        verticalHandoffDistance += scrollDelta.y;
                        if ((handoffUp && verticalHandoffDistance > 0) || (!handoffUp && verticalHandoffDistance < 0)) {
                            //We reversed direction, add that delta back in as part of processing, invalidate handoff
                            hasHandedOffScroll = false;
                            ret = new Vector2D(scrollDelta.x, verticalHandoffDistance);
                            verticalHandoffDistance = 0;
                        }
                    }
                    return ret;
                }

                @Override
                public Vector2D doScroll(Vector2D delta,
                                         Vector2D scroll,
                                         ScrollDescriptor descriptor){
                    // Only vertical gestures move the list, and the delta is returned as given in
                    // either state.
                    if(inScrollVerticalState) {
                        scrollBy(0, delta.y);
                    }
                    return delta;
                }

            };

    public DpsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    protected boolean canScrollVertically() {
        // Scrollable only when the content's total range differs from its visible extent.
        return computeVerticalScrollRange() != computeVerticalScrollExtent();
    }

    protected void trackScroll() {
        // no-op, default behavior
    }

    public void setCustomGesturesEnabled(boolean value) {
        _customGesturesEnabled = value;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return _customGesturesEnabled ? false : super.onTouchEvent(event);
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }
}
