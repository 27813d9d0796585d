/*
 * Checks BirthDate's age and text forms: age counts whole years, the yyyy-MM-dd text round-trips,
 * byFacebookString converts month/day/year text, and other forms give null.
 */
package com.lorvino.chatlearn.api.v1.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.joda.time.LocalDate;
import org.junit.Test;

public class BirthDateTest {

	@Test
	public void ageCountsWholeYearsOnly() {
		LocalDate today = LocalDate.now();
		assertEquals(30, new BirthDate(today.minusYears(30).toDate()).age());
		// Born one day later than thirty years ago, the birthday is tomorrow, so the age is still
		// 29.
		assertEquals(29, new BirthDate(today.minusYears(30).plusDays(1).toDate()).age());
		assertEquals(25, new BirthDate(25).age());
	}

	@Test
	public void serverTextRoundTripsAndOtherFormsGiveNull() {
		assertEquals("1990-03-04", BirthDate.byString("1990-03-04").toString());
		assertEquals("1990-03-04", BirthDate.byFacebookString("03/04/1990").toString());
		assertNull(BirthDate.byString("03/04/1990"));
	}
}
