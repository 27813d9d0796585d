/*
 * Lists the supported languages, each constant wrapping a Language record that holds its position,
 * code and names. The static lookups by position, code or native name scan the constants in
 * declaration order and return a new Language copy through enframe. Changes made with the copy's
 * setters therefore never reach the enum's records. Each lookup returns null when nothing matches,
 * and Language.byCode builds on byCode here, adding its own record for unknown codes.
 */
package com.lorvino.chatlearn.api.v1.model;

/**
 * Список поддерживаемых языков.
 * Множество поддержанных языков с номерами и названиями.
 */
public enum LanguageEnum
{
	/**
	 * Positions run from 0 to 20 in declaration order, and position(int) returns the first match,
	 * so each position has to stay unique.
	 */
	Arabic(0, "ar", "Arabic", "العربية"),
	ChineseSimp(1, "zh", "Chinese (Simplified)", "中文简化字"),
	Czech(2, "cs", "Czech", "Čeština"),
	Danish(3, "da", "Danish", "Dansk"),
	Dutch(4, "nl", "Dutch", "Nederlands"),
	English(5, "en", "English", "English"),
	Finnish(6, "fi", "Finnish", "Suomi"),
	French(7, "fr", "French", "Français"),
	German(8, "de", "German", "Deutsch"),
	Greek(9, "el", "Greek", "Ελληνικά"),
	Hebrew(10, "iw", "Hebrew", "עברית"),
	Italian(11, "it", "Italian", "Italiano"),
	Japanese(12, "ja", "Japanese", "日本語"),
	Korean(13, "ko", "Korean", "한국어"),
	Norwegian(14, "nb", "Norwegian", "Norsk bokmål"),
	Polish(15, "pl", "Polish", "Polski"),
	Portuguese(16, "pt", "Portuguese", "Português"),
	Russian(17, "ru", "Russian", "Русский"),
	Spanish(18, "es", "Spanish", "Español"),
	Swedish(19, "sv", "Swedish", "Svenska"),
	Turkish(20, "tr", "Turkish", "Türkçe");
	;

	private Language slave;

	LanguageEnum(int position_, String code_, String english_name, String native_name)
	{
		slave = new Language(position_, code_, english_name, native_name);
	}

	public String code(){ return slave.code(); }
	public String englishName(){ return slave.englishName(); }
	public String nativeName(){ return slave.nativeName(); }

	/**
	 * Builds a new object on every call, so two calls give distinct instances that Language.equals
	 * treats as equal because their codes match.
	 */
	public Language enframe()
	{
		return new Language(position(),code(),englishName(),nativeName());
	}

	public static Language position(int pos)
	{
		for(LanguageEnum lang : LanguageEnum.values())
			if(lang.position() == pos)
				return lang.enframe();
		return null;
	}

	public int position(){ return slave.position(); }

	public static Language byCode(String code)
	{
		for(LanguageEnum lang : LanguageEnum.values())
			if(lang.code().equals(code))
				return lang.enframe();
		return null;
	}

    public static Language byNativeName(String nn)
    {
        for(LanguageEnum lang : LanguageEnum.values())
            if(lang.nativeName().equals(nn))
                return lang.enframe();
        return null;
    }

}
