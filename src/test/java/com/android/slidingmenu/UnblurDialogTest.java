/*
 * Tests the lock on a card. Each test may buy stars for the user first, then opens the deck
 * through MainScreen and brings bob's card to the top with showCardOf. It then clicks the card's
 * lock, which lockOf finds by the card tag, and acts in the latest dialog. Results are checked in
 * the star count view, the score on the server, the card's blur and toasts.
 */
package com.android.slidingmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.andtinder.model.CardModel;
import com.elky.chatplus.R;
import com.lorvino.chatlearn.TestServer;
import com.lorvino.chatlearn.Users;
import com.lorvino.chatlearn.api.v1.model.Sex;
import com.lorvino.chatlearn.api.v1.model.UserId;
import com.talrodor.Chatandlearn.utility.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The lock on a card of the deck: open the picture for stars, or buy stars. */
@RunWith(RobolectricTestRunner.class)
public class UnblurDialogTest {

	@Test
	public void openSpendsStarsAndShowsCardUnblurred() {
		UserId me = Users.create("Ann", "Lee", Sex.Female, 30);
		UserId bob = Users.create("Bob", "Stone", Sex.Male, 31);
		Users.buyStars(me, 50);
		final MainScreen deck = new MainScreen(me);
		CardModel card = deck.showCardOf(bob);
		assertEquals(View.VISIBLE, deck.lockOf(card).getVisibility());

		deck.lockOf(card).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_open).performClick();

		final TextView stars = (TextView) deck.activity.findViewById(R.id.tv_stars);
		// From 50 stars the open leaves 20, so opening costs 30 here, both on screen and on the
		// server.
		assertTrue(TestServer.idleUntil(() -> "20".equals(stars.getText().toString())));
		assertEquals(20f, Users.load(me).score(), 0f);
		card = deck.cards.getCurrentCard();
		assertEquals(bob, card.getId());
		assertEquals(Integer.valueOf(0), card.getBlur());
		// After opening, bob's card has blur 0 and its lock is hidden.
		assertEquals(View.GONE, deck.lockOf(card).getVisibility());
	}

	@Test
	public void openWithTooFewStarsOnServerFails() {
		UserId me = Users.create("Ann", "Lee", Sex.Female, 30);
		UserId bob = Users.create("Bob", "Stone", Sex.Male, 31);
		Users.buyStars(me, 10);
		final MainScreen deck = new MainScreen(me);
		// the star count on the device is older than the server's
		Utility.getInstance().getPreferences().score(50f);

		// The device shows 50 stars, so open is offered, but the server holds only 10 and refuses.
		// A failure toast appears and the score stays 10.
		deck.lockOf(deck.showCardOf(bob)).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_open).performClick();

		assertTrue(TestServer.idleUntil(() -> deck.activity.getString(R.string.toast_open_photo_failure)
				.equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(10f, Users.load(me).score(), 0f);
	}

	@Test
	public void tooFewStarsOffersOnlyBuyWhichOpensBuyStarsDialog() {
		UserId me = Users.create("Ann", "Lee", Sex.Female, 30);
		UserId bob = Users.create("Bob", "Stone", Sex.Male, 31);
		// With no stars bought, the lock hides open and offers only buy.
		MainScreen deck = new MainScreen(me);

		deck.lockOf(deck.showCardOf(bob)).performClick();
		Dialog lock = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, lock.findViewById(R.id.btn_open).getVisibility());
		lock.findViewById(R.id.btn_buy).performClick();

		Dialog buyStars = ShadowDialog.getLatestDialog();
		assertTrue(buyStars.isShowing());
		// The buy dialog is recognised by its stars_container view.
		assertTrue(buyStars.findViewById(R.id.stars_container) != null);
	}
}
