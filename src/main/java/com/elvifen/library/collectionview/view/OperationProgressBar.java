/*
 * A progress bar that mirrors one Operation's progress. setOperation moves the two signal handlers
 * from the old operation to the new one. Either signal raises _needsProgressUpdate and, only when
 * the flag was clear, posts a single runnable to the UI thread through ThreadUtils. The runnable
 * clears the flag and then reads the current progress, so a burst of signals collapses into one
 * redraw with the latest value. The bar hides when there is no operation, when the operation is
 * done, or when progress reaches 100 percent.
 */
package com.elvifen.library.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.elvifen.library.MainApplication;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationProgress;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class OperationProgressBar extends ProgressBar
{
    @Inject
    ThreadUtils          _threadUtils;

    private       Operation<OperationProgress>     _operation;

    private       AtomicBoolean             _needsProgressUpdate = new AtomicBoolean(false);
    private final Runnable                  _updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // Clearing the flag before reading progress means a signal that arrives during this
            // run posts a fresh run instead of being lost.
            if(!_needsProgressUpdate.getAndSet(false)) return;

            // Read once into a local so a concurrent setOperation cannot swap the operation
            // between the null check and the later reads.
            Operation<OperationProgress> operation = _operation;

            if(operation == null || operation.isDone()) {
                setVisibility(View.INVISIBLE);
                return;
            }

            OperationProgress progress = operation.getProgress();
            // The percent is treated as a fraction of 1: 0.426 scales to 42.6 and rounds to 42,
            // while null progress counts as 0.
            int progressValue = progress == null ? 0 : (int) Math.round(progress.getProgressPercent() * 100.0);

            // A value of 0 shows the indeterminate animation, for example before the first
            // progress report arrives.
            setIndeterminate(progressValue == 0);
            setVisibility(progressValue >= 100 ? View.INVISIBLE : View.VISIBLE);
            setProgress(progressValue);
        }
    };
    private final Signal.Handler<Operation<OperationProgress>>    _progressChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(Operation<OperationProgress> operation) {
            if(!_needsProgressUpdate.getAndSet(true)) {
                _threadUtils.postOnUiThread(_updateProgressRunnable, 0L, false);
            }
        }
    };
    private final Signal.Handler<Operation<OperationProgress>>    _stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(Operation<OperationProgress> operation) {
            // State changes matter only once the operation finishes, so the runnable can hide the
            // bar.
            if(operation.isDone() && !_needsProgressUpdate.getAndSet(true)) {
                _threadUtils.postOnUiThread(_updateProgressRunnable, 0L, false);
            }
        }
    };

    public OperationProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Set the operation whose progress is shown.
     * @param operation The operation to track, or null.
     */
    public synchronized void setOperation(Operation<OperationProgress> operation) {
        if (_operation != null) {
            _operation.getProgressSignal().remove(_progressChangeHandler);
            _operation.getStateChangeSignal().remove(_stateChangeHandler);
        }

        _operation = operation;

        if (_operation != null) {
            _operation.getProgressSignal().add(_progressChangeHandler);
            _operation.getStateChangeSignal().add(_stateChangeHandler);
        }

        // This runs even when operation is null; it raises the flag and lets the runnable hide the
        // bar.
        _progressChangeHandler.onDispatch(_operation); // push an update to refresh the bar
    }
}
