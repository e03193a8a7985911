/*
 * Helpers for the pinning notifications. They send action intents to PinNotificationService and
 * build the navto intent that notification taps carry. They also post or cancel a separate
 * auto-cancelling notification for each collection, keyed by the hash of its entity id, with a
 * large icon taken only from thumbnails already in the Glide disk cache. PinNotificationService
 * uses the same id scheme to dismiss these notifications, and isRecoverableException sorts
 * DistributionException by error code and HTTP status.
 */
package com.elvifen.library.collectionview.pinning;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.signature.EmptySignature;
import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.ViewerExceptionCode;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.glide.DpsDiskLruCacheWrapper;
import com.elvifen.library.glide.DpsOriginalKey;
import com.elvifen.library.image.BitmapFactory;
import com.elvifen.library.model.Collection;
import com.elvifen.library.operation.exceptions.DistributionException;
import com.elvifen.library.utils.UiUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import static com.elvifen.library.debug.log.DpsLogCategory.PINNING;

@Singleton
public class PinUtils {
    private final SettingsService _settingsService;
    private final BitmapFactory _bitmapFactory;

    @Inject
    public PinUtils(SettingsService settingsService, BitmapFactory bitmapFactory) {
        _settingsService = settingsService;
        _bitmapFactory = bitmapFactory;
    }

    /**
     * Builds an explicit intent to the named class; startService creates that service if it is not
     * running, and the action tells it what to do.
     */
    public void sendServiceAction(String action, String packageName, String className) {
        DpsLog.d(PINNING, "Sending intent with action %s", action);
        Intent intent = new Intent(action);
        intent.setClassName(packageName, className);
        MainApplication.getAppContext().startService(intent);
    }

    /**
     * Builder without a channel id; PinNotificationService sets the channel itself on API 26 and
     * above.
     */
    public NotificationCompat.Builder createNotificationBuilder(Context context) {
        return new NotificationCompat.Builder(context);
    }

    public NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public Intent getNavToIntent(Collection collection) {
        return new Intent("dps.action.NAVTO", Uri.parse("navto://collection/"+ collection.getName() + "?openTo=browsePage"));
    }

    /**
     * Builds and posts a notification for one collection; the public show methods pass a resource
     * string as the text and a system status icon.
     */
    private void showDownloadNotification(Collection collection, String notificationText, int notificationIcon) {
        Context context = MainApplication.getAppContext();
        NotificationCompat.Builder builder;
        // On API 26 and above the notification goes to the channel that PinNotificationService
        // creates, and that channel must exist for the notification to appear.
        if (Build.VERSION.SDK_INT <= 25) {
            builder = new NotificationCompat.Builder(context);
        } else {
            builder = new NotificationCompat.Builder(context, "notification_channel_id");
        }

        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setCategory("progress");
        builder.setSmallIcon(notificationIcon);

        setNotificationLargeIcon(builder, collection);
        builder.setContentTitle(collection.getTitle() == null ? "" : collection.getTitle());
        builder.setContentText(notificationText);

        Intent navIntent = getNavToIntent(collection);
        navIntent.setClassName(PinNotificationService.PACKAGE_NAME, PinNotificationService.CANONICAL_CLASS_NAME);
        // FLAG_ONE_SHOT lets the tap intent fire only once. Its target is PinNotificationService,
        // which handles the NAVTO action.
        builder.setContentIntent(PendingIntent.getService(context, 0, navIntent, PendingIntent.FLAG_ONE_SHOT));

        // since this is a separate notification (so it is individually dismissable), we want it to automatically
        // dismiss when clicked
        builder.setAutoCancel(true);

        // the collection id lets the notification be cancelled later
        int notificationId = collection.getEntityId().hashCode();
        // Posting again with the same id replaces that collection's earlier notification, so a
        // completed message and a failed message for one collection do not stack.
        NotificationManager notificationManager = getNotificationManager(context);
        notificationManager.notify(notificationId, builder.build());
    }

    public void showDownloadCompletedNotification(Collection collection) {
        String notificationText = MainApplication.getResourceString(R.string.pin_notification_download_complete);
        showDownloadNotification(collection, notificationText, android.R.drawable.stat_sys_download_done);
    }

    public void showDownloadFailedNoInternetNotification(Collection collection) {
        String notificationText = MainApplication.getResourceString(R.string.pin_notification_no_internet);
        showDownloadNotification(collection, notificationText, android.R.drawable.stat_sys_warning);
    }

    public void showDownloadFailedContentNotFoundNotification(Collection collection) {
        String notificationText = MainApplication.getResourceString(R.string.pin_notification_content_not_found);
        showDownloadNotification(collection, notificationText, android.R.drawable.stat_sys_warning);
    }

    /**
     * Removes the swipeable download notification for a given collection so that
     * notification will no longer display.
     */
    public void dismissSwipeableDownloadNotification(Collection collection) {
        Context context = MainApplication.getAppContext();
        NotificationManager notificationManager = getNotificationManager(context);

        // This id must match the formula in showDownloadNotification, or the cancel has no effect.
        int notificationId = collection.getEntityId().hashCode();
        notificationManager.cancel(notificationId);
    }

    /**
     * Tries each thumbnail href in order and stops at the first one whose delivery URL is already
     * in the Glide disk cache; nothing is downloaded here. A href whose URL cannot be built is
     * skipped. With no cached file or a failed decode, the notification gets no large icon.
     */
    private void setNotificationLargeIcon(NotificationCompat.Builder builder, Collection collection) {
        DisplayMetrics displayMetrics = MainApplication.getAppContext().getResources().getDisplayMetrics();
        // Target icon size is 64 dp converted to pixels for this screen.
        int thumbSize = UiUtils.dpToPx(displayMetrics, 64f);

        File imageFile = null;
        List<String> thumbnailHrefs = collection.getDynamicThumbnailHref().getHrefsForAllSizes();
        for (String thumbnailHref : thumbnailHrefs) {
            String thumbUrl;
            try {
                thumbUrl = _settingsService.createDeliveryUrl(collection.getId(), thumbnailHref);

            } catch (IOException e) {
                DpsLog.e(PINNING, e, "Failed to create url for notification icon for collection \"%s\"", collection.getName());
                continue;
            }

            // if the image is cached, display it
            GlideUrl thumbGlideUrl = new GlideUrl(thumbUrl);
            // The key pairs the GlideUrl cache key with an empty signature, so it matches only
            // entries stored under that same pairing.
            DpsOriginalKey originalKey = new DpsOriginalKey(thumbGlideUrl.getCacheKey(), EmptySignature.obtain());
            // Without a cache wrapper, nothing is found and no icon is set.
            imageFile = DpsDiskLruCacheWrapper.get() != null ? DpsDiskLruCacheWrapper.get().get(originalKey) : null;
            if (imageFile != null) {
                DpsLog.d(PINNING, "Found glide cached thumbnail for href %s", thumbnailHref);
                break;
            }
        }

        if (imageFile != null) {
            // Decodes without the bitmap pool, passing thumbSize as both target dimensions.
            Bitmap thumbBitmap = _bitmapFactory.decodeFileWithoutBitmapPool(imageFile, thumbSize, thumbSize);
            if (thumbBitmap != null) {
                DpsLog.d(PINNING, "Setting large icon to notification - width=%d, height=%d, collection=%s", thumbBitmap.getWidth(), thumbBitmap.getHeight(), collection.getName());
                builder.setLargeIcon(thumbBitmap);
            } else {
                DpsLog.d(PINNING, "Failed to decode bitmap for file %s", imageFile);
            }
        } else {
            DpsLog.d(PINNING, "Glide did not have a cached thumbnail to display for the download notification for collection \"%s\"", collection.getName());
        }
    }

    /**
     * True for no network, lack of space, HTTP 401 or 403 whatever the error code, and bad
     * responses with status 500 or above. Example: BAD_RESPONSE with 503 is true, BAD_RESPONSE
     * with 404 is false, and any error code with 401 is true.
     */
    public boolean isRecoverableException(DistributionException e) {
        ViewerExceptionCode ec = e.getErrorCode();
        int responseErrorCode = e.getResponseCode();
        return ec == ViewerExceptionCode.NETWORK_UNAVAILABLE ||
                ec == ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD ||
                responseErrorCode == 401 ||
                responseErrorCode == 403 ||
                (ec == ViewerExceptionCode.BAD_RESPONSE && responseErrorCode >= 500);
    }
}
