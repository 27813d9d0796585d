package com.talrodor.Chatandlearn.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small session values kept in their own SharedPreferences file.
 */
public class SessionManager {

	private static final String PREFS_NAME = "ChatLearnSession";
	private static final String KEY_FIRST_SCREEN = "isFirstScreen";

	private final SharedPreferences prefs;

	public SessionManager(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The last message stored under the key, or an empty string when there is none.
	 */
	public String getLastMessage(String key) {
		if (key == null) {
			return "";
		}
		return prefs.getString(key, "");
	}

	public void setFirstScreen(boolean firstScreen) {
		prefs.edit().putBoolean(KEY_FIRST_SCREEN, firstScreen).apply();
	}
}
