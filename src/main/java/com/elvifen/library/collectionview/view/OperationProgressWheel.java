/*
 * A progress wheel that tracks one Operation and can be restyled as a ChromeView. setOperation
 * moves an OperationProgressHandler and a state-change handler from the old operation to the new
 * one. The handler subclass supplies the current operation, posts its update runnables to the UI
 * thread through ThreadUtils, and applies each value to the wheel. The first value after a new
 * operation jumps straight there through setImmediateProgress, while later values go through
 * setProgress. setCustomStyle maps a style descriptor's colors and opacity onto the wheel.
 */
package com.elvifen.library.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;

import com.elvifen.library.MainApplication;
import com.elvifen.library.chrome.ChromeStyleDescriptor;
import com.elvifen.library.chrome.ChromeView;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationProgress;
import com.elvifen.library.operation.OperationProgressHandler;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.utils.FontUtils;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class OperationProgressWheel extends ProgressWheel implements ChromeView {
    @Inject
    ThreadUtils          _threadUtils;

    private       Operation<OperationProgress>  _operation;

    /**
     * Raised by setOperation and cleared by the first setProgress call, so only one value per new
     * operation skips setProgress.
     */
    private       AtomicBoolean           _needsImmediateProgressUpdate = new AtomicBoolean(false);
    private final OperationProgressHandler       _progressChangeHandler      = new OperationProgressHandler() {

        @Override
        protected Operation<OperationProgress> getOperation() {
            return _operation;
        }

        @Override
        protected void setProgress(float progress) {
            // getAndSet makes check-and-clear a single step, so exactly one update consumes the
            // immediate flag even when updates race.
            if(_needsImmediateProgressUpdate.getAndSet(false))
                OperationProgressWheel.this.setImmediateProgress(progress);
            else
                OperationProgressWheel.this.setProgress(progress);
        }

        @Override
        protected void postRunnable(Runnable updateProgressRunnable) {
            _threadUtils.postOnUiThread(updateProgressRunnable, 0L, false);
        }

        @Override
        protected boolean isDeterminate() {
            return OperationProgressWheel.this.isDeterminate();
        }
    };
    private final Signal.Handler<Operation<OperationProgress>>    _stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(Operation<OperationProgress> operation) {
            // Finishing asks for one more update so the wheel shows the final state even without a
            // last progress signal.
            if(operation.isDone())
                _progressChangeHandler.setNeedsProgressUpdate();
        }
    };

    public OperationProgressWheel(Context context, AttributeSet attrs) {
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

            // Set before requesting the update so the handler's first setProgress sees it; passing
            // null only detaches the handlers and leaves the wheel showing its last value.
            _needsImmediateProgressUpdate.set(true);
            _progressChangeHandler.setNeedsProgressUpdate(); // push an immediate update for the new operation
        }
    }

    /* ChromeView interface */

    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        // A null descriptor or a null field leaves the matching current setting unchanged.
        if (ccsd != null) {
            if (ccsd.primaryColor != null)
                super.setBarColor(ccsd.primaryColor);
            if (ccsd.secondaryColor != null)
                super.setRimColor(ccsd.secondaryColor);
            if (ccsd.primaryOpacity != null)
                super.setAlpha(ccsd.primaryOpacity);
        }
    }
}
