package com.lorvino.chatlearn.api.v1.model;

public enum Sex
{
	Male,
	Female;

	/**
	 * Only "m" and "f" map to values (case ignored); anything else, null included, gives null.
	 */
	public static Sex byString(String string)
	{
		if (string == null)
			return null;
		String s = string.trim();
		if (s.equalsIgnoreCase("m"))
			return Male;
		if (s.equalsIgnoreCase("f"))
			return Female;
		return null;
	}

	/**
	 * "m" or "f"; a null sex gives null.
	 */
	public static String toServerString(Sex sex)
	{
		if (sex == null)
			return null;
		return sex == Male ? "m" : "f";
	}
}
