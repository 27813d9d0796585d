/*
 * Sends real messages through the test server and checks how a Message moves through its statuses,
 * from Created to Translated and from Translated to Delivered to Read. The helper send returns the
 * Message handed to the SendMessage callback. onServer fetches the same message afresh, so each
 * assertion sees the server's copy rather than the local object. Status changes reach the server
 * asynchronously, so the checks wait through TestServer.idleUntil.
 */
package com.lorvino.chatlearn.api.v1.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorvino.chatlearn.TestServer;
import com.lorvino.chatlearn.Users;
import com.lorvino.chatlearn.api.v1.GetMessages;
import com.lorvino.chatlearn.api.v1.SendMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

	private static Message send(UserId from, UserId to, String text, int status) {
		final BlockingQueue<Object> done = new LinkedBlockingQueue<Object>();
		// From English into German, with the given status; the test server's translation prefixes
		// the target code, as in "[de] Good day".
		new SendMessage(from, to, new Conversation(from, to), text, Language.English, LanguageEnum.German.enframe(), status, 0, null)
				.send(new SendMessage.Callback(null) {
					@Override
					public void success() {
						done.add(message);
					}
				});
		return (Message) Users.take(done);
	}

	/** The message as the server holds it now. */
	private static Message onServer(Message message) {
		final BlockingQueue<Object> done = new LinkedBlockingQueue<Object>();
		// Passing id − 1 as the starting point makes this message the first one returned, which
		// get(0) relies on.
		new GetMessages(message.fromUserId(), message.toUserId(), message.id() - 1).send(new GetMessages.Callback(null) {
			@Override
			public void success() {
				done.add(messages);
			}
		});
		return ((List<Message>) Users.take(done)).get(0);
	}

	@Test
	public void createdMessageIsTranslatedAndSavedOnServer() throws UnsupportedEncodingException {
		Message message = send(Users.create("Ann"), Users.create("Bob"), "Good day", Message.Created);
		message.translate();
		assertTrue(TestServer.idleUntil(() -> onServer(message).status() == Message.Translated));
		assertEquals("[de] Good day", onServer(message).translateText());
	}

	@Test
	public void chatMessageIsDeliveredThenReadOnServer() {
		Message message = send(Users.create("Ann"), Users.create("Bob"), "Hi", Message.Translated);
		message.setDelivered();
		assertTrue(TestServer.idleUntil(() -> onServer(message).status() == Message.Delivered));
		message.markAsRead();
		assertTrue(TestServer.idleUntil(() -> onServer(message).status() == Message.Read));
	}

	@Test
	public void eachStepAppliesOnlyToItsOwnStatus() {
		Message message = send(Users.create("Ann"), Users.create("Bob"), "Hi", Message.Created);
		// Neither step matches a Created message, so both leave it unchanged locally and on the
		// server.
		message.markAsRead();
		message.setDelivered();
		assertEquals(Message.Created, message.status());
		assertEquals(Message.Created, onServer(message).status());
	}

	@Test
	public void languageGivenAsNullTextReadsAsNoneAndMessageStillTranslates() throws JSONException, UnsupportedEncodingException {
		Message sent = send(Users.create("Ann"), Users.create("Bob"), "Good day", Message.Created);
		// Every value is given as a string, and from_lang holds the text "null", not a JSON null.
		Message message = new Message(new JSONObject(String.format("{\"id\":\"%d\",\"from_user_id\":\"%s\",\"to_user_id\":\"%s\","
				+ "\"conversation\":\"%s\",\"from_lang\":\"null\",\"to_lang\":\"de\",\"text\":\"Good day\",\"is_wink\":\"0\","
				+ "\"status\":\"1\"}", sent.id(), sent.fromUserId(), sent.toUserId(), sent.conversation())));
		assertNull(message.fromLanguage());
		// With no source language, translate still completes.
		message.translate();
		assertTrue(TestServer.idleUntil(() -> onServer(message).status() == Message.Translated));
	}
}
