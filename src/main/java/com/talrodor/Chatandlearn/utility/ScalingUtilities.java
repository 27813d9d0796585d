package com.talrodor.Chatandlearn.utility;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Scales bitmaps to a target size.
 */
public class ScalingUtilities {

	public enum ScalingLogic {
		/** Fills the whole target and cuts off what sticks out, keeping the centre. */
		CROP,
		/** Fits the whole source inside the target; the result has the fitted size. */
		FIT
	}

	/**
	 * Always returns a new bitmap, so the caller may recycle the source afterwards.
	 */
	public Bitmap createScaledBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
		int srcW = unscaledBitmap.getWidth();
		int srcH = unscaledBitmap.getHeight();
		Rect src;
		Rect dst;
		if (scalingLogic == ScalingLogic.CROP) {
			float srcAspect = (float) srcW / srcH;
			float dstAspect = (float) dstWidth / dstHeight;
			if (srcAspect > dstAspect) {
				int w = Math.max(1, Math.round(srcH * dstAspect));
				int left = (srcW - w) / 2;
				src = new Rect(left, 0, left + w, srcH);
			} else {
				int h = Math.max(1, Math.round(srcW / dstAspect));
				int top = (srcH - h) / 2;
				src = new Rect(0, top, srcW, top + h);
			}
			dst = new Rect(0, 0, dstWidth, dstHeight);
		} else {
			float scale = Math.min((float) dstWidth / srcW, (float) dstHeight / srcH);
			src = new Rect(0, 0, srcW, srcH);
			dst = new Rect(0, 0, Math.max(1, Math.round(srcW * scale)), Math.max(1, Math.round(srcH * scale)));
		}
		Bitmap scaled = Bitmap.createBitmap(dst.width(), dst.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(scaled);
		canvas.drawBitmap(unscaledBitmap, src, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
		return scaled;
	}
}
