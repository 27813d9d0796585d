/*
 * Tests password recovery from the launcher. Forgot-password with a registered email shows a
 * dialog whose positive button swaps in the set-password form. A new matching password then
 * returns to the login form, where it signs in. Failures cover an empty email, an unknown email,
 * mismatched passwords, and a recovery consumed by a direct SetPassword request before the form is
 * sent.
 */
package com.lorvino.chatlearn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import com.android.slidingmenu.MainActivity;
import com.elky.chatplus.R;
import com.lorvino.chatlearn.api.v1.SetPassword;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FragmentSetPasswordTest {

	private ActivityStart activity;

	@Before
	public void setUp() {
		TestServer.start();
		// The forms are swapped inside this one start activity, so every helper looks its views up
		// here.
		activity = Robolectric.buildActivity(ActivityStart.class).setup().get();
	}

	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private void forgot(String email) {
		type(R.id.etEmail, email);
		activity.findViewById(R.id.btnForgotPassword).performClick();
	}

	/** Forgot with a registered email: the dialog, whose button opens the set-password form. */
	private void recover(String email) {
		forgot(email);
		// The dialog appears only after the server has checked the email.
		assertTrue(TestServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The form is shown asynchronously; waiting for its first password field keeps setPassword
		// from finding no view.
		assertTrue(TestServer.idleUntil(() -> activity.findViewById(R.id.etPassword1) != null));
	}

	private void setPassword(String password1, String password2) {
		type(R.id.etPassword1, password1);
		type(R.id.etPassword2, password2);
		activity.findViewById(R.id.btnSetupNewPassword).performClick();
	}

	private boolean toastShows(int id) {
		String text = activity.getString(id);
		return TestServer.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void newPasswordSignsIn() {
		String email = Users.newEmail();
		Users.register(email, "old");
		recover(email);
		setPassword("new", "new");
		// After saving, the login form returns; its email field reappearing marks that.
		assertTrue(TestServer.idleUntil(() -> activity.findViewById(R.id.etEmail) != null));
		type(R.id.etEmail, email);
		type(R.id.etPassword, "new");
		activity.findViewById(R.id.btnSignIn).performClick();
		assertEquals(MainActivity.class.getName(), TestServer.nextStarted(activity).getComponent().getClassName());
	}

	@Test
	public void recoveryFailures() {
		String email = Users.newEmail();
		Users.register(email, "old");
		forgot("");
		assertTrue(toastShows(R.string.toast_auth_enter_mail));
		// Prefixing a fresh registered email with nobody gives an address no one registered.
		forgot("nobody" + email);
		assertTrue(toastShows(R.string.email_not_registered));
		recover(email);
		setPassword("new", "other");
		assertTrue(toastShows(R.string.toast_passwords_dont_match));

		// The recovery is used up elsewhere before this form is sent.
		final boolean[] used = {false};
		// The request goes straight through SetPassword with the same email. Its success is
		// awaited, so the recovery is consumed before the form's own request.
		new SetPassword(email, "elsewhere").send(new SetPassword.Callback(null) {
			@Override
			public void success() {
				used[0] = true;
			}
		});
		assertTrue(TestServer.idleUntil(() -> used[0]));
		setPassword("new", "new");
		// The form's request now finds no recovery to confirm and must show this toast.
		assertTrue(toastShows(R.string.no_confirm_when_recover));
	}
}
