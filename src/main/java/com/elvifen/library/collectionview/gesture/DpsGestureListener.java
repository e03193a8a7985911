package com.elvifen.library.collectionview.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.elvifen.library.utils.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Routes the gestures of the central DpsGestureDetector to the views under the finger. On each
 * down, the visible views under the touch (screen coordinates, from the root set with setRoot)
 * that implement HasOnGestureListener, HasOnDoubleTapListener or take scale gestures are
 * collected, innermost first, with the external listener last. Then:
 * <ul>
 * <li>down, show press, long press, up and cancel go to every listener of the gesture;</li>
 * <li>single tap up, fling, confirmed single tap and double tap go innermost first until one
 * handles them;</li>
 * <li>a scroll delta is offered innermost first: each listener may claim part of what is left
 * (canScroll), the listeners inside it may limit what it scrolls (allowScroll), and it scrolls
 * (doScroll);</li>
 * <li>a pinch goes to the first listener, innermost first, that accepts its begin.</li>
 * </ul>
 */
@Singleton
public class DpsGestureListener implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener {

    private WeakReference<View> _root = new WeakReference<>(null);
    private OnGestureListener _externalListener = null;

    /** The listeners of the current gesture, innermost first. */
    private final List<OnGestureListener> _listeners = new ArrayList<>();
    private final List<GestureDetector.OnDoubleTapListener> _doubleTapListeners = new ArrayList<>();
    private final List<ScaleGestureDetector.OnScaleGestureListener> _scaleListeners = new ArrayList<>();
    private ScaleGestureDetector.OnScaleGestureListener _scaleTarget = null;
    /** True from a down until its up or a reset, so an unfinished gesture gets its cancel. */
    private boolean _inGesture = false;

    @Inject
    public DpsGestureListener() {
    }

    /** The view whose tree is searched for gesture targets, normally the window's decor view. */
    public void setRoot(View root) {
        _root = new WeakReference<>(root);
    }

    /** Gets every gesture after the views do, e.g. the activity's HUD toggling. */
    public void setExternalOnGestureListener(OnGestureListener listener) {
        _externalListener = listener;
    }

    /** Cancels the current gesture and forgets its listeners. */
    public void reset() {
        cancelCurrentGesture();
        _listeners.clear();
        _doubleTapListeners.clear();
        _scaleListeners.clear();
        _scaleTarget = null;
    }

    private void cancelCurrentGesture() {
        if (_inGesture) {
            _inGesture = false;
            for (OnGestureListener listener : new ArrayList<>(_listeners)) {
                listener.onCancel();
            }
        }
    }

    private void collectTargets(MotionEvent e) {
        reset();
        View root = _root.get();
        if (root != null) {
            collect(root, e.getRawX(), e.getRawY());
        }
        if (_externalListener != null) {
            _listeners.add(_externalListener);
            if (_externalListener instanceof GestureDetector.OnDoubleTapListener) {
                _doubleTapListeners.add((GestureDetector.OnDoubleTapListener) _externalListener);
            }
        }
    }

    /**
     * Depth first, topmost child first. A lower sibling is searched only when the upper ones
     * under the finger held no target, so a covering view (a splash screen) takes the gesture.
     *
     * @return whether this view or one inside it is a target
     */
    private boolean collect(View view, float x, float y) {
        if (!UiUtils.childViewVisibilityTest(view) || !UiUtils.childViewHitTest(view, x, y)) {
            return false;
        }
        boolean found = false;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0 && !found; i--) {
                found = collect(group.getChildAt(i), x, y);
            }
        }
        // Added after the children, so the list runs innermost first.
        if (view instanceof HasOnGestureListener) {
            OnGestureListener listener = ((HasOnGestureListener) view).getOnGestureListener();
            if (listener != null) {
                _listeners.add(listener);
                found = true;
            }
        }
        if (view instanceof HasOnDoubleTapListener) {
            GestureDetector.OnDoubleTapListener listener = ((HasOnDoubleTapListener) view).getOnDoubleTapListener();
            if (listener != null) {
                _doubleTapListeners.add(listener);
                found = true;
            }
        }
        if (view instanceof HasOnScaleGestureListener) {
            ScaleGestureDetector.OnScaleGestureListener listener = ((HasOnScaleGestureListener) view).getOnScaleGestureListener();
            if (listener != null) {
                _scaleListeners.add(listener);
                found = true;
            }
        } else if (view instanceof ScaleGestureDetector.OnScaleGestureListener) {
            _scaleListeners.add((ScaleGestureDetector.OnScaleGestureListener) view);
            found = true;
        }
        return found;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        collectTargets(e);
        _inGesture = true;
        boolean handled = false;
        for (OnGestureListener listener : new ArrayList<>(_listeners)) {
            handled |= listener.onDown(e);
        }
        return handled;
    }

    /** Called by DpsGestureDetector on ACTION_UP. */
    public boolean onUp(MotionEvent e) {
        _inGesture = false;
        boolean handled = false;
        for (OnGestureListener listener : new ArrayList<>(_listeners)) {
            handled |= listener.onUp(e);
        }
        return handled;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        for (OnGestureListener listener : new ArrayList<>(_listeners)) {
            listener.onShowPress(e);
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {
        for (OnGestureListener listener : new ArrayList<>(_listeners)) {
            listener.onLongPress(e);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        for (OnGestureListener listener : new ArrayList<>(_listeners)) {
            if (listener.onSingleTapUp(e)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        for (OnGestureListener listener : new ArrayList<>(_listeners)) {
            if (listener.onFling(e1, e2, velocityX, velocityY)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        OnGestureListener.Vector2D remaining =
                new OnGestureListener.Vector2D(Math.round(distanceX), Math.round(distanceY));
        OnGestureListener.Vector2D gestureStart = e1 != null
                ? new OnGestureListener.Vector2D(Math.round(e1.getRawX()), Math.round(e1.getRawY()))
                : new OnGestureListener.Vector2D(0, 0);
        boolean handled = false;
        List<OnGestureListener> inner = new ArrayList<>();
        for (OnGestureListener listener : new ArrayList<>(_listeners)) {
            if (remaining.x == 0 && remaining.y == 0) {
                break;
            }
            OnGestureListener.ScrollDescriptor descriptor = listener.canScroll(new OnGestureListener.Vector2D(remaining));
            if (descriptor != null) {
                // the listeners inside this one may hold back part of its scroll
                OnGestureListener.Vector2D allowed = new OnGestureListener.Vector2D(descriptor.delta);
                for (OnGestureListener innerListener : inner) {
                    OnGestureListener.Vector2D limited = innerListener.allowScroll(allowed);
                    allowed = limited != null ? limited : allowed;
                }
                listener.doScroll(allowed, gestureStart, descriptor);
                remaining.x -= descriptor.consumed.x;
                remaining.y -= descriptor.consumed.y;
                handled = true;
            }
            inner.add(listener);
        }
        return handled;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        for (GestureDetector.OnDoubleTapListener listener : new ArrayList<>(_doubleTapListeners)) {
            if (listener.onSingleTapConfirmed(e)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        for (GestureDetector.OnDoubleTapListener listener : new ArrayList<>(_doubleTapListeners)) {
            if (listener.onDoubleTap(e)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        for (GestureDetector.OnDoubleTapListener listener : new ArrayList<>(_doubleTapListeners)) {
            if (listener.onDoubleTapEvent(e)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        _scaleTarget = null;
        for (ScaleGestureDetector.OnScaleGestureListener listener : new ArrayList<>(_scaleListeners)) {
            if (listener.onScaleBegin(detector)) {
                _scaleTarget = listener;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return _scaleTarget != null && _scaleTarget.onScale(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (_scaleTarget != null) {
            _scaleTarget.onScaleEnd(detector);
            _scaleTarget = null;
        }
    }
}
