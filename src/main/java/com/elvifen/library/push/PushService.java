/*
 * Keeps the app's push state (opt-in, whether a registration pass has started, the current token)
 * and sends the device registration to the push endpoint. Opting in calls registerAppWithFcm,
 * which starts RegistrationIntentService once; that service fetches a token, calls setFcmToken and
 * registerAppWithRps, stores a success flag and broadcasts completion. The local receiver reads
 * that flag: on failure it clears _isInitialized so a later reconnect, seen through the network
 * signal, retries, and on success it detaches the network handler. Opting out stops the service
 * and clears the token. isUserOptedIn, setUserPushOptIn and registerAppWithRps are synchronized.
 */
package com.elvifen.library.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.elvifen.library.MainApplication;
import com.elvifen.library.analytics.AnalyticsTracker;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.utils.HttpUtils;
import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.PreferencesService;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

@Singleton
public class PushService {

    @Inject
    SettingsService _settingsService;

    @Inject
    AnalyticsTracker _analyticsTracker;

    @Inject
    PreferencesService _preferencesService;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    HttpUtils _httpUtils;

    /**
     * Guards against adding the receiver twice; it is only ever set, never cleared.
     */
    private boolean _isReceiverRegistered = false;
    /**
     * True from the moment a registration pass starts until a failure broadcast, an opt-out or a
     * failed Play services check resets it.
     */
    private final AtomicBoolean _isInitialized = new AtomicBoolean(false);
    private String _pushToken = null;
    /**
     * Null until isPlayServicesAvailable first runs; after that it holds the cached result.
     */
    AtomicBoolean _isPlayServiceAvailable = null;
    /**
     * Null means the opt-in state has not been read yet; isUserOptedIn fills it from preferences
     * on first use.
     */
    private Boolean _isUserOptedIn = null;

    @Inject
    public PushService() {
        // Fields are injected here, before the checks below read _settingsService and
        // _networkUtils; the receiver and network handler are set up only outside preview with
        // push enabled.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        if (!_settingsService.isPreview() && _settingsService.isPushEnabled()) {
            registerReceiver();
            _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
        }
    }

    /**
     * The compare-and-set lets exactly one caller start a pass while _isInitialized is false. If
     * Play services are missing, the flag is reset, and because the false availability is cached,
     * every later call resets it again.
     */
    private void registerAppWithFcm() {
        final boolean firstTime =
                _isInitialized.compareAndSet(false, true);
        if (firstTime) {
            if (isPlayServicesAvailable()) {
                Intent intent = new Intent(MainApplication.getAppContext(), RegistrationIntentService.class);
                MainApplication.getAppContext().startService(intent);
            } else {
                _isInitialized.set(false);
            }
        }
    }

    /**
     * Fires on network changes until a successful registration removes it. Only a move to
     * connected counts: old value null or disconnected, new value connected. Example: old
     * disconnected and new connected re-applies the stored preference, which retries registration
     * if the user is opted in but a failure reset _isInitialized.
     */
    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler
            = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> data) {
            final NetworkInfo oldNetworkInfo
                    = (NetworkInfo) data.getOldValue();
            final NetworkInfo newNetworkInfo
                    = (NetworkInfo) data.getNewValue();
            if ((oldNetworkInfo == null || !oldNetworkInfo.isConnected()) &&
                    (newNetworkInfo != null && newNetworkInfo.isConnected())) {
                DpsLog.d(DpsLogCategory.PUSH, "We're back online. Attempt to register with FCM.");
                setUserPushOptIn(_preferencesService.getBoolean(PreferencesService.PUSH_ENABLED_STATUS));
            }
        }
    };



    private void registerReceiver(){
        if(!_isReceiverRegistered) {
            LocalBroadcastManager.getInstance(MainApplication.getAppContext()).registerReceiver(_registrationBroadcastReceiver,
                    new IntentFilter("PushRegistrationComplete"));
            _isReceiverRegistered = true;
        }
    }
    /**
     * Receives the PushRegistrationComplete broadcast that RegistrationIntentService sends after
     * each attempt, and reads the flag that service wrote to default shared preferences. On
     * failure, clearing _isInitialized lets a later setUserPushOptIn call or reconnect start a new
     * pass.
     */
    private final BroadcastReceiver _registrationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(context);
            boolean sentToken = sharedPreferences.getBoolean("pushTokenSentToServer", false);
            if (sentToken) {
                DpsLog.d(DpsLogCategory.PUSH,"Token retrieved and sent to server! You can now use fcm...");
                _networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);
            } else {
                _isInitialized.set(false);
                DpsLog.w(DpsLogCategory.PUSH,"An error occurred while either fetching the InstanceID token, " +
                        "sending the fetched token to the server or subscribing to the PubSub topic.");
            }
        }
    };

    /**
     * Checks Play services once and caches the result; later calls return it without checking
     * again. A resolvable error also shows the platform's error dialog on the current activity, if
     * there is one, and still yields false.
     */
    public boolean isPlayServicesAvailable() {
        if (_isPlayServiceAvailable == null) {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int result = googleAPI.isGooglePlayServicesAvailable(MainApplication.getAppContext());
            if (result != ConnectionResult.SUCCESS) {
                if (googleAPI.isUserResolvableError(result)) {
                    // If Google Play services resolvable error occurs, it shows appropriate error message in dialog
                    final Activity activity = MainApplication.getCurrentActivity();
                    if (activity != null) {
                        // This check can run on a worker thread (a push message arrives on one),
                        // so the dialog is shown on the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                googleAPI.getErrorDialog(activity, result, 9000).show();
                            }
                        });
                    }
                } else {
                    DpsLog.e(DpsLogCategory.PUSH, "This device is not supported.");
                }
                _isPlayServiceAvailable = new AtomicBoolean(false);
            } else {
                _isPlayServiceAvailable = new AtomicBoolean(true);
            }
        }
        return _isPlayServiceAvailable.get();
    }

    /**
     * The first call loads the stored preference through setUserPushOptIn, which also starts
     * registration or opt-out; later calls just return the cached value.
     */
    public synchronized boolean isUserOptedIn() {
        if (_isUserOptedIn == null) {
            setUserPushOptIn(_preferencesService
                    .getBoolean(PreferencesService.PUSH_ENABLED_STATUS));
        }

        return _isUserOptedIn;
    }

    /**
     * Null input falls back to the settings: true only outside preview with push enabled. A
     * changed value is stored and triggers opt-out or registration. Example: cached true, input
     * true, _isInitialized false after a failed pass, so registration is retried. With cached
     * true, input true and already initialized, nothing happens.
     */
    public synchronized void setUserPushOptIn(Boolean userOptIn) {
        boolean newValue = false;

        if (userOptIn == null) {
            if (!_settingsService.isPreview() && _settingsService.isPushEnabled()) {
                newValue = true;
            } else {
                newValue = false;
            }
        } else {
            newValue = userOptIn;
        }

        if (_isUserOptedIn == null || _isUserOptedIn != newValue) {
            _isUserOptedIn = newValue;
            if (newValue == false) {
                userOptedOut();
            } else {
                registerAppWithFcm();
            }
        } else if (_isUserOptedIn && !_isInitialized.get()) {
            // Opted in but not registered yet.
            registerAppWithFcm();
        }
    }

    /**
     * Also forwards the token to the analytics tracker; userOptedOut passes null here.
     */
    public void setFcmToken(String token) {
        _pushToken = token;
        _analyticsTracker.setPushIdentifier(token);
    }

    public String getFcmToken() {
        return _pushToken;
    }

    /**
     * Stops any running RegistrationIntentService, drops the token and clears _isInitialized, so
     * opting in again starts a fresh pass.
     */
    private void userOptedOut() {
        Intent intent = new Intent(MainApplication.getAppContext(), RegistrationIntentService.class);
        MainApplication.getAppContext().stopService(intent);
        setFcmToken(null);
        this._isInitialized.set(false);
    }

    /**
     * Register the FCM token and senderId with the RPS server
     * for push notifications
     *
     * @param token    FCM token
     * @param senderId FCM senderId
     * @return True if the registration was successful, false otherwise
     */
    public synchronized boolean registerAppWithRps(String token, String senderId) {
        // Returns false without a request when the publication has no push endpoint. Otherwise it
        // posts the form and returns true only for a successful HTTP status, false on an error
        // status or any exception.
        Response response = null;
        boolean status = true;
        ResponseBody body = null;
        String rpsEndpoint = MainApplication.getPublication().getCurrent().getPushEndpointHref();

        if (rpsEndpoint != null && !rpsEndpoint.isEmpty()) {
            try {
                FormBody.Builder formBuilder = new FormBody.Builder();
                formBuilder.add("deviceToken", token);
                formBuilder.add("deviceSegment", _settingsService.getSegmentName());
                formBuilder.add("deviceDimension", getScreenDimension());
                // A new random UUID is generated for every registration, so this value differs
                // between calls.
                formBuilder.add("userEntitlementId", UUID.randomUUID().toString());
                formBuilder.add("applicationVersion", MainApplication.getViewerVersion());
                formBuilder.add("osVersion", Build.VERSION.RELEASE);
                formBuilder.add("androidProjectNumber", senderId);
                formBuilder.add("androidModelNumber", Build.MODEL);

                String aid = Settings.Secure.getString(MainApplication
                                .getAppContext()
                                .getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // ANDROID_ID is added only when the platform returns one.
                if (aid != null) {
                    formBuilder.add("androidId", aid);
                }

                Request.Builder requestBuilder = _httpUtils.createRequestBuilder();
                requestBuilder.url(rpsEndpoint);
                requestBuilder.post(formBuilder.build());
                Request request = requestBuilder.build();

                //Add required headers to the request, in this case "x-tenant-id" and "x-notification-client-id"
                String projectId = _settingsService.getProjectId();
                request = request.newBuilder()
                        .addHeader("x-tenant-id", projectId)
                        .addHeader("x-notification-client-id", "pb")
                        .build();

                // Blocking network call; the shown caller, RegistrationIntentService, runs it on
                // its worker thread.
                response = _httpUtils.getHttpClient().newCall(request).execute();
                body = response.body();

                if (!response.isSuccessful()) {
                    DpsLog.e(DpsLogCategory.PUSH, "RPS createDevice error: " + body.string());
                    status = false;
                }
            } catch (Exception e) {
                DpsLog.e(DpsLogCategory.PUSH, "RPS createDevice error: ", e);
                status = false;
            }
            finally {
                // The body is closed in every path that got a response, including error statuses
                // whose text was read for the log.
                if (body != null) {
                    body.close();
                }
            }

        } else {
            DpsLog.e(DpsLogCategory.PUSH, "RPS createDevice error: Missing RPS endpoint!");
            status = false;
        }

        return status;
    }


    /**
     * Returns the default display size as larger by smaller, so orientation does not change it:
     * 1080 wide by 1920 high and 1920 by 1080 both give 1920x1080. A square display takes the else
     * branch.
     */
    private String getScreenDimension() {
        Point point = new Point();
        // The default display, read through the application so a registration in the background
        // (no current activity) sends it too.
        Display display = ((WindowManager) MainApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getSize(point);
        String orientation = "";

        if (point.x > point.y) // horizontal screen
        {
            orientation = Integer.toString(point.x) + "x" + Integer.toString(point.y);

        } else // vertical screen
        {
            orientation = Integer.toString(point.y) + "x" + Integer.toString(point.x);
        }

        return orientation;
    }
}
