/*
 * Receives calls from page script through the JavaScript interface and forwards them to a single
 * registered listener. It keeps the viewer-navigation flag and records the API version and
 * revision the page reports. The command methods return true to the script, while
 * `isViewerNavigationEnabled` returns the stored flag.
 */
package com.elvifen.library.webview;

import android.webkit.JavascriptInterface;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;

public class NavigationHandler {

    public static String createNavigationChangedJavaScript(boolean isViewerNavigationEnabled) {
        // `%s` formats the boolean as `true` or `false`, so enabling yields a call ending in
        // `dispatch(true);`.
        return String.format("adobeDPS.Gesture.navigationChangedSignal.dispatch(%s);", isViewerNavigationEnabled);
    }

    public interface OnNavigationListener {
        void onToggleNavigationUI();

        void onViewerNavigationChange(boolean isViewerNavigationEnabled);

        void onRelinquishCurrentGesture();
    }

    /**
     * Starts enabled, so a page that never calls `setViewerNavigationEnabled` keeps viewer
     * navigation.
     */
    private boolean _isViewerNavigationEnabled = true;

    private String _apiRevision, _apiVersion;

    private OnNavigationListener _listener;

    @JavascriptInterface
    public boolean toggleNavigationUI() {
        DpsLog.i(DpsLogCategory.WEBVIEW, "Received toggleNavigationUI()"); //$NON-NLS-1$

        // Calls made before a listener is set are logged and acknowledged but otherwise dropped.
        if (_listener != null) {
            _listener.onToggleNavigationUI();
        }

        return true;
    }

    @JavascriptInterface
    public boolean setViewerNavigationEnabled(boolean enable) {
        DpsLog.i(DpsLogCategory.WEBVIEW, "Received setViewerNavigationEnabled(" + enable + ") from JavaScript."); //$NON-NLS-1$
        // The flag is stored before the listener is told, so `isViewerNavigationEnabled` already
        // returns the new value during the callback.
        _isViewerNavigationEnabled = enable;
        _listener.onViewerNavigationChange(enable);
        return true;
    }

    @JavascriptInterface
    public boolean relinquishCurrentGesture() {
        DpsLog.i(DpsLogCategory.WEBVIEW, "Received relinquishCurrentGesture() from JavaScript.");

        if (_listener != null) {
            _listener.onRelinquishCurrentGesture();
        }

        return true;
    }

    @JavascriptInterface
    public boolean isViewerNavigationEnabled() {
        return _isViewerNavigationEnabled;
    }

    @JavascriptInterface
    public boolean onSetApiVersion(String apiVersion, String apiRevision) {
        // Each report replaces the previously stored pair.
        _apiVersion = apiVersion;
        _apiRevision = apiRevision;
        return true;
    }

    /**
     * Holds one listener at a time; a later call replaces the earlier one.
     */
    public void setOnNavigationListener(OnNavigationListener listener) {
        this._listener = listener;
    }
}
