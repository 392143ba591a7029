/*
 * Decodes image files into Bitmaps, either at full size or shrunk toward a requested size.
 * decodeSampledFile first reads only the image bounds, then feeds them to calculateInSampleSize
 * before the real decode.
 */
package tw.com.ralvotra.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils
{
	/**
	 * Doubles the sample size while both half-dimensions divided by it still reach the request, so
	 * the result is a power of two. For example, 4000x3000 with 1000x1000 requested gives halves
	 * 2000x1500, which reach 2 and then stop because 750 is under 1000.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		int sampleSize = 1;
		if (options.outHeight>reqHeight||options.outWidth>reqWidth)
		{
			final int halfHeight = options.outHeight/2;
			final int halfWidth = options.outWidth/2;
			while((halfHeight/sampleSize)>=reqHeight&&(halfWidth/sampleSize)>=reqWidth)
				sampleSize *= 2;
		}
		return sampleSize;
	}

	/**
	 * Returns null instead of throwing when decoding fails or memory runs out.
	 */
	public static Bitmap decodeFile(String path)
	{
		Bitmap bmp = null;
		try
		{
			bmp = BitmapFactory.decodeFile(path);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		catch(OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		return bmp;
	}

	public static Bitmap decodeSampledFile(String path, int reqWidth, int reqHeight)
	{
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// This bounds-only pass fills outWidth and outHeight without allocating pixels, and it
		// must run before the sample size is computed.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path,options);
		options.inSampleSize = calculateInSampleSize(options,reqWidth,reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path,options);
	}
}
