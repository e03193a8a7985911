package com.elvifen.library.utils;

import android.graphics.Point;
import android.graphics.Rect;

import com.elvifen.library.articlemodel.Dimension;
import com.elvifen.library.articlemodel.HorizontalJustification;
import com.elvifen.library.articlemodel.PdfAsset;
import com.elvifen.library.articlemodel.ScalingBehavior;
import com.elvifen.library.articlemodel.VerticalJustification;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.image.BitmapFactory;

import javax.inject.Inject;

/**
 * Utility functions to manipulate PDF coordinates.
 */
public class PdfUtils {
    /**
     * Filled only by PdfUtils$$StaticInjection.inject(); until that runs, this field is null.
     */
    @Inject
    static PreferencesService _preferencesService;

    public static boolean enableMuPDF = true;

    /**
     * Calculate scaled size of an input size
     *
     * @param oldSize  input size
     * @param newScale new scale of the input size
     * @return Dimension
     */
    public static Dimension calScaledSize(Dimension oldSize, double newScale) {
        // Each side is rounded to the nearest pixel. For example, 612x792 at scale 1.5 gives
        // 918x1188.
        return new Dimension(
                (int) Math.round(oldSize.width * newScale),
                (int) Math.round(oldSize.height * newScale)
        );
    }

    /**
     * Calculate the frame in the window that corresponds to the cropbox which needs to be displayed.
     * With ISOMORPHIC scaling the cropbox is fitted into the window keeping its aspect ratio, with
     * ANISOMORPHIC scaling it is stretched to the window, and with any other scaling behavior the
     * zoomLevel is used. The scaled size is limited to the window size and placed according to the
     * horizontal and vertical justification.
     *
     * @param windowSize           size of the window to draw in
     * @param cropBoxSize          size of the cropbox
     * @param scalingBehavior      how to scale content
     * @param zoomLevel            scale to resize content
     * @param vertJustification    how to justify content vertically
     * @param horzJustification    how to justify content horizontally
     * @return Rect selected rectangle in app or null if windowSize or cropBoxSize is null
     */
    public static Rect calculateOverlayRect(Dimension windowSize, Dimension cropBoxSize,
                                            ScalingBehavior scalingBehavior,
                                            double zoomLevel,
                                            VerticalJustification vertJustification,
                                            HorizontalJustification horzJustification) {
        double xScalingFactor;
        double yScalingFactor;

        Rect selectedFrame = null;

        // If either size is missing, the error is logged and the method returns null.
        if (windowSize == null || windowSize.isNull()) {
            DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateOverlayRect windowSize is null");
        } else if (cropBoxSize == null || cropBoxSize.isNull()) {
            DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateOverlayRect cropBoxSize is null");
        } else {
            xScalingFactor = ((double) windowSize.width) / ((double) cropBoxSize.width);
            yScalingFactor = ((double) windowSize.height) / ((double) cropBoxSize.height);

            // Taking the smaller factor fits the whole cropbox while keeping its aspect ratio. For
            // example, a 1024x768 window and a 612x792 cropbox give 0.9697 for both axes, so the
            // frame is 593x768.
            if (scalingBehavior == ScalingBehavior.ISOMORPHIC) {
                xScalingFactor = Math.min(xScalingFactor,
                        yScalingFactor);
                yScalingFactor = xScalingFactor;
            } else if (scalingBehavior != ScalingBehavior.ANISOMORPHIC) {
                xScalingFactor = zoomLevel;
                yScalingFactor = zoomLevel;
            }
            int tx = 0, ty = 0;
            // Clamping to the window keeps the offsets below at zero or more. Any zoom that
            // overflows the window yields a frame equal to the window.
            int scaledX = (int) Math.min(Math.round(cropBoxSize.width * xScalingFactor),
                            windowSize.width),
                    scaledY = (int) Math.min(Math.round(cropBoxSize.height * yScalingFactor),
                            windowSize.height);

            // TOP leaves ty at 0. Any value other than TOP or BOTTOM, including null, centers the
            // frame, and integer division puts the odd pixel below it. For example, (768 - 767) /
            // 2 = 0.
            if (vertJustification != VerticalJustification.TOP) {
                if (vertJustification == VerticalJustification.BOTTOM) {
                    ty = windowSize.height - scaledY;
                } else {
                    ty = (windowSize.height - scaledY) / 2;
                }
            }

            // LEFT leaves tx at 0 and RIGHT aligns the frame flush right. Anything else centers
            // it, so the 593-wide frame above gets tx = (1024 - 593) / 2 = 215.
            if (horzJustification != HorizontalJustification.LEFT) {
                if (horzJustification == HorizontalJustification.RIGHT) {
                    tx = windowSize.width - scaledX;
                } else {

                    tx = (windowSize.width - scaledX) / 2;
                }
            }

            selectedFrame = new Rect(tx, ty, tx + scaledX, ty + scaledY);
        }

        return selectedFrame;
    }

    /**
     * Calculate the source rectangle on the mask bitmap which is drawn on PDF underlying pages.
     * Returns src rect for the overlay mask that is about to be drawn on a rect with the given size.
     * Starts with the input rect, scales it, calculates the offset with justification,
     * then clips the scaled data to the viewport, then translates it back by the offset.
     *
     * @param windowSize           size of the window to draw in
     * @param cropBoxSize          size of the cropbox
     * @param viewportRect         rectangle to clip the selected rectangle
     * @param scalingBehavior      how to scale content
     * @param zoomLevel            scale to resize content
     * @param vertJustification    how to justify content vertically
     * @param horzJustification    how to justify content horizontally
     * @return Rect
     */
    public static Rect calculateOverlaySrcRectClippedToViewport(Dimension windowSize, Dimension cropBoxSize,
                                                                Rect viewportRect,
                                                                ScalingBehavior scalingBehavior,
                                                                double zoomLevel,
                                                                VerticalJustification vertJustification,
                                                                HorizontalJustification horzJustification) {
        // The source size always uses zoomLevel, whatever the scaling behavior, unlike the frame's
        // clamped size. cropBoxSize must be non-null here.
        int scaledSrcWidth = (int)Math.round(cropBoxSize.width * zoomLevel);
        int scaledSrcHeight = (int)Math.round(cropBoxSize.height * zoomLevel);
        Rect scaledSrcRect = new Rect(0, 0, scaledSrcWidth, scaledSrcHeight);
        // The offset is the top-left corner of the clamped frame from calculateOverlayRect.
        Point scaledSrcOffset = calculateOverlayOffset(windowSize, cropBoxSize, scalingBehavior, zoomLevel,
                vertJustification, horzJustification);
        scaledSrcRect.offset(scaledSrcOffset.x, scaledSrcOffset.y);

        // Rect.intersect changes scaledSrcRect in place when the rects overlap. A null or empty
        // viewport skips clipping entirely.
        if (viewportRect != null && !viewportRect.isEmpty() && !scaledSrcRect.intersect(viewportRect)) {
            // nothing to draw -- viewport intersection
            scaledSrcRect.setEmpty();
        }

        // This moves the clipped rect back into mask coordinates and keeps its width and height. A
        // coordinate that is smaller than the offset, such as an emptied rect at 0, is left
        // unchanged.
        int left = (scaledSrcRect.left >= scaledSrcOffset.x) ? (scaledSrcRect.left - scaledSrcOffset.x) : scaledSrcRect.left;
        int top = (scaledSrcRect.top >= scaledSrcOffset.y) ? (scaledSrcRect.top - scaledSrcOffset.y) : scaledSrcRect.top;
        scaledSrcRect.set(left, top, left + scaledSrcRect.width(), top + scaledSrcRect.height());
        return scaledSrcRect;
    }
    /**
     * This method calculate maximum allowed scaling factor for the page to be pinch-zoomed.
     * @param pdfAsset pdfAsset of the page
     * @return maximum allowed scaling factor
     */
    public static float calculateMaxAnchorScalingFactor(PdfAsset pdfAsset) {
        float maxScalingFactor;

        // With no asset or no page size, there is no zoom beyond 1.
        if (pdfAsset == null || pdfAsset.size.isNull()) {
            // PDF dimension is not available so no scaling
            maxScalingFactor = 1f;
        } else {
            // the max scaling by Size
            int maxSide = Math.max(pdfAsset.size.width, pdfAsset.size.height);
            // The factor is chosen so that the longer page side, once scaled, reaches
            // MAX_BITMAP_SIZE. For example, a 1000-unit side gives MAX_BITMAP_SIZE / 1000.
            maxScalingFactor = BitmapFactory.MAX_BITMAP_SIZE / (float) maxSide;
        }

        return maxScalingFactor;
    }

    /**
     * Calculates the overlay offset on app for placement of cropbox data onto selected frame.
     *
     * @param windowSize            size of the window to draw in
     * @param cropBoxSize           size of the cropbox
     * @param scalingBehavior       how to scale content
     * @param zoomLevel             scale to resize content
     * @param vertJustification     how to justify content vertically
     * @param horzJustification     how to justify content horizontally
     * @return Point object representing the x and y offset in the app for placement
     * of cropbox data onto the app.
     */
    private static Point calculateOverlayOffset(Dimension windowSize, Dimension cropBoxSize,
                                                ScalingBehavior scalingBehavior,
                                                double zoomLevel,
                                                VerticalJustification vertJustification,
                                                HorizontalJustification horzJustification) {
        // This relies on calculateOverlayRect returning a frame, which needs non-null, non-isNull
        // sizes.
        Rect selectedFrame = calculateOverlayRect(windowSize, cropBoxSize, scalingBehavior,
                zoomLevel, vertJustification, horzJustification);
        Point overlayOffset = new Point();
        overlayOffset.set(selectedFrame.left, selectedFrame.top);
        return overlayOffset;
    }

    /**
     * Only a trailing "#" followed by digits is removed. "doc.pdf#12" becomes "doc.pdf", "a#1#2"
     * becomes "a#1", and "doc#a" is unchanged. source must not be null.
     */
    public static String getSourceWithoutPageIndex(String source) {
        return source.replaceAll("#[0-9]+$", "");
    }
}
