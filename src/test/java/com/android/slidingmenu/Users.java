package com.android.slidingmenu;

import com.lorvino.WorkerMessages;
import com.lorvino.chatlearn.TestServer;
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

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Users on the stand-in server, made through the app's own requests, and signing one in. */
public class Users {

	/** Registers a user and saves these preferences for it on the server. */
	public static UserId create(String firstName, String lastName, Sex sex, int age) {
		return create(firstName, lastName, sex, age, null);
	}

	/** The same with a native language; without one it is the app's default. */
	public static UserId create(String firstName, String lastName, Sex sex, int age, Language nativeLanguage) {
		TestServer.start();
		final BlockingQueue<Object> answer = new ArrayBlockingQueue<Object>(1);
		new RegisterEMail("u" + System.nanoTime() + "@test.example", "secret1").send(new RegisterEMail.Callback(null) {
			@Override
			public void success() {
				answer.add(userId);
			}
		});
		UserId id = (UserId) take(answer);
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
		// SetPreferences sends the application's preferences, as the app's screens fill them
		Utility.getInstance().setPreferences(p, PreferencesFields.ALL);
		new SetPreferences(id, p, PreferencesFields.ALL).send(done(answer));
		take(answer);
		return id;
	}

	/** Signs the user in as ActivityStart does before it opens the main screen. */
	public static void signIn(UserId id) {
		Preferences p = load(id);
		p.correct();
		Utility.getInstance().setPreferences(p, PreferencesFields.ALL);
	}

	/** The user's preferences as the server holds them now. */
	public static Preferences load(UserId id) {
		final BlockingQueue<Object> answer = new ArrayBlockingQueue<Object>(1);
		new GetPreferences(id, PreferencesFields.ALL).send(new GetPreferences.Callback(null) {
			@Override
			public void success() {
				answer.add(preferences);
			}
		});
		return (Preferences) take(answer);
	}

	/** Buys stars as a paid store purchase is saved: a star_N product through Purchase. */
	public static void buyStars(UserId id, int stars) {
		try {
			com.lorvino.billingutils.Purchase paid = new com.lorvino.billingutils.Purchase("inapp",
					"{\"productId\":\"star_" + stars + "\",\"purchaseTime\":" + System.currentTimeMillis() + "}", "sig");
			BlockingQueue<Object> answer = new ArrayBlockingQueue<Object>(1);
			new Purchase(id, paid, false).send(done(answer));
			take(answer);
		} catch (org.json.JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/** A chat message from one user to another, the sender's copy, as the chat sends it. */
	public static void write(UserId from, UserId to, String text) {
		final BlockingQueue<Object> answer = new ArrayBlockingQueue<Object>(1);
		new SendMessage(from, to, new Conversation(from, to), text, Language.English, Language.English, 0, 0, null)
				.send(new SendMessage.Callback(null) {
					@Override
					public void success() {
						answer.add(message);
					}
				});
		take(answer);
	}

	/** Ends this test's message polling: the worker forgets its user and the next test starts a new one. */
	public static void stopPolling() {
		if (WorkerMessages.instance != null)
			WorkerMessages.instance.setUserId(null);
		WorkerMessages.instance = null;
	}

	private static GenericCallback done(final BlockingQueue<Object> answer) {
		return new Purchase.Callback(null) {
			@Override
			public void success() {
				answer.add(Boolean.TRUE);
			}
		};
	}

	private static Object take(BlockingQueue<Object> answer) {
		try {
			Object o = answer.poll(10, TimeUnit.SECONDS);
			if (o == null)
				throw new AssertionError("no answer from the server");
			return o;
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
