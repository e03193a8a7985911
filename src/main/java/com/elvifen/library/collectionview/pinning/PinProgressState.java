package com.elvifen.library.collectionview.pinning;

/**
 * Ordinal values follow declaration order, so reordering changes ordinal() and compareTo results.
 */
public enum PinProgressState {

    /**
     * Not downloading, paused and/or has not initiated downloading
     */
    NONE,

    /**
     * When the download has been actively paused / stopped by the user
     */
    DOWNLOAD_PAUSED,

    /**
     * When the download is currently active
     */
    DOWNLOAD_ACTIVE,

    /**
     * When the download is completed / pinned
     */
    DOWNLOAD_COMPLETE
}
