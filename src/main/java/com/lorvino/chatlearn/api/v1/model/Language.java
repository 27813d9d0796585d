package com.lorvino.chatlearn.api.v1.model;

public class Language
{
	/**
	 * Язык (позиция в массиве).
	 */
	private int position;
	/** Код языка. Стандартный код языка из 1-3 латинских букв либо произвольно.*/
	private String code;
	/** Английское название языка. */
	private String englishName;
	/** Название языка на самом этом языке. */
	private String nativeName;

	Language(int position_, String code_, String english_name, String native_name)
	{
		position = position_;
		code = code_;
		englishName = english_name;
		nativeName = native_name;
	}

	public int position() { return position; }
	public String code(){ return code; }
	public void code(String v){ code = v; }
	public String englishName(){ return englishName; }
	public void englishName(String v){ englishName = v; }
	public String nativeName(){ return nativeName; }
	public void nativeName(String v){ nativeName = v; }

	public String toServerString(){ return code(); }

	/**
	 * Copies of the LanguageEnum records, built here without reading LanguageEnum, whose records are
	 * still being made when it loads first. The setters here never change the LanguageEnum records.
	 */
	public static Language English = new Language(5, "en", "English", "English");
	public static Language Russian = new Language(17, "ru", "Russian", "Русский");

	public static Language byCode(String code)
	{
		Language ret;
		// The text "null" means no language. Unknown codes still give a Language, with position
		// -1, so toServerString returns the code unchanged.
		if(code.equals("null"))
			ret = null;
		else
		{
			ret = LanguageEnum.byCode(code);
			if(ret == null)
				ret = new Language(-1, code, "Unknown", "Unknown");
		}
		return ret;
	}

	/**
	 * Equality compares codes only, so position and names are ignored.
	 */
	@Override public boolean equals(Object o)
	{
		return
				(o == null || !(o instanceof Language)) ? false
				:
				((Language)o).code().equals(code());
	}

	@Override public String toString(){ return code(); }
}
