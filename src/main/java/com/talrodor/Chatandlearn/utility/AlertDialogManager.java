package com.talrodor.Chatandlearn.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Simple alert dialogs.
 */
public class AlertDialogManager {

	/**
	 * Shows a dialog with the title, the message and an OK button that only closes it. Nothing is
	 * shown when the activity is null or already finishing.
	 */
	public static void errorMessage(Activity activity, String title, String message) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}
}
