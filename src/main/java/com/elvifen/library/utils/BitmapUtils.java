package com.elvifen.library.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utility methods for bitmaps.
 */
@Singleton
public class BitmapUtils {
	@Inject
	public BitmapUtils() {
	}

	// Builds decode options that let the system reuse the given bitmap's memory.
	public BitmapFactory.Options createOptionsToRecycle(Bitmap bitmapToRecycle, int inSampleSize) {
		BitmapFactory.Options recycleOptions = new BitmapFactory.Options();
		recycleOptions.inBitmap = bitmapToRecycle;
		recycleOptions.inSampleSize = inSampleSize;
		recycleOptions.inMutable= true;
		
		return recycleOptions;
	}
	
	/**
	 * Calculates the estimated size, in bytes, of a Bitmap with the dimensions given.
	 * <b>NOTE:</b> This assumes the default configuration of ARGB_8888 for the bitmap
	 * @param width width of the bitmap
	 * @param height height of the bitmap
	 * @return estimated number of bytes required to represent the Bitmap with the given dimension in memory
	 */
	public int getEstimatedBitmapSizeInBytes(int width, int height)
	{
		return getEstimatedBitmapSizeInBytes(width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Calculates the size, in bytes, of a Bitmap that would be created with the given dimensions and Config.
	 * @param width width of the bitmap
	 * @param height height of the bitmap
	 * @param config color space of the bitmap
	 * @return number of bytes required to represent the Bitmap with the given dimension and Config in memory
	 */
	public int getEstimatedBitmapSizeInBytes(int width, int height, Bitmap.Config config)
	{
		return width * height * getBytesPerPixel(config);
	}

	/**
	 * Retrieves the number of bytes used to represent an individual pixel, given a bitmap configuration.
	 * @param config color space of the bitmap 
	 * @return number of bytes per pixel in the given configuration
	 */
	public int getBytesPerPixel(Bitmap.Config config)
	{
		int bytesPerPixel;

		switch (config)
		{
		case ARGB_4444:
			if (Build.VERSION.SDK_INT >= 19)
			{
				bytesPerPixel = 4;
			}
			else 
			{
				bytesPerPixel = 2;
			}
			break;
			
		case ARGB_8888:
			bytesPerPixel = 4;
			break;
			
		case ALPHA_8:
			bytesPerPixel = 1;
			break;
			
		case RGB_565:
			bytesPerPixel = 2;
			break;
			
		default:
			throw new IllegalArgumentException("Unsupported config: " + config);
		}

		return bytesPerPixel;
	}
}
