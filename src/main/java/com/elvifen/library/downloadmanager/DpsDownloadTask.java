/*
 * Per-caller handle on a runnable that may be shared with other tasks. It tracks its own status
 * and forwards start, pause, resume and cancel to the runnable, passing itself so the runnable
 * knows which task called. Status changes and forwarding happen under _lock. The runnable's
 * callbacks read the status without it, passing start and progress on to the response only while
 * DOWNLOADING, and always passing done.
 */
package com.elvifen.library.downloadmanager;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;

import java.io.File;

public class DpsDownloadTask {
    private final DpsDownloadRunnable _taskRunnable;
    private final IDpsDownloadTaskResponse _response;
    private DpsDownloadTaskStatus _status;
    private final Object _lock = new Object();

    public DpsDownloadTask(DpsDownloadRunnable taskRunnable, IDpsDownloadTaskResponse response) {
        _status = DpsDownloadTaskStatus.UNKNOWN;
        _taskRunnable = taskRunnable;
        // Attaching in the constructor means the runnable knows about the task before any control
        // call; release undoes it.
        _taskRunnable.attachTask(this);
        _response = response;
    }

    public File getDownloadToFile() {
        return _taskRunnable.getDownloadToFile();
    }

    public DpsDownloadTaskStatus getStatus() {
        return _status;
    }

    /**
     * Unlike pause and resume there is no CANCELLED check, so start after cancel sets DOWNLOADING
     * again.
     */
    public void start() {
        synchronized (_lock) {
            _status = DpsDownloadTaskStatus.DOWNLOADING;
            _taskRunnable.start(this);
        }
    }

    public void pause() {
        synchronized (_lock) {
            if (DpsDownloadTaskStatus.CANCELLED == _status) {
                DpsLog.e(DpsLogCategory.DOWNLOAD, "DpsDownloadTask.pause failed(_status=%s)", _status.toString());
            }
            else {
                _status = DpsDownloadTaskStatus.PAUSED;
                _taskRunnable.pause(this);
            }
        }
    }

    public void resume() {
        synchronized (_lock) {
            if (DpsDownloadTaskStatus.CANCELLED == _status) {
                DpsLog.e(DpsLogCategory.DOWNLOAD, "DpsDownloadTask.resume failed(_status=%s)", _status.toString());
            }
            else {
                _status = DpsDownloadTaskStatus.DOWNLOADING;
                _taskRunnable.resume(this);
            }
        }
    }

    /**
     * A repeated cancel does nothing, so the runnable sees at most one cancel from each task.
     */
    public void cancel() {
        synchronized (_lock) {
            if (_status != DpsDownloadTaskStatus.CANCELLED) {
                _status = DpsDownloadTaskStatus.CANCELLED;
                _taskRunnable.cancel(this);
            }
        }
    }

    public void release() {
        _taskRunnable.detachTask(this);
    }

    void onTaskRunnableStarted() {
        // Only report the start while this task is downloading
        if (_status == DpsDownloadTaskStatus.DOWNLOADING) {
            _response.onTaskStarted(this);
        }
    }

    /**
     * A paused or cancelled task stays silent while the shared runnable keeps reporting.
     */
    void onTaskRunnableProgress(long curValue, long maxValue) {
        if (_status == DpsDownloadTaskStatus.DOWNLOADING) {
            _response.onTaskProgress(this, curValue, maxValue);
        }
    }

    /**
     * The status is overwritten unconditionally, so a FAILED report replaces CANCELLED.
     */
    void onTaskRunnableDone(DpsDownloadTaskStatus status, Throwable exception) {
        _status = status;
        _response.onTaskDone(this, _status, exception);
    }
}
