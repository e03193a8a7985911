package com.elvifen.library.content;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import com.google.common.util.concurrent.FutureCallback;
import com.elvifen.library.MainApplication;
import com.elvifen.library.articlemodel.Asset;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.collectionview.controller.WindowLocation;
import com.elvifen.library.content.delegates.ContentLifecycleDelegate;
import com.elvifen.library.content.delegates.IContentLifecycle;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.image.RefCountedBitmap;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.BitmapUtils;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;

import javax.inject.Inject;

/**
 * Draws one asset (a raster image or a PDF page) from the bitmap its renderer produces. Rendering
 * starts when the content comes near or into view and the bitmap is dropped once it is outside.
 * The bitmap is stretched over the view, except for a viewport scalable renderer, whose bitmap
 * covers only the visible part of the zoomed asset and is drawn only while zoomed.
 *
 * Rendering runs at the anchor scale times the scaling factor adjuster, the ratio of the asset's
 * units to its holder's units.
 */
public class AssetView extends View implements IContent, IScalableContent {

	@Inject ThreadUtils _threadUtils;
	@Inject MemoryManager _memoryManager;
	@Inject BitmapUtils _bitmapUtils;

	protected final CollectionContext _context;
	protected final Asset _asset;
	protected final AbstractRenderer _renderer;
	protected final LoadPriority.ContentType _contentType;

	protected float _anchorScalingFactor;
	protected float _scalingFactor;
	protected float _scalingFactorAdjuster;

	/** The last bitmap the renderer delivered, not yet taken over by onDraw. */
	protected RefCountedBitmap _postedBitmap = null;
	/** The bitmap onDraw draws. */
	protected RefCountedBitmap _canvasBitmap = null;
	/** The visible part of this view at the current scale, in this view's pixels. */
	protected final Rect _currentViewport = new Rect();
	protected final Rect _canvasBitmapRect = new Rect();

	protected final ContentLifecycleDelegate _lifecycleDelegate;

	private boolean _loaded = false;

	private final Runnable _invalidateRunnable = new Runnable() {
		@Override
		public void run() {
			invalidate();
		}
	};

	public AssetView(CollectionContext collectionContext, Asset asset, AbstractRenderer renderer,
			LoadPriority.ContentType contentType, float anchorScalingFactor, float scalingFactorAdjuster,
			SignalFactory signalFactory) {
		super(collectionContext.getActivity());

		// Subclasses read their injected fields right after this constructor returns.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		if (asset == null || renderer == null) {
			throw new IllegalArgumentException("Asset and renderer must not be null");
		}

		_context = collectionContext;
		_asset = asset;
		_renderer = renderer;
		_contentType = contentType;
		_anchorScalingFactor = anchorScalingFactor;
		_scalingFactor = anchorScalingFactor;
		_scalingFactorAdjuster = scalingFactorAdjuster;

		_lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {
			@Override
			public void onInView() {
				super.onInView();
				load();
			}

			@Override
			public void onNear(int subPriority, WindowLocation location) {
				super.onNear(subPriority, location);
				load();
			}

			@Override
			public void onFar(int subPriority, WindowLocation location) {
				super.onFar(subPriority, location);
				// Far content keeps what it has; a pending render only gets the lower priority.
				_renderer.setLoadPriority(getLoadPriority());
			}

			@Override
			public void onOutside() {
				super.onOutside();
				unload();
			}

			@Override
			public void onExitFar() {
				super.onExitFar();
				unload();
				_renderer.unload();
			}
		};

		if (_renderer.isViewportScalable()) {
			// Nothing is needed from a viewport layer until the content is zoomed.
			_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
		}
	}

	//
	// Loading
	//

	private final FutureCallback<RefCountedBitmap> _renderCallback = new FutureCallback<RefCountedBitmap>() {
		@Override
		public void onSuccess(RefCountedBitmap bitmap) {
			if (bitmap == null) {
				return;
			}
			synchronized (AssetView.this) {
				if (!isLoaded()) {
					// Unloaded while rendering.
					bitmap.release();
					return;
				}
				postBitmap(bitmap);
			}
		}

		@Override
		public void onFailure(Throwable throwable) {
			if (throwable instanceof CancellationException) {
				return;
			}
			if (throwable instanceof OutOfMemoryError || throwable.getCause() instanceof OutOfMemoryError) {
				_memoryManager.onOutOfMemory(AssetView.this, _lifecycleDelegate.getLifecycleState());
			} else {
				DpsLog.e(DpsLogCategory.ARTICLE_VIEW, throwable, "Rendering failed: %s", _renderer);
			}
		}
	};

	private synchronized boolean isLoaded() {
		return _loaded;
	}

	private void load() {
		synchronized (this) {
			_loaded = true;
		}
		_renderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
		if (_renderer.isViewportScalable()) {
			// Rendered only for a zoomed, positioned viewport.
			if (_scalingFactor != _anchorScalingFactor && !_currentViewport.isEmpty()) {
				renderViewport();
			}
		} else if (!hasBitmap()) {
			_renderer.renderAsync(_renderCallback);
		}
	}

	private void renderViewport() {
		_renderer.cancel();
		_renderer.setViewport(new Rect(_currentViewport));
		_renderer.renderAsync(_renderCallback);
	}

	private synchronized boolean hasBitmap() {
		return _postedBitmap != null || _canvasBitmap != null;
	}

	private void unload() {
		_renderer.cancel();
		synchronized (this) {
			_loaded = false;
			if (_postedBitmap != null) {
				_postedBitmap.release();
				_postedBitmap = null;
			}
			if (_canvasBitmap != null) {
				_canvasBitmap.release();
				_canvasBitmap = null;
			}
		}
		if (!_renderer.isViewportScalable()) {
			_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
		}
		_threadUtils.runOnUiThread(_invalidateRunnable);
	}

	/**
	 * Hands a rendered bitmap to the view; any earlier one not yet drawn is released. Called on
	 * the renderer's thread.
	 */
	protected synchronized void postBitmap(RefCountedBitmap bitmap) {
		if (_postedBitmap != null) {
			_postedBitmap.release();
		}
		_postedBitmap = bitmap;
		_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
		_threadUtils.runOnUiThread(_invalidateRunnable);
	}

	//
	// Drawing
	//

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		_canvasBitmapRect.set(0, 0, w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		RefCountedBitmap bitmap;
		synchronized (this) {
			if (_postedBitmap != null) {
				if (_canvasBitmap != null) {
					_canvasBitmap.release();
				}
				_canvasBitmap = _postedBitmap;
				_postedBitmap = null;
			}
			bitmap = _canvasBitmap;
		}

		if (bitmap == null || bitmap.getBitmap() == null) {
			return;
		}

		if (_renderer.isViewportScalable()) {
			// A viewport bitmap is only right for the scale it was rendered at, and is not shown
			// at the anchor scale, where the full-page layer below is sharp.
			Rect drawRect = bitmap.getDrawRect();
			if (drawRect == null || drawRect.isEmpty() || _scalingFactor == _anchorScalingFactor
					|| bitmap.getScalingFactor() != _scalingFactor * _scalingFactorAdjuster) {
				return;
			}
			canvas.drawBitmap(bitmap.getBitmap(), null, drawRect, null);
		} else {
			_canvasBitmapRect.set(0, 0, getWidth(), getHeight());
			canvas.drawBitmap(bitmap.getBitmap(), null, _canvasBitmapRect, null);
		}
	}

	//
	// IScalableContent
	//

	/**
	 * @param clipRegion the visible part of this view at the new scale, in its pixels
	 * @param isRendering true when the scale has settled, which renders a zoomed viewport
	 */
	@Override
	public void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect clipRegion,
			boolean isRendering) {
		_anchorScalingFactor = anchorScalingFactor;
		_scalingFactor = currentScalingFactor;
		_renderer.setScalingFactor(anchorScalingFactor * _scalingFactorAdjuster, currentScalingFactor * _scalingFactorAdjuster);
		if (clipRegion != null) {
			_currentViewport.set(clipRegion);
		}
		if (_renderer.isViewportScalable() && isRendering && isLoaded()
				&& _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW
				&& _scalingFactor != _anchorScalingFactor && !_currentViewport.isEmpty()) {
			renderViewport();
		}
		invalidate();
	}

	@Override
	public void setViewportWhenScaled(Rect viewport, boolean isMoving) {
		if (viewport == null) {
			return;
		}
		_currentViewport.set(viewport);
		if (_renderer.isViewportScalable() && !isMoving && isLoaded()
				&& _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW
				&& _scalingFactor != _anchorScalingFactor && !_currentViewport.isEmpty()) {
			renderViewport();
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
	public boolean setLayerType(int layer) {
		setLayerType(layer, null);
		return true;
	}

	/**
	 * The bytes of the bitmap this view holds in the given state: the asset at the render scale,
	 * or for a viewport layer the visible part; nothing outside.
	 */
	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState currentState) {
		switch (currentState) {
			case IN_VIEW:
			case NEAR:
			case FAR:
				break;
			default:
				return 0;
		}
		if (_renderer.isViewportScalable()) {
			if (currentState != IContentLifecycle.LifecycleState.IN_VIEW || _scalingFactor == _anchorScalingFactor) {
				return 0;
			}
			return _bitmapUtils.getEstimatedBitmapSizeInBytes(_currentViewport.width(), _currentViewport.height());
		}
		if (_asset.size == null) {
			return 0;
		}
		float scale = _renderer instanceof PdfAssetRenderer ? _anchorScalingFactor * _scalingFactorAdjuster : 1.0f;
		return _bitmapUtils.getEstimatedBitmapSizeInBytes(Math.round(_asset.size.width * scale),
				Math.round(_asset.size.height * scale));
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ", " + _renderer;
	}
}
