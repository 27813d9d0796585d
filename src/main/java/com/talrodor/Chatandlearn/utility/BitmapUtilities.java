package com.talrodor.Chatandlearn.utility;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decoding, rotating and blurring of pictures.
 */
public class BitmapUtilities {

	/**
	 * How strongly a partner's picture is blurred. The ordinal is the number stored as the
	 * preferences' blur, so the order must not change: LEVEL_0 is the clear picture, LEVEL_15 the
	 * most blurred.
	 */
	public enum BlurLevel {
		LEVEL_0, LEVEL_1, LEVEL_2, LEVEL_3, LEVEL_4, LEVEL_5, LEVEL_6, LEVEL_7,
		LEVEL_8, LEVEL_9, LEVEL_10, LEVEL_11, LEVEL_12, LEVEL_13, LEVEL_14, LEVEL_15;

		/** Messages a partner must send to clear the picture by one level. */
		private static final int MESSAGES_PER_LEVEL = 1;

		/**
		 * The level stored as blur. No stored value means the most blurred level, the one
		 * Preferences.correct fills in; numbers outside the range are clamped to it.
		 */
		public static BlurLevel fromBlur(Integer blur) {
			if (blur == null) {
				return LEVEL_15;
			}
			return byOrdinal(blur);
		}

		/**
		 * The level for a partner who has sent this many messages: LEVEL_15 with none, one level
		 * clearer for each message, LEVEL_0 from 15 messages on.
		 */
		public static BlurLevel fromMessagesToBlur(int messages) {
			int cleared = Math.max(0, messages) / MESSAGES_PER_LEVEL;
			return byOrdinal(LEVEL_15.ordinal() - cleared);
		}

		private static BlurLevel byOrdinal(int ordinal) {
			BlurLevel[] levels = values();
			int i = Math.max(0, Math.min(levels.length - 1, ordinal));
			return levels[i];
		}
	}

	/** The box blur radius at LEVEL_1, as a fraction of the picture's shorter side. */
	private static final float RADIUS_PER_LEVEL = 0.01f;

	/** Box blur passes; two passes of a box blur give a smooth, tent-shaped blur. */
	private static final int BLUR_PASSES = 2;

	/** Larger pictures are scaled down to this longer side first: a blur keeps no fine detail. */
	private static final int MAX_BLUR_SIDE = 512;

	private static BitmapUtilities instance = null;

	public static synchronized BitmapUtilities getInstance() {
		if (instance == null) {
			instance = new BitmapUtilities();
		}
		return instance;
	}

	/**
	 * Decodes the file downsampled by a power of two so it is still at least reqWidth by
	 * reqHeight. Null when the path is null, the file is missing or cannot be decoded.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Same as decodeSampledBitmapFromFile, reading the picture through the content resolver.
	 * Null when the Uri cannot be opened or decoded.
	 */
	public static Bitmap decodeSampledBitmapFromUri(ContentResolver resolver, Uri uri, int reqWidth, int reqHeight) {
		if (resolver == null || uri == null) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream bounds = resolver.openInputStream(uri);
			if (bounds == null) {
				return null;
			}
			try {
				BitmapFactory.decodeStream(bounds, null, options);
			} finally {
				bounds.close();
			}
			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;
			InputStream in = resolver.openInputStream(uri);
			if (in == null) {
				return null;
			}
			try {
				return BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
		} catch (IOException | RuntimeException e) {
			AppLog.Error("BitmapUtilities.decodeSampledBitmapFromUri", "cannot read %s: %s", uri, e);
			return null;
		}
	}

	/**
	 * The largest power of two that keeps both sides at least the requested size.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;
		if (reqWidth <= 0 || reqHeight <= 0) {
			return inSampleSize;
		}
		if (height > reqHeight || width > reqWidth) {
			int halfHeight = height / 2;
			int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * Turns the bitmap upright for an ExifInterface orientation. The normal or an unknown
	 * orientation returns the same bitmap.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		switch (orientation) {
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				matrix.setScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.setRotate(180);
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				matrix.setRotate(180);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				matrix.setRotate(90);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.setRotate(90);
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				matrix.setRotate(-90);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.setRotate(-90);
				break;
			default:
				return bitmap;
		}
		try {
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		} catch (OutOfMemoryError e) {
			AppLog.Error("BitmapUtilities.rotateBitmap", "out of memory, picture left unrotated");
			return bitmap;
		}
	}

	/**
	 * A blurred copy of the bitmap: a box blur whose radius grows with the level, relative to the
	 * picture's shorter side. LEVEL_0 (or no level) returns the bitmap itself; a null bitmap gives
	 * null. The source is never changed; a picture longer than MAX_BLUR_SIDE comes back scaled
	 * down to it.
	 */
	public Bitmap blurBitmap(Bitmap bitmap, BlurLevel level) {
		if (bitmap == null) {
			return null;
		}
		if (level == null || level == BlurLevel.LEVEL_0) {
			return bitmap;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		if (w == 0 || h == 0) {
			return bitmap;
		}
		if (Math.max(w, h) > MAX_BLUR_SIDE) {
			float scale = (float) MAX_BLUR_SIDE / Math.max(w, h);
			w = Math.max(1, Math.round(w * scale));
			h = Math.max(1, Math.round(h * scale));
			bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
		}
		int radius = Math.max(1, Math.round(level.ordinal() * RADIUS_PER_LEVEL * Math.min(w, h)));
		int[] pixels = new int[w * h];
		int[] buffer = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int pass = 0; pass < BLUR_PASSES; pass++) {
			for (int y = 0; y < h; y++) {
				boxBlurLine(pixels, buffer, y * w, 1, w, radius);
			}
			for (int x = 0; x < w; x++) {
				boxBlurLine(buffer, pixels, x, w, h, radius);
			}
		}
		Bitmap blurred = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		blurred.setPixels(pixels, 0, w, 0, 0, w, h);
		return blurred;
	}

	/**
	 * Averages each of the length pixels at start, start+step, ... over a window of radius pixels
	 * on each side (edges repeat), per ARGB channel, with a running sum.
	 */
	private static void boxBlurLine(int[] in, int[] out, int start, int step, int length, int radius) {
		int window = 2 * radius + 1;
		int sa = 0, sr = 0, sg = 0, sb = 0;
		for (int i = -radius; i <= radius; i++) {
			int p = in[start + clamp(i, length) * step];
			sa += p >>> 24;
			sr += (p >> 16) & 0xff;
			sg += (p >> 8) & 0xff;
			sb += p & 0xff;
		}
		for (int i = 0; i < length; i++) {
			out[start + i * step] = ((sa / window) << 24) | ((sr / window) << 16) | ((sg / window) << 8) | (sb / window);
			int leaving = in[start + clamp(i - radius, length) * step];
			int entering = in[start + clamp(i + radius + 1, length) * step];
			sa += (entering >>> 24) - (leaving >>> 24);
			sr += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
			sg += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
			sb += (entering & 0xff) - (leaving & 0xff);
		}
	}

	private static int clamp(int i, int length) {
		return i < 0 ? 0 : (i >= length ? length - 1 : i);
	}
}
