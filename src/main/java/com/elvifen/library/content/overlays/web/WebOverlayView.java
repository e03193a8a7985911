/*
 * A web view that shows one overlay of an article, configured from a WebviewOverlay record and
 * zoomed along with the content around it. The constructor copies the overlay's URI and display
 * flags into the inherited web-view fields. It then builds a lifecycle delegate from the injected
 * factory, passing the overlay's auto-start settings, and runs postConstructInitialize.
 * setScalingFactor follows the parent's zoom: it scales the inner view about its top-left corner
 * and divides its layout size by the same factor, keeping the unscaled size across calls.
 */
package com.elvifen.library.content.overlays.web;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.view.View;

import com.elvifen.library.analytics.OverlayTracker;
import com.elvifen.library.articlemodel.Overlay;
import com.elvifen.library.articlemodel.WebviewOverlay;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.collectionview.DynamicContentContext;
import com.elvifen.library.content.IScalableContent;
import com.elvifen.library.content.delegates.ContentLifecycleDelegateFactory;
import com.elvifen.library.content.overlays.IOverlayView;
import com.elvifen.library.model.Article;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.concurrent.ThreadUtils;
import com.elvifen.library.webview.DpsAbstractWebView;
import com.elvifen.library.webview.IDpsWebViewSetting;

import javax.inject.Inject;

@SuppressLint("SetJavaScriptEnabled")
public class WebOverlayView extends DpsAbstractWebView implements IScalableContent, IOverlayView {

    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

    private final WebviewOverlay _overlay;
    private final OverlayTracker _tracker;
    private float _localScalingFactor;
    private int _origHeight;
    private int _origWidth;

    public WebOverlayView(CollectionContext collectionContext, DynamicContentContext contentContext, WebviewOverlay overlay,
                          SignalFactory signalFactory, ThreadUtils threadUtils) {

        // The dynamic content is cast to Article, so this view needs an Article-backed context;
        // any other type throws ClassCastException here and again on the tracker line.
        super(IDpsWebViewSetting.WebViewType.OVERLAY, collectionContext, contentContext, overlay.id, ((Article) contentContext.getDynamicContent()).isMigrated());
        _overlay = overlay;
        _tracker = new OverlayTracker(_overlay, (Article) contentContext.getDynamicContent(), collectionContext.getCollectionElement());

        _uri = _overlay.uri;

        _scaleContentToFit = _overlay.scaleContentToFit;
        _useTransparentBackground = _overlay.useTransparentBackground;
        _userInteractionEnabled = _overlay.userInteractionEnabled;

        // The injected factory field is read inside the constructor, so it must already be set by
        // the time this line runs.
        _lifecycleDelegate = _contentLifecycleDelegateFactory.createWebOverlayLifecycleDelegate(this, overlay.autoStart, overlay.autoStartDelay,
                                                                                                _collectionContext,
                                                                                                _backgroundExecutor,
                                                                                                signalFactory,
                                                                                                threadUtils);
        postConstructInitialize();

        if (_overlay.contentDescriptionForAutomation != null) {
            _dpsCordovaWebView.getView().setContentDescription(_overlay.contentDescriptionForAutomation);
        }

        // Setting the pivot to the top-left corner makes setScaleX/Y grow the view right and down
        // from its layout origin, instead of around its centre, which is the default pivot.
        _dpsCordovaWebView.getView().setPivotX(0);
        _dpsCordovaWebView.getView().setPivotY(0);
    }

    /**
     * @return the {@link WebviewOverlay} from which this Overlay was created
     */
    public WebviewOverlay getArticleOverlay() {
        return _overlay;
    }

    @Override
    public void unloadContent() {
        super.unloadContent();
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public DynamicContentContext getContentContext() {
        return _contentContext;
    }

    @Override
    public void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect parentViewport, boolean onScaleEnd) {
        final float prevScaleFactor = _localScalingFactor;
        // The factor is relative to the anchor: an anchor of 2.0 and a current factor of 3.0 give
        // 1.5.
        _localScalingFactor = currentScalingFactor / anchorScalingFactor;

        // Nothing is done when the factor is unchanged. On the first call the previous value is 0,
        // so any nonzero factor is applied.
        if (Float.compare(_localScalingFactor, prevScaleFactor) != 0) {
            final View webView = _dpsCordovaWebView.getView();
            webView.setScaleX(_localScalingFactor);
            webView.setScaleY(_localScalingFactor);

            if (webView.getLayoutParams() != null) {
                // Each dimension is recorded the first time it is positive, so later calls divide
                // the unscaled size rather than an already shrunk one.
                if (_origHeight < 1) {
                    _origHeight = webView.getLayoutParams().height;
                }
                if (_origWidth < 1) {
                    _origWidth = webView.getLayoutParams().width;
                }
                // Dividing by the factor cancels the scale: an original height of 300 with a
                // factor of 1.5 gives a layout height of 200, which draws at 300 pixels once
                // scaled.
                webView.getLayoutParams().height = Math.round(_origHeight / _localScalingFactor);
                webView.getLayoutParams().width = Math.round(_origWidth / _localScalingFactor);
            }
        }
    }

    @Override
    public void setViewportWhenScaled(Rect parentViewport, boolean viewInMotion) {

    }

    /**
     * @return analytics tracker
     */
    public OverlayTracker getTracker() {
        return _tracker;
    }
}
