package com.elvifen.library.browseview.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.collectionview.DynamicContentContext;
import com.elvifen.library.content.LoadPriority;
import com.elvifen.library.content.delegates.ContentLifecycleDelegateFactory;
import com.elvifen.library.webview.DpsAbstractWebView;
import com.elvifen.library.webview.IDpsWebViewSetting;

import javax.inject.Inject;

/**
 * A Web View that displays interactive Cards.
 * 
 */
public class HtmlCardWebView extends DpsAbstractWebView {

    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

    /**
     * Per-instance token, so removing it only lifts the blocker this card added and never another
     * view's.
     */
    private final Object HTMLCARD_VISIBILITY_BLOCKER = new Object();

    /**
     * Construct a new HtmlCardWebView
     * 
     * @param collectionContext Details of the collection view where the
     *            htmlCardWebView is hosted
     * @param webContext Details of the web location the web view points to
     * @param uri Identifying location of the web content to display
     */
    public HtmlCardWebView(CollectionContext collectionContext, DynamicContentContext webContext, Uri uri) {
        super(IDpsWebViewSetting.WebViewType.CARD, collectionContext, webContext, "HTMLCard", false);
        // A null uri fails only after the superclass constructor has already run.
        if (uri != null) {
            _uri = uri;
        } else {
            throw new IllegalArgumentException("Uri is null");
        }
        _scaleContentToFit = true;
        _useTransparentBackground = false;
        _userInteractionEnabled = true;
        // Relies on _contentLifecycleDelegateFactory being injected before this constructor body
        // runs; a null factory throws here.
        _lifecycleDelegate = _contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(this,
                LoadPriority.ContentType.TILE_FOREGROUND, _signalFactory, _threadUtils);
        postConstructInitialize();
        _lifecycleDelegate.addVisibilityBlocker(HTMLCARD_VISIBILITY_BLOCKER);

        // Block visibility for the initial load, unblock after onPageFinished() in
        // our override below. Accessibility value can be the title of the webview
        View v = _dpsCordovaWebView.getView();
        v.setContentDescription(webContext.getDynamicContent().getTitle());
        // A pivot at the top-left corner anchors any scaling to that corner instead of the view's
        // centre.
        v.setPivotX(0);
        v.setPivotY(0);
        v.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onPageFinished() {
        super.onPageFinished();

        // Fade in this webview
        View v = _dpsCordovaWebView.getView();
        // Starts from alpha 0 even if the view is already visible, then reaches 1 after 300 ms.
        ObjectAnimator anim = ObjectAnimator.ofFloat(v, View.ALPHA, 0.f, 1f);
        anim.setDuration(300);
        anim.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                // Unblocks when the fade begins, not when it ends, so the card counts as visible
                // while it fades in.
                getLifecycleDelegate().removeVisibilityBlocker(HTMLCARD_VISIBILITY_BLOCKER);
            }
        });
        anim.start();
    }
}
