/*
 * Tests the sign-up screen reached from the login form's link. A new email with matching passwords
 * opens the registration step for a user the server stores with that email. Mismatched passwords,
 * an address without an at sign and an already used email each show a toast and open nothing.
 * setUp gives every test a fresh activity.
 */
package com.lorvino.chatlearn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.elky.chatplus.R;
import com.lorvino.chatlearn.api.v1.model.UserId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivitySelectTest {

	private ActivitySelect activity;

	/** Opens the sign-up screen from the login form's link. */
	@Before
	public void setUp() {
		TestServer.start();
		ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
		start.findViewById(R.id.tvDontHaveAccount).performClick();
		activity = Robolectric.buildActivity(ActivitySelect.class, shadowOf(start).getNextStartedActivity()).setup().get();
	}

	/**
	 * All three fields are set before the click, so each call fully replaces the previous
	 * attempt's input.
	 */
	private void signUp(String email, String password1, String password2) {
		((EditText) activity.findViewById(R.id.etEmail)).setText(email);
		((EditText) activity.findViewById(R.id.etPassword)).setText(password1);
		((EditText) activity.findViewById(R.id.etRepeatPassword)).setText(password2);
		activity.findViewById(R.id.btnYesIWantIt).performClick();
	}

	@Test
	public void newEmailOpensRegistrationStep() {
		String email = Users.newEmail();
		signUp(email, "pw", "pw");
		Intent next = TestServer.nextStarted(activity);
		assertEquals(ActivityRegister.class.getName(), next.getComponent().getClassName());
		// The id extra is loaded back from the server to prove the account was made with the typed
		// email.
		long id = next.getLongExtra("id", 0);
		assertEquals(email, Users.load(new UserId(id)).email());
	}

	@Test
	public void signUpFailures() {
		String failure = activity.getString(R.string.toast_registration_failure);
		signUp(Users.newEmail(), "pw", "other");
		// Checked with no idling: these two failures must show before any server answer, unlike
		// the occupied email below.
		assertEquals(failure, ShadowToast.getTextOfLatestToast());
		// Reset so the next assertion cannot pass on the previous toast, which has the same text.
		ShadowToast.reset();
		signUp("nobody.test.org", "pw", "pw");
		assertEquals(failure, ShadowToast.getTextOfLatestToast());

		String email = Users.newEmail();
		Users.register(email, "pw");
		String occupied = activity.getString(R.string.toast_registration_email_occupied);
		signUp(email, "pw", "pw");
		// An occupied email is known only once the server answers, so this toast is awaited.
		assertTrue(TestServer.idleUntil(() -> occupied.equals(ShadowToast.getTextOfLatestToast())));
		// None of the failed attempts may have started another activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
