/*
 * Wraps another Runnable so that each run is timed by a DpsTimeTracker. The tracker is labelled
 * with the wrapped class name and reports only main-thread runs of at least 17 ms.
 */
package com.elvifen.library.utils.performance;

/**
 * {@link Runnable} with time tracking
 */
public class DpsRunnable implements Runnable {

    private final Runnable _runnable;
    private final DpsTimeTracker _timeTracker;
    private final int EXECUTION_THRESHOLD = 17;

    public DpsRunnable(Runnable runnable) {
        _runnable = runnable;
        _timeTracker = new DpsTimeTracker("DpsRunnable: " + _runnable.getClass().getName(), true, EXECUTION_THRESHOLD);
    }

    @Override
    public void run() {
        _timeTracker.start();
        _runnable.run();
        _timeTracker.end();
    }
}
