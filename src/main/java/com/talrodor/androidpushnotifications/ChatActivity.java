/*
 * Runs a one-to-one chat screen with the friend whose id arrives in the launching intent. onCreate
 * builds the views, asks the server for the friend's profile and for this conversation's
 * translation state, and derives trial and purchase flags from the user's products. onResume
 * registers a listener on the shared messages worker, so each change rebuilds listChatData;
 * AwesomeAdapter renders that list as outgoing or incoming rows, and the friend's message count
 * also sets how blurred his avatar is. Sending goes from onClick through SetTranslateLanguageAsync
 * to sendMessage, which posts the text and any chosen sticker to both directions of the
 * conversation and stores translations where translation is on. Translation is enabled by a free
 * trial, a product bought through IabHelper, or the language dialog; each switch is first sent to
 * the server, and the local flag and on/off label change in its callback.
 */
package com.talrodor.androidpushnotifications;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.slidingmenu.BuyStarsDialog;
import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.MatchedUserProfile;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.talrodor.Chatandlearn.utility.AppLog;
import com.talrodor.Chatandlearn.utility.BitmapUtilities;
import com.talrodor.Chatandlearn.utility.Constant;
import com.talrodor.Chatandlearn.utility.SessionManager;
import com.talrodor.Chatandlearn.utility.Utility;
import com.elky.chatplus.R;
import com.lorvino.billingutils.IabHelper;
import com.lorvino.billingutils.IabResult;
import com.lorvino.billingutils.Inventory;
import com.lorvino.billingutils.ProductsHelper;
import com.lorvino.billingutils.Purchase;
import com.lorvino.billingutils.SkuDetails;
import com.lorvino.chatlearn.api.v1.GetPreferences;
import com.lorvino.chatlearn.api.v1.GetTranslateConversation;
import com.lorvino.chatlearn.api.v1.PurchaseStar;
import com.lorvino.chatlearn.api.v1.SendMessage;
import com.lorvino.chatlearn.api.v1.SetTranslateConversation;
import com.lorvino.chatlearn.api.v1.TranslateMessage;
import com.lorvino.chatlearn.api.v1.model.Conversation;
import com.lorvino.chatlearn.api.v1.model.Language;
import com.lorvino.chatlearn.api.v1.model.LanguageEnum;
import com.lorvino.chatlearn.api.v1.model.Message;
import com.lorvino.chatlearn.api.v1.model.Preferences;
import com.lorvino.chatlearn.api.v1.model.PreferencesFields;
import com.lorvino.chatlearn.api.v1.model.Product;
import com.lorvino.chatlearn.api.v1.model.TranslateConversation;
import com.lorvino.chatlearn.api.v1.model.UserId;
import com.lorvino.chatlearn.preferences.Constants;
import com.lorvino.googleapis.Translate;
import com.lorvino.googleapis.TranslateCache;
import com.lorvino.utils.CLListActivity;
import com.lorvino.utils.Thunk;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.zeroxlab.widget.RoundedImageView;

/**
 * The activity is its own click listener for the send, sticker, avatar, name and back views, and
 * it implements the BuyStarsDialog opener so the sticker flow can ask for more stars.
 */
public class ChatActivity extends CLListActivity implements View.OnClickListener, BuyStarsDialog.StarDialogOpener {

	/**
	 * Sits inside the list header view and is hidden as soon as it is found, so it shows no rows
	 * of its own.
	 */
	private RelativeLayout loadmoreButton;
	private TextView senderName;
	private ImageView senderimage;
	/**
	 * Own avatar URL, read from the user's preferences in onCreate and loaded into every outgoing
	 * row.
	 */
	String photoOneUrl;
	/**
	 * Wraps listChatData itself rather than a copy, so updateMessages only has to refill that list
	 * and call notifyDataSetChanged.
	 */
	private AwesomeAdapter messageAdapter;
	private EditText chatEditText;
	private Button sendChatMessageButton, popumenubutton;
	private ImageView imgBackButton;
	private ImageButton sendStickerButton;
	/**
	 * mineUserId is the string form of the own user id and is compared with each message's sender
	 * id string to choose outgoing or incoming layout; senderimageUrl is the friend's avatar link
	 * taken from his profile.
	 */
	private String mineUserId, senderimageUrl;
	/**
	 * Built in onCreate with a single push action; no registration of it appears in this activity.
	 */
	IntentFilter filter;

	private AQuery aQuery;
	private View headerView;
	/**
	 * These three codes are passed as the first parameter of SetTranslateLanguageAsync and pick
	 * the branch in both doInBackground and onPostExecute.
	 */
	private final String TRANSLATE_SET_ACTIVATE = "1";
	private final String TRANSLATE_GET_ACTIVATION = "2";
	private final String TRANSLATE_MSG = "3";
	private Dialog mDialog, mDialogTranslate, mDialogStickers, mDialogBuyTranslator;
	/**
	 * Keyboard language read from the default SharedPreferences key "LANGUAGE", falling back to
	 * "English" when the key is absent.
	 */
	private String mUserKeyBoard;
	private Button mSelectStickerButton;
	private SharedPreferences preferences;
	private Spinner spinnerLanguageFrom, spinnerLanguageTo;
	/** Стнадартное приватное поле для сообщения внутри лога. */
	private static String TAG = "ChatActivity";
	/**
	 * Separator that joins a message's text and its translation into one string for
	 * ChatMessageList; the adapter splits on it again. For text "hi" with no translation the
	 * stored string is "hiSPLIT ", which splits into "hi" and " ".
	 */
	private final String SPLIT_KEY = "SPLIT";
	/**
	 * Star balance cached from the preferences score; it decides whether a sticker can be paid for
	 * and is refreshed after a sticker purchase or a star purchase.
	 */
	private int mStarsQuantity = 0;
	/**
	 * Pool on which SetTranslateLanguageAsync runs, so these tasks do not queue behind the app's
	 * other AsyncTasks; it is shut down in onDestroy.
	 */
	private Executor mThreadPoolExecutor;
	/**
	 * Rows for the current conversation, rebuilt from scratch on each updateMessages call and
	 * shared with messageAdapter.
	 */
	private ArrayList<ChatMessageList> listChatData = new ArrayList<ChatMessageList>();

	private TextView mTvLanguageOnOff = null;
	private ImageView mIvmLanguageOnOffLogo = null;
	private Button mBtnActivate = null;
	private Button mBtnTranslate = null;
	/**
	 * Carries the text to send from doInBackground to onPostExecute of SetTranslateLanguageAsync,
	 * and is reset to empty after sending.
	 */
	private String mMSG = "";

	/**
	 * Friend's id from the intent extras, set in onCreate before any request that needs it.
	 */
	private UserId friendUserId = null;

	/**
	 * mSenderImageBitmap is the blurred avatar on screen and in incoming rows;
	 * mSenderImageBitmapOriginal is an unblurred copy, kept so the avatar can be blurred again at
	 * a lower level.
	 */
	private Bitmap mSenderImageBitmap = null;
	private Bitmap mSenderImageBitmapOriginal = null;
	/**
	 * Blur currently applied. mOnStartBlurLevel comes from the friend's own blur setting; when it
	 * is LEVEL_0, updateMessages never changes the blur.
	 */
	private BitmapUtilities.BlurLevel mBlurLevel = BitmapUtilities.BlurLevel.LEVEL_15;
	private BitmapUtilities.BlurLevel mOnStartBlurLevel = BitmapUtilities.BlurLevel.LEVEL_15;
	/**
	 * Created on first use in openDialogBuyStars and reused afterwards; onActivityResult forwards
	 * billing results to it.
	 */
	private BuyStarsDialog mBuyStarsDialog;

	/**
	 * Friend's profile; it stays null until GetPreferences succeeds, and incoming wink rows then
	 * use a fallback name.
	 */
	private Preferences friendInfo = null;
	/**
	 * Включён ли режим перевода в тукущем диалоге.
	 */

	private boolean isTranslateActive = false;
	/**
	 * Target language for this user's side of the conversation; it is replaced by the server's
	 * value and by the language dialog, and is used for every translate request and status update.
	 */
	private Language translateTo = Language.English;
	/**
	 * Set from the user's products in onCreate: an active trial, an ended trial, and an unexpired
	 * bought product. The on/off tap uses them to choose between toggling, the buy dialog and the
	 * trial offer.
	 */
	private boolean mIsTrialActive = false;
	private boolean mIsTrialFinished = false;
	private boolean mHasBoughtTranslation = false;
	/**
	 * Billing helper created each time the buy-translation dialog opens; it must stay alive until
	 * the purchase result arrives through onActivityResult, and it is disposed in onDestroy.
	 */
	private IabHelper mHelper;

	/**
	 * Exposes the friend id to other code that holds this activity.
	 */
	public UserId friendUserId() {
		return friendUserId;
	}

	/**
	 * Shutting the pool down lets queued tasks finish but rejects new ones; the billing helper is
	 * disposed and dropped so a late onActivityResult skips it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		((ThreadPoolExecutor) mThreadPoolExecutor).shutdown();
		if (mHelper != null) {
			mHelper.dispose();
		}
		mHelper = null;
	}

	/**
	 * Order matters here: initComponent must run before the listeners are attached and before
	 * addHeaderView, because it creates those views and headerView.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat_screen);
		// Up to 80 threads with a queue of 80 tasks; since a ThreadPoolExecutor only adds threads
		// beyond the 60 core threads when the queue is full, at most 60 threads run until 80 tasks
		// are waiting, and extra threads die after 10 idle seconds.
		int corePoolSize = 60;
		int maximumPoolSize = 80;
		int keepAliveTime = 10;
		BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(maximumPoolSize);
		mThreadPoolExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, workQueue);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Own avatar, keyboard language and star count come from the cached preferences held by
		// Utility, so these must already be loaded when the chat opens.
		photoOneUrl = Utility.getInstance().getPreferences().avatarLink();
		mUserKeyBoard = preferences.getString("LANGUAGE", null);
		mStarsQuantity = Utility.getInstance().getPreferences().score().intValue();
		if (mUserKeyBoard == null) {
			mUserKeyBoard = "English";
		}
		aQuery = new AQuery(this);
		initComponent();
		AppLog.Debug("TAG", "translate active at onCreate: %s", Utility.getInstance().getPreferences().translateActive());
		AppLog.Debug("TAG", "translate to at onCreate: %s", Utility.getInstance().getPreferences().translateTo());

		// The launching intent must carry extras with the friend id; the notification id key is
		// optional.
		Bundle bucket = getIntent().getExtras();
		friendUserId = new UserId(bucket.getString(com.lorvino.chatlearn.preferences.Constants.FriendUserID));
		AppLog.Error(TAG, "friendUserId = %s", friendUserId);
		// A notification id means the activity was opened from a notification.
		if (bucket.containsKey(Constants.NotificationId)) {
			// ChatActivity открыт из уведомления, нужно отметить сообщения прочитанными.
			Utility.getInstance().getMessagesWorker().markAsRead(friendUserId);
			Utility.getInstance().getNotificationManager().cancelMessage(friendUserId);
		}
		// Fetches the friend's full profile. Inside this callback, preferences is the callback's
		// own response field holding that profile, which shadows the activity's SharedPreferences
		// field of the same name.
		GetPreferences gp = new GetPreferences(friendUserId, PreferencesFields.ALL, Utility.getInstance().getUserId_2());
		gp.send(new GetPreferences.Callback(this) {
			@Override
			public void success() {
				AppLog.Error(TAG, "preferences=%s", preferences.toString());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// View and field updates are posted to the UI thread because the callback
						// may arrive on another thread.
						friendInfo = preferences;
						senderimageUrl = preferences.avatarLink();
						mOnStartBlurLevel = BitmapUtilities.BlurLevel.fromBlur(preferences.blur());
						// Loads the friend's avatar with memory and file caching off, no target
						// width and no fallback image, and handles the bitmap in the callback
						// instead of letting AQuery set it.
						aQuery.id(senderimage).image(senderimageUrl, false, false, 0, 0, new BitmapAjaxCallback() {
							@Override
							public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
								// On a failed load the view keeps its current image and the
								// original copy stays null.
								if (bm == null) {
									return;
								}
								// An immutable ARGB_8888 copy is kept before blurring so a later,
								// lower blur starts from the clear image rather than from an
								// already blurred one.
								mSenderImageBitmapOriginal = bm.copy(Bitmap.Config.ARGB_8888, false);
								Bitmap blurredImage = BitmapUtilities.getInstance().blurBitmap(bm, mOnStartBlurLevel);
								if (blurredImage != null) {
									mSenderImageBitmap = blurredImage;
									iv.setImageBitmap(mSenderImageBitmap);
								}
							}
						});
						senderName.setText(friendInfo.shownName());
					}
				});
			}
		});
		// Set synchronously here, before the adapter is attached, because getView compares every
		// row's sender against it.
		mineUserId = Utility.getInstance().getPreferences().userId().toString();
		// The header is added before setListAdapter, which older ListView versions require.
		getListView().addHeaderView(headerView);

		messageAdapter = new AwesomeAdapter(this, listChatData);
		setListAdapter(messageAdapter);

		filter = new IntentFilter();
		filter.addAction("com.embed.anddroidpushntificationdemo11.push");

		sendChatMessageButton.setOnClickListener(this);
		loadmoreButton.setOnClickListener(this);
		senderimage.setOnClickListener(this);
		imgBackButton.setOnClickListener(this);
		sendStickerButton.setOnClickListener(this);

		// Reads this user's translation state for the conversation and applies the on/off flag and
		// the target language to the UI.
		GetTranslateConversation.Callback getTranslateStatus = new GetTranslateConversation.Callback(this) {
			@Override
			public void success() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// An ended trial keeps translation off, whichever reply comes first.
						isTranslateActive = response.active() && (mHasBoughtTranslation || !mIsTrialFinished);
						translateTo = response.toLanguage();
						updateTranslateActiveUI();
						updateLanguageToUI();
					}
				});
			}

			@Override
			public void fail() {
				// No state for this conversation yet: translation stays off (no endless retry).
			}
		};
		// The request uses the me-to-friend conversation built by conversation().
		Utility.getInstance().getTranslateStatus(conversation(), getTranslateStatus);

		// Scans the user's products. A trial product sets the trial flags by whether its end date
		// is still ahead. A non-trial product with a future end sets mHasBoughtTranslation and
		// stops the scan, so the flag ends up true if any paid product is active. Example: an
		// expired trial followed by an active paid product gives finished trial and bought
		// translation, and the buy prompt is skipped.
		List<Product> products = Utility.getInstance().getPreferences().products();
		if (products != null) {
			for (Product product : products) {
				if (product.trial()) {
					if (product.end().getDate().isAfterNow()) {
						mIsTrialActive = true;
						mIsTrialFinished = false;
					} else {
						mIsTrialActive = false;
						mIsTrialFinished = true;
					}
				} else {
					if (product.end().getDate().isAfterNow()) {
						mHasBoughtTranslation = true;
						break;
					}
					mHasBoughtTranslation = false;
				}
			}
		} else {
			// With no products list, no trial has been used and nothing is bought, so the on/off
			// tap later offers the free trial.
			mIsTrialActive = false;
			mIsTrialFinished = false;
			mHasBoughtTranslation = false;
		}

		if (!mHasBoughtTranslation && mIsTrialFinished) {
			// Trial is over.
			Utility.getInstance().setTranslateStatus(conversation(), false, translateTo, new SetTranslateConversation.Callback(this) {
				@Override
				public void success() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ChatActivity.this, getString(R.string.toast_trial_over), Toast.LENGTH_SHORT).show();
							isTranslateActive = false;
							updateTranslateActiveUI();
							mIvmLanguageOnOffLogo.setEnabled(false);
						}
					});
				}

				@Override
				public void fail() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ChatActivity.this, getString(R.string.toast_trial_over_failure), Toast.LENGTH_LONG).show();
							isTranslateActive = false;
							updateTranslateActiveUI();
							mIvmLanguageOnOffLogo.setEnabled(false);
						}
					});
				}
			});
		}
	}

	/**
	 * Looks up the screen's views, inflates the list header and wires the focus hint, the on/off
	 * label and the language logo; it must run before onCreate attaches the click listeners.
	 */
	private void initComponent() {
		popumenubutton = (Button) findViewById(R.id.popumenubutton);
		// The popup menu button is hidden at once; its menu items are consumed by returning true
		// without doing anything.
		popumenubutton.setVisibility(View.GONE);
		popumenubutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Creating the instance of PopupMenu
				PopupMenu popup = new PopupMenu(ChatActivity.this, popumenubutton);
				// Inflating the Popup using xml file
				popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());

				// registering popup with OnMenuItemClickListener
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						return true;
					}
				});

				popup.show(); // showing popup menu
			}
		}); // closing the setOnClickListener method

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, since it is added to the list as a header in onCreate.
		headerView = layoutInflater.inflate(R.layout.header, null, false);


		chatEditText = (EditText) findViewById(R.id.chat_editText);
		sendChatMessageButton = (Button) findViewById(R.id.send_chat_message_button);
		sendStickerButton = (ImageButton) findViewById(R.id.sticker_button);
		loadmoreButton = (RelativeLayout) headerView.findViewById(R.id.loadmore_button);
		loadmoreButton.setVisibility(View.GONE);
		senderimage = (ImageView) findViewById(R.id.senderimage);

		imgBackButton = (ImageView) findViewById(R.id.img_back_button);

		senderName = (TextView) findViewById(R.id.senderName);
		senderName.setOnClickListener(this);
		// TypeFace
		Typeface topbartextviewFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
		senderName.setTypeface(topbartextviewFont);
		senderName.setTextColor(Color.WHITE);
		senderName.setTextSize(20);

		// Clears the hint while the empty field has focus and sets "Write here" again when it
		// loses focus still empty.
		chatEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus) {

					if (chatEditText.getText().toString().equalsIgnoreCase("")) {
						chatEditText.setHint("");
					}

				} else if (chatEditText.getText().toString().equalsIgnoreCase("")) {

					chatEditText.setHint("Write here");
				}

			}
		});

		mTvLanguageOnOff = (TextView) findViewById(R.id.tv_language_on_off);
		mIvmLanguageOnOffLogo = (ImageView) findViewById(R.id.iv_language_selection_logo);
		// Three cases. With an active trial or a bought product the tap toggles the server state;
		// with a finished trial it opens the buy dialog; otherwise, with no trial used yet, it
		// offers the trial.
		mTvLanguageOnOff.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mIsTrialActive || mHasBoughtTranslation) {
					Utility.getInstance().setTranslateStatus(conversation(), !isTranslateActive, translateTo, new SetTranslateConversation.Callback(ChatActivity.this) {
						@Override
						public void success() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The toast text is picked from the old value just before it
									// is flipped, so "turned off" shows when translation was on.
									Toast.makeText(ChatActivity.this, getString(isTranslateActive ? R.string.toast_translation_turned_off : R.string.toast_translation_turned_on), Toast.LENGTH_SHORT).show();
									isTranslateActive = !isTranslateActive;
									mIvmLanguageOnOffLogo.setEnabled(true);
									updateTranslateActiveUI();
								}
							});
						}

						@Override
						public void fail() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(ChatActivity.this, getString(R.string.toast_translation_turn_on_failure), Toast.LENGTH_LONG).show();
									isTranslateActive = false;
									updateTranslateActiveUI();
								}
							});
						}
					});
				} else if (mIsTrialFinished || (mIsTrialFinished && mHasBoughtTranslation)) {
					dialogBuyTranslation();
				} else {
					dialogLanguageTranslateToggle();
				}
			}
		});

		// The logo opens the target-language dialog, whatever the trial state.
		mIvmLanguageOnOffLogo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogLanguageTranslate();
			}
		});

	}

	/**
	 * Builds a new me-to-friend conversation on every call; sendMessage builds the friend-to-me
	 * one separately.
	 */
	private Conversation conversation() {
		return new Conversation(new UserId(mineUserId), friendUserId);
	}

	@Override
	protected void onResume() {
		// The messages listener is registered here and removed in onPause, so list updates only
		// run while the screen is in the foreground; the labels are refreshed in case state
		// changed while paused.
		super.onResume();
		Utility.hideSoftKeyboard(this);
		Utility.getInstance().getMessagesWorker().addListener(updateMessagesListener);
		updateTranslateActiveUI();
		updateLanguageToUI();
		SessionManager sm = new SessionManager(this);
		sm.setFirstScreen(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Utility.getInstance().getMessagesWorker().removeListener(updateMessagesListener);
	}

	/**
	 * Reads the whole message list from the worker and keeps the entries whose conversation runs
	 * from me to the friend. It also counts how many came from the friend, and that count drives
	 * the avatar blur.
	 */
	private void updateMessages() {
		final UserId me = Utility.getInstance().getPreferences().userId();
		final UserId he = friendUserId;
		final ArrayList<Message> messages = Utility.getInstance().getMessagesWorker().getMessages();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The old count decides whether to scroll to the bottom after the rebuild.
				int oldMessagesCount = listChatData.size();
				listChatData.clear();
				AppLog.Error("ChatActivity.onBackPressed", String.format("Количество сообщений: %d", messages.size()));
				Utility.getInstance().translateCache();
				int numberOfMessages = 0;
				for (int i = 0; i < messages.size(); i++) {
					Message message = messages.get(i);
					if (message.conversation().from().id() != me.id() || message.conversation().to().id() != he.id()) {
						continue;
					}
					// Пропускаем свои сообщения-подмигивания
					if (message.isWink() && message.fromUserId().equals(me))
						continue;
					if (message.fromUserId().equals(he)) {
						numberOfMessages += 1;
					}
					ChatMessageList newMessage = new ChatMessageList();

					// A single space stands in for a missing translation so that splitting on
					// SPLIT_KEY still gives two parts; trailing empty strings are dropped by
					// split, but a space is not.
					if (message.translateText() == null) {
						String msg = message.text() + SPLIT_KEY + " ";
						newMessage.setStrMessage(msg);
					} else {
						String msg = message.text() + SPLIT_KEY + message.translateText();
						newMessage.setStrMessage(msg);
					}
					newMessage.setStrSenderFacebookId(message.fromUserId().toString());
					newMessage.setStrReceiverId(message.toUserId().toString());
					newMessage.setStrSenderId(message.fromUserId().toString());
					newMessage.setIsWink(message.isWink());
					newMessage.setSticker(message.sticker());
					listChatData.add(newMessage);
				}
				// Re-blurs only when the level computed from the friend's message count differs
				// from the current one, and always from the unblurred original. The new bitmap is
				// shown only when the blur returns one.
				if (mOnStartBlurLevel != BitmapUtilities.BlurLevel.LEVEL_0) {
					BitmapUtilities.BlurLevel bLevel = BitmapUtilities.BlurLevel.fromMessagesToBlur(numberOfMessages);
					if (bLevel != mBlurLevel) {
						mBlurLevel = bLevel;
						mSenderImageBitmap = BitmapUtilities.getInstance().blurBitmap(mSenderImageBitmapOriginal, mBlurLevel);
						if (mSenderImageBitmap != null) {
							senderimage.setImageBitmap(mSenderImageBitmap);
						}
					}
				}
				messageAdapter.notifyDataSetChanged();
				// The header occupies list position 0, so setSelection with the row count lands on
				// the last message: with 5 messages the positions run 0 to 5 and position 5 is the
				// last.
				if (oldMessagesCount != listChatData.size()) {
					getListView().setSelection(listChatData.size());
				}
			}
		});
	}

	/**
	 * Called by the messages worker when its list changes; it moves the work to the UI thread, and
	 * updateMessages then posts the list rebuild there once more.
	 */
	private Thunk updateMessagesListener = new Thunk() {
		@Override
		public void action() {
			ChatActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateMessages();
				}
			});
		}
	};

	/**
	 * Posts the message twice, once in the me-to-friend conversation and once in the friend-to-me
	 * one, each with the sticker code selected at call time. After the first post it translates
	 * for this user's side if translation is on; after the second it looks up the friend's
	 * translation setting and translates for his side.
	 */
	private void sendMessage(String text) {
		SendMessage sm1 = new SendMessage(new UserId(mineUserId), friendUserId, new Conversation(new
				UserId(mineUserId), friendUserId), text, Language.English, Language.English, 0, 0,
				mSelectedSticker == null ? null : mSelectedSticker.getProductCode());
		sm1.send(new SendMessage.Callback(this) {
			@Override
			public void success() {
				AppLog.Error("sendMessage[1].success", "ok");
				resetSticker();
				// Translates the sent text into this user's target language and attaches it to the
				// stored message, whose id comes from the callback's message field.
				if (isTranslateActive) {
					TranslateCache cache = Utility.getInstance().translateCache();
					try {
						cache.translate(text, translateTo, new Translate.Callback(ChatActivity.this) {

							@Override
							public void success() {
								Translate.Translation t = response.getFirstTranslation();
								Language guess = t.detectedSourceLanguage();

								TranslateMessage tm = new TranslateMessage(Long.toString(message.id()), t.translatedText(), guess, translateTo, guess, 0);
								// When the detected source language already equals the target, no
								// translation is stored.
								if (!guess.equals(translateTo))
									tm.send(new TranslateMessage.Callback(ChatActivity.this) {
										@Override
										public void success() {
											super.success();
										}
									});
							}

						});
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}

			}

			@Override
			public void fail() {
				resetSticker();
				AppLog.Error("sendMessage[1].fail", "ok");
			}
		});
		// The friend's copy of the conversation; its translation state decides which language his
		// copy is translated into.
		final Conversation conversation = new Conversation(friendUserId, new UserId(mineUserId));
		SendMessage sm2 = new SendMessage(new UserId(mineUserId), friendUserId, conversation, text, Language.English, Language.English, 0, 0, mSelectedSticker == null ? null : mSelectedSticker.getProductCode());
		sm2.send(new SendMessage.Callback(this) {
			@Override
			public void success() {
				AppLog.Error("sendMessage[2].success", "ok");
				resetSticker();
				Utility.getInstance().getTranslateStatus(conversation, new GetTranslateConversation.Callback(ChatActivity.this) {
					@Override
					public void success() {
						// Translation is off on the friend's side, so the text is left as is and
						// only the input is cleared.
						if (!response.active()) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									chatEditText.setText("");
								}
							});
						} else {
							// Held in a local because, inside the inner Translate callback,
							// response refers to that callback's translation result instead.
							final Language hisToLanguage = response.toLanguage();
							TranslateCache cache = Utility.getInstance().translateCache();
							try {
								cache.translate(text, response.toLanguage(), new Translate.Callback(ChatActivity.this) {
									@Override
									public void success() {
										Translate.Translation t = response.getFirstTranslation();
										Language guess = t.detectedSourceLanguage();
										TranslateMessage tm = new TranslateMessage(Long
												.toString(message.id()), t.translatedText(), guess, hisToLanguage, guess, 0);
										if (!guess.equals(hisToLanguage))
											tm.send(new TranslateMessage.Callback(ChatActivity.this) {
												@Override
												public void success() {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															chatEditText.setText("");
														}
													});
												}

												@Override
												public void fail() {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Toast.makeText(ChatActivity.this, getString(R.string.toast_translate_message_failure), Toast.LENGTH_LONG).show();
														}
													});
												}
											});
										else
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													chatEditText.setText("");
												}
											});
									}

								});
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					}

					// A conversation whose status was never set is handled by building an inactive
					// response and running success again, which ends by clearing the input. Any
					// other failure only shows the send-failure toast.
					@Override
					public void fail() {
						resetSticker();
						if (notInitialized) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
								}
							});
							// Статус перевода не задан: считаем перевод выключенным.
							response = new TranslateConversation();
							response.active(false);
							success();
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(ChatActivity.this, getString(R.string.toast_send_message_failure), Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				});
			}

			// The second post failed, so no translation is attempted and the input is left as
			// typed.
			@Override
			public void fail() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ChatActivity.this, getString(R.string.toast_send_message_failure), Toast.LENGTH_LONG).show();
					}
				});
			}
		});
	}

	/**
	 * Called from network callbacks, so it posts to the UI thread; it drops the chosen sticker and
	 * restores the default sticker icon.
	 */
	private void resetSticker() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelectedSticker = null;
				sendStickerButton.setImageResource(R.drawable.sticker_cake);
			}
		});
	}

	/**
	 * Dispatches by view id with separate checks, one action for each of the five wired views.
	 */
	@Override
	public void onClick(View button) {
		if (button.getId() == R.id.send_chat_message_button) {
			String chatMessage = chatEditText.getText().toString().trim();
			// Empty text is rejected unless a sticker is chosen, in which case an empty text is
			// sent along with the sticker.
			if ((chatMessage == null || chatMessage.length() <= 0) && mSelectedSticker == null) {
				Toast.makeText(this, R.string.enter_message, Toast.LENGTH_SHORT).show();
			}
			else {
				Utility.hideSoftKeyboard(this);
				// Sending goes through SetTranslateLanguageAsync, which shows a blocking progress
				// dialog while the text is handed over, then calls sendMessage from onPostExecute.
				new SetTranslateLanguageAsync().executeOnExecutor(mThreadPoolExecutor, new String[]{TRANSLATE_MSG, chatMessage});
			}
		}
		if (button.getId() == R.id.senderimage || button.getId() == R.id.senderName) {
			Utility.getInstance().setMatchedUser(friendUserId, true);
			Intent mIntent = new Intent(this, MatchedUserProfile.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean(Constant.isFromChatScreen, true);
			mIntent.putExtras(bundle);
			startActivity(mIntent);
		}

		// Starts MainActivity with an extra telling it where the user came from; this activity is
		// not finished here.
		if (button.getId() == R.id.img_back_button) {
			Intent backIntent = new Intent(this, MainActivity.class);
			backIntent.putExtra("backfromchatactivity", 2);
			startActivity(backIntent);
		}

		if (button.getId() == R.id.sticker_button) {
			dialogStickers();
		}

	}

	/**
	 * When translation is off, shows the trial offer; activating it records a trial purchase on
	 * the server and then turns translation on. When translation is on, switches it off on the
	 * server and then locally.
	 */
	private void dialogLanguageTranslateToggle() {
		if (!isTranslateActive) {
			mDialog = new Dialog(this);
			mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mDialog.setContentView(R.layout.dialog_language_selection);
			mBtnActivate = (Button) mDialog.findViewById(R.id.btn_activate_language);
			mDialog.show();
			mDialog.setCancelable(true);
			mBtnActivate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// One timestamp is used both in the purchase JSON, twice, and as the start of
					// the trial period.
					long trialActivationTime = System.currentTimeMillis();
					final String trialActivationTimeStr = String.valueOf(trialActivationTime);
					try {
						// The trial ends the number of days given by the trial product's quantity
						// after activation.
						DateTime endDate = new DateTime(trialActivationTime).plusDays(ProductsHelper.Product.TRANSLATE_TRIAL.getQuantity());
						Purchase trialPurchase = new Purchase("inapp", String.format(getString(R.string.json_product_trial), trialActivationTimeStr, trialActivationTimeStr), "");
						com.lorvino.chatlearn.api.v1.Purchase purchaseService = new com.lorvino.chatlearn.api.v1.Purchase(Utility.getInstance().getUserId_2(), trialPurchase, true, new DateTime(trialActivationTime), endDate);
						purchaseService.send(new com.lorvino.chatlearn.api.v1.Purchase.Callback(ChatActivity.this) {
							@Override
							public void success() throws UnsupportedEncodingException {
								// Set before the status call, so even if turning translation on
								// fails, later taps on the label toggle instead of offering the
								// trial again.
								mIsTrialActive = true;
								Utility.getInstance().setTranslateStatus(conversation(), true,  translateTo, new SetTranslateConversation.Callback(ChatActivity.this) {
									@Override
									public void success() {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(ChatActivity.this, getString(R.string.toast_translation_turned_on), Toast.LENGTH_SHORT).show();
												isTranslateActive = true;
												updateTranslateActiveUI();
												mDialog.dismiss();
											}
										});
									}

									@Override
									public void fail() {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(ChatActivity.this, getString(R.string.toast_translation_turn_on_failure), Toast.LENGTH_LONG).show();
												isTranslateActive = false;
												updateTranslateActiveUI();
												mDialog.dismiss();
											}
										});
									}
								});
							}

							@Override
							public void fail() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mDialog.dismiss();
										Toast.makeText(ChatActivity.this, getString(R.string.toast_trial_failure), Toast.LENGTH_SHORT).show();
									}
								});
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			Utility.getInstance().setTranslateStatus(conversation(), false,  translateTo, new SetTranslateConversation.Callback(this) {
				@Override
				public void success() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							isTranslateActive = false;
							Toast.makeText(ChatActivity.this, getString(R.string.toast_translation_turned_off), Toast.LENGTH_SHORT).show();
							updateTranslateActiveUI();
						}
					});
				}

				@Override
				public void fail() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ChatActivity.this, getString(R.string.toast_translation_turn_off_failure), Toast.LENGTH_LONG).show();
							// On failure the flag is left on and the label is redrawn from it.
							updateTranslateActiveUI();
						}
					});
				}
			});
		}
	}

	/**
	 * mSelectedSticker is the sticker attached to the next sent message; it is cleared by
	 * resetSticker, or when the sticker dialog closes without toBeSend set.
	 */
	private ProductsHelper.InAppProduct mSelectedSticker = null;
	private boolean toBeSend;

	/**
	 * Shows the sticker list; checking a sticker selects it and updates the button label. The
	 * button then either opens the star shop, clears the choice, or pays for the sticker with
	 * stars and sends it with an empty text.
	 */
	private void dialogStickers() {
		mDialogStickers = new Dialog(this);
		mDialogStickers.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialogStickers.setContentView(R.layout.dialog_stickers_selection);
		// Reset on every opening so that a dismissal without payment drops the selection.
		toBeSend = false;

		int minStickerPrice = ProductsHelper.getMinStickerPrice();
		mSelectStickerButton = (Button) mDialogStickers.findViewById(R.id.btn_select_sticker);
		// Enabled at first only when the balance is below the cheapest sticker, so the button can
		// open the star shop; otherwise it stays disabled until a sticker is checked. Example:
		// with minimum 10 and 5 stars it reads "buy stars" and is enabled; with 20 stars it waits
		// for a selection.
		mSelectStickerButton.setEnabled(mStarsQuantity < minStickerPrice);
		mSelectStickerButton.setText(mStarsQuantity < minStickerPrice ? R.string.str_dialog_buy_stars : R.string.str_dialog_send_sticker);
		mSelectStickerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The && binds first: it opens the star shop when the selected sticker costs more
				// than the balance, or when the balance is below the cheapest sticker.
				if (mSelectedSticker != null && mStarsQuantity < mSelectedSticker.getPrice() || mStarsQuantity < minStickerPrice) {
					mDialogStickers.dismiss();
					openDialogBuyStars();
				} else if (mSelectedSticker == null) {
					sendStickerButton.setImageResource(R.drawable.sticker_cake);
					mDialogStickers.dismiss();
				} else if (mSelectedSticker != null) {
					// Disabled while the star payment runs so a second tap cannot pay twice.
					mSelectStickerButton.setEnabled(false);
					PurchaseStar purchaseStar = new PurchaseStar(Utility.getInstance().getUserId_2(), mSelectedSticker, null);
					purchaseStar.send(new PurchaseStar.Callback(ChatActivity.this) {
						@Override
						public void success() throws UnsupportedEncodingException {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									new SetTranslateLanguageAsync().executeOnExecutor(mThreadPoolExecutor, new String[]{TRANSLATE_MSG, ""});
									// The paid sticker is still to be sent: closing the dialog must not drop it.
									toBeSend = true;
									mDialogStickers.dismiss();
								}
							});
							// Reloads the own profile after paying, to store it in Utility and
							// refresh the cached star balance.
							Preferences userInfo = Utility.getInstance().getPreferences();
							GetPreferences gp = new GetPreferences(userInfo.userId(), PreferencesFields.ALL);
							gp.send(new GetPreferences.Callback(ChatActivity.this) {
								@Override
								public void success() {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											PreferencesFields pf = new PreferencesFields().andAll();
											Utility.getInstance().setPreferences(preferences, pf);
											mStarsQuantity = preferences.score().intValue();
										}
									});
								}

								@Override
								public void fail() {
									Log.e(TAG, "Не могу войти на наш сервер.");
								}
							});
						}

						@Override
						public void fail() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mDialogStickers.dismiss();
									Toast.makeText(ChatActivity.this, getString(R.string.toast_sticker_failure), Toast.LENGTH_SHORT).show();
								}
							});
						}
					});
				} else {
					toBeSend = true;
					sendStickerButton.setImageResource(mSelectedSticker.getImage());
					mDialogStickers.dismiss();

				}
			}
		});

		mDialogStickers.show();
		mDialogStickers.setCancelable(true);

		final ListView stickersView = (ListView) mDialogStickers.findViewById(R.id.stickers_list);
		// The check listener records the sticker in both the adapter and the activity, shows it on
		// the sticker button and sets the label by whether the balance covers its price; every
		// change redraws the list so only the chosen radio stays checked.
		stickersView.setAdapter(new StickerAdapter(ChatActivity.this, new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ProductsHelper.InAppProduct sticker = (ProductsHelper.InAppProduct) buttonView.getTag();
				if (isChecked) {
					mSelectStickerButton.setEnabled(true);
					((StickerAdapter) stickersView.getAdapter()).setSelected(sticker);
					mSelectedSticker = sticker;
					sendStickerButton.setImageResource(sticker.getImage());
					mSelectStickerButton.setText(mStarsQuantity < mSelectedSticker.getPrice() ? R.string.str_dialog_buy_stars : R.string.str_dialog_send_sticker);
				}
				((StickerAdapter) stickersView.getAdapter()).notifyDataSetChanged();
			}
		}));
		// Without toBeSend, closing the dialog throws the selection away and restores the default
		// icon.
		mDialogStickers.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!toBeSend) {
					mSelectedSticker = null;
					sendStickerButton.setImageResource(R.drawable.sticker_cake);
				}
			}
		});
	}

	/**
	 * Lists the stickers from ProductsHelper with one radio button each. getCount, getItem and
	 * getView are overridden to read mStickers, so the ArrayAdapter's own item storage and
	 * resource id are not used.
	 */
	public class StickerAdapter extends ArrayAdapter {
		LayoutInflater mInflater;
		CompoundButton.OnCheckedChangeListener mListener;
		ProductsHelper.InAppProduct mSelectedStickerAdapter = null;
		List<ProductsHelper.InAppProduct> mStickers = ProductsHelper.getStickers();

		public StickerAdapter(Context context, CompoundButton.OnCheckedChangeListener listener) {
			// The -1 resource id is never inflated, because getView is overridden.
			super(context, -1);
			mInflater = ((Activity) context).getLayoutInflater();
			mListener = listener;
		}

		@Override
		public int getCount() {
			return mStickers.size();
		}

		@Override
		public ProductsHelper.InAppProduct getItem(int position) {
			return mStickers.get(position);
		}

		public class StickerHolder {
			ImageView image;
			RadioButton radio;
			TextView title;
			TextView price;
		}

		/**
		 * Uses a view holder. The check listener is attached once, at inflation, and the radio's
		 * tag is reset on every bind, so the listener always reads the sticker of the row it
		 * currently shows.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ProductsHelper.InAppProduct sticker = getItem(position);
			StickerHolder viewHolder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.sticker_item, null);
				viewHolder = new StickerHolder();
				viewHolder.radio = ((RadioButton) convertView.findViewById(R.id.sticker_radio));
				viewHolder.image = ((ImageView) convertView.findViewById(R.id.sticker_image));
				viewHolder.title = ((TextView) convertView.findViewById(R.id.sticker_title));
				viewHolder.price = ((TextView) convertView.findViewById(R.id.sticker_price));
				convertView.setTag(viewHolder);
				viewHolder.radio.setOnCheckedChangeListener(mListener);
				viewHolder.title.setVisibility(View.GONE);
			} else {
				viewHolder = (StickerHolder) convertView.getTag();
			}
			// The tag is set before setChecked, because setChecked can fire the listener, which
			// reads the tag.
			viewHolder.radio.setTag(sticker);
			// Checked state is only forced once a selection exists; before that the radios keep
			// whatever state the user gave them.
			if (mSelectedStickerAdapter != null) {
				viewHolder.radio.setChecked(mSelectedStickerAdapter.equals(sticker));
			}
			viewHolder.price.setVisibility(View.VISIBLE);
			viewHolder.image.setImageResource(sticker.getImage());
			viewHolder.title.setText(sticker.getTitle());
			viewHolder.price.setText(String.valueOf(sticker.getPrice()));
			return convertView;
		}

		/**
		 * Stores the selection that getView uses to check one radio and uncheck the rest.
		 */
		public void setSelected(ProductsHelper.InAppProduct selectedSticker) {
			mSelectedStickerAdapter = selectedSticker;
		}
	}

	/**
	 * Both spinners share one adapter over Utility's language list; the target spinner starts at
	 * translateTo.position(), which must be a valid index into that list.
	 */
	private void initDialogView() {
		mBtnTranslate = (Button) mDialogTranslate.findViewById(R.id.btn_translate);
		spinnerLanguageFrom = (Spinner) mDialogTranslate.findViewById(R.id.spinner_language_from);
		spinnerLanguageTo = (Spinner) mDialogTranslate.findViewById(R.id.spinner_language_to);

		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, Utility.getInstance().getLanguageList());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerLanguageFrom.setAdapter(adapter);
		spinnerLanguageTo.setAdapter(adapter);

		spinnerLanguageTo.setSelection(translateTo.position());
	}

	/**
	 * Lets the user choose a target language. Confirming turns translation on with that language
	 * on the server, and the dialog closes straight away without waiting for the reply.
	 */
	private void dialogLanguageTranslate() {
		mDialogTranslate = new Dialog(this);
		mDialogTranslate.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialogTranslate.setContentView(R.layout.dialog_language_translate);
		initDialogView();
		mDialogTranslate.show();
		mDialogTranslate.setCancelable(true);

		final Utility u = Utility.getInstance();
		u.getPreferences();

		mBtnTranslate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The previous language is captured so the failure toast can name both languages.
				final Language previous = translateTo;
				// The spinner shows native names, which byNativeName maps back to a Language.
				final Language newLanguage = LanguageEnum.byNativeName(spinnerLanguageTo.getSelectedItem().toString());
				Utility.getInstance().setTranslateStatus(conversation(), true, newLanguage, new SetTranslateConversation.Callback(ChatActivity.this) {
					@Override
					public void success() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								isTranslateActive = true;
								translateTo = newLanguage;
								updateLanguageToUI();
								updateTranslateActiveUI();
								Toast.makeText(ChatActivity.this, String.format(getString(R.string.toast_language_changed), translateTo.englishName()), Toast.LENGTH_SHORT).show();
							}
						});
					}

					@Override
					public void fail() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ChatActivity.this, String.format(getString(R.string.toast_language_changing_failure), previous.englishName(), newLanguage.englishName()), Toast.LENGTH_LONG).show();
							}
						});
					}
				});
				mDialogTranslate.dismiss();
			}
		});
	}

	/**
	 * Passes the result to both billing paths, the translation purchase helper and the star
	 * dialog, so whichever started the purchase receives its result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mHelper!=null) {
			mHelper.handleActivityResult(requestCode, resultCode, data);
		}
		if (mBuyStarsDialog != null) {
			mBuyStarsDialog.handleActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Builds the star dialog once; after a successful purchase the star balance is reread from the
	 * updated preferences.
	 */
	@Override
	public void openDialogBuyStars() {
		if (mBuyStarsDialog == null) {
			mBuyStarsDialog = new BuyStarsDialog(ChatActivity.this, new BuyStarsDialog.OnBuyResult() {
				@Override
				public void onSuccess() {
					mStarsQuantity = Utility.getInstance().getPreferences().score().intValue();
				}
			});
		}
		mBuyStarsDialog.showDialog();
	}

	/**
	 * Builds the translation shop: creates a fresh IabHelper, queries the three translation SKUs
	 * and adds a radio button for each one found. The buy button stays disabled until the
	 * inventory arrives, then launches the purchase for the checked option.
	 */
	private void dialogBuyTranslation() {
		mDialogBuyTranslator = new Dialog(this);
		mDialogBuyTranslator.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialogBuyTranslator.setContentView(R.layout.dialog_buy_translator);

		final Button lBuyButton = (Button) mDialogBuyTranslator.findViewById(R.id.btn_buy);
		final RadioGroup lTranslateOptions = (RadioGroup) mDialogBuyTranslator.findViewById(R.id.translate_options_radio_group);
		lBuyButton.setEnabled(false);
		mDialogBuyTranslator.show();
		mDialogBuyTranslator.setCancelable(true);

		// prepare IAB
		mHelper = new IabHelper(ChatActivity.this, com.lorvino.chatlearn.preferences.Constants.GoogleInAppBillingKey);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
					if (result.isFailure()) {
						Log.e(TAG, "Problem returning inventory: " + result);
						Toast.makeText(ChatActivity.this, getString(R.string.toast_list_of_products_failure), Toast.LENGTH_SHORT).show();
						return;
					}
					// The progress view is hidden and buying allowed only after a successful
					// query; on failure the button stays disabled.
					mDialogBuyTranslator.findViewById(R.id.progress_translate_options).setVisibility(View.GONE);
					lBuyButton.setEnabled(true);
					// Day, week and month products are looked up by SKU; a SKU the store does not
					// return gets no radio button.
					SkuDetails day = inventory.getSkuDetails(ProductsHelper.Product.TRANSLATE_1.getSku());
					SkuDetails week = inventory.getSkuDetails(ProductsHelper.Product.TRANSLATE_7.getSku());
					SkuDetails month = inventory.getSkuDetails(ProductsHelper.Product.TRANSLATE_30.getSku());
					if (day != null) {
						RadioButton lDayRadio = new RadioButton(ChatActivity.this);
						lDayRadio.setText(getText(R.string.str_dialog_one_day) + " " + day.getPrice());
						lDayRadio.setTag(day.getSku());
						//noinspection ResourceType
						lDayRadio.setId(1000);
						lTranslateOptions.addView(lDayRadio);
						Log.d(TAG, "Day product details: " + day.getTitle() + ' ' + day.getDescription() + ' ' + day.getSku() + ' ' + day.getPrice() + ' ' + day.getType());
					}
					if (week != null) {
						RadioButton lWeekRadio = new RadioButton(ChatActivity.this);
						lWeekRadio.setText(getText(R.string.str_dialog_one_week) + " " + week.getPrice());
						lWeekRadio.setTag(week.getSku());
						//noinspection ResourceType
						lWeekRadio.setId(1001);
						lTranslateOptions.addView(lWeekRadio);
						// The week option is checked by default when it exists.
						lWeekRadio.setChecked(true);

						Log.d(TAG, "Week product details: " + week.getTitle() + ' ' + week.getDescription() + ' ' + week.getSku() + ' ' + week.getPrice() + ' ' + week.getType());
					}
					if (month != null) {
						RadioButton lMonthRadio = new RadioButton(ChatActivity.this);
						lMonthRadio.setText(getText(R.string.str_dialog_one_month) + " " + month.getPrice());
						lMonthRadio.setTag(month.getSku());
						//noinspection ResourceType
						lMonthRadio.setId(1002);
						lTranslateOptions.addView(lMonthRadio);

						Log.d(TAG, "Month product details: " + month.getTitle() + ' ' + month.getDescription() + ' ' + month.getSku() + ' ' + month.getPrice() + ' ' + month.getType());
					}
				}
			};

			@Override
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Log.e(TAG, "Problem while retrieving list of products: " + result);
					Toast.makeText(ChatActivity.this, getString(R.string.toast_list_of_products_failure), Toast.LENGTH_SHORT).show();
				}

				// query all the products that is avaliable for purchase
				mHelper.queryInventoryAsync(true, ProductsHelper.getTranslationProducts(), mQueryFinishedListener);
			}
		});

		final Utility u = Utility.getInstance();
		u.getPreferences();

		lBuyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lBuyButton.setEnabled(false);
				// The checked radio's tag holds its SKU, and its id doubles as the request code
				// that onActivityResult passes back to mHelper. Example: choosing the week option
				// launches with request code 1001.
				int lSelectedRadioId = lTranslateOptions.getCheckedRadioButtonId();
				String lSelectedSku = lTranslateOptions.findViewById(lSelectedRadioId).getTag().toString();
				mHelper.launchPurchaseFlow(ChatActivity.this, lSelectedSku, lSelectedRadioId, mPurchaseFinishedListener, u.getUserId_2().toString());
				mDialogBuyTranslator.dismiss();
			}
		});
	}
	/**
	 * After a successful store purchase, records it on the server with a period from the purchase
	 * time plus the product's quantity in days, reloads the profile and turns translation on for
	 * this conversation. The purchase is consumed whatever the server replies.
	 */
	public IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			if (result.isFailure()) {
				// Handle error
				Log.e(TAG, "Error purchasing: " + result);
				return;
			} else {
				Log.i(TAG, "Purchasing: " + result + " purchase: " + info.toString() + " signature: " + info.getSignature());
				ProductsHelper.Product product = ProductsHelper.Product.bySku(info.getSku());
				// A SKU that matches no known product is not sent to the server but is still
				// consumed.
				if (product != null) {
					com.lorvino.chatlearn.api.v1.Purchase purchaseService = new com.lorvino.chatlearn.api.v1.Purchase(Utility.getInstance().getUserId_2(), info, false, new DateTime(info.getPurchaseTime()), new DateTime(info.getPurchaseTime()).plusDays(product.getQuantity()));
					purchaseService.send(new com.lorvino.chatlearn.api.v1.Purchase.Callback(ChatActivity.this) {
						@Override
						public void success() throws UnsupportedEncodingException {
							Preferences userInfo = Utility.getInstance().getPreferences();
							GetPreferences gp = new GetPreferences(userInfo.userId(), PreferencesFields.ALL);
							gp.send(new GetPreferences.Callback(ChatActivity.this) {
								@Override
								public void success() {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											PreferencesFields pf = new PreferencesFields().andAll();
											Utility.getInstance().setPreferences(preferences, pf);
											Utility.getInstance().setTranslateStatus(conversation(), true, translateTo, new SetTranslateConversation.Callback(ChatActivity.this) {
												@Override
												public void success() {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Toast.makeText(ChatActivity.this, getString(R.string.toast_translation_turned_on), Toast.LENGTH_SHORT).show();
															isTranslateActive = true;
															// Marked bought only after translation is switched
															// on, so later taps on the label toggle instead of
															// opening the shop.
															mHasBoughtTranslation = true;
															mIvmLanguageOnOffLogo.setEnabled(true);
															updateTranslateActiveUI();
														}
													});
												}

												@Override
												public void fail() {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Toast.makeText(ChatActivity.this, getString(R.string.toast_translation_turn_on_failure), Toast.LENGTH_LONG).show();
															isTranslateActive = false;
															updateTranslateActiveUI();
														}
													});
												}
											});
										}
									});
								}

								@Override
								public void fail() {
									Log.e(TAG, "Не могу войти на наш сервер.");
								}
							});
						}

						@Override
						public void fail() {
							Toast.makeText(ChatActivity.this, getString(R.string.toast_purchase_failure), Toast.LENGTH_SHORT).show();
						}
					});
				}
				// consume the purchase so it can be bought again
				mHelper.consumeAsync(info, new IabHelper.OnConsumeFinishedListener() {
					@Override
					public void onConsumeFinished(Purchase purchase, IabResult result) {
						Log.e(TAG, "Consumed product: " + result);
					}
				});
			}
		}
	};
	/**
	 * Only touches the language dialog's spinner, which is null until that dialog has been opened
	 * once; a null target language falls back to the user's chat language.
	 */
	private void updateLanguageToUI() {
		Utility u = Utility.getInstance();
		Preferences p = u.getPreferences();
		if (spinnerLanguageTo != null) {
			if(translateTo != null)
				spinnerLanguageTo.setSelection(translateTo.position());
			else
				spinnerLanguageTo.setSelection(p.chatLanguage().position());
		}
	}

	/**
	 * Label text, colour and logo background all follow isTranslateActive; call it after every
	 * change to that flag.
	 */
	private void updateTranslateActiveUI() {
		if (isTranslateActive) {
			mTvLanguageOnOff.setText("on");
			mTvLanguageOnOff.setTextColor(Color.WHITE);
			mIvmLanguageOnOffLogo.setBackgroundResource(R.drawable.translate_enable);
		} else {
			mTvLanguageOnOff.setText("off");
			mTvLanguageOnOff.setTextColor(Color.BLACK);
			mIvmLanguageOnOffLogo.setBackgroundResource(R.drawable.translate_disable);
		}
	}

	/**
	 * Shows a non-cancellable progress dialog while doing one of three jobs named by the first
	 * parameter, then returns that code so onPostExecute can finish the job on the UI thread.
	 */
	class SetTranslateLanguageAsync extends AsyncTask<String, String, String> {

		private ProgressDialog progressDialog;
		String messageResponse = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(ChatActivity.this, "", "Please wait....    ");
			progressDialog.setCancelable(false);
		}

		@Override
		protected String doInBackground(String... params) {

			// Saves the preferences to their keys and sends them to the server; the UI is then
			// refreshed in onPostExecute.
			if (params[0].equals(TRANSLATE_SET_ACTIVATE)) {
				Utility u = Utility.getInstance();
				u.savePreferencesToKeys();
				u.sendPreferences(ChatActivity.this);
			} else if (params[0].equals(TRANSLATE_GET_ACTIVATION)) {
				// Turns the cached flag into "1" or "0", where a missing flag counts as "0"; the
				// value is only logged.
				Utility u = Utility.getInstance();
				if (u.getPreferences().translateActive() == null)
					messageResponse = "0";
				else
					messageResponse = u.getPreferences().translateActive() ? "1" : "0";
			} else if (params[0].equals(TRANSLATE_MSG)) {
				// Only stores the text; the send itself happens in onPostExecute because it
				// touches views.
				mMSG = params[1];
			}
			if (messageResponse != null)
				Log.e(TAG, messageResponse);
			return params[0];
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if (result.equalsIgnoreCase(TRANSLATE_GET_ACTIVATION)) {
				updateLanguageToUI();
				updateTranslateActiveUI();
			}
			else if (result.equalsIgnoreCase(TRANSLATE_SET_ACTIVATE)) {
				updateLanguageToUI();
				updateTranslateActiveUI();
			}
			else if (result.equalsIgnoreCase(TRANSLATE_MSG)) {
				// Sends, rebuilds the list from the worker, and clears both the input and the
				// stored text.
				sendMessage(mMSG);
				updateMessages();
				chatEditText.setText("");
				mMSG = "";
			}
		}
	}

	/**
	 * Renders listChatData, which it shares with the activity. Each row holds both an outgoing and
	 * an incoming layout, and getView shows one of them by comparing the sender with the own user
	 * id.
	 */
	public class AwesomeAdapter extends BaseAdapter {
		private ArrayList<ChatMessageList> mMessages;
		private Context mContext;

		public AwesomeAdapter(Context context, ArrayList<ChatMessageList> messages) {
			mContext = context;
			mMessages = messages;
		}

		@Override
		public int getCount() {
			return mMessages.size();
		}

		@Override
		public Object getItem(int position) {
			return mMessages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Splits each stored string into original text and translation, shows a wink text in place
		 * of the original for winks, hides empty parts, and sets the avatar and sticker for the
		 * side it shows.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ChatMessageList message = (ChatMessageList) this.getItem(position);

			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = LayoutInflater.from(mContext).inflate(R.layout.sms_row, parent, false);
				holder.messageOut = (TextView) convertView.findViewById(R.id.message_text);
				holder.messageIN = (TextView) convertView.findViewById(R.id.message_text_in);
				holder.userImageview = (RoundedImageView) convertView.findViewById(R.id.userImageview);
				holder.senderImageview = (RoundedImageView) convertView.findViewById(R.id.userImageview_in);
				holder.chatedate = (TextView) convertView.findViewById(R.id.chatedate);
				holder.chatTime = (TextView) convertView.findViewById(R.id.chatTime);
				holder.llChatMain = (RelativeLayout) convertView.findViewById(R.id.llChatManin);
				holder.llChatChild = (RelativeLayout) convertView.findViewById(R.id.outgoing_lyt);
				holder.llChatChildIn = (RelativeLayout) convertView.findViewById(R.id.lyt_incomming);
				holder.converMessageOut = (TextView) convertView.findViewById(R.id.tv_converted_message_text);
				holder.convertMessageIn = (TextView) convertView.findViewById(R.id.tv_converted_message_text_in);
				holder.stickerIn = (ImageView) convertView.findViewById(R.id.message_sticker_in);
				holder.stickerOut = (ImageView) convertView.findViewById(R.id.message_sticker);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Log.i(TAG, "getView userFacebookid........." + mineUserId + ".........." +
					"getStrSenderFacebookId........." + message.getStrSenderFacebookId());

			if (mineUserId.equals("" + message.getStrSenderFacebookId())) {
				holder.llChatChild.setVisibility(View.VISIBLE);
				holder.llChatChildIn.setVisibility(View.GONE);

				String msg = message.getStrMessage();
				String[] msgArray = msg.split(SPLIT_KEY);
				// Pads the split result to two parts. A message stored as "SPLIT" splits into
				// nothing and becomes two empty parts, and "hiSPLIT" becomes "hi" with an empty
				// translation.
				if (msgArray.length < 2) {
					Log.e(TAG, "Wrong msgArray length! " + msg);
					if (msgArray.length == 0) {
						msgArray = new String[]{"", ""};
					} else {
						msgArray = new String[]{msgArray[0], ""};
					}
				}
				if (message.getIsWink()) {
					holder.messageOut.setVisibility(View.VISIBLE);
					holder.messageOut.setText(getText(R.string.wink_message_out));
				} else {
					// An empty original, as in a sticker-only message, hides the text view instead
					// of showing an empty bubble.
					if (msgArray[0] == null || msgArray[0].trim().isEmpty()) {
						holder.messageOut.setVisibility(View.GONE);
					}else {
						holder.messageOut.setVisibility(View.VISIBLE);
						holder.messageOut.setText(msgArray[0]);
					}
				}
				try {
					String cMsg = msgArray[1];
					// The single-space placeholder trims to empty, so a message without a
					// translation hides the translation line.
					if (cMsg == null || cMsg.trim().isEmpty()) {
						holder.converMessageOut.setVisibility(View.GONE);
					}else {
						holder.converMessageOut.setVisibility(View.VISIBLE);
						holder.converMessageOut.setText(cMsg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				aQuery.id(holder.userImageview).image(photoOneUrl);
				// A sticker code that maps to no known product hides the sticker view.
				if (message.getSticker() == null)
					holder.stickerOut.setVisibility(View.GONE);
				else {
					holder.stickerOut.setVisibility(View.VISIBLE);
					ProductsHelper.InAppProduct sticker = ProductsHelper.InAppProduct.byCode(message.getSticker());
					if (sticker != null) {
						holder.stickerOut.setVisibility(View.VISIBLE);
						holder.stickerOut.setImageResource(sticker.getImage());
					} else
						holder.stickerOut.setVisibility(View.GONE);
				}

			} else {
				holder.llChatChild.setVisibility(View.GONE);
				holder.llChatChildIn.setVisibility(View.VISIBLE);

				String msg = message.getStrMessage();
				String[] msgArray = msg.split(SPLIT_KEY);
				if (msgArray.length < 2) {
					Log.e(TAG, "Wrong msgArray length! " + msg);
					if (msgArray.length == 0) {
						msgArray = new String[]{"", ""};
					} else {
						msgArray = new String[]{msgArray[0], ""};
					}
				}

				if (message.getIsWink()) {
					holder.messageIN.setVisibility(View.VISIBLE);
					// The wink text's "$0" placeholder is replaced by the friend's shown name, or
					// by a fallback string while his profile has not loaded.
					holder.messageIN.setText(getText(R.string.wink_message_in).toString().replace("$0", friendInfo == null ? getString(R.string.wink_user_fail) : friendInfo.shownName()));
				} else {
					if (msgArray[0] == null || msgArray[0].trim().isEmpty()) {
						holder.messageIN.setVisibility(View.GONE);
					}else {
						holder.messageIN.setVisibility(View.VISIBLE);
						holder.messageIN.setText(msgArray[0]);
					}
				}
				try {
					String cMsgIn = msgArray[1];
					if (cMsgIn == null || cMsgIn.trim().isEmpty()) {
						holder.convertMessageIn.setVisibility(View.GONE);
					} else {
						holder.convertMessageIn.setVisibility(View.VISIBLE);
						holder.convertMessageIn.setText(cMsgIn);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Incoming rows use the current blurred avatar, so they follow the blur level set
				// in updateMessages.
				if (mSenderImageBitmap != null)
					holder.senderImageview.setImageBitmap(mSenderImageBitmap);

				if (message.getSticker() == null) {
					holder.stickerIn.setVisibility(View.GONE);
				} else {
					holder.stickerIn.setVisibility(View.VISIBLE);
					ProductsHelper.InAppProduct sticker = ProductsHelper.InAppProduct.byCode(message.getSticker());
					if (sticker != null) {
						holder.stickerIn.setVisibility(View.VISIBLE);
						holder.stickerIn.setImageResource(sticker.getImage());
					} else
						holder.stickerIn.setVisibility(View.GONE);
				}
			}

			return convertView;
		}

		/**
		 * Caches the row's views in the convertView tag so recycled rows skip findViewById.
		 */
		private class ViewHolder {
			RoundedImageView senderImageview, userImageview;
			TextView messageOut, messageIN, chatedate, chatTime;
			RelativeLayout llChatMain, llChatChild, llChatChildIn;
			TextView converMessageOut, convertMessageIn;
			ImageView stickerIn, stickerOut;
		}
	}

}
