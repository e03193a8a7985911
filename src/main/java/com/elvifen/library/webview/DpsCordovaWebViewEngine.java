package com.elvifen.library.webview;

import android.view.ViewGroup;

import org.apache.cordova.CordovaWebViewEngine;

/**
 * Defines DPS additional APIs for managing the WebView.
 */
public interface DpsCordovaWebViewEngine extends CordovaWebViewEngine {
    /**
     * It is used to pre-load the referenced content into the WebView. The Cordova plugins can bind prior to loading contents.
     */
    void preLoadContent();

    /**
     * Loads a content from a path within a DynamicContent.
     * @param filepath full path of the content.
     * @return true if the requested content was preparing for loading otherwise; false
     */
    boolean loadContent(String filepath);

    /**
     * Unloads content from the WebView.
     */
    void unloadContent();

    /**
     * Resumes the WebView.
     */
    void onResume();

    /**
     * Pauses the WebView.
     */
    void onPause();

    /**
     * Sets layout parameters for the WebView.
     * @param params A LayoutParams subclass specialized for the view's parent.
     */
    void setLayoutParams(ViewGroup.LayoutParams params);

    /**
     * Adds {@link ScrollListener}.
     * @param scrollListener The {@link ScrollListener}.
     */
    void addScrollListener(DpsAbstractWebView.ScrollListener scrollListener);

    /**
     * Removes {@link ScrollListener}.
     * @param scrollListener The {@link ScrollListener}.
     */
    void removeScrollListener(DpsAbstractWebView.ScrollListener scrollListener);

    /**
     * @return the WebViewClient from the current engine.
     */
    DpsSystemWebViewClient getWebViewClient();
}
