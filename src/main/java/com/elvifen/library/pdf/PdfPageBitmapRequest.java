/*
 * Plain mutable holder describing one page render: which file and page, at what zoom, and which
 * rectangle of the zoomed page to draw.
 */
package com.elvifen.library.pdf;

import android.graphics.Rect;

import com.elvifen.library.articlemodel.Dimension;
import com.elvifen.library.articlemodel.HorizontalJustification;
import com.elvifen.library.articlemodel.ScalingBehavior;
import com.elvifen.library.articlemodel.VerticalJustification;

public class PdfPageBitmapRequest
{
    public String filePath = null;
    /**
     * -1 marks that no page has been chosen.
     */
    public int pageNum = -1;
    public double zoomLevel = 1;
    public double anchorZoomLevel = 1;
    /**
     * Given in pixels of the zoomed page; the MuPDF renderer sizes its output bitmap to this
     * rectangle and draws from its top-left corner.
     */
    public Rect srcRect = null;
    /**
     * Multiplied by zoomLevel and rounded to get the full rendered page size, e.g. a width of 612
     * at zoom 1.5 gives 918.
     */
    public Dimension declaredSize = null;
    public Dimension windowSize = null;
    public Rect viewportRect = null;
    public Rect drawRect = null;
    /**
     * Passed unchanged to the MuPDF drawPage call.
     */
    public boolean isOverlay = false;
    public ScalingBehavior scalingBehavior = null;
    public HorizontalJustification horizontalJustification = HorizontalJustification.LEFT;
    public VerticalJustification verticalJustification = VerticalJustification.TOP;
}
