/*
 * Cordova interface bound to the web view's DpsActivity. Activity launches and permission requests
 * made by plugins go through that activity, with this object as the result receiver. The plugin's
 * callback is registered before each request so the result can be routed back to that plugin.
 */
package com.elvifen.library.webview;

import android.content.Intent;

import com.elvifen.library.utils.DpsActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;

public class DpsCordovaInterfaceImpl extends CordovaInterfaceImpl {

    private final DpsActivity _dpsActivity;

    public DpsCordovaInterfaceImpl(DpsWebViewContext dpsWebViewContext) {
        // Defaults to a cached thread pool, which creates threads as plugin work needs them.
        this(dpsWebViewContext, Executors.newCachedThreadPool());
    }

    /**
     * Assumes that the module is used as part of an Activity.
     */
    public DpsCordovaInterfaceImpl(DpsWebViewContext dpsWebViewContext, ExecutorService threadPool) {
        super(dpsWebViewContext.getDpsActivity(), threadPool);
        _dpsActivity = dpsWebViewContext.getDpsActivity();
    }

    @Override
    public Object onMessage(String id, Object data) {
        // Ignores every message and returns null.
        return null;
    }


    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        setActivityResultCallback(command);
        try {
            _dpsActivity.startActivityForResult(this, intent, requestCode, null);
        } catch (RuntimeException e) { // E.g.: ActivityNotFoundException
            activityResultCallback = null;
            throw e;
        }
    }

    @Override
    public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
        // Wraps a single permission into an array of one and reuses the multi-permission path.
        String[] permissions = {permission};
        requestPermissions(plugin, requestCode, permissions);
    }

    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        permissionResultCallbacks.registerCallback(plugin, requestCode);
        _dpsActivity.requestPermissions(this, permissions, requestCode);
    }
}
