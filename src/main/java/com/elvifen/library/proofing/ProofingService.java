package com.elvifen.library.proofing;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;

/**
 * A {@link android.app.Service} that runs in the foreground and is used to co-ordinate a connection
 * between the tablet and any other devices.
 */
public class ProofingService extends Service {
    /**
     * The current package name.
     */
    static final String PACKAGE_NAME = MainApplication.getAppContext().getPackageName();

    /**
     * The canonical name for this class.
     */
    static final String CANONICAL_CLASS_NAME = ProofingService.class.getCanonicalName();

    /**
     * Set of callers who have requested proofing to be enabled.
     */
    private static final Set<Object> _enableProofingCallers = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());

    /**
     * Background task executor.
     */
    @Inject
    BackgroundExecutor _executor;

    /**
     * Proofing utils.
     */
    @Inject
    static ProofingUtils _proofingUtils;

    /**
     * Device's {@link DeviceUtils}.
     */
    @Inject
    DeviceUtils _deviceUtils;

    /**
     * Device's readable name.
     */
    private final String _deviceName;

    /**
     * Builder used to build notification used with this service.
     */
    private NotificationCompat.Builder _notificationBuilder = null;

    /**
     * Listener for when mDNS service registration is complete.
     */
    private NsdManager.RegistrationListener _registrationListener = null;

    /**
     * Server socket listening for connections while the mDNS service is registered.
     */
    private ServerSocket _serverSocket = null;

    /**
     * Default constructor used by the OS.
     */
    public ProofingService() {
        super();

        // Inject dependencies
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _deviceName = _deviceUtils.getDeviceReadableName();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding so return nothing special
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        DpsLog.d(DpsLogCategory.PROOFING, "Proofing service %d received action %s", ProofingService.this.hashCode(), action);

        if ("dps.action.ENABLE_PROOFING".equals(action)) {
            startMDnsService();
        } else if ("dps.action.DISABLE_PROOFING".equals(action)) {
            stopMDnsService();
            stopSelf();
        } else if ("dps.action.ENABLE_PROOFING_PROGRESS".equals(action)) {
            _notificationBuilder.setProgress(0, 0, true);

            NotificationManager notificationManager = _proofingUtils.getNotificationManager(this);
            notificationManager.notify(40083, _notificationBuilder.build());
        } else if ("dps.action.DISABLE_PROOFING_PROGRESS".equals(action)) {
            _notificationBuilder.setProgress(0, 0, false);

            NotificationManager notificationManager = _proofingUtils.getNotificationManager(this);
            notificationManager.notify(40083, _notificationBuilder.build());
        } else {
            DpsLog.e(DpsLogCategory.PROOFING, "Unhandled intent action: %s", action);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        DpsLog.i(DpsLogCategory.PROOFING, "Proofing service %d created.", ProofingService.this.hashCode());

        // Build the foreground notification for this service and run it
        _notificationBuilder = _proofingUtils.createNotificationBuilder(this);

        _notificationBuilder.setOngoing(true);
        _notificationBuilder.setContentTitle(getResources().getString(R.string.proofing_notification_title));
        _notificationBuilder.setContentText(getResources().getString(R.string.proofing_notification_subtext));

        _notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        _notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

        Intent intent = new Intent();
        intent.setClassName(PACKAGE_NAME, ProofingActivity.class.getCanonicalName());
        _notificationBuilder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, intent, 0));

        startForeground(40083, _notificationBuilder.build());
    }

    /**
     * Start listening to mDNS messages in the form of sockets.
     */
    private void startMDnsService() {
        if (_registrationListener != null) {
            DpsLog.w(DpsLogCategory.PROOFING, "Tried starting mDNS service before stopping previous service.");
            return;
        }

        try {
            // Let the system pick an unused TCP port to listen on and register as mDNS service
            ServerSocket serverSocket = new ServerSocket(0);
            _serverSocket = serverSocket;
            int localPort = serverSocket.getLocalPort();

            // Run a worker thread to handle socket requests
            Runnable runnable = _proofingUtils.createMDnsSocketListenerRunnable(serverSocket, _deviceName);
            _executor.execute(runnable);

            // Register the mDNS service
            _registrationListener = startMDnsService(localPort);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.PROOFING, e, "Failed to start mDNS service");
        }
    }

    /**
     * Registers the mDNS service for the given port.
     *
     * @param localPort The port listening for connections.
     *
     * @return The listener used for the registration.
     */
    private NsdManager.RegistrationListener startMDnsService(int localPort) {
        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setServiceName("DPS Preflight");
        serviceInfo.setServiceType("_http._tcp.");
        serviceInfo.setPort(localPort);

        NsdManager.RegistrationListener listener = new NsdManager.RegistrationListener() {

            @Override
            public void onServiceUnregistered(NsdServiceInfo NsdServiceInfo) {
                DpsLog.i(DpsLogCategory.PROOFING, "Un-Registration Succeeded!");
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                DpsLog.e(DpsLogCategory.PROOFING, "Un-Registration Failed: %d", errorCode);
            }

            @Override
            public void onServiceRegistered(NsdServiceInfo NsdServiceInfo) {
                DpsLog.i(DpsLogCategory.PROOFING, "Registration Succeeded!");
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                DpsLog.e(DpsLogCategory.PROOFING, "Registration Failed: %d", errorCode);
            }

        };

        NsdManager serviceManager = _proofingUtils.getNsdManager(this);
        serviceManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, listener);
        return listener;
    }

    /**
     * Stops the mDNS service.
     */
    private void stopMDnsService() {
        if (_registrationListener == null) {
            DpsLog.w(DpsLogCategory.PROOFING, "Stopping mDNS service when a service was not started.");
            return;
        }

        NsdManager nsdManager = _proofingUtils.getNsdManager(this);
        nsdManager.unregisterService(_registrationListener);
        _registrationListener = null;

        try {
            _serverSocket.close();
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.PROOFING, e, "Failed to close mDNS server socket");
        }
        _serverSocket = null;
    }
}
