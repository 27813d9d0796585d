/*
 * Maps the server strings native and any to the two chat preferences; any other string gives null,
 * which the static toString prints as the text null.
 */
package com.lorvino.chatlearn.api.v1.model;

public enum ChatWith
{
	Native,
	Anyone;

	public static ChatWith byString(String string)
	{
		return
			string.equals("native")
			?
				Native
			:
				(
					string.equals("any") ? Anyone : null
				);
	}

	public static String toString(ChatWith cw)
	{
		return cw == null ? "null" : cw.toString();
	}

	@Override
	public String toString()
	{
		return this == Native ? "native" : "any";
	}

	public String toServerString()
	{
		return toString();
	}
}
