/*
 * Adds PDF render data to a RefCountedBitmap: a crop box, a source rect and a render duration,
 * which start as null, null and 0. Its accessors are synchronized on the same instance lock as the
 * base class.
 */
package com.elvifen.library.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

public class RefCountedPdfBitmap extends RefCountedBitmap
{

    private Rect _cropBox = null;
    private Rect _sourceRect = null;
    private long _renderedDur = 0L;

    public RefCountedPdfBitmap(Bitmap bitmap, BitmapFactory.Options options, BitmapPool pool)
    {
        super(bitmap, options, pool);
    }

    public synchronized void setCropBox(Rect rect)
    {
        _cropBox = rect;
    }

    public synchronized Rect getCropBox()
    {
        return (_cropBox);
    }

    public synchronized void setSourceRect(Rect rect)
    {
        _sourceRect = rect;
    }

}
