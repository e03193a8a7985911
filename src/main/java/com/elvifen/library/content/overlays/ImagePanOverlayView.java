/*
 * Shows an image-pan overlay as a pan-and-zoom ScrollView2D around a content view. A raster asset
 * gets one AssetView; a PDF asset gets a CrossfadeView of two AssetViews built with different
 * renderers. The constructor injects its factories first, then builds a lifecycle delegate that
 * forwards visibility events to the content. It sets the scroll limits and the initial scroll
 * position and installs tap handling. The overlay starts disabled, with content hidden and
 * gestures off. A single tap enables it, while a double tap or losing focus disables it again and
 * resets scale and scroll.
 */
package com.elvifen.library.content.overlays;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.elvifen.library.MainApplication;
import com.elvifen.library.articlemodel.ImagePanOverlay;
import com.elvifen.library.articlemodel.Overlay;
import com.elvifen.library.articlemodel.PdfAsset;
import com.elvifen.library.articlemodel.RasterAsset;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.collectionview.DynamicContentContext;
import com.elvifen.library.collectionview.controller.WindowLocation;
import com.elvifen.library.content.AssetView;
import com.elvifen.library.content.CrossfadeView;
import com.elvifen.library.content.IContent;
import com.elvifen.library.content.LoadPriority;
import com.elvifen.library.content.RendererFactory;
import com.elvifen.library.content.ScrollView2D;
import com.elvifen.library.content.delegates.ContentLifecycleDelegate;
import com.elvifen.library.content.delegates.IContentLifecycle;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.factories.ViewFactory;

import javax.inject.Inject;

/**
 * A zoomable and pannable View of a {@link ImagePanOverlay}
 */
public class ImagePanOverlayView implements IOverlayView
	{
	/**
	 * Both factories are null until the inject call in the constructor fills them.
	 */
	@Inject ViewFactory						_viewFactory;
	@Inject RendererFactory				_rendererFactory;

	private final DynamicContentContext	_contentContext;

	private final ImagePanOverlay				_overlay;
	private final IContent								_contentView;
	private final ContentLifecycleDelegate	_lifecycleDelegate;

	private final ScrollView2D						_scrollView;
	/**
	 * Remembered so that re-enabling the overlay restores scaling only when zooming is possible.
	 */
	private final boolean									_scalingEnabled;
	/**
	 * Scroll target restored every time the overlay is disabled.
	 */
	private final int											_initialScrollX;
	private final int											_initialScrollY;

	public ImagePanOverlayView(final CollectionContext collectionContext,
			final DynamicContentContext contentContext,
			final ImagePanOverlay imagePanOverlay,
			final float anchorScale,
			final SignalFactory signalFactory)
		{
		if (collectionContext == null || contentContext == null || imagePanOverlay == null)
			throw new IllegalArgumentException("context and overlay must not be null");

		// Must run before the renderer and scroll views are created, because those steps use the
		// injected factories.
		MainApplication.getApplication().getApplicationGraph().inject(ImagePanOverlayView.this);

		_contentContext = contentContext;

		_overlay = imagePanOverlay;

		final Rect initialViewport;
		// With no initial viewport, the whole asset is the starting view.
		if (_overlay.initialViewport == null)
			{
			initialViewport = new Rect(0, 0, _overlay.asset.size.width, _overlay.asset.size.height);
			}
		else
			{
			initialViewport = _overlay.initialViewport;
			}

		if (_overlay.asset instanceof RasterAsset)
			{
			_contentView = new AssetView(collectionContext,
					_overlay.asset,
					_rendererFactory.rendererForAsset(_overlay.asset),
					LoadPriority.ContentType.OVERLAY,
					anchorScale,
					1.0f,
					signalFactory);
			}
		else if (_overlay.asset instanceof PdfAsset)
			{
			final AssetView foreground = new AssetView(collectionContext,
					_overlay.asset,
					_rendererFactory.rendererForAsset(_overlay.asset),
					LoadPriority.ContentType.OVERLAY,
					anchorScale,
					1.0f,
					signalFactory);

			// The second view of the same PDF asset uses a dedicated PDF renderer and the
			// OVERLAY_VIEWPORT content type, and the crossfade switches between the two.
			final AssetView viewport = new AssetView(collectionContext,
					_overlay.asset,
					_rendererFactory.rendererForPdfAsset((PdfAsset) _overlay.asset, true, null),
					LoadPriority.ContentType.OVERLAY_VIEWPORT,
					anchorScale,
					1.0f,
					signalFactory);
			_contentView = new CrossfadeView(collectionContext.getActivity(),
					LoadPriority.ContentType.OVERLAY,
					null,
					foreground,
					viewport,
					signalFactory,
					200);
			}
		else
			throw new IllegalArgumentException("Unhandled asset type " + _overlay.asset);

		// Passes each visibility event to the content after its own handling, except focus
		// changes. Losing focus also disables the overlay.
		_lifecycleDelegate = new OverlayLifecycleDelegate(this, null, signalFactory)
			{
				@Override
				public void onInView()
					{
					super.onInView();
					_contentView.getLifecycleDelegate().onInView();
					}

				@Override
				public void onNear(final int enterLoadPriority, final WindowLocation enteringFrom)
					{
					super.onNear(enterLoadPriority, enteringFrom);
					_contentView.getLifecycleDelegate().onNear(enterLoadPriority, enteringFrom);
					}

				@Override
				public void onFar(final int enterLoadPriority, final WindowLocation enteringFrom)
					{
					super.onFar(enterLoadPriority, enteringFrom);
					_contentView.getLifecycleDelegate().onFar(enterLoadPriority, enteringFrom);
					}

				@Override
				public void onOutside()
					{
					super.onOutside();
					_contentView.getLifecycleDelegate().onOutside();
					}

				@Override
				public void onExitFar()
					{
					super.onExitFar();
					_contentView.getLifecycleDelegate().onExitFar();
					}

				@Override
				public void onFocus()
					{
					super.onFocus();
					}

				@Override
				public void onUnfocus()
					{
					super.onUnfocus();
					setOverlayEnabled(false);
					}

				@Override
				public IContentLifecycle.ReadyState getReadyState()
					{
					// Reports full readiness regardless of the content's loading state.
					return IContentLifecycle.ReadyState.FULL;
					}
			};

		_scrollView = _viewFactory.createScrollView(collectionContext.getActivity());
		_scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);

		final float boundsWidth = _overlay.bounds.width();
		final float boundsHeight = _overlay.bounds.height();

		final float scrollingLayoutWidthScale = _overlay.asset.size.width / boundsWidth;
		final float scrollingLayoutHeightScale = _overlay.asset.size.height / boundsHeight;

		_scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE, _overlay.bounds.width(),
				scrollingLayoutWidthScale, _overlay.bounds.height(),
				scrollingLayoutHeightScale, false);

		final float maxZoom = 1.0f;

		// Zoom at which the asset fills the bounds in at least one direction, capped at 1. For
		// example, bounds 400x300 and asset 800x1200 give max(0.5, 0.25) = 0.5. An asset no larger
		// than the bounds yields 1.
		final float equalizingZoom = Math.min(Math.max(boundsWidth / _overlay.asset.size.width, boundsHeight
				/ _overlay.asset.size.height), maxZoom);

		// Zoom that makes the initial viewport fill the bounds; finalZoom clamps it between
		// equalizingZoom and 1. For example, a 400x600 viewport in 400x300 bounds gives max(1.0,
		// 0.5) = 1.0.
		final float initialZoom = Math.max(boundsWidth / initialViewport.width(),
				boundsHeight / initialViewport.height());

		final float finalZoom = Math.min(Math.max(initialZoom, equalizingZoom), maxZoom);

		_scrollView.addView(_contentView.getView(), 0,
				new RelativeLayout.LayoutParams(_overlay.asset.size.width, _overlay.asset.size.height));

		// When equalizingZoom reaches 1, the minimum and maximum zoom are equal, so scaling is
		// turned off.
		_scalingEnabled = equalizingZoom != maxZoom;
		_scrollView.setScalingEnabled(_scalingEnabled);
		_scrollView.setScalingLimits(equalizingZoom, maxZoom, finalZoom, true);
		_scrollView.setDoubletapEnabled(false);

		// Starts at the viewport origin and is shifted by the anchor for zooms below 1. For
		// example, left 100, anchor x 0.5, width 400 and finalZoom 0.5 give 100 + 0.5*400*(-0.5) =
		// 0; at finalZoom 1 there is no shift. The int cast truncates toward zero.
		_initialScrollX = (int) (initialViewport.left + (_overlay.anchorPoint.x * boundsWidth * (finalZoom - 1)));
		_initialScrollY = (int) (initialViewport.top + (_overlay.anchorPoint.y * boundsHeight * (finalZoom - 1)));

		_scrollView.setVerticalScrollBarEnabled(false);
		_scrollView.setHorizontalScrollBarEnabled(false);

		_scrollView.setGestureListener(new ScrollView2D.ScrollView2DGestureListener()
			{
				@Override
				public boolean onSingleTapConfirmed(final MotionEvent e)
					{
					// return value wether we consumed the event
					boolean returnValue = true;

					// A tap is consumed only to enable a hidden overlay; otherwise it is left for
					// other handlers.
					if (_scrollView.getContentView().getVisibility() == View.INVISIBLE)
						{
						setOverlayEnabled(true);
						}
					else
						{
						returnValue = false;
						}
					return returnValue;
					}

				@Override
				public boolean onDoubleTap(final MotionEvent e)
					{
					boolean returnValue = false;

					// Double tap closes a visible overlay; double-tap zooming is disabled on the
					// scroll view.
					if (_scrollView.getContentView().getVisibility() == View.VISIBLE)
						{
						setOverlayEnabled(false);
						returnValue = true;
						}

					return returnValue;
					}
			});

		// Starts disabled so the content is hidden and positioned at its initial scroll.
		setOverlayEnabled(false);
		}

	//
	// * * * Initialization / Configuration * * *
	//

	private void
			setOverlayEnabled(final boolean enable)
		{
		// Enabling restores scaling only if the zoom limits allow it.
		if (enable == true)
			{
			_scrollView.getContentView().setVisibility(View.VISIBLE);
			_scrollView.setScrollingEnabled(true);
			_scrollView.setScalingEnabled(_scalingEnabled);
			}
		else
			{
			// Disabling hides the content and stops gestures, then resets scale and finishes any
			// animation before scrolling back to the stored initial position.
			_scrollView.getContentView().setVisibility(View.INVISIBLE);
			_scrollView.setScrollingEnabled(false);
			_scrollView.setScalingEnabled(false);

			_scrollView.setScaleToDefault();
			_scrollView.finishAnimation();

			_scrollView.scrollToScaledPosition(_initialScrollX, _initialScrollY, false, true);
			}
		}

	//
	// * * * Public API * * *
	//

	@Override
	public
			View
			getView()
		{
		// Returns the scroll view that wraps the content, not the content view itself.
		return _scrollView;
		}

	@Override
	public
			IContentLifecycle
			getLifecycleDelegate()
		{
		return _lifecycleDelegate;
		}

	@Override
	public
			boolean
			setLayerType(final int layerType)
		{
		// this should fwd to the foreground contentView
		return _contentView.setLayerType(layerType);
		}

	@Override
	public
			int
			getMemoryEstimate(final IContentLifecycle.LifecycleState infrastructureState)
		{
		// The estimate is the content's alone; the scroll view adds nothing to it.
		return _contentView.getMemoryEstimate(infrastructureState);
		}

	@Override
	public
			Overlay
			getData()
		{
		// Returns the overlay model given at construction.
		return _overlay;
		}

	@Override
	public
			DynamicContentContext
			getContentContext()
		{
		return _contentContext;
		}
	}
