/*
 * Posts one chat message, with its sender, recipient, conversation, languages, status, wink flag
 * and sticker, to the service on a worker thread and reports through a GenericCallback. Each
 * attempt calls relax, builds the form with a secret from Request.getSecret, stores status and
 * body, calls info, then calls success with the Message parsed from a JSON reply, or fail;
 * attempts repeat while doRetry returns true.
 */
package com.lorvino.chatlearn.api.v1;

import android.app.Activity;

import com.talrodor.Chatandlearn.utility.AppLog;
import com.lorvino.chatlearn.api.v1.model.Conversation;
import com.lorvino.chatlearn.api.v1.model.Language;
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

/**
 * Отправить сообщение
 */
public class SendMessage extends Request {

	/**
	 * The base success only logs an error, so callers override it and read message, built from the
	 * JSON reply just before success runs on the worker thread.
	 */
	public static class Callback extends GenericCallback {

		protected Message message;
		
		public Callback(Activity activity) {
			super("SendMessage.Callback", activity);
		}
		
		@Override
		public void success() throws UnsupportedEncodingException {
			AppLog.Error("SendMessage.Callback.success", "Пустой обработчик");
		}
	}
		
	UserId from_user_id;
	UserId to_user_id;
	Conversation conversation;
	String message;
	Language from_lang;
	Language to_lang;
	/**
	 * status and is_wink are sent as decimal strings, e.g. is_wink 1 becomes "1".
	 */
	int status;
	int is_wink;
	String sticker;

	/**
	 * The references are stored as given and read only when the thread builds the form, so they
	 * must still be usable then.
	 */
	public SendMessage(UserId from_user_id, UserId to_user_id, Conversation conversation,
			String message, Language from_lang, Language to_lang, int status, int is_wink, String sticker) {
		this.from_user_id = from_user_id;
		this.to_user_id = to_user_id;
		this.conversation = conversation;
		this.message = message;
		this.from_lang = from_lang;
		this.to_lang = to_lang;
		this.status = status;
		this.is_wink = is_wink;
		this.sticker = sticker;
	}

	@Override
	public void send(final GenericCallback callback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                do {
                    callback.relax();
                    HttpClient hc = new DefaultHttpClient();
                    String code = String.format("send-message?v=%s", Constants.SERVICE_VERSION);
                    String url = String.format(Constants.SERVICE_URL, code);
                    // Delegates to Request.getSecret, which hashes the code including its version
                    // query.
                    String secret = getSecret(code);
                    
                    if(isDebug) {
                    	AppLog.Log("SendMessage.send", String.format("code=%s, url=%s", code, url));
                    }
                    
                    HttpPost hp = new HttpPost(url);
                    hp.addHeader("secret", secret);
                    
                    List<NameValuePair> nvp = new ArrayList<NameValuePair>();

                    // These toString calls run on the worker thread, so a null id, conversation or
                    // language throws there rather than in the constructor or in send.
                    nvp.add(new BasicNameValuePair("from_user_id", from_user_id.toString()));
            		nvp.add(new BasicNameValuePair("to_user_id", to_user_id.toString()));
            		nvp.add(new BasicNameValuePair("conversation", conversation.toString()));
            		nvp.add(new BasicNameValuePair("text", message));
            		nvp.add(new BasicNameValuePair("from_lang", from_lang.toServerString()));
            		nvp.add(new BasicNameValuePair("to_lang", to_lang.toServerString()));
            		nvp.add(new BasicNameValuePair("status", Integer.toString(status)));
            		nvp.add(new BasicNameValuePair("is_wink", Integer.toString(is_wink)));
            		nvp.add(new BasicNameValuePair("sticker", sticker));

            		try {
                        UrlEncodedFormEntity uefe = new UrlEncodedFormEntity(nvp, "UTF-8");
                        // The entity is set before the log line, so an IOException while reading
                        // it back for logging still leaves the body attached.
                        hp.setEntity(uefe);
                        AppLog.Info("SendMessage.send", "POST arguments: %s", IOUtils.toString(uefe.getContent()));
                    }
                    catch(UnsupportedEncodingException e) {
                    	AppLog.Error("SendMessage.send", "При кодировании параметров возникла ошибка.");
                        e.printStackTrace();
                    } catch (IOException e) {
                    	AppLog.Error("SendMessage.send", "При превращении параметров в строку возникла ошибка.");
                        e.printStackTrace();
					}
            		
                    
                    try {
                        HttpResponse hr = hc.execute(hp);
                        callback.errorCode = hr.getStatusLine().getStatusCode();
                        callback.responseString = EntityUtils.toString(hr.getEntity());
                        // info runs once the status and body are stored, before either success or
                        // fail.
                        callback.info();
                        
                        if(callback.errorCode != 200) {
                            callback.fail();
                        }
                        else {
							try {
                                // Any exception here, including a JSON error, a failure in the
                                // Message constructor, a ClassCastException from a callback of
                                // another class or an exception thrown inside success, sends the
                                // attempt to fail.
                                JSONObject o = new JSONObject(callback.responseString);
                                ((Callback)callback).message = new Message(o);
                                callback.success();
                            }
                            catch(Exception e) {
                                callback.fail();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        callback.fail();
                    } finally {
                        // Each attempt creates and shuts down its own client, so no connection
                        // outlives an attempt.
                        hc.getConnectionManager().shutdown();
                    }
                } while(callback.doRetry());
            }
        });
        
        t.start();
	}
}
