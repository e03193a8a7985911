/*
 * Receives FCM callbacks and turns data messages into system notifications. A new token restarts
 * RegistrationIntentService so the device is registered again. An incoming message has its payload
 * logged and is shown through sendNotification only when PushService reports the user as opted in.
 * sendNotification copies the whole payload into the extras of an intent that opens
 * CollectionActivity. The constructor injects _pushService from the application graph because the
 * platform, not the graph, creates this service.
 */
package com.elvifen.library.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.collectionview.CollectionActivity;
import com.elvifen.library.collectionview.pinning.PinNotificationService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;

import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

public class DpsFcmListenerService extends FirebaseMessagingService {

    public static String PUSH = "push";
    public static String INTENT_SOURCE = "dpsIntentSource";

    @Inject
    PushService _pushService;

    public DpsFcmListenerService() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        DpsLog.d(DpsLogCategory.PUSH,"newToken received");

        // This starts the registration pass directly; PushService's opt-in state is not consulted
        // here, only RegistrationIntentService's own push-enabled check.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Any exception, including one from the opt-in check, is printed and swallowed, so one bad
        // message does not stop the service.
        try {
            // Either key may be absent, which gives null; the message is passed on unchanged as
            // the notification text.
            String message = remoteMessage.getData().get("message");
            String adbId = remoteMessage.getData().get("adb_m_id");
            DpsLog.d(DpsLogCategory.PUSH,"Message: %s", message);
            DpsLog.d(DpsLogCategory.PUSH,"adb_m_id : %s", adbId);

            Map<String, String> data = remoteMessage.getData();
            if (_pushService.isUserOptedIn()) {
                sendNotification(message, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendNotification(String messageBody, Map<String, String> data) {
        //Opens the collection view when the notification is tapped.
        Intent intent = new Intent(this, CollectionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        //Pass the received push data on to the collection.
        Bundle pushData = new Bundle();
        // Every payload entry becomes a string extra. The source marker is added after this loop,
        // so a payload key equal to INTENT_SOURCE is overwritten with PUSH.
        Set<String> keySet = data.keySet();
        for (String key : keySet) {
            pushData.putString(key, data.get(key));
        }

        //Marks push as the source of the intent.
        pushData.putString(INTENT_SOURCE, PUSH);
        intent.putExtras(pushData);
        // Request code 0 is the same for every notification, and FLAG_ONE_SHOT lets the pending
        // intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String CHANNEL_ID = "notification_channel_id"; // The id of the channel.
        // Channels exist only on Android O and later; the builder below passes CHANNEL_ID on every
        // version, and older versions ignore it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel. Constant used in {@PinNotificationService}.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, PinNotificationService.NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            // Register the notification channel.
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The notification always uses ID 0, so a new push replaces the previous one if it is
        // still shown; auto-cancel removes it once tapped.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_announcement_white)
                .setContentTitle(this.getString(R.string.homeScreenTitle))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody));

        // Notifying the user
        mNotificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
