/*
 * Keeps an in-memory cache of translations, keyed by source text and target language, in front of
 * Translate. On a hit, translate builds a one-entry DataResponse from the stored result and calls
 * success on the caller's thread. On a miss, a new thread runs Translate.send with the default
 * key. Its success stores the first translation and passes the response on, and fail is passed
 * straight through. The list is guarded by the instance monitor, which both translate and the
 * worker take.
 */
package com.lorvino.googleapis;

import com.talrodor.Chatandlearn.utility.AppLog;
import com.lorvino.chatlearn.api.v1.model.Language;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class TranslateCache {

	public static class Data {
		/**
		 * Source text; it is compared with equals, together with to, to find a hit.
		 */
		String what;
		Language from;
		Language to;
		String result;
		public Data(String what_, Language from_, Language to_, String result_) {
			what = what_;
			from = from_;
			to = to_;
			result = result_;
		}
		public Language from() { return from;    } 
		public String result() { return result;  }
	}
	
	/**
	 * The list is scanned in order, so if two misses for the same pair finish, both are added and
	 * lookups return the older one.
	 */
	ArrayList<Data> cache = new ArrayList<Data>();
	
	public synchronized void translate(final String what, final Language to, final Translate.Callback callback) throws UnsupportedEncodingException {
		boolean found = false;
		// Used by both log lines, so the miss timing includes the full network round trip.
		final long start_time = System.currentTimeMillis();
		for (Data data : cache) {
			if (data.what.equals(what) && data.to.equals(to)) {
				Translate.Translation translation = new Translate.Translation(data.result(), data.from());
				callback.response = new Translate.DataResponse(translation);
				long done_time = System.currentTimeMillis();
				AppLog.Info("TranslateCache.translate","попадание [%d ms] (%s,%s)->(%s,%s)", done_time - start_time, what, to, data.result(), data.from());
				callback.success();
				found = true;
				break;
			}
		}
		if (!found) {
			// A null key makes Translate use its built-in constant key.
			final Translate t = new Translate(what, null, to);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						t.send(new Translate.Callback(null) {
							@Override
							public void success() {
								/// Сохранить результат в кэш
								Data data = new Data(what, response.getFirstTranslation().detectedSourceLanguage(), to, response.getFirstTranslation().translatedText());
								// The worker thread runs outside translate's lock, so it takes the
								// same monitor before changing the list.
								synchronized (TranslateCache.this) {
									cache.add(data);
								}
								callback.response = response;
								long done_time = System.currentTimeMillis();
								AppLog.Info("TranslateCache.translate","промах [%d ms] (%s,%s)->(%s,%s)", done_time - start_time, what, to, data.result(), data.from());
								try {
									// The caller's success runs on the worker thread; an
									// UnsupportedEncodingException from it is printed and dropped.
									callback.success();
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}							
							@Override
							public void fail() {
								AppLog.Info("TranslateCache.translate","ошибка!");
								callback.fail();
							}
						});
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
}
