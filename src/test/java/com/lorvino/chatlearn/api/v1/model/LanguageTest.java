package com.lorvino.chatlearn.api.v1.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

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
	public void chatWithReadsOnlyServerWords() {
		assertEquals(ChatWith.Native, ChatWith.byString("native"));
		assertEquals(ChatWith.Anyone, ChatWith.byString("any"));
		assertNull(ChatWith.byString("Any"));
		assertEquals("any", ChatWith.Anyone.toServerString());
	}
}
