/*
 * Downloads chat messages on a background thread and hands them to a GetMessages.Callback. It
 * fetches either all messages for one user or those of one conversation between two users,
 * starting from a given message id. The constructor decides the mode: with no second user,
 * conversation stays null and the query names user_id; otherwise a Conversation is built or passed
 * in and named in the query. Each attempt sends the start id as a form field, signs the query
 * string and parses a 200 reply as a JSON array of message objects. The attempt repeats while the
 * callback asks for a retry.
 */
package com.lorvino.chatlearn.api.v1;

import android.app.Activity;

import com.talrodor.Chatandlearn.utility.AppLog;
import com.lorvino.chatlearn.api.v1.model.Conversation;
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
import org.json.JSONArray;
import org.json.JSONObject;

public class GetMessages extends Request {

	public GetMessages(UserId from_user_id_, long from_message_id_) {
		from_user_id = from_user_id_;
		// UserId.Empty marks single-user mode, but send chooses the mode by checking whether
		// conversation is null, not by this field.
		to_user_id = UserId.Empty;
		conversation = null;
		fromMessageId = from_message_id_;
	}

	public GetMessages(UserId from_user_id_, UserId to_user_id_, long from_message_id_) {
		from_user_id = from_user_id_;
		to_user_id = to_user_id_;
		// Builds the Conversation from the two ids; the four-argument constructor takes one that
		// is already built.
		conversation = new Conversation(from_user_id_, to_user_id_);
		fromMessageId = from_message_id_;
	}
	public GetMessages(UserId from_user_id_, UserId to_user_id_, Conversation conversation_, long from_message_id) {
		from_user_id = from_user_id_;
		to_user_id = to_user_id_;
		conversation = conversation_;		
		fromMessageId = from_message_id;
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

					String code;

					// Conversation mode puts a literal v=1 in the query, and
					// conversation.toString() supplies the conversation value. Whichever string is
					// built here is what getSecret signs.
					if (conversation == null)
						code = String.format("get-messages?v=%s&user_id=%s", Constants.SERVICE_VERSION, from_user_id.toString()); 
					else
						code = String.format("get-messages?v=1&conversation=%s", conversation.toString());

					String url = String.format(Constants.SERVICE_URL, code);

					String secret = getSecret(code);

					AppLog.Log("GetMessages.send", String.format("code=%s, url=%s", code, url));


					HttpPost hp = new HttpPost(url);
					hp.addHeader("secret", secret);

					List<NameValuePair> nvp = new ArrayList<NameValuePair>();
					// The start id goes in the POST body rather than the signed query, so it is
					// not part of the secret; for example, 0 is sent as from_message_id=0.
					nvp.add(new BasicNameValuePair("from_message_id", Long.toString(fromMessageId)));


					UrlEncodedFormEntity uefe;
					try {
						uefe = new UrlEncodedFormEntity(nvp);
						hp.setEntity(uefe);
						// The content is read only for logging. If building the entity fails, the
						// request still goes out without a body; if only the logging read fails,
						// the entity is already set.
						AppLog.Info("GetMessages.send","POST arguments: %s", IOUtils.toString(uefe.getContent()));
					} catch (UnsupportedEncodingException e) {
						AppLog.Error("GetMessages.send", "При кодировании параметров возникла ошибка.");
						e.printStackTrace();
					} catch (IOException e) {
						AppLog.Error("GetMessages.send","При превращении параметров в строку возникла ошибка.");
						e.printStackTrace();
					}

					try {
						HttpResponse hr = hc.execute(hp);

						callback.errorCode = hr.getStatusLine().getStatusCode();
						callback.responseString = EntityUtils.toString(hr.getEntity())
								;

						callback.info();

						if (callback.errorCode != 200) {														
							callback.fail();
						} else {
							try {
								ArrayList<Message> messages = new ArrayList<Message>();
								// Each element becomes a Message through its JSONObject
								// constructor. Any exception here, including a failed cast of the
								// callback, goes to fail instead of escaping the thread.
								JSONArray jMessages = new JSONArray(callback.responseString);

								for (int i = 0; i < jMessages.length(); i++) {
									JSONObject jMessage = jMessages.getJSONObject(i);
									Message message = new com.lorvino.chatlearn.api.v1.model.Message(jMessage);
									messages.add(message);
								}

								((Callback)callback).messages = messages;
								callback.success();
							} catch (Exception e) {
								e.printStackTrace();
								callback.fail();
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
						// ioerror logs and calls retry, so a network failure goes round the loop
						// like a failed reply.
						callback.ioerror();
					} finally {
						hc.getConnectionManager().shutdown();
					}
				} while (callback.doRetry());
			}
		}).start();

	}
	UserId from_user_id, to_user_id;
	Conversation conversation;
	/**
	 * The message id the reply should start from, sent as the from_message_id form field.
	 */
	protected long fromMessageId;

	public static class Callback extends GenericCallback {
		protected ArrayList<Message> messages;

		public Callback(Activity activity) {
			super("GetMessages.Callback", activity);
		}

		@Override
		public void success() {
			AppLog.Error("GetMessages.Callback.success", "Пустой обработчик");
		}
	}
}
