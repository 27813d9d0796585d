/*
 * Asks the server to translate one message, posting a signed form from a background thread and
 * retrying while the callback's doRetry() returns true. The constructor packs the id, optional
 * text, languages and status into a Message. Each attempt sends the message id in the query and
 * the non-null fields plus the status in a UTF-8 form body. On HTTP 200 it hands that same Message
 * to the Callback before calling success.
 */
package com.lorvino.chatlearn.api.v1;

import android.app.Activity;

import com.talrodor.Chatandlearn.utility.AppLog;
import com.lorvino.chatlearn.api.v1.model.Language;
import com.lorvino.chatlearn.api.v1.model.Message;
import com.lorvino.chatlearn.preferences.Constants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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

/**
 * Перевести сообщение
 */
public class TranslateMessage extends Request {
	// [[ Static
	
	public static class Callback extends GenericCallback {
		/**
		 * Set by send on HTTP 200 to the request's own Message, not to data parsed from the reply.
		 */
		private Message response;

		public Callback (Activity activity) {
			super("TranslateMessage.Callback", activity);
		}
		@Override
		public void success () {
			// Пустой обработчик
			AppLog.Error("TranslateMessage.Callback.success", "Пустой обработчик");
		}
			
	}
	
	// ]]
	// [[ Members

	/**
	 * Данные сообщения для перевода
     */
	private Message message;

	// ]]

	/**
	 * Конструктор
	 * @param messageId         ID сообщения
	 * @param translateText     Текст для перевода, либо null если его нет
	 * @param fromLanguage      Язык исходного сообщения
     * @param toLanguage        Язык для перевода
     * @param status       Статус перевода
     */
	public TranslateMessage(String messageId, String translateText, Language fromLanguage, Language toLanguage, Language guessLanguage, int status) {
		// The Message is built once here and reused unchanged by every retry attempt of send.
		Message msg = new Message();
		// Укажим ID для передачи на сервер
		msg.id (messageId);
		// Укажим текст для перевода. Если он есть
		msg.translateText (translateText);
		msg.fromLanguage (fromLanguage);
		msg.toLanguage (toLanguage);
		msg.status (status);
		this.message = msg;
	}

	@Override
	public void send (final GenericCallback callback) {
		// Создать поток для асинхронной передачи данных
		new Thread (new Runnable () {
			@Override
			public void run () {
				do {
					callback.relax ();
					HttpClient hc = new DefaultHttpClient ();
					// The id is turned into a decimal string and URL-encoded before it goes into
					// the signed code. A purely numeric id such as 123 encodes to itself.
					String code = null;
					try {
						// Подготовим сервис с указанием всех аттрибутов
						code = String.format("translate-message?v=%s&message_id=%s"
								,Constants.SERVICE_VERSION
								,URLEncoder.encode(Long.toString(TranslateMessage.this.message.id()), "UTF-8")
						);
					} catch (UnsupportedEncodingException e) {
						// Кодировка не поддерживается
						AppLog.Error("TranslateMessage.send", "Неподдерживаемая кодировка, не могу закодировать параметр message_id.");
					}
					String url = String.format(Constants.SERVICE_URL, code);
					String secret = getSecret(code);
					AppLog.Log("TranslateMessage.send", String.format("code=%s, url=%s", code, url));
					HttpPost hp = new HttpPost (url);
					hp.addHeader("secret", secret);
					List<NameValuePair> nvp = new ArrayList<NameValuePair> ();
					// The text and both languages are optional and left out when null. A message
					// with only a target language therefore posts to_lang=<code>&status=<n>.
					if (TranslateMessage.this.message.translateText() != null) {
						nvp.add(new BasicNameValuePair("translate_text", TranslateMessage.this.message.translateText()));
					}
					if (TranslateMessage.this.message.fromLanguage() != null) {
						nvp.add(new BasicNameValuePair("from_lang", TranslateMessage.this.message.fromLanguage().toServerString()));
					}
					if (TranslateMessage.this.message.toLanguage() != null) {
						nvp.add(new BasicNameValuePair("to_lang", TranslateMessage.this.message.toLanguage().toServerString()));
					}
					// The status is always sent, as a decimal string.
					nvp.add(new BasicNameValuePair("status", Integer.toString(message.status())));
					try {
						UrlEncodedFormEntity uefe = new UrlEncodedFormEntity (nvp, "UTF-8");
						hp.setEntity (uefe);
						// UrlEncodedFormEntity is repeatable, so reading its content for the log
						// leaves the body intact for execute.
						AppLog.Info("TranslateMessage.send", "POST arguments: %s", IOUtils.toString(uefe.getContent()));
					} catch (UnsupportedEncodingException e) {
						AppLog.Error("TranslateMessage.send", "При кодировании параметров возникла ошибка.");
						e.printStackTrace ();
					} catch (IOException e) {
						AppLog.Error("TranslateMessage.send", "При превращении параметров в строку возникла ошибка.");
						e.printStackTrace ();
					}
					try {
						HttpResponse hr = hc.execute (hp);
						callback.errorCode = hr.getStatusLine ().getStatusCode ();
						callback.responseString = EntityUtils.toString (hr.getEntity ());
						callback.info ();
						// Any 200 counts as success here; the body is stored on the callback but
						// not inspected. The cast below requires callback to be a
						// TranslateMessage.Callback, and a ClassCastException there is not caught
						// by the IOException handler.
						if (callback.errorCode == 200) {
							((Callback) callback).response = message;
							callback.success ();
						}
						else {
							callback.fail ();
						}
					} catch (IOException e) {
						e.printStackTrace ();
						callback.fail ();
					} finally {
						// Each attempt shuts down its own client here before doRetry is asked
						// whether to loop again.
						hc.getConnectionManager ().shutdown ();
					}
				} while (callback.doRetry());
			}
		}).start ();
	}
}
