/*
 * A SwipeRefreshLayout whose own touch hooks return false; it is driven instead by synthetic
 * MotionEvents built from the gesture listener's callbacks. onDown and onUp send DOWN and UP, and
 * each doScroll turns the scroll delta into a MOVE relative to _latestPosition. processMotionEvent
 * offers each event to SwipeRefreshLayout's intercept logic until that logic accepts, then feeds
 * later events to its touch handling. When the delta reaching doScroll differs from what canScroll
 * claimed, the pull ends with an UP and restarts with a DOWN on the next matching delta.
 */
package com.elvifen.library.collectionview.view;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.elvifen.library.collectionview.gesture.HasOnGestureListener;
import com.elvifen.library.collectionview.gesture.OnGestureListener;

public class DpsSwipeRefreshView extends SwipeRefreshLayout implements HasOnGestureListener {

    /**
     * Must hold an OnDpsRefreshListener before gestures arrive, because onUp, doScroll and
     * processMotionEvent call it directly.
     */
    private OnDpsRefreshListener _listener;
    private boolean _scrollEnabled = true;

    public interface OnDpsRefreshListener extends SwipeRefreshLayout.OnRefreshListener {
        void refreshUiShown();
        void refreshUiHidden();
    }

    private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        private boolean inScrollVerticalState = false;
        private boolean inScrollHorizontalState = false;
        // Down time of the current gesture, reused in every synthetic event so that
        // SwipeRefreshLayout sees one continuous stream.
        private long _downTime = 0;
        // Last position sent, rounded to ints. Each MOVE goes to this position minus the delta, so
        // (100, 200) with delta (0, -30) sends a MOVE at (100, 230).
        private Vector2D _latestPosition = new Vector2D(0, 0);
        // Set once the intercept has accepted an event; from then on, events go to
        // SwipeRefreshLayout's onTouchEvent.
        private boolean _isIntercepted = false;
        // Copy of the delta last claimed by canScroll, which doScroll compares with the delta it
        // receives.
        private Vector2D _suggestedDelta = null;
        // Starts true so that onUp sends no UP before any DOWN. It is false while a synthetic
        // gesture is open.
        private boolean _upSent = true;

        @Override
        public boolean onDown(MotionEvent e) {
            inScrollVerticalState = false;
            inScrollHorizontalState = false;
            _upSent = false;
            _downTime = e.getDownTime();
            processMotionEvent(MotionEvent.obtain(_downTime,
                    SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_DOWN,
                    e.getX(), e.getY(),
                    0));
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onUp(MotionEvent ev) {
            // UP is sent only when doScroll has not already ended the pull.
            if(!_upSent) {
                _upSent = true;
                processMotionEvent(MotionEvent.obtain(_downTime,
                        SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_UP,
                        ev.getX(), ev.getY(),
                        0));
            }
            // The refresh UI is reported hidden unless a refresh has begun. Tracking then resets
            // for the next gesture.
            if (!isRefreshing()) {
                _listener.refreshUiHidden();
            }
            _downTime = 0;
            _latestPosition.set(0, 0);
            _isIntercepted = false;
            return true;
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D scrollDelta) {
            ScrollDescriptor ret = null;
            // Null is returned while scrolling is disabled or once the gesture has locked
            // horizontal. A vertical gesture claims the whole delta on both axes.
            if (_scrollEnabled) {
                if(!inScrollHorizontalState && !inScrollVerticalState){
                    if(Math.abs(scrollDelta.x) > Math.abs(scrollDelta.y)){
                        inScrollHorizontalState = true;
                    }else{
                        inScrollVerticalState = true;
                    }
                }
                if(!inScrollHorizontalState) {
                    ret = new ScrollDescriptor();
                    ret.delta.x = scrollDelta.x;
                    ret.delta.y = scrollDelta.y;
                    ret.consumed.x = scrollDelta.x;
                    ret.consumed.y = scrollDelta.y;

                    _suggestedDelta = new Vector2D(ret.delta);
                }
            }
            return ret;
        }

        @Override
        public Vector2D allowScroll(Vector2D scrollDelta) {
            return scrollDelta;
        }

        @Override
        public Vector2D doScroll(Vector2D delta,
                                 Vector2D scroll,
                                 ScrollDescriptor descriptor) {
            // A delta that no longer equals the claim ends the synthetic pull.
            boolean isBeingIntercepted = !_suggestedDelta.equals(delta);

            long time = SystemClock.uptimeMillis();
            float x = _latestPosition.x - delta.x;
            float y = _latestPosition.y - delta.y;

            // The UP goes to the position the MOVE would have used. Clearing _isIntercepted makes
            // the next DOWN go to the intercept logic again.
            if (isBeingIntercepted) {
                processMotionEvent(MotionEvent.obtain(_downTime,
                        time,
                        MotionEvent.ACTION_UP,
                        x, y,
                        0));
                _listener.refreshUiHidden();
                _upSent = true;
                _isIntercepted = false;
            } else {
                // After an ended pull, the next matching delta reopens it with a DOWN at the last
                // position before sending the MOVE.
                if (_upSent) {
                    _upSent = false;
                    processMotionEvent(MotionEvent.obtain(_downTime,
                            time,
                            MotionEvent.ACTION_DOWN,
                            _latestPosition.x, _latestPosition.y,
                            0));
                }
                processMotionEvent(MotionEvent.obtain(_downTime,
                        time,
                        MotionEvent.ACTION_MOVE,
                        x, y,
                        0));
            }

            // scroll is returned unchanged, because the delta is only replayed to
            // SwipeRefreshLayout.
            return scroll;
        }

        private void processMotionEvent(MotionEvent e) {
            // The position is recorded before dispatch, so every event sent, accepted or not,
            // moves the base for the next MOVE.
            _latestPosition.set(Math.round(e.getX()), Math.round(e.getY()));
            if (_isIntercepted) {
                // Calls the SwipeRefreshLayout methods directly, because this class's own
                // overrides return false.
                DpsSwipeRefreshView.super.onTouchEvent(e);
            } else if (DpsSwipeRefreshView.super.onInterceptTouchEvent(e)) {
                _isIntercepted = true;
                // refreshUiShown fires once per interception, on the first event the intercept
                // accepts.
                _listener.refreshUiShown();
            }
        }
    };

    /**
     * Returning false means SwipeRefreshLayout's intercept never defers to a child, which leaves
     * canScroll to decide when a pull may start.
     */
    @Override
    public boolean canChildScrollUp() {
        return false;
    }

    public DpsSwipeRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        super.setOnRefreshListener(listener);
        if (listener instanceof OnDpsRefreshListener) {
            _listener = (OnDpsRefreshListener) listener;
        }
    }

    public void setScrollEnabled(boolean value) {
        _scrollEnabled = value;
    }
}
