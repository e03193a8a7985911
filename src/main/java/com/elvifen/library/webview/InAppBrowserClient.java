/*
 * A WebViewClient that decides which link loads stay inside the WebView and serves shared
 * resources of dynamic content from local files. It also calls the page's window.onAppear once per
 * page load. For DynamicContent elements, both URL overriding and request interception first
 * rewrite the URL through convertSharedResourceUri with the shared resource map. An AtomicBoolean
 * is set in onPageStarted and cleared in onPageFinished, which limits onAppear to one call between
 * page starts.
 */
package com.elvifen.library.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvifen.library.MainApplication;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.DynamicContent;
import com.elvifen.library.model.SharedResource;
import com.elvifen.library.utils.ExternalIntentHandler;
import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.SharedResourceUtils;
import com.elvifen.library.utils.UriUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class InAppBrowserClient extends WebViewClient {

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    SharedResourceUtils _sharedResourceUtils;

    private final ContentElement _contentElement;
    private final Map<String,SharedResource> _sharedResources;
    /**
     * Set to true when a page starts loading; the first onPageFinished after that flips it to
     * false.
     */
    private final AtomicBoolean _canDispatchOnAppear = new AtomicBoolean(true);

    public InAppBrowserClient(ContentElement contentElement,final Map<String,SharedResource> sharedResources) {
        super();
        // Fills _networkUtils and _sharedResourceUtils, which the WebView callbacks below rely on.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _contentElement = contentElement;
        _sharedResources = sharedResources;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

       Uri uri = Uri.parse(url);
       // Only DynamicContent has shared resources to resolve; other elements use the URL as
       // parsed.
       if(_contentElement instanceof DynamicContent) {
           uri = _sharedResourceUtils.convertSharedResourceUri((DynamicContent) _contentElement, _sharedResources, Uri.parse(url));
       }
       boolean override;
       // The prefix test reads the raw url, while the handler gets the rewritten uri. Returning
       // true stops the WebView from loading the URL itself.
       if(url.startsWith("mailto") || url.startsWith("tel")){
           new ExternalIntentHandler().handleUri(uri);
           override = true;
       }else if (! UriUtils.isResolvableUri(uri,_networkUtils)) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", url);
            override = true;
       }else{
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
           override = false;
       }
       return override;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // A null result tells the WebView to fetch the resource normally.
        WebResourceResponse webResourceResponse = null;
        if (_contentElement instanceof DynamicContent) {
            final Uri originalUri = Uri.parse(url);
            final Uri uri = _sharedResourceUtils.convertSharedResourceUri((DynamicContent) _contentElement, _sharedResources, originalUri);
            // This is an identity comparison, so a local file is served only when the conversion
            // returned a different Uri object from the one passed in.
            if (uri != originalUri) {
                // The MIME type comes from the converted URI string, and the body is labelled
                // UTF-8.
                String fileExt = _sharedResourceUtils.getMimeType(uri.toString());
                try {
                    final InputStream response;
                    final File file = new File(uri.getPath());
                    if ((response = new FileInputStream(file)) != null) {
                        webResourceResponse = new WebResourceResponse(fileExt,
                                "UTF-8", response);
                    }
                } catch (FileNotFoundException e) {
                    // A missing file is logged and null is returned, so the WebView falls back to
                    // the original request.
                    DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest file not found: %s", uri.toString());
                }
            }
        }
        return webResourceResponse;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // compareAndSet lets only the first finish after a page start run the script. Later
        // finishes do nothing until onPageStarted re-arms the flag, and the script itself calls
        // window.onAppear only if the page defines it.
        if (_canDispatchOnAppear.compareAndSet(true, false)) {
            view.evaluateJavascript(
                    "(function() {\n" +
                    "    if (window.onAppear) { window.onAppear(); }\n" +
                    "})();", null);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Re-arms the one-shot onAppear dispatch for the page now loading.
        _canDispatchOnAppear.set(true);
    }
}
