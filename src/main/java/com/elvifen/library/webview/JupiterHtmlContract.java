/*
 * Connects a web view's page script to native navigation. The constructor fills `_threadUtils`
 * through the application graph, exposes a NavigationHandler to page script, and installs a
 * listener that turns the handler's callbacks into actions: toggling the HUD of a
 * CollectionActivity, echoing navigation changes back to the page, and cancelling the web view's
 * current gesture. The handler owns the viewer-navigation flag that `isViewerNavigationEnabled`
 * reads.
 */
package com.elvifen.library.webview;

import android.app.Activity;

import com.elvifen.library.MainApplication;
import com.elvifen.library.collectionview.CollectionActivity;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

public class JupiterHtmlContract implements IHtmlContract {

    protected final NavigationHandler _navigationHandler = new NavigationHandler();
    private final DpsSystemWebView _webView;

    @Inject
    protected ThreadUtils _threadUtils;

    protected final CollectionContext _context;

    public JupiterHtmlContract(DpsSystemWebView dpsAbstractWebView, CollectionContext collectionContext) {
        _webView = dpsAbstractWebView;
        _context = collectionContext;

        // Injection runs before the listener is installed because two of the callbacks use
        // `_threadUtils`.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _webView.addJavascriptInterface(_navigationHandler, "adobeDPSHTMLNative");

        _navigationHandler.setOnNavigationListener(new NavigationHandler.OnNavigationListener() {
            @Override
            public void onToggleNavigationUI() {
                // JavaScript interface methods are called on a WebView background thread, so UI
                // work is posted to the UI thread.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = _context.getActivity();
                        // Only a CollectionActivity has a HUD to toggle; any other host activity
                        // ignores the request.
                        if (activity instanceof CollectionActivity) {
                            ((CollectionActivity) activity).toggleHud();
                        }
                    }
                });
            }

            @Override
            public void onViewerNavigationChange(final boolean isViewerNavigationEnabled) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Tells the page the new state, for example `false` becomes
                        // `dispatch(false);`, and the null callback discards the script's result.
                        _webView.evaluateJavascript(NavigationHandler.createNavigationChangedJavaScript(isViewerNavigationEnabled), null);
                    }
                });
            }

            @Override
            public void onRelinquishCurrentGesture() {
                // Unlike the other two callbacks, this runs directly on the calling thread.
                _webView.cancelCurrentGestureForWebView();
            }
        });
    }

    @Override
    public boolean isViewerNavigationEnabled() {
        return _navigationHandler.isViewerNavigationEnabled();
    }
}
