/*
 * Cordova plugin that reports application details to web content. initialize first lets the base
 * class capture the web view context, then injects PushService, then caches the package info and
 * the current publication. execute answers getApplicationInfo from those cached values and holds a
 * callback open for watchApplicationInfo. A field that fails to load in initialize stays null, and
 * execute checks for that.
 */
package com.elvifen.library.extensibility.application;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.elvifen.library.MainApplication;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.extensibility.CQMCordovaPlugin;
import com.elvifen.library.model.Publication;
import com.elvifen.library.push.PushService;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CQMApplication extends CQMCordovaPlugin {
    @Inject
    PushService _pushService;

    private PackageInfo _packageInfo = null;
    private Publication _publication = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // Injection must come after super.initialize and before execute reads _pushService;
        // without it, getApplicationInfo would call getFcmToken on a null field.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Initialize the plugin
        if (_dpsWebViewContext != null) {
            CollectionContext collectionContext = _dpsWebViewContext.getCollectionContext();
            Activity activity = collectionContext.getActivity();
            // execute treats a null publication as having sharing and search disabled.
            _publication = collectionContext.getPublication().getCurrent();

            try {
                // Flags of 0 request the basic package info. On NameNotFoundException,
                // _packageInfo stays null, which makes getApplicationInfo unsupported.
                _packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                DpsLog.e(DpsLogCategory.PLUGIN_APPLICATION, "Failed to get package info.");
            }
        } else {
            DpsLog.e(DpsLogCategory.PLUGIN_APPLICATION, "_dpsWebViewContext is NULL.");
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        boolean supported = true;

        // Without package info, getApplicationInfo falls through to the else branch: it is logged
        // as unsupported and returns false.
        if ("getApplicationInfo".equals(action) && (_packageInfo != null)) {
            DpsLog.v(DpsLogCategory.PLUGIN_APPLICATION, "getApplicationInfo is called");
            JSONObject result = new JSONObject();
            result.put("id", _packageInfo.applicationInfo.packageName);
            result.put("version", _packageInfo.versionName);
            result.put("runtimeVersion", MainApplication.getViewerVersion());
            result.put("isSocialSharingEnabled", (_publication != null) && _publication.isSocialSharingEnabled());
            result.put("isAppSearchEnabled", (_publication != null) && _publication.isSearchEnabled());
            result.put("pushNotificationToken", _pushService.getFcmToken());
            callbackContext.success(result);
        } else if ("watchApplicationInfo".equals(action)) {
            DpsLog.v(DpsLogCategory.PLUGIN_APPLICATION, "watchApplicationInfo is called");
            // NO_RESULT with keepCallback leaves the JavaScript callback registered without
            // answering it; no later result is sent from this class.
            PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
            pr.setKeepCallback(true);
            callbackContext.sendPluginResult(pr);
        } else {
            DpsLog.e(DpsLogCategory.PLUGIN_APPLICATION, "Unsupported method: %s", action);
            supported = false;
        }

        // Returning false tells Cordova the action is unknown.
        return supported;
    }
}
