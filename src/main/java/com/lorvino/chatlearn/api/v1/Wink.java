/*
 * Sends a wink from one user to another to the server on a background thread and reports through a
 * callback. Each attempt builds a new HTTP client and posts both user ids as a UTF-8 form, with a
 * secret header computed from the request code. It copies the status and body onto the callback
 * and then calls fail, or parses the body into a Message and calls success. Attempts repeat while
 * the callback's doRetry returns true.
 */
package com.lorvino.chatlearn.api.v1;

import android.app.Activity;

import com.talrodor.Chatandlearn.utility.AppLog;
import com.lorvino.chatlearn.api.v1.model.Message;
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
import org.json.JSONObject;

public class Wink extends Request {
	
	UserId from_user_id;
	UserId to_user_id;
	
	public Wink(UserId fu, UserId tu){
		from_user_id = fu;
		to_user_id = tu;
	}
	
	/**
	 * Returns at once; every callback method runs on the new thread, not on the caller's.
	 */
	public void send(final GenericCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				do {
					callback.relax();
					HttpClient hc = new DefaultHttpClient();
					String code = String.format("wink?v=%s", Constants.SERVICE_VERSION);
					String url = String.format(Constants.SERVICE_URL, code);
					// The secret is computed from the relative code string, without the service
					// URL around it.
					String secret = getSecret(code);
					AppLog.Log("Wink.send", String.format("code=%s, url=%s", code, url));
					HttpPost hp = new HttpPost(url);
					hp.addHeader("secret", secret);
					List<NameValuePair> nvp = new ArrayList<NameValuePair>();
					nvp.add(new BasicNameValuePair("from_user_id", from_user_id.toString()));
					nvp.add(new BasicNameValuePair("to_user_id", to_user_id.toString()));
					try {
						UrlEncodedFormEntity uefe = new UrlEncodedFormEntity(nvp, "UTF-8");
						hp.setEntity(uefe);
						// The form entity keeps its content as bytes, so reading it here for the
						// log leaves the request body intact.
						AppLog.Info("Wink.send", "POST arguments: %s", IOUtils.toString(uefe.getContent()));
					} catch (UnsupportedEncodingException e) {
						AppLog.Error("Wink.send", "При кодировании параметров возникла ошибка."); 
						e.printStackTrace();
					} catch (IOException e) {
						AppLog.Error("Wink.send", "При превращении параметров в строку возникла ошибка."); 
						e.printStackTrace();
					}
					try {
						HttpResponse hr = hc.execute(hp);
						callback.errorCode = hr.getStatusLine().getStatusCode(); 
						callback.responseString = EntityUtils.toString(hr.getEntity());
						callback.info();
						if (callback.errorCode != 200) {
							/* ошибка - вышли */
							callback.fail();
						} else {
							try {
								((Wink.Callback)callback).message = new Message(new JSONObject(callback.responseString)); 
								callback.success();
							} catch (Exception e) {
								/* не можем распознать данные */
								callback.fail();
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
						callback.fail();
					} finally {
						// Runs after every attempt, failed ones included, so each retry starts
						// with a new client.
						hc.getConnectionManager().shutdown();
					}
				} while(callback.doRetry());
			}}).start();
	}
	
	public static class Callback extends GenericCallback {
		
		protected Message message;
		
		public Callback(Activity a){ super("Wink.Callback", a); }

		/**
		 * Only logs; subclasses override it to read message, which already holds the parsed reply
		 * when this runs.
		 */
		public void success() throws UnsupportedEncodingException {
			AppLog.Error("Wink.Callback.success", "Пустой обработчик");
		}
	}
}
