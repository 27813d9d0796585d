package com.talrodor.androidpushnotifications;

import static org.junit.Assert.assertNotNull;

import com.lorvino.WorkerMessages;
import com.lorvino.chatlearn.TestServer;
import com.lorvino.chatlearn.api.v1.GetPreferences;
import com.lorvino.chatlearn.api.v1.RegisterEMail;
import com.lorvino.chatlearn.api.v1.SetPreferences;
import com.lorvino.chatlearn.api.v1.model.Preferences;
import com.lorvino.chatlearn.api.v1.model.PreferencesFields;
import com.lorvino.chatlearn.api.v1.model.UserId;
import com.lorvino.chatlearn.preferences.Constants;
import com.talrodor.Chatandlearn.utility.Utility;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Users made through the app's own requests, and signing one in as the start screen does. */
public class ChatUsers {

	/** Registers a user with that first name and filled-in settings; returns its id. */
	public static UserId register(String firstName) {
		TestServer.start();
		final BlockingQueue<Object> done = new LinkedBlockingQueue<Object>();
		new RegisterEMail(firstName + System.nanoTime() + "@test.org", "secret").send(new RegisterEMail.Callback(null) {
			@Override
			public void success() {
				done.add(userId);
			}

			@Override
			public void fail() {
				done.add("failed");
			}
		});
		UserId id = (UserId) take(done);
		// SetPreferences sends the app's own preferences.
		Preferences p = Utility.getInstance().getPreferences();
		p.firstName(firstName);
		p.lastName("T");
		p.avatarLink(Constants.IMAGE_URL + "none.jpg");
		p.correct();
		new SetPreferences(id, p, PreferencesFields.ALL).send(new SetPreferences.Callback(null) {
			@Override
			public void success() {
				done.add(true);
			}

			@Override
			public void fail() {
				done.add(false);
			}
		});
		if (!Boolean.TRUE.equals(take(done)))
			throw new AssertionError("set-preferences failed");
		return id;
	}

	/** The user's preferences as the server holds them. */
	public static Preferences load(UserId id) {
		final BlockingQueue<Object> done = new LinkedBlockingQueue<Object>();
		new GetPreferences(id, PreferencesFields.ALL).send(new GetPreferences.Callback(null) {
			@Override
			public void success() {
				done.add(preferences);
			}

			@Override
			public void fail() {
				done.add("failed");
			}
		});
		return (Preferences) take(done);
	}

	/**
	 * Signs the user in on a device of its own: the server's preferences become the app's, as
	 * ActivityStart.startMain sets them, and a fresh messages worker (not polling; tests call
	 * fetchMessages) serves this user, as MainActivity sets it.
	 */
	public static void signIn(UserId id) {
		Preferences p = load(id);
		p.correct();
		Utility.getInstance().setPreferences(p, PreferencesFields.ALL);
		WorkerMessages.instance = new WorkerMessages();
		Utility.getInstance().getMessagesWorker().setUserId(id);
	}

	public static Object take(BlockingQueue<Object> queue) {
		try {
			Object o = queue.poll(10, TimeUnit.SECONDS);
			assertNotNull("no answer from the server", o);
			return o;
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
