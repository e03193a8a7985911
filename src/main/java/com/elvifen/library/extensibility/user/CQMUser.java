/*
 * Bridges the Cordova JavaScript user API to the app's sign-in services. execute dispatches on the
 * method name to report or watch sign-in state, open a sign-in dialog, sign out, refresh the token
 * or sign in with a supplied token, answering each failure with a numeric error code. initialize
 * registers a handler on the entitlement service's changed signal; it pushes later state changes
 * to the stored watch callback and completes a pending sign-out, and onDestroy removes it. The
 * rate limiters and the two stored callback contexts are per-instance state shared by execute and
 * that handler.
 */
package com.elvifen.library.extensibility.user;

import android.app.Activity;

import com.google.common.base.Strings;
import com.elvifen.library.MainApplication;
import com.elvifen.library.ViewerExceptionCode;
import com.elvifen.library.auth.AuthenticationModel;
import com.elvifen.library.auth.AuthenticationProvider;
import com.elvifen.library.auth.NativeAuthenticationFragment;
import com.elvifen.library.auth.WebViewAuthenticationFragment;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.entitlement.EntitlementException;
import com.elvifen.library.entitlement.EntitlementService;
import com.elvifen.library.extensibility.CQMCordovaPlugin;
import com.elvifen.library.extensibility.RateLimiter;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.utils.NetworkUtils;

import java.io.IOException;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 Presentation logic implementation of the CQM:User device plug-in.
 */
public class CQMUser extends CQMCordovaPlugin {

    /**
     * These three fields are assigned when the constructor injects from the application graph,
     * before initialize or execute use them.
     */
    @Inject
    EntitlementService _entitlementService;
    @Inject
    AuthenticationModel _authenticationModel;
    @Inject
    NetworkUtils _networkUtils;

    // Limits how many of these requests can be made in a given time period
    private RateLimiter _setAuthTokenLimiter = new RateLimiter(10, 60);
    /**
     * A separate instance from the setAuthToken limiter, consulted only by refreshSignIn.
     */
    private RateLimiter _refreshSignInLimiter = new RateLimiter(10, 60);

    /**
     * Holds the callback of the latest watchUserInfo call; a later call replaces it, and the
     * change handler sends only while it is non-null.
     */
    private CallbackContext _watchCallbackContext;

    /**
     * Set while a sign-out started here waits for isAuthenticated to turn false; while set,
     * further signOut calls are refused.
     */
    private CallbackContext _signOutCallbackContext = null;

    /**
     * Numeric codes passed to callbackContext.error, which the JavaScript side receives as the
     * error value.
     */
    private static final int UNKNOWN_ERROR = 0;
    private static final int INVALID_ARGUMENT_ERROR = 10;
    private static final int AUTHENTICATION_SUPPORT_ERROR = 11;
    private static final int INVALID_AUTHENTICATION_STATE = 12;
    private static final int NETWORK_ERROR = 41;
    private static final int QUOTA_EXCEEDED_ERROR = 42;
    private static final int UNAUTHORIZED = 43;

    /**
     * Construct a new, initialized CQM:User plugin.
     */
    public CQMUser()
    {
        // Inject dependencies.
        final MainApplication app = MainApplication.getApplication();
        // Injection happens here, before Cordova calls initialize, because initialize already
        // dereferences _entitlementService.
        app.getApplicationGraph().inject(this);
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {

        // The handler field is already set here because instance field initializers run before the
        // constructor body.
        super.initialize(cordova, webView);

        _entitlementService.getChangedSignal().add(_authenticationChangedHandler);
    }

//region Plugin Method Handling

    /**
     * @see com.elvifen.library.extensibility.CQMCordovaPlugin#execute
     */
    @Override
    public boolean execute(final String method, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

        // Stays true for every recognized method, even one answered with an error; only an unknown
        // name returns false, which Cordova reports to the caller as an invalid action.
        boolean result = true;

        if ("getUserInfo".equals(method)) {

            DpsLog.v(DpsLogCategory.PLUGIN_USER, "getUserInfo is called");

            final JSONObject jsonObj = new JSONObject();

            // The token is read only when authenticated, so a signed-out reply has no authToken
            // key at all.
            final boolean isAuthenticated = _entitlementService.isAuthenticated();

            if (isAuthenticated)
            {
                jsonObj.put("isAuthenticated", true);
                jsonObj.put("authToken", _entitlementService.getAssociatedToken());
            }
            else
            {
                jsonObj.put("isAuthenticated", false);
            }

            callbackContext.success(jsonObj);

        } else if ("watchUserInfo".equals(method)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "watchUserInfo is called");
            _watchCallbackContext = callbackContext;
            final PluginResult result2 = new PluginResult(PluginResult.Status.NO_RESULT);
            // NO_RESULT with keepCallback leaves the JavaScript callback open without firing it,
            // so the change handler can deliver OK results on it later; any earlier watch callback
            // gets nothing more.
            result2.setKeepCallback(true);
            callbackContext.sendPluginResult(result2);
        } else if ("launchSignInUX".equals(method)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "launchSignInUX is called");

            // Online is checked first: offline gives 41 even when already signed in, and online
            // but signed in gives 12.
            final boolean isOnline = _networkUtils.isOnline();
            if (isOnline == true)
            {
                final boolean isSignedIn = _authenticationModel.isSignedIn();
                if (isSignedIn == false)
                {
                    final Activity currentActivity = MainApplication.getCurrentActivity();
                    if (_entitlementService.isAuthenticationUsingWebView())
                    {
                        WebViewAuthenticationFragment.showAuthenticationDialog(currentActivity);
                    }
                    else
                    {
                        NativeAuthenticationFragment.showAuthenticationDialog(currentActivity);
                    }

                    // Success means only that the dialog was shown; the sign-in outcome arrives
                    // later through the change handler on any watch callback.
                    callbackContext.success();

                } else {
                    // If already signed in, just send error back
                    callbackContext.error(INVALID_AUTHENTICATION_STATE);
                }
            }
            else
            {
                callbackContext.error(NETWORK_ERROR);
            }
        } else if ("signOut".equals(method)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "signOut is called");
            // A signed-out user, or a sign-out still waiting, gets code 12 and the earlier stored
            // context is kept.
            if (_authenticationModel.isSignedIn() == true && _signOutCallbackContext == null) {
                // Store the callback context, so it can be called when the user has completed signing out.
                _signOutCallbackContext = callbackContext;
                // The reply is deferred: the change handler calls success on the stored context
                // when isAuthenticated turns false.
                _authenticationModel.signOut();
            } else {
                // If not signed in or a sign out is already pending, just send error back
                callbackContext.error(INVALID_AUTHENTICATION_STATE);
            }
        } else if ("refreshSignIn".equals(method)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "refreshSignIn is called");

            // Offline is rejected before the limiter is consulted; an IOException from the refresh
            // then maps to the same 41 as being offline.
            if (_networkUtils.isOnline())
            {
                try {
                    if (!_refreshSignInLimiter.isLimited())
                    {
                        _entitlementService.refreshAuthToken();
                        callbackContext.success();
                    }
                    else
                    {
                        callbackContext.error(QUOTA_EXCEEDED_ERROR);
                    }
                }
                catch (final IOException e)
                {
                    callbackContext.error(NETWORK_ERROR);
                }
            }
            else
            {
                callbackContext.error(NETWORK_ERROR);
            }

        } else if ("setAuthToken".equals(method)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "setAuthToken is called");

            // getString throws JSONException when there is no first argument, and that propagates
            // out of execute instead of producing an error code.
            final String authToken = args.getString(0);
            // Checks run in the order argument, network, quota, so a null or empty token gets code
            // 10 without reaching the limiter.
            if (Strings.isNullOrEmpty(authToken))
            {
                callbackContext.error(INVALID_ARGUMENT_ERROR);
            }
            else
            {
                if (_networkUtils.isOnline())
                {
                    if (!_setAuthTokenLimiter.isLimited())
                    {
                        try
                        {
                            _entitlementService.authenticateWithToken(authToken);
                            callbackContext.success();
                        }
                        catch (final IOException e)
                        {
                            callbackContext.error(NETWORK_ERROR);
                        }
                        catch (final EntitlementException entEx)
                        {
                            // Viewer codes map to plugin codes: UNAUTHORIZED to 43, BAD_RESPONSE
                            // to 11, NETWORK_UNAVAILABLE to 41, UNKNOWN_ERROR and any other code
                            // to 0.
                            if (entEx.getErrorCode() == ViewerExceptionCode.UNAUTHORIZED)
                            {
                                callbackContext.error(UNAUTHORIZED);
                            }
                            else if (entEx.getErrorCode() == ViewerExceptionCode.BAD_RESPONSE)
                            {
                                callbackContext.error(AUTHENTICATION_SUPPORT_ERROR);
                            }
                            else if (entEx.getErrorCode() == ViewerExceptionCode.UNKNOWN_ERROR)
                            {
                                callbackContext.error(UNKNOWN_ERROR);
                            }
                            else if (entEx.getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE)
                            {
                                callbackContext.error(NETWORK_ERROR);
                            }
                            else
                            {
                                callbackContext.error(UNKNOWN_ERROR);
                            }
                        }
                    }
                    else
                    {
                        callbackContext.error(QUOTA_EXCEEDED_ERROR);
                    }
                }
                else
                {
                    callbackContext.error(NETWORK_ERROR);
                }
            }
        } else {
            DpsLog.e(DpsLogCategory.PLUGIN_USER, "Unsupported method: %s", method);
            result = false;
        }

        return result;
    }

//endregion

    /**
     * Handle the changed signal of authentication object.
     */
    private final Signal.Handler<PropertyChange<AuthenticationProvider>> _authenticationChangedHandler = new Signal.Handler<PropertyChange<AuthenticationProvider>>() {
        @Override
        public void onDispatch(final PropertyChange<AuthenticationProvider> change) {
            try {
                // Only isAuthenticated and authTokenChanged changes are forwarded; any other
                // property name leaves this false and nothing is sent.
                boolean sendChange = false;
                final JSONObject jsonObj = new JSONObject();
                if (change.getPropertyName().equals("isAuthenticated")) {
                    // The new value is cast to Boolean: true reports the current associated token,
                    // false reports an empty token and finishes any pending sign-out.
                    if ((Boolean)change.getNewValue())
                    {
                        jsonObj.put("isAuthenticated", "true");
                        jsonObj.put("authToken", _entitlementService.getAssociatedToken());
                    }
                    else
                    {
                        jsonObj.put("isAuthenticated", "false");
                        jsonObj.put("authToken", "");
                        // Any change to signed-out completes the stored sign-out, whatever caused
                        // that change.
                        if(_signOutCallbackContext != null) {
                            // We've completed the signout process. Reply to the callback.
                            _signOutCallbackContext.success();
                            // Clearing it gives the context only one reply and lets signOut be
                            // called again.
                            _signOutCallbackContext = null;
                        }
                    }
                    sendChange = true;
                }
                else if (change.getPropertyName().equals("authTokenChanged"))
                {
                    // The flag is read from the service at dispatch time, while the token is the
                    // change's new value.
                    jsonObj.put("isAuthenticated", _entitlementService.isAuthenticated());
                    jsonObj.put("authToken", change.getNewValue());
                    sendChange = true;
                }

                if (sendChange)
                {
                    final PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObj);
                    // keepCallback keeps the watch callback alive for further changes instead of
                    // letting Cordova drop it after this result.
                    result.setKeepCallback(true);


                    // A change arriving before any watchUserInfo call is built and then discarded.
                    if (_watchCallbackContext != null)
                    {
                        _watchCallbackContext.sendPluginResult(result);
                    }
                }

            } catch (final JSONException e) {
                // A failed put throws before the result is built, so the change is logged and not
                // sent.
                DpsLog.w(DpsLogCategory.PLUGIN_USER, "JSONObject.put failed");
            }
        }
    };

    /*
     * (non-Javadoc)
     * @see com.elvifen.library.extensibility.CQMCordovaPlugin#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Removes the same handler instance added in initialize, so the signal stops calling into
        // this plugin.
        _entitlementService.getChangedSignal().remove(_authenticationChangedHandler);
    }

}
