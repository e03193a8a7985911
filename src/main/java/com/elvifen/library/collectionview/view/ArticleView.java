/*
 * Hosts an article's content and relays the gesture callbacks it receives to one ScrollView2D
 * child. addView, removeView and removeAllViews keep _scrollView pointing at the first such child
 * and count how many are attached, logging a warning when the count goes above one. onDown decides
 * for each gesture whether the child takes part by setting _scrollViewReceivedOnDown. canScroll,
 * allowScroll, doScroll, onFling, onUp and onCancel then forward to the child only while that flag
 * is set and the child is held, and onUp clears the flag.
 */
package com.elvifen.library.collectionview.view;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elvifen.library.collectionview.gesture.OnGestureListener;
import com.elvifen.library.content.ScrollView2D;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.utils.UiUtils;

import java.util.concurrent.atomic.AtomicInteger;

public class ArticleView extends EntityView implements OnGestureListener {

    /**
     * Number of ScrollView2D children added minus those removed. Only the add that brings it to 1
     * stores the child in _scrollView.
     */
    private AtomicInteger _scrollViewCounter = new AtomicInteger(0);
    private ScrollView2D _scrollView = null;
    /**
     * Per-gesture switch: onDown sets or clears it, and onUp clears it. Every forwarding callback
     * checks it together with a non-null _scrollView.
     */
    private boolean _scrollViewReceivedOnDown = false;

    public ArticleView(Activity activity) {
        super(activity);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // The other ViewGroup addView overloads end in this one, so children added through any of
        // them are checked here.
        super.addView(child, index, params);

        if (child instanceof ScrollView2D) {
            if (_scrollViewCounter.incrementAndGet() == 1) {
                _scrollView = (ScrollView2D)child;
            } else {
                DpsLog.w(DpsLogCategory.ARTICLE_VIEW, "ArticleView contains more than one ScrollView");
            }
        }
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        _scrollView = null;
        // Resetting the count lets the next ScrollView2D added become _scrollView again.
        _scrollViewCounter.set(0);
    }

    @Override
    public void removeView(View view) {
        super.removeView(view);

        if (view instanceof ScrollView2D) {
            _scrollView = null;
            if (_scrollViewCounter.decrementAndGet() != 0) {
                DpsLog.w(DpsLogCategory.ARTICLE_VIEW, "ArticleView contains more than one ScrollView");
            }
        }
    }

    @Override
    public boolean onUp(MotionEvent ev) {
        boolean eventHandled = false;
        // The flag is cleared before the null check, so the next gesture starts unset even when no
        // child is held.
        if (_scrollViewReceivedOnDown) {
            _scrollViewReceivedOnDown = false;
            if (_scrollView != null) {
                eventHandled = _scrollView.onUp(ev);
            }
        }
        return eventHandled;
    }

    @Override
    public ScrollDescriptor canScroll(Vector2D scrollDelta) {
        ScrollDescriptor descriptor = null;

        if (_scrollViewReceivedOnDown && _scrollView != null) {
            descriptor = _scrollView.canScroll(scrollDelta);
        }

        return descriptor;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean gestureHandled = false;

        if (_scrollViewReceivedOnDown && _scrollView != null) {
            gestureHandled = _scrollView.onFling(e1, e2, velocityX, velocityY);
        }

        return gestureHandled;
    }

    /**
     * The child receives onDown, and so later callbacks, only when one is held and
     * UiUtils.childViewHitTest returns false for the raw screen coordinates. The method returns
     * true in both cases.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        //Check if the event is on the scrollview. If so, we have to ignore this event.
        if (_scrollView != null && !UiUtils.childViewHitTest(_scrollView, e.getRawX(), e.getRawY())) {
            _scrollViewReceivedOnDown = true;
            _scrollView.onDown(e);
        } else {
            _scrollViewReceivedOnDown = false;
        }
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public Vector2D allowScroll(Vector2D scrollDelta) {
        // Without forwarding, the delta passes through unchanged, whereas canScroll and doScroll
        // return null.
        Vector2D ret = scrollDelta;

        if (_scrollViewReceivedOnDown && _scrollView != null) {
            ret = _scrollView.allowScroll(scrollDelta);
        }

        return ret;
    }

    @Override
    public Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor descriptor) {
        Vector2D ret = null;

        if (_scrollViewReceivedOnDown && _scrollView != null) {
            ret = _scrollView.doScroll(delta, scroll, descriptor);
        }

        return ret;
    }

    @Override
    public void onShowPress(MotionEvent e) {}

    @Override
    public void onLongPress(MotionEvent e) {}

    @Override
    public void onCancel() {
        if (_scrollViewReceivedOnDown && _scrollView != null) {
            _scrollView.onCancel();

        }
    }
}
