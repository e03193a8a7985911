/*
 * Cordova plugin with a single action, getDeviceInfo. It returns an object whose class field is
 * "Tablet" or "Phone" according to MainApplication.isTablet(). Any other action is rejected by
 * returning false.
 */
package com.elvifen.library.extensibility.device;

import com.elvifen.library.MainApplication;
import com.elvifen.library.extensibility.CQMCordovaPlugin;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CQMDevice extends CQMCordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        boolean supported = true;

        if ("getDeviceInfo".equals(action)) {
            JSONObject result = new JSONObject();
            result.put("class", MainApplication.isTablet() ? "Tablet" : "Phone");
            callbackContext.success(result);
        } else {
            // Unknown actions are rejected here without being logged.
            supported = false;
        }

        return supported;
    }
}
