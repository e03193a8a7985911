/*
 * Plain holder for the result of one page render; -1 in status and pageNum means not yet set.
 */
package com.elvifen.library.pdf;

import android.graphics.Rect;

import com.elvifen.library.image.RefCountedPdfBitmap;

public class PdfPageBitmapResponse
{
    public int status = -1;
    public int pageNum = -1;
    public RefCountedPdfBitmap refPdfBitmap = null;
    public Rect cropBox = null;

    public PdfPageBitmapResponse()
    {
    }
}
