/*
 * Displays a rendered PDF page region and makes the page's hyperlinks tappable. When the first
 * bitmap arrives, the asset's links are clipped to this view's sub-page region and moved to its
 * origin. Each scaling change then recomputes their pixel rectangles, and single taps are tested
 * against these to navigate. A preference can also draw the link rectangles onto each posted
 * bitmap.
 */
package com.elvifen.library.content;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.adobe.mupdf.LinkInfo;
import com.adobe.mupdf.LinkInfoExternal;
import com.adobe.mupdf.LinkInfoInternal;
import com.adobe.mupdf.LinkInfoRemote;
import com.elvifen.library.articlemodel.PdfAsset;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.collectionview.gesture.HasOnDoubleTapListener;
import com.elvifen.library.collectionview.gesture.HasOnGestureListener;
import com.elvifen.library.collectionview.gesture.OnGestureListener;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.image.RefCountedBitmap;
import com.elvifen.library.image.RefCountedPdfBitmap;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.PreferencesService;

import java.util.ArrayList;

import javax.inject.Inject;

public class PdfAssetView extends AssetView implements HasOnDoubleTapListener, HasOnGestureListener {

    @Inject PreferencesService _preferencesService;

	private final PdfAsset _pdfAsset;
	/**
	 * Guards the one-time link fetch in postBitmap and is cleared on the first call.
	 */
	private boolean _firstPostBitmap = true;
	/**
	 * Copied from the renderer at construction and used in the same coordinates as the asset's
	 * link rects; links wholly outside it are dropped.
	 */
	private final RectF _subPageRegion;
	/**
	 * Stays null until the first bitmap is posted, so taps before that are never handled; it holds
	 * new LinkInfo copies, not the asset's own objects.
	 */
	private ArrayList<LinkInfo> _hyperLinksInSubPageRegion = null;

	/**
	 * Read once at construction, so changing the preference later does not affect an existing
	 * view.
	 */
	private final boolean _hyperlinkOutlinerEnabled;

	public PdfAssetView(CollectionContext collectionContext, PdfAsset asset, PdfAssetRenderer renderer,
			LoadPriority.ContentType contentType, float anchorScalingFactor, float scalingFactorAdjuster,
			SignalFactory signalFactory) {
		super(collectionContext, asset, renderer, contentType, anchorScalingFactor, scalingFactorAdjuster,
				signalFactory);
		_pdfAsset = asset;
		_subPageRegion = new RectF(renderer.getSubPageRegion());

		_hyperlinkOutlinerEnabled = _preferencesService.getBoolean("EnablePdfHyperlinkOutliner", false);
	}

	private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			boolean handled = false;
			if (_hyperLinksInSubPageRegion != null && !_hyperLinksInSubPageRegion.isEmpty()) {
				// Converts the raw screen position into view-local pixels, the space scaledRect
				// uses. Example: a tap at raw (300, 500) on a view placed at (100, 200) gives
				// (200, 300).
				int[] location = new int[2];
				getLocationOnScreen(location);
				PointF pointClicked = new PointF();
				pointClicked.x = e.getRawX() - location[0];
				pointClicked.y = e.getRawY() - location[1];
				// The loop does not stop at the first match, so every link whose rect contains the
				// point is acted on.
				for (int i = 0; i < _hyperLinksInSubPageRegion.size(); i++) {
					final LinkInfo hyperlink = _hyperLinksInSubPageRegion.get(i);
					if (hyperlink.scaledRect != null && hyperlink.scaledRect.contains(pointClicked.x, pointClicked.y)) {
						if (hyperlink instanceof LinkInfoExternal) {
							DpsLog.v(DpsLogCategory.PDF_HYPER_LINK, "ExternalHyperlink: %s is tapped.",
									((((LinkInfoExternal) hyperlink).url)));
							Uri uri = Uri.parse(((LinkInfoExternal) hyperlink).url);
							// URLs starting with navto go to in-app navigation; any other URL goes
							// to the general URI handler.
							if (uri.toString().startsWith("navto")) {
								_context.getNavigationController().handleNavToUri(uri);
							} else {
								_context.getNavigationController().handleUri(null, uri, true);
							}
							handled = true;
						} else if (hyperlink instanceof LinkInfoInternal) {
							DpsLog.v(DpsLogCategory.PDF_HYPER_LINK, "InternalHyperlink: %d is tapped.",
									(((LinkInfoInternal) hyperlink).pageNumber));
							String linkString = "navto://relative/current#"
									+ Integer.toString(((LinkInfoInternal) hyperlink).pageNumber);
							_context.getNavigationController().handleNavToUri(Uri.parse(linkString));
							handled = true;
						} else if (hyperlink instanceof LinkInfoRemote) {
							// This type of hyperlink is not supported by PDF
							// Viewer for now.
							DpsLog.v(DpsLogCategory.PDF_HYPER_LINK, "RemoteHyperlink: %s %d is tapped.",
									(((LinkInfoRemote) hyperlink).fileSpec), ((LinkInfoRemote) hyperlink).pageNumber);
						} else {
							DpsLog.e(DpsLogCategory.PDF_HYPER_LINK, "Unknown Hyperlink is tapped: %s",
									hyperlink.toString());
						}

					}
				}
			}
			// Only external and internal links set handled; a tap on a remote or unknown link, or
			// on no link, returns false.
			return handled;
		}
	};

	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		return _gestureListener;
	}

	@Override
	public void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect clipRegion,
			boolean isRendering) {
		super.setScalingFactor(anchorScalingFactor, currentScalingFactor, clipRegion, isRendering);
		// Link pixel rects depend on _scalingFactor, so they are recomputed after the superclass
		// has processed the new factors.
		updateHyperLinks();
	}

	@Override
	protected synchronized void postBitmap(RefCountedBitmap bitmap) {
		// Links are fetched on the first bitmap rather than in the constructor; because the method
		// is synchronized, concurrent posts cannot both fetch.
		if (_firstPostBitmap) {
			_firstPostBitmap = false;
			fetchAndUpdateHyperLinks();
		}

		// Any bitmap posted here must be a RefCountedPdfBitmap, or the cast throws
		// ClassCastException.
		RefCountedPdfBitmap pdfBitmap = (RefCountedPdfBitmap) bitmap;

		// Outlines are drawn into the bitmap's own pixels before the superclass receives it.
		if (_hyperlinkOutlinerEnabled) {
			outlinePdfHyperlink(pdfBitmap);
		}

		super.postBitmap(pdfBitmap);
	}

	private void fetchAndUpdateHyperLinks() {

		// If the asset has no link array, the list stays null and the view reacts to no taps.
		if (_pdfAsset != null && _pdfAsset.hyperLinks != null) {

			_hyperLinksInSubPageRegion = new ArrayList<LinkInfo>();

			LinkInfo[] hyperLinksInPage = _pdfAsset.hyperLinks;

			for (int i = 0; i < hyperLinksInPage.length; i++) {
				LinkInfo hyperLink = hyperLinksInPage[i];
				// Copied first because RectF.intersect overwrites the rect with the intersection,
				// and the asset's own rect must stay unchanged.
				RectF rect = new RectF(hyperLink.rect);
				if (rect.intersect(_subPageRegion)) {
					// Example: link (100, 200, 300, 250) inside region (50, 150, 400, 600) stays
					// whole and the offset gives (50, 50, 250, 100); a link only partly inside
					// keeps just its inside part.
					rect.offset(-_subPageRegion.left, -_subPageRegion.top);
					_hyperLinksInSubPageRegion.add(copyLinkInfoWithNewRect(hyperLink, rect));
				}
			}

			// Scaled rects are computed right away so taps work before the next scaling change.
			updateHyperLinks();
		}
	}

	/**
	 * Multiplies each region-relative rect by _scalingFactor: (50, 50, 250, 100) at factor 2
	 * becomes (100, 100, 500, 200). A new RectF is assigned each time rather than changing the old
	 * one.
	 */
	private void updateHyperLinks() {

		if (_hyperLinksInSubPageRegion != null && !_hyperLinksInSubPageRegion.isEmpty()) {
			for (int i = 0; i < _hyperLinksInSubPageRegion.size(); i++) {
				LinkInfo hyperlink = _hyperLinksInSubPageRegion.get(i);
				RectF rect = hyperlink.rect;
				RectF scaledRect = new RectF(rect.left * _scalingFactor, rect.top * _scalingFactor, rect.right
						* _scalingFactor, rect.bottom * _scalingFactor);
				hyperlink.scaledRect = scaledRect;
			}
		}
	}

	private void outlinePdfHyperlink(RefCountedPdfBitmap pdfBitmap) {
		// Nothing is drawn when there are no links or no bitmap, and links whose scaledRect is
		// still null are skipped.
		if (_hyperLinksInSubPageRegion != null && !_hyperLinksInSubPageRegion.isEmpty() && pdfBitmap != null) {
			Bitmap bitmap = pdfBitmap.getBitmap();
			// Android's Canvas constructor throws IllegalStateException for an immutable bitmap,
			// so the posted bitmap must be mutable.
			Canvas canvas = new Canvas(bitmap);

			for (int i = 0; i < _hyperLinksInSubPageRegion.size(); i++) {
				LinkInfo hyperLink = _hyperLinksInSubPageRegion.get(i);
				if (hyperLink.scaledRect != null) {
					Paint newPaint = new Paint();
					newPaint.setColor(Color.BLUE);
					newPaint.setStrokeWidth(2);
					newPaint.setStyle(Paint.Style.STROKE);
					canvas.drawRect(hyperLink.scaledRect.left, hyperLink.scaledRect.top, hyperLink.scaledRect.right,
							hyperLink.scaledRect.bottom, newPaint);
				}
			}
		}
	}

	/**
	 * Builds a LinkInfo of the same subtype with the given rect and the original target fields;
	 * for any other subtype it logs an error and returns null.
	 */
	private LinkInfo copyLinkInfoWithNewRect(LinkInfo hyperLink, RectF rectF) {
		LinkInfo newHyperLink = null;

		if (hyperLink instanceof LinkInfoExternal) {
			newHyperLink = new LinkInfoExternal(rectF.left, rectF.top, rectF.right, rectF.bottom,
					((LinkInfoExternal) hyperLink).url);
		} else if (hyperLink instanceof LinkInfoInternal) {
			newHyperLink = new LinkInfoInternal(rectF.left, rectF.top, rectF.right, rectF.bottom,
					((LinkInfoInternal) hyperLink).pageNumber);
		} else if (hyperLink instanceof LinkInfoRemote) {
			newHyperLink = new LinkInfoRemote(rectF.left, rectF.top, rectF.right, rectF.bottom,
					((LinkInfoRemote) hyperLink).fileSpec, ((LinkInfoRemote) hyperLink).pageNumber,
					((LinkInfoRemote) hyperLink).newWindow);
        } else {
            DpsLog.e(DpsLogCategory.PDF_HYPER_LINK, "Invalid LinkInfo");
        }

		return newHyperLink;
	}
}
