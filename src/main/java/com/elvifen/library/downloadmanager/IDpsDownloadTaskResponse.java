/*
 * Callbacks a DpsDownloadTask forwards to its owner: start, progress as current of maximum, and
 * final status with any exception.
 */
package com.elvifen.library.downloadmanager;

public interface IDpsDownloadTaskResponse {

    public void onTaskStarted(DpsDownloadTask task);

    public void onTaskProgress(DpsDownloadTask task, long current, long maximum);

    public void onTaskDone(DpsDownloadTask task, DpsDownloadTaskStatus status, Throwable exception);
}
