/*
 * Tests the settings screen reached from the main screen's menu. openSettings opens the deck
 * through MainScreen, clicks the menu and the settings entry, and idles the main looper so the
 * settings views exist. text and number read views of the activity field, so they only work after
 * openSettings has set it. One test toggles the advanced part. One changes every setting and
 * checks the preferences saved on the server and the cards of the next search. One leaves before
 * the save answers.
 */
package com.android.slidingmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.andtinder.model.CardModel;
import com.andtinder.view.CardContainer;
import com.andtinder.view.CardStackAdapter;
import com.elky.chatplus.R;
import com.lorvino.chatlearn.TestServer;
import com.lorvino.chatlearn.Users;
import com.lorvino.chatlearn.api.v1.model.ChatWith;
import com.lorvino.chatlearn.api.v1.model.Language;
import com.lorvino.chatlearn.api.v1.model.Preferences;
import com.lorvino.chatlearn.api.v1.model.Sex;
import com.lorvino.chatlearn.api.v1.model.UserId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

	/**
	 * Languages are looked up by code and selected in the spinners by their position().
	 */
	private static final Language GERMAN = Language.byCode("de");
	private static final Language FRENCH = Language.byCode("fr");

	private MainActivity activity;

	private void openSettings(UserId me) {
		activity = new MainScreen(me).activity;
		activity.findViewById(R.id.button_menu).performClick();
		activity.findViewById(R.id.settinglayout).performClick();
		// Idling runs the posted fragment change; without it findViewById would not see the
		// settings views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private TextView text(int id) {
		return (TextView) activity.findViewById(id);
	}

	private int number(int id) {
		return Integer.parseInt(text(id).getText().toString());
	}

	@Test
	public void advancedPartToggles() {
		openSettings(Users.create("Ann", "Lee", Sex.Female, 30));
		View showMe = activity.findViewById(R.id.showmemainlayout);
		assertEquals(View.GONE, showMe.getVisibility());

		text(R.id.advanced_search).performClick();
		assertEquals(View.VISIBLE, showMe.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.showageseekbartlayout).getVisibility());
		assertEquals("Basic settings", text(R.id.advanced_search).getText().toString());

		text(R.id.advanced_search).performClick();
		assertEquals(View.GONE, showMe.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.limittosearchseekbarlayout).getVisibility());
		assertEquals("Advanced search", text(R.id.advanced_search).getText().toString());
	}

	@Test
	public void updateSavesSettingsAndNextSearchHonoursThem() {
		UserId me = Users.create("Ann", "Lee", Sex.Female, 30);
		List<UserId> unmatched = new ArrayList<UserId>();
		// made first, so that a search ignoring the settings would find them first
		unmatched.add(Users.create("Eve", "Stone", Sex.Female, 31, GERMAN));
		// Eve is excluded by showing only men, Old by the maximum age staying below 70, and Luc by
		// the chat language being German.
		unmatched.add(Users.create("Old", "Stone", Sex.Male, 70, GERMAN));
		unmatched.add(Users.create("Luc", "Stone", Sex.Male, 31, FRENCH));
		// Five matching German men aged 30 to 34, more than the limit set below allows, so the
		// deck must hold exactly limit cards.
		for (int i = 0; i < 5; i++)
			Users.create("Hans", "Stone", Sex.Male, 30 + i, GERMAN);
		openSettings(me);

		((Spinner) activity.findViewById(R.id.spinner_chatin_language)).setSelection(FRENCH.position());
		((Spinner) activity.findViewById(R.id.spinner_user_chat_language)).setSelection(GERMAN.position());
		// Ticking the native box is saved as ChatWith.Native.
		activity.findViewById(R.id.nativeChekbox).performClick();
		text(R.id.advanced_search).performClick();
		// Runs pending main-thread work before the advanced controls are used.
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.cb_showme_female).performClick();
		// The minimum thumb goes from the left edge to 10 %, the maximum from the right edge to 40
		// %, and the limit from the right edge to 3 %. The resulting numbers are read back from
		// the text views, and the assert only bounds them: min at most 30, max from 34 to 69,
		// limit below 5.
		MainScreen.drag(activity.findViewById(R.id.sb_show_age), 0f, 0.1f);
		MainScreen.drag(activity.findViewById(R.id.sb_show_age), 1f, 0.4f);
		MainScreen.drag(activity.findViewById(R.id.sb_limit_to_search), 1f, 0.03f);
		int min = number(R.id.tv_min_age), max = number(R.id.tv_max_age), limit = number(R.id.tv_limit_to_search);
		assertTrue(min <= 30 && max >= 34 && max < 70 && limit < 5);
		activity.findViewById(R.id.update).performClick();

		// The "Settings saved." toast marks the server's answer; only then are the saved
		// preferences compared with the values shown.
		assertTrue(TestServer.idleUntil(() -> "Settings saved.".equals(ShadowToast.getTextOfLatestToast())));
		Preferences saved = Users.load(me);
		assertEquals(FRENCH, saved.nativeLanguage());
		assertEquals(GERMAN, saved.chatLanguage());
		assertEquals(ChatWith.Native, saved.chatWith());
		assertTrue(saved.showSex().male() && !saved.showSex().female());
		assertEquals(min, saved.minAge().intValue());
		assertEquals(max, saved.maxAge().intValue());
		assertEquals(limit, saved.searchLimit().intValue());

		// back home, the next search
		final CardContainer deck = (CardContainer) activity.findViewById(R.id.cardContainer);
		// The deck has an adapter again only once the next search has answered.
		assertTrue(Users.pollUntil(() -> deck.getAdapter() != null));
		List<CardModel> cards = ((CardStackAdapter) deck.getAdapter()).getItems();
		// Card count equals the limit, and no excluded user is among the cards.
		assertEquals(limit, cards.size());
		for (CardModel card : cards)
			assertFalse(unmatched.contains(card.getId()));
	}

	@Test
	public void leavingBeforeTheSaveAnswersKeepsTheAppUp() {
		UserId me = Users.create("Ann", "Lee", Sex.Female, 30);
		openSettings(me);
		activity.findViewById(R.id.nativeChekbox).performClick();
		activity.findViewById(R.id.update).performClick();
		activity.findViewById(R.id.button_menu).performClick();
		activity.findViewById(R.id.profilelayout).performClick();
		activity.getSupportFragmentManager().executePendingTransactions();

		// The callback's log shows the server answered after the user left; the saved chatWith
		// proves the save still went through.
		assertTrue(TestServer.idleUntil(() -> !ShadowLog.getLogsForTag("SetPreferences.Callback.info").isEmpty()));
		assertEquals(ChatWith.Native, Users.load(me).chatWith());
		// the answer reaches the profile screen
		shadowOf(Looper.getMainLooper()).idle();
		// The profile is still the content fragment, so the late answer did not crash or switch
		// screens.
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_content_fragment) instanceof UserProfile);
	}
}
