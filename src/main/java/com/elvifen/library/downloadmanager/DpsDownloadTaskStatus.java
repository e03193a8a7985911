package com.elvifen.library.downloadmanager;

/**
 * toString returns the display text, for example "Downloading", not the constant name. valueOf
 * cannot parse it back.
 */
public enum DpsDownloadTaskStatus {
    UNKNOWN("Unknown"),     // Initial state set in the DpsDownloadTask constructor
    DOWNLOADING("Downloading"),   // State when the download is running
    PAUSED("Paused"),        // State when the download is paused
    SUCCEEDED("Succeeded"),     // State when the download finished successfully
    FAILED("Failed"),        // State when the download failed
    CANCELLED("Cancelled");   // State when the download was cancelled

    private final String _text;

    DpsDownloadTaskStatus(String text) {
        _text = text;
    }

    @Override
    public String toString() {
        return _text;
    }
}
