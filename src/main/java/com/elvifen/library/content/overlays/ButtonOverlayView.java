/*
 * Shows an overlay as an image button with separate normal and pressed images. It loads both
 * bitmaps asynchronously when its lifecycle delegate reports the overlay near or in view, and
 * releases them when the overlay moves far, outside or exits far. Once every configured asset has
 * a bitmap, it builds a state list drawable on the UI thread and reports full readiness. Touches
 * arrive through a gesture listener that turns an unhandled touch-up into a CLICK event on the
 * event signal. The pressed state also serves as the "selected" state: match bindings set it, and
 * it is saved to and restored from an overlay data store.
 */
package com.elvifen.library.content.overlays;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.elvifen.library.analytics.OverlayTracker;
import com.elvifen.library.articlemodel.ButtonOverlay;
import com.elvifen.library.articlemodel.IOverlayBinding;
import com.elvifen.library.articlemodel.MatchOverlayBinding;
import com.elvifen.library.articlemodel.OnEventOverlayBinding;
import com.elvifen.library.articlemodel.OverlayAction;
import com.elvifen.library.articlemodel.StartOverlayAction;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.collectionview.DynamicContentContext;
import com.elvifen.library.collectionview.controller.WindowLocation;
import com.elvifen.library.collectionview.gesture.HasOnDoubleTapListener;
import com.elvifen.library.collectionview.gesture.HasOnGestureListener;
import com.elvifen.library.collectionview.gesture.OnGestureListener;
import com.elvifen.library.content.AbstractRenderer;
import com.elvifen.library.content.IContent;
import com.elvifen.library.content.RendererFactory;
import com.elvifen.library.content.delegates.ContentLifecycleDelegate;
import com.elvifen.library.content.delegates.IContentLifecycle;
import com.elvifen.library.content.overlays.binding.IBindableOverlayView;
import com.elvifen.library.content.overlays.binding.IOverlayActionTarget;
import com.elvifen.library.content.overlays.binding.OverlayBindingActionService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.image.RefCountedBitmap;
import com.elvifen.library.model.Article;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.BitmapUtils;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;

public class ButtonOverlayView extends ImageButton
    implements ScaleGestureDetector.OnScaleGestureListener, HasOnDoubleTapListener, HasOnGestureListener,
                   IContent, IBindableOverlayView, IOverlayActionTarget
{
    //
    // Private Members
    //
    private final OverlayBindingActionService _bindingService;
    private final RendererFactory             _rendererFactory;
    private final SignalFactory               _signalFactory;
    private final ThreadUtils                 _threadUtils;
    /**
     * Created once in the constructor and handed out by getPropertyChangeSignal.
     */
    private SignalFactory.SignalImpl<PropertyChange>        _propertyChangeSignal;
    /**
     * Carries CLICK events from dispatchEvent, both for real taps and for a StartOverlayAction run
     * through executeAction.
     */
    private SignalFactory.SignalImpl<Event>                 _eventSignal;

    /**
     * Reset to false by each onDown. Long press, scroll, double tap, scale begin or an already
     * dispatched click set it to true; onUp dispatches a CLICK only while it is still false, so
     * one touch sequence yields at most one click.
     */
    private       boolean _gestureHandled;
    private final DynamicContentContext _contentContext;
    private final ButtonOverlay           _overlay;
    /**
     * True when any binding is a MatchOverlayBinding; taps then leave the pressed state set
     * instead of clearing it, so handleMatch decides whether the button shows as selected.
     */
    private final boolean                 _hasMatchBinding;

    private ContentLifecycleDelegate _lifecycleDelegate;
    private OnGestureListener.SimpleOnGestureListener  _gestureListener     = null;
    /**
     * Pressed state captured at onDown, so a touch that turns into a scroll, double tap or pinch
     * can put back what was shown before.
     */
    private boolean                  _isPressedBeforeOnDown = false;

    /**
     * Null when the overlay has no normal asset; loadAssets then skips it and allBitmapsAreLoaded
     * treats the up state as satisfied.
     */
    private AbstractRenderer             _upStateRenderer = null;
    /**
     * Non-null from the start of a render until unloadAssets, so loadAssets never starts a second
     * render for the same state.
     */
    private ListenableFuture<RefCountedBitmap> _upStateFuture = null;
    /**
     * Holds a counted reference that unloadAssets releases and clears.
     */
    private RefCountedBitmap             _upStateBitmap   = null;

    /**
     * Same roles as the up-state trio, for the image shown while pressed.
     */
    private AbstractRenderer _downStateRenderer = null;
    private ListenableFuture<RefCountedBitmap> _downStateFuture = null;
    private RefCountedBitmap _downStateBitmap   = null;

    private OverlayTracker  _tracker = null;
    /**
     * Sum of both assets' estimated bitmap sizes, fixed at construction and reported only for the
     * IN_VIEW state.
     */
    private final int     _memoryEstimate;

    /**
     * Mirrors the last value given to setPressed, so onWindowFocusChanged can reapply it.
     */
    private boolean _pressed;

    //
    // MARK: - Constructor
    //
    ButtonOverlayView(CollectionContext context,
                      DynamicContentContext contentContext,
                      ButtonOverlay overlay,
                      IOverlayDataStore store,
                      RendererFactory rendererFactory,
                      SignalFactory signalFactory,
                      ThreadUtils threadUtils,
                      BitmapUtils bitmapUtils)
    {
        // The activity is the view context; its resources are later used to wrap the bitmaps in
        // BitmapDrawables.
        super(context.getActivity());
        
        _bindingService = context.getOverlayBindingActionService();
        _rendererFactory = rendererFactory;
        _signalFactory = signalFactory;
        _threadUtils = threadUtils;
        _propertyChangeSignal = _signalFactory.createSignal();
        _eventSignal = _signalFactory.createSignal();
        
        _contentContext = contentContext;
        _overlay        = overlay;
        // The dynamic content is cast to Article, so any other content type here throws
        // ClassCastException.
        _tracker        = new OverlayTracker(overlay, (Article) contentContext.getDynamicContent(), context.getCollectionElement());

        if (overlay.contentDescriptionForAutomation != null) {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }

        // A null bindings list leaves this false; the scan stops at the first match binding.
        boolean hasMatchBinding = false;
        if(_overlay.bindings != null) {
            for(IOverlayBinding binding : _overlay.bindings) {
                if (binding instanceof MatchOverlayBinding) {
                    hasMatchBinding = true;
                    break;
                }
            }
        }
        _hasMatchBinding = hasMatchBinding;

        // A transparent background, a FIT_XY image stretch and zero padding make the state image
        // fill the view bounds exactly.
        setBackgroundColor(Color.TRANSPARENT);
        setScaleType(ScaleType.FIT_XY);
        setPadding(0, 0, 0, 0);
        initializeGestureDetector();
        
        // Set up the renderers
        if(_overlay.normalAsset != null) {
            // Renderers exist only for assets the overlay defines; nothing is rendered yet.
            _upStateRenderer = _rendererFactory.rendererForAsset(_overlay.normalAsset);
        }
        if(_overlay.downAsset != null) {
            _downStateRenderer = _rendererFactory.rendererForAsset(_overlay.downAsset);
        }

        restoreFromDataStore(store); // Do this BEFORE lifecycleDelegate is set up

        // Create lifecycle delegate
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService, signalFactory)
        {
            // Entering near or in view starts loading after the base handling runs; leaving range
            // unloads before the base handling runs.
            @Override
            public void onNear(int priorLifecycleState, WindowLocation windowLocation) {
                super.onNear(priorLifecycleState, windowLocation);
                loadAssets();
            }

            @Override
            public void onInView() {
                super.onInView();
                loadAssets();
            }

            @Override
            public void onFar(int priorLifecycleState, WindowLocation windowLocation) {
                unloadAssets();
                super.onFar(priorLifecycleState, windowLocation);
            }

            @Override
            public void onOutside() {
                unloadAssets();
                super.onOutside();
            }

            @Override
            public void onExitFar() {
                // On exit far the bitmaps are released first, then the current pressed state is
                // written to the store captured from the constructor, so a later view for the same
                // overlay can restore it.
                unloadAssets();
                storeIntoDataStore(store);
                super.onExitFar();
            }
        };
        
        restoreFromDataStore(store); // Restore again now that the lifecycle delegate exists
        
        // Compute an estimate of this component's memory footprint (used during load)
        int upStateEstimate = (_overlay.normalAsset == null)  ? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(_overlay.normalAsset.size.width, _overlay.normalAsset.size.height);
        int downStateEstimate = (_overlay.downAsset == null) ? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(_overlay.downAsset.size.width, _overlay.downAsset.size.height);
        // For example, a normal asset estimated at 40000 bytes and no down asset give 40000.
        _memoryEstimate = upStateEstimate + downStateEstimate;
    }

    private void initializeGestureDetector()
    {
        // One listener object serves as both the gesture listener and the double-tap listener.
        _gestureListener = new OnGestureListener.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent ev) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDown");
                // Remembers whether the button was already pressed, for example selected by a
                // match binding, before this touch showed it pressed.
                _isPressedBeforeOnDown = isPressed();
                _gestureHandled = false;
                setPressed(true);
                return true; // Prevent scroll view from scrolling
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // A long press suppresses the click that onUp would otherwise dispatch.
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button long press");
                _gestureHandled = true; // Do nothing, but note that we're handled
            }

            @Override
            public boolean onUp(MotionEvent ev) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onUp");
                // Without a match binding, releasing the finger clears the pressed image; with
                // one, the pressed state stays until handleMatch or a restore changes it.
                if(!_hasMatchBinding) {
                    setPressed(false);
                }
                if(!_gestureHandled) {
                    dispatchEvent(OnEventOverlayBinding.Type.CLICK);
                    _gestureHandled = true;
                }
                // Returns false even when it dispatched a click.
                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent ev) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onSingleTapUp");
                // Mirrors onUp's release handling but dispatches nothing; the click comes from
                // onUp.
                if(!_hasMatchBinding) {
                    setPressed(false);
                }
                return true;
            }

            @Override
            public void onCancel() {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Cancel?!?");
            }

            @Override
            public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D scroll) {
                // A drag restores the pre-touch pressed state and suppresses the click; it returns
                // null without describing any scroll.
                setPressed(_isPressedBeforeOnDown);
                _gestureHandled = true;
                return null;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDoubleTap");
                // A double tap also restores the earlier pressed state and cancels the pending
                // click.
                setPressed(_isPressedBeforeOnDown);
                _gestureHandled = true; // Do nothing, but note that we're handled
                return true;
            }

        };
    }

    @Override
    public OnGestureListener getOnGestureListener()
    {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
    {
        return _gestureListener;
    }

    //
    // MARK: - OnScaleGestureListener Methods
    //
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        // A pinch starting on the button restores the earlier pressed state and suppresses the
        // click, returning false so the scale is not taken as handled here.
        setPressed(_isPressedBeforeOnDown);
        _gestureHandled = true;
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        return false; // False indicated we didn't handle the event...
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {
        // No-op
    }
    
    //
    // Load the assets associated with this button overlay
    //
    private void loadAssets() {
        // First check if our bitmaps are already loaded (we may have been committed but not displayed on screen)
        if(allBitmapsAreLoaded()) {
            // Both bitmaps already present: readiness is reported again without rendering or
            // rebuilding the drawable.
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        } else {
            // Load up state
            if(_upStateRenderer != null) {
                // Load priority is refreshed on every call, but a new render starts only when no
                // future exists, so repeated onNear and onInView calls don't duplicate work.
                _upStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
                if(_upStateFuture == null) _upStateFuture = startRendering(_upStateRenderer);
            }
            
            // Load down state
            if(_downStateRenderer != null) {
                _downStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
                if(_downStateFuture == null) _downStateFuture = startRendering(_downStateRenderer);
            }
        }
    }

    //
    // Start rendering
    //
    private ListenableFuture<RefCountedBitmap> startRendering(final AbstractRenderer renderer) {
        // The callback decides whether the result is kept or released, and builds the drawable
        // once the last needed bitmap arrives.
        return renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
            @Override
            public void onSuccess(RefCountedBitmap result) {
                // The result may arrive after the overlay left range; states whose ordinal
                // precedes NEAR count as out of range, and the bitmap's reference is released
                // rather than stored.
                if (_lifecycleDelegate.getLifecycleState().ordinal() < IContentLifecycle.LifecycleState.NEAR.ordinal()) {
                    // Unused and unneeded - these assets no longer loaded.  Release used reference to these
                    if (result != null) {
                        result.release();
                    }
                } else {
                    if (result == null) {
                        // A null result is still stored, which leaves allBitmapsAreLoaded false
                        // for that asset, so the drawable is not built.
                        DpsLog.w(DpsLogCategory.HYPERLINKS, "Failed to load button state! Resulting bitmap was null.");
                    }
                    // Renderer identity picks the field; both renderers share this callback code.
                    if (renderer == _downStateRenderer) {
                        _downStateBitmap = result;
                    } else if (renderer == _upStateRenderer) {
                        _upStateBitmap = result;
                    }
                    
                    // If all bitmaps are available, load them
                    if(allBitmapsAreLoaded()) {
                        // Building and setting the drawable touches the view, so it is posted to
                        // the UI thread.
                        _threadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateDrawable();
                            }
                        });
                    }
                }
            }
            
            @Override
            public void onFailure(Throwable throwable) {
                // Failure can occur either because the future was canceled (in which case we're ok)
                // or because of an error 
                if(!(throwable instanceof CancellationException)) {
                    DpsLog.w(DpsLogCategory.HYPERLINKS, throwable, "Failed to load button state!");
                }
            }
        });
    }
    
    //
    // Determines whether or not all possible bitmaps have been loaded
    //
    private boolean allBitmapsAreLoaded() {
        // An asset the overlay does not define counts as loaded. For example, with a normal asset
        // and no down asset, this turns true as soon as _upStateBitmap is set.
        return (_overlay.downAsset == null || _downStateBitmap != null) && (_overlay.normalAsset == null || _upStateBitmap != null);
    }

    //
    // Build and set the button drawable (because all bitmaps are done loading)
    //
    private void updateDrawable() {
        // The pressed entry is added before the empty-state entry because a StateListDrawable uses
        // the first entry that matches; an empty state set matches every state, so placed first it
        // would hide the pressed image.
        StateListDrawable drawable = new StateListDrawable();
        if(_downStateBitmap != null) {
            drawable.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(getContext().getResources(), _downStateBitmap.getBitmap()));
        }
        if(_upStateBitmap != null) {
            drawable.addState(new int[0], new BitmapDrawable(getContext().getResources(), _upStateBitmap.getBitmap()));
        }

        // Reports full readiness only after the drawable is in place.
        setImageDrawable(drawable);
        
        // Done rendering
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ImageButton's built-in press and click handling is bypassed; presses are driven by the
        // gesture listener, scale callbacks, bindings and the data store.
        return false; // False indicated we didn't handle the event...
    }

    // Unload assets (bitmaps + futures)
    private void unloadAssets() {
        // Clear drawable (to release reference to the bitmaps before releasing them)
        setImageDrawable(null);
        
        // For each state, the pending future and renderer are cancelled, the bitmap reference is
        // released, and the fields are nulled so the next loadAssets starts fresh.
        if(_downStateFuture != null) {
            _downStateFuture.cancel(true);
            _downStateFuture = null;
        }
        if (_downStateRenderer != null) {
            _downStateRenderer.cancel();
        }
        if(_downStateBitmap != null) {
            _downStateBitmap.release();
            _downStateBitmap = null;
        }

        if(_upStateFuture != null) {
            _upStateFuture.cancel(true);
            _upStateFuture = null;
        }
        if (_upStateRenderer != null) {
            _upStateRenderer.cancel();
        }
        if(_upStateBitmap != null) {
            _upStateBitmap.release();
            _upStateBitmap = null;
        }

        // Readiness drops to NONE after both states are cleared.
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
    }
    
    //
    // MARK: - IContent Methods
    //
    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // We do NOT support changing layer type
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState atState) {
        switch(atState) {
            // Bitmaps are counted only while in view; every other state reports zero.
            case IN_VIEW:   return _memoryEstimate;
            default:        return 0;
        }
    }


    //
    // MARK: - IOverlayView Methods
    //
    @Override
    public ButtonOverlay getData()
    {
        return _overlay;
    }
    
    @Override
    public DynamicContentContext getContentContext() {
        return _contentContext;
    }

    private void storeIntoDataStore(IOverlayDataStore store) {
        // The pressed state is saved as a Boolean keyed by this overlay's data.
        store.storeDataForOverlay(getData(), isPressed());
    }

    // Restore state from data store (e.g. whether or not the overlay is "selected" in the "pressed" state) and update the state accordingly
    private void restoreFromDataStore(IOverlayDataStore store) {
        Object overlayData = store.retrieveDataForOverlay(getData());
        // Only a Boolean is applied; a null or any other stored type leaves the pressed state
        // unchanged.
        if(overlayData instanceof Boolean) {
            setPressed(((Boolean) overlayData).booleanValue());
        }
    }


    //
    // MARK: - IBindableOverlayView Methods
    //
    @Override
    public void handleMatch(MatchOverlayBinding match, boolean matched) {
        // Only the "selected" attribute maps to the pressed state; any other attribute is ignored.
        if(match.attributeToSet.equals("selected")) {
            postSetPressed(matched);
        }
    }

    @Override
    public Signal<IBindableOverlayView.PropertyChange> getPropertyChangeSignal()
    {
        return _propertyChangeSignal;
    }

    @Override
    public Signal<IBindableOverlayView.Event> getEventSignal()
    {
        return _eventSignal;
    }

    // Re-usable helper method to dispatch an event locally
    private void dispatchEvent(OnEventOverlayBinding.Type eventType)
    {
        // The event names its type and this view as its source.
        Event event = new Event();
        event.type = eventType;
        event.view = this;
        _eventSignal.dispatch(event);
    }


    //
    // MARK: - IOverlayActionTarget Methods
    //
    @Override
    public void registerChildrenForBinding(OverlayBindingActionService service) {
        // No children here
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService service) {
        // No children here
    }

    @Override
    public void executeAction(final OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type triggeringEvent) {
        // A StartOverlayAction acts like a tap, with the CLICK dispatched on the UI thread. Every
        // other action is logged as unhandled; the delegate is told done in both branches, so the
        // action service is never left waiting.
        if(action instanceof  StartOverlayAction) {
            DpsLog.d(DpsLogCategory.OVERLAYS, "Button is handling action %s: \"%s\"", action.getClass().getSimpleName(), _overlay.id);
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dispatchEvent(OnEventOverlayBinding.Type.CLICK);
                }
            });
            delegate.done();
        } else {
            // We don't handle this action
            DpsLog.w(DpsLogCategory.OVERLAYS, "Unhandled action %s", action);
            delegate.done();
        }
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // In order to have our selector drawable work, we keep the same pressed
        // state across window focus changes by storing it and resetting it here
        boolean isPressed = _pressed; 
        super.onWindowFocusChanged(hasWindowFocus);
        setPressed(isPressed);
    }
    
    @Override
    public void setPressed(boolean pressed) {
        // Every pressed change goes through here, including ones the superclass makes by calling
        // setPressed, so _pressed always matches the last value set.
        super.setPressed(pressed);
        _pressed = pressed;
    }
    
    private void postSetPressed(final boolean pressed) {
        // Applies the change at once on the main thread; from other threads it posts it, so
        // bindings may call handleMatch from any thread.
        if(_threadUtils.isMainThread()) {
            setPressed(pressed);
        } else {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setPressed(pressed);
                }
            });
        }
    }
}
