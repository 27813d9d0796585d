/*
 * Tests the launcher screen. The globe and the login form are shown. A stored login skips the form
 * and opens MainActivity with the user's profile loaded. A stored login with an unknown id shows a
 * failure and stays. Recreating keeps one globe and the typed email. The stored login comes either
 * from a sign-in earlier in the same test or from Keys written directly.
 */
package com.lorvino.chatlearn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.android.slidingmenu.MainActivity;
import com.elky.chatplus.R;
import com.lorvino.chatlearn.preferences.Keys;
import com.talrodor.Chatandlearn.utility.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityStartTest {

	@Before
	public void setUp() {
		TestServer.start();
	}

	@Test
	public void launcherShowsLoginForm() {
		// Other tests reach the application through Utility.getInstance, so it must be the app's
		// Utility class.
		assertTrue(RuntimeEnvironment.getApplication() instanceof Utility);
		ActivityStart activity = Robolectric.buildActivity(ActivityStart.class).setup().get();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.flGlobe).getVisibility());
		assertTrue(activity.findViewById(R.id.ivGlobe).isShown());
		EditText email = (EditText) activity.findViewById(R.id.etEmail);
		EditText password = (EditText) activity.findViewById(R.id.etPassword);
		Button signIn = (Button) activity.findViewById(R.id.btnSignIn);
		assertTrue(email.isShown() && password.isShown() && signIn.isShown());
	}

	@Test
	public void storedLoginLoadsProfileAndOpensMainScreen() {
		String email = Users.newEmail();
		long id = Users.register(email, "pw").id();
		ActivityStart first = Robolectric.buildActivity(ActivityStart.class).setup().get();
		((EditText) first.findViewById(R.id.etEmail)).setText(email);
		((EditText) first.findViewById(R.id.etPassword)).setText("pw");
		first.findViewById(R.id.btnSignIn).performClick();
		// This first sign-in stores the login that the second launch below uses.
		assertEquals(MainActivity.class.getName(), TestServer.nextStarted(first).getComponent().getClassName());

		// A second launch in the same test finds the stored login and must go on to MainActivity
		// by itself, finishing the start screen.
		ActivityStart again = Robolectric.buildActivity(ActivityStart.class).setup().get();
		assertEquals(MainActivity.class.getName(), TestServer.nextStarted(again).getComponent().getClassName());
		assertTrue(again.isFinishing());
		assertEquals(Keys.LoginCurrent, new Keys(again).loginState());
		assertEquals(id, Utility.getInstance().getPreferences().userId().id());
		assertEquals(email, Utility.getInstance().getPreferences().email());
	}

	@Test
	public void storedLoginOfUnknownUserShowsFailure() {
		Keys keys = new Keys(RuntimeEnvironment.getApplication());
		// Keys written directly stand for an earlier login whose id the server does not know.
		keys.loginEmail(Users.newEmail(), "pw");
		keys.id("999999999");
		ActivityStart activity = Robolectric.buildActivity(ActivityStart.class).setup().get();
		String failure = activity.getString(R.string.toast_profile_load_failure);
		assertTrue(TestServer.idleUntil(() -> failure.equals(ShadowToast.getTextOfLatestToast())));
		// After the failure the progress overlay must be hidden again, leaving the form usable.
		assertEquals(View.GONE, activity.findViewById(R.id.progress_overlay).getVisibility());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void recreatedStartKeepsOneGlobeAndTheTypedEmail() {
		ActivityController<ActivityStart> controller = Robolectric.buildActivity(ActivityStart.class).setup();
		((EditText) controller.get().findViewById(R.id.etEmail)).setText("ann@test.org");
		ActivityStart activity = controller.recreate().get();
		// One child means recreating did not add a second globe on top of the first.
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.flGlobe)).getChildCount());
		assertEquals("ann@test.org", ((EditText) activity.findViewById(R.id.etEmail)).getText().toString());
	}
}
