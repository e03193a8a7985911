/*
 * Runs one registration pass per start request on the IntentService worker thread. When push is
 * enabled, it fetches the FCM token and hands it to PushService for storage and for registration
 * with the push endpoint. It then subscribes to the fixed topics, records success or failure under
 * pushTokenSentToServer, and broadcasts PushRegistrationComplete for PushService's receiver. When
 * push is disabled, nothing is written or broadcast.
 */
package com.elvifen.library.push;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;

import java.io.IOException;

import javax.inject.Inject;

/**
 * Service that handles the push token refresh and base communication
 * with RPS.
 */
public class RegistrationIntentService extends IntentService {
    @Inject
    PushService _pushService;

    @Inject
    SettingsService _settingsService;

    /**
     * Topic names subscribed after each successful endpoint registration; only one is listed.
     */
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        // The name labels the worker thread. Injection happens in the constructor because the
        // platform, not the graph, creates the service.
        super("RegIntentService");
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (_settingsService.isPushEnabled()) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

            try {
                String token = FirebaseInstanceId.getInstance().getToken();
                DpsLog.i(DpsLogCategory.PUSH, "FCM Registration Token received");
                // The flag is set to true only when registration completes; a false result from
                // registerAppWithRps is thrown and recorded as failure.
                sendRegistrationToServer(token);
                subscribeTopics(token);
                sharedPreferences.edit().putBoolean("pushTokenSentToServer", true).apply();
            } catch (Exception e) {
                // Issues fetching or storing the token
                DpsLog.d(DpsLogCategory.PUSH, e, "Failed to complete token refresh");
                sharedPreferences.edit().putBoolean("pushTokenSentToServer", false).apply();
            }

            // Notify listeners that registration has finished.
            Intent registrationComplete = new Intent("PushRegistrationComplete");
            // Sent after both outcomes, so PushService can reset its state when the flag is false.
            LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
        }
    }

    private void sendRegistrationToServer(String token) {
        // send network request
        _pushService.setFcmToken(token);
        // The sender ID comes from string resources. The token is stored in PushService before the
        // endpoint call, so it stays set even when registration fails.
        if (!_pushService.registerAppWithRps(token, getString(R.string.fcm_defaultSenderId))) {
            throw new IllegalStateException("RPS registration failed");
        }
    }

    private void subscribeTopics(String token) throws IOException {
        for (String topic : TOPICS) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }
}
