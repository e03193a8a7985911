/*
 * Keeps an action-bar pin icon in step with the PinManager's pin state for one collection, and
 * starts pinning on tap. setCollection subscribes to the collection's changed signal. refresh
 * reads the state, follows the active pin operation's progress and state signals through watch,
 * and redraws icon and ring. Both signal handlers post refresh to the UI thread. pin runs the
 * PinManager call on a background executor, guarded by _pinPending, and refreshes when it returns.
 * onDestroy drops both subscriptions.
 */
package com.elvifen.library.collectionview.pinning;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elvifen.library.MainApplication;
import com.elvifen.library.analytics.CollectionEvents;
import com.elvifen.library.chrome.ChromeStyleDescriptor;
import com.elvifen.library.collectionview.view.ProgressWheel;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.FilteredCollection;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.model.joins.UnversionedReference;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationProgress;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import java.util.List;

/**
 * The pin button of the action bar. It shows whether the collection is pinned (kept for reading
 * offline): the icon is faint when it is not, full when it is, and a ring shows the download while
 * pinning runs. A tap pins a collection that is not pinned; otherwise it opens the pin dialog
 * (PinCollectionDialogFragment), which unpins, cancels or repins. Icon and ring take the primary
 * and secondary colors of the style given.
 */
public class PinView extends FrameLayout {

    /**
     * Icon alpha for every state except DOWNLOAD_COMPLETE, including active and paused downloads.
     */
    private static final float UNPINNED_ALPHA = 0.5f;

    private PinManager _pinManager;
    private ThreadUtils _threadUtils;
    private CollectionEvents _collectionEvents;

    private ImageView _icon;
    private ProgressWheel _progressWheel;

    private CollectionElement _collectionElement = null;
    private FilteredCollection _collection = null;
    /**
     * The operation whose signals this view listens to. It is non-null only while the last refresh
     * saw DOWNLOAD_ACTIVE.
     */
    private Operation<OperationProgress> _operation = null;
    /**
     * The state seen by the last refresh. A tap in NONE pins; any other state opens the dialog.
     */
    private PinProgressState _state = PinProgressState.NONE;
    /**
     * Set and cleared on the UI thread. It blocks a second pin while the first one's background
     * call runs.
     */
    private boolean _pinPending = false;

    public PinView(Context context) {
        super(context);
    }

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Must be called once, before setCollection. A null style keeps the default look. */
    public void postConstruct(PinManager pinManager, ThreadUtils threadUtils, CollectionEvents collectionEvents, ChromeStyleDescriptor ccsd) {
        _pinManager = pinManager;
        _threadUtils = threadUtils;
        _collectionEvents = collectionEvents;

        // Added before the icon so the icon draws on top. MATCH_PARENT gives the wheel the exact
        // size it measures to.
        _progressWheel = new ProgressWheel(getContext());
        _progressWheel.setVisibility(INVISIBLE);
        addView(_progressWheel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        _icon = new ImageView(getContext());
        _icon.setImageResource(android.R.drawable.ic_menu_save);
        addView(_icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        if (ccsd != null) {
            if (ccsd.primaryColor != null) {
                // SRC_IN recolors the icon's opaque pixels with the primary color.
                _icon.setColorFilter(ccsd.primaryColor, PorterDuff.Mode.SRC_IN);
                _progressWheel.setBarColor(ccsd.primaryColor);
            }
            if (ccsd.secondaryColor != null) {
                _progressWheel.setRimColor(ccsd.secondaryColor);
            }
        }

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, DOWNLOAD_PAUSED or DOWNLOAD_COMPLETE opens the dialog, but only
                // when the context is an Activity; otherwise the tap does nothing.
                if (_collection != null && _state == PinProgressState.NONE) {
                    pin(_collectionElement, _collection);
                } else if (_collection != null && getContext() instanceof Activity) {
                    PinCollectionDialogFragment.showDialog((Activity) getContext(), _collectionElement, _collection);
                }
            }
        });
    }

    /** Pins the latest version of the collection, off the main thread, as a user's save. */
    private void pin(final CollectionElement collectionElement, final FilteredCollection collection) {
        if (_pinPending) {
            // _state may still read NONE while a pin runs, so this flag is what stops a repeated
            // tap.
            return;
        }
        _pinPending = true;
        // Tracked on the UI thread before any background work starts.
        _collectionEvents.trackDownloadStart(collection);
        MainApplication.getApplication().getApplicationGraph().get(BackgroundExecutor.class).execute(new Runnable() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                // The cast goes through the raw type because Java will not cast directly between
                // differently parameterized generic types.
                _pinManager.checkForUpdateAndPinCollection(collectionElement,
                        (UnversionedReference<FilteredCollection>) (UnversionedReference) collectionElement.getUnversionedReference(), false);
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before refresh, so the state read afterwards is the one the pin
                        // left.
                        _pinPending = false;
                        refresh();
                    }
                });
            }
        });
    }

    /** Shows the pin state of this collection; null shows nothing. */
    public void setCollection(CollectionElement collectionElement, FilteredCollection collection) {
        if (_collection != null) {
            // The old collection is unsubscribed first, so its later changes no longer refresh
            // this view.
            _collection.getChangedSignal().remove(_collectionChangedHandler);
        }
        _collectionElement = collectionElement;
        _collection = collection;
        if (_collection != null) {
            _collection.getChangedSignal().add(_collectionChangedHandler);
        }
        // A collection that is not pinnable hides the view, but its state is still read.
        setVisibility(collection != null && collection.isPinnable() ? VISIBLE : GONE);
        refresh();
    }

    /** Re-reads the pin state from the PinManager; call on the UI thread. */
    public void refresh() {
        // Before postConstruct, or with no collection, there is nothing to read.
        if (_collection == null || _pinManager == null) {
            return;
        }
        PinProgressState state = _pinManager.getProgressState(_collection);
        // Any state other than active passes null, which detaches a previously watched operation.
        watch(state == PinProgressState.DOWNLOAD_ACTIVE ? _pinManager.getPinOperation(_collection) : null);

        // a download that finishes while shown counts as pinned by the user
        if (state == PinProgressState.DOWNLOAD_COMPLETE && _state == PinProgressState.DOWNLOAD_ACTIVE) {
            // This fires once per completion: _state is updated just below, so a later COMPLETE
            // refresh sees COMPLETE and not ACTIVE.
            _collectionEvents.trackDownloadCompleteByPinning(_collection);
        }
        _state = state;

        _icon.setAlpha(state == PinProgressState.DOWNLOAD_COMPLETE ? 1f : UNPINNED_ALPHA);
        if (state == PinProgressState.DOWNLOAD_ACTIVE || state == PinProgressState.DOWNLOAD_PAUSED) {
            _progressWheel.setVisibility(VISIBLE);
            // Passed as it is. setProgress clamps it to 0..1 and animates the ring toward it.
            _progressWheel.setProgress((float) _pinManager.getDownloadPercent(_collection));
        } else {
            _progressWheel.setVisibility(INVISIBLE);
        }
    }

    /** Stops following the collection's download and pin state. */
    public void onDestroy() {
        // Removes the handler from the watched operation's signals.
        watch(null);
        if (_collection != null) {
            _collection.getChangedSignal().remove(_collectionChangedHandler);
        }
    }

    private void watch(Operation<OperationProgress> operation) {
        // The same operation is left alone, so repeated refreshes never add the handler twice.
        if (operation == _operation) {
            return;
        }
        if (_operation != null) {
            // One handler serves both signals, and both are removed together.
            _operation.getProgressSignal().remove(_operationHandler);
            _operation.getStateChangeSignal().remove(_operationHandler);
        }
        _operation = operation;
        if (_operation != null) {
            _operation.getProgressSignal().add(_operationHandler);
            _operation.getStateChangeSignal().add(_operationHandler);
        }
    }

    /** An unpin changes no download this view follows, only the collection's pin state. */
    private final Signal.Handler<List<PropertyChange<Collection>>> _collectionChangedHandler = new Signal.Handler<List<PropertyChange<Collection>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Collection>> changes) {
            // Only pinState entries matter. The first one found posts a single refresh and ends
            // the scan.
            for (PropertyChange<Collection> change : changes) {
                if ("pinState".equals(change.getPropertyName())) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                    return;
                }
            }
        }
    };

    /**
     * Any progress or state change of the watched operation reruns refresh, which may then switch
     * to another operation or to none.
     */
    private final Signal.Handler<Operation<OperationProgress>> _operationHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(Operation<OperationProgress> operation) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    };
}
