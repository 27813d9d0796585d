/*
 * Checks that the privacy policy link on the login screen, the sign-up screen and the set-password
 * form each opens a VIEW intent for the policy URL resource. It also checks that ActivityPrivacy
 * shows that same URL as its text. One test walks these screens in order and reuses the url read
 * from the first.
 */
package com.lorvino.chatlearn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elky.chatplus.R;
import com.lorvino.ActivityPrivacy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityPrivacyTest {

	/**
	 * Set from the string resource once the first activity exists; assertLinkOpensPolicy compares
	 * against it, so it must be set before the first call.
	 */
	private String url;

	@Before
	public void setUp() {
		TestServer.start();
	}

	private void assertLinkOpensPolicy(Activity activity) {
		activity.findViewById(R.id.tvPrivacyPolicy).performClick();
		// getNextStartedActivity takes the intent off the shadow's queue, so each click is checked
		// against its own intent.
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(url, view.getDataString());
	}

	@Test
	public void policyLinksAndScreen() {
		ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
		url = start.getString(R.string.settings_pplolicy_url);
		assertLinkOpensPolicy(start);

		start.findViewById(R.id.tvDontHaveAccount).performClick();
		Intent select = shadowOf(start).getNextStartedActivity();
		assertLinkOpensPolicy(Robolectric.buildActivity(ActivitySelect.class, select).setup().get());

		String email = Users.newEmail();
		// Only a registered email leads the forgot-password request on to the recovery dialog.
		Users.register(email, "pw");
		((EditText) start.findViewById(R.id.etEmail)).setText(email);
		start.findViewById(R.id.btnForgotPassword).performClick();
		assertTrue(TestServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The set-password form replaces the login form asynchronously; its first password field
		// appearing marks that it is shown.
		assertTrue(TestServer.idleUntil(() -> start.findViewById(R.id.etPassword1) != null));
		assertLinkOpensPolicy(start);

		ActivityPrivacy privacy = Robolectric.buildActivity(ActivityPrivacy.class).setup().get();
		ViewGroup content = (ViewGroup) privacy.findViewById(android.R.id.content);
		// The view is found by position: the first child of the content frame's first child must
		// be the TextView holding the URL.
		TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertEquals(url, text.getText().toString());
	}
}
