package com.elvifen.library.proofing;

import android.app.NotificationManager;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.support.v4.app.NotificationCompat;

import java.net.ServerSocket;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utility class for encapsulating handling methods related to {@link ProofingService}.
 */
@Singleton
public class ProofingUtils {
    @Inject
    public ProofingUtils() {
    }

    /**
     * Creates a new {@link MDnsSocketListenerRunnable}.
     *
     * @param serverSocket              The socket used to listen for client connections.
     * @param deviceName                The device name.
     *
     * @return {@link MDnsSocketListenerRunnable}.
     */
    public MDnsSocketListenerRunnable createMDnsSocketListenerRunnable(ServerSocket serverSocket, String deviceName) {
        return new MDnsSocketListenerRunnable(serverSocket, deviceName);
    }

    /**
     * Creates a {@link android.support.v4.app.NotificationCompat.Builder}.
     *
     * @param context   {@link Context}.
     *
     * @return {@link android.support.v4.app.NotificationCompat.Builder}.
     */
    public NotificationCompat.Builder createNotificationBuilder(Context context) {
        return new NotificationCompat.Builder(context);
    }

    /**
     * Gets the {@link NsdManager}.
     *
     * @param context   A {@link Context}.
     *
     * @return {@link NsdManager}.
     */
    public NsdManager getNsdManager(Context context) {
        return (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    /**
     * Gets the {@link android.app.NotificationManager} instance.
     *
     * @param context   A {@link Context}.
     *
     * @return {@link android.app.NotificationManager}.
     */
    public NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
