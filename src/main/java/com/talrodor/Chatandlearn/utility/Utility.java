/*
 * Application subclass holding app-wide state, reached through the static getInstance: the user's
 * preferences, a translation cache, a font cache, the activity registered as current, the matched
 * user and an analytics tracker. onCreate sets the instance and builds the preferences and the
 * cache, so getInstance returns null before the application has been created. Helpers send
 * preference and translation settings to the server, load bitmaps over HTTP, show one progress
 * dialog at a time and hide the keyboard. Logout resets the preferences, clears stored keys and
 * the Facebook session, then returns to the start screen.
 */
package com.talrodor.Chatandlearn.utility;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.http.AndroidHttpClient;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.InputMethodManager;

import com.elky.chatplus.R;
import com.facebook.login.LoginManager;
import com.lorvino.WorkerMessages;
import com.lorvino.chatlearn.ActivityStart;
import com.lorvino.chatlearn.MyNotificationManager.MyNotificationManager;
import com.lorvino.chatlearn.api.v1.GetTranslateConversation;
import com.lorvino.chatlearn.api.v1.SetPreferences;
import com.lorvino.chatlearn.api.v1.SetTranslateConversation;
import com.lorvino.chatlearn.api.v1.model.Conversation;
import com.lorvino.chatlearn.api.v1.model.Language;
import com.lorvino.chatlearn.api.v1.model.LanguageEnum;
import com.lorvino.chatlearn.api.v1.model.Preferences;
import com.lorvino.chatlearn.api.v1.model.PreferencesFields;
import com.lorvino.chatlearn.api.v1.model.UserId;
import com.lorvino.chatlearn.preferences.Keys;
import com.lorvino.googleapis.TranslateCache;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Utility extends MultiDexApplication {

	private static Utility instance = null;

	/**
	 * Static, and logout swaps in a new object, so callers still holding the old reference keep
	 * the old values.
	 */
	private static Preferences preferences = null;

	private static TranslateCache translateCache = null;

	/**
	 * Filled lazily by getFont, with one Typeface per asset path.
	 */
	private static Map<String, Typeface> fontsDictionary = new HashMap<String, Typeface>();

	/**
	 * Asset paths passed to getFont as cache keys.
	 */
	public static String RobotoSlabRegular = "fonts/RobotoSlab-Regular.ttf";
	public static String RobotoSlabBold = "fonts/RobotoSlab-Bold.ttf";
	public static String RobotoCondensedBold = "fonts/RobotoCondensed-Bold.ttf";
	public static String RobotoCondensedRegular = "fonts/RobotoCondensed-Regular.ttf";

	private UserId matchedUser;

	private WorkerMessages workerMessages;

	public static AndroidHttpClient httpclient = null;

	public static GoogleAnalytics analytics;
	public static Tracker tracker;
	/**
	 * The one dialog showProcess keeps open; null when none is showing.
	 */
	public static ProgressDialog pd;

	/**
	 * Set through setCurrentActivity. WorkerMessages reads it to pick how to alert and to build
	 * its callbacks.
	 */
	Activity activity = null;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		preferences = new Preferences();
		translateCache = new TranslateCache();

		initGA();
	}

	private void initGA() {

		analytics = GoogleAnalytics.getInstance(this);
		analytics.setLocalDispatchPeriod(1800); // dispatch every 30 min.

		// The tracker id comes from a string resource.
		tracker = analytics.newTracker(getText(R.string.ga_id).toString());

		tracker.enableExceptionReporting(true); // GA automatically catches uncaught exceptions
		tracker.enableAdvertisingIdCollection(true); // enables advertising IDs
		tracker.enableAutoActivityTracking(true); // tracks the app's screen views automatically
	}

	public void getTranslateStatus(Conversation conversation, GetTranslateConversation.Callback callback) {

		GetTranslateConversation gtc = new GetTranslateConversation(conversation);
		gtc.send(callback);
	}

	public void setTranslateStatus(Conversation conversation, boolean active, Language toLang, SetTranslateConversation.Callback callback) {

		SetTranslateConversation stc = new SetTranslateConversation(conversation.from(), conversation, active, toLang);

		stc.send(callback);
	}

	public TranslateCache translateCache() {
		return translateCache;
	}

	public Keys getKeys() {
		// Each call builds a new Keys on the application context.
		return new Keys(getApplicationContext());
	}

	public void savePreferencesToKeys() {
		Keys keys = getKeys();
		// Saves the current preferences into the Keys storage.
		preferences.toKeys(keys);
	}

	public UserId getUserId_2() {
		return getPreferences().userId();
	}

	@Deprecated
	public void sendPreferences(final Activity activity) {

		// Both outcomes go through showError, one with a success text and one with a failure text.
		sendPreferences(new SetPreferences.Callback(activity) {

			@Override
			public void success() {
				showError(Utility.this.getString(R.string.toast_update_successful));
			}

			@Override
			public void fail() {
				showError(Utility.this.getString(R.string.toast_update_failure));
			}
		});
	}

	public WorkerMessages getMessagesWorker() {
		// The worker needs the context for vibration and the wink fallback text. The first call
		// also starts the polling thread.
		WorkerMessages.getInstance().setContext(getApplicationContext());
		return WorkerMessages.getInstance();
	}

	public MyNotificationManager getNotificationManager() {
		return MyNotificationManager.getInstance(getApplicationContext());
	}

	public void sendPreferences(SetPreferences.Callback callback) {

		// Sends all fields of the current preferences for that preferences' own userId.
		SetPreferences sp = new SetPreferences(preferences.userId(), preferences, PreferencesFields.ALL);
		sp.send(callback);
	}

	public Preferences getPreferences() {
		return preferences;
	}

	public void setPreferences(Preferences newPreferences, PreferencesFields fields) {
		// Copies only the listed fields into the existing object, so references already taken from
		// getPreferences see the change.
		preferences.copyFrom(newPreferences, fields);
	}

	public static Utility getInstance() {
		return instance;
	}

	public List<CharSequence> getLanguageList() {

		List<CharSequence> ret = new ArrayList<CharSequence>();

		// One entry per LanguageEnum value in declaration order, using its native name.
		for (LanguageEnum l : LanguageEnum.values())
			ret.add(l.nativeName());

		return ret;
	}

	/**
	 * A blocking network call, so on Android it must run off the main thread. It returns null on
	 * any IOException; otherwise it returns whatever decodeStream gives, which is null when the
	 * data is not an image.
	 */
	public static Bitmap getBitmapFromURL(String src) {
		try {
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(input);
			} finally {
				// Closes the stream and disconnects whether decoding returns or throws.
				input.close();
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void setMatchedUser(UserId friendUserId, boolean b) {
		this.matchedUser = friendUserId;
	}

	public UserId getMatchedUser() {
		return matchedUser;
	}

	public void setCurrentActivity(Activity currentActivity) {
		activity = currentActivity;
	}

	public Activity getCurrentActivity() {
		return activity;
	}

	public void logout(FragmentActivity activity) {
		// Replaces the preferences instead of clearing them, then clears the stored keys and the
		// Facebook login before leaving.
		preferences = new Preferences();
		Keys keys = Utility.getInstance().getKeys();
		keys.logout();
		LoginManager.getInstance().logOut();
		returnToLoginActivity(activity);
	}

	private void returnToLoginActivity(Activity current) {
		Intent i = new Intent(current, ActivityStart.class);
		// It clears the back stack so that pressing the back button
		// won't cause an unexpected behavior on your logged out screen.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// The start uses the application context, which needs FLAG_ACTIVITY_NEW_TASK to launch an
		// activity.
		startActivity(i);
		// Also finishes the calling activity.
		current.finish();
	}

	public Typeface getFont(String key) {

		// Each font asset is loaded once, and later calls reuse the cached Typeface.
		if (!fontsDictionary.containsKey(key))
			fontsDictionary.put(key, Typeface.createFromAsset(getAssets(), key));

		return fontsDictionary.get(key);
	}

	public static void showProcess(Context context, String message) {

		// Closes any open dialog first, so only one is ever shown and the old one is not left
		// open.
		closeprocess(context);

		pd = new ProgressDialog(context);

		pd.setMessage(message);
		// Not cancelable by the user; only closeprocess removes it.
		pd.setCancelable(false);

		if (pd != null) {
			pd.show();
		}
	}

	public static void closeprocess(Context context) {

		// Does nothing when no dialog is open.
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
	}

	public static void hideSoftKeyboard(Activity activity) {
		try {
			// Without a focused view there is no window token, so nothing is hidden. Any exception
			// is printed and not rethrown.
			if (activity.getCurrentFocus() != null) {
				InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
