/*
 * Deduplicates, throttles and queues operation requests of one OperationTaskType, keyed by
 * caller-supplied objects. For each request, requestOperation does one of three things. It reuses
 * the item already pending for the key. It refuses a key still inside its throttle window.
 * Otherwise it creates an OperationTaskQueueItem, records it as pending (and as throttled when
 * throttling is on), and either builds its operation at once or passes it to a TaskScheduler built
 * over this queue. The item's handler later clears the pending entry, and parks a FAILED operation
 * for retryFailedOperationsIfNecessary when the type allows retries. Access to the collections
 * happens under this object's monitor.
 */
package com.elvifen.library.operation;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.utils.TimeUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.TaskQueue;
import com.elvifen.library.utils.concurrent.TaskScheduler;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.PriorityQueue;

class OperationTaskQueue implements TaskQueue<OperationTaskQueueItem> {
    /**
     * Maps each requested key to its live item; while a key is here, further requests reuse or
     * skip it instead of creating a duplicate.
     */
    private final Map<Object, OperationTaskQueueItem> _pendingOperations = new HashMap();
    /**
     * FIFO store behind the TaskQueue add/poll pair; items wait here until polled.
     */
    private final LinkedList<OperationTaskQueueItem> _inactiveOperationQueue = new LinkedList();
    /**
     * Ordered by OperationTaskQueueItem.compareTo, so the head is the started item with the
     * earliest start time and unstarted items sit at the back.
     */
    private final PriorityQueue<OperationTaskQueueItem> _throttledQueue = new PriorityQueue();
    /**
     * Keys still inside their throttle window, each mapped to the item whose start time measures
     * that window.
     */
    private final Map<Object, OperationTaskQueueItem> _throttledObjects = new HashMap();
    /**
     * Null unless the task type enables retrying non-terminal failures; holds items whose
     * operation ended FAILED.
     */
    private final LinkedList<OperationTaskQueueItem> _failedRetryOperationQueue;
    private final TaskScheduler<OperationTaskQueueItem> _scheduler;
    /**
     * True only for a positive throttle duration; when false the throttle queue and map are never
     * filled.
     */
    private final boolean _isThrottlingEnabled;
    private final OperationTaskType _taskType;
    private final TimeUtils _timeUtils;

    OperationTaskQueue(OperationTaskType taskType, BackgroundExecutor executor, TimeUtils timeUtils) {
        _taskType = taskType;
        _isThrottlingEnabled = taskType.getThrottleDurationNs() > 0L;
        _scheduler = new TaskScheduler(executor, this, 1);
        _timeUtils = timeUtils;
        _failedRetryOperationQueue = taskType.isRetryNonTerminalFailuresEnabled() ? new LinkedList<OperationTaskQueueItem>() : null;
    }

    /**
     * Appends at the tail, so poll hands items out in the order they were added.
     */
    public synchronized boolean add(OperationTaskQueueItem task) {
        return _inactiveOperationQueue.add(task);
    }

    /**
     * Returns null on an empty queue instead of letting removeFirst throw.
     */
    public synchronized OperationTaskQueueItem poll() {
        return _inactiveOperationQueue.isEmpty() ? null : _inactiveOperationQueue.removeFirst();
    }

    public void pause() {
        _scheduler.pause();
    }

    public void resume() {
        _scheduler.resume();
    }

    /**
     * Returns an operation only when createOperationImmediately is true and the key is either new
     * or pending; deferred, throttled and duplicate deferred requests return null. For a new item,
     * builder.create runs after the lock is released.
     */
    public Operation requestOperation(final Object key, OperationCreator builder, boolean createOperationImmediately) {
        DpsLog.v(DpsLogCategory.OPERATIONS, "Requested operation. immediate=%b, %s:\"%s\"",
                new Object[]{Boolean.valueOf(createOperationImmediately), _taskType, builder.getStringForLogging()});
        Operation result;

        OperationTaskQueueItem queueItem;
        synchronized (this) {
            // A pending key is never duplicated: an immediate request takes over the existing
            // item, while a deferred one gets null.
            if (_pendingOperations.containsKey(key)) {
                DpsLog.v(DpsLogCategory.OPERATIONS, "Queue item is pending. Not creating a new one. %s:\"%s\"", new Object[]{_taskType, builder.getStringForLogging()});
                OperationTaskQueueItem pendingItem;
                if (createOperationImmediately) {
                    pendingItem = _pendingOperations.get(key);
                } else {
                    pendingItem = null;
                }

                // Dropping the item from the inactive queue means poll no longer hands it out once
                // the caller owns its operation; if it was already polled, remove returns false
                // and nothing changes.
                if (pendingItem != null && _inactiveOperationQueue.remove(pendingItem)) {
                    DpsLog.v(DpsLogCategory.OPERATIONS, "Queue item has not been started. Removing item from inactive queue before we return an immediate operation. %s:\"%s\"", new Object[]{_taskType, builder.getStringForLogging()});
                }

                return pendingItem == null ? null : pendingItem.getOperation();
            }

            // Example: with a 30 s window and an item started 12 s ago, 30e9 − 12e9 = 18e9 ns is
            // left, which the integer division logs as 18 seconds.
            if (isOperationBeingThrottled(key)) {
                long throttleTimeLeft = _taskType.getThrottleDurationNs() - (_timeUtils.getElapsedRealtimeNanos() - _throttledObjects.get(key).startTimeNs);
                if (throttleTimeLeft == 0L) {
                    throttleTimeLeft = 0L;
                } else {
                    throttleTimeLeft /= 1000000000L;
                }

                DpsLog.v(DpsLogCategory.OPERATIONS, "Ignoring Operation request. Operation is being throttled for %d more seconds. %s:\"%s\"", new Object[]{Long.valueOf(throttleTimeLeft), _taskType, builder.getStringForLogging()});
                return null;
            }

            queueItem = new OperationTaskQueueItem(key, builder, new Signal.Handler<Operation>() {
                public void onDispatch(Operation t) {
                    // A null or COMPLETED operation takes the else branch, which removes only the
                    // pending entry, so the throttle entry keeps blocking the key until its window
                    // expires.
                    if (t != null && t.getState() != OperationState.COMPLETED) {
                        OperationState state = t.getState();
                        synchronized (OperationTaskQueue.this) {
                            if (OperationTaskQueue.this._pendingOperations.containsKey(key)) {
                                OperationTaskQueueItem queueItemForEvent = OperationTaskQueue.this._pendingOperations.remove(key);
                                if (queueItemForEvent != null) {
                                    OperationTaskQueue.this._inactiveOperationQueue.remove(queueItemForEvent);
                                    // Only FAILED is parked for retry; other non-completed states
                                    // are simply dropped.
                                    if (state == OperationState.FAILED && OperationTaskQueue.this._taskType.isRetryNonTerminalFailuresEnabled()) {
                                        OperationTaskQueue.this._failedRetryOperationQueue.add(queueItemForEvent);
                                    }
                                }

                                // A non-completed result ends throttling for the key at once, so a
                                // retry or new request is not refused.
                                if (OperationTaskQueue.this._isThrottlingEnabled) {
                                    OperationTaskQueue.this._throttledQueue.remove(queueItemForEvent);
                                    OperationTaskQueue.this._throttledObjects.remove(key);
                                }
                            }

                            DpsLog.v(DpsLogCategory.OPERATIONS, "Operation completed with status %s. %s:\"%s\"", new Object[]{state, OperationTaskQueue.this._taskType, builder.getStringForLogging()});
                        }
                    } else {
                        synchronized (OperationTaskQueue.this) {
                            OperationTaskQueue.this._pendingOperations.remove(key);
                            DpsLog.v(DpsLogCategory.OPERATIONS, "Completed operation. %s:\"%s\"", new Object[]{OperationTaskQueue.this._taskType, builder.getStringForLogging()});
                        }
                    }

                }
            }, _timeUtils) {
                // PriorityQueue orders elements only when they are inserted, so after the start
                // time changes the item is removed and offered again to take its place among
                // started items.
                void onStartTimeChanged() {
                    if (_isThrottlingEnabled) {
                        synchronized (OperationTaskQueue.this) {
                            _throttledQueue.remove(this);
                            _throttledQueue.offer(this);
                        }
                    }

                }
            };
            // Registered before the item can be scheduled or run, so any later request for this
            // key sees it as pending.
            _pendingOperations.put(key, queueItem);
            if (_isThrottlingEnabled) {
                _throttledQueue.offer(queueItem);
                _throttledObjects.put(key, queueItem);
            }
        }

        // An immediate request gets the operation built on the calling thread, and it is not run
        // here; a deferred request goes to the scheduler.
        if (createOperationImmediately) {
            result = queueItem.getOperation();
        } else {
            _scheduler.schedule(queueItem);
            result = null;
        }

        return result;
    }

    /**
     * Forgets the key and drops its item from the inactive and retry queues. The throttle entry
     * goes only if the item never started (startTimeNs of -1); a started item keeps throttling the
     * key.
     */
    public synchronized void cancelOperation(Object key) {
        OperationTaskQueueItem item;

        if (_pendingOperations.containsKey(key)) {
            item = _pendingOperations.remove(key);
            if (item != null) {
                DpsLog.d(DpsLogCategory.OPERATIONS, "Cancelling operation request for %s:\"%s\"", new Object[]{_taskType, item.builder.getStringForLogging()});
                _inactiveOperationQueue.remove(item);
                if (_taskType.isRetryNonTerminalFailuresEnabled()) {
                    _failedRetryOperationQueue.remove(item);
                }

                if (_isThrottlingEnabled && item.startTimeNs == -1L) {
                    _throttledQueue.remove(item);
                    _throttledObjects.remove(key);
                }
            }
        }

    }

    /**
     * Expired entries are pruned first, so a key whose window has passed is reported as free.
     */
    private synchronized boolean isOperationBeingThrottled(Object key) {
        if (_isThrottlingEnabled) {
            cleanupThrottleQueue();
            if (_throttledObjects.containsKey(key)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Pops the head while it started more than the throttle duration ago; an equal duration still
     * throttles. The loop stops at the first unexpired or unstarted head, since everything behind
     * it started later or not at all. Example: with a 10 s window, a head started 11 s ago is
     * removed; if the next one started 4 s ago, the loop ends.
     */
    private synchronized void cleanupThrottleQueue() {
        while (true) {
            if (!_throttledQueue.isEmpty()) {
                OperationTaskQueueItem oldestOperation = _throttledQueue.peek();
                if (oldestOperation.startTimeNs != -1L) {
                    long now = _timeUtils.getElapsedRealtimeNanos();
                    long duration = now - oldestOperation.startTimeNs;
                    if (duration > _taskType.getThrottleDurationNs()) {
                        DpsLog.v(DpsLogCategory.OPERATIONS, "Duration since last operation %d is greater than throttle duration %d. No longer preventing operation %s:\"%s\"", new Object[]{Long.valueOf(duration), Long.valueOf(_taskType.getThrottleDurationNs()), _taskType, oldestOperation.builder.getStringForLogging()});
                        _throttledQueue.poll();
                        _throttledObjects.remove(oldestOperation.key);
                        continue;
                    }
                }
            }

            return;
        }
    }

    public OperationTaskType getOperationTaskType() {
        return _taskType;
    }

    /**
     * The list is copied and cleared under the lock, and the requests are made after the lock is
     * released. Each parked item is then requested again, deferred, with its original key and
     * builder. An item whose key is pending or throttled by then gets null from requestOperation
     * and is not parked again.
     */
    void retryFailedOperationsIfNecessary() {
        if (_taskType.isRetryNonTerminalFailuresEnabled()) {
            LinkedList<OperationTaskQueueItem> failedOperations = null;
            synchronized (this) {
                DpsLog.d(DpsLogCategory.OPERATIONS, "Retrying %d operations of type %s", new Object[]{_failedRetryOperationQueue.size(), _taskType});
                failedOperations = new LinkedList<OperationTaskQueueItem>(_failedRetryOperationQueue);
                _failedRetryOperationQueue.clear();
            }

            for (OperationTaskQueueItem item : failedOperations) {
                requestOperation(item.key, item.builder, false);
            }
        }

    }
}
