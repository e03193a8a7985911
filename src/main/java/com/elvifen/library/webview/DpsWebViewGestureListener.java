/*
 * Gesture listener for a DpsAbstractWebView that decides whether touches are consumed and turns a
 * tap on a hidden web view into a content load. A tap that loads a WebOverlayView pointing at an
 * http or file URI is also reported to analytics as a URL click; scrolling is passed through
 * unchanged.
 */
package com.elvifen.library.webview;

import android.view.MotionEvent;
import android.view.View;

import com.elvifen.library.analytics.AnalyticsTracker;
import com.elvifen.library.articlemodel.WebviewOverlay;
import com.elvifen.library.collectionview.gesture.OnGestureListener;
import com.elvifen.library.content.overlays.web.WebOverlayView;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.utils.UriUtils;

public class DpsWebViewGestureListener extends OnGestureListener.SimpleOnGestureListener {
    private final DpsAbstractWebView _dpsWebView;

    public DpsWebViewGestureListener(DpsAbstractWebView dpsWebView) {
        _dpsWebView = dpsWebView;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // The gesture is claimed only when a view exists and it is either hidden or accepts user
        // interaction; a visible view with interaction off returns false.
        boolean result = false;
        if (null != _dpsWebView.getView()) {
            if (_dpsWebView.getVisibility() != View.VISIBLE) {
                result = true;
            } else if (_dpsWebView.isUserInteractionEnabled()) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        boolean result = false;
        // Only a hidden web view reacts to a single tap, by loading its content.
        if (null != _dpsWebView.getView() && _dpsWebView.getVisibility() != View.VISIBLE) {
            if (_dpsWebView.loadContent()) {
                if (_dpsWebView instanceof WebOverlayView) {
                    WebviewOverlay webOverlay = ((WebOverlayView) _dpsWebView).getArticleOverlay();
                    // Only http and file URIs are tracked, and only after the load succeeded.
                    if (UriUtils.isHttpUri(webOverlay.uri) || UriUtils.isFileUri(webOverlay.uri)) {
                        // track URL clicks analytics
                        ((WebOverlayView) _dpsWebView).getTracker().trackUrlClick(webOverlay.uri.toString(), AnalyticsTracker.UrlDestination.IN_WEB_VIEWER);
                    }
                }
            }
            // The tap is consumed even when loadContent returns false.
            result = true;
        }

        return result;
    }

    @Override
    public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D scrollDelta) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView allowScroll [%d, %d]", scrollDelta.x, scrollDelta.y);
        // Every scroll delta is allowed in full, with no clamping.
        return scrollDelta;
    }
}
