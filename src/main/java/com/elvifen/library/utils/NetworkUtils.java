package com.elvifen.library.utils;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.net.ConnectivityManagerCompat;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.elvifen.library.MainApplication;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Maintains a registry of objects that are monitoring the network state. This allows many objects to
 * subscribe to network change notifications. The first subscriber causes the broadcast receiver to
 * be registered. The last unsubscribe causes the broadcast receiver to be unregistered. This is
 * done to mitigate the cost of constantly listening yet ensuring we know the state of the network
 * early and can do something about it.
 */
@Singleton
public class NetworkUtils {

    /**
     * Fetched lazily in updateNetworkInfo(NetworkInfo) and used only for the metered flag in the
     * log line.
     */
    private ConnectivityManager _connectivityManager;
    private Context _context;
    private boolean _isConnected = false;
    private NetworkInfo _networkInfo = null;
    /**
     * Acts as a reference count: the receiver is registered while this set is non-empty. Because
     * it is a set, a monitor added twice is counted once.
     */
    private final Set<Object> _networkMonitors = new HashSet<>();
    private final SignalFactory.SignalImpl<PropertyChange<NetworkUtils>> _networkChangedSignal;

    private BroadcastReceiver _connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            // Reads the active network at delivery time rather than from the intent extras.
            updateNetworkInfo(cm.getActiveNetworkInfo());
        }
    };

    /**
     * Every activity becomes a monitor between onResume and onPause. The receiver is therefore
     * registered only while an activity is resumed or another object is monitoring. The set holds
     * each activity strongly during that window.
     */
    @Inject
    public NetworkUtils(SignalFactory signalFactory, Application app) {

        _context = app;

        // Monitor when the application changes states so we can start and stop monitoring for changes with the network
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Don't care about this; we wait until we get to resumed.
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Don't care about this; we wait until we get to resumed.
            }

            @Override
            public void onActivityResumed(final Activity activity) {

                monitorNetworkState(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Don't care about this; we stop monitoring when we get to paused.
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                // Don't care about this
            }

            @Override
            public void onActivityPaused(final Activity activity) {

                stopMonitoringNetworkState(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });

        _networkChangedSignal = signalFactory.createSignal();
    }

    /**
     * Register an object to monitor the network state. If this is the first object to monitor the
     * the network state then the broadcast receiver listening to {@link android.net.ConnectivityManager#CONNECTIVITY_ACTION}
     * intents is registered. After the receiver is registered the current network info
     * is updated and the given object is added to our Set of network monitors.
     *
     * @param monitor Object wanting to receive updates about the network state.
     */
    public synchronized void monitorNetworkState(Object monitor) {

        // Registration happens only on the change from empty to non-empty. The cached info is
        // refreshed at once because it went stale while no receiver was registered.
        if (_networkMonitors.isEmpty()) {
            DpsLog.d(DpsLogCategory.NETWORK, "Registering receiver to monitor network state.");
            _context.registerReceiver(_connectivityReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            updateNetworkInfo();
        }

        // Added after the emptiness check, so that check sees the set as it was before this
        // monitor.
        if (_networkMonitors.add(monitor)) {
            DpsLog.d(DpsLogCategory.NETWORK, "Object added to monitor network state: %s", monitor);
        }
    }

    /**
     * Stop the given object from listening to updates about the network state. If it's the last
     * object to monitor the network then unregister the broadcast receiver. After that the
     * given object is removed from our collection of network monitors.
     *
     * @param monitor Object that no longer needs to know the network state.
     */
    public synchronized void stopMonitoringNetworkState(Object monitor) {

        // Checked before removing, so the receiver is unregistered only when this monitor is the
        // sole member. An unknown monitor never triggers this, and unregisterReceiver throws for a
        // receiver that is not registered.
        if (_networkMonitors.size() == 1 && _networkMonitors.contains(monitor)) {
            DpsLog.d(DpsLogCategory.NETWORK, "Unregistering receiver that monitors network state.");
            _context.unregisterReceiver(_connectivityReceiver);
        }

        if (_networkMonitors.remove(monitor)) {
            DpsLog.d(DpsLogCategory.NETWORK, "Object no longer needs to monitor network state: %s", monitor);
        }
    }

    /**
     * Not synchronized itself; the lock is taken by the overload it calls.
     */
    public void updateNetworkInfo() {

        ConnectivityManager connectivityManager =
                (ConnectivityManager) MainApplication.getAppContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        updateNetworkInfo(networkInfo);
    }

    /**
     * Update to the newest network info. If it differs from the stored network info then update
     * the stored info and dispatch the network changed signal.
     *
     * @param networkInfo The new network info. This can be null if there's currently no access.
     */
    synchronized void updateNetworkInfo(NetworkInfo networkInfo) {

        if (_connectivityManager == null) {
            _connectivityManager = (ConnectivityManager) _context.
                    getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        boolean dispatch = false;
        // Captured before it is overwritten, so the change signal carries both the old and new
        // info.
        NetworkInfo previousNetworkInfo = _networkInfo;

        // A null networkInfo (no access) compares unequal to any stored info and sets _isConnected
        // to false.
        if (!areNetworkInfosEqual(_networkInfo, networkInfo)) {
            // We got new info about the network so store it
            dispatch = true;
            _networkInfo = networkInfo;
            _isConnected = (_networkInfo != null) && _networkInfo.isConnected();
        } else if (_networkInfo != null && _networkInfo.isConnected() != _isConnected) {
            // Worst-case scenario compare what we think is connected to the connectivity state
            // being returned by the OS.
            dispatch = true;
            // Reached when the compared fields match but the cached flag disagrees with
            // isConnected. The stored info is kept and the signal still fires.
            _isConnected = _networkInfo.isConnected();
        }

        if (dispatch) {
            // Log the network details
            if (_networkInfo != null) {
                DpsLog.d(DpsLogCategory.UTILS, "Network: %s", MoreObjects.
                        toStringHelper(_networkInfo).
                        add("type", _networkInfo.getTypeName()).
                        add("subtype", _networkInfo.getSubtypeName()).
                        add("extra", _networkInfo.getExtraInfo()).
                        add("state", _networkInfo.getState()).
                        add("detailedState", _networkInfo.getDetailedState()).
                        add("isAvailable", _networkInfo.isAvailable()).
                        add("isFailover", _networkInfo.isFailover()).
                        add("isRoaming", _networkInfo.isRoaming()).
                        add("reason", _networkInfo.getReason()).
                        add("isMetered", ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager)).
                        toString());
            } else {
                DpsLog.d(DpsLogCategory.UTILS, "Network: none");
            }

            PropertyChange<NetworkUtils> propertyChange =
                    new PropertyChange<>(this, null, previousNetworkInfo, _networkInfo, this);
            // Dispatched while holding this object's lock, so listeners run inside it. The path
            // argument is null.
            _networkChangedSignal.dispatch(propertyChange);
        }
    }

    /**
     * With monitors present, returns the cached flag that the receiver keeps current. With none,
     * the cache is not refreshed, so the OS is asked directly.
     */
    public synchronized boolean isOnline() {

        boolean connected;

        if (!_networkMonitors.isEmpty()) {
            connected = _isConnected;
        } else {
            ConnectivityManager connectivityManager = (ConnectivityManager) MainApplication.
                    getAppContext().
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            connected = (networkInfo != null) && networkInfo.isConnected();
        }

        return connected;
    }

    /**
     * @return The signal used to notify listeners that the network changed.
     * The change signal should contain a PropertyChange bound to NetworkUtils
     * containing the path, old NetworkInfo and new NetworkInfo.
     *
     * If nothing has registered for network monitoring then listeners won't
     * receive network changed signals. To receive network changed signals something
     * must be monitoring network changes (see monitorNetworkState(Object)
     * and stopMonitoringNetworkState(Object)). Monitoring the network will cause
     * a BroadcastReceiver to receive broadcasts and ultimately dispatch changes
     * to this signal.
     */
    public Signal<PropertyChange<NetworkUtils>> getNetworkChangedSignal() {
        return _networkChangedSignal;
    }

    /**
     * Compare the important fields in NetworkInfo objects to see if they're
     * equal without relying on equals().
     */
    boolean areNetworkInfosEqual(NetworkInfo networkInfo1, NetworkInfo networkInfo2) {

        // The same reference, including both null, counts as equal; exactly one null counts as
        // unequal. isConnected itself is not compared.
        boolean result = true;

        if (networkInfo1 != networkInfo2) {
            if (networkInfo1 == null || networkInfo2 == null) {
                result = false;
            } else {
                result = Objects.equal(networkInfo1.getType(), networkInfo2.getType()) &&
                        Objects.equal(networkInfo1.getSubtype(), networkInfo2.getSubtype()) &&
                        Objects.equal(networkInfo1.getState(), networkInfo2.getState()) &&
                        Objects.equal(networkInfo1.getDetailedState(), networkInfo2.getDetailedState()) &&
                        Objects.equal(networkInfo1.isAvailable(), networkInfo2.isAvailable()) &&
                        Objects.equal(networkInfo1.isFailover(), networkInfo2.isFailover()) &&
                        Objects.equal(networkInfo1.isRoaming(), networkInfo2.isRoaming()) &&
                        Objects.equal(networkInfo1.getExtraInfo(), networkInfo2.getExtraInfo()) &&
                        Objects.equal(networkInfo1.getReason(), networkInfo2.getReason());
            }
        }

        return result;
    }
}
