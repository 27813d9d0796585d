/*
 * Fetches a list of user preference records for a given user id on a background thread and hands
 * it to a FindUsers.Callback. Each attempt posts a signed query and logs the status and body
 * through info. Non-200 replies go to sfail; a 200 reply is parsed as a JSON array of objects,
 * each read into a Preferences via fromJson. The attempt repeats while the callback asks for a
 * retry.
 */
package com.lorvino.chatlearn.api.v1;

import android.app.Activity;

import com.talrodor.Chatandlearn.utility.AppLog;
import com.lorvino.chatlearn.api.v1.model.Preferences;
import com.lorvino.chatlearn.api.v1.model.UserId;
import com.lorvino.chatlearn.preferences.Constants;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindUsers extends Request {

	public FindUsers(UserId user_id_) {
		user_id = user_id_;
	}

	@Override
	public void send(final GenericCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				do
				{
					callback.relax();
					HttpClient hc = new DefaultHttpClient();

					// user_id.id() is formatted with %d, so the code holds the plain integer, and
					// getSecret signs exactly this string.
					String code = String.format("find-users?v=%s&user_id=%d", Constants.SERVICE_VERSION, user_id.id());

					String url = String.format(Constants.SERVICE_URL, code);

					String secret = getSecret(code);

					AppLog.Log("FindUsers.send", String.format("code=%s, url=%s", code, url));


					HttpPost hp = new HttpPost(url);
					hp.addHeader("secret", secret);

					try {
						HttpResponse hr = hc.execute(hp);

						callback.errorCode = hr.getStatusLine().getStatusCode();
						callback.responseString = EntityUtils.toString(hr.getEntity());

						callback.info();

						if (callback.errorCode != 200) {
							// sfail looks in the body for a JSON error object before falling
							// through to fail, which requests another attempt.
							callback.sfail();
						} else {

							ArrayList<Preferences> users = new ArrayList<Preferences>();

							try {
								// An empty array gives an empty list and still reaches success. A
								// body that is not a JSON array, or an element that is not an
								// object, throws JSONException and goes to fail.
								JSONArray j = new JSONArray(callback.responseString);


									for (int i = 0; i < j.length(); i++) {
										JSONObject jO = j.getJSONObject(i);

										com.lorvino.chatlearn.api.v1.model.Preferences 
										user = new com.lorvino.chatlearn.api.v1.model.Preferences();

										AppLog.Error("xxx", "jo: %s", jO.toString());
										AppLog.Error("xxx", "before: %s", user.toString());

										

										user.fromJson(jO);

										AppLog.Error("xxx", "after: %s", user.toString());

										users.add(user);
									}

								((Callback)callback).users = users;
								// The list is stored in the callback's users field before this
								// no-argument success runs, so handlers read it from there.
								callback.success();
							} catch (JSONException e) {
								callback.fail();
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
						// I/O failures go to ioerror, which also calls retry, so a dropped
						// connection is tried again like a failed reply.
						callback.ioerror();
					} finally {
						hc.getConnectionManager().shutdown();
					}
				} while (callback.doRetry());
			}
		}).start();
	}

	public static class Callback extends GenericCallback {
		protected ArrayList<com.lorvino.chatlearn.api.v1.model.Preferences> users;

		public Callback(Activity activity) {
			super("FindUsers.Callback", activity);
		}

		public void success(ArrayList<com.lorvino.chatlearn.api.v1.model.Preferences> users) {
			AppLog.Error("FindUsers.Callback.success", "Пустой обработчик");
		}

	}

	/**
	 * Set only by the constructor and read by the worker thread when it builds the code.
	 */
	UserId user_id;
}
