/*
 * Drives the main screen under Robolectric with users made through Users. The tests cover the star
 * count read from the server, left-menu navigation that swaps the content fragment and title, the
 * offline case, the invite mail chooser, logout after confirmation, and the right-side chat list
 * with its search filter and load error. The last test checks that a destroyed screen no longer
 * reacts to the messages worker. Most tests open the screen through open or MainScreen; content
 * reads whatever fragment currently fills the content container.
 */
package com.android.slidingmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elky.chatplus.R;
import com.lorvino.chatlearn.ActivityStart;
import com.lorvino.chatlearn.TestServer;
import com.lorvino.chatlearn.Users;
import com.lorvino.chatlearn.api.v1.model.Sex;
import com.lorvino.chatlearn.api.v1.model.UserId;
import com.lorvino.chatlearn.preferences.Constants;
import com.lorvino.chatlearn.preferences.Keys;
import com.talrodor.Chatandlearn.utility.Utility;
import com.talrodor.androidpushnotifications.ChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Signs the user in before the activity is built, because setup runs the whole start of the
	 * activity's lifecycle.
	 */
	private MainActivity open(UserId user) {
		Users.signIn(user);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void showsTitleAndStarCountFromServer() {
		UserId me = Users.create("Ann", "Lee", Sex.Female, 30);
		Users.signIn(me);
		// bought after signing in: the count shown comes from the main screen's own request
		Users.buyStars(me, 50);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		final TextView stars = (TextView) activity.findViewById(R.id.tv_stars);
		assertTrue(TestServer.idleUntil(() -> "50".equals(stars.getText().toString())));
		// The title is set directly and needs no server answer, so it is checked right away.
		assertEquals("Language Chat", ((TextView) activity.findViewById(R.id.activity_main_content_title)).getText());
	}

	@Test
	public void leftMenuOpensProfileSettingsAndHome() {
		MainActivity activity = new MainScreen(Users.create("Ann", "Lee", Sex.Female, 30)).activity;
		TextView title = (TextView) activity.findViewById(R.id.activity_main_content_title);

		// Each menu item is clicked only after the left menu is opened; idling the main looper
		// then lets the fragment change finish before content is read.
		activity.findViewById(R.id.button_menu).performClick();
		activity.findViewById(R.id.profilelayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(content(activity) instanceof UserProfile);
		assertEquals("My profile", title.getText());

		activity.findViewById(R.id.button_menu).performClick();
		activity.findViewById(R.id.settinglayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(content(activity) instanceof SettingFragment);
		assertEquals("Settings", title.getText());

		activity.findViewById(R.id.button_menu).performClick();
		activity.findViewById(R.id.homelayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(content(activity) instanceof SearchResultsFragment);
		assertEquals("Language Chat", title.getText());
		// Choosing Home also closes the menu, unlike the offline case below.
		assertFalse(activity.menu.isMenuShowing());
	}

	@Test
	public void offlineLeftMenuStaysHomeAndSaysSo() {
		MainActivity activity = new MainScreen(Users.create("Ann", "Lee", Sex.Female, 30)).activity;
		// No active network makes a connectivity check such as ConnectionDetector's report false.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		activity.findViewById(R.id.button_menu).performClick();
		activity.findViewById(R.id.settinglayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(activity.getString(R.string.toast_no_internet), ShadowToast.getTextOfLatestToast());
		assertTrue(content(activity) instanceof SearchResultsFragment);
		// Offline, the content stays on the home fragment and the menu stays open, so the user can
		// try again.
		assertTrue(activity.menu.isMenuShowing());
	}

	@Test
	public void inviteSendsMailChooser() {
		MainActivity activity = open(Users.create("Ann", "Lee", Sex.Female, 30));

		activity.findViewById(R.id.button_menu).performClick();
		activity.findViewById(R.id.invitelayout).performClick();

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the mail intent as its EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// message/rfc822 is the MIME type of an e-mail, so the chooser lists mail apps.
		assertEquals("message/rfc822", mail.getType());
	}

	@Test
	public void logoutAsksThenReturnsToLoginWithStoredLoginCleared() {
		UserId me = Users.create("Ann", "Lee", Sex.Female, 30);
		// A stored email login and id, to check afterwards what logout clears and what it keeps.
		Keys keys = Utility.getInstance().getKeys();
		keys.loginEmail("ann@test.example", "secret1");
		keys.id(me.toString());
		MainActivity activity = open(me);

		activity.findViewById(R.id.button_menu).performClick();
		activity.findViewById(R.id.logoutlayout).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button cancels: the screen stays open and the stored id is unchanged.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
		assertEquals(me.toString(), keys.id());

		activity.findViewById(R.id.button_menu).performClick();
		activity.findViewById(R.id.logoutlayout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The login screen is read from the application's shadow, not the activity's, because that
		// is where the test expects this start to be recorded.
		Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ActivityStart.class.getName(), login.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		// After logout the login state is LoginLogout and the id becomes "0", but the email is
		// kept.
		assertEquals(Keys.LoginLogout, keys.loginState());
		assertEquals("0", keys.id());
		assertEquals("ann@test.example", keys.email());
	}

	@Test
	public void chatListShowsUsersWrittenToFilteredBySearch() {
		UserId me = Users.create("Ann", "Lee", Sex.Female, 30);
		UserId bob = Users.create("Bob", "Stone", Sex.Male, 31);
		UserId carl = Users.create("Carl", "Stone", Sex.Male, 32);
		// Dan gets no message, so he must not appear in the list: only Bob and Carl give rows.
		Users.create("Dan", "Stone", Sex.Male, 33);
		Users.write(me, bob, "Hi Bob");
		Users.write(me, carl, "Hi Carl");
		MainActivity activity = open(me);

		activity.findViewById(R.id.button_chat_list).performClick();
		final ListView list = (ListView) activity.findViewById(R.id.menu_right_ListView);
		// Uses pollUntil rather than idleUntil to wait for both rows of the list.
		assertTrue(Users.pollUntil(() -> list.getAdapter().getCount() == 2));

		((EditText) activity.findViewById(R.id.et_serch_right_side_menu)).setText("Bob");
		assertTrue(TestServer.idleUntil(() -> list.getAdapter().getCount() == 1));
		shadowOf(list).performItemClick(0);

		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// The chat is opened with Bob's id as decimal text in the FriendUserID extra.
		assertEquals(bob.toString(), chat.getStringExtra(Constants.FriendUserID));
	}

	@Test
	public void chatListThatFailsToLoadSaysSo() {
		MainActivity activity = new MainScreen(Users.create("Ann", "Lee", Sex.Female, 30)).activity;
		// the account is gone from the server before the chat list loads
		Utility.getInstance().getPreferences().id(999999999L);

		activity.findViewById(R.id.button_chat_list).performClick();

		assertTrue(Users.pollUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		// The error dialog's message is the text "Request timeout".
		assertEquals("Request timeout", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void closedScreenNoLongerLoadsTheChatList() {
		Users.signIn(Users.create("Ann", "Lee", Sex.Female, 30));
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		screen.get().findViewById(R.id.button_chat_list).performClick();
		// The screen goes through pause, stop and destroy after the chat list was opened once.
		screen.pause().stop().destroy();

		// the messages worker's next update
		Utility.getInstance().getMessagesWorker().callListeners();

		// No "findUsers" line logged under the MainActivity tag means the destroyed screen did not
		// start another chat-list load.
		assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().noneMatch(l -> l.msg.equals("findUsers")));
	}

	/**
	 * The fragment that currently fills the main content container, or null when there is none.
	 */
	private static Fragment content(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_content_fragment);
	}
}
