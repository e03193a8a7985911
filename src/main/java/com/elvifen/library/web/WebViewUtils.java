/*
 * Single injectable helper that enables DOM storage, databases, JavaScript and an app cache under
 * the application's cache directory for a viewer WebView.
 */
package com.elvifen.library.web;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.elvifen.library.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebViewUtils {
    @Inject
    public WebViewUtils() {
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public void applyViewerConfig(WebView webview) {
        WebSettings webViewSettings = webview.getSettings();
        webViewSettings.setDomStorageEnabled(true);
        webViewSettings.setDatabaseEnabled(true);
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setAppCachePath(MainApplication.getApplication().getCacheDir().getAbsolutePath());
        webViewSettings.setAppCacheEnabled(true);
        // Remote content debugging is switched on only when the application is built debuggable.
        if ((MainApplication.getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // The call is static, so it applies to every WebView in the process.
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }
}
