/*
 * Turns translation of one conversation on or off for a user and sets the target language, posting
 * from a background thread. send repeats a whole attempt while callback.doRetry() returns true.
 * Each attempt calls relax, then builds a new client, a signed query code and a form body. Each
 * attempt records the HTTP status and body on the callback, calls info(), then calls success or
 * fail.
 */
package com.lorvino.chatlearn.api.v1;

import android.app.Activity;

import com.talrodor.Chatandlearn.utility.AppLog;
import com.lorvino.chatlearn.api.v1.model.Conversation;
import com.lorvino.chatlearn.api.v1.model.Language;
import com.lorvino.chatlearn.api.v1.model.UserId;
import com.lorvino.chatlearn.preferences.Constants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class SetTranslateConversation extends Request {
	// [[ Static
	
	public static class Callback extends GenericCallback {
		public Callback (Activity activity) {
			super("SetTranslateConversation.Callback", activity);
		}
		@Override
		public void success () {
			// Пустой обработчик
			AppLog.Error("SetTranslateConversation.Callback.success", "Пустой обработчик");
		}
	}
	
	// ]]
	// [[ Members

	/// <summary>
	/// Идентификатор пользователя
	/// </summary>
	UserId userId;
	
	/**
	 * The user id and conversation go into the signed query through toString(), while the active
	 * flag and the target language go into the form body.
	 */
	Conversation conversation;
	
	boolean isActive;

	Language toLanguage;
	
	// ]]

	public SetTranslateConversation (UserId userId, Conversation conversation, boolean isActive, Language toLanguage) {
		this.userId = userId;
		this.conversation = conversation;
		this.isActive = isActive;
		this.toLanguage = toLanguage;
	}
	
	@Override
	public void send (final GenericCallback callback) {
		// Создать поток для асинхронной передачи данных
		new Thread (new Runnable () {
			@Override
			public void run () {
				do {
					// relax runs at the start of every attempt, including the first.
					callback.relax ();
					HttpClient hc = new DefaultHttpClient ();
					// The version is fixed at 1 here rather than taken from
					// Constants.SERVICE_VERSION as in the other requests.
					String code = String.format("set-translate-conversation?v=1&user_id=%s&conversation=%s"
							,SetTranslateConversation.this.userId.toString()
							,SetTranslateConversation.this.conversation.toString()
					);
					String url = String.format(Constants.SERVICE_URL, code);
					String secret = getSecret(code);
					AppLog.Log("SetTranslateConversation.send", String.format("code=%s, url=%s", code, url));
					HttpPost hp = new HttpPost (url);
					hp.addHeader("secret", secret);
					List<NameValuePair> nvp = new ArrayList<NameValuePair> ();
					// The flag is sent as 1 or 0, so enabling translation posts active=1 together
					// with to_lang set to the language's toServerString().
					nvp.add(new BasicNameValuePair("active", SetTranslateConversation.this.isActive ? "1" : "0"));
					nvp.add(new BasicNameValuePair ("to_lang", SetTranslateConversation.this.toLanguage.toServerString()));
					try {
						// No charset is given, so the library's default form charset, ISO-8859-1,
						// is used rather than UTF-8.
						UrlEncodedFormEntity uefe = new UrlEncodedFormEntity (nvp);
						hp.setEntity(uefe);
						AppLog.Info("SetTranslateConversation.send", "POST arguments: %s", IOUtils.toString(uefe.getContent()));
					} catch (UnsupportedEncodingException e) {
						AppLog.Error("SetTranslateConversation.send", "При кодировании параметров возникла ошибка.");
						e.printStackTrace ();
					} catch (IOException e) {
						AppLog.Error("SetTranslateConversation.send", "При превращении параметров в строку возникла ошибка.");
						e.printStackTrace ();
					}
					try {
						HttpResponse hr = hc.execute (hp);
						callback.errorCode = hr.getStatusLine ().getStatusCode ();
						callback.responseString = EntityUtils.toString (hr.getEntity ());
						callback.info ();
						if (callback.errorCode == 200) {
							// Success needs the body to be exactly true. Any other text, including
							// true with surrounding whitespace, goes to fail.
							if (callback.responseString.equals("true")) {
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
						// Shutting down in finally releases each attempt's client before doRetry
						// decides whether to loop.
						hc.getConnectionManager ().shutdown ();
					}
				} while (callback.doRetry());
			}
		}).start ();
	}
		
}
