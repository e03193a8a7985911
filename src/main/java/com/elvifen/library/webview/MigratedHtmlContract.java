/*
 * Implements the HTML contract with viewer navigation fixed as enabled and registers no script
 * handler.
 */
package com.elvifen.library.webview;

public class MigratedHtmlContract implements IHtmlContract {

    private final DpsSystemWebView _webView;

    public MigratedHtmlContract(DpsSystemWebView dpsAbstractWebView) {
        _webView = dpsAbstractWebView;
    }

    @Override
    public boolean isViewerNavigationEnabled() {
        return true;
    }
}
