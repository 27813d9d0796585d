/*
 * Checks that a conversation's text is the owner's id, a dash, then the partner's id, and that
 * Negated returns a swapped copy while negate swaps the same object.
 */
package com.lorvino.chatlearn.api.v1.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConversationTest {

	@Test
	public void textNamesOwnerThenPartner() {
		Conversation c = new Conversation("12-34");
		assertEquals(12, c.from().id());
		assertEquals(34, c.to().id());
		assertEquals("12-34", c.toString());
	}

	@Test
	public void negatedCopiesWhileNegateSwapsInPlace() {
		Conversation c = new Conversation(new UserId(1), new UserId(2));
		assertEquals("2-1", c.Negated().toString());
		assertEquals("1-2", c.toString());
		c.negate();
		assertEquals("2-1", c.toString());
	}
}
