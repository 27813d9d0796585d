/*
 * Tests email and Facebook sign-in on the launcher screen. Facebook answers come from
 * LoginManager.setTestProfile, which tearDown clears so no profile carries into the next test.
 * Email sign-in rejects an empty email, an empty password and a wrong password before the right
 * one opens MainActivity. A new Facebook profile registers and is sent to the registration step,
 * then signs straight in the second time. Failures must hide the loader again.
 */
package com.lorvino.chatlearn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.android.slidingmenu.MainActivity;
import com.elky.chatplus.R;
import com.facebook.login.LoginManager;
import com.talrodor.Chatandlearn.utility.Utility;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FragmentAuthorizationTest {

	private ActivityStart activity;

	@Before
	public void setUp() {
		TestServer.start();
	}

	@After
	public void tearDown() {
		LoginManager.setTestProfile(null);
	}

	/**
	 * Every helper acts on this field, so start must run first; calling it again replaces the
	 * screen.
	 */
	private void start() {
		activity = Robolectric.buildActivity(ActivityStart.class).setup().get();
	}

	private void signIn(String email, String password) {
		((EditText) activity.findViewById(R.id.etEmail)).setText(email);
		((EditText) activity.findViewById(R.id.etPassword)).setText(password);
		activity.findViewById(R.id.btnSignIn).performClick();
	}

	private void facebook(JSONObject me) {
		// The profile is set before the click, so the login that the click starts receives it.
		LoginManager.setTestProfile(me);
		activity.findViewById(R.id.btnFacebook).performClick();
	}

	private boolean toastShows(String text) {
		// Idles for up to ten seconds, since some toasts only follow a server answer.
		return TestServer.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void emailSignIn() {
		String email = Users.newEmail();
		Users.register(email, "right");
		start();
		signIn("", "right");
		assertTrue(toastShows(activity.getString(R.string.toast_auth_enter_mail)));
		signIn(email, "");
		assertTrue(toastShows(activity.getString(R.string.toast_auth_enter_password)));
		signIn(email, "wrong");
		assertTrue(toastShows(activity.getString(R.string.wrong_email_password)));
		signIn(email, "right");
		assertEquals(MainActivity.class.getName(), TestServer.nextStarted(activity).getComponent().getClassName());
	}

	@Test
	public void facebookNewProfileRegistersThenSignsIn() throws JSONException {
		// nanoTime gives a Facebook id no other test uses, as Users.newEmail does for emails.
		JSONObject me = new JSONObject().put("id", Long.toString(System.nanoTime()))
				.put("email", Users.newEmail()).put("first_name", "Ann").put("gender", "female");
		start();
		facebook(me);
		Intent register = TestServer.nextStarted(activity);
		assertEquals(ActivityRegister.class.getName(), register.getComponent().getClassName());
		// The Facebook gender female must reach the registration step as f, along with the first
		// name.
		assertEquals("f", register.getStringExtra("gender"));
		assertEquals("Ann", register.getStringExtra("first"));
		long id = register.getLongExtra("id", 0);
		assertTrue(id > 0);

		// The same profile on a fresh start now finds the account, so MainActivity opens with the
		// id registered before.
		start();
		facebook(me);
		assertEquals(MainActivity.class.getName(), TestServer.nextStarted(activity).getComponent().getClassName());
		assertEquals(id, Utility.getInstance().getPreferences().userId().id());
	}

	@Test
	public void facebookFailuresHideLoader() throws JSONException {
		String email = Users.newEmail();
		Users.register(email, "pw");
		start();
		View loader = activity.findViewById(R.id.progress_overlay);
		// With no test profile set, the loader shows at once and must be hidden again afterwards.
		activity.findViewById(R.id.btnFacebook).performClick();
		assertEquals(View.VISIBLE, loader.getVisibility());
		assertTrue(TestServer.idleUntil(() -> loader.getVisibility() == View.GONE));

		// A new Facebook id whose email is already registered by email sign-up must be refused,
		// with the toast naming that email.
		facebook(new JSONObject().put("id", Long.toString(System.nanoTime())).put("email", email));
		assertTrue(toastShows(activity.getString(R.string.toast_registration_email_occupied) + " " + email));
		assertEquals(View.GONE, loader.getVisibility());
	}
}
