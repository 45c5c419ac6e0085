package com.dratavel.lib.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * ScalingUtilities
 * Scales bitmaps for the menu buttons.
 */
public class ScalingUtilities
{
	/**
	 * ScalingLogic
	 * FIT: the whole source is scaled to fit inside the destination size, keeping its aspect
	 * ratio, so one side may come out smaller than asked.
	 */
	public enum ScalingLogic
	{
		FIT
	}

	/**
	 * createScaledBitmap
	 * A new bitmap of the source scaled by logic into dstWidth x dstHeight. For 400x200 into
	 * 100x100 with FIT that is 100x50.
	 */
	public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, ScalingLogic logic)
	{
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();

		// FIT: the side that is relatively larger fixes the scale
		int width = dstWidth;
		int height = dstHeight;
		// The ratios are compared as floats because int division would truncate them. 400/200 = 2
		// is more than 100/100 = 1, so height = 100 * 200 / 400 = 50. Math.max keeps a very thin
		// source from rounding a side to 0, which createBitmap rejects.
		if ((float) srcWidth / srcHeight > (float) dstWidth / dstHeight)
			height = Math.max(1, Math.round((float) dstWidth * srcHeight / srcWidth));
		else
			width = Math.max(1, Math.round((float) dstHeight * srcWidth / srcHeight));

		// getConfig can be null, and ARGB_8888 is used then.
		Bitmap.Config config = (src.getConfig() != null) ? src.getConfig() : Bitmap.Config.ARGB_8888;
		Bitmap scaled = Bitmap.createBitmap(width, height, config);
		Canvas canvas = new Canvas(scaled);
		canvas.drawBitmap(src, new Rect(0, 0, srcWidth, srcHeight), new Rect(0, 0, width, height),
				new Paint(Paint.FILTER_BITMAP_FLAG));
		return scaled;
	}
}
