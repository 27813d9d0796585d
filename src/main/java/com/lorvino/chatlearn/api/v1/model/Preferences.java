/*
 * Holds one user's profile and chat-matching settings as optional fields, and moves them between
 * server JSON, a Keys store, another Preferences instance and HTTP form pairs. fromJson fills
 * fields from a server reply. copyFrom merges another instance under a PreferencesFields mask.
 * fromKeys and toKeys sync with Keys, and toEntity builds name-value pairs for the fields flagged
 * in a mask. Some getters return null when a field is absent and others substitute a fixed
 * default, so copyFrom, toKeys and toEntity, which read through getters, write those defaults out
 * as real values. correct() fills the remaining gaps with defaults.
 */
package com.lorvino.chatlearn.api.v1.model;

import com.talrodor.Chatandlearn.utility.AppLog;
import com.talrodor.Chatandlearn.utility.BitmapUtilities;
import com.lorvino.chatlearn.api.v1.model.PreferencesFields.Field;
import com.lorvino.chatlearn.preferences.Keys;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Preferences {
	/**
	 * Plain long rather than Optional: 0 stands for no id, and copyFrom will not overwrite with a
	 * source whose id renders as "0".
	 */
	private long id = 0;
	/**
	 * Every other field starts absent. A getter then returns either null or a fixed default, so
	 * once a value is read back out, "never set" and "set to the default" can no longer be told
	 * apart.
	 */
	private Optional<Long> fbid = Optional.absent();
	private Optional<String> login = Optional.absent();
	private Optional<Sex> sex = Optional.absent();
	private Optional<String> firstName = Optional.absent();
	private Optional<String> lastName = Optional.absent();
	private Optional<String> nickname = Optional.absent();
	private Optional<String> avatarLink = Optional.absent();
	private Optional<BirthDate> birth = Optional.absent();
	private Optional<Language> nativeLanguage = Optional.absent();
	private Optional<Language> chatLanguage = Optional.absent();
	private Optional<ChatWith> chatWith = Optional.absent();
	private Optional<ShowSex> showSex = Optional.absent();
	private Optional<Integer> minAge = Optional.absent();
	private Optional<Integer> maxAge = Optional.absent();
	private Optional<Integer> searchLimit = Optional.absent();
	private Optional<Boolean> translateActive = Optional.absent();
	private Optional<Language> translateFrom = Optional.absent();
	private Optional<Language> translateTo =Optional.absent();
	private Optional<Float> score = Optional.absent();
	private Optional<DateTime> created = Optional.absent();
	private Optional<DateTime> updated = Optional.absent();
	private Optional<String> status = Optional.absent();
	private Optional<String> email = Optional.absent();
	private Optional<Integer> blur = Optional.absent();
	private Optional<List<Product>> products = Optional.absent();
	private Optional<List<String>> starProducts = Optional.absent();


	public Preferences() {
	}

	// Fields guarded by isSet are copied only when flagged; the rest are always copied.
	public void copyFrom(Preferences p, PreferencesFields fields) {
		// p.id() is Long.toString of a long and so is never empty; only the "0" check can reject a
		// source id. The text then goes back through id(String) and parseLong.
		if (fields.isSet(PreferencesFields.Field.Id) &&
			! p.id().equals("0") && ! p.id().equals("")) {
			this.id(p.id());
		}
		if (fields.isSet(Field.FacebookId)) {
			this.fbid(p.fbid());
		}
		// Unflagged fields are copied through their getters, so defaults become stored values. A
		// source with no minAge gives this instance 18, no maxAge gives 99, no searchLimit 55 and
		// no score 0. A missing birth, native language or chat language becomes BirthDate(18) or
		// English.
		this.login(p.login());

		this.sex(p.sex());
		if (fields.isSet(Field.FirstName)) {
			this.firstName(p.firstName());
		}
		if (fields.isSet(Field.LastName)) {
			this.lastName(p.lastName());
		}
		this.nickname(p.nickname());
		if (fields.isSet(Field.AvatarLink)) {
			// avatarLink() falls back to the Facebook picture URL. When AvatarLink is flagged and
			// the source has no explicit link, that derived URL is stored here as an explicit
			// link.
			this.avatarLink(p.avatarLink());
		}
		this.birth(p.birth());
		this.nativeLanguage(p.nativeLanguage());
		this.chatLanguage(p.chatLanguage());
		this.chatWith(p.chatWith());
		this.showSex(p.showSex());
		this.minAge(p.minAge());
		this.maxAge(p.maxAge());
		this.searchLimit(p.searchLimit());
		this.translateActive(p.translateActive());
		this.translateFrom(p.translateFrom());
		this.translateTo(p.translateTo());
		this.score(p.score());
		this.created(p.created());
		this.updated(p.updated());
		if (fields.isSet(Field.Status)) {
			this.status(p.status());
		}
		if (fields.isSet(Field.EMail)) {
			this.email(p.email());
		}
		this.blur(p.blur());
		this.products(p.products());
		this.starProducts(p.starProducts());
	}

	public String email() {
		return this.email.orNull();
	}
	public void email(String email) {
		this.email = Optional.fromNullable(email);
	}

	public String facebookAvatarLink() {
		// Builds the Graph API picture URL from the string form of fbid(). avatarLink() calls this
		// on every read while no explicit link is stored, so the URL follows whatever Facebook id
		// is current.
		return String.format("https://graph.facebook.com/%s/picture", this.fbid());
	}
	/**
	 * Parses the text into a Long. "12345" becomes Optional.of(12345L); null or non-numeric text
	 * makes parseLong throw NumberFormatException, which leaves the id absent. Bad input therefore
	 * clears the old value rather than keeping it.
	 */
	public void fbid(String fbid) {
		AppLog.wtf("Preferences.fbid", "set to %s", fbid);
		if (this.fbid != null) {
			try {
				this.fbid = Optional.of(Long.parseLong(fbid));
			} catch (NumberFormatException e) {
				this.fbid = Optional.absent();
			}
		} else {
			this.fbid = Optional.absent();
		}
	}
	public Long fbidAsLong() {
		return this.fbid.orNull();
	}
	public String fbid() {
		// Returns decimal text, or null when absent. toEntity and facebookAvatarLink both take
		// this string form rather than the Long.
		return this.fbid.isPresent() ? this.fbid.get().toString() : null;
	}
	
	public UserId userId() {
		return new UserId(this.id);
	}
	public String id() {
		return Long.toString(this.id);
	}
	public void id(long id) {
		this.id = (id == 0) ? 0 : id;
	}
	public void id(String id) {
		// Long.parseLong throws NumberFormatException on null or non-numeric text, and nothing
		// here catches it. copyFrom passes only strings produced by id().
		id(Long.parseLong(id));
	}
	
	public String longShownName() {
		// skipNulls drops a missing part instead of printing "null". First "Anna" with no last
		// name gives "Anna"; with both missing the result is the empty string, never null.
		return Joiner.on(' ').skipNulls().join(this.firstName(), this.lastName());
	}
	public String shownName() {
		String long_case = this.longShownName();
		String short_case = this.firstName();

		// The full name is used when it is under 13 characters, otherwise the first name alone.
		// "Anna Ivanova" (12) is shown whole, while "Alexander Smith" (15) becomes "Alexander". A
		// long last name with no first name yields null.
		return (long_case.length() < 13) ? long_case : short_case;
	}
	public void lastName(String lastName) {
		this.lastName = Optional.fromNullable(lastName);
	}
	public String lastName() { return this.lastName.orNull(); }
	public void nickname(String nickname) {
		this.nickname = Optional.fromNullable(nickname);
	}
	public String nickname() { return this.nickname.orNull(); }
	public void avatarLink(String avatarLink) {
		this.avatarLink = Optional.fromNullable(avatarLink);
	}
	public String avatarLink() {
		// An explicit link wins; otherwise the Facebook-derived URL is built on each call, so this
		// getter never returns null.
		return avatarLink.isPresent() ? this.avatarLink.orNull() : this.facebookAvatarLink();
	}
	public void birth(BirthDate birth) {
		this.birth = Optional.fromNullable(birth);
	}
	public void birth(String birth) {
		this.birth = Optional.fromNullable(BirthDate.byString(birth));
	}
	public void birth(int age) {
		this.birth = Optional.fromNullable(new BirthDate(age));
	}
	public BirthDate birth() {
		// An absent birth reads as a fresh BirthDate(18), the same value birth(18) would store, so
		// callers never get null here.
		return this.birth.or(new BirthDate(18));
	}
	public void nativeLanguage(Language nativeLanguage) {
		this.nativeLanguage = Optional.fromNullable(nativeLanguage);
	}
	public void nativeLanguage(String code) {
		this.nativeLanguage = Optional.fromNullable(Language.byCode(code));
	}
	public Language nativeLanguage() {
		// An absent native language reads as English, as does chatLanguage() below.
		return this.nativeLanguage.or(Language.English);
	}
	public void chatLanguage(Language chatLanguage) {
		this.chatLanguage = Optional.fromNullable(chatLanguage);
	}
	public void chatLanguage(String code) {
		this.chatLanguage = Optional.fromNullable(Language.byCode(code));
	}
	public Language chatLanguage() {
		return this.chatLanguage.or(Language.English);
	}
	public void chatWith(ChatWith chatWith) {
		this.chatWith = Optional.fromNullable(chatWith);
	}
	public void chatWith(String chatWith) {
		this.chatWith = Optional.fromNullable(ChatWith.byString(chatWith));
	}
	public ChatWith chatWith() {
		return this.chatWith.orNull();
	}
	public void showSex(ShowSex showSex) {
		this.showSex = Optional.fromNullable(showSex);
	}
	public void showSex(String showSex) {
		this.showSex = Optional.fromNullable(ShowSex.byString(showSex));
	}
	public ShowSex showSex() {
		// An absent value reads as whatever ShowSex.byString returns for "m".
		return this.showSex.or(ShowSex.byString("m"));
	}
	public void minAge(Integer minAge) {
		this.minAge = Optional.fromNullable(minAge);
	}
	public void minAge(String minAge) {
		// Integer.parseInt throws NumberFormatException on null or non-numeric text. A successful
		// parse is never null, so fromNullable here always stores a present value. The same holds
		// for the String setters of searchLimit, score, maxAge and blur.
		this.minAge = Optional.fromNullable(Integer.parseInt(minAge));
	}
	public Integer minAge() {
		// Together with maxAge() below, an unset age range reads as 18 to 99.
		return this.minAge.or(18);
	}
	public void searchLimit(Integer searchLimit) {
		this.searchLimit = Optional.fromNullable(searchLimit);
	}
	public void searchLimit(String searchLimit) {
		this.searchLimit = Optional.fromNullable(Integer.parseInt(searchLimit));
	}
	public Integer searchLimit() {
		// An unset search limit reads as 55.
		return this.searchLimit.or(55);
	}
	public void translateActive(Boolean translateActive) {
		this.translateActive = Optional.fromNullable(translateActive);
	}
	public void translateActive(String translateActive) {
		if (translateActive == null) {
			this.translateActive = Optional.absent();
		} else {
			// Only the exact text "1" maps to true; "0", "true" or "" all map to false. toEntity
			// writes the value back as "1" or "0".
			if (translateActive.equals("1")) {
				this.translateActive = Optional.of(true);
			} else {
				this.translateActive = Optional.of(false);
			}
		}
	}
	public Boolean translateActive() {
		Boolean ret = this.translateActive.orNull();
		return ret;
	}
	public void translateFrom(Language lang) {
		this.translateFrom = Optional.fromNullable(lang);
	}
	public void translateFrom(String lang) {
		this.translateFrom = Optional.fromNullable(Language.byCode(lang));
	}
	public Language translateFrom() {
		return this.translateFrom.orNull();
	}
	public void translateTo(Language lang) {
		this.translateTo = Optional.fromNullable(lang);
	}
	public void translateTo(String lang) {
		this.translateTo =Optional.fromNullable(Language.byCode(lang));
	}
	public Language translateTo() {
		return this.translateTo.orNull();
	}
	public void score(Float score) {
		this.score = Optional.fromNullable(score);
	}
	public void score(String score) {
		this.score = Optional.fromNullable(Float.parseFloat(score));
	}
	public Float score() {
		// An unset score reads as 0.0f.
		return score.or((float) 0);
	}
	public void created(DateTime created) {
		this.created = Optional.fromNullable(created);
	}
	public void created(String created) {
		this.created = Optional.fromNullable(DateTime.byString(created));
	}
	public DateTime created() {
		return this.created.orNull();
	}
	public void updated(DateTime updated) {
		this.updated = Optional.fromNullable(updated);
	}
	public void updated(String updated) {
		this.updated = Optional.fromNullable(DateTime.byString(updated));
	}
	public DateTime updated() {
		return this.updated.orNull();
	}
	public void maxAge(Integer maxAge) {
		this.maxAge = Optional.fromNullable(maxAge);
	}
	public void maxAge(String maxAge) {
		this.maxAge = Optional.fromNullable(Integer.parseInt(maxAge));
	}
	public Integer maxAge() {
		return this.maxAge.or(99);
	}
	public void firstName(String firstName) {
		this.firstName = Optional.fromNullable(firstName);
	}
	public String firstName() { return this.firstName.orNull(); }
	public void login(String login) {
		this.login = Optional.fromNullable(login);
	}
	public String login() { return this.login.orNull(); }
	public void sex(Sex sex) {
		this.sex = Optional.fromNullable(sex);
	}
	public Sex sex() { return this.sex.orNull(); }
	public void blur(Integer blur) {
		this.blur = Optional.fromNullable(blur);
	}
	public void blur(String blur) {
		this.blur = Optional.fromNullable(Integer.parseInt(blur));
	}
	public Integer blur() { return this.blur.orNull(); }
	public void products(List<Product> products) {
		this.products = Optional.fromNullable(products);
	}
	public List<Product> products() { return this.products.orNull(); }
	public void starProducts(List<String> starProducts) {
		this.starProducts = Optional.fromNullable(starProducts);
	}
	public List<String> starProducts() { return this.starProducts.orNull(); }

	public void fromJson(String jsonInput) {
		try {
			// On malformed text the JSONException is caught and printed. No field is assigned,
			// because parsing fails before fromJson(JSONObject) runs.
			JSONObject jo = new JSONObject(jsonInput);
			this.fromJson(jo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	// A key that is present with a null value clears the field; absent keys leave it untouched.
	public void fromJson(JSONObject jo) {
		// Keys are processed in a fixed order inside one try. A JSONException part way through
		// aborts, leaving earlier fields updated and later ones as they were.
		try {
			String key = Field.Id.toString();
			// The id has no null handling. It is read as text and parsed, and a non-numeric value
			// throws NumberFormatException, which the JSONException handler below does not catch,
			// so it reaches the caller.
			if (jo.has(key)) this.id = Long.parseLong(jo.getString(key));

			key = Field.FacebookId.toString();
			if (jo.has(key))
				if (jo.getString(key).equals("null")) {
					this.fbid = Optional.absent();
				} else {
					this.fbid = Optional.of(Long.parseLong(jo.getString(key)));
				}

			key = Field.Login.toString();
			if (jo.has(key))
				if (jo.isNull(key)) {
					this.login = Optional.absent();
				} else {
					this.login(jo.getString(key));
				}

			key = Field.Sex.toString();
			if (jo.has(key))
				if (jo.isNull(key)) {
					this.sex = Optional.absent();
				} else {
					// Enum-like fields go through byString or byCode. Whatever those return for
					// unknown text, including null, is what gets stored.
					this.sex(Sex.byString(jo.getString(key)));
				}

			key = Field.FirstName.toString();
			if (jo.has(key))
				if (jo.isNull(key)) {
					this.firstName = Optional.absent();
				} else {
					this.firstName(jo.getString(key));
				}

			key = Field.LastName.toString();
			if (jo.has(key))
				if (jo.isNull(key)) {
					this.lastName = Optional.absent();
				} else {
					this.lastName(jo.getString(key));
				}

			key = Field.Nickname.toString();
			if (jo.has(key))
				if (jo.isNull(key)) {
					this.nickname = Optional.absent();
				} else {
					this.nickname(jo.getString(key));
				}

			key = Field.AvatarLink.toString();
			if (jo.has(key))
				if (jo.isNull(key)) {
					this.avatarLink = Optional.absent();
				} else {
					this.avatarLink(jo.getString(key));
				}

			key = Field.Birth.toString();
			if (jo.has(key))
				if (jo.isNull(key)) {
					this.birth = Optional.absent();
				} else {
					this.birth(jo.getString(key));
				}

			key = Field.NativeLanguage.toString();
			if (jo.has(key))
				if (jo.isNull(key)) {
					this.nativeLanguage = Optional.absent();
				} else {
					this.nativeLanguage(jo.getString(key));
				}

			key = Field.ChatLanguage.toString();
			if (jo.has(key))
				if (jo.isNull(key)) {
					this.chatLanguage = Optional.absent();
				} else {
					this.chatLanguage(jo.getString(key));
				}

			key = Field.ChatWith.toString();
			if (jo.has(key))
				if (jo.isNull(key)) {
					this.chatWith = Optional.absent();
				} else {
					this.chatWith(jo.getString(key));
				}

			key = Field.ShowSex.toString();
			if (jo.has(key))
				if (jo.isNull(key)) {
					this.showSex = Optional.absent();
				} else {
					this.showSex(jo.getString(key));
				}

			key = Field.MinAge.toString();
			if (jo.has(key))
				if (jo.isNull(key)) {
					this.minAge = Optional.absent();
				} else {
					// Numeric keys go through the String setters and parseInt. "25" stores 25,
					// while "abc" throws NumberFormatException past the JSONException catch.
					this.minAge(jo.getString(key));
				}

			key = Field.MaxAge.toString();
			if (jo.has(key))
				if (jo.isNull(key)) {
					this.maxAge = Optional.absent();
				} else {
					this.maxAge(jo.getString(key));
				}

			key = Field.SearchLimit.toString();
			if (jo.has(key))
				if (jo.isNull(key)) {
					this.searchLimit = Optional.absent();
				} else {
					this.searchLimit(jo.getString(key));
				}

			key = Field.TranslateActive.toString();
			if (jo.has(key))
				if (jo.isNull(key)) {
					this.translateActive = Optional.absent();
				} else {
					// Uses translateActive(String), so only "1" becomes true.
					this.translateActive(jo.getString(key));
				}

			key = Field.TranslateFrom.toString();
			if (jo.has(key))
				if (jo.isNull(key)) {
					this.translateFrom = Optional.absent();
				} else {
					this.translateFrom(jo.getString(key));
				}

			key = Field.TranslateTo.toString();
			if (jo.has(key))
				if (jo.isNull(key)) {
					this.translateTo = Optional.absent();
				} else {
					this.translateTo(jo.getString(key));
				}

			key = Field.Score.toString();
			if (jo.has(key))
				if (jo.isNull(key)) {
					this.score = Optional.absent();
				} else {
					this.score(jo.getString(key));
				}

			key = Field.Created.toString();
			if (jo.has(key))
				if (jo.isNull(key)) {
					this.created = Optional.absent();
				} else {
					this.created(jo.getString(key));
				}

			key = Field.Updated.toString();
			if (jo.has(key))
				if (jo.isNull(key)) {
					this.updated = Optional.absent();
				} else {
					this.updated(jo.getString(key));
				}

			key = Field.Status.toString();
			if (jo.has(key))
				if (jo.isNull(key)) {
					this.status = Optional.absent();
				} else {
					this.status(jo.getString(key));
				}

			key = Field.EMail.toString();
			if (jo.has(key))
				if (jo.isNull(key)) {
					this.email = Optional.absent();
				} else {
					this.email(jo.getString(key));
				}

			key = Field.Blur.toString();
			if (jo.has(key))
				if (jo.isNull(key)) {
					this.blur = Optional.absent();
				} else {
					this.blur(jo.getString(key));
				}

			key = Field.Products.toString();
			if (jo.has(key))
				if (jo.isNull(key)) {
					this.products = Optional.absent();
				} else {
					ArrayList<Product> products = new ArrayList<Product>();
					// The value is taken as text and parsed again as a JSON array. Each element
					// must be an object and is handed to the Product constructor. The new list
					// replaces the old one whole, and an empty array stores an empty list rather
					// than absent.
					JSONArray jProducts = new JSONArray(jo.getString(key));
					for (int i=0;i<jProducts.length();i++) {
						JSONObject jProduct = jProducts.getJSONObject(i);
						Product product = new Product(jProduct);
						products.add(product);
					}
					this.products(products);
				}

			key = Field.StarProducts.toString();
			if (jo.has(key))
				if (jo.isNull(key)) {
					this.starProducts = Optional.absent();
				} else {
					ArrayList<String> sProducts = new ArrayList<String>();
					// Star products follow the same rule, but each array element is kept as a
					// string.
					JSONArray jStarProducts = new JSONArray(jo.getString(key));
					for (int i=0;i<jStarProducts.length();i++) {
						sProducts.add(jStarProducts.getString(i));
					}
					this.starProducts(sProducts);
				}


		} catch (JSONException e) {
			// Logs and returns, so the partial update described above stays in place.
			AppLog.Error("Preferences.fromJson", "Ошибка при разборе.");
			return ;
		}

	}
	
	/**
	 * Reads only the fields listed here. id, login, nickname, translateFrom, score, created and
	 * updated keep their current values.
	 */
	public void fromKeys(Keys keys) {
		// Goes through fbid(String), so a null or non-numeric stored id clears it. The fields
		// below are wrapped directly, so a null from Keys clears the corresponding field.
		this.fbid(keys.facebookId());
		this.sex = Optional.fromNullable(keys.sex());
		this.firstName = Optional.fromNullable(keys.firstName());
		this.lastName = Optional.fromNullable(keys.lastName());
		this.avatarLink = Optional.fromNullable(keys.avatarLink());
		this.birth = Optional.fromNullable(keys.birth());
		this.nativeLanguage = Optional.fromNullable(keys.nativeLanguage());
		this.chatLanguage = Optional.fromNullable(keys.chatLanguage());
		this.chatWith = Optional.fromNullable(keys.chatWith());
		this.showSex = Optional.fromNullable(keys.showSex());
		this.minAge = Optional.fromNullable(keys.minAge());
		this.maxAge = Optional.fromNullable(keys.maxAge());
		this.searchLimit = Optional.fromNullable(keys.searchLimit());
		this.translateActive = Optional.fromNullable(keys.translateActive());
		this.translateTo = Optional.fromNullable(keys.translateTo());
		this.status = Optional.fromNullable(keys.status());
		this.email = Optional.fromNullable(keys.email());
		this.blur = Optional.fromNullable(keys.blur());
		this.products = Optional.fromNullable(keys.products());
		this.starProducts = Optional.fromNullable(keys.starProducts());
	}
	
	public void toKeys(Keys keys) {
		// Writes through the getters, so defaults land in Keys as real values: an unset
		// searchLimit is stored as 55 and a missing avatar as the Facebook URL. The id is written
		// here, but fromKeys does not read it back.
		keys.id(this.id());
		keys.facebookId(this.fbid());
		keys.sex(this.sex());
		keys.firstName(this.firstName());
		keys.lastName(this.lastName());
		keys.avatarLink(this.avatarLink());
		keys.birth(this.birth());
		keys.nativeLanguage(this.nativeLanguage());
		keys.chatLanguage(this.chatLanguage());
		keys.chatWith(this.chatWith());
		keys.showSex(this.showSex());
		keys.minAge(this.minAge());
		keys.maxAge(this.maxAge());
		keys.searchLimit(this.searchLimit());
		keys.translateActive(this.translateActive());
		keys.translateTo(this.translateTo());
		keys.status(this.status());
		keys.email(this.email());
		keys.blur(this.blur());
		keys.products(this.products());
		keys.starProducts(this.starProducts());
	}

	@Override
	public String toString() {
		// A multi-line dump of a subset of fields. The id comes through userId(), and the getters'
		// defaults appear as if they were set.
		return String.format("user id: %s\nfacebook id: %s\navatar link: %s\nfirst name: %s\nlast name: %s\nsex: %s\nbirth: %s\nnative language: %s\nchat language:%s\nchat with: %s\nshow me: %s\nmin age: %s\nmax age: %s\nsearch limit: %s\nblur: %s\n", userId().id(), fbid(), avatarLink(), firstName(), lastName(), sex(), birth(), nativeLanguage(), chatLanguage(), chatWith(), showSex(), minAge(), maxAge(), searchLimit(), blur());
	}

	/**
	 * Adds a pair only for fields flagged in pf whose value is non-null. id, login, nickname,
	 * translateFrom, score, created, updated, products and starProducts are never added.
	 */
	public List<NameValuePair> toEntity(PreferencesFields pf) {
		List<NameValuePair> nvp = new ArrayList<NameValuePair>();
		
		if (pf.isSet(Field.FacebookId) && fbid() != null) {
			nvp.add(new BasicNameValuePair(Field.FacebookId.toString(), fbid()));
		}
		if(pf.isSet(Field.Sex) && sex() != null) {
			nvp.add(new BasicNameValuePair(Field.Sex.toString(), Sex.toServerString(sex())));
		}
		if(pf.isSet(Field.FirstName) && firstName() != null) {
			nvp.add(new BasicNameValuePair(Field.FirstName.toString(), firstName()));
		}
		if(pf.isSet(Field.LastName) && lastName() != null) {
			nvp.add(new BasicNameValuePair(Field.LastName.toString(), lastName()));
		}
		if(pf.isSet(Field.AvatarLink) && avatarLink() != null) {
			nvp.add(new BasicNameValuePair(Field.AvatarLink.toString(), avatarLink()));
		}
		// The birth, language, age, search-limit and avatar-link getters substitute defaults, so
		// when flagged these pairs are always sent. For example, MinAge flagged but unset sends
		// "18".
		if(pf.isSet(Field.Birth) && birth() != null) {
			nvp.add(new BasicNameValuePair(Field.Birth.toString(), birth().toString()));
		}
		if(pf.isSet(Field.NativeLanguage) && nativeLanguage() != null) {
			nvp.add(new BasicNameValuePair(Field.NativeLanguage.toString(), nativeLanguage().toServerString()));
		}
		if(pf.isSet(Field.ChatLanguage) && chatLanguage() != null) {
			nvp.add(new BasicNameValuePair(Field.ChatLanguage.toString(), chatLanguage().toServerString()));
		}
		if(pf.isSet(Field.ChatWith) && chatWith() != null) {
			nvp.add(new BasicNameValuePair(Field.ChatWith.toString(), chatWith().toServerString()));
		}
		// Sent only when the ShowSex value has male or female selected. The field itself is an
		// Optional that starts absent, not null.
		if(pf.isSet(Field.ShowSex) && showSex != null && ( showSex().male() || showSex().female())) {
			nvp.add(new BasicNameValuePair(Field.ShowSex.toString(), showSex().toServerString()));
		}
		if(pf.isSet(Field.MinAge) && minAge() != null) {
			nvp.add(new BasicNameValuePair(Field.MinAge.toString(), minAge().toString()));
		}
		if(pf.isSet(Field.MaxAge) && maxAge() != null) {
			nvp.add(new BasicNameValuePair(Field.MaxAge.toString(), maxAge().toString()));
		}
		if(pf.isSet(Field.SearchLimit) && searchLimit() != null) {
			nvp.add(new BasicNameValuePair(Field.SearchLimit.toString(), searchLimit().toString()));
		}
		if(pf.isSet(Field.TranslateActive) && translateActive() != null) {
			// Encoded as "1" or "0", the form translateActive(String) reads back.
			nvp.add(new BasicNameValuePair(Field.TranslateActive.toString(), translateActive() ? "1" : "0"));
		}
		if(pf.isSet(Field.TranslateTo) && translateTo() != null) {
			nvp.add(new BasicNameValuePair(Field.TranslateTo.toString(), translateTo().toServerString()));
		}
		if(pf.isSet(Field.Status) && status() != null) {
			nvp.add(new BasicNameValuePair(Field.Status.toString(), status()));
		}
		if(pf.isSet(Field.EMail) && email() != null) {
			nvp.add(new BasicNameValuePair(Field.EMail.toString(), email()));
		}
		if(pf.isSet(Field.Blur) && blur() != null) {
			nvp.add(new BasicNameValuePair(Field.Blur.toString(), blur().toString()));
		}
		
		return nvp;
	}

	public void correct() {
		// The native-language fallback here is Russian, while the nativeLanguage() getter defaults
		// to English.
		Language defaultNativeLang = Language.Russian;

    	// Each check reads through its getter. Fields whose getter substitutes a default (birth,
    	// both languages, ages, search limit, avatar link) therefore count as present and keep the
    	// getter's default.
    	if ( birth() == null ) {
    		AppLog.Warn("SettingFragment.correctPreferences", "preferences.birth() был null");
    		this.birth(18);
    	}
    	if ( sex() == null ) {
    		AppLog.Warn("SettingFragment.correctPreferences", "preferences.sex был null");
    		this.sex(Sex.Male);
    	}
    	if ( nativeLanguage() == null ) {
    		AppLog.Warn("SettingFragment.correctPreferences", "preferences.nativeLanguage был null");
    		this.nativeLanguage(defaultNativeLang);
    	}
    	if ( chatLanguage() == null ) {
    		AppLog.Warn("SettingFragment.correctPreferences", "preferences.chatLanguage был null");
    		this.chatLanguage(Language.English);
    	}
    	if ( chatWith() == null ) {
    		AppLog.Warn("SettingFragment.correctPreferences", "preferences.chatWith был null");
    		this.chatWith(ChatWith.Anyone);
    	}
    	if ( showSex() == null ) {
    		AppLog.Warn("SettingFragment.correctPreferences", "preferences.showSex был null");
    		ShowSex ss = new ShowSex();
    		ss.fromString("mf");
    		this.showSex(ss);
    	}
    	if ( minAge() == null ) {
    		AppLog.Warn("SettingFragment.correctPreferences", "preferences.minAge был null");
    		this.minAge(18);
    	}
    	if ( maxAge() == null ) {
    		AppLog.Warn("SettingFragment.correctPreferences", "preferences.maxAge был null");
    		this.maxAge(60);
    	}
    	if ( searchLimit() == null ) {
    		AppLog.Warn("SettingFragment.correctPreferences", "preferences.searchLimit был null");
    		this.searchLimit(10);
    	}
    	if ( translateActive() == null ) {
    		this.translateActive(false);
    		AppLog.Warn("SettingFragment.correctPreferences", "preferences.translateActive был null, стал false");
    	}
    	// Runs after chatLanguage has been settled, so an absent translateTo copies the current
    	// chat language, which is English when unset.
    	if ( translateTo() == null ) {
    		this.translateTo(chatLanguage());
    		AppLog.Warn("SettingFragment.correctPreferences", "preferences.translateTo был null, стал %s", translateTo());
    	}
    	if ( status() == null ) {
    		// Stores the same "N/A" text that statusString() falls back to.
    		this.status("N/A");
    		AppLog.Warn("SettingFragment.correctPreferences", "preferences.status был null, стал %s", status());
    	}
    	if ( avatarLink() == null ) {
    		this.avatarLink(facebookAvatarLink());
    		AppLog.Warn("SettingFragment.correctPreferences", "preferences.avatarLink был null, стал %s", avatarLink());
    	}
    	if ( blur() == null ) {
    		AppLog.Warn("SettingFragment.correctPreferences", "preferences.blur был null");
    		// Stores the ordinal of the enum constant, which is its position in BlurLevel.
    		// Reordering that enum changes the meaning of stored values.
    		this.blur(BitmapUtilities.BlurLevel.LEVEL_15.ordinal());
    	}
	}
	
	public boolean isNativeLanguage(Language lang) {
		return (lang != null) && (nativeLanguage() != null) && (lang.equals(nativeLanguage()));
	}
	
	public boolean isForeign(Language lang) {
		// A null lang makes both isNativeLanguage and isForeign return false, so the two are not
		// simple opposites.
		return (lang != null) && (nativeLanguage() != null) && ( ! lang.equals(nativeLanguage()));
	}
	
	public boolean isChatLanguage(Language lang) {
		return (lang != null) && (chatLanguage() != null) && (lang.equals(chatLanguage()));
	}
	
	/**
	 * Names of matching native languages come first, then names of matching chat languages. When
	 * native and chat language are the same, that name appears twice.
	 */
	public List<CharSequence> getNativeAndChatLanguages() {
		List<CharSequence> ret = new ArrayList<CharSequence>();
		for (LanguageEnum l: LanguageEnum.values()) {
			if (this.isNativeLanguage(l.enframe())) {
				ret.add(l.nativeName());
			}
		}
		for (LanguageEnum l: LanguageEnum.values()) {
			if (this.isChatLanguage(l.enframe())) {
				ret.add(l.nativeName());
			}
		}
		return ret;
	}
	
	public String statusString() {
		String ret = this.status();
		if (ret == null) {
			// An absent status is shown as "N/A" without storing anything; correct() stores the
			// same text.
			ret = "N/A";
		}
		return ret;
	}
	
	public String status() {
		return this.status.orNull();
	}
	public void status(String status) {
		this.status = Optional.fromNullable(status);
	}

}
