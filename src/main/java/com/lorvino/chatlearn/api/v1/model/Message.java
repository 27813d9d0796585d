/*
 * Models one chat message whose fields may each be absent, filled from the server's JSON, and
 * moves it through translation and delivery states. translate, setDelivered and markAsRead each
 * act only from one starting status. After changing the status they call send, which posts the id,
 * translated text, languages and status through TranslateMessage. The resulting order is Created,
 * then Translated once a translation succeeds, then Delivered, then Read.
 */
package com.lorvino.chatlearn.api.v1.model;

import com.talrodor.Chatandlearn.utility.AppLog;
import com.talrodor.Chatandlearn.utility.Utility;
import com.lorvino.chatlearn.api.v1.TranslateMessage;
import com.lorvino.googleapis.Translate;
import com.lorvino.googleapis.TranslateCache;
import com.google.common.base.Optional;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class Message
{
	/**
	 * Translated is 0, the same value status() returns when no status is set, so a message without
	 * a status acts as Translated.
	 */
	static public int Created = 1;
	static public int Translated = 0;
	static public int Delivered = 2;
	static public int Read = 3;

	Optional<Long> id;
	Optional<UserId> fromUserId;
	Optional<UserId> toUserId;
	Optional<Conversation> conversation;
	Optional<String> text;
	Optional<Boolean> isWink;
	Optional<String> translateText;
	Optional<String> sticker;
	Optional<Integer> status;
	Optional<Language> fromLanguage;
	Optional<Language> toLanguage;

	/** Сохраняет сообщение на сервере. */
	public void send()
	{
		// An absent id goes out as 0, because idAsString reads it through id().
		TranslateMessage tm = new TranslateMessage(idAsString(), translateText(), fromLanguage(), toLanguage(), null, status());
		tm.send(
				new TranslateMessage.Callback(null)
				{
					// Only logs the outcome; nothing in the message changes when the server
					// accepts it.
					@Override public void success()
					{
						AppLog.Error("Message.process","Сообщение \"%s\" успешно переведено как \"%s\".", Message.this.text, Message.this.translateText());
					}
				}
		);
	}

	/**
	 * Переводит текст сообщения.
	 * @throws UnsupportedEncodingException возможно, выбросится во время перевода.
	 */
	public void translate() throws UnsupportedEncodingException
	{
		if(status() == Created)
		{
			// Only the text and toLanguage go to the shared translation cache; fromLanguage is not
			// passed.
			TranslateCache tc = Utility.getInstance().translateCache();
			tc.translate(text(), toLanguage(), new Translate.Callback(null)
			{
				@Override public void success() throws UnsupportedEncodingException
				{
					String translation = response.getFirstTranslation().translatedText();
					Message.this.translateText(translation);
					// The status changes only once a translation arrives, so after a failure the
					// message stays Created and translate can run again.
					Message.this.status(Translated);
					/* После перевода сообщение выкидывается на сервер с статусом Translated. */
					Message.this.send();
				}

				@Override public void fail()
				{
					AppLog.Error("Message.translate", "Сообщение %s не переведено.", Message.this.text);
				}
			});
		}
	}

	public void setDelivered()
	{
		if(status() == Translated)
		{
			status(Delivered);
			send();
		}
	}

	public void markAsRead()
	{
		if(status() == Delivered)
		{
			status(Read);
			send();
		}
	}

	/**
	 * Leaves every Optional field null, so the getters throw NullPointerException until fromJSON
	 * or the matching setter has run.
	 */
	public Message()
	{
	}

	public Message(JSONObject jObject) throws JSONException
	{
		fromJSON(jObject);
	}

	public void fromJSON(JSONObject m) throws JSONException
	{
		// id, both user ids, conversation and is_wink are required; a missing key makes getString
		// or getInt throw JSONException.
		id = Optional.of(Long.parseLong(m.getString("id")));
		fromUserId = Optional.of(new UserId(m.getString("from_user_id")));
		toUserId = Optional.of(new UserId(m.getString("to_user_id")));
		conversation = Optional.of(new Conversation(m.getString("conversation")));
		// isNull is true both for a missing key and for JSON null, so either one leaves the value
		// absent; so does a language given as the text "null", which byCode reads as no language.
		if(m.isNull("from_lang") || m.getString("from_lang") == null)
			fromLanguage = Optional.absent();
		else
			fromLanguage = Optional.fromNullable(Language.byCode(m.getString("from_lang")));
		if(m.isNull("to_lang") || m.getString("to_lang") == null)
			toLanguage = Optional.absent();
		else
			toLanguage = Optional.fromNullable(Language.byCode(m.getString("to_lang")));
		if(m.isNull("text") || m.getString("text") == null)
			text = Optional.absent();
		else
			text = Optional.of(m.getString("text"));
		isWink = Optional.of(m.getInt("is_wink") != 0);
		if(m.isNull("translate_text") || m.getString("translate_text") == null)
			translateText = Optional.absent();
		else
			translateText = Optional.of(m.getString("translate_text"));
		// Unlike the fields above, these two are checked with has, so only a missing key leaves
		// them absent.
		if(m.has("status"))
			status = Optional.of(Integer.parseInt(m.getString("status")));
		else
			status = Optional.absent();
		if(m.has("sticker"))
			sticker = Optional.of(m.getString("sticker"));
		else
			sticker = Optional.absent();
	}

	public Conversation conversation()
	{
		return conversation.orNull();
	}

	public long id(){ return id.or(0L); }
	public void id(long id_){ id = Optional.of(id_); }
	public void id(String id_){ id = Optional.of(Long.parseLong(id_)); }
	public String idAsString(){ return String.valueOf(id()); }

	public UserId fromUserId()
	{
		return fromUserId.orNull();
	}

	public UserId toUserId()
	{
		return toUserId.orNull();
	}

	/** Getter for message text. */
	public String text()
	{
		return text.orNull();
	}

	public Boolean isWink()
	{
		return isWink.or(false);
	}

	public void translateText(String translation) { translateText = Optional.fromNullable(translation); }

	public String translateText()
	{
		return translateText.orNull();
	}

	public String sticker() { return sticker.orNull(); }

	public void status(int status_)
	{
		status = Optional.of(status_);
	}

	public int status()
	{
		return status.or(0);
	}

	public Language fromLanguage(){ return fromLanguage.orNull(); }
	public void fromLanguage(Language lang){ fromLanguage = Optional.fromNullable(lang); }
	public Language toLanguage(){ return toLanguage.orNull(); }
	public void toLanguage(Language lang){ toLanguage = Optional.fromNullable(lang); }



	/**
	 * Fields passed directly print in Guava's Optional form, such as Optional.absent(), while the
	 * last four go through getters and print plain values.
	 */
	public String toString()
	{
		return String
				.format
						(
								"id=%s, fromUserId=%s, toUserId=%s, conversation=%s, fromLanguage=%s, toLanguage=%s, text=%s, translateText=%s, isWink=%s, status=%s, sticker=%s",
								id,
								fromUserId,
								toUserId,
								conversation,
								fromLanguage,
								toLanguage,
								text,
								translateText(),
								isWink(),
								status(),
								sticker()
						);
	}
}
