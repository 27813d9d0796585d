/*
 * Drives the registration step, where a new user fills in name, sex, birth date, languages and
 * chat filters. What reached the server is checked by loading the preferences back through
 * Users.load. signUp opens the step by walking the launcher and sign-up screens to get a real
 * intent with an id. withoutExtras instead relies on the id stored in the application's
 * preferences. Other tests cover the sex filter set by choosing male, a date picker kept across
 * recreation, and an id the server refuses.
 */
package com.lorvino.chatlearn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.elky.chatplus.R;
import com.lorvino.chatlearn.api.v1.model.BirthDate;
import com.lorvino.chatlearn.api.v1.model.ChatWith;
import com.lorvino.chatlearn.api.v1.model.LanguageEnum;
import com.lorvino.chatlearn.api.v1.model.Preferences;
import com.lorvino.chatlearn.api.v1.model.Sex;
import com.lorvino.chatlearn.api.v1.model.UserId;
import com.talrodor.Chatandlearn.utility.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityRegisterTest {

	@Before
	public void setUp() {
		TestServer.start();
	}

	/** From the launcher through the email sign-up: the intent that opens the registration step. */
	static Intent signUp() {
		// The sign-up link opens ActivitySelect, built here from the intent the start screen's
		// shadow recorded.
		ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
		start.findViewById(R.id.tvDontHaveAccount).performClick();
		ActivitySelect select = Robolectric.buildActivity(ActivitySelect.class, shadowOf(start).getNextStartedActivity()).setup().get();
		((EditText) select.findViewById(R.id.etEmail)).setText(Users.newEmail());
		((EditText) select.findViewById(R.id.etPassword)).setText("pw");
		((EditText) select.findViewById(R.id.etRepeatPassword)).setText("pw");
		// Registration goes through the server, so the next intent is awaited through nextStarted.
		// It is null if nothing starts within ten seconds.
		select.findViewById(R.id.btnYesIWantIt).performClick();
		return TestServer.nextStarted(select);
	}

	/** After the app's launch, the registration step opened with no extras for this stored user id. */
	private static ActivityRegister withoutExtras(long id) {
		// The start screen is built and dropped first, so the step opens after the app's launch.
		// Only then is the id stored, which the step must find with no extras.
		Robolectric.buildActivity(ActivityStart.class).setup();
		Utility.getInstance().getPreferences().id(id);
		return Robolectric.buildActivity(ActivityRegister.class).setup().get();
	}

	@Test
	public void choicesReachServerAndPhotoStepOpens() {
		ActivityRegister activity = Robolectric.buildActivity(ActivityRegister.class, signUp()).setup().get();
		// getLongExtra returns 0 only if the sign-up intent carried no id.
		long id = activity.getIntent().getLongExtra("id", 0);

		((EditText) activity.findViewById(R.id.etFirst)).setText("Ann");
		((EditText) activity.findViewById(R.id.etLast)).setText("Lee");
		activity.findViewById(R.id.lFemale).performClick();

		SeekBar age = (SeekBar) activity.findViewById(R.id.sbAge);
		// Releasing the slider through onStopTrackingTouch is what opens the date picker; the
		// progress value itself is never asserted.
		age.setProgress(12);
		shadowOf(age).getOnSeekBarChangeListener().onStopTrackingTouch(age);
		assertTrue(TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog));
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so 4 is May, giving the 1990-05-15 expected below.
		picker.updateDate(1990, 4, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the picker's callback update the age text before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The expected age comes from BirthDate for the same date, so the check holds on any day
		// the test runs.
		int expectedAge = BirthDate.byString("1990-05-15").age();
		assertEquals(Integer.toString(expectedAge), ((TextView) activity.findViewById(R.id.tvAge)).getText().toString());

		((Spinner) activity.findViewById(R.id.spNativeLanguage)).setSelection(LanguageEnum.Russian.ordinal());
		((Spinner) activity.findViewById(R.id.sChatIn)).setSelection(LanguageEnum.German.ordinal());
		activity.findViewById(R.id.cbAnyone).performClick();
		activity.findViewById(R.id.cbShowMeFemale).performClick();
		// Spinner selections are delivered through the looper, so it is idled before the button
		// reads the choices.
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.btnYesIWantIt).performClick();

		Intent photo = TestServer.nextStarted(activity);
		assertEquals(ActivityPhoto.class.getName(), photo.getComponent().getClassName());
		assertEquals(id, photo.getLongExtra("id", 0));
		// Loaded from the server, so each assertion shows the value was really sent, not only kept
		// in the app.
		Preferences p = Users.load(new UserId(id));
		assertEquals("Ann", p.firstName());
		assertEquals("Lee", p.lastName());
		assertEquals(Sex.Female, p.sex());
		assertEquals("1990-05-15", p.birth().toString());
		assertEquals("ru", p.nativeLanguage().code());
		assertEquals("de", p.chatLanguage().code());
		assertEquals(ChatWith.Anyone, p.chatWith());
		// With the female box ticked, the filter must reach the server as mf.
		assertEquals("mf", p.showSex().toServerString());
	}

	@Test
	public void opensWithoutExtrasForTheStoredUser() {
		long id = Users.register(Users.newEmail(), "pw").id();
		ActivityRegister activity = withoutExtras(id);
		activity.findViewById(R.id.btnYesIWantIt).performClick();
		// The step had no extras, so the id passed on to the photo step must be the stored one.
		assertEquals(id, TestServer.nextStarted(activity).getLongExtra("id", 0));
	}

	@Test
	public void choosingMaleShowsTheFemaleFilter() {
		ActivityRegister activity = Robolectric.buildActivity(ActivityRegister.class, signUp()).setup().get();
		// Choosing male must turn the female filter on and the male one off.
		activity.findViewById(R.id.lMale).performClick();
		assertFalse(((CheckBox) activity.findViewById(R.id.cbShowMeMale)).isChecked());
		assertTrue(((CheckBox) activity.findViewById(R.id.cbShowMeFemale)).isChecked());
	}

	@Test
	public void openDatePickerSurvivesRecreate() {
		ActivityController<ActivityRegister> controller = Robolectric.buildActivity(ActivityRegister.class, signUp()).setup();
		SeekBar age = (SeekBar) controller.get().findViewById(R.id.sbAge);
		shadowOf(age).getOnSeekBarChangeListener().onStopTrackingTouch(age);
		assertTrue(TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog));
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1990, 4, 15);

		// recreate destroys and rebuilds the activity. The picker found afterwards must still hold
		// the date set before, which the saved birth date then proves.
		ActivityRegister activity = controller.recreate().get();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1990-05-15", Utility.getInstance().getPreferences().birth().toString());
		assertEquals(Integer.toString(BirthDate.byString("1990-05-15").age()), ((TextView) activity.findViewById(R.id.tvAge)).getText().toString());
	}

	@Test
	public void refusedDetailsSayTheyWereNotSavedAndCloseTheStep() {
		// The test never registered this id, so the server refuses the details.
		ActivityRegister activity = withoutExtras(999999999L);
		activity.findViewById(R.id.btnYesIWantIt).performClick();
		String failure = activity.getString(R.string.toast_open_image_failure);
		// The toast follows the server's refusal, so it is awaited before checking that the step
		// closes.
		assertTrue(TestServer.idleUntil(() -> failure.equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(activity.isFinishing());
	}
}
