/*
 * Checks the main screen's buy-stars dialog under Robolectric: a cell's buy button adds stars only
 * when IabHelper's test-paid flag is on, and each cell shows its pack size, with the sale label
 * only on bigger packs. Each test signs a new user in, builds MainActivity and reaches a cell
 * through openStarCell. tearDown clears the flag that the first test turns on, so the next test
 * starts unpaid.
 */
package com.android.slidingmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elky.chatplus.R;
import com.lorvino.billingutils.IabHelper;
import com.lorvino.chatlearn.TestServer;
import com.lorvino.chatlearn.Users;
import com.lorvino.chatlearn.api.v1.model.UserId;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BuyStarsDialogTest {

	@After
	public void tearDown() {
		IabHelper.setTestPaid(false);
	}

	/**
	 * Clicks the main screen's buy button and returns the cell with the given id from the newest
	 * dialog. The cell is looked up only after the stars container is visible; the test fails if
	 * idleUntil never reports that.
	 */
	private static View openStarCell(MainActivity main, int cell) {
		main.findViewById(R.id.button_buy_stars).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		View stars = dialog.findViewById(R.id.stars_container);
		assertTrue(TestServer.idleUntil(() -> stars.getVisibility() == View.VISIBLE));
		return stars.findViewById(cell);
	}

	private static String text(View cell, int id) {
		return ((TextView) cell.findViewById(id)).getText().toString();
	}

	@Test
	public void starsAreBoughtOnlyWhenPaid() {
		UserId ann = Users.create("Ann");
		Users.signIn(ann);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView count = (TextView) main.findViewById(R.id.tv_stars);
		assertTrue(TestServer.idleUntil(() -> count.getText().toString().equals("0")));

		View ten = openStarCell(main, R.id.star_1);
		assertEquals("10", text(ten, R.id.star_product_name));
		ten.findViewById(R.id.star_product_buy_button).performClick();
		// Runs the main looper's queued tasks so the failure toast is already shown when it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.toast_stars_order_failure), ShadowToast.getTextOfLatestToast());
		// With a delta of 0 the score must be exactly 0, so the failed order added nothing.
		assertEquals(0f, Users.load(ann).score(), 0);

		IabHelper.setTestPaid(true);
		View fifty = openStarCell(main, R.id.star_2);
		fifty.findViewById(R.id.star_product_buy_button).performClick();
		// The count goes from 0 to 50 after one purchase in the second cell, so that cell holds
		// the 50-star pack.
		assertTrue(TestServer.idleUntil(() -> count.getText().toString().equals("50")));
		assertEquals(50f, Users.load(ann).score(), 0);
	}

	@Test
	public void cellsShowStarCountAndSaleOnlyOnBigPacks() {
		Users.signIn(Users.create("Ann"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View hundred = openStarCell(main, R.id.star_3);
		assertEquals("100", text(hundred, R.id.star_product_name));
		assertEquals(View.GONE, hundred.findViewById(R.id.tv_sale).getVisibility());
		// Closes the first dialog before the next openStarCell opens a new one and reads the
		// newest dialog.
		ShadowDialog.getLatestDialog().dismiss();
		View fiveHundred = openStarCell(main, R.id.star_5);
		assertEquals(View.VISIBLE, fiveHundred.findViewById(R.id.tv_sale).getVisibility());
	}
}
