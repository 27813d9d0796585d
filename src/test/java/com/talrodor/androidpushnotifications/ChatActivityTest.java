package com.talrodor.androidpushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.app.Dialog;
import android.widget.Spinner;
import android.widget.TextView;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.elky.chatplus.R;
import com.lorvino.chatlearn.TestServer;
import com.lorvino.chatlearn.api.v1.GetMessages;
import com.lorvino.chatlearn.api.v1.GetTranslateConversation;
import com.lorvino.billingutils.IabHelper;
import com.lorvino.chatlearn.api.v1.Purchase;
import com.lorvino.chatlearn.api.v1.SendMessage;
import com.lorvino.chatlearn.api.v1.SetTranslateConversation;
import com.lorvino.chatlearn.api.v1.model.LanguageEnum;
import com.lorvino.chatlearn.api.v1.model.Product;
import com.lorvino.chatlearn.api.v1.model.TranslateConversation;
import com.lorvino.chatlearn.api.v1.model.Conversation;
import com.lorvino.chatlearn.api.v1.model.Language;
import com.lorvino.chatlearn.api.v1.model.Message;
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

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

	private UserId ann, bob;

	@After
	public void tearDown() {
		IabHelper.setTestPaid(false);
	}

	@Before
	public void setUp() {
		TestServer.start();
		Utility.getInstance().getNotificationManager().setApplicationContext(RuntimeEnvironment.getApplication());
		ann = ChatUsers.register("Ann");
		bob = ChatUsers.register("Bob");
	}

	private ChatActivity openChat(UserId me, UserId partner) {
		ChatUsers.signIn(me);
		return Robolectric.buildActivity(ChatActivity.class, chatIntent(partner)).setup().get();
	}

	private static Intent chatIntent(UserId partner) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
		intent.putExtra(Constants.FriendUserID, partner.toString());
		return intent;
	}

	private static void type(ChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.chat_editText)).setText(text);
		chat.findViewById(R.id.send_chat_message_button).performClick();
	}

	/** The partner's own chat sends its copy into my conversation. */
	private static void partnerSends(UserId partner, UserId me, String text) {
		final BlockingQueue<Object> done = new LinkedBlockingQueue<Object>();
		new SendMessage(partner, me, new Conversation(me, partner), text, Language.English, Language.English, 0, 0, null)
				.send(new SendMessage.Callback(null) {
					@Override
					public void success() {
						done.add(message);
					}
				});
		ChatUsers.take(done);
	}

	private static boolean shows(ChatActivity chat, String text) {
		ListAdapter rows = chat.getListAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (((ChatMessageList) rows.getItem(i)).getStrMessage().startsWith(text))
				return true;
		return false;
	}

	/** Drives the messages worker's poll (every half second here) until the chat shows the text. */
	private static boolean fetchedShows(ChatActivity chat, String text) {
		final long[] next = {0};
		return TestServer.idleUntil(() -> {
			if (System.currentTimeMillis() > next[0]) {
				Utility.getInstance().getMessagesWorker().fetchMessages();
				next[0] = System.currentTimeMillis() + 500;
			}
			return shows(chat, text);
		});
	}

	@Test
	public void sentMessageShowsInBothChats() {
		ChatActivity annChat = openChat(ann, bob);
		type(annChat, "Hello Bob");
		assertTrue(fetchedShows(annChat, "Hello Bob"));

		ChatActivity bobChat = openChat(bob, ann);
		assertTrue(fetchedShows(bobChat, "Hello Bob"));
	}

	@Test
	public void emptyMessageShowsToast() {
		ChatActivity chat = openChat(ann, bob);
		type(chat, "  ");
		assertEquals(chat.getString(R.string.enter_message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void partnerMessageNotifiesWhileChatIsClosedAndNotificationOpensChatAsRead() {
		ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, chatIntent(bob));
		ChatUsers.signIn(ann);
		ChatActivity chat = controller.setup().get();
		type(chat, "Hi Bob");
		assertTrue(fetchedShows(chat, "Hi Bob"));
		controller.pause();

		partnerSends(bob, ann, "Hi Ann");
		NotificationManager nm = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
		Utility.getInstance().getMessagesWorker().fetchMessages();
		assertTrue(TestServer.idleUntil(() -> shadowOf(nm).size() == 1));
		Notification n = shadowOf(nm).getAllNotifications().get(0);

		Intent fromNotification = shadowOf(n.contentIntent).getSavedIntent();
		ChatActivity opened = Robolectric.buildActivity(ChatActivity.class, fromNotification).setup().get();
		assertTrue(fetchedShows(opened, "Hi Ann"));
		assertEquals(0, shadowOf(nm).size());
		for (Message m : Utility.getInstance().getMessagesWorker().getMessages())
			if (m.fromUserId().equals(bob))
				assertEquals(Message.Read, m.status());
	}

	@Test
	public void partnerMessageVibratesWhileHisChatIsOpen() {
		ChatActivity chat = openChat(ann, bob);
		type(chat, "Hi Bob");
		assertTrue(fetchedShows(chat, "Hi Bob"));

		partnerSends(bob, ann, "Hi Ann");
		assertTrue(fetchedShows(chat, "Hi Ann"));
		Vibrator vibrator = (Vibrator) chat.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		NotificationManager nm = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size());
	}

	private static String onOff(ChatActivity chat) {
		return ((TextView) chat.findViewById(R.id.tv_language_on_off)).getText().toString();
	}

	/** The on/off switch with no trial yet: the offered trial is taken. */
	private static void takeTrial(ChatActivity chat) {
		chat.findViewById(R.id.tv_language_on_off).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_activate_language).performClick();
		assertTrue(TestServer.idleUntil(() -> onOff(chat).equals("on")));
	}

	private static TranslateConversation translateState(Conversation conversation) {
		final BlockingQueue<Object> done = new LinkedBlockingQueue<Object>();
		Utility.getInstance().getTranslateStatus(conversation, new GetTranslateConversation.Callback(null) {
			@Override
			public void success() {
				done.add(response);
			}

			@Override
			public void fail() {
				done.add(new TranslateConversation());
			}
		});
		return (TranslateConversation) ChatUsers.take(done);
	}

	private static List<Message> serverMessages(Conversation conversation) {
		final BlockingQueue<Object> done = new LinkedBlockingQueue<Object>();
		new GetMessages(conversation.from(), conversation.to(), 0).send(new GetMessages.Callback(null) {
			@Override
			public void success() {
				done.add(messages);
			}
		});
		return (List<Message>) ChatUsers.take(done);
	}

	private static String translationOf(Conversation conversation) {
		List<Message> messages = serverMessages(conversation);
		return messages.isEmpty() ? null : messages.get(messages.size() - 1).translateText();
	}

	@Test
	public void translationSwitchOffersTrialWhichServerRecords() {
		ChatActivity chat = openChat(ann, bob);
		assertEquals("off", onOff(chat));
		takeTrial(chat);

		List<Product> products = ChatUsers.load(ann).products();
		assertEquals(1, products.size());
		assertTrue(products.get(0).trial() && products.get(0).end().getDate().isAfterNow());
		assertTrue(translateState(new Conversation(ann, bob)).active());
	}

	@Test
	public void newLanguageIsStoredAndSentMessagesCarryEachSidesTranslation() {
		ChatActivity chat = openChat(ann, bob);
		takeTrial(chat);
		chat.findViewById(R.id.iv_language_selection_logo).performClick();
		Dialog languages = ShadowDialog.getLatestDialog();
		((Spinner) languages.findViewById(R.id.spinner_language_to)).setSelection(LanguageEnum.German.position());
		languages.findViewById(R.id.btn_translate).performClick();
		assertTrue(TestServer.idleUntil(() -> chat.getString(R.string.toast_language_changed, "German").equals(ShadowToast.getTextOfLatestToast())));
		TranslateConversation state = translateState(new Conversation(ann, bob));
		assertTrue(state.active());
		assertEquals("de", state.toLanguage().code());

		type(chat, "Hello");
		assertTrue(TestServer.idleUntil(() -> "[de] Hello".equals(translationOf(new Conversation(ann, bob)))));
		assertEquals(null, translationOf(new Conversation(bob, ann)));
		assertTrue(fetchedShows(chat, "HelloSPLIT[de] Hello"));

		Utility.getInstance().setTranslateStatus(new Conversation(bob, ann), true, Language.Russian, new SetTranslateConversation.Callback(null));
		assertTrue(TestServer.idleUntil(() -> translateState(new Conversation(bob, ann)).active()));
		type(chat, "Bye");
		assertTrue(TestServer.idleUntil(() -> "[ru] Bye".equals(translationOf(new Conversation(bob, ann)))));
		assertTrue(TestServer.idleUntil(() -> "[de] Bye".equals(translationOf(new Conversation(ann, bob)))));
	}

	/** The user's trial, taken four days ago, is over. */
	private void trialEnded(UserId user) throws JSONException {
		String time = Long.toString(System.currentTimeMillis() - 4 * 86400000L);
		com.lorvino.billingutils.Purchase trial = new com.lorvino.billingutils.Purchase("inapp",
				String.format(RuntimeEnvironment.getApplication().getString(R.string.json_product_trial), time, time), "");
		final BlockingQueue<Object> done = new LinkedBlockingQueue<Object>();
		new Purchase(user, trial, true, DateTime.now().minusDays(4), DateTime.now().minusDays(1)).send(new Purchase.Callback(null) {
			@Override
			public void success() {
				done.add(true);
			}
		});
		ChatUsers.take(done);
	}

	@Test
	public void endedTrialTurnsTranslationOffAndOffersBuyingIt() throws JSONException {
		trialEnded(ann);
		Utility.getInstance().setTranslateStatus(new Conversation(ann, bob), true, Language.English, new SetTranslateConversation.Callback(null));
		assertTrue(TestServer.idleUntil(() -> translateState(new Conversation(ann, bob)).active()));

		ChatActivity chat = openChat(ann, bob);
		assertTrue(TestServer.idleUntil(() -> chat.getString(R.string.toast_trial_over).equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("off", onOff(chat));
		assertFalse(translateState(new Conversation(ann, bob)).active());

		chat.findViewById(R.id.tv_language_on_off).performClick();
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(TestServer.idleUntil(() -> ((RadioGroup) offer.findViewById(R.id.translate_options_radio_group)).getChildCount() == 3));
	}

	@Test
	public void translationIsBoughtOnlyWhenPaid() throws JSONException {
		trialEnded(ann);
		ChatActivity chat = openChat(ann, bob);
		chat.findViewById(R.id.tv_language_on_off).performClick();
		Button buy = (Button) ShadowDialog.getLatestDialog().findViewById(R.id.btn_buy);
		assertTrue(TestServer.idleUntil(() -> buy.isEnabled()));
		buy.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("off", onOff(chat));
		assertEquals(1, ChatUsers.load(ann).products().size());

		IabHelper.setTestPaid(true);
		chat.findViewById(R.id.tv_language_on_off).performClick();
		Button paidBuy = (Button) ShadowDialog.getLatestDialog().findViewById(R.id.btn_buy);
		assertTrue(TestServer.idleUntil(() -> paidBuy.isEnabled()));
		paidBuy.performClick();
		assertTrue(TestServer.idleUntil(() -> onOff(chat).equals("on")));
		List<Product> products = ChatUsers.load(ann).products();
		assertEquals(2, products.size());
		assertTrue(!products.get(1).trial() && products.get(1).end().getDate().isAfterNow());
		assertTrue(translateState(new Conversation(ann, bob)).active());
	}

	/** A purchase the billing stand-in would confirm, saved through the app's Purchase request. */
	static void bought(UserId user, String sku) throws JSONException {
		String json = "{\"productId\":\"" + sku + "\",\"purchaseTime\":" + System.currentTimeMillis() + "}";
		final BlockingQueue<Object> done = new LinkedBlockingQueue<Object>();
		new Purchase(user, new com.lorvino.billingutils.Purchase("inapp", json, ""), false).send(new Purchase.Callback(null) {
			@Override
			public void success() {
				done.add(true);
			}
		});
		ChatUsers.take(done);
	}

	private static Dialog openStickers(ChatActivity chat) {
		chat.findViewById(R.id.sticker_button).performClick();
		Dialog stickers = ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idle();
		return stickers;
	}

	@Test
	public void chosenStickerIsBoughtWithStarsAndShowsInBothChats() throws JSONException {
		bought(ann, "star_50");
		ChatActivity annChat = openChat(ann, bob);
		Dialog stickers = openStickers(annChat);
		ListView list = (ListView) stickers.findViewById(R.id.stickers_list);
		((RadioButton) list.getChildAt(1).findViewById(R.id.sticker_radio)).setChecked(true);
		stickers.findViewById(R.id.btn_select_sticker).performClick();

		assertTrue(TestServer.idleUntil(() -> ChatUsers.load(ann).score() == 40f));
		assertTrue(ChatUsers.load(ann).starProducts().contains("cake"));
		assertTrue(TestServer.idleUntil(() -> serverMessages(new Conversation(bob, ann)).size() == 1));
		assertEquals("cake", serverMessages(new Conversation(ann, bob)).get(0).sticker());
		assertEquals("cake", serverMessages(new Conversation(bob, ann)).get(0).sticker());
		assertTrue(fetchedShows(annChat, ""));
		assertEquals("cake", ((ChatMessageList) annChat.getListAdapter().getItem(0)).getSticker());

		ChatActivity bobChat = openChat(bob, ann);
		assertTrue(fetchedShows(bobChat, ""));
		assertEquals("cake", ((ChatMessageList) bobChat.getListAdapter().getItem(0)).getSticker());
	}

	@Test
	public void tooFewStarsOfferBuyingStars() {
		ChatActivity chat = openChat(ann, bob);
		Dialog stickers = openStickers(chat);
		Button select = (Button) stickers.findViewById(R.id.btn_select_sticker);
		assertEquals(chat.getString(R.string.str_dialog_buy_stars), select.getText().toString());
		select.performClick();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.stars_container));
		assertEquals(0f, ChatUsers.load(ann).score(), 0);
	}
}
