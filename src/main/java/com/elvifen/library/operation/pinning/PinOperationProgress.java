/*
 * Holds a fixed maximum and a current progress value that can be updated, and reports progress as
 * the fraction current/max.
 */
package com.elvifen.library.operation.pinning;

import com.elvifen.library.operation.OperationProgress;

public class PinOperationProgress implements OperationProgress {

    private final long _maxProgress;
    /**
     * Volatile so that a value set on one thread is seen by readers on other threads.
     */
    private volatile long _currentProgress;

    /**
     * Constructor
     */
    public PinOperationProgress(long maxProgress) {
        _maxProgress = maxProgress;
    }

    @Override
    public long getMaxProgress() {
        return _maxProgress;
    }

    @Override
    public long getCurrentProgress() {
        return _currentProgress;
    }

    @Override
    public double getProgressPercent() {
        // Returns a fraction, not a percentage. For example, 25 of 100 gives 0.25. A maximum of 0
        // gives NaN when current is 0 and Infinity otherwise.
        return (double) _currentProgress / (double) _maxProgress;
    }

    public void setCurrentProgress(long currentProgress) {
        _currentProgress = currentProgress;
    }

}
