/*
 * Checks the language lookups. By code, the text "null" gives null, and an unknown code gives a
 * Language off the list (position -1) that keeps its code. It also covers lookup by native name
 * and by list position, class loading order, and ChatWith's server words, which are matched
 * case-sensitively.
 */
package com.lorvino.chatlearn.api.v1.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.net.URL;
import java.net.URLClassLoader;

public class LanguageTest {

	@Test
	public void codeLookupKnowsNullAndKeepsUnknownCodes() {
		assertEquals("German", Language.byCode("de").englishName());
		assertNull(Language.byCode("null"));
		Language unknown = Language.byCode("xx");
		assertEquals(-1, unknown.position());
		assertEquals("xx", unknown.toServerString());
		assertEquals(Language.byCode("ru"), Language.Russian);
	}

	@Test
	public void nativeNameAndPositionLookupsMatchTheLanguageList() {
		assertEquals("de", LanguageEnum.byNativeName("Deutsch").code());
		assertNull(LanguageEnum.byNativeName("German"));
		assertEquals("ru", LanguageEnum.position(Language.Russian.position()).code());
		assertNull(LanguageEnum.position(21));
	}

	@Test
	public void languageListLoadsBeforeLanguage() throws Exception {
		// A screen that first reads the language list, as registration does, loads LanguageEnum first.
		URL classes = LanguageEnum.class.getProtectionDomain().getCodeSource().getLocation();
		// A loader with no parent initializes LanguageEnum anew, so it is the first of the two
		// language classes to load, whatever earlier tests loaded.
		ClassLoader fresh = new URLClassLoader(new URL[] { classes }, null);
		assertEquals(21, Class.forName(LanguageEnum.class.getName(), true, fresh).getEnumConstants().length);
	}

	@Test
	public void chatWithReadsOnlyServerWords() {
		assertEquals(ChatWith.Native, ChatWith.byString("native"));
		assertEquals(ChatWith.Anyone, ChatWith.byString("any"));
		assertNull(ChatWith.byString("Any"));
		assertEquals("any", ChatWith.Anyone.toServerString());
	}
}
