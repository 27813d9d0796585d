package com.lorvino.chatlearn.api.v1.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's translation state of one conversation: whether the partner's messages are
 * translated, and into which language. The server answers {"active":"1"/"0","to_lang":code} once
 * it has been set.
 */
public class TranslateConversation
{
	/**
	 * Thrown when the conversation has no translation state on the server yet ({} or "active"
	 * null). GetTranslateConversation then reports notInitialized.
	 */
	public static class DataNotInitialized extends Exception
	{
		private static final long serialVersionUID = 1L;

		public DataNotInitialized(String message)
		{
			super(message);
		}
	}

	private boolean active = false;
	private Language toLanguage = null;

	/** Translation off, no language. */
	public TranslateConversation()
	{
	}

	/**
	 * "active" must be present and not null; "1" means on. A missing or null "to_lang" leaves
	 * toLanguage null.
	 */
	public TranslateConversation(JSONObject j) throws JSONException, DataNotInitialized
	{
		if (!j.has("active") || j.isNull("active"))
			throw new DataNotInitialized("translate state of the conversation is not set");
		active = "1".equals(j.getString("active"));
		if (j.isNull("to_lang"))
			toLanguage = null;
		else
			toLanguage = Language.byCode(j.getString("to_lang"));
	}

	public boolean active() { return active; }
	public void active(boolean v) { active = v; }

	public Language toLanguage() { return toLanguage; }

}
