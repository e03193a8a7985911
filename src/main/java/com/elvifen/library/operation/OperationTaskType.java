/*
 * Lists the kinds of queued operations, each with its throttle window in nanoseconds, an enabled
 * flag, a low-priority flag, and whether FAILED operations are kept for retry.
 */
package com.elvifen.library.operation;

public enum OperationTaskType {
    /**
     * The windows are 70, 10 and 30 seconds here; DYNAMIC_BANNER_DOWNLOAD uses 0, which disables
     * throttling, and it is the only type that retries failures.
     */
    CARD_PREFETCH(70000000000L, true, true, false),
    COLLECTION_SHARED_RESOURCE_UPDATE_CHECK(10000000000L, true, true, false),
    SHARED_RESOURCE_UPDATE_CHECK(30000000000L, true, true, false),
    DYNAMIC_BANNER_DOWNLOAD(0L, true, false, true);

    private final boolean _isEnabled;
    private final boolean _isLowPriority;
    private final boolean _isRetryNonTerminalFailuresEnabled;
    private volatile long _throttleDurationNs;

    OperationTaskType(long throttleDurationNs, boolean isEnabled, boolean isLowPriority, boolean isRetryNonTerminalFailuresEnabled) {
        _throttleDurationNs = throttleDurationNs;
        _isEnabled = isEnabled;
        _isLowPriority = isLowPriority;
        _isRetryNonTerminalFailuresEnabled = isRetryNonTerminalFailuresEnabled;
    }

    public boolean isEnabled() {
        return _isEnabled;
    }

    public boolean isLowPriority() {
        return _isLowPriority;
    }

    public boolean isRetryNonTerminalFailuresEnabled() {
        return _isRetryNonTerminalFailuresEnabled;
    }

    public long getThrottleDurationNs() {
        return _throttleDurationNs;
    }
}
