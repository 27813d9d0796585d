/*
 * Drives ChatActivity under Robolectric against the test server with two fresh users, Ann and Bob,
 * per test. Helpers open a chat as a signed-in user on a new device, type and send, and read list
 * rows. Other helpers call the API directly, through SendMessage, Purchase,
 * GetTranslateConversation, GetMessages and Wink, to act as the partner or to read what the server
 * stored. Screens and the server change asynchronously, so each check waits through
 * Users.pollUntil or TestServer.idleUntil. The tests cover delivery, notifications and vibration,
 * the translation switch with its trial and purchase, language choice, and stickers and winks.
 */
package com.talrodor.androidpushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.elky.chatplus.R;
import com.lorvino.billingutils.IabHelper;
import com.lorvino.billingutils.ProductsHelper;
import com.lorvino.chatlearn.TestServer;
import com.lorvino.chatlearn.Users;
import com.lorvino.chatlearn.api.v1.GetMessages;
import com.lorvino.chatlearn.api.v1.GetTranslateConversation;
import com.lorvino.chatlearn.api.v1.Purchase;
import com.lorvino.chatlearn.api.v1.SendMessage;
import com.lorvino.chatlearn.api.v1.SetTranslateConversation;
import com.lorvino.chatlearn.api.v1.Wink;
import com.lorvino.chatlearn.api.v1.model.Conversation;
import com.lorvino.chatlearn.api.v1.model.Language;
import com.lorvino.chatlearn.api.v1.model.LanguageEnum;
import com.lorvino.chatlearn.api.v1.model.Message;
import com.lorvino.chatlearn.api.v1.model.Product;
import com.lorvino.chatlearn.api.v1.model.TranslateConversation;
import com.lorvino.chatlearn.api.v1.model.UserId;
import com.lorvino.chatlearn.preferences.Constants;
import com.talrodor.Chatandlearn.utility.Utility;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

	/**
	 * Created anew by setUp for each test, so no test sees another's conversations.
	 */
	private UserId ann, bob;

	@Before
	public void setUp() {
		ann = Users.create("Ann");
		bob = Users.create("Bob");
	}

	@After
	public void tearDown() {
		// setTestPaid is static, so the paid purchases that one test enables must be reset before
		// the next test.
		IabHelper.setTestPaid(false);
	}

	private static Intent chatIntent(UserId partner) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
		intent.putExtra(Constants.FriendUserID, partner.toString());
		return intent;
	}

	/** Opens my chat with the partner on a device of my own. */
	private static ChatActivity openChat(UserId me, UserId partner) {
		// Each chat runs on a device of its own, so a second chat in the same test, such as Bob's
		// after Ann's, has to get its messages from the server.
		Users.newDevice();
		Users.signIn(me);
		// setup() runs create, start and resume, and makes the activity visible.
		return Robolectric.buildActivity(ChatActivity.class, chatIntent(partner)).setup().get();
	}

	private static void type(ChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.chat_editText)).setText(text);
		chat.findViewById(R.id.send_chat_message_button).performClick();
	}

	private static ChatMessageList row(ChatActivity chat, int i) {
		// Null past the adapter's count, so a poll condition can run before the row exists without
		// throwing.
		return i < chat.getListAdapter().getCount() ? (ChatMessageList) chat.getListAdapter().getItem(i) : null;
	}

	/** Polls until row i of the chat starts with the text. */
	private static boolean fetchedShows(ChatActivity chat, int i, String text) {
		// Matches by prefix: a translated row carries more after its text, and "" matches any row,
		// which waits just for the row to exist.
		return Users.pollUntil(() -> row(chat, i) != null && row(chat, i).getStrMessage().startsWith(text));
	}

	/** The partner's own chat sends its copy into my conversation. */
	private static void partnerSends(UserId partner, UserId me, String text) {
		final BlockingQueue<Object> done = new LinkedBlockingQueue<Object>();
		// The conversation is named owner first, me then partner, so this message lands in my
		// conversation as sent by the partner.
		new SendMessage(partner, me, new Conversation(me, partner), text, Language.English, Language.English, 0, 0, null)
				.send(new SendMessage.Callback(null) {
					@Override
					public void success() {
						done.add(message);
					}
				});
		Users.take(done);
	}

	/** A purchase saved through the app's Purchase request, as after the billing confirmed it. */
	private static void purchased(UserId user, String json, boolean trial, DateTime start, DateTime end) throws JSONException {
		final BlockingQueue<Object> done = new LinkedBlockingQueue<Object>();
		// The billing record holds type "inapp" and the given JSON; trial, start and end are sent
		// alongside it.
		new Purchase(user, new com.lorvino.billingutils.Purchase("inapp", json, ""), trial, start, end).send(new Purchase.Callback(null) {
			@Override
			public void success() {
				done.add(true);
			}
		});
		Users.take(done);
	}

	private static String onOff(ChatActivity chat) {
		return ((TextView) chat.findViewById(R.id.tv_language_on_off)).getText().toString();
	}

	private static void clickOnOff(ChatActivity chat) {
		chat.findViewById(R.id.tv_language_on_off).performClick();
	}

	private static TranslateConversation translateState(UserId owner, UserId partner) {
		final BlockingQueue<Object> done = new LinkedBlockingQueue<Object>();
		new GetTranslateConversation(new Conversation(owner, partner)).send(new GetTranslateConversation.Callback(null) {
			@Override
			public void success() {
				done.add(response);
			}

			// An entry is added on failure too, so Users.take never waits for an answer that will
			// not come; a failed read yields a new TranslateConversation.
			@Override
			public void fail() {
				done.add(new TranslateConversation());
			}
		});
		return (TranslateConversation) Users.take(done);
	}

	/** The translation of the last message of that conversation on the server. */
	private static String translationOf(UserId owner, UserId partner) {
		final BlockingQueue<Object> done = new LinkedBlockingQueue<Object>();
		// Starting from 0 fetches the whole conversation; the last message's translation is
		// returned, or null when there are no messages.
		new GetMessages(owner, partner, 0).send(new GetMessages.Callback(null) {
			@Override
			public void success() {
				done.add(messages);
			}
		});
		List<Message> messages = (List<Message>) Users.take(done);
		return messages.isEmpty() ? null : messages.get(messages.size() - 1).translateText();
	}

	@Test
	public void sentMessageShowsInBothChats() {
		ChatActivity annChat = openChat(ann, bob);
		TextView partner = (TextView) annChat.findViewById(R.id.senderName);
		// Waits until the partner's profile has filled the header before sending.
		assertTrue(TestServer.idleUntil(() -> partner.getText().toString().equals("Bob T")));
		type(annChat, "Hello Bob");
		assertTrue(fetchedShows(annChat, 0, "Hello Bob"));

		ChatActivity bobChat = openChat(bob, ann);
		// Bob's chat, on its own device, finds Ann's message at row 0 from the server.
		assertTrue(fetchedShows(bobChat, 0, "Hello Bob"));
	}

	@Test
	public void emptyMessageShowsToast() {
		ChatActivity chat = openChat(ann, bob);
		// Text of only spaces counts as an empty message.
		type(chat, "  ");
		assertEquals(chat.getString(R.string.enter_message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void partnerMessageNotifiesWhileChatIsClosedAndNotificationOpensChatAsRead() {
		UserId carl = Users.create("Carl");
		Users.signIn(ann);
		// Built through a controller instead of openChat, so the chat can be paused below.
		ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, chatIntent(bob)).setup();
		type(controller.get(), "Hi Bob");
		assertTrue(fetchedShows(controller.get(), 0, "Hi Bob"));
		// Once paused, the chat counts as closed, so incoming messages notify instead of
		// vibrating.
		controller.pause();

		partnerSends(bob, ann, "Hi Ann");
		partnerSends(carl, ann, "Hello Ann");
		NotificationManager nm = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
		// Fetches at once; the two senders give two notifications.
		Utility.getInstance().getMessagesWorker().fetchMessages();
		assertTrue(TestServer.idleUntil(() -> shadowOf(nm).size() == 2));

		// Each notification opens its own sender's chat: Bob's holds my message and his, Carl's only his.
		for (Notification n : new ArrayList<Notification>(shadowOf(nm).getAllNotifications())) {
			// The loop runs over a copy, since opening each chat takes its notification out of the
			// manager, as the size of 0 after the loop shows.
			String text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
			ChatActivity opened = Robolectric.buildActivity(ChatActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
			assertTrue(fetchedShows(opened, text.equals("Hi Ann") ? 1 : 0, text));
		}
		assertEquals(0, shadowOf(nm).size());
		// Opened through its notification, the message is marked Read in the worker's list.
		assertEquals(Message.Read, Utility.getInstance().getMessagesWorker().getMessages().get(1).status());
	}

	@Test
	public void partnerMessageVibratesWhileHisChatIsOpen() {
		ChatActivity chat = openChat(ann, bob);
		type(chat, "Hi Bob");
		assertTrue(fetchedShows(chat, 0, "Hi Bob"));

		partnerSends(bob, ann, "Hi Ann");
		assertTrue(fetchedShows(chat, 1, "Hi Ann"));
		// With his chat open and resumed, the partner's message vibrates the device and posts no
		// notification.
		assertTrue(shadowOf((Vibrator) chat.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		assertEquals(0, shadowOf((NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void switchOffersTrialWhichServerRecordsThenStoresOffAndOn() {
		ChatActivity first = openChat(ann, bob);
		assertEquals("off", onOff(first));
		clickOnOff(first);
		// The first click on "off", with no product yet, offers the trial in a dialog. Activating
		// it records one trial product on the server, ending after now, and turns the switch on.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_activate_language).performClick();
		assertTrue(TestServer.idleUntil(() -> onOff(first).equals("on")));
		List<Product> products = Users.load(ann).products();
		assertTrue(products.size() == 1 && products.get(0).trial() && products.get(0).end().getDate().isAfterNow());
		assertTrue(translateState(ann, bob).active());
		// The same screen now knows it is in a trial: off, then on again without a second offer.
		clickOnOff(first);
		assertTrue(TestServer.idleUntil(() -> onOff(first).equals("off")));
		assertEquals(first.getString(R.string.toast_translation_turned_off), ShadowToast.getTextOfLatestToast());
		assertFalse(translateState(ann, bob).active());
		clickOnOff(first);
		assertTrue(TestServer.idleUntil(() -> onOff(first).equals("on")));
		// The latest dialog is still the trial offer, now closed, so no second dialog was shown.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(translateState(ann, bob).active());

		// A new device reads the switch state from the server, so it starts "on".
		ChatActivity chat = openChat(ann, bob);
		assertTrue(TestServer.idleUntil(() -> onOff(chat).equals("on")));
		clickOnOff(chat);
		assertTrue(TestServer.idleUntil(() -> onOff(chat).equals("off")));
		assertFalse(translateState(ann, bob).active());
		clickOnOff(chat);
		assertTrue(TestServer.idleUntil(() -> onOff(chat).equals("on")));
		assertTrue(translateState(ann, bob).active());
	}

	@Test
	public void newLanguageIsStoredAndSentMessagesCarryEachSidesTranslation() {
		ChatActivity chat = openChat(ann, bob);
		clickOnOff(chat);
		// Turns translation on through the trial first, since the language choice below is made
		// with the switch on.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_activate_language).performClick();
		assertTrue(TestServer.idleUntil(() -> onOff(chat).equals("on")));
		chat.findViewById(R.id.iv_language_selection_logo).performClick();
		// The spinner is indexed by list position, so German's position selects it.
		Dialog languages = ShadowDialog.getLatestDialog();
		((Spinner) languages.findViewById(R.id.spinner_language_to)).setSelection(LanguageEnum.German.position());
		languages.findViewById(R.id.btn_translate).performClick();
		assertTrue(TestServer.idleUntil(() -> chat.getString(R.string.toast_language_changed, "German").equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("de", translateState(ann, bob).toLanguage().code());

		type(chat, "Hello");
		assertTrue(TestServer.idleUntil(() -> "[de] Hello".equals(translationOf(ann, bob))));
		// Bob has not turned translation on, so his copy of the message carries no translation.
		assertEquals(null, translationOf(bob, ann));
		// The row shows the text and its translation joined by SPLIT.
		assertTrue(fetchedShows(chat, 0, "HelloSPLIT[de] Hello"));

		// Bob turns on translation into Russian for his own conversation.
		Utility.getInstance().setTranslateStatus(new Conversation(bob, ann), true, Language.Russian, new SetTranslateConversation.Callback(null));
		assertTrue(TestServer.idleUntil(() -> translateState(bob, ann).active()));
		type(chat, "Bye");
		// Each copy now gets its own side's target: Russian for Bob's and German for Ann's.
		assertTrue(TestServer.idleUntil(() -> "[ru] Bye".equals(translationOf(bob, ann))));
		assertTrue(TestServer.idleUntil(() -> "[de] Bye".equals(translationOf(ann, bob))));
	}

	@Test
	public void endedTrialTurnsTranslationOffAndOnlyAPaidPurchaseTurnsItOn() throws JSONException {
		// Four days ago in milliseconds, 4 × 86400000 = 345600000 ms before now, used for both
		// times in the product JSON.
		String time = Long.toString(System.currentTimeMillis() - 4 * 86400000L);
		// The trial ran from four days ago to one day ago, so it has ended before the chat opens,
		// while translation is still stored as active.
		purchased(ann, String.format(RuntimeEnvironment.getApplication().getString(R.string.json_product_trial), time, time),
				true, DateTime.now().minusDays(4), DateTime.now().minusDays(1));
		Utility.getInstance().setTranslateStatus(new Conversation(ann, bob), true, Language.English, new SetTranslateConversation.Callback(null));
		assertTrue(TestServer.idleUntil(() -> translateState(ann, bob).active()));

		ChatActivity chat = openChat(ann, bob);
		// Opening the chat finds the ended trial, shows the trial_over toast and turns translation
		// off on the server too.
		assertTrue(TestServer.idleUntil(() -> chat.getString(R.string.toast_trial_over).equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("off", onOff(chat));
		assertFalse(translateState(ann, bob).active());

		clickOnOff(chat);
		Button buy = (Button) ShadowDialog.getLatestDialog().findViewById(R.id.btn_buy);
		assertTrue(TestServer.idleUntil(() -> buy.isEnabled()));
		// Without a paid test purchase, buying leaves translation off and adds no product, so one
		// product is still stored; idle lets the main looper handle the result first.
		buy.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("off", onOff(chat));
		assertEquals(1, Users.load(ann).products().size());

		// From here on, IabHelper reports purchases as paid.
		IabHelper.setTestPaid(true);
		clickOnOff(chat);
		Dialog offer = ShadowDialog.getLatestDialog();
		// The offer waits until three options are listed before buying.
		assertTrue(TestServer.idleUntil(() -> ((RadioGroup) offer.findViewById(R.id.translate_options_radio_group)).getChildCount() == 3));
		offer.findViewById(R.id.btn_buy).performClick();
		assertTrue(TestServer.idleUntil(() -> onOff(chat).equals("on")));
		List<Product> products = Users.load(ann).products();
		// A second product, not a trial, ending after now.
		assertTrue(products.size() == 2 && !products.get(1).trial() && products.get(1).end().getDate().isAfterNow());
		assertTrue(translateState(ann, bob).active());
	}

	private static Dialog openStickers(ChatActivity chat) {
		chat.findViewById(R.id.sticker_button).performClick();
		Dialog stickers = ShadowDialog.getLatestDialog();
		// Runs pending main-thread work so the sticker list is filled before it is used.
		shadowOf(Looper.getMainLooper()).idle();
		return stickers;
	}

	@Test
	public void chosenStickerIsBoughtWithStarsAndShowsInBothChats() throws JSONException {
		// Buys stars before opening the chat, so the sticker can be paid for.
		purchased(ann, "{\"productId\":\"star_50\",\"purchaseTime\":0}", false, DateTime.now(), DateTime.now());
		ChatActivity annChat = openChat(ann, bob);
		Dialog stickers = openStickers(annChat);
		// Checks the second sticker, which the assertions below expect to be cake.
		ListView list = (ListView) stickers.findViewById(R.id.stickers_list);
		((RadioButton) list.getChildAt(1).findViewById(R.id.sticker_radio)).setChecked(true);
		stickers.findViewById(R.id.btn_select_sticker).performClick();

		// The score ending at 40 shows that the sticker was paid for with stars.
		assertTrue(TestServer.idleUntil(() -> Users.load(ann).score() == 40f));
		assertTrue(Users.load(ann).starProducts().contains("cake"));
		// A sticker row has no text to match, so "" waits only for the row.
		assertTrue(fetchedShows(annChat, 0, ""));
		assertEquals("cake", row(annChat, 0).getSticker());
		ChatActivity bobChat = openChat(bob, ann);
		assertTrue(fetchedShows(bobChat, 0, ""));
		assertEquals("cake", row(bobChat, 0).getSticker());

		// A wink drawn into a row that showed the sticker alone shows its text.
		final BlockingQueue<Object> done = new LinkedBlockingQueue<Object>();
		new Wink(ann, bob).send(new Wink.Callback(null) {
			@Override
			public void success() {
				done.add(true);
			}
		});
		Users.take(done);
		assertTrue(fetchedShows(bobChat, 1, ""));
		ListAdapter rows = bobChat.getListAdapter();
		// Drawing row 1, the wink, into the view made for row 0, the sticker, reuses that view as
		// scrolling would; the wink's text view must be visible again.
		View recycled = rows.getView(1, rows.getView(0, null, bobChat.getListView()), bobChat.getListView());
		assertEquals(View.VISIBLE, recycled.findViewById(R.id.message_text_in).getVisibility());
	}

	@Test
	public void recycledStickerRowSelectsItsOwnSticker() {
		ChatActivity chat = openChat(ann, bob);
		ListView list = (ListView) openStickers(chat).findViewById(R.id.stickers_list);
		ListAdapter stickers = list.getAdapter();
		// Scrolling hands the first sticker's row over to the last sticker.
		int last = stickers.getCount() - 1;
		View row = stickers.getView(last, stickers.getView(0, null, list), list);
		((RadioButton) row.findViewById(R.id.sticker_radio)).setChecked(true);
		// Checking the recycled row must select the last sticker, whose image then shows on the
		// chat's sticker button.
		ImageButton chosen = (ImageButton) chat.findViewById(R.id.sticker_button);
		assertEquals(((ProductsHelper.InAppProduct) stickers.getItem(last)).getImage(), shadowOf(chosen.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void partnerWinkShownBeforeHisProfileLoadsNamesSomeone() {
		Users.signIn(ann);
		final BlockingQueue<Object> done = new LinkedBlockingQueue<Object>();
		new Wink(bob, ann).send(new Wink.Callback(null) {
			@Override
			public void success() {
				done.add(true);
			}
		});
		Users.take(done);
		// Waits until the worker holds the wink before opening the chat.
		assertTrue(Users.pollUntil(() -> Utility.getInstance().getMessagesWorker().getMessages().size() == 1));

		// The chat is shown and the worker calls it before the partner's profile has come.
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, chatIntent(bob)).create().start().resume().get();
		Utility.getInstance().getMessagesWorker().callListeners();
		View row = chat.getListAdapter().getView(0, null, chat.getListView());
		// With no partner name yet, the wink names "Someone".
		assertEquals("Someone winked at you", ((TextView) row.findViewById(R.id.message_text_in)).getText().toString());
	}

	@Test
	public void tooFewStarsOfferBuyingStars() {
		ChatActivity chat = openChat(ann, bob);
		// A new user has no stars, so the select button offers to buy stars instead.
		Button select = (Button) openStickers(chat).findViewById(R.id.btn_select_sticker);
		assertEquals(chat.getString(R.string.str_dialog_buy_stars), select.getText().toString());
		select.performClick();
		// Clicking opens the stars purchase dialog and spends nothing.
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.stars_container));
		assertEquals(0f, Users.load(ann).score(), 0);
	}
}
