/*
 * Android service that keeps one ongoing foreground notification, id 111, in step with the pin
 * download at the top of PinManager's stack. Other code calls the static helpers, which send
 * action intents through PinUtils to this service. onStartCommand routes display actions to
 * updateOperation, progress actions to updateProgress, and notification taps back here as a NAVTO
 * action. The builder and the cached title, queue titles and progress values persist across calls,
 * so later updates repost only when one of them changes. The service stops itself once the top
 * entry is missing or its operation has ended.
 */
package com.elvifen.library.collectionview.pinning;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.collectionview.CollectionActivity;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.operation.OperationProgress;
import com.elvifen.library.operation.OperationState;
import com.elvifen.library.operation.pinning.PinCollectionOperationList;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.inject.Inject;

import static com.elvifen.library.debug.log.DpsLogCategory.PINNING;

/**
 *
 * Used for display a persistent notification while downloading is taking place
 */
public class PinNotificationService extends Service {
    /**
     * Read once at class load from the application context, so that context must already exist.
     * PinUtils also uses this value and the class name to address intents to this service.
     */
    static final String PACKAGE_NAME = MainApplication.getAppContext().getPackageName();
    static final String CANONICAL_CLASS_NAME = PinNotificationService.class.getCanonicalName();
    /**
     * Name shown for the channel created on API 26 and above.
     */
    public static final CharSequence NOTIFICATION_CHANNEL_NAME = "FCM Notifications Channel";
    private final String NOTIFICATION_SUBTEXT = MainApplication.getResourceString(R.string.downloading);
    /**
     * Caps the queue titles listed in the expanded view. One more line, either the first title or
     * "...", may follow them.
     */
    private final int MAX_LARGE_NOTIFICATION_LINES = 4;

    /**
     * Static, so it is set by static injection rather than by the constructor, and the static
     * helpers can use it before any instance exists.
     */
    @Inject static PinUtils _pinUtils;
    @Inject PinManager _pinManager;

    /**
     * Built once in onCreate and reused, so each update only changes fields on it before
     * rebuilding.
     */
    private NotificationCompat.Builder _notificationBuilder = null;
    /**
     * Last title shown. null forces the next updateOperation to set the title and tap intent
     * again.
     */
    private String _title = null;
    /**
     * Last progress posted. -1 in both fields marks the indeterminate bar, and the starting 0
     * values let the first null progress switch to it.
     */
    private long _maxProgress = 0;
    private long _currentProgress = 0;
    /**
     * Titles of the pending queue as last drawn. It stays null until the first updateOperation,
     * which forces the queue to be drawn.
     */
    private List<String> _pendingCollections = null;

    /**
     * startService creates the service if needed. In that case onCreate runs its own
     * updateOperation before this action reaches onStartCommand and runs it again.
     */
    public static void updateNotificationDisplay() {
        _pinUtils.sendServiceAction("dps.action.UPDATE_PIN_DISPLAY", PACKAGE_NAME, CANONICAL_CLASS_NAME);
    }

    public static void updateNotificationProgress() {
        _pinUtils.sendServiceAction("dps.action.UPDATE_PIN_PROGRESS", PACKAGE_NAME, CANONICAL_CLASS_NAME);
    }

    /**
     * Fills _pinManager from the application graph. onCreate depends on it and on the static
     * _pinUtils both being set.
     */
    public PinNotificationService() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DpsLog.i(PINNING, "Pin notification service %d created.", hashCode());

        _notificationBuilder = _pinUtils.createNotificationBuilder(this);
        _notificationBuilder.setOngoing(true);
        _notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        _notificationBuilder.setCategory("progress");
        _notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
        _notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
        _notificationBuilder.setTicker("");
        _notificationBuilder.setContentText(NOTIFICATION_SUBTEXT);
        // API 25 and below need no channel. Later versions require the channel to exist before the
        // notification can be posted, and PinUtils posts its own download notifications to the
        // same channel id.
        if (Build.VERSION.SDK_INT <= 25) {
            updateOperation();
            startForeground(111, _notificationBuilder.build());
        } else {
            _notificationBuilder.setChannelId("notification_channel_id");
            NotificationChannel channel = new NotificationChannel("notification_channel_id", NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("");
            channel.setSound(null, null);
            NotificationManager _notificationManager = getSystemService(NotificationManager.class);
            _notificationManager.createNotificationChannel(channel);
            // Runs after the channel exists and before startForeground so the first posted
            // notification already shows the title, queue and progress.
            updateOperation();

            startForeground(111, _notificationBuilder.build());
        }
    }

    /**
     * Full refresh. It stops the service if the top entry has no operation or the operation has
     * ended. Otherwise it compares the title, queue and progress with the cached values and
     * reposts only if any differ.
     */
    private void updateOperation() {
        PinManager.CollectionToPin topCollection = _pinManager.getTopPinCollection();
        PinCollectionOperationList operation = topCollection == null ? null : topCollection.getOperation();
        if (topCollection == null || operation == null) {
            // Clearing the cached title means a later refresh sets the title and tap intent again.
            _title = null;
            stopSelf();
            DpsLog.d(PINNING, "Collection or operation at top of pin stack is null. Dismissing persistent pin notification.");
            return;
        }

        OperationState currentState = operation.getState();
        // Any other state falls through to the refresh below.
        switch (currentState) {
            case COMPLETED:
            case CANCELLED:
            case FAILED:
                DpsLog.d(PINNING, "Pin operation cancelled, completed, or failed. Dismissing persistent pin notification.");
                stopSelf();
                return;
        }

        boolean notificationChanged = false;

        // A null title is shown as an empty string, which also keeps the equals check below free
        // of null.
        String title = topCollection.collection.getTitle() == null ? "" : topCollection.collection.getTitle();
        if (!title.equals(_title)) {
            // The tap intent is aimed at this service rather than an activity, so a tap arrives as
            // a NAVTO action in onStartCommand.
            Intent navIntent = _pinUtils.getNavToIntent(topCollection.collection);
            navIntent.setClassName(PACKAGE_NAME, CANONICAL_CLASS_NAME);
            _notificationBuilder.setContentIntent(PendingIntent.getService(this, 0, navIntent, 0));

            _title = title;
            _notificationBuilder.setContentTitle(_title);
            notificationChanged = true;
        }

        Stack<PinManager.CollectionToPin> collectionsToPin = _pinManager.getPendingCollectionsClone();
        boolean downloadQueueChanged = false;
        // A size change alone forces a redraw; otherwise titles are compared one index at a time.
        if (_pendingCollections == null || collectionsToPin.size() != _pendingCollections.size()) {
            downloadQueueChanged = true;
        } else {
            for (int index = 0; index < collectionsToPin.size(); index++) {
                // TextUtils.equals treats two null titles as equal.
                if (!TextUtils.equals(_pendingCollections.get(index), collectionsToPin.get(index).collection.getTitle())) {
                    downloadQueueChanged = true;
                }
            }
        }
        if (downloadQueueChanged) {
            _pendingCollections = new ArrayList<>();
            for (PinManager.CollectionToPin collectionToPin : collectionsToPin) {
                _pendingCollections.add(collectionToPin.collection.getTitle());
            }
            // Example with 7 titles: firstIndex is max(0, 7-1-4) = 2, so the loop adds indices 5,
            // 4, 3 and 2, then "..." because indices 0 and 1 were left out. With 6 titles
            // firstIndex is 1, so the loop adds 4 down to 1 and index 0 is added directly instead
            // of "...". With 3 titles it adds 1 and 0. The last index is never listed.
            NotificationCompat.InboxStyle bigTextStyle = new NotificationCompat.InboxStyle();
            // With one title or none, the style gets no lines and no summary.
            if (_pendingCollections.size() > 1) {
                bigTextStyle.setSummaryText(NOTIFICATION_SUBTEXT);
                int firstIndex = Math.max(0, _pendingCollections.size() -1 - MAX_LARGE_NOTIFICATION_LINES);
                for (int i = _pendingCollections.size()-2; i >= firstIndex; i--) {
                    bigTextStyle.addLine(_pendingCollections.get(i));
                }
                if (firstIndex == 1) {
                    bigTextStyle.addLine(_pendingCollections.get(0));
                } else if (firstIndex > 1) {
                    bigTextStyle.addLine("...");
                }
            }
            _notificationBuilder.setStyle(bigTextStyle);

            // place the number of pending downloads in the notification badge
            if (_pendingCollections.size() > 1) {
                // The badge count includes every pending title; 0 clears the badge.
                _notificationBuilder.setNumber(_pendingCollections.size());
            } else {
                _notificationBuilder.setNumber(0);
            }
            notificationChanged = true;
        }
        // Runs whether or not anything above changed, so the cached progress always stays current.
        if (updateProgress(operation)) {
            notificationChanged = true;
        }

        // dismiss the swipeable download notification for this collection
        if (notificationChanged) {
            // Cancels by the hash of the collection's entity id, the same id PinUtils uses when
            // posting that notification.
            _pinUtils.dismissSwipeableDownloadNotification(topCollection.collection);

            NotificationManager notificationManager = _pinUtils.getNotificationManager(this);
            // Uses the same id as startForeground, so this replaces the foreground notification
            // rather than adding a second one.
            notificationManager.notify(111, _notificationBuilder.build());
            DpsLog.d(PINNING, "Pin notification changed. Updating pin notification with new text and state \"%s\" - \"%s\"", title, currentState);
        }
    }

    /**
     * Lighter path for progress-only actions. It applies the same stop checks as updateOperation,
     * then reposts only when updateProgress(operation) reports a change; the title and queue are
     * left untouched.
     */
    private void updateProgress() {
        PinManager.CollectionToPin topCollection = _pinManager.getTopPinCollection();
        PinCollectionOperationList operation = topCollection == null ? null : topCollection.getOperation();
        if (topCollection == null || operation == null) {
            DpsLog.d(PINNING, "Collection or operation at top of pin stack is null. Dismissing persistent pin notification.");
            stopSelf();
            return;
        }

        switch (operation.getState()) {
            case COMPLETED:
            case CANCELLED:
            case FAILED:
                DpsLog.d(PINNING, "Pin operation cancelled, completed, or failed. Dismissing persistent pin notification.");
                stopSelf();
                break;

            default:
                if (updateProgress(operation)) {
                    NotificationManager notificationManager = _pinUtils.getNotificationManager(this);
                    notificationManager.notify(111, _notificationBuilder.build());
                }
                break;
        }
    }

    /**
     * Returns true only when it changed the builder's progress bar. Posting the notification is
     * left to the caller.
     */
    private boolean updateProgress(PinCollectionOperationList operation) {
        boolean notificationChanged = false;

        // update the progress indicators
        OperationProgress progress = operation.getProgress();
        if (progress == null) {
            // set the pin notification to the indeterminate state
            if (operation.getState() != OperationState.FAILED && (_maxProgress != -1 || _currentProgress != -1)) {
                _maxProgress = -1;
                _currentProgress = -1;
                _notificationBuilder.setProgress(0, 0, true);
                DpsLog.v(PINNING, "Pin notification progress changed to indeterminate. %s", operation.getState());
                notificationChanged = true;
            }

        } else {
            long maxProgress = progress.getMaxProgress();
            long currentProgress = progress.getCurrentProgress();
            // Example: cached 40 of 100 and now 55 of 100 sets the bar to 55/100 and returns true.
            // A second call that still sees 55 of 100 returns false.
            if (maxProgress != _maxProgress || currentProgress != _currentProgress) {
                _maxProgress = maxProgress;
                _currentProgress = currentProgress;
                _notificationBuilder.setProgress((int) _maxProgress, (int) _currentProgress, false);
                DpsLog.v(PINNING, "Pin notification progress changed to %d / %d.", _currentProgress, _maxProgress);
                notificationChanged = true;
            }
        }
        return notificationChanged;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // no binding support.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        DpsLog.v(PINNING, "Pin notification service %d received action %s", hashCode(), action);
        // These action strings must match the ones sent by the static helpers and the one in
        // PinUtils.getNavToIntent.
        if ("dps.action.UPDATE_PIN_DISPLAY".equals(action)) {
            updateOperation();

        } else if ("dps.action.UPDATE_PIN_PROGRESS".equals(action)) {
            updateProgress();

        } else if ("dps.action.NAVTO".equals(action)){
            Uri toNav = intent.getData();
            DpsLog.d(PINNING, "Pin notification service received %s", toNav);

            // If a CollectionActivity is in front, it handles the URI in place. Otherwise a new
            // task is started for it, clearing any existing task.
            Activity currentActivity = MainApplication.getCurrentActivity();
            if (currentActivity instanceof CollectionActivity) {
                DpsLog.v(PINNING, "Current activity is a CollectionActivity. Calling navto method on it.");
                ((CollectionActivity)currentActivity).navigateTo(toNav);
            } else {
                DpsLog.v(PINNING, "Current activity is not a CollectionActivity. Starting a new activity for the navto.");
                Intent startIntent = new Intent(this, CollectionActivity.class);
                startIntent.setAction("dps.action.NAVTO");
                startIntent.setData(toNav);
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(startIntent);
            }
        } else {
            DpsLog.e(PINNING, "Unhandled intent action: %s", action);
        }

        // The system does not recreate the service after its process is killed. The next action
        // sent through startService starts it again.
        return START_NOT_STICKY;
    }
}
