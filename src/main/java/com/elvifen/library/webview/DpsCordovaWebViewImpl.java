/*
 * Adapts a DpsCordovaWebViewEngine to the Cordova web view. The same engine object is handed to
 * CordovaWebViewImpl and kept in a field, and each DPS method here forwards its call straight to
 * that engine, passing arguments and results through unchanged.
 */
package com.elvifen.library.webview;

import android.view.ViewGroup;

import org.apache.cordova.CordovaWebViewImpl;

/**
 * DPS Web view. Overrides the Cordova View.
 */
public class DpsCordovaWebViewImpl extends CordovaWebViewImpl implements DpsCordovaWebView {

    /**
     * Typed as the DPS engine so the forwarding methods can call the DPS-only methods without a
     * cast; it is the same object passed to super.
     */
    private final DpsCordovaWebViewEngine _dpsCordovaWebViewEngine;

    public DpsCordovaWebViewImpl(DpsCordovaWebViewEngine dpsCordovaWebViewEngine) {
        super(dpsCordovaWebViewEngine);
        _dpsCordovaWebViewEngine = dpsCordovaWebViewEngine;
    }

    @Override
    public void preLoadContent() {
        _dpsCordovaWebViewEngine.preLoadContent();
    }

    @Override
    public boolean loadContent(String filepath) {
        // Returns the engine's answer unchanged: true when the content was set up for loading,
        // false otherwise.
        return _dpsCordovaWebViewEngine.loadContent(filepath);
    }

    @Override
    public void unloadContent() {
        _dpsCordovaWebViewEngine.unloadContent();
    }

    @Override
    public void onResume() {
        _dpsCordovaWebViewEngine.onResume();
    }

    @Override
    public void onPause() {
        _dpsCordovaWebViewEngine.onPause();
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        _dpsCordovaWebViewEngine.setLayoutParams(params);
    }

    @Override
    public void addScrollListener(DpsAbstractWebView.ScrollListener scrollListener) {
        _dpsCordovaWebViewEngine.addScrollListener(scrollListener);
    }

    @Override
    public void removeScrollListener(DpsAbstractWebView.ScrollListener scrollListener) {
        _dpsCordovaWebViewEngine.removeScrollListener(scrollListener);
    }

    @Override
    public DpsSystemWebViewClient getWebViewClient() {
        // The client comes from the engine, so callers see the client of the engine this view was
        // built with.
        return _dpsCordovaWebViewEngine.getWebViewClient();
    }
}
