package com.elvifen.library.utils.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.utils.performance.DpsRunnable;

import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A set of thread management utility methods.
 * 
 */
@Singleton
public class ThreadUtils {
    /**
     * Weak keys let a caller's runnable be collected; each one maps to the timing wrapper that was
     * actually posted, so that wrapper can be removed.
     */
    private static final WeakHashMap<Runnable, DpsRunnable> _runnableMap = new WeakHashMap<Runnable, DpsRunnable>();
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread.
     */
    private static final Handler                            _uiHandler   = new Handler(Looper.getMainLooper());

    public static ThreadFactory getNamedThreadFactory(final String name) {
        return new ThreadFactory() {
            private int count = 0;

            @Override
            public Thread newThread(final Runnable r) {
                Thread thread = Executors.defaultThreadFactory().newThread(r);
                // The suffix counts from 0 for each factory, for example NetworkExecutor-Thread-0,
                // then NetworkExecutor-Thread-1.
                thread.setName(name + "-Thread-" + (count++));
                return thread;
            }
        };
    }

    @Inject
	public ThreadUtils() {
	}

    public boolean isMainThread() {
        // Threads without a looper get null here, so this is false for them.
        return Looper.myLooper() == Looper.getMainLooper();
    }
    
    /**
     * run a task on UI/Main Thread. If the caller is on UI/Main Thread, the
     * task runs immediately.
     * 
     * @param runnable
     */
    public void runOnUiThread(final Runnable runnable) {
        //If we are debugging performance, wrap this (synchronized execution) in a timing operation.
        Runnable actualRunnable = runnable;
        if(DpsLogCategory.PERFORMANCE.isEnabled()) {
            synchronized(_runnableMap) {
                // Each call overwrites the entry, so only the latest wrapper for a runnable can be
                // removed.
                actualRunnable = new DpsRunnable(runnable);
                _runnableMap.put(runnable, (DpsRunnable)actualRunnable);
            }
        }
        
        if (Looper.getMainLooper() == Looper.myLooper()) {
            // On the UI thread this runs before the method returns; on other threads it is only
            // queued.
            actualRunnable.run();
        }
        else {
            _uiHandler.post(actualRunnable);
        }
    }

    /**
     * Post the runnable to run on the UI Thread after the specified delay.
     * 
     * @param runnable
     * @param delayMillis
     * @param removeCallbacks
     *            removes any existing callbacks we know about to execute the
     *            same runnable (identity) prior to posting our own.
     */
    public void postOnUiThread(final Runnable runnable, final long delayMillis, final boolean removeCallbacks) {
        
        //remove previous version
        Runnable actualRunnable = runnable;
        if(removeCallbacks) {
            if(DpsLogCategory.PERFORMANCE.isEnabled()) {
                synchronized(_runnableMap) {
                    // With timing on, the handler holds the wrapper rather than the caller's
                    // runnable.
                    actualRunnable = _runnableMap.get(runnable);
                    if (actualRunnable != null) {
                        _runnableMap.remove(runnable);
                    }
                }
            }
            _uiHandler.removeCallbacks(actualRunnable);
        }
        
        //If we are debugging performance, wrap this (delayed execution) in a
        // timing operation.
        if (DpsLogCategory.PERFORMANCE.isEnabled()) {
            synchronized (_runnableMap) {
                actualRunnable = new DpsRunnable(runnable);
                _runnableMap.put(runnable, (DpsRunnable) actualRunnable);
            }
        }
        
        if (delayMillis > 0) {
            _uiHandler.postDelayed(actualRunnable, delayMillis);
        } else {
            // A zero or negative delay still queues the work, even when called on the UI thread.
            _uiHandler.post(actualRunnable);
        }
    }

    /**
     * Run the given callback in the UI thread.
     * 
     * @param view
     *            the view for the UI thread.
     */
    public void post(View view, Runnable callback) {
        // Always queued on the view's thread, and never wrapped for timing.
        view.post(callback);
    }
    
    public void removeUiThreadRunnable(final Runnable runnable) {
        Runnable actualRunnable = runnable;
        if(DpsLogCategory.PERFORMANCE.isEnabled()) {
            synchronized(_runnableMap) {
                actualRunnable = _runnableMap.get(runnable);
                if(actualRunnable != null) {
                    _runnableMap.remove(runnable);
                }
            }
        }
        if(actualRunnable != null) {
            _uiHandler.removeCallbacks(actualRunnable);
        }
    }
}
