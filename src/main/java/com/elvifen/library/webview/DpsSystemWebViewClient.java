/*
 * WebViewClient for the Cordova system engine that rewrites shared-resource URLs, serves plugin
 * scripts from app assets, and routes navto and goto links to the collection's navigation
 * controller on the UI thread. Both shouldInterceptRequest forms run through the String form,
 * which tries Cordova's handling first when extensibility is on and then maps shared resources to
 * local files with caching disabled. After each real page load it injects bridge scripts read from
 * assets, then notifies the DpsSystemWebView. It also records the WebView's scale, keeping the
 * first reported value as the initial scale.
 */
package com.elvifen.library.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;
import com.elvifen.library.MainApplication;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.collectionview.DynamicContentContext;
import com.elvifen.library.collectionview.controller.NavigationController;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.ExtensibilityUtils;
import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.SharedResourceUtils;
import com.elvifen.library.utils.UriUtils;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import javax.inject.Inject;

import org.apache.cordova.engine.SystemWebViewClient;

public class DpsSystemWebViewClient extends SystemWebViewClient {
    @Inject NetworkUtils _networkUtils;
    @Inject SharedResourceUtils _sharedResourceUtils;
    @Inject DpsPluginJSInterceptor _dpsPluginJSInterceptor;
    @Inject ExtensibilityUtils _extensibilityUtils;
    @Inject ThreadUtils _threadUtils;
    @Inject DeviceUtils _deviceUtils;

    /**
     * May be null, as the constructor and request handlers allow; without it no shared-resource
     * mapping is done.
     */
    private final CollectionContext _collectionContext;
    private final DynamicContentContext _contentContext;
    /**
     * Fixed at construction; when false, Cordova's URL and request handling in the superclass is
     * skipped entirely.
     */
    private final boolean _extensibilityEnabled;
    private final boolean _isMigrated;

    /**
     * NaN means no scale change has been reported yet; the first report replaces it and later
     * reports leave it alone.
     */
    private float _initialScaleFactor = Float.NaN;
    private float _scaleFactor = Float.NaN;

    public DpsSystemWebViewClient(DpsSystemWebViewEngine parentEngine, CollectionContext collectionContext,
                                  DynamicContentContext contentContext, boolean isMigrated) {
        super(parentEngine);

        // Must run before the next lines, because _extensibilityUtils and _deviceUtils stay null
        // until the graph fills them.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _collectionContext = collectionContext;
        _contentContext = contentContext;
        _isMigrated = isMigrated;
        // With no content context extensibility is treated as enabled, so a client built with a
        // null contentContext always defers to Cordova first.
        _extensibilityEnabled = _contentContext != null ? _extensibilityUtils.isExtensibilityEnabled(_contentContext.getDynamicContent()) : true;

        // Until onScaleChanged fires, getScaleFactor reports the device density.
        _scaleFactor = _deviceUtils.getDeviceDensity();
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, String url) {
        boolean res = false;
        Uri newUri = Uri.parse(url);
        if (_contentContext != null) {
            // The shared-resource mapping is applied only to the resolvability check and the
            // Cordova call; the scheme checks further down use the original url.
            newUri = _sharedResourceUtils.convertSharedResourceUri(_contentContext.getDynamicContent(), _contentContext.getSharedResources(), Uri.parse(url));
        }
        // Returning true stops the WebView from loading a URI that UriUtils cannot resolve.
        if (!UriUtils.isResolvableUri(newUri, _networkUtils)) {
            res = true;
        } else if (_extensibilityEnabled) {
            res = super.shouldOverrideUrlLoading(view, newUri.toString());
        }
        // navto and goto links are consumed here even if Cordova declined them; the controller
        // call is posted to the UI thread because this callback need not run there.
        if (!res && _collectionContext != null) {
            final NavigationController navController = _collectionContext.getNavigationController();
            final Uri uriToOverride = Uri.parse(url);
            if ("navto".equalsIgnoreCase(uriToOverride.getScheme())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navController.handleNavToUri(uriToOverride);
                    }
                });
                res = true;
            }
            if ("goto".equalsIgnoreCase(uriToOverride.getScheme())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navController.handleGoToUri(uriToOverride);
                    }
                });
                res = true;
            }
        }
        DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading %b for: %s", res, url);
        return res;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String request) {
        WebResourceResponse response = null;

        // Cordova's interception and the plugin script lookup run only when extensibility is on; a
        // non-null answer from either returns at once.
        if (_extensibilityEnabled) {
            response = super.shouldInterceptRequest(view, request);
            if (null != response) {
                return response;
            }

            // Attempt to load plugin js from the app assets if the parent client didn't handle it
            if (MimeTypeMap.getFileExtensionFromUrl(request).equalsIgnoreCase("js")) {
                String assetPath = _dpsPluginJSInterceptor.getPluginJSAssetPath(request);
                if (null != assetPath) {
                    try {
                        String mimeType = _sharedResourceUtils.getMimeType(assetPath);
                        final InputStream is = view.getContext().getAssets().open(assetPath);
                        // The open asset stream is handed to the response, and the WebView reads
                        // it from there.
                        response = new WebResourceResponse(mimeType, "UTF-8", is);
                        return response;
                    } catch (IOException e) {
                        // A missing or unreadable asset is only logged, and the request falls
                        // through to the shared-resource handling below.
                        DpsLog.e(DpsLogCategory.PLUGIN, "%s is NOT loaded", assetPath);
                    }
                }
            }
        }

        if (null == _contentContext) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest invalid ContentElement type.");
        } else {
            final NavigationController navController = _collectionContext.getNavigationController();
            final Uri uri = Uri.parse(request);
            // Unlike shouldOverrideUrlLoading, a navto or goto match here only triggers
            // navigation; the request is still processed and may return null.
            if ("navto".equalsIgnoreCase(uri.getScheme())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navController.handleNavToUri(uri);
                    }
                });
            }
            if ("goto".equalsIgnoreCase(uri.getScheme())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navController.handleGoToUri(uri);
                    }
                });
            }

            final Uri newUri = _sharedResourceUtils.convertSharedResourceUri(_contentContext.getDynamicContent(), _contentContext.getSharedResources(), uri);
            // A different Uri object from the converter is taken as a mapped shared resource, and
            // the file at its path is served; otherwise response stays null and the WebView loads
            // the URL itself.
            if (newUri != uri) {
                String mimeType = _sharedResourceUtils.getMimeType(newUri.toString());
                InputStream is = null;
                try {
                    final File file = new File(newUri.getPath());
                    is = new BufferedInputStream(new FileInputStream(file));
                    if (null != is) {
                        response = new WebResourceResponse(mimeType, "UTF-8", is);
                    }
                } catch (FileNotFoundException fnfe) {
                    DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest file not found: %s", newUri.toString());
                }
            }

            // Response headers can only be set from API 21, so older devices get the file without
            // the no-cache header.
            if (null != response && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    // Set Cache-Control headers to prevent the WebView from caching resources.
                    final HashMap<String, String> headersMap = new HashMap<>();
                    // Forcing revalidation keeps the WebView from reusing a cached copy, so later
                    // requests for the same URL come back through this method.
                    headersMap.put("Cache-Control", "no-store, no-cache, must-revalidate, max-age=0");
                    response.setResponseHeaders(headersMap);
                } catch (IllegalStateException ise) {
                    DpsLog.e(DpsLogCategory.WEBVIEW, ise, "Unable to set response header to prevent resource caching.");
                }
            }
        }


        return response;
    }

    /**
     * The form the WebView calls (API 21 on). Cordova's own answers with its asset loader alone, so
     * the request goes to the handling above first, and the asset loader gets what that leaves.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse response = shouldInterceptRequest(view, request.getUrl().toString());
        return response != null ? response : super.shouldInterceptRequest(view, request);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        DpsLog.e(DpsLogCategory.WEBVIEW, "Received Error [\"%d: %s\"] for url: %s", errorCode, description, failingUrl);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // about:blank loads get no logging and no script injection.
        if (!url.equals("about:blank")) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "onPageStarted for url: %s", url);

            if (_isMigrated) {
                // Invoke Adobe Event Bridge javascript onPageStarted
                String folder = _isMigrated ? "webview_migrated" : "webview_jupiter";
                final String jsSource = readFile(view, folder + File.separator + "adobe_event_bridge_early.js");
                injectJavascript(view, jsSource);
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished for url: %s", url);
        if (!url.equals("about:blank")) {
            // Migrated content uses webview_migrated scripts, other content webview_jupiter; the
            // new-windows script comes from webview_shared either way.
            final String folder = _isMigrated ? "webview_migrated" : "webview_jupiter";

            // Inject the Adobe event bridge javascript
            final String eventJsSource = readFile(view, folder + File.separator + "adobe_event_bridge.js");
            // Scripts are injected in this order: event bridge, DOM walker, new-window handling,
            // and only then is the view told the page is finished.
            injectJavascript(view, eventJsSource);

            final String walkDomSource = readFile(view, folder + File.separator + "adobedps_walk_dom_elements.js");
            injectJavascript(view, walkDomSource);

            final String windowsSource = readFile(view, "webview_shared" + File.separator + "adobedps_new_windows.js");
            injectJavascript(view, windowsSource);

            ((DpsSystemWebView)view).onPageFinished();
        }
    }

    public void dispatchOnAppear(android.webkit.WebView view) {
        // The page hook is optional: window.onAppear runs only if the page defined it, otherwise
        // the script does nothing.
        final String jsSource = "(function() {\n" +
                "    if (window.onAppear) { window.onAppear(); }\n" +
                "})();";
        injectJavascript(view, jsSource);
    }

    public void dispatchOnDisappear(android.webkit.WebView view) {
        final String jsSource = "(function() {\n" +
                "    if (window.onDisappear) { window.onDisappear(); }\n" +
                "})();";
        injectJavascript(view, jsSource);
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "[%s] DpsSystemWebViewClient onScaleChanged(%s, %s) _initialScaleFactor = %s",
                hashCode(), oldScale, newScale, _initialScaleFactor);

        // For example, reports of 2.0 and then 2.5 leave the initial scale at 2.0 and the current
        // scale at 2.5.
        if (Float.isNaN(_initialScaleFactor)) {
            _initialScaleFactor = newScale;
        }
        _scaleFactor = newScale;
    }

    public float getScaleFactor() {
        return _scaleFactor;
    }

    public float getInitialScaleFactor() {
        // Before any scale report, the device density is returned in place of the NaN marker.
        return Float.isNaN(_initialScaleFactor) ? _deviceUtils.getDeviceDensity() : _initialScaleFactor;
    }

    private void injectJavascript(android.webkit.WebView view, String assetFile) {
        // The script's result is discarded, since no callback is passed.
        view.evaluateJavascript(assetFile, null);
    }

    private String readFile(android.webkit.WebView view, String assetFile) {
        // Closer closes the asset stream whether or not reading succeeds; on any IOException the
        // method logs it and returns null.
        final Closer closer = Closer.create();
        String assetString = null;
        try {
            final InputStream in = closer.register(view.getContext().getAssets().open(assetFile));
            assetString = CharStreams.toString(new InputStreamReader(in, Charsets.UTF_8));
        } catch (IOException ioe) {
            DpsLog.e(DpsLogCategory.WEBVIEW, ioe, "Cannot read %s", assetFile);
        } finally {
            try {
                closer.close();
            } catch (IOException ignore) {
            }
        }
        return assetString;
    }
}
