/*
 * Checks Preferences' JSON reading, its form for the server, the shown name and copyFrom. fromJson
 * overwrites only the keys present. The form from toEntity holds only fields that are both flagged
 * and taken by it.
 */
package com.lorvino.chatlearn.api.v1.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorvino.chatlearn.api.v1.model.PreferencesFields.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	@Test
	public void jsonReadsServerFormsWhileNullClearsAndAbsentKeeps() {
		Preferences p = new Preferences();
		p.firstName("Ann");
		p.lastName("Lee");
		p.fbid("42");
		// first_name is absent, so Ann stays; last_name is a JSON null and clears Lee; fbid holds
		// the text "null" and also reads as null.
		p.fromJson("{\"id\":\"7\",\"fbid\":\"null\",\"last_name\":null,\"sex\":\"f\",\"birth\":\"2000-01-02\","
				+ "\"native_language\":\"de\",\"chat_with\":\"native\",\"show_sex\":\"mf\",\"translate_active\":\"true\","
				+ "\"score\":\"12\",\"products\":[{\"product\":\"translate_7\",\"start\":\"2020-01-01 10:00:00\","
				+ "\"end\":\"2020-01-08 10:00:00\",\"trial\":\"1\"}],\"star_products\":[\"cake\"]}");
		assertEquals(7, p.userId().id());
		assertNull(p.fbid());
		assertEquals("Ann", p.firstName());
		assertNull(p.lastName());
		assertEquals(Sex.Female, p.sex());
		assertEquals("2000-01-02", p.birth().toString());
		assertEquals("de", p.nativeLanguage().code());
		assertEquals(ChatWith.Native, p.chatWith());
		assertTrue(p.showSex().male() && p.showSex().female());
		// translate_active "true" reads as false; the form that toEntity writes for true is 1.
		assertFalse(p.translateActive());
		assertEquals(12f, p.score(), 0);
		assertTrue(p.products().get(0).trial());
		assertEquals("2020-01-08 10:00:00", p.products().get(0).end().toString());
		assertEquals(Arrays.asList("cake"), p.starProducts());
	}

	@Test
	public void formHoldsOnlyFlaggedFieldsTheServerTakes() {
		Preferences p = new Preferences();
		p.sex(Sex.Male);
		p.firstName("Ann");
		p.translateActive(true);
		p.score(5f);
		p.showSex(new ShowSex());
		PreferencesFields fields = new PreferencesFields(Field.Sex, Field.LastName, Field.TranslateActive,
				Field.Score, Field.ShowSex, Field.MinAge);
		// sex and translate_active are flagged and set, and min_age is flagged and unset yet sent
		// as 18. last_name is flagged but unset and first_name is set but not flagged, so neither
		// appears; score and show_sex are flagged and set but still absent.
		assertEquals("[sex=m, min_age=18, translate_active=1]", p.toEntity(fields).toString());
	}

	@Test
	public void shownNameIsFullOnlyUnderThirteenCharacters() {
		Preferences p = new Preferences();
		p.firstName("Anna");
		p.lastName("Ivanova");
		// "Anna Ivanova" has 12 characters and is shown whole; "Alexander Smith" has 15, so only
		// the first name is shown.
		assertEquals("Anna Ivanova", p.shownName());
		p.firstName("Alexander");
		p.lastName("Smith");
		assertEquals("Alexander", p.shownName());
	}

	@Test
	public void copyKeepsOwnIdForAnUnsetOneAndOnlyFlaggedNames() {
		Preferences mine = new Preferences();
		mine.id(5);
		mine.firstName("Ann");
		Preferences other = new Preferences();
		other.firstName("Bob");
		other.score(3f);
		// Only Id is flagged: other's unset id leaves 5 and the unflagged first name is kept,
		// while score is copied anyway.
		mine.copyFrom(other, new PreferencesFields(Field.Id));
		assertEquals(5, mine.userId().id());
		assertEquals("Ann", mine.firstName());
		assertEquals(3f, mine.score(), 0);
	}

	@Test
	public void shownNameOfFirstNameAloneIsThatName() {
		Preferences p = new Preferences();
		p.firstName("Ann");
		assertEquals("Ann", p.shownName());
	}
}
