/*
 * Checks PreferencesFields' text. Set fields are listed comma-separated in declaration order,
 * whatever order they were given in, and no fields give "". andAll gives "all", and removing one
 * field from all turns it into the explicit list without that field.
 */
package com.lorvino.chatlearn.api.v1.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvino.chatlearn.api.v1.model.PreferencesFields.Field;

import org.junit.Test;

public class PreferencesFieldsTest {

	@Test
	public void textListsSetFieldsInDeclarationOrder() {
		// Given as StarProducts, Id, Sex, but listed as id,sex,star_products.
		PreferencesFields fields = new PreferencesFields(Field.StarProducts, Field.Id, Field.Sex);
		assertEquals("id,sex,star_products", fields.toString());
		assertEquals("", new PreferencesFields().toString());
	}

	@Test
	public void allReadsAllUntilAFieldIsTakenOut() {
		PreferencesFields fields = new PreferencesFields().andAll();
		assertEquals("all", fields.toString());
		fields.without(Field.Login);
		assertFalse(fields.isSet(Field.Login));
		assertTrue(fields.isSet(Field.Id) && fields.isSet(Field.StarProducts));
		assertFalse(fields.toString().contains("login"));
		assertTrue(fields.toString().startsWith("id,fbid,sex,"));
	}
}
