package com.talrodor.Chatandlearn.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.DisplayMetrics;

/**
 * Screen, bitmap and dialog helpers.
 */
public class Ultilities {

	/** Album thumbnails take this part of the screen's shorter side. */
	private static final int THUMBNAILS_PER_ROW = 4;

	/**
	 * The size of a square album thumbnail: { height, width } in pixels, a quarter of the
	 * display's shorter side.
	 */
	public int[] getImageHeightAndWidthForAlubumListview(Activity activity) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		int side = Math.min(metrics.widthPixels, metrics.heightPixels) / THUMBNAILS_PER_ROW;
		return new int[] { side, side };
	}

	/**
	 * A new bitmap with the source clipped to the largest centred circle, shrunk by inset pixels
	 * on each side; outside the circle it is transparent.
	 */
	public Bitmap getCircleBitmap(Bitmap bitmap, int inset) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		float radius = Math.max(0f, Math.min(w, h) / 2f - inset);
		canvas.drawCircle(w / 2f, h / 2f, radius, paint);
		return output;
	}

	/**
	 * Shows the message with an OK button that finishes the activity.
	 */
	public void displayMessageAndExit(final Activity activity, String title, String message) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						activity.finish();
					}
				})
				.show();
	}
}
