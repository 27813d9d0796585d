/*
 * Base class for the result handlers passed to each Request.send. The request thread writes
 * errorCode and responseString into the handler, then calls info, success, fail, sfail or ioerror.
 * These hooks log through AppLog and set a retry flag. The send loop reads that flag through
 * doRetry after each attempt, and relax clears it before each one. showError and runOnUiThread
 * pass work to the UI thread of the held Activity.
 */
package com.lorvino.chatlearn.api.v1;

import android.app.Activity;
import android.widget.Toast;

import com.talrodor.Chatandlearn.utility.AppLog;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

public class GenericCallback {
	protected String TAG = "GenericCallback";

	public GenericCallback(String tag_, Activity activity_) {
		TAG = tag_;
		activity = activity_;
	}

	protected String responseString;
	protected long reason;
	protected int errorCode;
	protected int hashed;	

	private boolean retry = false;
	private int retries = 0;

	public boolean doRetry() {
		return retry;
	}

	// A request that keeps failing is sent again at most three times.
	public void retry() {
		// retries counts across all attempts and is never reset, so calls made with retries at 0,
		// 1 and 2 set retry true, and the fourth and later calls set it false.
		retry = retries++ < 3;
	}

	public void relax() {
		retry = false;
	}

	public void runOnUiThread(Runnable action) {
		if (activity != null)
			activity.runOnUiThread(action);
		else
			AppLog.Error("GenericCallback.runOnUiThread", "activity is null");
	}

	public void unprocessedError(String tag) {
		AppLog.Warn(tag, "Необработанная ошибка");
	}

	@Deprecated
	public void ioerror() {
		unprocessedError(TAG + ".ioerror");
		retry();
	}

	public void success() throws UnsupportedEncodingException {
		unprocessedError(TAG + ".success");
		// Clearing the flag here stops the send loop after a reply that has been handled.
		relax();
	}

	public void info() {
		AppLog.Info(TAG + ".info", "Error code: %d, Response: %s", errorCode, responseString);
	}

	public JErrorResponse asError() {
		Gson g = new Gson();
		JErrorResponse response = null;
		// Any exception from Gson is swallowed and leaves null, so callers must check the result.
		try {
			response = g.fromJson(responseString, JErrorResponse.class);
		} catch (Exception e) {

		}
		return response;
	}

	@Deprecated
	public void sfail() {

		// responseString must be set before this is called. An empty body is logged and still ends
		// in fail.
		if (responseString.isEmpty()) {
			responseIsEmpty();
		}
		else 
		{
			Gson g = new Gson();
			JErrorResponse jer = null;
			try {
				jer = g.fromJson(responseString, JErrorResponse.class);
			} catch (Exception e) {

			}
			
			if (jer == null) {
				AppLog.Error(String.format("%s.sfail(%d)", TAG, errorCode), String.format("response: \"%s\"", responseString));
			} 
			else {
				// Only an error object with a non-null message goes to jfail. jfail calls fail
				// itself, so the early return keeps fail from running twice.
				if (jer.error != null && jer.error.message != null) {
					jfail(jer);
					return;
				}
				else {
					AppLog.Error(String.format("%s.sfail(%d)", TAG, errorCode), String.format("response: \"%s\"", responseString));
				}
			}
		}
		fail();
	}

	@Deprecated
	public void responseIsEmpty() {
		AppLog.Error(String.format("%s.responseIsEmpty(%d)", TAG, errorCode), "Пустой ответ.");
	}

	@Deprecated
	public void jfail(JErrorResponse response) {
		AppLog.Error(TAG + "jfail", "message: %s", response.error.message);
		fail();
	}

	public void fail() {
		unprocessedError(TAG + ".fail");
		retry();
	}
	public void showError(final String error) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// The Toast is built inside the runnable, so nothing is shown when activity is
				// null.
				Toast.makeText(activity, String.format("%s", error),
						Toast.LENGTH_LONG).show();	
			}
		});

	}

	Activity activity;

}
