package com.elvifen.library.content.overlays;

import com.elvifen.library.articlemodel.Overlay;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.collectionview.controller.WindowLocation;
import com.elvifen.library.content.LoadPriority;
import com.elvifen.library.content.delegates.ContentLifecycleDelegate;
import com.elvifen.library.content.delegates.IContentLifecycle;
import com.elvifen.library.content.overlays.binding.OverlayBindingActionService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Article;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;

import java.util.concurrent.Executor;

/**
 * This class handles any foreground processing required by an {@link IOverlayView}.  These include:
 *  - Auto Start:  The ability for the lifecycle delegate to begin any auto-start ability with a
 *                 configurable delay.
 *  - Event Bindings:  Registering and unregistering the overlays with the
 *                     {@link OverlayBindingActionService} is taken care of in here.
 *  - Fragment stop:  When the owning fragment stops (other than for a configuration change), any
 *                    pending auto start is canceled.
 */
public class OverlayLifecycleDelegate extends ContentLifecycleDelegate {

    //region Construction
    public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService,
                                    boolean shouldAutoStart, int autoStartDelay, CollectionContext context,
                                    Executor executor, SignalFactory signalFactory) {
        super(content, LoadPriority.ContentType.OVERLAY, signalFactory);

        _bindingService = bindingService;
        _autoStart = shouldAutoStart;
        _autoStartDelay = autoStartDelay;
        _executor = executor;
        _context = context;

        // Without a context no stopped-signal handler exists, so fragment stops never cancel
        // auto-start.
        if (_context != null) {
            _fragmentPausedHandler = new Signal.Handler<Void>() {
                @Override
                public void onDispatch(Void data) {
                    // A stop caused by a configuration change keeps the pending auto-start.
                    if (!_context.getActivity().isChangingConfigurations()) {
                        cancelAutoStart();
                    }
                }
            };

            // The handler is removed again in onExitFar. A delegate that never reaches onExitFar
            // stays attached to the fragment's stopped signal.
            _context.getFragment().getStoppedSignal().add(_fragmentPausedHandler);
        }
        else {
            _fragmentPausedHandler = null;
        }
    }

    public OverlayLifecycleDelegate(IOverlayView content, boolean shouldAutoStart, int autoStartDelay,
                                    CollectionContext context, Executor executor, SignalFactory signalFactory) {
        this(content, null, shouldAutoStart, autoStartDelay, context, executor, signalFactory);
    }

    public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService,
                                    SignalFactory signalFactory) {
        // Overlays built this way never auto-start. Having no context, they also never listen for
        // fragment stops.
        this(content, bindingService, false, 0, null, null, signalFactory);
    }
    //endregion Construction

    //region Abstract Methods
    /**
     * Subclasses of the OverlayLifecycleDelegate will implement this method to actually begin
     * the auto-start functionality for an overlay.
     */
    public void onAutoStart() {}
    //endregion Abstract Methods

    //region Interface Implementation
    @Override
    public void onInView() {
        registerWithBindingService();
        super.onInView();
        // Runs after the base call so canAutoStart sees the state that call leaves.
        autoStart();
    }

    /**
     * Should be called if an overlay is manually started (i.e. ui action).  If this is called
     * before the auto-start timer fires, the auto-start will be canceled.
     *
     * This should be called prior to calling any methods in a subclass that actually start
     * the overlays playing.
     */
    public void manuallyStart() {

        // Outside IN_VIEW this only logs, and any pending starter is left in place.
        if (_state != IContentLifecycle.LifecycleState.IN_VIEW) {
            DpsLog.e(DpsLogCategory.OVERLAYS,
                     "OverlayLifecycleDelegate.manuallyStart(%s) _state(%s) != LifecycleState.IN_VIEW",
                     _content.getClass().getSimpleName(), _state);
        }
        else {
            cancelAutoStart();
        }
    }

    @Override
    public void onNear(int subPriority, WindowLocation location) {
        // Registration happens on each of onInView, onNear and onFar, so the service can see the
        // same overlay registered several times.
        registerWithBindingService();
        super.onNear(subPriority, location);
        cancelAutoStart();
    }

    @Override
    public void onFar(int subPriority, WindowLocation location) {
        registerWithBindingService();
        super.onFar(subPriority, location);
        cancelAutoStart();
    }

    @Override
    public void onExitFar() {
        super.onExitFar();
        // Order matters here: stop any pending starter first, then unregister, then drop the
        // fragment handler.
        cancelAutoStart();
        unregisterWithBindingService();

        if (_context != null) {
            _context.getFragment().getStoppedSignal().remove(_fragmentPausedHandler);
        }
    }

    @Override
    public void onFocus() {
        super.onFocus();
        autoStart();
    }

    @Override
    public void onUnfocus() {
        super.onUnfocus();
        // Unlike cancelAutoStart, this always clears the starter. The next focus can therefore
        // auto-start again even after an earlier start ran.
        resetAutoStart();
    }

    @Override
    public boolean removeVisibilityBlocker(Object blocker) {
        boolean setVisible = super.removeVisibilityBlocker(blocker);
        // Clearing the last blocker may make the overlay eligible, so auto-start is retried.
        autoStart();
        return setVisible;
    }
    //endregion Interface Implementation

    //region Local Processing

    /**
     * Checks if the delegate can be autostarted.
     *
     * @return True if the delegate can be autostarted.
     */
    protected boolean canAutoStart(){
        return (_state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused && _visibilityBlockers.isEmpty());
    }

    //begins the auto start functionality for the ui
    private void autoStart() {
        // A non-null starter blocks a second one. After a completed start it stays set until
        // resetAutoStart clears it.
        if (_autoStart && _starter == null && canAutoStart()) {
            if (_autoStartDelay <= 0) {
                _starter = new DelayedStarter(0);
                // With a zero or negative delay and no executor, onAutoStart runs synchronously on
                // the calling thread.
                if (_executor != null) {
                    _executor.execute(_starter);
                }
                else {
                    _starter.run();
                }
            }
            else {
                _starter = new DelayedStarter(_autoStartDelay);
                // A positive delay hands the starter to the executor, whose thread then blocks in
                // wait for the delay.
                _executor.execute(_starter);
            }
        }
    }

    protected void resetAutoStart(){
        if (_starter != null) {
            _starter.cancel();
            _starter = null;
        }
    }

    //called when the auto-start should be canceled
    private void cancelAutoStart() {
        // Only a starter that has not yet started is dropped. One that already ran stays set,
        // which keeps autoStart from firing again.
        if (_starter != null && _starter.cancel()) {
            _starter = null;
        }
    }

    //registers the overlay with the binding service
    private void registerWithBindingService() {
        if (_bindingService != null) {
            Article article = (Article) ((IOverlayView) _content).getContentContext().getDynamicContent();
            Overlay overlay = ((IOverlayView) _content).getData();

            _bindingService.registerOverlay(article, overlay, _content.getView());
        }
    }

    //unregisters the overlay from the binding service
    private void unregisterWithBindingService() {
        if (_bindingService != null) {
            Article article = (Article) ((IOverlayView) _content).getContentContext().getDynamicContent();
            Overlay overlay = ((IOverlayView) _content).getData();

            _bindingService.unregisterOverlay(article, overlay);
        }
    }
    //endregion Local Processing

    //region Inner Classes
    //does the actual foreground processing delayed by the given time
    private class DelayedStarter implements Runnable {

        public DelayedStarter(int delay) {
            _delay = delay;
        }

        @Override
        public synchronized void run() {
            if (_delay > 0) {
                try {
                    // wait releases the monitor, so cancel can enter and its notifyAll ends the
                    // delay early. An interrupt also ends the delay and falls through to the
                    // checks below.
                    wait(_delay);
                } catch (InterruptedException ex) {
                    //ignored
                }
            }

            // The auto-start conditions are checked again after the delay because any of them may
            // have changed while waiting.
            if (!_canceled && canAutoStart()) {
                _hasStarted = true;
                onAutoStart();
            }
        }

        /**
         * If this starter has yet to start, the starter will be canceled and the thread run method
         * will return immediately.
         *
         * @return True if the starter has not yet started the auto-start process.
         */
        public synchronized boolean cancel() {
            _canceled = true;
            notifyAll();

            // Returns false once onAutoStart has been reached, even though _canceled is now set.
            return !_hasStarted;
        }

        private int _delay;
        private boolean _canceled = false;
        private boolean _hasStarted = false;
    }
    //endregion Inner Classes

    //region Bindings
    private OverlayBindingActionService _bindingService;
    private boolean _autoStart;
    private int _autoStartDelay;
    private DelayedStarter _starter;
    //endregion Bindings

    //region Local Members
    private Executor _executor;
    private final CollectionContext _context;
    private final Signal.Handler<Void> _fragmentPausedHandler;

    //endregion Local Members
}
