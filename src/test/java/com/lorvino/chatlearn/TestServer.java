package com.lorvino.chatlearn;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Shadows;

import com.lorvino.chatlearn.api.v1.GetPreferences;
import com.lorvino.chatlearn.api.v1.RegisterEMail;
import com.lorvino.chatlearn.api.v1.model.Preferences;
import com.lorvino.chatlearn.api.v1.model.PreferencesFields;
import com.lorvino.chatlearn.api.v1.model.UserId;

import java.io.IOException;

import server.ChatServer;

/**
 * Starts the stand-in server once per test run and points the app's service address at it,
 * before Constants is loaded.
 */
public class TestServer {

	public static synchronized void start() {
		if (System.getProperty("chatplus.service") != null)
			return;
		try {
			System.setProperty("chatplus.service", ChatServer.start(0).baseUrl());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public interface Condition {
		boolean holds();
	}

	/** Idles the main looper until the condition holds or ten seconds have passed. */
	public static boolean idleUntil(Condition condition) {
		long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** An email address no other test uses. */
	public static String newEmail() {
		return "u" + System.nanoTime() + "@test.org";
	}

	/** Registers a user through the app's RegisterEMail; its id. */
	public static long register(String email, String password) {
		final long[] id = {0};
		new RegisterEMail(email, password).send(new RegisterEMail.Callback(null) {
			@Override
			public void success() {
				id[0] = userId.id();
			}
		});
		idleUntil(() -> id[0] != 0);
		return id[0];
	}

	/** The user's preferences as the server keeps them, read through GetPreferences. */
	public static Preferences preferences(long id) {
		final Preferences[] got = {null};
		new GetPreferences(new UserId(id), PreferencesFields.ALL).send(new GetPreferences.Callback(null) {
			@Override
			public void success() {
				got[0] = preferences;
			}
		});
		idleUntil(() -> got[0] != null);
		return got[0];
	}

	/** Idles until the activity has started another one; that intent, or null. */
	public static Intent nextStarted(Activity activity) {
		final Intent[] next = {null};
		idleUntil(() -> (next[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}
}
