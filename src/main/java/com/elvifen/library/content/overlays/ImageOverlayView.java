/*
 * Draws an image overlay's asset inside its view, either fully through AssetView or, when asset
 * scaling is off, with its own layout rectangles. In that case the constructor sets up a screen
 * rect, a crop box and the overlay dimensions, and configures the renderer with scaling behavior,
 * declared asset size, window size and justification. onSizeChanged keeps the screen rect and
 * renderer window matched to the view size. onDraw swaps in a newly posted bitmap and calls
 * updateRects to place it within the screen. It then fills the area around the overlay rect with
 * the overlay's background color and draws the bitmap, or a pdfBackgroundColor fill when there is
 * no bitmap.
 */
package com.elvifen.library.content.overlays;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.elvifen.library.articlemodel.Asset;
import com.elvifen.library.articlemodel.Dimension;
import com.elvifen.library.articlemodel.ImageOverlay;
import com.elvifen.library.articlemodel.PdfAsset;
import com.elvifen.library.articlemodel.RasterAsset;
import com.elvifen.library.articlemodel.ScalingBehavior;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.collectionview.DynamicContentContext;
import com.elvifen.library.content.AbstractRenderer;
import com.elvifen.library.content.AssetView;
import com.elvifen.library.content.LoadPriority;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.image.RefCountedPdfBitmap;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.PdfUtils;

public class ImageOverlayView extends AssetView implements IOverlayView
	{

	/**
	 * Context handed in at construction and only returned by getContentContext.
	 */
	private final DynamicContentContext	_contentContext;

	private final ImageOverlay						_overlay;
	/**
	 * Fixed at construction; when true, all five rect and dimension fields below stay null and
	 * onSizeChanged and onDraw hand off to AssetView, so that path must not touch them.
	 */
	private final boolean									_useAssetScaling;

	/**
	 * The view's own bounds with origin 0,0, reset by onSizeChanged.
	 */
	private final Rect										_screenRect;
	/**
	 * Starts at the asset's declared size; updateRects replaces it with a PDF bitmap's crop box
	 * whenever that crop box is non-empty.
	 */
	private final Rect										_cropBox;
	/**
	 * Area the content occupies within the screen rect; background bands are painted outside it.
	 */
	private final Rect										_overlayRect;
	private final Dimension								_overlayDimensions;
	private final Dimension								_assetDimensions;

	/**
	 * The four bands around the overlay rect and their paint, created once and reused on every
	 * draw.
	 */
	private class Background
		{
		public final Rect		above	= new Rect();
		public final Rect		bottom	= new Rect();
		public final Rect		left	= new Rect();
		public final Rect		right	= new Rect();

		public final Paint	paint	= new Paint();
		}

	private final Background	_background							= new Background();

	public ImageOverlayView(final CollectionContext collectionContext,
			final DynamicContentContext contentContext,
			final ImageOverlay overlay, final Asset asset,
			final AbstractRenderer renderer,
			final LoadPriority.ContentType contentType,
			final float anchorScale,
			final SignalFactory signalFactory,
			final boolean useAssetScaling)
		{
		super(collectionContext, asset, renderer, contentType, anchorScale, 1.0f, signalFactory);

		if (contentContext == null)
			throw new IllegalArgumentException("Context is null");

		if (overlay == null)
			throw new IllegalArgumentException("Overlay is null");

		_contentContext = contentContext;

		_overlay = overlay;

		_useAssetScaling = useAssetScaling;

		if (_useAssetScaling)
			{
			_screenRect = null;
			_cropBox = null;
			_overlayRect = null;
			_overlayDimensions = null;
			_assetDimensions = null;
			}
		else
			{
			_screenRect = new Rect();
			_cropBox = new Rect();
			_overlayRect = new Rect();

			// initialize dimension. will get resized later anyway
			_screenRect.set(0, 0, _overlay.bounds.width(), _overlay.bounds.height());
			_overlayDimensions = new Dimension(_overlay.bounds.width(), _overlay.bounds.height());

			// A raster asset takes its size from the overlay's own asset and fails fast if that
			// size is missing; other assets use the size of the asset passed in.
			if (_asset instanceof RasterAsset)

				{
				if (overlay.asset.size == null)
					throw new IllegalArgumentException("pdfAsset size is null");

				_cropBox.set(0, 0, overlay.asset.size.width, overlay.asset.size.height);
				_assetDimensions = new Dimension(overlay.asset.size.width, overlay.asset.size.height);
				}
			else
				{
				_cropBox.set(0, 0, _asset.size.width, _asset.size.height);
				_assetDimensions = new Dimension(_asset.size.width, _asset.size.height);
				}
			// Fits the asset inside the overlay bounds, e.g. overlay 400x300 and asset 800x400
			// give min(0.5, 0.75) = 0.5; with ScalingBehavior.NONE the adjuster keeps its
			// inherited value.
			if (_overlay.scalingBehavior != ScalingBehavior.NONE)
				_scalingFactorAdjuster = Math.min((float) _overlayDimensions.width / _assetDimensions.width,
						(float) _overlayDimensions.height / _assetDimensions.height);

			// The window size set here is the overlay size and is replaced by the real view size
			// once onSizeChanged runs.
			_renderer.setScalingBehavior(_overlay.scalingBehavior);
			_renderer.setContentDeclaredSize(_assetDimensions);
			_renderer.setWindowSize(_overlayDimensions);
			_renderer.setHorizontalJustification(_overlay.horizontalJustification);
			_renderer.setVerticalJustification(_overlay.verticalJustification);
			}
		}

	@Override
	public
			void
			onSizeChanged(final int w, final int h, final int oldw, final int oldh)
		{
		// On the non-asset-scaling path the superclass handler is skipped.
		if (_useAssetScaling)
			{
			super.onSizeChanged(w, h, oldw, oldh);
			}
		else
			{
			_screenRect.set(0, 0, w, h);

			_renderer.setWindowSize(new Dimension(w, h));

			DpsLog.v(DpsLogCategory.PDF,
					"ImageOverlayView.onSizeChanged(overlay=%b) _screenRect(%d, %d, %d, %d)",
					true,
					_screenRect.left, _screenRect.top, _screenRect.right,
					_screenRect.bottom);
			}
		}

	@Override
	public
			void
			onDraw(final Canvas canvas)
		{
		if (_useAssetScaling)
			{
			super.onDraw(canvas);
			}
		else
			{

			// A posted bitmap takes over from the current one exactly once; the old canvas bitmap
			// is released first so it is not dropped while still referenced.
			if (_postedBitmap != null)
				{
				if (_canvasBitmap != null)
					{
					_canvasBitmap.release();
					_canvasBitmap = null;
					}
				_canvasBitmap = _postedBitmap;
				_postedBitmap = null;
				}

			// Draws only a bitmap that has a non-empty draw rect and was rendered at the current
			// scaling factor, and only when that factor differs from the anchor factor. For
			// example, a bitmap rendered at 2.0 while the view is at 1.5 is not shown. drawColor
			// with a transparent color uses source-over blending and leaves the canvas unchanged.
			if (_renderer.isViewportScalable())
				{
				if (_canvasBitmap == null ||
						_canvasBitmap.getDrawRect() == null ||
						_canvasBitmap.getDrawRect().isEmpty() ||
						_scalingFactor == _anchorScalingFactor ||
						_canvasBitmap.getScalingFactor() != _scalingFactor)
					{
					canvas.drawColor(Color.TRANSPARENT);
					}
				else
					{
					updateRects(_canvasBitmap.getDrawRect());
					// A failing draw is logged, so this frame simply shows nothing for the bitmap.
					try
						{
						canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
						}
					catch (final Exception e)
						{
						DpsLog.e(DpsLogCategory.PDF, e);
						}
					}
				}
			else
				{
				// Without a bitmap yet, the current viewport stands in as the source rect for
				// positioning.
				Rect viewport;
				if (_canvasBitmap == null)
					viewport = _currentViewport;
				else
					viewport = _canvasBitmap.getDrawRect();

				updateRects(viewport);
				paintBackgroundColor(canvas, _overlayRect, _overlay.backgroundColor);

				if (_canvasBitmap != null && _canvasBitmap.getBitmap() != null)
					{
					canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
					}
				else
					{
					// With no bitmap, the clip is narrowed to where the bitmap would go and that
					// area is filled with the overlay's PDF background color.
					canvas.clipRect(_canvasBitmapRect, Region.Op.INTERSECT);
					canvas.drawColor(_overlay.pdfBackgroundColor);
					}
				}
			}
		}

	/**
	 * The above and bottom bands span the full canvas width, while left and right cover only the
	 * overlay's height, so the bands never overlap. For example, a 100x100 canvas with overlay
	 * (10,20,90,80) gives above (0,0,100,20), bottom (0,80,100,100), left (0,20,10,80) and right
	 * (90,20,100,80). An empty band, such as above when the overlay touches the top, is not drawn.
	 */
	private void paintBackgroundColor(final Canvas canvas, final Rect overlayRect, final int backgroundColor)
		{
		// set rects for background
		_background.above.set(0, 0, canvas.getWidth(), overlayRect.top);
		_background.bottom.set(0, overlayRect.bottom, canvas.getWidth(), canvas.getHeight());
		_background.left.set(0, overlayRect.top, overlayRect.left, overlayRect.bottom);
		_background.right.set(overlayRect.right, overlayRect.top, canvas.getWidth(), overlayRect.bottom);

		// paint background color for those rects
		_background.paint.setColor(backgroundColor);
		if (!_background.above.isEmpty())
			canvas.drawRect(_background.above, _background.paint);
		if (!_background.left.isEmpty())
			canvas.drawRect(_background.left, _background.paint);
		if (!_background.right.isEmpty())
			canvas.drawRect(_background.right, _background.paint);
		if (!_background.bottom.isEmpty())
			canvas.drawRect(_background.bottom, _background.paint);

		}

	private void
			updateRects(final Rect sourceRect)
		{
		// The crop box is taken from the PDF bitmap only while that bitmap still holds pixels.
		Rect cropBoxFromPDF = null;
		if (_canvasBitmap instanceof RefCountedPdfBitmap && _canvasBitmap.getBitmap() != null)
			cropBoxFromPDF =
					((RefCountedPdfBitmap) _canvasBitmap).getCropBox();

		if (cropBoxFromPDF != null && !cropBoxFromPDF.isEmpty())
			_cropBox.set(cropBoxFromPDF);

		// PdfUtils places the crop box inside the screen according to scaling behavior, current
		// scaling factor and justification.
		_overlayRect.set(PdfUtils.calculateOverlayRect(
				new Dimension(_screenRect.width(), _screenRect.height()),
				new Dimension(_cropBox.width(), _cropBox.height()),
				_overlay.scalingBehavior, _scalingFactor,
				_overlay.verticalJustification, _overlay.horizontalJustification));

		// The bitmap origin is the overlay's top-left, moved right or down to the source rect's
		// corner when that is larger, e.g. overlay left 10 and source left 40 give tx 40.
		int tx = _overlayRect.left;
		int ty = _overlayRect.top;

		if (sourceRect != null && !sourceRect.isEmpty())
			{
			tx = Math.max(tx, sourceRect.left);
			ty = Math.max(ty, sourceRect.top);
			}

		// A scalable PDF bitmap is drawn at its pixel size; in every other case the bitmap is
		// stretched to the overlay rect's size.
		if (_asset instanceof PdfAsset && _renderer.isViewportScalable() &&
				_canvasBitmap != null && _canvasBitmap.getBitmap() != null)

			{
			_canvasBitmapRect.set(tx,
					ty,
					_canvasBitmap.getBitmap().getWidth() + tx,
					_canvasBitmap.getBitmap().getHeight() + ty);
			}
		else
			{
			_canvasBitmapRect.set(tx, ty,
					_overlayRect.width() + tx,
					_overlayRect.height() + ty);
			}
		// Applies only to isomorphic scaling with overlay and asset dimensions equal and a crop
		// box within 2 px of the asset size. Each edge within 2 px of the screen edge is moved
		// onto it, e.g. left 2 becomes 0 but left 3 stays.
		if (_overlay.scalingBehavior == ScalingBehavior.ISOMORPHIC
				&& _overlayDimensions.equals(_assetDimensions)
				&& Math.abs(_assetDimensions.width - _cropBox.width()) < 3
				&& Math.abs(_assetDimensions.height - _cropBox.height()) < 3)
			{
			// Snap canvasBitmapRect to screenRect when the image is almost filling the same space
			_canvasBitmapRect.left =
					Math.abs(_canvasBitmapRect.left - _screenRect.left) < 3 ? _screenRect.left
							: _canvasBitmapRect.left;
			_canvasBitmapRect.top =
					Math.abs(_canvasBitmapRect.top - _screenRect.top) < 3 ? _screenRect.top : _canvasBitmapRect.top;
			_canvasBitmapRect.right =
					Math.abs(_canvasBitmapRect.right - _screenRect.right) < 3 ? _screenRect.right
							: _canvasBitmapRect.right;
			_canvasBitmapRect.bottom =
					Math.abs(_canvasBitmapRect.bottom - _screenRect.bottom) < 3 ? _screenRect.bottom
							: _canvasBitmapRect.bottom;

			// The overlay rect follows the snapped rect so the background bands meet the bitmap
			// edges exactly.
			_overlayRect.set(_canvasBitmapRect);
			}

		}

	//
	// * * * Public API * * *
	//

	@Override
	public
			ImageOverlay
			getData()
		{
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
