package com.lorvino.chatlearn.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorvino.chatlearn.api.v1.model.BirthDate;
import com.lorvino.chatlearn.api.v1.model.ChatWith;
import com.lorvino.chatlearn.api.v1.model.Language;
import com.lorvino.chatlearn.api.v1.model.Product;
import com.lorvino.chatlearn.api.v1.model.Sex;
import com.lorvino.chatlearn.api.v1.model.ShowSex;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The stored login and the stored profile, kept in one private SharedPreferences file. Every
 * value that was never stored (or was stored as null) reads as null; only id() falls back to "0".
 * Complex values are kept as text: dates as yyyy-MM-dd, languages by code, lists as JSON arrays.
 */
public class Keys
{
	/** loginState(): a user is logged in. */
	public static final int LoginCurrent = 1;
	/** loginState(): the user has logged out. */
	public static final int LoginLogout = 2;

	/** loginType(): the last login was by email and password. */
	public static final int LoginAsEmail = 1;
	/** loginType(): the last login was through Facebook. */
	public static final int LoginAsFacebook = 2;

	/** loginState() and loginType() before anything was stored. */
	private static final int LoginNone = 0;

	private static final String FILE = "chatplus_keys";

	private static final String K_LOGIN_TYPE = "login_type";
	private static final String K_LOGIN_STATE = "login_state";
	private static final String K_ID = "id";
	private static final String K_EMAIL = "email";
	private static final String K_FACEBOOK_ID = "fbid";
	private static final String K_SEX = "sex";
	private static final String K_FIRST_NAME = "first_name";
	private static final String K_LAST_NAME = "last_name";
	private static final String K_AVATAR_LINK = "avatar_link";
	private static final String K_BIRTH = "birth";
	private static final String K_NATIVE_LANGUAGE = "native_language";
	private static final String K_CHAT_LANGUAGE = "chat_language";
	private static final String K_CHAT_WITH = "chat_with";
	private static final String K_SHOW_SEX = "show_sex";
	private static final String K_MIN_AGE = "min_age";
	private static final String K_MAX_AGE = "max_age";
	private static final String K_SEARCH_LIMIT = "search_limit";
	private static final String K_TRANSLATE_ACTIVE = "translate_active";
	private static final String K_TRANSLATE_TO = "translate_to";
	private static final String K_STATUS = "status";
	private static final String K_BLUR = "blur";
	private static final String K_PRODUCTS = "products";
	private static final String K_STAR_PRODUCTS = "star_products";

	/** What logout() removes: the account and its profile. Login type and email stay. */
	private static final String[] PROFILE_KEYS = {
		K_ID, K_FACEBOOK_ID, K_SEX, K_FIRST_NAME, K_LAST_NAME, K_AVATAR_LINK, K_BIRTH,
		K_NATIVE_LANGUAGE, K_CHAT_LANGUAGE, K_CHAT_WITH, K_SHOW_SEX, K_MIN_AGE, K_MAX_AGE,
		K_SEARCH_LIMIT, K_TRANSLATE_ACTIVE, K_TRANSLATE_TO, K_STATUS, K_BLUR, K_PRODUCTS,
		K_STAR_PRODUCTS
	};

	private final SharedPreferences sp;

	public Keys(Context context)
	{
		sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	// ---- login ----

	/** LoginAsEmail, LoginAsFacebook, or 0 when nobody has logged in on this device. */
	public int loginType() { return sp.getInt(K_LOGIN_TYPE, LoginNone); }

	/** LoginCurrent, LoginLogout, or 0 when nobody has logged in on this device. */
	public int loginState() { return sp.getInt(K_LOGIN_STATE, LoginNone); }
	public void loginState(int state) { sp.edit().putInt(K_LOGIN_STATE, state).apply(); }

	/**
	 * A login by email: stores the type and the email and marks the login current. The password
	 * is not kept on the device; nothing reads it back.
	 */
	public void loginEmail(String email, String password)
	{
		SharedPreferences.Editor e = sp.edit();
		e.putInt(K_LOGIN_TYPE, LoginAsEmail);
		putString(e, K_EMAIL, email);
		e.putInt(K_LOGIN_STATE, LoginCurrent);
		e.apply();
	}

	/** A login through Facebook: stores the type, the email and the Facebook id, login current. */
	public void loginFacebook(String email, String fbid)
	{
		SharedPreferences.Editor e = sp.edit();
		e.putInt(K_LOGIN_TYPE, LoginAsFacebook);
		putString(e, K_EMAIL, email);
		putString(e, K_FACEBOOK_ID, fbid);
		e.putInt(K_LOGIN_STATE, LoginCurrent);
		e.apply();
	}

	/**
	 * Marks the login as ended and forgets the account id and the stored profile. The login type
	 * and the email stay, so the login screen can offer the email again.
	 */
	public void logout()
	{
		SharedPreferences.Editor e = sp.edit();
		for (String key : PROFILE_KEYS)
			e.remove(key);
		e.putInt(K_LOGIN_STATE, LoginLogout);
		e.apply();
	}

	/** The user's id as decimal text, "0" when none is stored. */
	public String id() { return sp.getString(K_ID, "0"); }
	public void id(String id) { putString(K_ID, id); }

	public String email() { return sp.getString(K_EMAIL, null); }
	public void email(String email) { putString(K_EMAIL, email); }

	// ---- profile ----

	public String facebookId() { return sp.getString(K_FACEBOOK_ID, null); }
	public void facebookId(String fbid) { putString(K_FACEBOOK_ID, fbid); }

	public Sex sex() { return Sex.byString(sp.getString(K_SEX, null)); }
	public void sex(Sex sex) { putString(K_SEX, Sex.toServerString(sex)); }

	public String firstName() { return sp.getString(K_FIRST_NAME, null); }
	public void firstName(String v) { putString(K_FIRST_NAME, v); }

	public String lastName() { return sp.getString(K_LAST_NAME, null); }
	public void lastName(String v) { putString(K_LAST_NAME, v); }

	public String avatarLink() { return sp.getString(K_AVATAR_LINK, null); }
	public void avatarLink(String v) { putString(K_AVATAR_LINK, v); }

	/** Kept as yyyy-MM-dd; text that does not parse reads as null. */
	public BirthDate birth()
	{
		String s = sp.getString(K_BIRTH, null);
		return s == null ? null : BirthDate.byString(s);
	}
	public void birth(BirthDate v) { putString(K_BIRTH, v == null ? null : v.toString()); }

	public Language nativeLanguage() { return language(K_NATIVE_LANGUAGE); }
	public void nativeLanguage(Language v) { language(K_NATIVE_LANGUAGE, v); }

	public Language chatLanguage() { return language(K_CHAT_LANGUAGE); }
	public void chatLanguage(Language v) { language(K_CHAT_LANGUAGE, v); }

	public ChatWith chatWith()
	{
		String s = sp.getString(K_CHAT_WITH, null);
		return s == null ? null : ChatWith.byString(s);
	}
	public void chatWith(ChatWith v) { putString(K_CHAT_WITH, v == null ? null : v.toServerString()); }

	/** A new ShowSex on every call, read from "m", "f", "mf" or "" (nobody). */
	public ShowSex showSex() { return ShowSex.byString(sp.getString(K_SHOW_SEX, null)); }
	public void showSex(ShowSex v) { putString(K_SHOW_SEX, v == null ? null : v.toServerString()); }

	public Integer minAge() { return integer(K_MIN_AGE); }
	public void minAge(Integer v) { integer(K_MIN_AGE, v); }

	public Integer maxAge() { return integer(K_MAX_AGE); }
	public void maxAge(Integer v) { integer(K_MAX_AGE, v); }

	public Integer searchLimit() { return integer(K_SEARCH_LIMIT); }
	public void searchLimit(Integer v) { integer(K_SEARCH_LIMIT, v); }

	public Boolean translateActive()
	{
		return sp.contains(K_TRANSLATE_ACTIVE) ? Boolean.valueOf(sp.getBoolean(K_TRANSLATE_ACTIVE, false)) : null;
	}
	public void translateActive(Boolean v)
	{
		if (v == null)
			sp.edit().remove(K_TRANSLATE_ACTIVE).apply();
		else
			sp.edit().putBoolean(K_TRANSLATE_ACTIVE, v).apply();
	}

	public Language translateTo() { return language(K_TRANSLATE_TO); }
	public void translateTo(Language v) { language(K_TRANSLATE_TO, v); }

	public String status() { return sp.getString(K_STATUS, null); }
	public void status(String v) { putString(K_STATUS, v); }

	/** The BlurLevel ordinal. */
	public Integer blur() { return integer(K_BLUR); }
	public void blur(Integer v) { integer(K_BLUR, v); }

	/** Kept as a JSON array of the server's product objects; unreadable text reads as null. */
	public List<Product> products()
	{
		String s = sp.getString(K_PRODUCTS, null);
		if (s == null)
			return null;
		try
		{
			JSONArray a = new JSONArray(s);
			List<Product> ret = new ArrayList<Product>();
			for (int i = 0; i < a.length(); i++)
				ret.add(new Product(a.getJSONObject(i)));
			return ret;
		}
		catch (JSONException e)
		{
			return null;
		}
	}
	public void products(List<Product> v)
	{
		if (v == null)
		{
			putString(K_PRODUCTS, null);
			return;
		}
		try
		{
			JSONArray a = new JSONArray();
			for (Product p : v)
				a.put(p.toJSON());
			putString(K_PRODUCTS, a.toString());
		}
		catch (JSONException e)
		{
			putString(K_PRODUCTS, null);
		}
	}

	/** Kept as a JSON array of product codes; unreadable text reads as null. */
	public List<String> starProducts()
	{
		String s = sp.getString(K_STAR_PRODUCTS, null);
		if (s == null)
			return null;
		try
		{
			JSONArray a = new JSONArray(s);
			List<String> ret = new ArrayList<String>();
			for (int i = 0; i < a.length(); i++)
				ret.add(a.getString(i));
			return ret;
		}
		catch (JSONException e)
		{
			return null;
		}
	}
	public void starProducts(List<String> v)
	{
		if (v == null)
		{
			putString(K_STAR_PRODUCTS, null);
			return;
		}
		JSONArray a = new JSONArray();
		for (String code : v)
			a.put(code);
		putString(K_STAR_PRODUCTS, a.toString());
	}

	// ---- storage helpers ----

	private void putString(String key, String value)
	{
		SharedPreferences.Editor e = sp.edit();
		putString(e, key, value);
		e.apply();
	}

	/** A null value removes the key, so it reads as never stored. */
	private static void putString(SharedPreferences.Editor e, String key, String value)
	{
		if (value == null)
			e.remove(key);
		else
			e.putString(key, value);
	}

	private Integer integer(String key)
	{
		return sp.contains(key) ? Integer.valueOf(sp.getInt(key, 0)) : null;
	}

	private void integer(String key, Integer value)
	{
		if (value == null)
			sp.edit().remove(key).apply();
		else
			sp.edit().putInt(key, value).apply();
	}

	private Language language(String key)
	{
		String code = sp.getString(key, null);
		return code == null ? null : Language.byCode(code);
	}

	private void language(String key, Language value)
	{
		putString(key, value == null ? null : value.toServerString());
	}
}
