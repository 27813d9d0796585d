package com.lorvino.chatlearn.api.v1.model;

/**
 * Which sexes the user wants to see in the search. The server writes it as "m", "f" or "mf".
 */
public class ShowSex
{
	private boolean male = false;
	private boolean female = false;

	/** Shows nobody until a flag is set. */
	public ShowSex()
	{
	}

	public boolean male() { return male; }
	public void male(boolean v) { male = v; }
	public boolean female() { return female; }
	public void female(boolean v) { female = v; }

	/**
	 * Sets both flags from the text: 'm' turns male on and 'f' female, so "m", "f", "mf" (or
	 * "fm") and "" (nobody) are understood. Other letters are ignored; null clears both flags.
	 */
	public void fromString(String string)
	{
		male = false;
		female = false;
		if (string == null)
			return;
		String s = string.trim().toLowerCase();
		male = s.indexOf('m') >= 0;
		female = s.indexOf('f') >= 0;
	}

	/**
	 * A new ShowSex read from "m", "f", "mf", "fm" or "" (case ignored). Any other text, and null,
	 * give null, as the byString of ChatWith and Sex do.
	 */
	public static ShowSex byString(String string)
	{
		if (string == null)
			return null;
		String s = string.trim().toLowerCase();
		if (!s.matches("m?f?|fm"))
			return null;
		ShowSex ret = new ShowSex();
		ret.fromString(s);
		return ret;
	}

	/** "m", "f", "mf", or "" when neither sex is shown. */
	public String toServerString()
	{
		return (male ? "m" : "") + (female ? "f" : "");
	}

	/** The line the settings screens show under the check boxes. */
	public String toStatus()
	{
		if (male && female)
			return "Men and women";
		if (male)
			return "Men";
		if (female)
			return "Women";
		return "Nobody";
	}

	@Override
	public String toString()
	{
		return toServerString();
	}
}
