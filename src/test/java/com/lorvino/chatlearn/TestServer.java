package com.lorvino.chatlearn;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Shadows;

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

	/** Idles until the activity has started another one; that intent, or null. */
	public static Intent nextStarted(Activity activity) {
		final Intent[] next = {null};
		idleUntil(() -> (next[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}
}
