package com.elvifen.library.webview;

import android.view.ViewGroup;

import org.apache.cordova.CordovaWebView;

/**
 * This interface adapts the {@link CordovaWebView} interface and provides additional functionalities required by
 * {@link DpsAbstractWebView}
 */
public interface DpsCordovaWebView extends CordovaWebView {

    /**
     * DpsAbstractWebView calls this only while getView() is non-null, and it expects a non-null
     * client.
     */
    DpsSystemWebViewClient getWebViewClient();

    void addScrollListener(DpsAbstractWebView.ScrollListener scrollListener);

    void removeScrollListener(DpsAbstractWebView.ScrollListener scrollListener);

    /**
     * This method should perform minimum configuration of a web view instance
     */
    void preLoadContent();

    /**
     * This method should query the web view to determine whether it can be loaded and then perform any further
     * configurations, e.g., adding javascript interfaces
     *
     * @param url Requested URL to load
     * @return <code>true</code> if the web view has or will load the requested url
     */
    boolean loadContent(String url);

    /**
     * This method should reset all the members and internal web view instance(s) used by {@link DpsAbstractWebView} so
     * that they are ready to be used by preLoadContent().
     */
    void unloadContent();

    /**
     * This method should forward the event onto the internal web view instance(s)
     */
    void onPause();

    /**
     * This method should forward the event onto the internal web view instance(s)
     */
    void onResume();

    /**
     * This method should forward the params to be applied onto the internal web view instance(s)
     */
    void setLayoutParams(ViewGroup.LayoutParams layoutParams);

}
