/*
 * One StateView per state is built up front and added as a full-size child. The lifecycle delegate
 * subclass forwards every call to each child, while this overlay's ready state follows the current
 * child only. changeState handles every switch in this file: the constructor, UI-thread actions
 * from the binding service, match bindings, flings and the slideshow task all end there. It stores
 * the id, moves the visibility blockers or starts a crossfade, and dispatches the property change.
 * At most one PlaySlideshowTask lives in _slideshow. A new slideshow, a state-changing action, a
 * fling, unfocus or exit far stops it, and stopping it reports its action's delegate done. The
 * crossfade animator is made, cancelled and cleared under _animationLock, which is also passed to
 * it.
 */
package com.elvifen.library.content.overlays;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elvifen.library.articlemodel.ChangeStateOverlayAction;
import com.elvifen.library.articlemodel.MatchOverlayBinding;
import com.elvifen.library.articlemodel.MultiStateOverlay;
import com.elvifen.library.articlemodel.NextStateOverlayAction;
import com.elvifen.library.articlemodel.OnEventOverlayBinding;
import com.elvifen.library.articlemodel.OverlayAction;
import com.elvifen.library.articlemodel.PauseOverlayAction;
import com.elvifen.library.articlemodel.PlaySlideshowOverlayAction;
import com.elvifen.library.articlemodel.ResetOverlayAction;
import com.elvifen.library.articlemodel.SetPropertyOverlayAction;
import com.elvifen.library.articlemodel.StartOverlayAction;
import com.elvifen.library.articlemodel.StopOverlayAction;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.collectionview.DynamicContentContext;
import com.elvifen.library.collectionview.controller.WindowLocation;
import com.elvifen.library.collectionview.gesture.HasOnGestureListener;
import com.elvifen.library.collectionview.gesture.OnGestureListener;
import com.elvifen.library.content.IContent;
import com.elvifen.library.content.IScalableContent;
import com.elvifen.library.content.delegates.ContentLifecycleDelegate;
import com.elvifen.library.content.delegates.IContentLifecycle;
import com.elvifen.library.content.overlays.binding.IBindableOverlayView;
import com.elvifen.library.content.overlays.binding.IOverlayActionTarget;
import com.elvifen.library.content.overlays.binding.OverlayBindingActionService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows one state of a MultiStateOverlay at a time. Every state has its StateView, stacked in
 * this view; the states that are not current are hidden behind a visibility blocker keyed on this
 * view, which a state change (crossfaded by a SlideshowAnimator when it has a duration) moves from
 * the new state to the old one. The current state is kept in the overlay data store, dispatched as
 * the "state" property, and changed by actions (change state, next/previous state, slideshow,
 * pause/stop, reset), by match bindings that set "state", and by swipes.
 */
public class MultiStateOverlayView extends ViewGroup implements IBindableOverlayView, IOverlayActionTarget,
		IScalableContent, HasOnGestureListener {

	/** The name of the property that carries the current state id. */
	public static final String STATE_PROPERTY = "state";

	/**
	 * Makes the tasks that step a slideshow: each step waits the action's delay on the main
	 * thread's queue, then moves to the next (or previous) state. A slideshow stops after the
	 * action's loopCount passes (0: one pass; below 0: endless), at the end when stopAtEnd is set,
	 * or where a non-circular overlay cannot move on.
	 */
	public static class PlaySlideshowTaskFactory {
		/**
		 * Only builds the task; startSlideshow starts it.
		 */
		public PlaySlideshowTask createTask(MultiStateOverlayView view, PlaySlideshowOverlayAction action,
				ExecutionDelegate delegate) {
			return new PlaySlideshowTask(view, action, delegate);
		}
	}

	public static class PlaySlideshowTask implements Runnable {
		private final MultiStateOverlayView _view;
		private final PlaySlideshowOverlayAction _action;
		private final ExecutionDelegate _delegate;
		/**
		 * Tied to the main looper, so each step and the state change it makes run on the UI
		 * thread.
		 */
		private final Handler _handler = new Handler(Looper.getMainLooper());
		/**
		 * Set once by stop; run then does nothing, and a second stop does not call done again.
		 */
		private boolean _stopped = false;
		private int _passesLeft;

		PlaySlideshowTask(MultiStateOverlayView view, PlaySlideshowOverlayAction action, ExecutionDelegate delegate) {
			_view = view;
			_action = action;
			_delegate = delegate;
			// loopCount 0 or 1 gives one pass and 3 gives three; below 0 it is also 1, but run's
			// loop test then never passes, so it never ends this way.
			_passesLeft = Math.max(1, action.loopCount);
		}

		void start() {
			// The delay is floored at 0, and the first change comes only after one full delay.
			_handler.postDelayed(this, Math.max(0, _action.delayInMs));
		}

		/** Stops before the next step; the action counts as done. */
		void stop() {
			if (!_stopped) {
				_stopped = true;
				_handler.removeCallbacks(this);
				_delegate.done();
			}
		}

		@Override
		public void run() {
			if (_stopped) {
				return;
			}
			// The action's own transition time when above 0, otherwise the overlay's.
			final boolean moved = _view.stepState(!_action.reverseDirection, _action.stopAtEnd,
					_action.stateTransitionDurationInMs > 0 ? _action.stateTransitionDurationInMs
							: _view._overlay.stateTransitionDuration);
			// A pass is counted when a move lands on the last state, or on the first one in
			// reverse. Example: 4 circular states, loopCount 2, starting at state 0: it moves
			// through 1, 2 and 3 (one pass left), wraps through 0, 1 and 2, and ends at 3. Without
			// circular view it ends on the first step after 3, because that step fails.
			final boolean atEnd = moved && _view.isAtEnd(!_action.reverseDirection);
			if (atEnd) {
				_passesLeft--;
			}
			// A step that fails also ends it, whether there is no next state or changeState
			// refused.
			if (moved && !(atEnd && (_action.stopAtEnd || (_action.loopCount >= 0 && _passesLeft <= 0)))) {
				_handler.postDelayed(this, Math.max(0, _action.delayInMs));
			} else {
				// The view clears its field only if this is still its current task.
				_view.onSlideshowEnded(this);
			}
		}
	}

	private final CollectionContext _collectionContext;
	private final DynamicContentContext _contentContext;
	private final MultiStateOverlay _overlay;
	private final IOverlayDataStore _dataStore;
	private final PlaySlideshowTaskFactory _taskFactory;
	private final ThreadUtils _threadUtils;
	private final OverlayBindingActionService _bindingService;
	private final ContentLifecycleDelegate _lifecycleDelegate;
	private final SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;
	private final SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange> _propertyChangeSignal;

	/** The state views in the overlay's state order. */
	private final Map<String, StateView> _stateViews = new LinkedHashMap<>();
	/**
	 * Ids in the same order as _stateViews, for stepping by index.
	 */
	private final List<String> _stateIds = new ArrayList<>();
	private final Object _animationLock = new Object();

	/**
	 * Null until a state is shown, and it stays null for a hidden-until-triggered overlay that has
	 * no stored state.
	 */
	private String _currentStateId = null;
	private SlideshowAnimator _animator = null;
	private PlaySlideshowTask _slideshow = null;
	/**
	 * Kept for onMeasure; updated by setScalingFactor.
	 */
	private float _scalingFactor = 1.0f;

	public MultiStateOverlayView(CollectionContext context, DynamicContentContext contentContext, MultiStateOverlay overlay,
			IOverlayDataStore dataStore, OverlayFactory overlayFactory, PlaySlideshowTaskFactory taskFactory,
			SignalFactory signalFactory, ThreadUtils threadUtils) {
		super(context.getActivity());

		if (contentContext == null || overlay == null) {
			throw new IllegalArgumentException("Context and overlay must not be null");
		}

		_collectionContext = context;
		_contentContext = contentContext;
		_overlay = overlay;
		_dataStore = dataStore;
		_taskFactory = taskFactory;
		_threadUtils = threadUtils;
		_bindingService = context.getOverlayBindingActionService();
		_eventSignal = signalFactory.createSignal();
		_propertyChangeSignal = signalFactory.createSignal();

		if (overlay.contentDescriptionForAutomation != null) {
			setContentDescription(overlay.contentDescriptionForAutomation);
		}

		for (MultiStateOverlay.State state : overlay.states.values()) {
			StateView stateView = overlayFactory.createStateView(context, contentContext, state, 1.0f, dataStore);
			_stateViews.put(state.id, stateView);
			_stateIds.add(state.id);
			// Every state starts hidden; the current one is shown below.
			stateView.getLifecycleDelegate().addVisibilityBlocker(this);
			// Each state fills this view; all are children at once and are hidden by blockers, not
			// removed.
			addView(stateView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// Hidden states report too; the handler passes on only the current one's readiness.
			stateView.getLifecycleDelegate().addReadyToDisplayHandler(_stateReadyHandler);
		}

		// Auto start sends the "enter view" event (a slideshow's autoStart binding listens for it).
		_lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService, true, 0, context, null, signalFactory) {
			@Override
			public void onAutoStart() {
				dispatchEvent(OnEventOverlayBinding.Type.ENTERVIEW);
			}

			@Override
			public void onInView() {
				// This view's own delegate runs first, then every state, including hidden ones,
				// gets the same call.
				super.onInView();
				for (StateView stateView : _stateViews.values()) {
					stateView.getLifecycleDelegate().onInView();
				}
			}

			@Override
			public void onNear(int subPriority, WindowLocation location) {
				super.onNear(subPriority, location);
				for (StateView stateView : _stateViews.values()) {
					stateView.getLifecycleDelegate().onNear(subPriority, location);
				}
			}

			@Override
			public void onFar(int subPriority, WindowLocation location) {
				super.onFar(subPriority, location);
				for (StateView stateView : _stateViews.values()) {
					stateView.getLifecycleDelegate().onFar(subPriority, location);
				}
			}

			@Override
			public void onOutside() {
				super.onOutside();
				for (StateView stateView : _stateViews.values()) {
					stateView.getLifecycleDelegate().onOutside();
				}
			}

			@Override
			public void onExitFar() {
				// The slideshow and crossfade are stopped before this view and its states go far.
				stopSlideshow();
				cancelAnimation();
				super.onExitFar();
				for (StateView stateView : _stateViews.values()) {
					stateView.getLifecycleDelegate().onExitFar();
				}
			}

			@Override
			public void onFocus() {
				super.onFocus();
				StateView current = currentStateView();
				if (current != null) {
					// Only the current state hears of focus; unfocus also stops any slideshow and
					// makes it inactive.
					current.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
				}
			}

			@Override
			public void onUnfocus() {
				super.onUnfocus();
				stopSlideshow();
				StateView current = currentStateView();
				if (current != null) {
					current.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
				}
			}

			@Override
			public IContentLifecycle.ReadyState getReadyState() {
				StateView current = currentStateView();
				// With no state shown it reports FULL, so a hidden overlay does not hold up
				// readiness.
				return current == null ? IContentLifecycle.ReadyState.FULL : current.getLifecycleDelegate().getReadyState();
			}
		};

		// A state kept in the store (the overlay was shown before in this focus period) wins over
		// the default one; a hidden-until-triggered overlay shows none until told to.
		Object stored = dataStore != null ? dataStore.retrieveDataForOverlay(overlay) : null;
		String initialState = null;
		// A stored value counts only if it is a String naming a known state; anything else falls
		// back to the default.
		if (stored instanceof String && _stateViews.containsKey(stored)) {
			initialState = (String) stored;
		} else if (!overlay.hiddenUntilTriggered) {
			if (overlay.defaultState != null && _stateViews.containsKey(overlay.defaultState.id)) {
				initialState = overlay.defaultState.id;
			} else if (!_stateIds.isEmpty()) {
				initialState = _stateIds.get(0);
			}
		}
		if (initialState != null) {
			// With time 0 the state shows at once; it is still stored and dispatched as a property
			// change.
			changeState(initialState, 0);
		}
	}

	private final Signal.Handler<IContent> _stateReadyHandler = new Signal.Handler<IContent>() {
		@Override
		public void onDispatch(IContent data) {
			// Readiness of hidden states is ignored here; changeState copies the new state's
			// readiness when it switches.
			if (data == currentStateView()) {
				_lifecycleDelegate.setReadyState(data.getLifecycleDelegate().getReadyState());
			}
		}
	};

	//
	// States
	//

	public String getCurrentStateId() {
		return _currentStateId;
	}

	private StateView currentStateView() {
		return _currentStateId == null ? null : _stateViews.get(_currentStateId);
	}

	/**
	 * Makes the named state current, crossfading over the given time when it is above 0.
	 *
	 * @return false when there is no such state or it is current already
	 */
	public boolean changeState(String stateId, int transitionMillis) {
		final StateView newView = _stateViews.get(stateId);
		if (newView == null) {
			DpsLog.w(DpsLogCategory.MSO, "MultiStateOverlayView %s has no state %s", _overlay.id, stateId);
			return false;
		}
		// A state that is already current is neither reset nor dispatched again.
		if (stateId.equals(_currentStateId)) {
			return false;
		}
		final StateView oldView = currentStateView();
		// A running crossfade is cancelled before the new one begins, so only one animator exists.
		cancelAnimation();

		_currentStateId = stateId;
		// A state is reset each time it becomes current, so it never resumes where it was left.
		newView.resetToInitialState();
		newView.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
		if (oldView != null) {
			oldView.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_INACTIVE);
		}
		// The new state is drawn above the old one while they crossfade.
		newView.bringToFront();

		// A crossfade needs an old state; the first state shown always appears at once.
		if (transitionMillis > 0 && oldView != null) {
			synchronized (_animationLock) {
				// On this path this method moves no blocker itself; its completion handler only
				// marks the old state NONE.
				_animator = new SlideshowAnimator(this, newView, oldView, transitionMillis, _animationLock);
				_animator.setAnimationsCompleteHandler(new Signal.Handler<StateView>() {
					@Override
					public void onDispatch(StateView fadedIn) {
						oldView.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
					}
				});
				_animator.start();
			}
		} else {
			// Instant switch: full alpha, the new state unblocked, the old one blocked and marked
			// NONE.
			newView.setAlpha(1f);
			newView.getLifecycleDelegate().removeVisibilityBlocker(this);
			if (oldView != null) {
				oldView.getLifecycleDelegate().addVisibilityBlocker(this);
				oldView.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
			}
		}

		// Set before the property change is dispatched, so listeners see the new state's
		// readiness.
		_lifecycleDelegate.setReadyState(newView.getLifecycleDelegate().getReadyState());

		if (_dataStore != null) {
			// The constructor reads this back, so a recreated view opens on the same state.
			_dataStore.storeDataForOverlay(_overlay, stateId);
		}
		IBindableOverlayView.PropertyChange change = new IBindableOverlayView.PropertyChange();
		change.view = this;
		change.name = STATE_PROPERTY;
		change.value = stateId;
		// Listeners get the new state id as the value of "state".
		_propertyChangeSignal.dispatch(change);
		return true;
	}

	private void cancelAnimation() {
		synchronized (_animationLock) {
			if (_animator != null) {
				_animator.cancel();
				_animator = null;
			}
		}
	}

	boolean isAtEnd(boolean forward) {
		// With no current state, indexOf gives -1, which is never at either end unless there are
		// no states.
		final int index = _stateIds.indexOf(_currentStateId);
		return forward ? index == _stateIds.size() - 1 : index == 0;
	}

	/**
	 * Moves one state on (or back); past the last state it wraps to the first when the overlay is
	 * circular and stopAtEnd is not set, and otherwise stays.
	 *
	 * @return whether the state changed
	 */
	boolean stepState(boolean forward, boolean stopAtEnd, int transitionMillis) {
		if (_stateIds.isEmpty()) {
			return false;
		}
		int index = _stateIds.indexOf(_currentStateId);
		int next;
		// With no current state, forward starts at the first state and back at the last one.
		if (index < 0) {
			next = forward ? 0 : _stateIds.size() - 1;
		} else {
			next = index + (forward ? 1 : -1);
			if (next < 0 || next >= _stateIds.size()) {
				// Example with 3 circular states at index 2 going forward: next is 3, and (3 + 3)
				// % 3 = 0; with stopAtEnd set or without circular view it returns false and
				// nothing changes.
				if (stopAtEnd || !_overlay.circularViewEnabled) {
					return false;
				}
				next = (next + _stateIds.size()) % _stateIds.size();
			}
		}
		return changeState(_stateIds.get(next), transitionMillis);
	}

	private void startSlideshow(PlaySlideshowOverlayAction action, ExecutionDelegate delegate) {
		// Stopping the old task first reports its action done before the new one starts.
		stopSlideshow();
		_slideshow = _taskFactory.createTask(this, action, delegate);
		_slideshow.start();
	}

	private void stopSlideshow() {
		if (_slideshow != null) {
			// The field is cleared before stop, so isSlideshowPlaying is already false when stop
			// calls the delegate's done.
			PlaySlideshowTask slideshow = _slideshow;
			_slideshow = null;
			slideshow.stop();
		}
	}

	public boolean isSlideshowPlaying() {
		return _slideshow != null;
	}

	void onSlideshowEnded(PlaySlideshowTask task) {
		// A replaced task was stopped when it was replaced, and stop ignores the repeat.
		if (_slideshow == task) {
			stopSlideshow();
		} else {
			task.stop();
		}
	}

	//
	// IOverlayActionTarget
	//

	@Override
	public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, OnEventOverlayBinding.Type eventType) {
		// State changes touch views, so they run on the UI thread whatever thread asks.
		_threadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				performAction(action, delegate);
			}
		});
	}

	private void performAction(OverlayAction action, ExecutionDelegate delegate) {
		if (action instanceof ChangeStateOverlayAction) {
			stopSlideshow();
			// Direct state actions report done at once; a slideshow reports done only when it
			// stops.
			changeState(((ChangeStateOverlayAction) action).state, _overlay.stateTransitionDuration);
			delegate.done();
		} else if (action instanceof NextStateOverlayAction) {
			NextStateOverlayAction next = (NextStateOverlayAction) action;
			stopSlideshow();
			stepState(next.isForwardDirection, next.stopAtEnd, _overlay.stateTransitionDuration);
			delegate.done();
		} else if (action instanceof PlaySlideshowOverlayAction) {
			PlaySlideshowOverlayAction play = (PlaySlideshowOverlayAction) action;
			// With toggle, a running slideshow is stopped instead of restarted.
			if (play.toggle && isSlideshowPlaying()) {
				stopSlideshow();
				delegate.done();
			} else {
				startSlideshow(play, delegate);
			}
		} else if (action instanceof StartOverlayAction) {
			// A fresh slideshow action with only stopAtEnd copied; every other setting keeps the
			// class's defaults.
			PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
			play.stopAtEnd = ((StartOverlayAction) action).stopAtEnd;
			startSlideshow(play, delegate);
		} else if (action instanceof PauseOverlayAction || action instanceof StopOverlayAction) {
			stopSlideshow();
			delegate.done();
		} else if (action instanceof SetPropertyOverlayAction) {
			SetPropertyOverlayAction set = (SetPropertyOverlayAction) action;
			// Only "state" with a non-null value changes anything, but done is reported either
			// way.
			if (STATE_PROPERTY.equals(set.propertyName) && set.propertyValue != null) {
				stopSlideshow();
				changeState(set.propertyValue, _overlay.stateTransitionDuration);
			}
			delegate.done();
		} else if (action instanceof ResetOverlayAction) {
			stopSlideshow();
			// Reset ignores the stored state and switches at once; a default id with no StateView
			// is logged and changes nothing.
			String initial = _overlay.defaultState != null ? _overlay.defaultState.id
					: (_stateIds.isEmpty() ? null : _stateIds.get(0));
			if (initial != null) {
				changeState(initial, 0);
			}
			delegate.done();
		} else {
			DpsLog.d(DpsLogCategory.MSO, "MultiStateOverlayView does not handle %s", action);
			// Unhandled actions still report done.
			delegate.done();
		}
	}

	private void dispatchEvent(OnEventOverlayBinding.Type type) {
		IBindableOverlayView.Event event = new IBindableOverlayView.Event();
		event.view = this;
		event.type = type;
		_eventSignal.dispatch(event);
	}

	//
	// IBindableOverlayView
	//

	@Override
	public Signal<IBindableOverlayView.Event> getEventSignal() {
		return _eventSignal;
	}

	@Override
	public Signal<IBindableOverlayView.PropertyChange> getPropertyChangeSignal() {
		return _propertyChangeSignal;
	}

	/** A match that sets "state" changes to the state the match names. */
	@Override
	public void handleMatch(MatchOverlayBinding overlayBinding, boolean isBound) {
		if (STATE_PROPERTY.equals(overlayBinding.attributeToSet)) {
			// isBound picks which value applies; a null value leaves the state as it is.
			final String state = isBound ? overlayBinding.valueToSetIfMatch : overlayBinding.valueToSetIfNoMatch;
			if (state != null) {
				// Posted, so the switch runs on the UI thread like the actions do.
				_threadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						changeState(state, _overlay.stateTransitionDuration);
					}
				});
			}
		}
	}

	@Override
	public void registerChildrenForBinding(OverlayBindingActionService bindingService) {
		for (StateView stateView : _stateViews.values()) {
			stateView.registerChildrenForBinding(bindingService);
		}
	}

	@Override
	public void unregisterChildrenForBinding(OverlayBindingActionService bindingService) {
		for (StateView stateView : _stateViews.values()) {
			stateView.unregisterChildrenForBinding(bindingService);
		}
	}

	//
	// Swipes
	//

	private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// Claims the gesture only when swiping is enabled.
			return _overlay.swipeBehavior != MultiStateOverlay.SwipeBehavior.NONE;
		}

		/** A drag along the swipe direction stays here, so the page under the overlay does not move. */
		@Override
		public ScrollDescriptor canScroll(Vector2D delta) {
			// A tie counts as horizontal here, though onFling needs a strictly larger x velocity:
			// a delta of (5, 5) is horizontal here.
			final boolean horizontal = Math.abs(delta.x) >= Math.abs(delta.y);
			switch (_overlay.swipeBehavior) {
				case HORIZONTAL:
				case HORIZONTAL_REVERSE:
					if (!horizontal) {
						return null;
					}
					break;
				case VERTICAL:
				case VERTICAL_REVERSE:
					if (horizontal) {
						return null;
					}
					break;
				default:
					return null;
			}
			ScrollDescriptor descriptor = new ScrollDescriptor();
			// The whole drag is consumed so nothing under the overlay moves, but no delta is set;
			// only a fling changes the state.
			descriptor.consumed = new Vector2D(delta);
			return descriptor;
		}

		/** A tap is the click that bindings (a slideshow's tapEnabled) listen for. */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			dispatchEvent(OnEventOverlayBinding.Type.CLICK);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			final boolean horizontal = Math.abs(velocityX) > Math.abs(velocityY);
			Boolean forward = null;
			switch (_overlay.swipeBehavior) {
				case HORIZONTAL:
					// HORIZONTAL: a fling to the left (negative velocity) goes forward; the
					// reverse kinds swap this, and the vertical kinds use an upward fling the same
					// way.
					forward = horizontal ? velocityX < 0 : null;
					break;
				case HORIZONTAL_REVERSE:
					forward = horizontal ? velocityX > 0 : null;
					break;
				case VERTICAL:
					forward = horizontal ? null : velocityY < 0;
					break;
				case VERTICAL_REVERSE:
					forward = horizontal ? null : velocityY > 0;
					break;
				default:
					break;
			}
			if (forward == null) {
				return false;
			}
			stopSlideshow();
			// stopAtEnd is false here, so a circular overlay wraps on a swipe past either end.
			stepState(forward, false, _overlay.stateTransitionDuration);
			return true;
		}
	};

	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}

	//
	// IScalableContent
	//

	@Override
	public void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect viewport, boolean onScaleEnd) {
		// Stored for onMeasure and passed on to every state, hidden ones included.
		_scalingFactor = currentScalingFactor;
		for (StateView stateView : _stateViews.values()) {
			stateView.setScalingFactor(anchorScalingFactor, currentScalingFactor, viewport, onScaleEnd);
		}
		requestLayout();
	}

	@Override
	public void setViewportWhenScaled(Rect viewport, boolean isMoving) {
		for (StateView stateView : _stateViews.values()) {
			stateView.setViewportWhenScaled(viewport, isMoving);
		}
	}

	//
	// Layout: every state covers the overlay's bounds
	//

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		for (StateView stateView : _stateViews.values()) {
			// States are measured with the incoming specs, not with the scaled bounds.
			stateView.measure(widthMeasureSpec, heightMeasureSpec);
		}
		// Example: bounds 200 by 100 at factor 1.5 give 300 by 150, then limited by the parent's
		// specs; with no bounds it asks for 0.
		int width = _overlay.bounds != null ? Math.round(_overlay.bounds.width() * _scalingFactor) : 0;
		int height = _overlay.bounds != null ? Math.round(_overlay.bounds.height() * _scalingFactor) : 0;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (StateView stateView : _stateViews.values()) {
			// Every state sits at this view's top left at its measured size.
			stateView.layout(0, 0, stateView.getMeasuredWidth(), stateView.getMeasuredHeight());
		}
	}

	//
	// IOverlayView
	//

	@Override
	public View getView() {
		return this;
	}

	@Override
	public IContentLifecycle getLifecycleDelegate() {
		return _lifecycleDelegate;
	}

	@Override
	public boolean setLayerType(int layerType) {
		boolean supported = false;
		for (StateView stateView : _stateViews.values()) {
			// Every state is asked, even after one supports the type; true if any does.
			if (stateView.setLayerType(layerType)) {
				supported = true;
			}
		}
		return supported;
	}

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
		int memory = 0;
		for (StateView stateView : _stateViews.values()) {
			// The sum covers every state, hidden ones too, since all of them stay children.
			memory += stateView.getMemoryEstimate(state);
		}
		return memory;
	}

	@Override
	public MultiStateOverlay getData() {
		return _overlay;
	}

	@Override
	public DynamicContentContext getContentContext() {
		return _contentContext;
	}
}
