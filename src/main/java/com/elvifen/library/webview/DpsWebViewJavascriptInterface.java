/*
 * Exposes methods that page script in a WebView can call over the JavaScript bridge.
 * openInNewWindow routes link requests by URI scheme, either to the collection's
 * NavigationController or to the injected ExternalIntentHandler. Touch and scroll reports go
 * unchanged to the JavascriptEventHandler given at construction. Bridge calls arrive off the UI
 * thread, so the injected ThreadUtils moves navto and goto navigation onto the UI thread.
 */
package com.elvifen.library.webview;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.google.common.base.Strings;
import com.elvifen.library.MainApplication;
import com.elvifen.library.articlemodel.parser.OverlayType;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.collectionview.DynamicContentContext;
import com.elvifen.library.collectionview.controller.NavigationController;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.utils.ExternalIntentHandler;
import com.elvifen.library.utils.UriUtils;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

/**
 * The object that can be referred to on the JS side of the WebView.
 *
 */
public class DpsWebViewJavascriptInterface {

    /**
     * Runner to be executed when the JS Event is received from within the WebView.
     *
     */
    private JavascriptEventHandler _handler;
    private final CollectionContext _collectionContext;
    private final DynamicContentContext _contentContext;
    /**
     * Passed with OverlayType.WEBVIEW to handleUriWithAnalytics for links that no in-app route
     * accepts.
     */
    private String _webOverlayId;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    ExternalIntentHandler _externalIntentHandler;

    public DpsWebViewJavascriptInterface(final CollectionContext collectionContext, final DynamicContentContext contentContext, final JavascriptEventHandler handler, final String webOverlayId){
        // Fills the @Inject fields from the application graph first. Of the arguments only handler
        // is checked, so the contexts and overlay id are accepted as null.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        if(handler == null)
            throw new IllegalArgumentException("Handler cannot be null.");
        this._collectionContext = collectionContext;
        this._contentContext = contentContext;
        this._handler = handler;
        this._webOverlayId = webOverlayId;
    }

    @JavascriptInterface
    public void openInNewWindow(final String href) {
        // Null or empty hrefs are ignored. Scheme checks ignore case, so "NAVTO:x" and "navto:x"
        // both take the first branch.
        if (! Strings.isNullOrEmpty(href)) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "Attempt open in new window: %s", href);
            final Uri uri = Uri.parse(href);
            final NavigationController navController = _collectionContext.getNavigationController();
            if ("navto".equalsIgnoreCase(uri.getScheme())) {
                // The navto and goto URIs reach the navigation controller on the UI thread, and
                // the Runnable captures the final uri and controller.
                DpsWebViewJavascriptInterface.this._threadUtils.runOnUiThread
                        (new Runnable() {
                            public void run() {
                                navController.handleNavToUri(uri);
                            }
                        }
                        );
            } else if("goto".equalsIgnoreCase(uri.getScheme())){
                DpsWebViewJavascriptInterface.this._threadUtils.runOnUiThread
                        (new Runnable() {
                            public void run() {
                                navController.handleGoToUri(uri);
                            }
                        }
                );
            }  else if (UriUtils.isFileUri(uri) || UriUtils.isHttpUri(uri)) {
                // File and HTTP URIs go to handleUri with the content context and true, directly
                // on the calling bridge thread.
                navController.handleUri(_contentContext, uri, true);
            } else {
                // Any other scheme is offered to outside apps. A false return means no activity
                // took it, and that case is only logged.
                boolean externallyHandled = _externalIntentHandler.handleUriWithAnalytics(uri, this._webOverlayId, OverlayType.WEBVIEW);
                if (!externallyHandled) {
                    DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", href);
                }
            }
        }
    }

    @JavascriptInterface
    public void jsEvent(String eventType, int scrollX, int scrollY, int deltaX, int deltaY, boolean consumed) {
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "Received %s event with scrollX,Y: %d,%d deltaX,Y: %d,%d consumed: %s", eventType, scrollX, scrollY, deltaX, deltaY, consumed);
        _handler.onJSEvent(eventType,scrollX,scrollY,deltaX,deltaY,consumed);
    }

    @JavascriptInterface
    public boolean api15CanScroll(int scrollX, int scrollY, int deltaX, int deltaY){
        // The handler's answer goes back to page script synchronously, as the return value of the
        // bridge call.
        return _handler.canScroll(scrollX,scrollY,deltaX,deltaY);
    }
}
