package com.elvifen.library.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elvifen.library.MainApplication;
import com.elvifen.library.articlemodel.Dimension;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.utils.BitmapUtils;
import com.elvifen.library.utils.DeviceUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Provides BitmapPool functionality, recycled Bitmap memory management, useful
 * for decode-time Bitmap resize and other Bitmap operations that operate by
 * returning new Bitmaps that are reused. Returned bitmaps should be mutable.
 * 
 */

@Singleton
public class BitmapPool
{

    /**
     * Must be set before the constructor reads memory limits; the constructor injects itself
     * through the application graph before using it.
     */
    @Inject
    BitmapUtils _bitmapUtils;

    @Inject
    DeviceUtils _deviceUtils;

    /**
     * Keyed by size and config. Entries can hold empty lists, because returnBitmap adds a list
     * before deciding to discard, so readers check isEmpty.
     */
    private Map<BitmapPoolKey, BitmapPoolList> _retainedBitmapMap = new HashMap<BitmapPoolKey, BitmapPoolList>();

    /**
     * Weak-keyed set of Bitmaps handed out by the pool. Entries vanish once a Bitmap is no longer
     * strongly reachable, so totals taken from it are a snapshot.
     */
    private final Set<Bitmap> _weakReferencedBitmapSet = Collections.newSetFromMap(new WeakHashMap<Bitmap, Boolean>());

    // Maximum number of bytes retained by the pool; Bitmaps larger than this
    // threshold will be discarded rather than pooled
    private int _maxMemoryUsage = 0;

    /**
     * Running byte total of pooled Bitmaps. It is lowered on reuse, raised on return, and resynced
     * from the lists after trim() and reset by drain().
     */
    private int _curMemoryRetained = 0;

    // The BitmapPool can create new Bitmaps as long as the current memory
    // usage plus the new Bitmap stays below _maxMemoryBeforeBitmapPoolDrain,
    // otherwise the pool is drained.
    private final int _maxMemoryBeforeBitmapPoolDrain;

    @Inject
    public BitmapPool()
    {
        // Injection has to come first, since both limits below read _deviceUtils.
        MainApplication.getApplication().getApplicationGraph().inject(this);
       // getMaxMemory() is scaled by 1024 * 1024 to bytes. For example, 256 gives 0.8 * 268435456
       // = 214748364 bytes.
       _maxMemoryBeforeBitmapPoolDrain = (int) (_deviceUtils.getMaxMemory() * 1024 * 1024 * 0.8f);
       // Half the same figure. For example, 256 gives 134217728 bytes, the cap on pooled bytes and
       // on any single pooled Bitmap.
       _maxMemoryUsage = _deviceUtils.getMaxMemory() * 1024 * 1024 / 2;

    }

    /**
     * Request a Bitmap from the pool, if one of the requested size is available
     * it will be returned, if not, a new one might be returned provided that
     * there are enough system resources, otherwise null will be returned
     * 
     * @param dimension Requested Bitmap size
     * @param config Requested Bitmap config.
     * @param enforceMaxMemoryBeforeDrain Forces strict checking against the max
     *            memory usage after the pool has been drained, so that a new
     *            Bitmap is only allocated when the memory check passes.
     *            Essentially this makes it safe to use the BitmapPool as a
     *            Bitmap allocator as it will only attempt to allocate when we
     *            are certain that it won't cause an OOM
     * @return A Bitmap, otherwise null
     */
    public synchronized RefCountedBitmap getBitmap(Dimension dimension,
            Bitmap.Config config, boolean enforceMaxMemoryBeforeDrain)
    {
        RefCountedBitmap refCountedBitmap = null;
        Bitmap bmp = null;
        final BitmapPoolKey key = new BitmapPoolKey(dimension, config);
        final BitmapPoolList list = _retainedBitmapMap.get(key);
        if (list != null)
        {
            bmp = list.getBitmap();
        }
        if (bmp != null)
        {
            // The Bitmap leaves the pool, so its bytes no longer count as retained.
            _curMemoryRetained -= bmp.getByteCount();
            DpsLog.v(DpsLogCategory.BITMAP_POOLING,
                    "BitmapPool.getBitmap((%d, %d, %b), %s) return existing bitmap",
                    dimension.width, dimension.height,
                    enforceMaxMemoryBeforeDrain, config);
            // Null options make createRefCountedBitmap build options through
            // createOptionsToRecycle with a sample size of 1, so release() can pool it again.
            refCountedBitmap = createRefCountedBitmap(bmp, null, false);
        }
        else
        {
            if (canCreateBitmap(dimension, config))
            {
                DpsLog.v(DpsLogCategory.BITMAP_POOLING,
                        "BitmapPool.getBitmap((%d, %d, %b), %s) return new bitmap",
                        dimension.width, dimension.height,
                        enforceMaxMemoryBeforeDrain, config);
                refCountedBitmap = createBitmap(dimension, config);
            }
            else
            {
                // Drain before retrying, so retained Bitmaps are recycled before any new
                // allocation.
                drain();
                if (enforceMaxMemoryBeforeDrain)
                {
                    if (canCreateBitmap(dimension, config))
                    {
                        DpsLog.v(DpsLogCategory.BITMAP_POOLING,
                                "BitmapPool.getBitmap((%d, %d, %b), %s) return new bitmap",
                                dimension.width, dimension.height,
                                enforceMaxMemoryBeforeDrain, config);
                        refCountedBitmap = createBitmap(dimension, config);
                    }
                }
                else
                {
                    // Without strict checking, allocation goes ahead even if the memory check
                    // would still fail.
                    refCountedBitmap = createBitmap(dimension, config);
                }
            }
        }
        return refCountedBitmap;
    }

    /**
     * @param dimension Requested Bitmap size
     * @param config Requested Bitmap config.
     * @return true if a Bitmap of that size and config can be fetched from the
     *         pool
     */
    public synchronized boolean canGetBitmap(Dimension dimension,
            Bitmap.Config config)
    {
        final BitmapPoolKey key = new BitmapPoolKey(dimension, config);
        final BitmapPoolList list = _retainedBitmapMap.get(key);
        return (list != null) && !list.isEmpty();
    }

    /**
     * Checks if we are able to create a Bitmap of a certain size and config
     * without exceeding the memory threshold.
     * 
     * @param dimension Dimensions of Bitmap we wish to create
     * @param config Config of Bitmap we wish to create
     * @return true if a new Bitmap of the requested spec can be created. False
     *         otherwise
     */
    public synchronized boolean canCreateBitmap(Dimension dimension,
            Bitmap.Config config)
    {
        boolean retval = false;

        // checks the current memory usage plus the new Bitmap's size
        final int currentMemoryUsage = _deviceUtils.getCurrentMemoryUsage();
        // The estimated new size plus current usage must not exceed the drain threshold, which is
        // 80% of the maximum.
        if (_bitmapUtils.getEstimatedBitmapSizeInBytes(dimension.width,
                dimension.height, config)
                + currentMemoryUsage <= _maxMemoryBeforeBitmapPoolDrain)
        {
            retval = true;
        }

        DpsLog.v(DpsLogCategory.BITMAP_POOLING,
                "BitmapPool.canCreateBitmap returns %b %d/%d/%d/%d", retval,
                currentMemoryUsage, _maxMemoryBeforeBitmapPoolDrain,
                getInUseBitmapByteCount(), getRetainedBitmapByteCount());

        return retval;
    }

    public synchronized boolean canCreateBitmap(int width, int height,
            Bitmap.Config config)
    {
        return canCreateBitmap(new Dimension(width, height), config);
    }

    /**
     * The BitmapPool must know who is holding on to which Bitmap
     */
    public synchronized RefCountedBitmap refCountBitmap(Bitmap bitmap,
            BitmapFactory.Options options)
    {
        RefCountedBitmap refCountedBitmap = null;
        // Only Bitmaps decoded with an inSampleSize other than 1 are wrapped here; otherwise null
        // is returned. Options are read only when bitmap is non-null.
        if ((bitmap != null) && (options.inSampleSize != 1))
        {
            refCountedBitmap = createRefCountedBitmap(bitmap, options, false);
        }
        return refCountedBitmap;
    }

    public synchronized RefCountedPdfBitmap refCountPdfBitmap(Bitmap bitmap,
            BitmapFactory.Options options)
    {
        RefCountedPdfBitmap refCountedBitmap = null;
        // This is the reverse of refCountBitmap: only an inSampleSize of exactly 1 is wrapped, and
        // anything else yields null.
        if ((bitmap != null) && (options.inSampleSize == 1))
        {
            refCountedBitmap = (RefCountedPdfBitmap) createRefCountedBitmap(
                    bitmap, options, true);
        }
        return refCountedBitmap;
    }

    /**
     * Returns the specified Bitmap back to the pool, allowing its reuse. Bitmaps
     * larger than the max pool size, or not decoded with an inSampleSize of 1,
     * will be recycled instead.
     * 
     * @param bitmap The Bitmap to be returned.
     */
    public synchronized boolean returnBitmap(Bitmap bitmap, BitmapFactory.Options options)
    {
        boolean returned = false;
        if ((bitmap == null) || !bitmap.isMutable())
        {
            throw new IllegalArgumentException(
                    "BitmapPool.returnBitmap bitmap is null or is not mutable!");
        }
        else
        {
            final Dimension dimension = new Dimension(bitmap.getWidth(),
                    bitmap.getHeight());
            // A Bitmap the pool never handed out is only logged. It is still pooled or recycled
            // below.
            if (!removeWeakReferencedBitmap(bitmap))
            {
                DpsLog.w(DpsLogCategory.BITMAP_POOLING,
                        "BitmapPool.returnBitmap((%d, %d), %s) bitmap is NOT weak referenced by BitmapPool",
                        dimension.width, dimension.height, bitmap.getConfig());
            }
            // Only Bitmaps with non-null options and an inSampleSize of 1 go back into the pool.
            // All others are recycled.
            if ((options != null) && (options.inSampleSize == 1))
            {
                final BitmapPoolKey key = new BitmapPoolKey(dimension,
                        bitmap.getConfig());
                BitmapPoolList list = _retainedBitmapMap.get(key);
                if (list == null)
                {
                    list = new BitmapPoolList();
                    _retainedBitmapMap.put(key, list);
                }
                final int byteCount = bitmap.getByteCount();
				// A single Bitmap over the pool cap is never kept, because trimming could not
				// bring the total back under the cap.
				if (byteCount > _maxMemoryUsage)
                {
                    // Too large - discard
                    DpsLog.d(DpsLogCategory.BITMAP_POOLING,
                            "Discarding bitmap that is larger than the maximum pool size.");
                    bitmap.recycle();
                }
                else
                {
					list.returnBitmap(bitmap);
                    _curMemoryRetained += byteCount;
                    // Returning may push the total over _maxMemoryUsage, so trim straight away.
                    trim();
                    DpsLog.v(DpsLogCategory.BITMAP_POOLING,
                            "BitmapPool.returnBitmap((%d, %d), %s)",
                            dimension.width, dimension.height,
                            bitmap.getConfig());
                    returned = true;
                }
            }
            else
            {
                bitmap.recycle();
            }
        }
        return returned;
    }

    /**
     * Clears all retained bitmaps to recover memory.
     * 
     * @return Number of bytes that were drained
     */
    public synchronized int drain()
    {
        int bytesDrained = 0;
        for (final Map.Entry<BitmapPoolKey, BitmapPoolList> entry : _retainedBitmapMap
                .entrySet())
        {
            final BitmapPoolKey key = entry.getKey();
            final BitmapPoolList list = entry.getValue();
            DpsLog.v(DpsLogCategory.BITMAP_POOLING,
                    "BitmapPool.drain((%d, %d), %s)",
                    key.getDimension().width, key.getDimension().height,
                    key.getConfig());
            bytesDrained += list.drain();
        }
        if (bytesDrained > 0)
        {
            // The collection is requested only when something was actually recycled.
            System.gc();
        }
        // Clearing the map also drops empty lists, and the counter is reset to match.
        _retainedBitmapMap.clear();
        _curMemoryRetained = 0;
        DpsLog.v(DpsLogCategory.BITMAP_POOLING,
                "BitmapPool.drain byteDrained=%d", bytesDrained);
        return bytesDrained;
    }

    /**
     * @return Number of bytes in retained Bitmaps
     */
    public synchronized int getRetainedBitmapByteCount()
    {
        int bytesRetained = 0;
        for (BitmapPoolList list : _retainedBitmapMap.values())
        {
            bytesRetained += list.getByteCount();
        }
        return bytesRetained;
    }

    /**
     * Release resources associated with this BitmapPool. This would help
     * reduce the memory footprint since we drained all of the bitmaps
     */
    public synchronized void releaseResources()
    {
        final int drained = drain();
        if (0 == drained)
        {
            // drain() only collects garbage when it freed something, so
            // request a collection explicitly here
            System.gc();
        }

        int weakReferencedBytes = 0;
        // This loop only measures Bitmaps still in use. It frees nothing.
        for (Bitmap weakRefBmp : _weakReferencedBitmapSet)
        {
            weakReferencedBytes += weakRefBmp.getByteCount();
        }

        DpsLog.v(DpsLogCategory.BITMAP_POOLING,
                "BitmapPool.ReleaseResource drained=%d, weakReferencedBytes=%d",
                drained, weakReferencedBytes);
    }

    private synchronized RefCountedBitmap createRefCountedBitmap(Bitmap bitmap,
            BitmapFactory.Options options, boolean pdf)
    {
        RefCountedBitmap refBitmap = null;
        if (pdf)
        {
            refBitmap = new RefCountedPdfBitmap(bitmap,
                    (options == null) ? _bitmapUtils.createOptionsToRecycle(
                            bitmap, 1) : options, this);
        }
        else
        {
            refBitmap = new RefCountedBitmap(bitmap,
                    (options == null) ? _bitmapUtils.createOptionsToRecycle(
                            bitmap, 1) : options, this);
        }

        // store the bitmap as a weak reference
        _weakReferencedBitmapSet.add(bitmap);
        return refBitmap;
    }

    private synchronized boolean removeWeakReferencedBitmap(Bitmap bmp)
    {
        return _weakReferencedBitmapSet.remove(bmp);
    }

    private synchronized RefCountedBitmap createBitmap(Dimension dimension,
            Bitmap.Config config)
    {
        RefCountedBitmap rBitmap = null;
        // An invalid dimension yields null rather than an allocation.
        if (dimension.isValid())
        {
            final Bitmap bmp = Bitmap.createBitmap(dimension.width,
                    dimension.height, config);
            if (bmp != null)
            {
                DpsLog.v(DpsLogCategory.BITMAP_POOLING,
                        "BitmapPool.createBitmap((%d, %d), %s) return bitmap",
                        dimension.width, dimension.height, config);
                rBitmap = createRefCountedBitmap(bmp, null, false);
            }
            else
            {
                DpsLog.e(DpsLogCategory.BITMAP_POOLING,
                        "BitmapPool.createBitmap((%d, %d), %s) return null",
                        dimension.width, dimension.height, config);
            }
        }
        else
        {
            DpsLog.w(DpsLogCategory.BITMAP_POOLING,
                    "BitmapPool.createBitmap((%d, %d), %s) return null",
                    dimension.width, dimension.height, config);
        }
        return rBitmap;
    }

    private synchronized void trim()
    {

        // attempt to trim the pool when it reaches the max size, remove the
        // least recently used ones first
        if (_curMemoryRetained >= _maxMemoryUsage)
        {
            DpsLog.v(DpsLogCategory.BITMAP_POOLING,
                    "BitmapPool.trim _curMemoryRetained=%d _maxMemoryUsage=%d)",
                    _curMemoryRetained, _maxMemoryUsage);
            // Each pass trims the least recently accessed non-empty list. It stops once the total
            // is at or under the cap, or no non-empty list remains.
            do
            {
                BitmapPoolList list = getBitmapListToBeTrimmed();
                if (list != null)
                {
                    // Asks only for the excess. For example, with 130 retained and a cap of 100,
                    // the request is 30 bytes. The list may free more, since it removes whole
                    // Bitmaps.
                    int bytesToBeTrimmed = _curMemoryRetained - _maxMemoryUsage;
                    _curMemoryRetained -= list.trim(bytesToBeTrimmed);
                }
                else
                {
                    break;
                }
            } while (_curMemoryRetained > _maxMemoryUsage);
            // Recounted from the lists, so the counter matches the bytes actually held.
            _curMemoryRetained = getRetainedBitmapByteCount();
        }
    }

    /**
     * Returns the BitmapPoolList that hasn't been accessed for the longest of
     * time
     * 
     * @return BitmapPoolList that hasn't been accessed for the longest time, or
     *         null if non is found.
     */
    private synchronized BitmapPoolList getBitmapListToBeTrimmed()
    {
        BitmapPoolList res = null;
        for (final BitmapPoolList list : _retainedBitmapMap.values())
        {
            // Empty lists are skipped in both branches. res is only dereferenced once a non-empty
            // list has been found.
            if ((res == null) && !list.isEmpty())
            {
                res = list;
            }
            else if (!list.isEmpty()
                    && list.getLastAccessTime().before(res.getLastAccessTime()))
            {
                res = list;
            }
        }
        return res;
    }

    /**
     * @return How many bytes of in-use Bitmaps are processed within the
     *         BitmapPool.
     */
    private synchronized int getInUseBitmapByteCount()
    {
        int bytesInUse = 0;
        for (Bitmap weakRefBmp : _weakReferencedBitmapSet)
        {
            bytesInUse += weakRefBmp.getByteCount();
        }
        return bytesInUse;
    }

}
