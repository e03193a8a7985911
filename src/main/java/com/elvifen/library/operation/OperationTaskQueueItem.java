/*
 * Wraps one requested operation so that it is created lazily and at most once. getOperation caches
 * the builder's result, stamps the start time, notifies the subclass through onStartTimeChanged,
 * and then attaches the removal handler, or fires it at once with null. run builds the operation
 * and runs it. compareTo orders items by start time for the throttle queue.
 */
package com.elvifen.library.operation;

import com.elvifen.library.signal.Signal;
import com.elvifen.library.utils.TimeUtils;

abstract class OperationTaskQueueItem implements Comparable<OperationTaskQueueItem>, Runnable {
    public final Object key;
    public final OperationCreator builder;
    /**
     * -1 marks an item whose operation has not been created; volatile because it is written
     * outside any lock and read under the queue's monitor.
     */
    volatile long startTimeNs = -1L;
    private final Signal.Handler<Operation> _removedHandler;
    private final TimeUtils _timeUtils;
    private Operation _operation = null;
    private boolean _operationCreated = false;

    OperationTaskQueueItem(Object key, OperationCreator builder, Signal.Handler<Operation> removedHandler, TimeUtils timeUtils) {
        this.key = key;
        this.builder = builder;
        _removedHandler = removedHandler;
        this._timeUtils = timeUtils;
    }

    public Operation getOperation() {
        synchronized (this) {
            if (_operationCreated) {
                return _operation;
            }

            _operation = builder.create();
            _operationCreated = true;
        }

        // Reached only by the first caller, because later calls return the cached result above.
        startTimeNs = _timeUtils.getElapsedRealtimeNanos();
        onStartTimeChanged();
        if (_operation == null) {
            _removedHandler.onDispatch(null);
        } else {
            _operation.getRemovedSignal().add(_removedHandler);
        }

        return _operation;
    }

    public void run() {
        Operation operation = getOperation();
        if (operation != null) {
            operation.run();
        }

    }

    public int compareTo(OperationTaskQueueItem another) {
        byte result = 1;
        if (another != null) {
            if (startTimeNs == another.startTimeNs) {
                result = 0;
            } else if (startTimeNs == -1L) {
                // Items that have not started sort after started ones.
                result = 1;
            } else if (another.startTimeNs == -1L) {
                result = -1;
            } else {
                result = (byte) (startTimeNs < another.startTimeNs ? -1 : 1);
            }
        }

        return result;
    }

    abstract void onStartTimeChanged();
}
