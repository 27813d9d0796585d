package com.android.slidingmenu;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.andtinder.model.CardModel;
import com.andtinder.view.CardContainer;
import com.elky.chatplus.R;
import com.lorvino.WorkerMessages;
import com.lorvino.chatlearn.TestServer;
import com.lorvino.chatlearn.api.v1.model.UserId;

import org.robolectric.Robolectric;

/** The main screen's deck of matches, opened for a signed-in user. */
public class Deck {

	public final MainActivity activity;
	public final CardContainer cards;

	/** Signs the user in, opens the main screen and waits for the deck of matches. */
	public Deck(UserId me) {
		Users.signIn(me);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		cards = (CardContainer) activity.findViewById(R.id.cardContainer);
		// the messages worker's poll, which starts the search, now instead of within 5 s
		WorkerMessages.getInstance().fetchMessages();
		final View buttons = activity.findViewById(R.id.like_dislike_container);
		assertTrue(TestServer.idleUntil(() -> buttons.getVisibility() == View.VISIBLE));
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
}
