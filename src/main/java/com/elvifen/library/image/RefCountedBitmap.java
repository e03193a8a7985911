package com.elvifen.library.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

/**
 * Represents a decoded Bitmap able to be ref counted and scaled for potential
 * reuse.
 * 
 */

public class RefCountedBitmap
{

    // Options used to create the underlying Bitmap object
    private BitmapFactory.Options _options;

    // Whenever the ref count associated with _bitmap hits 0, release(), it will
    // be returned to BitmapPool or recycled
    private final BitmapPool _pool;

    // Number of outstanding references to the bitmap
    private int _referenceCount = 1;

    /**
     * Becomes null once the count reaches 0 or after toPdf(), and getBitmap() then returns null.
     */
    private Bitmap _bitmap;

    private Rect _viewport = null;
    private Rect _drawRect = null;

    private float _scalingFactor = 1.0f;

    public RefCountedBitmap(Bitmap bitmap, BitmapFactory.Options options,
            BitmapPool pool)
    {
        if (bitmap == null)
        {
            throw new NullPointerException("Must pass in a non-null bitmap!");
        }
        _bitmap = bitmap;
        _options = options;
        _pool = pool;
    }

    public synchronized Bitmap getBitmap()
    {
        return _bitmap;
    }

    public synchronized void release()
    {
        // Releasing past zero throws, rather than returning the same Bitmap to the pool twice.
        if (_referenceCount == 0)
        {
            throw new IllegalStateException(
                    "Cannot release a bitmap that has already reached a reference count of 0!");
        }

        _referenceCount--;
        if (_referenceCount == 0)
        {
            if (_bitmap != null)
            {
                // With no pool, the Bitmap is recycled directly instead of being returned for
                // reuse.
                if (_pool != null)
                {
                    _pool.returnBitmap(_bitmap, _options);
                }
                else
                {
                    _bitmap.recycle();
                }
                // Cleared so later calls can no longer reach a Bitmap that has been pooled or
                // recycled.
                _bitmap = null;
            }
        }
    }

    /**
     * Sets the decodedOptions that were used to create this Bitmap.
     */
    public void setOptions(BitmapFactory.Options options)
    {
        _options = options;
    }

    public void setViewport(Rect viewport)
    {
        _viewport = viewport;
    }

    public Rect getViewport()
    {
        return _viewport;
    }

    public void setDrawRect(Rect drawRect)
    {
        _drawRect = drawRect;
    }

    public Rect getDrawRect()
    {
        return _drawRect;
    }

    public void setScalingFactor(float scalingFactor)
    {
        _scalingFactor = scalingFactor;
    }

    public float getScalingFactor()
    {
        return _scalingFactor;
    }

    public RefCountedPdfBitmap toPdf()
    {
        // The new wrapper starts with its own reference count of 1. _options and _pool are passed
        // along, so a later release follows the same pooling rule.
        RefCountedPdfBitmap refPdfBitmap = new RefCountedPdfBitmap(_bitmap, _options, _pool);
        refPdfBitmap.setScalingFactor(_scalingFactor);
        refPdfBitmap.setViewport(_viewport);
        refPdfBitmap.setDrawRect(_drawRect);
        // Ownership moves to the PDF wrapper. If this wrapper is released, it does nothing with
        // the Bitmap.
        _bitmap = null;
        return refPdfBitmap;
    }
}
