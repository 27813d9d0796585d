/*
 * Drives the main screen's deck of matches under Robolectric. Each test creates users, opens the
 * deck through MainScreen, then acts on cards or buttons. It then waits with TestServer.idleUntil
 * or Users.pollUntil for the asynchronous answer before asserting. Results are read back from
 * started intents, views, log tags, alert dialogs, toasts and notifications. The helpers at the
 * end hold the shared checks. assertChatOpenedWith takes the next started activity off the
 * shadow's queue, so each expected start needs its own call.
 */
package com.android.slidingmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elky.chatplus.R;
import com.lorvino.WorkerMessages;
import com.lorvino.chatlearn.TestServer;
import com.lorvino.chatlearn.Users;
import com.lorvino.chatlearn.api.v1.model.Message;
import com.lorvino.chatlearn.api.v1.model.Sex;
import com.lorvino.chatlearn.api.v1.model.UserId;
import com.lorvino.chatlearn.preferences.Constants;
import com.talrodor.Chatandlearn.utility.Utility;
import com.talrodor.androidpushnotifications.ChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SearchResultsFragmentTest {

	@Test
	public void cardShowsNameAndAgeAndRightSwipeOpensChat() {
		UserId me = Users.create("Ann", "Lee", Sex.Female, 30);
		UserId bob = Users.create("Bob", "Stone", Sex.Male, 31);
		MainScreen deck = new MainScreen(me);

		// showCardOf has disliked every earlier card, so bob is current. The last child of the
		// container is read as the top card, and its second child holds "first last, age".
		deck.showCardOf(bob);
		ViewGroup top = (ViewGroup) deck.cards.getChildAt(deck.cards.getChildCount() - 1);
		assertEquals("Bob Stone, 31", ((TextView) top.getChildAt(1)).getText().toString());
		// Dragging from the middle to the right edge is a right swipe, which must start the chat
		// with bob.
		MainScreen.drag(deck.cards, 0.5f, 1f);

		assertChatOpenedWith(deck.activity, bob);
	}

	@Test
	public void dislikeShowsNextCardAndAfterLastSearchesAgain() {
		UserId me = Users.create("Ann", "Lee", Sex.Female, 30);
		UserId bob = Users.create("Bob", "Stone", Sex.Male, 31);
		// carl is made right after bob, and the test expects his card directly after bob's.
		UserId carl = Users.create("Carl", "Stone", Sex.Male, 32);
		final MainScreen deck = new MainScreen(me);
		deck.showCardOf(bob);

		deck.activity.findViewById(R.id.dislikeButton).performClick();
		assertEquals(carl, deck.cards.getCurrentCard().getId());
		// This dislike empties the deck, so a new search starts and the message view shows the
		// finding-people text until its results arrive, after which the view is gone.
		deck.activity.findViewById(R.id.dislikeButton).performClick();

		TextView message = (TextView) deck.activity.findViewById(R.id.messagetextview);
		assertEquals(deck.activity.getString(R.string.findingpeopleneartou), message.getText().toString());
		assertTrue(TestServer.idleUntil(() -> deck.cards.getCurrentCard() != null));
		assertEquals(View.GONE, message.getVisibility());
	}

	@Test
	public void infoOpensMatchedProfileWhoseButtonOpensChat() {
		UserId me = Users.create("Ann", "Lee", Sex.Female, 30);
		UserId bob = Users.create("Bob", "Stone", Sex.Male, 31);
		MainScreen deck = new MainScreen(me);
		deck.showCardOf(bob);

		deck.activity.findViewById(R.id.matchedUserInfoButton).performClick();
		// The info button starts MatchedUserProfile. Its intent is replayed into a built activity
		// whose name is filled in asynchronously, hence the wait on the server.
		Intent info = shadowOf(deck.activity).getNextStartedActivity();
		MatchedUserProfile profile = Robolectric.buildActivity(MatchedUserProfile.class, info).setup().get();
		final TextView name = (TextView) profile.findViewById(R.id.tvMatchedName);
		assertTrue(TestServer.idleUntil(() -> "Bob Stone".equals(name.getText().toString())));
		assertEquals("31", ((TextView) profile.findViewById(R.id.tvMatchedAge)).getText().toString());

		profile.findViewById(R.id.btnMatchedChat).performClick();
		assertChatOpenedWith(profile, bob);
	}

	@Test
	public void winkSucceedsAndPartnersNextPollNotifiesIt() {
		final UserId me = Users.create("Winnie", "Lee", Sex.Female, 30);
		UserId bob = Users.create("Bob", "Stone", Sex.Male, 31);
		MainScreen deck = new MainScreen(me);
		deck.showCardOf(bob);

		// Liking opens the chat at once; the wink itself is only confirmed later by the
		// "wink.success" log.
		deck.activity.findViewById(R.id.likeButton).performClick();
		assertChatOpenedWith(deck.activity, bob);
		assertTrue(TestServer.idleUntil(() -> !ShadowLog.getLogsForTag("wink.success").isEmpty()));
		// my own poll fetches my copy of the wink from the server
		assertTrue(Users.pollUntil(() -> hasWinkFrom(me)));

		// the partner signs in on this device; the next poll brings the wink
		Users.signIn(bob);
		// Opening the main screen as bob lets his poll run, so the wink from Winnie can arrive.
		Robolectric.buildActivity(MainActivity.class).setup();
		// The notification text is built from the sender's first and last name.
		assertTrue(Users.pollUntil(() -> notified("Winnie Lee winked at you!")));
	}

	@Test
	public void searchThatFailsSaysSo() {
		UserId me = Users.create("Ann", "Lee", Sex.Female, 30);
		UserId bob = Users.create("Bob", "Stone", Sex.Male, 31);
		MainScreen deck = new MainScreen(me);
		deck.showCardOf(bob);
		// the account is gone from the server before the next search
		Utility.getInstance().getPreferences().id(999999999L);

		// This dislike leads to the next search, which fails; the failure is shown as an alert
		// whose message is "Request timeout".
		deck.activity.findViewById(R.id.dislikeButton).performClick();

		assertTrue(TestServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		assertEquals("Request timeout", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void leavingWhileTheNextSearchRunsKeepsTheAppUp() throws InterruptedException {
		UserId me = Users.create("Ann", "Lee", Sex.Female, 30);
		UserId bob = Users.create("Bob", "Stone", Sex.Male, 31);
		MainScreen deck = new MainScreen(me);
		deck.showCardOf(bob);

		// The loop waits at most 500 times 10 ms, five seconds, for a second "FindUsers.send" log,
		// the first one coming from opening the screen; if the count never reaches two, the test
		// goes on anyway.
		deck.activity.findViewById(R.id.dislikeButton).performClick();
		// the user leaves once the next search has been sent, before its answer is handled
		for (int i = 0; i < 500 && ShadowLog.getLogsForTag("FindUsers.send").size() < 2; i++)
			Thread.sleep(10);
		deck.activity.findViewById(R.id.button_menu).performClick();
		deck.activity.findViewById(R.id.profilelayout).performClick();
		// Running the pending transaction replaces the deck with the profile now, so the search
		// answer is handled after the fragment is gone.
		deck.activity.getSupportFragmentManager().executePendingTransactions();

		// both searches end, the second after its answer reached the profile screen
		assertTrue(TestServer.idleUntil(() -> ShadowLog.getLogsForTag("SearchResultsFragment").stream()
				.filter(l -> l.msg.startsWith("BackgroundTaskForFindLikeMatched onPostExecute")).count() == 2));
		// The profile is still shown, so handling the late answer neither crashed nor switched
		// back to the deck.
		assertTrue(deck.activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_content_fragment) instanceof UserProfile);
	}

	@Test
	public void screenOpenedOfflineIgnoresMessagesUpdates() {
		Users.signIn(Users.create("Ann", "Lee", Sex.Female, 30));
		// A null active network makes the device look offline, which the screen reports with the
		// no-internet toast.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_no_internet), ShadowToast.getTextOfLatestToast());

		// the messages worker's next update
		Utility.getInstance().getMessagesWorker().callListeners();

		// No "findUsers" log means the listener call did not start a search.
		assertTrue(ShadowLog.getLogsForTag("SearchResultsFragment").stream().noneMatch(l -> l.msg.equals("findUsers")));
	}

	private static void assertChatOpenedWith(Activity from, UserId user) {
		// getNextStartedActivity removes the intent it returns and gives null when nothing was
		// started.
		Intent chat = shadowOf(from).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// The chat expects the partner's id as the string form of UserId.
		assertEquals(user.toString(), chat.getStringExtra(Constants.FriendUserID));
	}

	/**
	 * Returns true at the first wink whose sender equals the given user, false if there is none.
	 */
	private static boolean hasWinkFrom(UserId user) {
		// a copy, since the worker's thread adds to its list
		for (Message m : new ArrayList<Message>(WorkerMessages.getInstance().getMessages()))
			if (m.isWink() && m.fromUserId().equals(user))
				return true;
		return false;
	}

	/**
	 * String.valueOf turns a notification without text into "null", so such a notification simply
	 * does not match.
	 */
	private static boolean notified(String text) {
		for (Notification n : shadowOf(Utility.getInstance().getNotificationManager().getNotificationManager())
				.getAllNotifications())
			if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
				return true;
		return false;
	}
}
