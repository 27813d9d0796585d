package com.android.slidingmenu;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.andtinder.model.CardModel;
import com.andtinder.view.CardContainer;
import com.elky.chatplus.R;
import com.lorvino.chatlearn.Users;
import com.lorvino.chatlearn.api.v1.model.UserId;

import org.robolectric.Robolectric;

/** The main screen with its deck of matches, opened for a signed-in user. */
public class MainScreen {

	public final MainActivity activity;
	public final CardContainer cards;

	/** Signs the user in, opens the main screen and waits for the first search to fill the deck. */
	public MainScreen(UserId me) {
		Users.signIn(me);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		cards = (CardContainer) activity.findViewById(R.id.cardContainer);
		// the messages worker's poll starts the search
		assertTrue(Users.pollUntil(() -> cards.getAdapter() != null));
	}

	/** Dislikes cards until the user's card is on top: users made by other tests come first. */
	public CardModel showCardOf(UserId user) {
		while (cards.getCurrentCard() != null && !user.equals(cards.getCurrentCard().getId()))
			activity.findViewById(R.id.dislikeButton).performClick();
		assertNotNull(cards.getCurrentCard());
		return cards.getCurrentCard();
	}

	/** The top card's lock button, which carries the card as its tag. */
	public View lockOf(CardModel card) {
		return cards.findViewWithTag(card);
	}

	/** Drags a finger along the view from one part of its width to another (0 left, 1 right). */
	public static void drag(View view, float from, float to) {
		float y = view.getHeight() / 2f;
		float x0 = from * view.getWidth();
		float x1 = to * view.getWidth();
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, x1, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x1, y, 0));
	}
}
