/*
 * Reads a user's preference record on a background thread, limited to the requested fields and
 * optionally as seen by another user, and hands it to a GetPreferences.Callback. Each attempt
 * builds a signed query and logs the reply through info. A 200 body is parsed with
 * Preferences.fromJson and stored on the callback before success is called. Any other status, a
 * parse error or an I/O error leads to another attempt through fail or ioerror.
 */
package com.lorvino.chatlearn.api.v1;

import android.app.Activity;

import com.talrodor.Chatandlearn.utility.AppLog;
import com.lorvino.chatlearn.api.v1.model.Preferences;
import com.lorvino.chatlearn.api.v1.model.PreferencesFields;
import com.lorvino.chatlearn.api.v1.model.UserId;
import com.lorvino.chatlearn.preferences.Constants;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class GetPreferences extends Request {

	public GetPreferences(UserId user_id_, PreferencesFields fields_) {
		user_id = user_id_;
		fields = fields_;
	}

	public GetPreferences(UserId user_id_, PreferencesFields fields_, UserId for_user_id_) {
		user_id = user_id_;
		fields = fields_;
		// for_user_id stays null with the two-argument constructor, and then the query has no
		// for_user_id parameter.
		for_user_id = for_user_id_;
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

					// For user 7 and a for_user_id of 9, the code ends in
					// &user_id=7&fields=<fields text>&for_user_id=9, with fields inserted as its
					// toString() text.
					String code = 
							String.format("get-preferences?v=%s&user_id=%d&fields=%s", Constants.SERVICE_VERSION, 
									user_id.id(), fields.toString());

					if (for_user_id != null) {
						code += String.format("&for_user_id=%d", for_user_id.id());
					}

					String url = String.format(Constants.SERVICE_URL, code);

					// The secret is computed from the whole code, including any for_user_id added
					// above.
					String secret = getSecret(code);

					AppLog.Log("send", String.format("code=%s, url=%s", code, url));

					HttpPost hp = new HttpPost(url);
					hp.addHeader("secret", secret);

					try {
						HttpResponse hr = hc.execute(hp);

						callback.errorCode = hr.getStatusLine().getStatusCode();
						callback.responseString = EntityUtils.toString(hr.getEntity())
								;

						callback.info();

						if (callback.errorCode != 200) {
							callback.fail();
						} else {
							com.lorvino.chatlearn.api.v1.model.Preferences p = new com.lorvino.chatlearn.api.v1.model.Preferences();
							try {
								// Any exception from parsing, or from the cast that follows, goes
								// to fail, which requests another attempt.
								p.fromJson(callback.responseString);

								((Callback)callback).preferences = p;
								callback.success();
							} catch (Exception e) {
								e.printStackTrace();
								callback.fail();
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
						callback.ioerror();
					} finally {
						hc.getConnectionManager().shutdown();
					}
				} while (callback.doRetry());
			}
		}).start();
	}
	com.lorvino.chatlearn.api.v1.model.PreferencesFields fields; 
	UserId user_id, for_user_id;

	/**
	 * success is called only after the preferences field has been set, so overrides can read it
	 * there.
	 */
	public static class Callback extends GenericCallback {
		protected com.lorvino.chatlearn.api.v1.model.Preferences preferences;

		public Callback(Activity activity) {
			super("GetPreferences.Callback", activity);
		}

		@Override
		public void success() {
			AppLog.Error("GetPreferences.Callback.success", "Пустой обработчик");
			// Clearing the flag ends the send loop after this attempt.
			relax();
		}
	}
}
