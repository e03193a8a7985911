/*
 * Combines up to three child contents into one. Lifecycle and scale calls from the collection are
 * passed on to the layers, and this view's own ready state is derived from theirs. Each layer's
 * ready signal runs updateReadyState, which sets this view's state. When the foreground's
 * readiness flips, updateReadyState also fades the foreground in or hides it on the main thread.
 * The last window position passed on is remembered, so a foreground that is enabled again later
 * can be brought straight to that position. Memory estimates count only the layers that load.
 */
package com.elvifen.library.content;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elvifen.library.collectionview.controller.WindowLocation;
import com.elvifen.library.content.delegates.ContentLifecycleDelegate;
import com.elvifen.library.content.delegates.IContentLifecycle;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Stacks up to three layers of one piece of content: a quick background (a thumbnail or a low
 * resolution render), the foreground, and a viewport layer that sharpens the visible part while
 * zoomed. Lifecycle and scaling events go to every layer; once the foreground is ready it fades
 * in over the background. The view is PARTIAL ready when only the background is, FULL when the
 * foreground is.
 */
public class CrossfadeView extends FrameLayout implements IContent, IScalableContent {

	/**
	 * Any of the three layers may be null; layers() leaves the null ones out, so every loop over
	 * the layers skips them.
	 */
	private final IContent _backgroundView;
	private final IContent _foregroundView;
	private final IContent _viewportView;
	private final int _fadeMillis;
	private final ContentLifecycleDelegate _lifecycleDelegate;

	/**
	 * _foregroundEnabled decides, in activeLayers, whether both the foreground and the viewport
	 * layer load. _foregroundShown holds the last foreground readiness acted on.
	 */
	private boolean _foregroundEnabled = true;
	private boolean _foregroundShown = false;
	/**
	 * The running fade is kept so that a later show or hide can cancel it before changing the
	 * alpha.
	 */
	private ObjectAnimator _fadeAnimator = null;
	/** The last position passed on to the layers: 0 none, 1 far, 2 near, 3 in view. */
	private int _lastPosition = 0;
	/**
	 * Sub-priority and location from the last near or far call, for replayPosition; going outside
	 * does not reset them.
	 */
	private int _lastSubPriority;
	private WindowLocation _lastLocation;

	/**
	 * @param fadeMillis the foreground's fade-in time; 0 or less shows it at once
	 */
	public CrossfadeView(Activity activity, LoadPriority.ContentType contentType, IContent backgroundView,
			IContent foregroundView, IContent viewportView, SignalFactory signalFactory, int fadeMillis) {
		super(activity);

		_backgroundView = backgroundView;
		_foregroundView = foregroundView;
		_viewportView = viewportView;
		_fadeMillis = fadeMillis;

		// Adding the layers in this order stacks the foreground over the background and the
		// viewport layer over both, since a FrameLayout draws later children on top.
		for (IContent layer : layers()) {
			addView(layer.getView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		if (_foregroundView != null) {
			// The foreground starts transparent, so only the background shows until the foreground
			// reports FULL and showForeground brings it in.
			_foregroundView.getView().setAlpha(0f);
		}
		if (_viewportView != null) {
			// Stays hidden until setScalingFactor sees a zoomed scale.
			_viewportView.getView().setVisibility(View.INVISIBLE);
		}

		_lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {
			@Override
			public void onInView() {
				super.onInView();
				_lastPosition = 3;
				// In-view, near and far go only to the active layers, so a disabled foreground
				// does not start loading; outside and exit-far below go to every layer so that
				// whatever any layer holds is released.
				for (IContent layer : activeLayers()) {
					layer.getLifecycleDelegate().onInView();
				}
			}

			@Override
			public void onNear(int subPriority, WindowLocation location) {
				super.onNear(subPriority, location);
				_lastPosition = 2;
				_lastSubPriority = subPriority;
				_lastLocation = location;
				for (IContent layer : activeLayers()) {
					layer.getLifecycleDelegate().onNear(subPriority, location);
				}
			}

			@Override
			public void onFar(int subPriority, WindowLocation location) {
				super.onFar(subPriority, location);
				_lastPosition = 1;
				_lastSubPriority = subPriority;
				_lastLocation = location;
				for (IContent layer : activeLayers()) {
					layer.getLifecycleDelegate().onFar(subPriority, location);
				}
			}

			@Override
			public void onOutside() {
				super.onOutside();
				_lastPosition = 0;
				for (IContent layer : layers()) {
					layer.getLifecycleDelegate().onOutside();
				}
			}

			@Override
			public void onExitFar() {
				super.onExitFar();
				_lastPosition = 0;
				for (IContent layer : layers()) {
					layer.getLifecycleDelegate().onExitFar();
					layer.getLifecycleDelegate().removeReadyToDisplayHandler(_layerReadyHandler);
				}
			}

			@Override
			public void onFocus() {
				super.onFocus();
				for (IContent layer : layers()) {
					layer.getLifecycleDelegate().onFocus();
				}
			}

			@Override
			public void onUnfocus() {
				super.onUnfocus();
				for (IContent layer : layers()) {
					layer.getLifecycleDelegate().onUnfocus();
				}
			}
		};

		// Each layer's ready changes go to one shared handler; the call right after sets the
		// starting state from whatever the layers already report.
		for (IContent layer : layers()) {
			layer.getLifecycleDelegate().addReadyToDisplayHandler(_layerReadyHandler);
		}
		updateReadyState();
	}

	/**
	 * AssetView sets its ready state from its renderer's thread, so this can run off the main
	 * thread; updateReadyState is synchronized and hands view work to the main thread.
	 */
	private final Signal.Handler<IContent> _layerReadyHandler = new Signal.Handler<IContent>() {
		@Override
		public void onDispatch(IContent data) {
			updateReadyState();
		}
	};

	private List<IContent> layers() {
		// A new list is built on each call, so activeLayers can remove entries from it without
		// side effects.
		List<IContent> layers = new ArrayList<>(3);
		if (_backgroundView != null) {
			layers.add(_backgroundView);
		}
		if (_foregroundView != null) {
			layers.add(_foregroundView);
		}
		if (_viewportView != null) {
			layers.add(_viewportView);
		}
		return layers;
	}

	/** The layers that load: all but a disabled foreground and the viewport layer it sharpens. */
	private List<IContent> activeLayers() {
		List<IContent> layers = layers();
		if (!_foregroundEnabled) {
			// When a layer is null, removing it finds nothing and leaves the list unchanged.
			layers.remove(_foregroundView);
			layers.remove(_viewportView);
		}
		return layers;
	}

	private static boolean isFull(IContent layer) {
		return layer != null && layer.getLifecycleDelegate().getReadyState() == IContentLifecycle.ReadyState.FULL;
	}

	private synchronized void updateReadyState() {
		// A FULL foreground that is disabled still gives false here. For example, a disabled
		// foreground over a FULL background leaves this view PARTIAL.
		final boolean foregroundReady = _foregroundEnabled && isFull(_foregroundView);
		if (foregroundReady) {
			_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
		} else if (isFull(_backgroundView) || (_foregroundView == null && _backgroundView == null)) {
			_lifecycleDelegate.setReadyState(_foregroundView == null ? IContentLifecycle.ReadyState.FULL
					: IContentLifecycle.ReadyState.PARTIAL);
		} else {
			_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
		}

		// Only a change in foreground readiness touches the view, so repeated ready dispatches do
		// not restart the fade.
		if (foregroundReady != _foregroundShown) {
			_foregroundShown = foregroundReady;
			// Animators and view properties are changed on the main thread. The posted runnable
			// reads _foregroundShown when it runs, so it applies the latest value, not the one at
			// posting.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				showForeground(_foregroundShown);
			} else {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						showForeground(_foregroundShown);
					}
				});
			}
		}
	}

	private void showForeground(boolean show) {
		if (_foregroundView == null) {
			return;
		}
		View foreground = _foregroundView.getView();
		if (_fadeAnimator != null) {
			_fadeAnimator.cancel();
			_fadeAnimator = null;
		}
		if (show && _fadeMillis > 0) {
			// The fade starts from the current alpha, so one that was cut short goes on from where
			// it stopped instead of jumping back to 0.
			_fadeAnimator = ObjectAnimator.ofFloat(foreground, "alpha", foreground.getAlpha(), 1f);
			_fadeAnimator.setDuration(_fadeMillis);
			_fadeAnimator.start();
		} else {
			// Hiding, and showing with no fade time, change the alpha at once.
			foreground.setAlpha(show ? 1f : 0f);
		}
	}

	/**
	 * A disabled foreground is neither loaded nor shown, leaving the background alone.
	 */
	public void setForegroundEnabled(boolean enabled) {
		if (_foregroundEnabled != enabled) {
			_foregroundEnabled = enabled;
			if (!enabled) {
				if (_foregroundView != null) {
					// Sending these two layers outside makes them release what they hold, while
					// the background keeps its position in the window.
					_foregroundView.getLifecycleDelegate().onOutside();
				}
				if (_viewportView != null) {
					_viewportView.getLifecycleDelegate().onOutside();
				}
			} else {
				// Brings the re-enabled layers to the last position this view passed on. At
				// position 0 nothing is sent, and they wait for the next lifecycle call.
				replayPosition(_foregroundView);
				replayPosition(_viewportView);
			}
			updateReadyState();
		}
	}

	private void replayPosition(IContent layer) {
		if (layer == null) {
			return;
		}
		if (_lastPosition == 3) {
			layer.getLifecycleDelegate().onInView();
		} else if (_lastPosition == 2) {
			layer.getLifecycleDelegate().onNear(_lastSubPriority, _lastLocation);
		} else if (_lastPosition == 1) {
			layer.getLifecycleDelegate().onFar(_lastSubPriority, _lastLocation);
		}
	}

	//
	// IScalableContent
	//

	@Override
	public void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect viewport, boolean onScaleEnd) {
		// Every scalable layer gets the scale, including a disabled foreground, so it is current
		// when enabled again.
		for (IContent layer : layers()) {
			if (layer instanceof IScalableContent) {
				((IScalableContent) layer).setScalingFactor(anchorScalingFactor, currentScalingFactor, viewport, onScaleEnd);
			}
		}
		// The viewport layer only has something to add while zoomed in.
		if (_viewportView != null) {
			// Equal current and anchor factors mean not zoomed; the layer is then hidden so its
			// bitmap is not drawn over the others.
			_viewportView.getView().setVisibility(currentScalingFactor != anchorScalingFactor ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public void setViewportWhenScaled(Rect viewport, boolean isMoving) {
		for (IContent layer : layers()) {
			if (layer instanceof IScalableContent) {
				((IScalableContent) layer).setViewportWhenScaled(viewport, isMoving);
			}
		}
	}

	//
	// IContent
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
	public int getMemoryEstimate(IContentLifecycle.LifecycleState currentState) {
		int memory = 0;
		// Only active layers count, so a disabled foreground and its viewport layer add nothing.
		for (IContent layer : activeLayers()) {
			memory += layer.getMemoryEstimate(currentState);
		}
		return memory;
	}

	@Override
	public boolean setLayerType(int layer) {
		// Every layer is asked; the result is true if at least one accepted the layer type.
		boolean supported = false;
		for (IContent content : layers()) {
			if (content.setLayerType(layer)) {
				supported = true;
			}
		}
		return supported;
	}
}
