/*
 * Measures uptime in milliseconds between start() and end(), and logs the result in the
 * performance category when it reaches a threshold. start() must come before end(). The start time
 * is one shared field, so overlapping runs on one tracker overwrite each other's start.
 */
package com.elvifen.library.utils.performance;

import android.os.Looper;
import android.os.SystemClock;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;

/**
 * Simple class to track time
 */
public class DpsTimeTracker {

    private final String _description;
    /**
     * Stays 0 if start() ran while the category was disabled. If the category is then enabled
     * before end(), the duration is measured from boot.
     */
    private long _startTime = 0;
    private final boolean _uiThreadOnly;
    private final int _durThreshold;

    public DpsTimeTracker(final String description,
                          final boolean uiThreadOnly,
                          final int durationThreshold) {
        _description = description;
        _uiThreadOnly = uiThreadOnly;
        _durThreshold = durationThreshold;
    }

    /**
     * Start time tracking
     */
    public void start() {
        if (DpsLogCategory.PERFORMANCE.isEnabled()) {
            _startTime = SystemClock.uptimeMillis();
        }
    }

    /**
     * End time tracking and log
     */
    public void end() {
        if (DpsLogCategory.PERFORMANCE.isEnabled()) {
            boolean logIt = true;
            // A thread without a looper gets null from myLooper(), so it is also skipped when
            // uiThreadOnly is set.
            if (_uiThreadOnly && Looper.getMainLooper() != Looper.myLooper()) {
                logIt = false;
            }

            if (logIt) {
                long dur = SystemClock.uptimeMillis() - _startTime;
                // Threshold is inclusive: with 17, a 17 ms run is logged and a 16 ms run is not.
                if (dur >= _durThreshold) {
                    DpsLog.v(DpsLogCategory.PERFORMANCE, "DpsTimeTracker: %s = %d ms", _description, dur);
                }
            }
        }
    }
}
