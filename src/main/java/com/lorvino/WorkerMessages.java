/*
 * A single background thread that polls the server every five seconds for the set user's messages,
 * merges them into a list kept in id order, and then calls the registered listeners. getInstance
 * creates and starts the thread on its first call. Each pass fetches only once setUserId has given
 * a non-null user, and setContext must supply a context before vibration or the wink fallback text
 * runs. lastMessageId follows the highest id held and is sent with each request. On any fetch
 * after the first, a new message whose status is Translated becomes Delivered and raises a
 * notification, unless the logged-in user sent it.
 */
package com.lorvino;

import android.app.Notification;
import android.content.Context;
import android.os.Vibrator;

import com.talrodor.Chatandlearn.utility.AppLog;
import com.talrodor.Chatandlearn.utility.Utility;
import com.talrodor.androidpushnotifications.ChatActivity;
import com.elky.chatplus.R;
import com.lorvino.chatlearn.api.v1.GetMessages;
import com.lorvino.chatlearn.api.v1.GetPreferences;
import com.lorvino.chatlearn.api.v1.model.Message;
import com.lorvino.chatlearn.api.v1.model.PreferencesFields;
import com.lorvino.chatlearn.api.v1.model.UserId;
import com.lorvino.utils.Thunk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class WorkerMessages extends Thread {
	/**
	 * Set and started by getInstance on its first call.
	 */
	public static WorkerMessages instance = null;

	/**
	 * Zero means nothing has been loaded yet, and mergeMessages uses that to mark first-load
	 * messages as delivered without notifying.
	 */
	private long lastMessageId = 0L;
	private boolean isSafe = false;
	private boolean isCanceled = false;
	public ArrayList<Message> messages = new ArrayList<Message>();

	private UserId from = null;
	private Context context = null;

	private ArrayList<Thunk> listeners = new ArrayList<Thunk>();

	public void setUserId(UserId userId) {
		from = userId;
	}

	public void setContext(Context newContext) {
		context = newContext;
	}

	/**
	 * run checks this before each fetch; it turns true once setUserId has given a non-null user.
	 */
	public boolean isSafe() {
		return from != null;
	}

	/**
	 * Duplicates are ignored, so each listener runs once per callListeners.
	 */
	public void addListener(Thunk listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(Thunk listener) {
		// Loops until remove returns false, so every copy of the listener is dropped.
		while (listeners.remove(listener)) {
		}
	}

	public void callListeners() {
		// A copy, because a listener may remove itself while the listeners are being called.
		for (Thunk listener : new ArrayList<Thunk>(listeners)) {
			listener.action();
		}
	}

	/**
	 * Later calls return the same thread, which is already running.
	 */
	public static WorkerMessages getInstance() {
		if (instance == null) {
			instance = new WorkerMessages();
			instance.start();
		}
		return instance;
	}

	public ArrayList<Message> getMessages() {
		return messages;
	}

	/**
	 * Requests the messages after lastMessageId for the user from; on success it merges them,
	 * calls the listeners and logs how many were added.
	 */
	public void fetchMessages() {
		GetMessages gm = new GetMessages(from, lastMessageId);
		gm.send(new GetMessages.Callback(Utility.getInstance().getCurrentActivity()) {

			@Override
			public void success() {
				int cnt = mergeMessages(messages);
				callListeners();
				AppLog.Error("WorkerMessages.getMessages", "messages: %d", cnt);
			}

			@Override
			public void fail() {
				AppLog.Error("WorkerMessages.getMessages.fail", "fail");
			}

		});
	}

	/**
	 * Replaces every entry with the same id and returns true only when it appends. Example: ids
	 * 3,5; incoming 5 replaces it and returns false; incoming 7 is appended and returns true.
	 */
	private boolean mergeMessage(Message incoming) {

		boolean found = false;
		for (int i = 0; i < messages.size(); i++) {
			if (messages.get(i).id() == incoming.id()) {
				found = true;
				messages.set(i, incoming);
			}
		}
		if (!found) {
			messages.add(incoming);
			return true;
		}
		return false;
	}

	/**
	 * Sorted ascending by id, so the last element carries the highest id, which then becomes
	 * lastMessageId.
	 */
	private void sortMessages() {
		Collections.sort(messages, new Comparator<Message>() {
			@Override
			public int compare(Message lhs, Message rhs) {
				return (int) (lhs.id() - rhs.id());
			}
		});
	}

	// returns count of added messages
	private int mergeMessages(ArrayList<Message> incoming) {
		// Status handling applies only to newly added messages; replaced entries keep the status
		// the server sent.
		int cnt = 0;
		for (int i = 0; i < incoming.size(); i++) {
			Message message = incoming.get(i);
			if (mergeMessage(incoming.get(i))) {

				// on the first fetch, mark as delivered without notifying
				if (message.status() == Message.Translated && lastMessageId == 0) {
					message.status(Message.Delivered);
				}

				// After the first load, a new Translated message becomes Delivered, and a
				// notification follows only when the sender is someone other than the logged-in
				// user.
				if (message.status() == Message.Translated && lastMessageId != 0) {
					message.status(Message.Delivered);

					if (message.fromUserId().id() != Utility.getInstance().getPreferences().userId().id()) {
						if (message.isWink()) {
							// The wink text replaces $0 with the sender's shown name, so the
							// sender's preferences are fetched first on a separate thread.
							final GetPreferences gp = new GetPreferences(message.fromUserId(), PreferencesFields.ALL);
							new Thread() {
								@Override
								public void run() {
									// Find out who winked us
									gp.send(new GetPreferences.Callback(Utility.getInstance().getCurrentActivity()) {

										@Override
										public void success() {
											// Successfully found user, show received wink
											String messageText = Utility.getInstance().getText(R.string.wink_message_notification).toString()
													.replace("$0", preferences.shownName());
											
											sendNotification(message, messageText);
										}

										@Override
										public void fail() {
											// This is fallback in case of fail loading winked user.
											String messageText = Utility.getInstance().getText(R.string.wink_message_notification).toString();
											// Reads context, so setContext must have been called.
											messageText = messageText.replace("$0", context.getText(R.string.wink_user_fail).toString());
											sendNotification(message, messageText);
										}

									});

								}
							}.start();
						} else {
							sendNotification(message, message.text());
						}
					}
				}
				// Counts every added message, whether or not it caused a notification.
				cnt++;
			}
		}
		sortMessages();

		if (messages.size() == 0) {
			// An empty list resets the marker, so the next fetch again behaves as a first load,
			// with no notifications.
			lastMessageId = 0;
		} else {
			lastMessageId = messages.get(messages.size() - 1).id();
		}
		return cnt;
	}

	/**
	 * Picks how to alert. If the current screen is a ChatActivity whose friend is neither the
	 * sender nor the recipient, a vibrating notification is posted. If that chat is open, the
	 * phone only vibrates. On any other screen, the notification uses sound and vibration.
	 */
	private void sendNotification(Message message, String messageText) {
		if(Utility.getInstance().getCurrentActivity() != null && Utility.getInstance().getCurrentActivity() instanceof ChatActivity) {
			ChatActivity ca = (ChatActivity)Utility.getInstance().getCurrentActivity();
			
			if(ca.friendUserId().id() != message.fromUserId().id() && ca.friendUserId().id() != message.toUserId().id()){
				Utility.getInstance().getNotificationManager().notifyMessage(message.fromUserId(), messageText, Notification.DEFAULT_VIBRATE);
			} else {
				// the chat with this user is open, just vibrate
				Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
				// Starts at once, vibrates 100 ms, pauses 1000 ms, then vibrates 300 ms; repeat
				// index -1 plays it once.
				long[] pattern = {0, 100, 1000, 300};
				v.vibrate(pattern, -1);
			}
		} else {
			Utility.getInstance().getNotificationManager().notifyMessage(message.fromUserId(), messageText, Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		}
	}

	@Override
	public void run() {

		// An interrupt during sleep is only logged, and the loop goes on until isCanceled is true.
		while (!isCanceled) {
			if (isSafe()) {
				fetchMessages();
			}

			try {
				sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each Delivered message from that friend becomes Read; every such change cancels the friend's
	 * notification and calls the listeners again.
	 */
	public void markAsRead(UserId friendUserId) {

		for (int i = 0; i < messages.size(); i++) {
			Message message = messages.get(i);
			if (message.fromUserId().id() == friendUserId.id()) {
				if (message.status() == Message.Delivered) {
					message.status(Message.Read);
					Utility.getInstance().getNotificationManager().cancelMessage(friendUserId);
					callListeners();
				}
			}
		}
	}
}
