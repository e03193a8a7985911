/*
 * A foreground service that shows which boolean test settings are switched on and lets an Intent
 * flip them. onStartCommand matches the Intent action against TestSetting constant names and
 * writes the new value to PreferencesService under the setting's name field. updateNotification
 * then rebuilds the single notification with id 7357 from the stored values, stopping the service
 * when none are on. updateTestServiceNotification starts the service with an empty Intent just to
 * trigger that refresh.
 */
package com.elvifen.library.placeholder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.elvifen.library.MainApplication;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.utils.PreferencesService;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class TestService extends Service {
    @Inject
    PreferencesService _preferencesService;
    private NotificationCompat.Builder _notificationBuilder = null;

    /**
     * The Intent has no action, so no setting matches in onStartCommand; it logs an unhandled
     * setting and only refreshes the notification.
     */
    public static final void updateTestServiceNotification() {
        final Intent intent = new Intent();
        intent.setClassName(MainApplication.getAppContext().getPackageName(), TestService.class.getCanonicalName());
        MainApplication.getApplication().startService(intent);
    }
    
    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        DpsLog.i(DpsLogCategory.TEST, "Test service %d created.", hashCode());

        _notificationBuilder = new NotificationCompat.Builder(this);
        _notificationBuilder.setOngoing(true);
        _notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        _notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        _notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
        _notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_warning);
        _notificationBuilder.setTicker("");
        updateNotification();

        // startForeground uses the same id 7357 as the notify call in updateNotification, so later
        // updates replace the foreground notification instead of adding a second one.
        startForeground(7357, _notificationBuilder.build());
    }
    
    private final void updateNotification() {
        final List<String> enabledSettings = new ArrayList<>();
        for (final TestSetting setting : TestSetting.values()) {
            // Preferences are keyed by the name field, e.g. "EnableArticleFillScreen", while the
            // shown text is the enum constant, e.g. "FILL_SCREEN".
            if (_preferencesService.getBoolean(setting.name, false)) {
                enabledSettings.add(setting.toString());
            }
        }
        
        if (enabledSettings.isEmpty()) {
            DpsLog.i(DpsLogCategory.TEST, "Test service action data is empty. Removing notification.");
            stopSelf();
            
        } else {
            final NotificationCompat.InboxStyle contentStyle = new NotificationCompat.InboxStyle();

            contentStyle.setSummaryText("Test Settings");
            _notificationBuilder.setContentText("Swipe Down...");
            
            // The first enabled setting is the title and the rest are inbox lines. With three
            // enabled, the notification shows one title, two lines and a count of 3.
            _notificationBuilder.setContentTitle(enabledSettings.get(0));
            for (int ii = 1; ii < enabledSettings.size(); ii++) {
                contentStyle.addLine(enabledSettings.get(ii));
            }

            _notificationBuilder.setStyle(contentStyle);
            _notificationBuilder.setNumber(enabledSettings.size());
            
            final Intent intent = new Intent();
            intent.setClassName(MainApplication.getAppContext().getPackageName(), TestActivity.class.getCanonicalName());
            _notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
            
            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(7357, _notificationBuilder.build());
        }
    }

    public TestService() {
        // Injection happens in the constructor, so _preferencesService is set before onCreate or
        // onStartCommand reads it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(final Intent intent) {
        // Binding to this service isn't supported.
        return null;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        final String data = intent.getDataString();

        DpsLog.i(DpsLogCategory.TEST, "TestService action \"%s\", data \"%s\"", action, data);

        boolean found = false;
        for (final TestSetting setting : TestSetting.values()) {
            if (!setting.toString().equals(action)) {
                continue;
            }
            
            // Set the setting from the data, or toggle it when no data is given.
            final boolean previousValue = _preferencesService.getBoolean(setting.name, false);
            // Boolean.parseBoolean gives true only for "true" in any letter case, so data such as
            // "1" or "yes" turns the setting off.
            final boolean newValue = (data != null) ? Boolean.parseBoolean(data) : !previousValue;
            _preferencesService.setBoolean(setting.name, newValue);
            
            found = true;
            break;
        }
        if (!found) {
            DpsLog.i(DpsLogCategory.TEST, "Unhandled setting \"%s\"", action);
        }
        
        updateNotification();
        
        // START_NOT_STICKY tells the system not to recreate the service if it is killed before
        // another start request.
        return START_NOT_STICKY;
    }

}
