/*
 * Holds what a web view needs from its surroundings: a fixed activity and settings object given at
 * construction, and optional visibility, gesture, content and callback parts given later through
 * config. Each getter forwards to one of these, with a fixed fallback (false, null or no action)
 * when the optional part is absent, so callers never need to check for null themselves.
 */
package com.elvifen.library.webview;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.elvifen.library.articlemodel.Overlay;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.collectionview.DynamicContentContext;
import com.elvifen.library.collectionview.gesture.HasOnDoubleTapListener;
import com.elvifen.library.collectionview.gesture.HasOnGestureListener;
import com.elvifen.library.collectionview.gesture.OnGestureListener;
import com.elvifen.library.collectionview.gesture.VisibilityOverrider;
import com.elvifen.library.content.IContent;
import com.elvifen.library.content.delegates.IContentLifecycle;
import com.elvifen.library.content.overlays.IOverlayView;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.utils.DpsActivity;

public class DpsWebViewContext {
    private final DpsActivity _dpsActivity;
    /**
     * Never null-checked below, so every settings getter needs a non-null value here.
     */
    private final IDpsWebViewSetting _dpsWebViewSetting;

    /**
     * These five stay null until config is called; the getters below fall back to defaults
     * meanwhile.
     */
    private VisibilityOverrider _visibilityOverrider = null;
    private HasOnGestureListener _hasOnGestureListener = null;
    private HasOnDoubleTapListener _hasOnDoubleTapListener = null;
    private IContent _content = null;
    private IDpsWebViewCallback _dpsWebViewCallback = null;

    public DpsWebViewContext(DpsActivity dpsActivity, IDpsWebViewSetting dpsWebViewSetting) {
        _dpsActivity = dpsActivity;
        _dpsWebViewSetting = dpsWebViewSetting;
    }

    /**
     * Each call replaces all five parts at once, so passing null for one clears it rather than
     * keeping the earlier value.
     */
    public void config(VisibilityOverrider visibilityOverrider,
                       HasOnGestureListener hasOnGestureListener,
                       HasOnDoubleTapListener hasOnDoubleTapListener,
                       IContent content,
                       IDpsWebViewCallback dpsWebViewCallback) {
        _visibilityOverrider = visibilityOverrider;
        _hasOnGestureListener = hasOnGestureListener;
        _hasOnDoubleTapListener = hasOnDoubleTapListener;
        _content = content;
        _dpsWebViewCallback = dpsWebViewCallback;
    }

    public DpsActivity getDpsActivity() {
        return _dpsActivity;
    }

    public CollectionContext getCollectionContext() {
        return _dpsWebViewSetting.getCollectionContext();
    }

    /*
     * From IDpsWebViewSetting
     */
    public ContentElement getContentElement() {
        return _dpsWebViewSetting.getContentElement();
    }

    public String getWebViewId() {
        return _dpsWebViewSetting.getWebViewId();
    }

    public IDpsWebViewSetting.WebViewType getWebViewType() {
        return _dpsWebViewSetting.getWebViewType();
    }

    public boolean isMigrated() {
        return _dpsWebViewSetting.isMigrated();
    }

    public boolean scaleContentToFit() {
        return _dpsWebViewSetting.scaleContentToFit();
    }

    public boolean useTransparentBackground() {
        return _dpsWebViewSetting.useTransparentBackground();
    }

    public boolean userInteractionEnabled() {
        return _dpsWebViewSetting.userInteractionEnabled();
    }

    /*
     * From VisibilityOverrider
     */
    public boolean actingVisible() {
        // With no overrider set, the view never reports itself as acting visible.
        return _visibilityOverrider != null ? _visibilityOverrider.actingVisible() : false;
    }

    /*
     * From HasOnGestureListener
     */
    public OnGestureListener getOnGestureListener() {
        return _hasOnGestureListener != null ? _hasOnGestureListener.getOnGestureListener() : null;
    }

    /*
     * From HasOnDoubleTapListener
     */
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _hasOnDoubleTapListener != null ? _hasOnDoubleTapListener.getOnDoubleTapListener() : null;
    }

    /*
     * From IContent
     */
    public IContentLifecycle getLifecycleDelegate() {
        return _content != null ? _content.getLifecycleDelegate() : null;
    }

    /*
     * From IOverlayView
     */
    public Overlay getData() {
        // instanceof is false for null, so a missing or non-overlay content gives null rather than
        // failing.
        return _content instanceof IOverlayView ? ((IOverlayView) _content).getData() : null;
    }

    public DynamicContentContext getContentContext() {
        return _dpsWebViewSetting.getContentContext();
    }

    /*
     * From IDpsWebViewCallback
     */
    public boolean rejectOnTouchEvent(MotionEvent e) {
        // With no callback set, touch events are never rejected.
        return _dpsWebViewCallback != null ? _dpsWebViewCallback.rejectOnTouchEvent(e) : false;
    }

    /*
     * From IDpsWebViewCallback
     */
    public void onPageFinished() {
        // Without a callback, page-finished and scroll events are silently dropped.
        if (_dpsWebViewCallback != null) {
            _dpsWebViewCallback.onPageFinished();
        }
    }

    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (_dpsWebViewCallback != null) {
            _dpsWebViewCallback.onScrollChanged(l, t, oldl, oldt);
        }
    }


}
