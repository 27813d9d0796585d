/*
 * Tests the messages worker for signed-in Ann. chat stores a message in both users' conversations
 * and blocks until both sends succeed. fetchedCount asks the worker to fetch and waits until it
 * holds exactly the given number of messages. The test checks that the first fetch marks Bob's
 * message delivered with no notification, and that Ann's own message notifies nobody. It also
 * checks that a later message from Bob notifies with its text, and that message ids rise in list
 * order.
 */
package com.lorvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.lorvino.chatlearn.TestServer;
import com.lorvino.chatlearn.Users;
import com.lorvino.chatlearn.api.v1.SendMessage;
import com.lorvino.chatlearn.api.v1.model.Conversation;
import com.lorvino.chatlearn.api.v1.model.Language;
import com.lorvino.chatlearn.api.v1.model.Message;
import com.lorvino.chatlearn.api.v1.model.UserId;
import com.talrodor.Chatandlearn.utility.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class WorkerMessagesTest {

	private UserId ann, bob;
	private WorkerMessages worker;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		ann = Users.create("Ann");
		bob = Users.create("Bob");
		Users.signIn(ann);
		worker = Utility.getInstance().getMessagesWorker();
	}

	/** A chat message from one user, in both users' conversations, as the chat sends it. */
	private static void chat(UserId from, UserId to, String text) {
		// Each success callback adds to the queue, and the two Users.take calls wait for both
		// sends.
		final BlockingQueue<Object> done = new LinkedBlockingQueue<Object>();
		for (Conversation c : new Conversation[] {new Conversation(from, to), new Conversation(to, from)})
			new SendMessage(from, to, c, text, Language.English, Language.English, Message.Translated, 0, null)
					.send(new SendMessage.Callback(null) {
						@Override
						public void success() {
							done.add(message);
						}
					});
		Users.take(done);
		Users.take(done);
	}

	private boolean fetchedCount(int count) {
		worker.fetchMessages();
		// Returns false if the server goes idle before the list holds exactly count messages.
		return TestServer.idleUntil(() -> worker.getMessages().size() == count);
	}

	@Test
	public void firstFetchDeliversSilentlyAndLaterOnlyPartnersMessagesNotify() {
		chat(bob, ann, "one");
		assertTrue(fetchedCount(1));
		assertEquals(Message.Delivered, worker.getMessages().get(0).status());
		assertEquals(0, shadowOf(notifications).size());

		chat(ann, bob, "two");
		assertTrue(fetchedCount(2));
		// Ann's own message is fetched but raises no notification.
		assertEquals(0, shadowOf(notifications).size());

		chat(bob, ann, "three");
		assertTrue(fetchedCount(3));
		assertTrue(TestServer.idleUntil(() -> shadowOf(notifications).size() == 1));
		Notification n = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("three", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue(worker.getMessages().get(1).id() < worker.getMessages().get(2).id());
	}
}
