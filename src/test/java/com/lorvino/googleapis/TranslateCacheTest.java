/*
 * Checks TranslateCache against the test server. The helper tells a cache hit from a miss by
 * whether the callback has already answered when cache.translate returns; a miss is then awaited
 * for up to ten seconds. Entries are matched on both the text and the target language.
 */
package com.lorvino.googleapis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvino.chatlearn.TestServer;
import com.lorvino.chatlearn.api.v1.model.Language;
import com.lorvino.chatlearn.api.v1.model.LanguageEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TranslateCacheTest {

	private final TranslateCache cache = new TranslateCache();

	/** The translation, and whether it came before translate() returned (a cache hit). */
	private String translate(String text, Language to) throws UnsupportedEncodingException, InterruptedException {
		final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
		cache.translate(text, to, new Translate.Callback(null) {
			@Override
			public void success() {
				answers.add(response.getFirstTranslation().translatedText());
			}
		});
		// poll() does not wait, so only an answer given during translate() itself counts as a hit.
		String hit = answers.poll();
		// A miss that never answers reads as "miss null".
		return hit != null ? "hit " + hit : "miss " + answers.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void sameTextAndTargetIsAnsweredFromCache() throws Exception {
		TestServer.start();
		assertEquals("miss [de] It's", translate("It's", LanguageEnum.German.enframe()));
		assertEquals("hit [de] It's", translate("It's", LanguageEnum.German.enframe()));
		assertTrue(translate("It's", Language.Russian).startsWith("miss"));
		assertTrue(translate("Its", LanguageEnum.German.enframe()).startsWith("miss"));
	}

	@Test
	public void missesStoredWhileAnotherThreadLooksUpKeepTheCacheWhole() throws Exception {
		TestServer.start();
		// Entries are put straight into the cache, so the lookups below go through 100000 entries
		// while the 20 misses are being stored.
		for (int i = 0; i < 100000; ++i)
			cache.cache.add(new TranslateCache.Data("text " + i, Language.English, Language.Russian, "[ru] text " + i));
		final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
		for (int i = 0; i < 20; ++i)
			cache.translate("new " + i, Language.Russian, new Translate.Callback(null) {
				@Override
				public void success() {
					answers.add(response.getFirstTranslation().translatedText());
				}
			});
		// Meanwhile this thread keeps looking up the last known text.
		while (answers.size() < 20)
			assertEquals("hit [ru] text 99999", translate("text 99999", Language.Russian));
		// 100000 preset entries plus one per miss: each of the 20 was stored once and none was
		// lost.
		assertEquals(100020, cache.cache.size());
	}
}
