/*
 * Keeps one download runnable per destination path, hands callers DpsDownloadTask handles that
 * wrap it, and runs submitted runnables on a thread pool whose size follows the current network.
 * createDownload checks its arguments, then reuses or creates the runnable keyed by
 * destination.toString() and wraps it with the caller's response. The package-private methods
 * resumeTaskRunnable, stopTaskRunnable and cancelTaskRunnable submit a runnable to the pool,
 * cancel its recorded Future, or also forget its destination key. Pool size is chosen at
 * construction from the active network and again on each network-changed signal that reports a new
 * connected network. Both maps are changed under synchronized(this), and the pool size fields are
 * static, so every instance shares them.
 */
package com.elvifen.library.downloadmanager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.elvifen.library.MainApplication;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.logging.LoggingService;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.Entity;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.utils.NameValuePair;
import com.elvifen.library.utils.NetworkUtils;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DpsDownloadManager {

    //TODO: refactor magic numbers
    // Sets the initial threadpool size to 16
    private static int _corePoolSize = 16;

    // Sets the maximum threadpool size to 16
    private static int _maxPoolSize = 16;

    // Time unit of the idle thread keep-alive time
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.MILLISECONDS;

    /**
     * Null when the application context is null; it is only read in the constructor.
     */
    private final ConnectivityManager _connectivityMgr;
    /**
     * The queue is unbounded, so ThreadPoolExecutor never starts threads beyond the core size and
     * the core size alone caps concurrent downloads.
     */
    private final BlockingQueue<Runnable> _downloadWorkQueue;
    private final ThreadPoolExecutor _downloadThreadPool;
    /**
     * Keyed by destination.toString(), so all requests for the same file share one runnable; in
     * this class entries are removed only by cancelTaskRunnable.
     */
    private final Map<String, DpsDownloadRunnable> _currentRunnableMap;
    /**
     * Holds the Future of each submitted runnable so stopTaskRunnable can cancel it.
     */
    private final ConcurrentMap<DpsDownloadRunnable, Future<?>> _submittedRunnableMap;

    @Inject NetworkUtils _networkUtils;
    @Inject DpsDownloadRunnableFactory _downloadRunnableFactory;
    @Inject LoggingService _loggingService;

    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> signal) {
            NetworkInfo oldNetworkInfo = (NetworkInfo) signal.getOldValue();
            NetworkInfo networkInfo = (NetworkInfo) signal.getNewValue();

            // NetworkInfo objects are compared by reference, and a disconnect or null network
            // leaves the pool size as it is.
            if (networkInfo != oldNetworkInfo && networkInfo != null && networkInfo.isConnected()) {
                adjustThreadPoolSize(networkInfo.getType(), networkInfo.getSubtype());
            }
        }
    };

    @Inject
    public DpsDownloadManager() {
        // Injection must run first: _networkUtils is dereferenced below and the other injected
        // fields are used by createDownload.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        Context context = MainApplication.getApplication().getApplicationContext();
        _connectivityMgr = (context == null) ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = (_connectivityMgr == null) ? null : _connectivityMgr.getActiveNetworkInfo();

        // The pool does not exist yet, so this call only sets the static sizes used to build it;
        // the null check in adjustThreadPoolSize covers this case. With no active network, the
        // existing static values are used.
        if (networkInfo != null) {
            adjustThreadPoolSize(networkInfo.getType(), networkInfo.getSubtype());
        }

        _downloadWorkQueue = new LinkedBlockingDeque<Runnable>();

        // Creates a thread pool manager
        _downloadThreadPool = new ThreadPoolExecutor(
                _corePoolSize,
                _maxPoolSize,
                0L,
                KEEP_ALIVE_TIME_UNIT,
                _downloadWorkQueue);

        // Registered only after the pool exists, so a resize triggered by the handler reaches the
        // pool.
        _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);

        _currentRunnableMap = new ConcurrentHashMap<String, DpsDownloadRunnable>();
        _submittedRunnableMap = new ConcurrentHashMap<DpsDownloadRunnable, Future<?>>();
    }

    /**
     * Returns null after logging when url, temp, destination or response is null, and only the
     * first null one is reported. md5, headers, entity and parentCollection are passed through
     * unchecked. If a runnable already exists for the destination, this call's url, temp, md5 and
     * other values are ignored and a new task is attached to that runnable.
     */
    public DpsDownloadTask createDownload(URL url, File temp, File destination, String md5, List<NameValuePair> headers, Entity entity, Collection parentCollection, boolean isThumbnailDownload, IDpsDownloadTaskResponse response) {
        String errorMessage = null;
        if (url == null) {
            errorMessage = "url parameter passed to DpsDownloadManager.createDownload is null";
        } else if (temp == null) {
            errorMessage = "temp parameter passed to DpsDownloadManager.createDownload is null";
        } else if (destination == null) {
            errorMessage = "destination parameter passed to DpsDownloadManager.createDownload is null";
        } else if (response == null) {
            errorMessage = "response parameter passed to DpsDownloadManager.createDownload is null";
        }

        DpsDownloadTask task;
        DpsDownloadRunnable runnable;

        if (errorMessage != null) {
            DpsLog.e(DpsLogCategory.DOWNLOAD, errorMessage);
            _loggingService.createLogBuilder()
                    .setClientEvent(LoggingService.ClientEvent.DownloadError)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.missingData)
                    .setMessage(errorMessage)
                    .send();

            task = null;
        }
        else {
            // The lock makes the get and put one step, so two concurrent calls for the same path
            // cannot both create a runnable.
            synchronized (this) {
                String key = destination.toString();
                runnable = _currentRunnableMap.get(key);
                if (runnable == null) {
                    runnable = _downloadRunnableFactory.createRunnable(this, url, temp, destination, md5, headers, entity, parentCollection, isThumbnailDownload);
                    DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadManager.createRunnable(%d)", runnable.hashCode());
                    _currentRunnableMap.put(key, runnable);
                }
            }

            // Each call returns a distinct task even when the runnable is shared; the task
            // constructor attaches itself to the runnable.
            task = new DpsDownloadTask(runnable, response);
            DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadManager.createDownload(task=%d, runnable=%d)", task.hashCode(), runnable.hashCode());
        }

        return task;
    }

    /**
     * Submits the runnable and records its Future under the same lock as stopTaskRunnable. A
     * second submit of the same runnable replaces the recorded Future.
     */
    void resumeTaskRunnable(DpsDownloadRunnable taskRunnable) {
        synchronized (this) {
            Future<?> future = _downloadThreadPool.submit(taskRunnable);
            _submittedRunnableMap.put(taskRunnable, future);
        }
    }

    /**
     * Drops the Future entry first, then cancels only if the work has not finished. cancel(true)
     * interrupts a running download, and a cancelled Future that is still queued never runs.
     * Runnables that were never submitted are ignored.
     */
    void stopTaskRunnable(DpsDownloadRunnable taskRunnable) {
        synchronized (this) {
            Future<?> taskFuture = _submittedRunnableMap.get(taskRunnable);
            if (taskFuture != null) {
                _submittedRunnableMap.remove(taskRunnable);
                if (!taskFuture.isDone() && !taskFuture.isCancelled()) {
                    DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadManager.stopTaskRunnable(%d)", taskRunnable.hashCode());
                    taskFuture.cancel(true);
                    _downloadThreadPool.remove(taskRunnable);
                }
            }
        }
    }

    /**
     * Forgetting the destination key makes the next createDownload for the same path build a fresh
     * runnable. The nested stopTaskRunnable call re-enters the same monitor.
     */
    void cancelTaskRunnable(DpsDownloadRunnable taskRunnable) {
        synchronized (this) {
            String key = taskRunnable.getDownloadToFile().toString();
            _currentRunnableMap.remove(key);
            stopTaskRunnable(taskRunnable);
        }
    }

    /**
     * Maps the connection to a pool size, for example EDGE gives 4 and 4, while LTE, WIFI or any
     * non-mobile type gives 16 and 16. A mobile subtype that is not listed leaves the current
     * sizes unchanged, because the inner switch has no default.
     */
    void adjustThreadPoolSize(int type, int subType) {
        switch (type) {
            case ConnectivityManager.TYPE_WIFI:
                _corePoolSize = 16;
                _maxPoolSize = 16;
                break;
            case ConnectivityManager.TYPE_MOBILE:
                switch (subType) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        _corePoolSize = 4;
                        _maxPoolSize = 4;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        _corePoolSize = 16;
                        _maxPoolSize = 16;
                        break;
                }
                break;
            default:
                _corePoolSize = 16;
                _maxPoolSize = 16;
        }

        // ThreadPoolExecutor throws if core would exceed max, so the order depends on direction.
        // Growing from 4 to 16 raises the maximum first, and shrinking from 16 to 4 lowers the
        // core first.
        if (_downloadThreadPool != null && _downloadThreadPool.getCorePoolSize() != _corePoolSize) {
            if (_maxPoolSize >= _downloadThreadPool.getMaximumPoolSize()) {
                _downloadThreadPool.setMaximumPoolSize(_maxPoolSize);
                _downloadThreadPool.setCorePoolSize(_corePoolSize);
            } else {
                _downloadThreadPool.setCorePoolSize(_corePoolSize);
                _downloadThreadPool.setMaximumPoolSize(_maxPoolSize);
            }
        }
    }
}
