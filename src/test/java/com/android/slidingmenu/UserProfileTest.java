/*
 * Tests the profile screen reached through the menu. Name, sex and birth date are changed through
 * dialogs and the age seek bar, and saves are confirmed by toasts or read back from the server
 * with Users.load. answer and saved wait for the n-th "Updated." toast, so each save has answered
 * before the next one starts. Other tests check that opening the profile keeps the stored birth
 * date, and that the date picker is rebuilt with the same year after the activity is recreated.
 */
package com.android.slidingmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.elky.chatplus.R;
import com.lorvino.chatlearn.TestServer;
import com.lorvino.chatlearn.Users;
import com.lorvino.chatlearn.api.v1.model.BirthDate;
import com.lorvino.chatlearn.api.v1.model.Preferences;
import com.lorvino.chatlearn.api.v1.model.Sex;
import com.lorvino.chatlearn.api.v1.model.UserId;
import com.talrodor.Chatandlearn.utility.Utility;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {

	@Test
	public void namesSexAndAgeAreSavedAndShown() {
		UserId me = Users.create("Ann", "Lee", Sex.Female, 30);
		MainActivity activity = new MainScreen(me).activity;
		activity.findViewById(R.id.button_menu).performClick();
		activity.findViewById(R.id.profilelayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TextView name = (TextView) activity.findViewById(R.id.usernametextivew);
		assertEquals("Ann Lee", name.getText().toString());

		// The first click edits the first name and the second click the last name, each a separate
		// save counted by its toast.
		name.performClick();
		answer("Jane", 1);
		name.performClick();
		answer("Doe", 2);
		assertEquals("Jane Doe", name.getText().toString());

		activity.findViewById(R.id.maletextviewparentlayout).performClick();
		// The sex change is the third save, so it waits for the third toast.
		saved(3);
		assertEquals("Male", ((TextView) activity.findViewById(R.id.ganderNameTextview)).getText().toString());

		// Dragging the age bar to 75 % opens a date picker. Confirming it sets the age in tvAge,
		// which must differ from the 30 the user was made with.
		MainScreen.drag(activity.findViewById(R.id.seekbartop1), 0f, 0.75f);
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final int age = Integer.parseInt(((TextView) activity.findViewById(R.id.tvAge)).getText().toString());
		assertNotEquals(30, age);
		// the picker is gone before the reply, so this save shows no toast
		assertTrue(TestServer.idleUntil(() -> Users.load(me).birth().age() == age));

		Preferences onServer = Users.load(me);
		assertEquals("Jane", onServer.firstName());
		assertEquals("Doe", onServer.lastName());
		assertEquals(Sex.Male, onServer.sex());
		assertEquals(age, onServer.birth().age());
	}

	@Test
	public void openingTheProfileKeepsTheDayOfBirth() {
		MainActivity activity = new MainScreen(Users.create("Ann", "Lee", Sex.Female, 30)).activity;
		// Born 30 years and 100 days ago, so the age is 30. Opening the profile must keep this
		// exact day rather than rebuild a date from the age.
		Date born = new LocalDate().minusYears(30).minusDays(100).toDate();
		Utility.getInstance().getPreferences().birth(new BirthDate(born));

		openProfile(activity);

		assertEquals("30", ((TextView) activity.findViewById(R.id.tvAge)).getText().toString());
		assertEquals(born, Utility.getInstance().getPreferences().birth().date());
	}

	@Test
	public void datePickerSurvivesRotation() {
		Users.signIn(Users.create("Ann", "Lee", Sex.Female, 30));
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		openProfile(screen.get());
		MainScreen.drag(screen.get().findViewById(R.id.seekbartop1), 0f, 0.75f);
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();

		// recreate destroys and rebuilds the activity; the picker shown afterwards is a new
		// instance with the same year selected.
		screen.recreate();
		shadowOf(Looper.getMainLooper()).idle();

		DatePickerDialog again = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertNotEquals(picker, again);
		assertEquals(picker.getDatePicker().getYear(), again.getDatePicker().getYear());
	}

	private static void openProfile(MainActivity activity) {
		activity.findViewById(R.id.button_menu).performClick();
		activity.findViewById(R.id.profilelayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the text into the open name dialog and sets it. */
	private static void answer(String text, int saves) {
		// The latest alert dialog is the name dialog just opened by the click, and its view is the
		// text field.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		saved(saves);
	}

	/** Waits for the toast of the given save, so the saves reach the server one after another. */
	private static void saved(final int saves) {
		// shownToastCount counts every toast so far in the test, so the count tells which save has
		// answered.
		assertTrue(TestServer.idleUntil(() -> ShadowToast.shownToastCount() == saves));
		assertEquals("Updated.", ShadowToast.getTextOfLatestToast());
	}
}
