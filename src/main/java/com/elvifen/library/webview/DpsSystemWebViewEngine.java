/*
 * Cordova system engine that, once built, attaches itself to its DpsSystemWebView and then
 * forwards every content, lifecycle, layout, scroll-listener and client call to that view. It
 * holds no state of its own beyond the view reference, so the view does all the work.
 */
package com.elvifen.library.webview;

import android.view.ViewGroup;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebViewEngine;

public class DpsSystemWebViewEngine extends SystemWebViewEngine implements DpsCordovaWebViewEngine {
    private final DpsSystemWebView _dpsSystemWebView;

    public DpsSystemWebViewEngine(DpsSystemWebView webView, CordovaPreferences preferences) {
        super(webView, preferences);

        DpsLog.d(DpsLogCategory.PERFORMANCE, "WebViewEngine Init");
        // Until _dpsSystemWebView is assigned on the next lines, the forwarding methods below
        // would find it null.
        webView.initEngine(this);

        DpsLog.d(DpsLogCategory.PERFORMANCE, "WebViewEngine Init Done");
        _dpsSystemWebView = webView;
    }

    @Override
    public void preLoadContent() {
        _dpsSystemWebView.preLoadContent();
    }

    @Override
    public boolean loadContent(String articleId) {
        return _dpsSystemWebView.loadContent(articleId);
    }

    @Override
    public void unloadContent() {
        _dpsSystemWebView.unloadContent();
    }

    @Override
    public void onResume() {
        _dpsSystemWebView.onResume();
    }

    @Override
    public void onPause() {
        _dpsSystemWebView.onPause();
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        _dpsSystemWebView.setLayoutParams(params);
    }

    @Override
    public void addScrollListener(DpsAbstractWebView.ScrollListener listener) {
        _dpsSystemWebView.addScrollListener(listener);
    }

    @Override
    public void removeScrollListener(DpsAbstractWebView.ScrollListener listener) {
        _dpsSystemWebView.removeScrollListener(listener);
    }

    @Override
    public DpsSystemWebViewClient getWebViewClient() {
        // The client comes from the view, not from the superclass engine.
        return _dpsSystemWebView.getWebViewClient();
    }

    public DpsSystemWebView getWebView() {
        return _dpsSystemWebView;
    }

}
