/*
 * Lifecycle callbacks from the OverlayLifecycleDelegate subclass below load or drop the decoded
 * frame, and playback runs by reposting one runnable on a main-looper Handler. _currentFrame is
 * shared by showFrame, stepFrame, the play step and the drag handler. showFrame clamps the index
 * and, while loaded, swaps the held bitmap. Coming near or into view loads; going outside or
 * exiting far pauses and unloads; losing focus pauses and rewinds to frame 0. Taps and horizontal
 * scrolls come in through the one listener returned from both gesture getters.
 */
package com.elvifen.library.content.overlays;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.elvifen.library.MainApplication;
import com.elvifen.library.articlemodel.Asset;
import com.elvifen.library.articlemodel.ImageSequenceOverlay;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.collectionview.DynamicContentContext;
import com.elvifen.library.collectionview.controller.WindowLocation;
import com.elvifen.library.collectionview.gesture.HasOnDoubleTapListener;
import com.elvifen.library.collectionview.gesture.HasOnGestureListener;
import com.elvifen.library.collectionview.gesture.OnGestureListener;
import com.elvifen.library.content.delegates.IContentLifecycle;
import com.elvifen.library.image.BitmapFactory;
import com.elvifen.library.image.RefCountedBitmap;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.BitmapUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * Shows the images of an ImageSequenceOverlay one at a time. A tap plays or pauses the sequence
 * at its frames per second, a horizontal drag steps through it one frame per tenth of the view's
 * width, and it can start by itself once in view and focused. Playing stops after loopCount
 * passes (0: one pass; below 0: endless) or at the last frame when autoPlayStopAtLast is set;
 * stepping past either end wraps only for a circular sequence. Only the frame shown is decoded and
 * held.
 */
public class ImageSequenceOverlayView extends View implements IOverlayView, HasOnGestureListener, HasOnDoubleTapListener {

	@Inject BitmapFactory _bitmapFactory;
	@Inject BackgroundExecutor _executor;
	@Inject SignalFactory _signalFactory;

	private final DynamicContentContext _contentContext;
	private final ImageSequenceOverlay _overlay;
	private final BitmapUtils _bitmapUtils;
	private final List<Asset> _frames;
	private final OverlayLifecycleDelegate _lifecycleDelegate;
	/**
	 * Tied to the main looper, so play steps and auto-started play run on the UI thread, where
	 * showFrame and invalidate belong.
	 */
	private final Handler _handler = new Handler(Looper.getMainLooper());
	private final Rect _drawRect = new Rect();

	private int _currentFrame = 0;
	/**
	 * The bitmap of frame _frameBitmapIndex, or null; released before it is replaced, so at most
	 * one is held.
	 */
	private RefCountedBitmap _frameBitmap = null;
	/**
	 * -1 when nothing is held; decodeCurrentFrame skips all work when this already equals
	 * _currentFrame.
	 */
	private int _frameBitmapIndex = -1;
	/**
	 * Set between load and unload; showFrame decodes only while it is set, so a frame change while
	 * unloaded just records the index.
	 */
	private boolean _loaded = false;
	private boolean _playing = false;
	/**
	 * Passes still to play; set by play, counted down by the play step each time it reaches the
	 * last frame.
	 */
	private int _passesLeft = 0;
	/**
	 * Horizontal drag distance not yet turned into frame steps; cleared on every down.
	 */
	private float _dragRemainder = 0;

	public ImageSequenceOverlayView(CollectionContext context, DynamicContentContext contentContext,
			ImageSequenceOverlay overlay, BitmapUtils bitmapUtils) {
		super(context.getActivity());

		if (contentContext == null || overlay == null) {
			throw new IllegalArgumentException("Context and overlay must not be null");
		}

		MainApplication.getApplication().getApplicationGraph().inject(this);

		_contentContext = contentContext;
		_overlay = overlay;
		_bitmapUtils = bitmapUtils;
		// The copy is the one reversed, so overlay.assets keeps its order; a null asset list
		// becomes an empty sequence.
		_frames = overlay.assets == null ? new ArrayList<Asset>() : new ArrayList<>(overlay.assets);
		if (overlay.reverseImageOrder) {
			Collections.reverse(_frames);
		}

		if (overlay.contentDescriptionForAutomation != null) {
			setContentDescription(overlay.contentDescriptionForAutomation);
		}

		_lifecycleDelegate = new OverlayLifecycleDelegate(this, context.getOverlayBindingActionService(), overlay.autoStart,
				overlay.autoStartDelay, context, _executor, _signalFactory) {
			@Override
			public void onInView() {
				load();
				super.onInView();
			}

			@Override
			public void onNear(int subPriority, WindowLocation location) {
				load();
				super.onNear(subPriority, location);
			}

			@Override
			public void onOutside() {
				// Pausing removes the pending step, so no frame change follows once the bitmap is
				// released.
				super.onOutside();
				pause();
				unload();
			}

			@Override
			public void onExitFar() {
				super.onExitFar();
				pause();
				unload();
			}

			@Override
			public void onUnfocus() {
				super.onUnfocus();
				pause();
				// Rewinding decodes frame 0 at once if the frame is still loaded, otherwise it
				// only records the index.
				showFrame(0);
			}

			@Override
			public void onAutoStart() {
				// Posted rather than called, so play runs on the UI thread whatever thread the
				// delegate calls from.
				_handler.post(new Runnable() {
					@Override
					public void run() {
						play();
					}
				});
			}
		};
	}

	//
	// Frames
	//

	public int getFrameCount() {
		return _frames.size();
	}

	public int getCurrentFrame() {
		return _currentFrame;
	}

	public boolean isPlaying() {
		return _playing;
	}

	/** Shows the given frame, within the sequence. */
	public void showFrame(int index) {
		if (_frames.isEmpty()) {
			return;
		}
		// Clamped, not wrapped: with 5 frames showFrame(7) shows frame 4 and showFrame(-2) shows
		// frame 0.
		_currentFrame = Math.max(0, Math.min(_frames.size() - 1, index));
		if (_loaded) {
			decodeCurrentFrame();
		}
		invalidate();
	}

	/**
	 * One frame on (or back). Past an end a circular sequence wraps around.
	 *
	 * @return false when a non-circular sequence is at its end
	 */
	public boolean stepFrame(boolean forward) {
		if (_frames.isEmpty()) {
			return false;
		}
		int next = _currentFrame + (forward ? 1 : -1);
		if (next < 0 || next >= _frames.size()) {
			if (!_overlay.circularViewEnabled) {
				return false;
			}
			// With 5 frames, forward from 4 gives 5, and (5 + 5) % 5 = 0; back from 0 gives -1,
			// and (-1 + 5) % 5 = 4.
			next = (next + _frames.size()) % _frames.size();
		}
		showFrame(next);
		return true;
	}

	private final Runnable _playStep = new Runnable() {
		@Override
		public void run() {
			if (!_playing) {
				return;
			}
			// Example, loopCount 2: play sets _passesLeft to 2; the first time at the last frame
			// it drops to 1 and playing goes on from 0; the second time it drops to 0 and playing
			// pauses. With loopCount 0 it starts at 1 and stops after one pass; below 0 the
			// loopCount test fails and it never stops.
			final boolean atLast = _currentFrame == _frames.size() - 1;
			if (atLast) {
				_passesLeft--;
				if (_overlay.autoPlayStopAtLast || (_overlay.loopCount >= 0 && _passesLeft <= 0)) {
					pause();
					return;
				}
			}
			showFrame(atLast ? 0 : _currentFrame + 1);
			// Reposts itself, so each frame schedules the next one.
			_handler.postDelayed(this, frameMillis());
		}
	};

	private long frameMillis() {
		// Float division, so 24 fps gives 1000 / 24 = 41.67, rounded to 42 ms; a rate of 0 or
		// below is raised to 0.1, giving 10000 ms.
		return Math.round(1000 / Math.max(0.1f, _overlay.framesPerSecond));
	}

	/** Plays from the frame shown (from the first when it is at the last). */
	public void play() {
		// An early return while playing keeps a second step from being posted beside the first.
		if (_playing || _frames.size() < 2) {
			return;
		}
		_lifecycleDelegate.manuallyStart();
		_playing = true;
		_passesLeft = Math.max(1, _overlay.loopCount);
		// Starting from the last frame would end the pass at once, so playing restarts from the
		// first.
		if (_currentFrame == _frames.size() - 1) {
			showFrame(0);
		}
		_handler.postDelayed(_playStep, frameMillis());
	}

	public void pause() {
		_playing = false;
		// removeCallbacks drops a pending step; the _playing check in the step covers a step
		// already running.
		_handler.removeCallbacks(_playStep);
	}

	//
	// Loading
	//

	private void load() {
		if (!_loaded) {
			_loaded = true;
			decodeCurrentFrame();
		}
	}

	private void decodeCurrentFrame() {
		// Decoding runs on the calling thread.
		if (_frames.isEmpty() || _frameBitmapIndex == _currentFrame) {
			return;
		}
		final Asset asset = _frames.get(_currentFrame);
		// If decoding gives null, the old frame is still released and the index left at -1, so the
		// next call tries again; the ready state is set to FULL either way.
		RefCountedBitmap bitmap = asset.uri == null ? null : _bitmapFactory.decodeFile(asset.uri.getPath());
		releaseFrame();
		_frameBitmap = bitmap;
		_frameBitmapIndex = bitmap == null ? -1 : _currentFrame;
		_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
	}

	private void releaseFrame() {
		if (_frameBitmap != null) {
			_frameBitmap.release();
			_frameBitmap = null;
		}
		_frameBitmapIndex = -1;
	}

	private void unload() {
		_loaded = false;
		releaseFrame();
		_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (_frameBitmap != null && _frameBitmap.getBitmap() != null) {
			// The frame is stretched over the whole view, whatever its own aspect ratio.
			_drawRect.set(0, 0, getWidth(), getHeight());
			canvas.drawBitmap(_frameBitmap.getBitmap(), null, _drawRect, null);
		}
	}

	//
	// Gestures
	//

	private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			_dragRemainder = 0;
			// Claims the gesture only when taps or swipes are enabled.
			return _overlay.tapEnabled || _overlay.swipeEnabled;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (!_overlay.tapEnabled) {
				return false;
			}
			if (_playing) {
				pause();
			} else {
				play();
			}
			return true;
		}

		@Override
		public ScrollDescriptor canScroll(Vector2D delta) {
			// Only drags more horizontal than vertical, with swipes enabled; only the horizontal
			// part is consumed and passed on.
			if (!_overlay.swipeEnabled || delta.x == 0 || Math.abs(delta.x) < Math.abs(delta.y)) {
				return null;
			}
			ScrollDescriptor descriptor = new ScrollDescriptor();
			descriptor.consumed = new Vector2D(delta.x, 0);
			descriptor.delta = new Vector2D(delta.x, 0);
			return descriptor;
		}

		@Override
		public Vector2D doScroll(Vector2D delta, Vector2D gestureStart, ScrollDescriptor scrollDescriptor) {
			pause();
			// Example: width 500 gives a 50 px step; a drag of 130 px takes two steps forward and
			// carries 30 px to the next scroll. A negative drag steps back. At the end of a
			// non-circular sequence the step fails but the distance is still used up.
			final float step = Math.max(1, getWidth() / 10f);
			_dragRemainder += delta.x;
			while (Math.abs(_dragRemainder) >= step) {
				stepFrame(_dragRemainder > 0);
				_dragRemainder -= Math.signum(_dragRemainder) * step;
			}
			return delta;
		}
	};

	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		// onSingleTapConfirmed is a double-tap listener method, so returning null with taps
		// disabled keeps taps from reaching it.
		return _overlay.tapEnabled ? _gestureListener : null;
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
		// Always applies the layer type and reports it as supported.
		setLayerType(layerType, null);
		return true;
	}

	/** One decoded frame while near or in view. */
	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
		// One frame's worth, sized from the first frame's declared size; 0 when that size is
		// unknown or the view is neither near nor in view.
		if (_frames.isEmpty() || (state != IContentLifecycle.LifecycleState.IN_VIEW && state != IContentLifecycle.LifecycleState.NEAR)) {
			return 0;
		}
		Asset frame = _frames.get(0);
		return frame.size == null ? 0 : _bitmapUtils.getEstimatedBitmapSizeInBytes(frame.size.width, frame.size.height);
	}

	@Override
	public ImageSequenceOverlay getData() {
		return _overlay;
	}

	@Override
	public DynamicContentContext getContentContext() {
		return _contentContext;
	}
}
