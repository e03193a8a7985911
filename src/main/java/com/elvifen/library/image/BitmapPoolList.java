package com.elvifen.library.image;

import android.graphics.Bitmap;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Manages the list of Bitmaps with a Time object to note the last time any of
 * the Bitmaps were accessed
 */

public class BitmapPoolList
{

    /**
     * Updated only by a successful get or return. The pool uses it to choose which list to trim
     * first.
     */
    private Time _lastAccessTime = new Time();

    private List<Bitmap> _bitmaps = new ArrayList<Bitmap>();

    public BitmapPoolList()
    {
        _lastAccessTime.setToNow();
    }

    /**
     * @return Get a Bitmap previously returned to the pool instead of
     *         allocating a new one, if it exists
     */
    public synchronized Bitmap getBitmap()
    {
        final Bitmap bitmap;
        if (_bitmaps.size() > 0)
        {
            // Removal from index 0 pairs with insertion at index 0 in returnBitmap, so the most
            // recently returned Bitmap is reused first.
            bitmap = _bitmaps.remove(0);
        }
        else
        {
            bitmap = null;
        }
        if (bitmap != null)
        {
            // An empty list keeps its old access time, so a failed lookup does not make it look
            // recently used.
            _lastAccessTime.setToNow();
        }
        return bitmap;
    }

    /**
     * Returns the provided bitmap back into the pool.
     * 
     * @param bitmap Bitmap to return to the pool. MUST be mutable!
     * @return True if bitmap has been returned, false otherwise
     * @throws IllegalArgumentException if bitmap is not mutable.
     */
    public synchronized boolean returnBitmap(Bitmap bitmap)
    {
        boolean returned = false;
        if (bitmap != null)
        {
            if (bitmap.isMutable())
            {
                // Pixels are cleared to 0, which is fully transparent, so a reused Bitmap never
                // shows earlier content.
                bitmap.eraseColor(0);
                _bitmaps.add(0, bitmap);
                _lastAccessTime.setToNow();
                returned = true;
            }
            else
            {
                throw new IllegalArgumentException("Bitmap must be mutable!");
            }
        }
        return returned;
    }

    public Time getLastAccessTime()
    {
        // This is the live Time object, not a copy, so callers must not modify it.
        return _lastAccessTime;
    }

    /**
     * Clears all bitmaps retained
     * 
     * @return Number of bytes that were drained
     */
    public synchronized int drain()
    {
        int bytesDrained = 0;
        Iterator<Bitmap> i;
        for (i = _bitmaps.iterator(); i.hasNext();)
        {
            Bitmap bitmap = i.next();
            bytesDrained += bitmap.getByteCount();
            // Bitmaps are recycled, not just dropped, so their pixel memory is released.
            bitmap.recycle();
            i.remove();
        }
        _bitmaps.clear();
        return bytesDrained;
    }

    /**
     * Trims the BitmapPoolList until the requested bytes have been trimmed
     * 
     * @param bytes how many bytes to trim
     * @return number of bytes trimmed
     */
    public synchronized int trim(int bytes)
    {
        int bytesTrimmed = 0;
        // Trimming starts at the front, which holds the most recently returned Bitmaps. At least
        // one Bitmap is removed whenever the list is non-empty, even if bytes is 0 or less.
        Iterator<Bitmap> i = _bitmaps.iterator();
        while (i.hasNext())
        {
            Bitmap bitmap = i.next();
            bytesTrimmed += bitmap.getByteCount();
            bitmap.recycle();
            i.remove();
            // The check comes after removal, so the result can exceed the request. For example,
            // asking for 30 bytes from 40-byte Bitmaps trims 40.
            if (bytesTrimmed >= bytes)
            {
                break;
            }
        }
        return bytesTrimmed;
    }

    /**
     * @return Number of bytes in Bitmaps available in the BitmapPoolList
     */
    public synchronized int getByteCount()
    {
        int bytesAvailable = 0;
        for (Iterator<Bitmap> i = _bitmaps.iterator(); i.hasNext();)
        {
            Bitmap bitmap = i.next();
            bytesAvailable += bitmap.getByteCount();
        }
        return bytesAvailable;
    }

    /**
     * @return True if there are no bitmaps in the BitmapPoolList
     */
    public synchronized boolean isEmpty()
    {
        return _bitmaps.isEmpty();
    }

}
