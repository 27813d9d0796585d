/*
 * Sends one text to a translation web service and turns the JSON reply into translation objects.
 * send builds a GET URL from Constants.TRANSLATE_URL, the key, the URL-encoded message and the
 * target code. It runs the request on the calling thread, parses the reply with parseJSON, stores
 * the result in callback.response and then calls success. Network or JSON errors call fail
 * instead. A null key falls back to Constants.GoogleTranslateKey, and Translation decodes
 * character references in the returned text.
 */
package com.lorvino.googleapis;

import android.app.Activity;

import com.talrodor.Chatandlearn.utility.AppLog;
import com.lorvino.chatlearn.api.v1.GenericCallback;
import com.lorvino.chatlearn.api.v1.model.Language;
import com.lorvino.chatlearn.preferences.Constants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Translate {
	private String key;
	private String message;
	private Language target;
	
	public static class Callback extends GenericCallback {
		/**
		 * send fills this before it calls success, so a subclass reads the parsed reply from it
		 * inside success.
		 */
		protected DataResponse response = null;
		public Callback(Activity activity_) {
			super ("Translate.Callback", activity_);
		}
	}
	
	public static class Translation {
		private String translatedText;
		private Language detectedSourceLanguage;
		// Decodes decimal character references such as "&#39;"
		private String convertString(String str) {
			StringBuilder result = new StringBuilder();
			for (int i = 0 ; i < str.length() ; ++i) {
				// Example "it&#39;s": at i=2 the loop collects "39" from j=4 until it stops on ';'
				// at j=6.
				if ((str.charAt(i) == '&') && (i+1 < str.length()) && (str.charAt(i+1) == '#')) {
					StringBuilder digitsBuilder = new StringBuilder();
					int j = i + 2;
					while ((j < str.length()) && (str.charAt(j) != ';'))
						digitsBuilder.append(str.charAt(j++));
					// This leaves i on the ';', so the loop's ++i resumes after it; in the
					// example, i=7 reads 's'. With no ';', the digits run to the end of the
					// string. "&#;" gives empty digits, and parseInt then throws
					// NumberFormatException.
					i = j;
					// The digits are read as base 10, so "&#39;" yields char 39. Non-digit content
					// throws NumberFormatException.
					char code = (char) Integer.parseInt(digitsBuilder.toString(), 10);
					result.append(code);
				}
				else {
					result.append(str.charAt(i));
				}
			}
			return result.toString();
		}
		public Translation(JSONObject j) throws JSONException {
			translatedText = convertString(j.getString("translatedText"));
			// Both fields are required; a missing key throws JSONException, and the constructor
			// fails with it.
			detectedSourceLanguage = Language.byCode(j.getString("detectedSourceLanguage"));
		}
		public Translation(String text, Language source) {
			translatedText = text;
			detectedSourceLanguage = source;
		}
		public String translatedText() { return translatedText; }
		public Language detectedSourceLanguage() { return detectedSourceLanguage; }
		@Override
		public String toString() {
			return String.format("%s(%s)", detectedSourceLanguage.code(), translatedText);
		}
	}
	public static class DataResponse {
		ArrayList<Translation> translations = new ArrayList<Translation>();
		public DataResponse(JSONObject j) throws JSONException {
			// Each array element becomes one Translation in array order, so an empty array gives
			// an empty list.
			JSONArray jTranslations = j.getJSONArray("translations");
			for (int i = 0 ; i < jTranslations.length() ; ++i) {
				Translation translation = new Translation(jTranslations.getJSONObject(i));
				translations.add(translation);
			}
		}
		public DataResponse(Translation only_one) {
			translations.add(only_one);
		}
		/**
		 * Returns element 0, or null when the list is empty.
		 */
		public Translation getFirstTranslation() {
			for (Translation one : translations)
					return one;
			return null;
		}
		/**
		 * Scans in order and returns the first entry whose detected source equals language, or
		 * null if none match.
		 */
		public Translation getTranslationFrom(Language language) {
			for (Translation one : translations)
				if (one.detectedSourceLanguage.equals(language))
					return one;
			return null;
		}
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append('[');
			// Entries are written back to back with no separator between them.
			for (int i = 0; i < translations.size() ; ++i)
				sb.append(translations.get(i).toString());
			sb.append(']');
			return sb.toString();
		}
	}
	
	public Translate(String message_, String key_, Language target_) {
        message = message_;
        // A null key_ selects the shared constant key; any other value, even an empty one, is used
        // as it is.
        if(key_==null){
        	key =Constants.GoogleTranslateKey;
        }
        else
        { key = key_;}
        target = target_;
    }
	public void send(Callback callback) 
			throws UnsupportedEncodingException {
		HttpClient hc = new DefaultHttpClient();
		// Only the message is URL-encoded as UTF-8; the key and target code are inserted
		// unchanged.
		String url = String.format(Constants.TRANSLATE_URL + "?key=%s&q=%s&target=%s", key, URLEncoder.encode(message, "UTF-8"), target.code());
		AppLog.Log("Translate.send", String.format("message=%s, target=%s", URLEncoder.encode(message, "UTF-8"), target.code()));
		HttpGet hg = new HttpGet(url);
		try {
			// Blocks until the reply arrives, then reads the whole body into a string.
			HttpResponse hr = hc.execute(hg);
			String response = EntityUtils.toString(hr.getEntity());
			hc.getConnectionManager().shutdown();
			// A reply without "data" or "translations" throws JSONException here and ends in fail.
			// UnsupportedEncodingException from success is not caught and leaves send.
			callback.response = parseJSON(new JSONObject(response));
			callback.success();
		} catch (IOException e) {
			e.printStackTrace();
			callback.fail();
		} catch (JSONException e) {
			e.printStackTrace();
			callback.fail();
		}
	}
	/**
	 * Expects the shape
	 * {"data":{"translations":[{"translatedText":…,"detectedSourceLanguage":…}]}}.
	 */
	public DataResponse parseJSON(JSONObject j) throws JSONException {
		JSONObject jData = j.getJSONObject("data");
		return new DataResponse(jData);
	}
}
