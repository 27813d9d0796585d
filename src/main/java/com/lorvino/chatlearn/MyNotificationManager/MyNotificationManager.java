/*
 * Posts and cancels Android status-bar notifications for incoming chat messages, with one
 * notification slot per conversation partner. A single instance from getInstance keeps a list of
 * partner-to-code pairs, and addPair gives each new partner the next integer from counter.
 * notifyMessage and cancelMessage both go through addPair, so one code serves as both the
 * notification id and the PendingIntent request code. The context is kept in a static field that
 * the constructor and setApplicationContext both overwrite, and every system call reads it.
 */
package com.lorvino.chatlearn.MyNotificationManager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.talrodor.androidpushnotifications.ChatActivity;
import com.elky.chatplus.R;
import com.lorvino.chatlearn.api.v1.model.UserId;
import com.lorvino.chatlearn.preferences.Constants;

import java.util.ArrayList;

public class MyNotificationManager {
	private static MyNotificationManager instance = null;
	private static Context applicationContext = null;

	private ArrayList<ConversationPair> pairs;
	private int counter;

	@SuppressWarnings("deprecation")
	public void notifyMessage(UserId fromUserId, String name_or_login, int flags) {

		// Reusing the partner's code means a second message from the same user replaces the
		// earlier notification rather than adding another.
		ConversationPair cp = addPair(fromUserId);

		Intent resultIntent = new Intent(getApplicationContext(),
				ChatActivity.class);

		resultIntent.putExtra(Constants.FriendUserID, fromUserId.toString());

		resultIntent.putExtra(Constants.NotificationId, cp.notificationCode());

		@SuppressWarnings("static-access")
		PendingIntent resultPendingIntent = PendingIntent.getActivity(
				getApplicationContext(), cp.notificationCode(), resultIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder b = new NotificationCompat.Builder(getApplicationContext())
				.setSmallIcon(R.drawable.h)
				.setContentTitle("Новое сообщение").setContentText(name_or_login)
				.setContentIntent(resultPendingIntent).setDefaults(flags);

		NotificationManager nm = getNotificationManager();
		nm.notify(cp.notificationCode(), b.build());

	}

	public void cancelMessage(UserId fromUserId) {

		// This uses addPair rather than getPair, so cancelling for a partner who was never
		// notified still gives that partner a code.
		ConversationPair cp = addPair(fromUserId);

		getNotificationManager().cancel(cp.notificationCode());

	}

	public static class ConversationPair {

		public ConversationPair(UserId partner_,
				int notification_code_) {
			partner = partner_;
			notification_code = notification_code_;
		}

		UserId partner() {
			return partner;
		}

		int notificationCode() {
			return notification_code;
		}

		private UserId partner;
		private int notification_code;
	}

	public MyNotificationManager(Context applicationContext_) {
		applicationContext = applicationContext_;
		this.pairs = new ArrayList<ConversationPair>();
		// Codes start at 1, so the first partner gets 1 and the second gets 2. Pairs are never
		// removed, so a code stays tied to its partner for the life of the instance.
		counter = 1;
	}

	public NotificationManager getNotificationManager() {
		return (NotificationManager) getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public ConversationPair getPair(UserId partner) {
		for (ConversationPair pair : pairs)
			if (pair.partner().equals(partner))
				return pair;

		return null;
	}

	public ConversationPair addPair(UserId partner) {

		ConversationPair cp = getPair(partner);

		if (cp == null) {
			cp = new ConversationPair(partner, counter++);
			pairs.add(cp);
		}

		return cp;
	}

	/**
	 * Creates the instance on the first call; later calls ignore their argument, so
	 * setApplicationContext is the way to change the context afterwards.
	 */
	public static MyNotificationManager getInstance(Context applicationContext) {
		if (instance == null) {
			instance = new MyNotificationManager(applicationContext);
		}

		return instance;
	}

	public void setApplicationContext(Context applicationContext_) {
		applicationContext = applicationContext_;
	}

	public Context getApplicationContext() {
		return applicationContext;
	}
}
