package com.lorvino.chatlearn;

import com.lorvino.WorkerMessages;
import com.lorvino.chatlearn.api.v1.GenericCallback;
import com.lorvino.chatlearn.api.v1.GetPreferences;
import com.lorvino.chatlearn.api.v1.Purchase;
import com.lorvino.chatlearn.api.v1.RegisterEMail;
import com.lorvino.chatlearn.api.v1.SendMessage;
import com.lorvino.chatlearn.api.v1.SetPreferences;
import com.lorvino.chatlearn.api.v1.model.Conversation;
import com.lorvino.chatlearn.api.v1.model.Language;
import com.lorvino.chatlearn.api.v1.model.Preferences;
import com.lorvino.chatlearn.api.v1.model.PreferencesFields;
import com.lorvino.chatlearn.api.v1.model.Sex;
import com.lorvino.chatlearn.api.v1.model.UserId;
import com.talrodor.Chatandlearn.utility.Utility;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Users on the stand-in server, made through the app's own requests, and signing one in.
 *
 * Each test is a device of its own (Robolectric makes a new application for every test): its
 * first sign-in gives it a messages worker of its own, which polls only when the test calls
 * pollUntil or fetchMessages, and stops the worker of the test before.
 */
public class Users {

	private static Utility device;

	/** An email address no other test uses. */
	public static String newEmail() {
		return "u" + System.nanoTime() + "@test.org";
	}

	/** Registers a user through the app's RegisterEMail; its id. */
	public static UserId register(String email, String password) {
		TestServer.start();
		final BlockingQueue<Object> answer = new LinkedBlockingQueue<Object>();
		new RegisterEMail(email, password).send(new RegisterEMail.Callback(null) {
			@Override
			public void success() {
				answer.add(userId);
			}
		});
		return (UserId) take(answer);
	}

	/** A user of whom only the first name matters: "Ann T", male, 18. */
	public static UserId create(String firstName) {
		return create(firstName, "T", Sex.Male, 18);
	}

	/** Registers a user and saves these preferences for it on the server. */
	public static UserId create(String firstName, String lastName, Sex sex, int age) {
		return create(firstName, lastName, sex, age, null);
	}

	/** The same with a native language; without one it is the app's default. */
	public static UserId create(String firstName, String lastName, Sex sex, int age, Language nativeLanguage) {
		UserId id = register(newEmail(), "secret1");
		Preferences p = new Preferences();
		p.id(id.id());
		p.fbid(Long.toString(System.nanoTime() % 1000000000000L));
		p.firstName(firstName);
		p.lastName(lastName);
		p.sex(sex);
		p.birth(age);
		p.nativeLanguage(nativeLanguage);
		p.showSex("mf");
		p.searchLimit(1000);
		p.correct();
		// The application's preferences hold them too, as the app's screens fill them before sending
		Utility.getInstance().setPreferences(p, PreferencesFields.ALL);
		final BlockingQueue<Object> answer = new LinkedBlockingQueue<Object>();
		new SetPreferences(id, p, PreferencesFields.ALL).send(done(answer));
		take(answer);
		return id;
	}

	/** The user's preferences as the server holds them now. */
	public static Preferences load(UserId id) {
		final BlockingQueue<Object> answer = new LinkedBlockingQueue<Object>();
		new GetPreferences(id, PreferencesFields.ALL).send(new GetPreferences.Callback(null) {
			@Override
			public void success() {
				answer.add(preferences);
			}
		});
		return (Preferences) take(answer);
	}

	/**
	 * Signs the user in on this test's device: the server's preferences become the app's, as
	 * ActivityStart.startMain sets them, and the messages worker serves this user, as MainActivity
	 * sets it.
	 */
	public static void signIn(UserId id) {
		if (device != Utility.getInstance())
			newDevice();
		Preferences p = load(id);
		p.correct();
		Utility.getInstance().setPreferences(p, PreferencesFields.ALL);
		Utility.getInstance().getMessagesWorker().setUserId(id);
	}

	/** The next sign-in is on another device: a new messages worker, and the old one stops. */
	public static void newDevice() {
		device = Utility.getInstance();
		if (WorkerMessages.instance != null)
			WorkerMessages.instance.setUserId(null);
		WorkerMessages.instance = new WorkerMessages();
		Utility.getInstance().getNotificationManager().setApplicationContext(device);
	}

	/** Idles until the condition holds, the messages worker polling every half second meanwhile. */
	public static boolean pollUntil(final TestServer.Condition condition) {
		final long[] next = {0};
		return TestServer.idleUntil(() -> {
			if (System.currentTimeMillis() > next[0]) {
				Utility.getInstance().getMessagesWorker().fetchMessages();
				next[0] = System.currentTimeMillis() + 500;
			}
			return condition.holds();
		});
	}

	/** Buys stars as a paid store purchase is saved: a star_N product through Purchase. */
	public static void buyStars(UserId id, int stars) {
		try {
			com.lorvino.billingutils.Purchase paid = new com.lorvino.billingutils.Purchase("inapp",
					"{\"productId\":\"star_" + stars + "\",\"purchaseTime\":" + System.currentTimeMillis() + "}", "sig");
			BlockingQueue<Object> answer = new LinkedBlockingQueue<Object>();
			new Purchase(id, paid, false).send(done(answer));
			take(answer);
		} catch (org.json.JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/** A chat message from one user to another, the sender's copy, as the chat sends it. */
	public static void write(UserId from, UserId to, String text) {
		final BlockingQueue<Object> answer = new LinkedBlockingQueue<Object>();
		new SendMessage(from, to, new Conversation(from, to), text, Language.English, Language.English, 0, 0, null)
				.send(new SendMessage.Callback(null) {
					@Override
					public void success() {
						answer.add(message);
					}
				});
		take(answer);
	}

	private static GenericCallback done(final BlockingQueue<Object> answer) {
		return new Purchase.Callback(null) {
			@Override
			public void success() {
				answer.add(Boolean.TRUE);
			}
		};
	}

	/** The server's answer a callback put in the queue, waiting at most ten seconds for it. */
	public static Object take(BlockingQueue<Object> answer) {
		try {
			Object o = answer.poll(10, TimeUnit.SECONDS);
			if (o == null)
				throw new AssertionError("no answer from the server");
			return o;
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
