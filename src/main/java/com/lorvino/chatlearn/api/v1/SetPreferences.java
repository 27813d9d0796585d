/*
 * Sends the user's selected preference fields to the server as a signed form POST on a background
 * thread and reports the result through a GenericCallback. The constructor only stores the user
 * id, the preferences and the field selector. send builds a query code from the service version
 * and the numeric user id, signs it with getSecret, and posts preferences.toEntity(fields) as
 * UTF-8 form data. It then fills the callback's errorCode, responseString and reason before
 * calling success or fail.
 */
package com.lorvino.chatlearn.api.v1;

import android.app.Activity;

import com.talrodor.Chatandlearn.utility.AppLog;
import com.lorvino.chatlearn.api.v1.model.Preferences;
import com.lorvino.chatlearn.api.v1.model.PreferencesFields;
import com.lorvino.chatlearn.api.v1.model.UserId;
import com.lorvino.chatlearn.preferences.Constants;
import com.lorvino.utils.Hash;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/** Установить настройки пользователя
 */
public class SetPreferences extends Request {
	/// <summary>
	/// Идентификатор пользователя
	/// </summary>
	UserId user_id;

	/// <summary>
	/// Объект с настройками пользователя
	/// </summary>
	Preferences preferences;

	/// <summary>
	/// Указывает какие аттрибуты настроек из preferences надо послать на сервер
	/// </summary>
	PreferencesFields fields;



	/**
	 * Default callback whose success only writes an error log entry, so callers override success
	 * to act on the result.
	 */
	public static class Callback extends GenericCallback {
		public Callback (Activity activity) {
			super("SetPreferences.Callback", activity);
		}
		@Override
		public void success () {
			// Пустой обработчик
			AppLog.Error("SetPreferences.Callback.success", "Пустой обработчик");
		}
	}

	/// <summary>
	/// Конструктор
	/// </summary>
	/// <param name="user_id">Идентификатор пользователя</param>
	/// <param name="preferences">Объект с устанавливаемыми значениями</param>
	/// <param name="fields">Указывает какие аттрибуты настроек из preferences надо послать на сервер</param>
	public SetPreferences (UserId user_id, Preferences preferences, PreferencesFields fields) {
		this.user_id = user_id;
		this.preferences = preferences;
		this.fields = fields;
	}

	@Override
	public void send (final GenericCallback callback) {
		// Создать поток для асинхронной передачи данных
		new Thread (new Runnable () {
			@Override
			public void run () {
				HttpClient hc = new DefaultHttpClient ();
				// The code is both the string signed by getSecret and the query inserted into
				// SERVICE_URL. With user id 42 it reads set-preferences?v=<version>&user_id=42,
				// and %d needs id() to return an integer type.
				String code = String.format("set-preferences?v=%s&user_id=%d"
				    ,Constants.SERVICE_VERSION
					,SetPreferences.this.user_id.id()
					);
				String url = String.format(Constants.SERVICE_URL, code);
				String secret = getSecret(code);
				AppLog.Log("SetPreferences.send", String.format("code=%s, url=%s", code, url));
				HttpPost hp = new HttpPost (url);
				hp.addHeader("secret", secret);
                List<NameValuePair> nvp = SetPreferences.this.preferences.toEntity(SetPreferences.this.fields);
				try {
					UrlEncodedFormEntity uefe = new UrlEncodedFormEntity (nvp, "UTF-8");
					hp.setEntity(uefe);
					AppLog.Info("SetPreferences.send", "POST arguments: %s", IOUtils.toString(uefe.getContent()));
				} catch (UnsupportedEncodingException e) {
					AppLog.Error("SetPreferences.send", "При кодировании параметров возникла ошибка.");
					e.printStackTrace ();
				} catch (IOException e) {
					AppLog.Error("SetPreferences.send", "При превращении параметров в строку возникла ошибка.");
					e.printStackTrace ();
				}
				try {
					HttpResponse hr = hc.execute (hp);
					callback.errorCode = hr.getStatusLine ().getStatusCode ();
					callback.responseString = EntityUtils.toString (hr.getEntity ());
					callback.info ();
					try {
						// reason is the crc32 of the error body's message, reduced modulo 1000. If
						// the body does not parse as an error or has no message, the exception is
						// swallowed and reason becomes 0.
						callback.reason = Hash.crc32 (callback.asError().error.message) % 1000L;
					} catch (Exception ignored) {
						callback.reason = 0L;
					}
					if (callback.errorCode == 200) {
						// Any 200 body that contains the text true anywhere counts as success, not
						// only a body that is exactly true.
						if (callback.responseString.contains("true")) {
							callback.success ();
						}
						else {
							callback.fail ();
						}
					}
					else {
						callback.fail ();
					}
				} catch (IOException e) {
					e.printStackTrace ();
					callback.fail ();
				} finally {
					// Each send creates its own client, so its connections are shut down here
					// whether the request succeeded or threw.
					hc.getConnectionManager ().shutdown ();
				}
			}
		}).start ();
	}
}
