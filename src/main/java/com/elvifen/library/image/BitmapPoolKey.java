/*
 * Map key that groups pooled bitmaps by size and pixel config. equals needs the same config
 * instance and equal Dimension values. hashCode sends every ARGB_8888 key to one constant, 74*74 =
 * 5476, whatever its size. Other configs hash to the dimension's hash plus 74*37 = 2738. Keys that
 * are equal share a config, so they always share a hash.
 */
package com.elvifen.library.image;

import android.graphics.Bitmap;

import com.elvifen.library.articlemodel.Dimension;

/**
 * Key to use for BitmapPoolMap
 */
public class BitmapPoolKey
{
    private final Dimension _dimension;

    private final Bitmap.Config _config;

    public BitmapPoolKey(Dimension dimension, Bitmap.Config config)
    {
        _dimension = dimension;
        _config = config;
    }

    public Dimension getDimension()
    {
        return _dimension;
    }

    public Bitmap.Config getConfig()
    {
        return _config;
    }

    @Override
    public boolean equals(Object o)
    {
        boolean equal = true;
        if (o instanceof BitmapPoolKey)
        {
            final BitmapPoolKey rhs = (BitmapPoolKey) o;
            // Comparing an object with itself returns true at once and never calls
            // Dimension.equals.
            if ((rhs != this)
                    && (_config != rhs._config || !_dimension
                            .equals(rhs._dimension)))
            {
                equal = false;
            }
        }
        else
        {
            equal = false;
        }
        return equal;
    }

    @Override
    public int hashCode()
    {
        return (_config == Bitmap.Config.ARGB_8888) ? 74 * 74 : _dimension
                .hashCode() + 74 * 37;
    }
}
