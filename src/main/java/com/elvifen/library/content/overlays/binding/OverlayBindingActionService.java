package com.elvifen.library.content.overlays.binding;

import android.view.View;

import com.elvifen.library.MainApplication;
import com.elvifen.library.articlemodel.BaseOverlayAction;
import com.elvifen.library.articlemodel.BindableOverlay;
import com.elvifen.library.articlemodel.IOverlayBinding;
import com.elvifen.library.articlemodel.MatchOverlayBinding;
import com.elvifen.library.articlemodel.OnEventOverlayBinding;
import com.elvifen.library.articlemodel.Overlay;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.collectionview.CollectionFragment;
import com.elvifen.library.collectionview.controller.CollectionScrollPositionManager;
import com.elvifen.library.content.overlays.IOverlayView;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.CollectionScrollPosition;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.Signal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import javax.inject.Inject;

/**
 * Responsible for developing the mapping between overlay bindings and user gestures, then exposing
 * the end result as callbacks that may be executed based on user events.
 *
 * This implementation is not thread-safe, but it should not be necessary to use it in a
 * thread-safe manner.
 */
public class OverlayBindingActionService {
    /**
     * Overlays that have been registered with the service.
     */
    private Map<OverlayHashKey, IOverlayView> _overlays;

    /**
     * Hookups between two overlays that have not yet been fully registered.
     */
    private Map<OverlayHashKey, Set<IOverlayView>> _pendingHookups;

    /**
     * Maps an overlay to the event handlers it wants. This allows us to unregister them later.
     */
    private Map<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.Event>>> _eventHandlers;

    /**
     * Maps an overlay to the change handlers it wants. This allows us to unregister them later.
     */
    private Map<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.PropertyChange>>> _changeHandlers;

    /**
     * Responsible for executing the tasks corresponding to the behavior we create.
     */
    private final OverlayActionTaskScheduler _taskScheduler;

    /**
     * Keep track of whether or not our fragment is in the foreground.
     */
    private boolean _isFragmentInForeground = true;

    /**
     * Keep track of our fragment.
     */
    private final CollectionFragment _fragment;

    /**
     * Hold onto the context for our fragment.
     */
    private CollectionContext _context = null;

    @Inject
    BindingsFactory _bindingsFactory;

    /**
     * Constructs the service, registering with the provided fragment.
     */
    public OverlayBindingActionService(Executor executor,
                                       CollectionFragment fragment) {

        MainApplication.getApplication().getApplicationGraph().inject(this);

        _overlays = new HashMap<OverlayHashKey, IOverlayView>();
        _pendingHookups = new HashMap<OverlayHashKey, Set<IOverlayView>>();
        _eventHandlers = new HashMap<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.Event>>>();
        _changeHandlers = new HashMap<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.PropertyChange>>>();

        _taskScheduler = _bindingsFactory.getOverlayActionTaskScheduler(executor, 10);

        _fragment = fragment;
        _fragment.getStoppedSignal().add(_fragmentStoppedHandler);
        _fragment.getDestroyedSignal().add(_fragmentDestroyedHandler);
        _fragment.getStartedSignal().add(_fragmentStartedHandler);
    }


    /**
     * Called after the CollectionFragment is fully constructed and has a valid Context.
     * @param context
     */
    public void postConstruct(CollectionContext context) {
        // This may be called only once, and only with a non-null context; otherwise it throws.
        if(context == null || _context != null) {
            throw new IllegalStateException();
        }
        _context = context;

        _context.getScrollPositionManager().getPositionChangedSignal()
                .add(_collectionScrollPositionChangeHandler);
    }


    /**
     * Registers the overlay in this context. This will call hookupListeners and set up any bindings
     * needed on the specified overlay. Use unregisterOverlay to remove bindings for the overlay
     * when it is done being used.
     * @param view
     * @param data
     */
    public void registerOverlay(Article article, Overlay data, View view) {
        if(!(view instanceof IOverlayView)) {
            DpsLog.w(DpsLogCategory.OVERLAYS, "Ignoring register for overlay since not an IOverlayView?!?");
            return;
        }

        OverlayHashKey key = new OverlayHashKey(article, data);
        // A second registration of the same overlay id in the same article is ignored.
        if(_overlays.containsKey(key)) {
            DpsLog.d(DpsLogCategory.OVERLAYS, "Ignoring register to overlay %s since already there?", data.id);
            return; //nothing to do here
        }

        IOverlayView ov = (IOverlayView)view;
        DpsLog.d(DpsLogCategory.OVERLAYS, "Registering overlay %s with binding service...", data.id);

        //add this particular view to the map
        _overlays.put(key, (IOverlayView)view);

        //set up any listeners for this view
        hookupListeners(article, ov, null);

        // The parent is already in _overlays, so children registering now can resolve bindings
        // that target it.
        if(ov instanceof IBindableOverlayView) {
            IBindableOverlayView bindableView = (IBindableOverlayView)ov;
            //recursively descend to set up any listeners that overlays registered as children
            //of overlays registered here might need
            bindableView.registerChildrenForBinding(this);
        }
    }


    /**
     * Unregisters the overlay in this context. This will remove the bindings we created between this
     * overlay and others, and also from this overlay to any children it had registered.
     * @param data
     */
    public void unregisterOverlay(Article article, Overlay data) {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Unregistering overlay %s", data.id);

        OverlayHashKey key = new OverlayHashKey(article, data);

        IOverlayView ov = _overlays.remove(key);
        // If the overlay was never registered, ov is null and nothing is removed.
        removeListeners(ov);

        // removeListeners clears every handler on this view's signals, including ones added for
        // other overlays' bindings, not only those recorded under this key.
        List<Signal.Handler<IBindableOverlayView.Event>> ownEventHandlers = _eventHandlers.remove(key);
        List<Signal.Handler<IBindableOverlayView.PropertyChange>> ownChangeHandlers = _changeHandlers.remove(key);

        // Remove the handlers this overlay's bindings added to the signals of other overlays.
        for(IOverlayView other : _overlays.values()) {
            if(other instanceof IBindableOverlayView) {
                IBindableOverlayView otherView = (IBindableOverlayView)other;
                if(ownEventHandlers != null) {
                    for(Signal.Handler<IBindableOverlayView.Event> eh : ownEventHandlers) {
                        otherView.getEventSignal().remove(eh);
                    }
                }
                if(ownChangeHandlers != null) {
                    for(Signal.Handler<IBindableOverlayView.PropertyChange> ch : ownChangeHandlers) {
                        otherView.getPropertyChangeSignal().remove(ch);
                    }
                }
            }
        }

        if(ov != null && ov instanceof IBindableOverlayView) {
            IBindableOverlayView bindableView = (IBindableOverlayView)ov;
            bindableView.unregisterChildrenForBinding(this);
        }
    }


    /**
     * Removes all data in this context. Everything must be reregistered after a call to reset.
     */
    public void reset() {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Resetting binding service");

        // Queued tasks are cancelled before the views' listeners and maps are cleared.
        _taskScheduler.cancelAll();

        for(IOverlayView view : _overlays.values()) {
            removeListeners(view);
        }

        _overlays.clear();
        _pendingHookups.clear();
        _eventHandlers.clear();
        _changeHandlers.clear();
    }


    /**
     * Helper method to retrieve an overlay in this given context based on its ID. Will return null
     * if it cannot find an active overlay with the given ID in this context.
     * @param id
     * @return
     */
    public synchronized View getOverlayById(Article article, String id) {
        OverlayHashKey key = new OverlayHashKey(article, id);

        IOverlayView rv = _overlays.get(key);

        return (rv instanceof View) ? (View)rv : null;
    }


    /**
     * Cancels all tasks registered through this service for the given Overlay with id targetId whose
     * action is triggered by the given event type.
     * @param onEvent
     * @param targetId
     */
    public void cancelEventTasksForOverlay(Article article, OnEventOverlayBinding.Type onEvent, String targetId) {
        // This uses the same id format as scheduleAction, so it cancels the tasks that were
        // scheduled for this overlay.
        String id = makeId(article, targetId);
        _taskScheduler.cancelTasksByIdAndEventType(id, onEvent);
    }


    ///////////////////////////////////////////////////////////////////////////

    /**
     * Schedules the given action to take place whenever the requested event occurs on
     * sender in the specified context. This action will do nothing if the fragment is in the
     * background, and is cancellable from this context.
     * @param action
     * @param sender
     * @param article The article which contains the overlay.
     * @param overlay The overlay on which the action will be performed.
     * @param eventType The event under which the action occurred.
     */
    private void scheduleAction(BaseOverlayAction action,
                                IOverlayView sender,
                                Article article,
                                Overlay overlay,
                                OnEventOverlayBinding.Type eventType) {

        // This lock is shared with the fragment start and stop handlers, so the foreground check
        // and the scheduling happen together. A stop's cancelAll therefore can never be followed
        // by a task scheduled in the background.
        synchronized(_taskScheduler) {
            if(!_isFragmentInForeground) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Failed to schedule overlay binding action; fragment is in the background");
                return;
            }
            String targetId = overlay.id;
            // A null task schedules nothing and leaves existing tasks for this overlay running.
            Runnable task = OverlayActionTasks.createTaskForAction(_context, action, sender, targetId, eventType);
            if(task != null) {
                String id = makeId(article, targetId);

                // Cancel tasks already scheduled for this overlay before scheduling the new one
                _taskScheduler.cancelTasksById(id);
                _taskScheduler.schedule(task, id, eventType);
            }
        }
    }


    /**
     * Removes listeners on the overlay provided.
     * @param ov
     */
    private void removeListeners(IOverlayView ov) {
        if(ov instanceof IBindableOverlayView) {
            IBindableOverlayView bindableView = (IBindableOverlayView)ov;
            bindableView.getEventSignal().removeAll();
            bindableView.getPropertyChangeSignal().removeAll();
        }
    }


    /**
     * Keeps track of an event handler added for the specified overlay and article.
     */
    private void registerEventHandler(Article article, String targetId, Signal.Handler<IBindableOverlayView.Event> eh) {
        OverlayHashKey key = new OverlayHashKey(article, targetId);

        // Handlers are keyed by the id of the owner of the binding, not by the event target's id.
        List<Signal.Handler<IBindableOverlayView.Event>> handlers = _eventHandlers.get(key);
        if(handlers == null) {
            handlers = new ArrayList<Signal.Handler<IBindableOverlayView.Event>>();
            _eventHandlers.put(key, handlers);
        }

        handlers.add(eh);
    }

    /**
     * Required for unregistering. Will keep track of the handlers this service adds to the
     * property change signals of overlays.
     * @param target
     * @param ch
     */
    private void registerChangeHandler(Article article, Overlay target, Signal.Handler<IBindableOverlayView.PropertyChange> ch) {
        OverlayHashKey key = new OverlayHashKey(article, target);

        List<Signal.Handler<IBindableOverlayView.PropertyChange>> handlers = _changeHandlers.get(key);
        if(handlers == null) {
            handlers = new ArrayList<Signal.Handler<IBindableOverlayView.PropertyChange>>();
            _changeHandlers.put(key, handlers);
        }
        handlers.add(ch);
    }



    ///////////////////////////////////////////////////////////////////////////
    
    // Helper method for processBinding
    private void addPendingHookup(Article article, String id, IOverlayView view) {
        OverlayHashKey key = new OverlayHashKey(article, id);
    		
	    // This is a set, so a view waiting on the same id more than once is stored only once.
	    Set<IOverlayView> pendingList = _pendingHookups.get(key);
	    if(pendingList == null) {
	        pendingList = new HashSet<IOverlayView>();
	        _pendingHookups.put(key, pendingList);
	    }
		pendingList.add(view);    	
    }
    
    
    /**
     * Attempts to hook up all of the bindings in the given overlay. Will queue up "pending" hookups
     * for any bindings that do not have a target ref defined in the context.
     * @param overlayView
     * @param availId
     */
    private void hookupListeners(Article article, final IOverlayView overlayView, String availId) {
        //now make listeners for each applicable binding on the target overlay
        Overlay data = overlayView.getData();
        String overlayDataId = data.id;
        
        if(data instanceof BindableOverlay) {
            BindableOverlay bindData = (BindableOverlay)data;
            
            // based on type
            if(bindData.bindings != null) {
                for(final IOverlayBinding binding : bindData.bindings) {
                    processBinding(article, binding, overlayView, availId);
                }
            }
        }

        // Check to see if there is a pendingHookups for this overlay
        // If so, bind pending overlays to this overlay
        Set<IOverlayView> pendingHookups = _pendingHookups.remove(new OverlayHashKey(article, overlayDataId));

        if(pendingHookups != null) {
            for(IOverlayView view : pendingHookups) {
                // Passing this overlay's id as availId makes the waiting view process only
                // bindings that target this overlay. Its other bindings were already hooked up and
                // would be duplicated.
                hookupListeners(article, view, overlayDataId);
            }
        }
    }
    
    
    // Helper method for hookupListeners
    private void processBinding(final Article article, final IOverlayBinding binding, final IOverlayView overlayView, String availId) {   
        if(binding instanceof MatchOverlayBinding) {
            final MatchOverlayBinding matchBinding = (MatchOverlayBinding)binding;

            // During a pending hookup, only bindings aimed at the newly registered overlay are
            // processed.
            if(availId != null && !availId.equals(matchBinding.target)) {
                return; //don't do anything;
            }

            IOverlayView matchTarget;
            if(matchBinding.target != null) {
                matchTarget = _overlays.get(new OverlayHashKey(article, matchBinding.target));
            } else {
                // A null target means the owner watches itself, so a pending hookup is only made
                // for named targets.
                matchTarget = overlayView;
            }
            
            if(matchTarget != null) {
	            // If either view is not bindable, the binding is dropped and not queued as
	            // pending.
	            if(matchTarget instanceof IBindableOverlayView &&
	               overlayView instanceof IBindableOverlayView) {
			        
		            final IBindableOverlayView bov = (IBindableOverlayView)matchTarget;
		            final IBindableOverlayView hookupView = (IBindableOverlayView)overlayView;
		            
		            //Handler for property change events (attribute matching)
		            //The view calls this binding's handleMatch() whenever the matching attribute
		            //changes value on the target overlay.
		            Signal.Handler<IBindableOverlayView.PropertyChange> pch = new Signal.Handler<IBindableOverlayView.PropertyChange>() {
		                @Override
		                public void onDispatch(IBindableOverlayView.PropertyChange data) {
		                    // attributeToMatch must be non-null here.
		                    if(matchBinding.attributeToMatch.equals(data.name)) {
		                        if(matchBinding.valueToMatch != null) {
		                            // handleMatch is called on every change of the attribute, with
		                            // true on an equal value and false otherwise.
		                            hookupView.handleMatch(matchBinding,
		                                                   matchBinding.valueToMatch.equals(data.value));
		                        } else {
		                            DpsLog.e(DpsLogCategory.OVERLAYS, "Null match binding value to match");
		                        }
		                    }
		                }
		            };
	                Overlay matchTargetData = matchTarget.getData();
	                // The handler is recorded under the binding owner's key, so it can be removed
	                // from the target's signal when the owner is unregistered.
	                registerChangeHandler(article, hookupView.getData(), pch);
			        bov.getPropertyChangeSignal().add(pch);
	            }                
            } else {
                // The named target is not registered yet. The binding is retried from
                // hookupListeners when an overlay with that id registers.
                addPendingHookup(article, matchBinding.target, overlayView);
            }
        } else if(binding instanceof OnEventOverlayBinding) {
            OnEventOverlayBinding eventBinding = (OnEventOverlayBinding)binding;
            
            if(availId != null && !availId.equals(eventBinding.target)) {
                return; //not relevant
            }

            IOverlayView eventTarget;
            if(eventBinding.target != null) {
                eventTarget = _overlays.get(new OverlayHashKey(article, eventBinding.target));
            } else {
                eventTarget = overlayView;
            }
            
            if(eventTarget != null) {
        		addEventHandler(article, eventTarget, overlayView, eventBinding);
        	} else {
                addPendingHookup(article, eventBinding.target, overlayView);
            }
        }    	
    }
    
    
    private void addEventHandler(final Article article,
                                 IOverlayView eventTarget,
                                 final IOverlayView overlayView,
                                 final OnEventOverlayBinding eventBinding) {
        // A target that is not bindable has no event signal, so the binding is dropped.
        if(eventTarget instanceof IBindableOverlayView) {
	        final IBindableOverlayView bov = (IBindableOverlayView)eventTarget;
        	final IOverlayView bindingOwner = overlayView;
	        Signal.Handler<IBindableOverlayView.Event> eh = new Signal.Handler<IBindableOverlayView.Event>() {
	            @Override
	            public void onDispatch(IBindableOverlayView.Event data) {
                    // The owner's data is read when the event fires, not when the handler is
                    // created.
                    Overlay overlayDataObj = bindingOwner.getData();
                    // Every handler on a target sees every event, so each binding filters for its
                    // own type.
                    if(eventBinding.type == data.type) {
                        // The action runs on the binding owner, not on the overlay that fired the
                        // event, and it is scheduled under the owner's id.
                        scheduleAction(eventBinding.action, bindingOwner, article, overlayDataObj, data.type);
                    }
	            }
	        };
	        bov.getEventSignal().add(eh);
            registerEventHandler(article, bindingOwner.getData().id, eh);
        }        
    }
    
    
    /**
     * Constructs a unique identifier, using the given id and the article's id
     * @param id
     * @return
     */
    static String makeId(Article article, String id) {
        // For example, overlay "btn1" in article "a7" gives "btn1@a7", so equal overlay ids in
        // different articles stay distinct.
        return id + "@" + article.getId();
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    
    // Cancel all operations when our fragment is stopped
    private final Signal.Handler<Void> _fragmentStoppedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            // During a configuration change the fragment is recreated, so tasks, bindings and the
            // foreground flag are left as they are.
            if(!_fragment.getActivity().isChangingConfigurations()) {
                synchronized(_taskScheduler) {
                    _isFragmentInForeground = false;
                    _taskScheduler.cancelAll();
                }
            }
        }
    };

    // Reset this service when our fragment is destroyed
    private final Signal.Handler<Void> _fragmentDestroyedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            if(!_fragment.getActivity().isChangingConfigurations()) {
                // Apart from configuration changes, destruction clears every registration and
                // cancels tasks.
                reset();
            }
        }
    };

    // Toggle _isFragmentInForeground when our fragment starts.
    private final Signal.Handler<Void> _fragmentStartedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            if(!_fragment.getActivity().isChangingConfigurations()) {
                synchronized(_taskScheduler) {
		            _isFragmentInForeground = true;
                }
	        }
        }
    };

    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler =
        new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {

            @Override
            public void onDispatch(PropertyChange<CollectionScrollPositionManager> data) {
                if("scrollPosition".equals(data.getPropertyName())) {
                    CollectionScrollPosition oldPosition = (CollectionScrollPosition) data.getOldValue();
                    CollectionScrollPosition newPosition = (CollectionScrollPosition) data.getNewValue();
                    // A missing old or new position, such as the first position set, causes no
                    // reset.
                    if((oldPosition == null) || (newPosition == null)) {
                        return;
                    }
        
                    // If we navigate to a different story, reset the service
                    if(oldPosition.getFocusIndex() != newPosition.getFocusIndex()) {
                        reset();
                    }
                }
            }
    };
    
    
    
    ///////////////////////////////////////////////////////////////////////////
    
    /**
     * Bundle (article, overlay) so we can hash into a hash map
     */
    public static class OverlayHashKey {

        /**
         * Equality is equality of the makeId string, so both constructors give equal keys for an
         * overlay and its id.
         */
        private final String _key;
        
        public OverlayHashKey(Article article, Overlay overlay) {
            _key = makeId(article, overlay.id);
        }

        public OverlayHashKey(Article article, String overlayId) {
            _key = makeId(article, overlayId);
        }

        @Override
        public int hashCode() {
            return _key.hashCode();
        }

        @Override
        public boolean equals(Object other) {
            if(other instanceof OverlayHashKey) {
                OverlayHashKey otherKey = (OverlayHashKey)other;
                return _key.equals(otherKey._key);
            } else {
                return false;
            }
        }
        
        @Override
        public String toString() {
            return _key;
        }
    }

}
