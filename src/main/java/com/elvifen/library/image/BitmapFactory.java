package com.elvifen.library.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.elvifen.library.articlemodel.Asset;
import com.elvifen.library.articlemodel.Dimension;
import com.elvifen.library.articlemodel.Overlay;
import com.elvifen.library.content.MemoryManager;
import com.elvifen.library.content.delegates.IContentLifecycle;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.utils.BitmapUtils;
import com.elvifen.library.utils.FileUtils;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Holds no per-call state. All decoding state travels in the Options objects and in the shared
 * BitmapPool.
 */
@Singleton
public class BitmapFactory
{
    private final FileUtils _fileUtils;
    private final BitmapUtils _bitmapUtils;
    private final BitmapPool _bitmapPool;
    private final MemoryManager _memoryManager;

    // Maximum bitmap dimension, chosen from the screen size.
    public static final int MAX_BITMAP_SIZE = getMaxBitmapSize();

    @Inject
    public BitmapFactory(FileUtils fileUtils, BitmapUtils bitmapUtils, BitmapPool bitmapPool, MemoryManager memoryManager)
    {
        _fileUtils = fileUtils;
        _bitmapUtils = bitmapUtils;
        _bitmapPool = bitmapPool;
        _memoryManager = memoryManager;
    }

    /**
     * This decodes an image asset and returns the Options whose inBitmap holds the decoded Bitmap (null if decoding failed).
     * Uses existing BitmapFactory.Options, if passed in. Otherwise creates a new Options with inMutable set to true.
     * If there is an existing inBitmap in the Options, it is recycled when the sample size is not 1 or its size differs from asset.size,
     * and the minimum inSampleSize for asset.size is used instead.
     * This does not use the shared BitmapPool for creating or allocating the Bitmap. Caller is responsible to recycle() the Options.inBitmap.
     */
    public android.graphics.BitmapFactory.Options decodeAssetWithoutBitmapPool(Overlay overlay, IContentLifecycle.LifecycleState state, Asset asset, android.graphics.BitmapFactory.Options existingOptions)
    {
        android.graphics.BitmapFactory.Options options = existingOptions;

        if (options == null)
        {
            options = new android.graphics.BitmapFactory.Options();
            options.inMutable = true;
            options.inSampleSize = getMinimumInSampleSize(asset.size);
        }
        else if (options.inBitmap != null && (options.inSampleSize != 1 || asset.size.width != options.inBitmap.getWidth() || asset.size.height != options.inBitmap.getHeight()))
        {
            options.inBitmap.recycle();
            options.inBitmap = null;
            options.inSampleSize = getMinimumInSampleSize(asset.size);
        }

        Bitmap decodedBitmap = null;
        String filePath = asset.uri.getPath();
        try
        {
            decodedBitmap = BitmapFactoryInstrumentation.decodeFile(filePath, options);
        }
        catch (OutOfMemoryError oom)
        {
            _memoryManager.onOutOfMemory(overlay, state);
        }
        // Always overwritten, so after an OutOfMemoryError inBitmap is null. If the caller passes
        // these Options back, the decoded bitmap's memory is reused on the next call.
        options.inBitmap = decodedBitmap;

        return options;
    }

    /**
     * This API decodes a file into Bitmap without using BitmapPool for memory (allocations) and scales it to fit the requested size.
     *
     * @param requestedWidth  requested width to scale the sampled in bitmap to
     * @param requestedHeight requested height to scale the sampled in bitmap to
     */
    public Bitmap decodeFileWithoutBitmapPool(File file, int requestedWidth, int requestedHeight)
    {
        String filePath = file.getAbsolutePath();
        Dimension dimensions = getDimensions(filePath);

        // Integer division, so a requested width or height of 0 throws ArithmeticException here,
        // outside the OutOfMemoryError catch.
        int requestedInSampleSizeW = dimensions.width / requestedWidth;
        int requestedInSampleSizeH = dimensions.height / requestedHeight;
        int minInSampleSize = getMinimumInSampleSize(dimensions);

        // Picks the larger of the size-limit sample and the requested-size ratio. Example: for a
        // 4000x3000 file, a 1000x1000 request and a 2048 limit, the ratios are 4 and 3 and the
        // minimum sample is 2, so the file decodes at 4 (1000x750). A ratio of 0 (request larger
        // than the file) leaves the minimum sample in place.
        int inSample = Math.max(minInSampleSize, Math.max(requestedInSampleSizeW, requestedInSampleSizeH));

        Bitmap bitmap;

        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inMutable = true;
        options.inSampleSize = inSample;

        try
        {
            Bitmap decodedBitmap = BitmapFactoryInstrumentation.decodeFile(filePath, options);
            if (decodedBitmap == null)
            {
                return null;
            }

            // Scale if needed to match the requested sizes
            int sampledInBitmapWidth = decodedBitmap.getWidth();
            int sampledInBitmapHeight = decodedBitmap.getHeight();
            float scaleWidth = (float) requestedWidth / sampledInBitmapWidth;
            float scaleHeight = (float) requestedHeight / sampledInBitmapHeight;
            // Fits the bitmap inside the requested box and keeps its aspect ratio. Example:
            // 2000x1500 into 1000x1000 gives scales of 0.5 and 0.667, so the result is 1000x750.
            if (scaleWidth > scaleHeight)
            {
                bitmap = createScaledBitmap(decodedBitmap, (int) (sampledInBitmapWidth * scaleHeight), requestedHeight);
            }
            else
            {
                bitmap = createScaledBitmap(decodedBitmap, requestedWidth, (int) (sampledInBitmapHeight * scaleWidth));
            }

            // createScaledBitmap returns the source itself when no scaling was needed
            if (bitmap != decodedBitmap)
            {
                decodedBitmap.recycle();
            }
        }
        catch (OutOfMemoryError oom)
        {
            _memoryManager.onOutOfMemory(filePath, null);
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * This API returns a newly created scaled bitmap copy of the Bitmap passed in, or the Bitmap itself if it already has the requested size.
     *
     * @param srcBitmap       source bitmap which will be reshaped with "requestedWidth" and "requestedHeight"
     * @param requestedWidth  expected width for the output bitmap
     * @param requestedHeight expected height for the output bitmap
     * @return scaledBitmap   bitmap scaled with "requestWidth" x "requestHeight"
     */

    public Bitmap createScaledBitmap(Bitmap srcBitmap, int requestedWidth, int requestedHeight)
    {
        int srcBitmapWidth = srcBitmap.getWidth();
        int srcBitmapHeight = srcBitmap.getHeight();

        DpsLog.d(DpsLogCategory.PINNING, "createScaledBitmap requestedWidth=%d, requestedHeight=%d, srcWidth=%d, srcHeight=%d", requestedWidth, requestedHeight, srcBitmapWidth, srcBitmapHeight);

        if ((requestedWidth != srcBitmapWidth) || (requestedHeight != srcBitmapHeight))
        {
            // Always ARGB_8888 whatever the source config. Filtering smooths the result, and the
            // null source rect draws the whole source.
            Bitmap scaledBitmap = Bitmap.createBitmap(requestedWidth, requestedHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(scaledBitmap);
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            canvas.drawBitmap(srcBitmap, null, new Rect(0, 0, requestedWidth, requestedHeight), paint);
            return scaledBitmap;
        }
        else
        {
            // Sizes already match; return the source unchanged
            return srcBitmap;
        }
    }


    /**
     * Decodes the file at the path into a RefCountedBitmap. Returns null if decoding failed.
     */
    public RefCountedBitmap decodeFile(String path)
    {
        String normalizePath = _fileUtils.normalizeUnicodeInFilePath(path);

        Dimension dimensions = getDimensions(normalizePath);
        int inSample = getMinimumInSampleSize(dimensions);
        dimensions = getScaledDimensions(dimensions, inSample);

        RefCountedBitmap refBitmap;
        // A pooled bitmap is used only when no subsampling happens, so the pooled size and the
        // decoded size are the same.
        if (inSample == 1)
        {
            refBitmap = _bitmapPool.getBitmap(dimensions, Bitmap.Config.ARGB_8888, false);
            if (refBitmap != null)
            {
                android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(refBitmap.getBitmap(), inSample);

                Bitmap decodedBitmap = BitmapFactoryInstrumentation.decodeFile(normalizePath, options);
                // The decoder may return a new bitmap instead of filling the pooled one. Anything
                // other than the pooled instance is treated as failure, and the pooled bitmap is
                // released.
                if (decodedBitmap != null && (decodedBitmap == refBitmap.getBitmap()))
                {
                    refBitmap.setOptions(options);
                }
                else
                {
                    refBitmap.release();
                    refBitmap = null;
                }
            }
        }
        else
        {
            // If inSample > 1 the bitmap is not taken from the pool.
            android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(null, inSample);

            Bitmap decodedBitmap = BitmapFactoryInstrumentation.decodeFile(normalizePath, options);
            // The sampled decode always gets a freshly allocated bitmap, which is only handed to
            // the pool for ref counting here.
            refBitmap = _bitmapPool.refCountBitmap(decodedBitmap, options);
        }

        if (refBitmap == null)
        {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
        }
        return refBitmap;
    }

    /**
     * Calculates the minimum inSampleSize for the bitmap dimensions so the bitmap will not exceed the max size.
     *
     * @param dimensions the dimensions of the bitmap
     * @return the inSampleSize
     */
    public int getMinimumInSampleSize(Dimension dimensions)
    {
        int inSample = 1;

        if (dimensions.width > MAX_BITMAP_SIZE || dimensions.height > MAX_BITMAP_SIZE)
        {
            int reducingRate = 0;
            int maxDimension;
            if (dimensions.width > dimensions.height)
            {
                maxDimension = dimensions.width;
                // Example with a 2048 limit: a 5000-pixel side gives ceil(5000/2048) = 3, rounded
                // up to the power of two 4, so the decode is 1250 pixels. Square images take the
                // height branch with the same result.
                reducingRate = (int) Math.ceil(((double) maxDimension) / MAX_BITMAP_SIZE);
            }
            else
            {
                maxDimension = dimensions.height;
                reducingRate = (int) Math.ceil(((double) maxDimension) / MAX_BITMAP_SIZE);
            }

            // Round the reduction rate up to the next power of 2, since subsampling works with power-of-two sample sizes.
            int inSamplePower = (int) Math.ceil(Math.log(reducingRate) / Math.log(2));
            inSample = (int) Math.pow(2, inSamplePower);
        }
        return inSample;
    }

    /**
     * Get scaled dimensions which will result when inSample has been provided.
     *
     * @param dimensions Dimensions of my bitmap
     * @param inSampleSize number to scale with.
     * @return scaled dimension with inSampleSize
     */
    public Dimension getScaledDimensions(Dimension dimensions, int inSampleSize)
    {
        if (inSampleSize < 1)
        {
            throw new IllegalArgumentException("inSample size must be greater than 0");
        }
        else if (inSampleSize == 1)
        {
            return dimensions;
        }

        // Integer division truncates, so 3001 / 4 gives 750. At a sample of 1 the same Dimension
        // instance is returned.
        return new Dimension((dimensions.width / inSampleSize), (dimensions.height / inSampleSize));
    }

    /**
     * Create a RefCountedPdfBitmap from a copy of a Bitmap.
     *
     * @param srcBitmap Bitmap to create RefCountedPdfBitmap from
     */
    public RefCountedPdfBitmap copyAndCreateRefCountedPdfBitmap(Bitmap srcBitmap)
    {
        if (srcBitmap != null)
        {
            // Make sure we have a place for this bitmap (may need to drain the pool to make room)
            if (!_bitmapPool.canCreateBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), srcBitmap.getConfig()))
            {
                _bitmapPool.drain();
            }

            // Create a copy that is private to this instance
            Bitmap bmpCopy = srcBitmap.copy(srcBitmap.getConfig(), srcBitmap.isMutable());

            // Create a RefCountedBitmap from the copy and return it
            android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(bmpCopy, 1);
            return _bitmapPool.refCountPdfBitmap(bmpCopy, options);
        }

        return null;
    }

    public void releaseResources()
    {
        _bitmapPool.releaseResources();
    }

    private Dimension getDimensions(String path)
    {
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        // No pixels are allocated, and only outWidth and outHeight are filled in. If the file
        // cannot be read, these are reported as -1.
        options.inJustDecodeBounds = true; // just decode the bounds
        BitmapFactoryInstrumentation.decodeFile(path, options);
        return new Dimension(options.outWidth, options.outHeight);
    }

    /**
     * Runs once, when the class is loaded, using the system display metrics. Screens of 2048
     * pixels or less get 2048. Anything larger is capped at 4096, and screens above 4096 are also
     * logged as an error.
     */
    private static int getMaxBitmapSize()
    {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int screenDim = Math.max(metrics.widthPixels, metrics.heightPixels);
        int maxSize;

        if (screenDim <= 2048)
        {
            maxSize = 2048;
        }
        else if (screenDim <= 4096)
        {
            maxSize = 4096;
        }
        else
        {
            maxSize = 4096;

            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize NOT SUPPORTED(%d)", screenDim);
        }

        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize = %d", maxSize);

        return maxSize;
    }
}
