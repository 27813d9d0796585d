/*
 * Shows the user's profile from the shared preferences object held by Utility and lets the user
 * edit the first and last name, sex and birth date. onViewCreated binds the views, builds two name
 * dialogs and wires the listeners, then setProfileData fills the fields; onResume refills them.
 * Each edit is written into the preferences first, then sendPreferences pushes them, and the
 * update methods redraw from the stored values rather than from widget state. Age seek bar
 * progress is age minus 18, and releasing the bar opens a date picker whose chosen date replaces
 * the birth date.
 */
package com.android.slidingmenu;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.talrodor.Chatandlearn.utility.AppLog;
import com.talrodor.Chatandlearn.utility.Utility;
import com.elky.chatplus.R;
import com.lorvino.chatlearn.api.v1.SetPreferences;
import com.lorvino.chatlearn.api.v1.model.BirthDate;
import com.lorvino.chatlearn.api.v1.model.Preferences;
import com.lorvino.chatlearn.api.v1.model.Sex;

import java.util.Calendar;

public class UserProfile extends Fragment implements View.OnClickListener{

	private TextView tvUserName,tvUserStatus,tvIAm,tvMale,tvGender,tvStatus,tvFemale,tvAged;
	/**
	 * Static so that the static updateAge, which the static nested DatePickerFragment calls, can
	 * reach them; they hold the views from the most recent onViewCreated.
	 */
	private static TextView tvAge;
	private static SeekBar sbAge;
	private RelativeLayout      lMale,lFemale;

	Dialog dialogFirstName,dialogLastName;
	/**
	 * 0 means the next tap on the name opens the first-name dialog, 1 the last-name dialog.
	 */
	int dialog_state=0;

	@Override
	public View getView() {
		return super.getView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so the container's layout params are not applied; the framework
		// attaches the returned view itself.
		return inflater.inflate(R.layout.fragment_user_profile,null);
	}
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		Typeface 		RobotoCondensedBold 			= Utility.getInstance().getFont(Utility.RobotoCondensedBold);
		Typeface 		RobotoCondensedRegular 			= Utility.getInstance().getFont(Utility.RobotoCondensedRegular);
		tvUserName = (TextView) view.findViewById(R.id.usernametextivew);
		tvUserName.setTypeface(RobotoCondensedBold);
		// Each edit field is created once per view and stays inside its dialog, so text typed
		// earlier is still there when that dialog is shown again.
		final EditText etFirstName=new EditText(getActivity());
		final EditText etLastName=new EditText(getActivity());

		android.app.AlertDialog.Builder alertDialogFirstName=new android.app.AlertDialog.Builder(getActivity());
		dialogFirstName=alertDialogFirstName
				.setTitle("Имя")
				.setMessage("Введите ваше имя.")
				.setPositiveButton("установить", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stores the typed text, sends the whole preferences object, then redraws
						// from the preferences so the header shows the new name.
						Utility.getInstance().getPreferences().firstName(etFirstName.getText().toString());
						Utility.getInstance().sendPreferences(getActivity());
						setProfileData();
					}
				}).setView(etFirstName).create();

		android.app.AlertDialog.Builder alertDialogLastName= new android.app.AlertDialog.Builder(getActivity());
		dialogLastName=alertDialogLastName
				.setTitle("Фамилия")
				.setMessage("Введите вашу фамилию.")
				.setPositiveButton("установить", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Utility.getInstance().getPreferences().lastName(etLastName.getText().toString());
						Utility.getInstance().sendPreferences(getActivity());
						setProfileData();
					}
				}).setView(etLastName).create();

		// alternates between asking for the first name and the last name
		tvUserName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first tap opens the first-name dialog and moves the state to 1, and the
				// second tap opens the last-name dialog and resets it to 0. The state advances on
				// the tap even if the dialog is then cancelled.
				if(dialog_state==0){
				dialogFirstName.show();
				dialog_state++;}
				else if(dialog_state==1){
					dialogLastName.show();
					dialog_state=0;}
			}
		});

		tvUserStatus=(TextView) view.findViewById(R.id.userStatustextView);
		tvUserStatus.setTypeface(RobotoCondensedRegular);

		tvStatus=(TextView)view.findViewById(R.id.tv);
		tvStatus.setTypeface(RobotoCondensedBold);

		Typeface  		RobotoSlabRegular 		= Utility.getInstance().getFont(Utility.RobotoSlabRegular);
		Typeface		RobotoSlabBold 		= Utility.getInstance().getFont(Utility.RobotoSlabBold);

		tvIAm = (TextView) view.findViewById(R.id.imTextview);
		tvIAm.setTypeface(RobotoSlabBold);
		tvIAm.setTextColor(Color.BLACK);

		tvAge=(TextView) view.findViewById(R.id.tvAge);

		tvMale = (TextView) view.findViewById(R.id.maleTextview) ;
		tvMale.setTypeface(RobotoSlabRegular);

		tvGender=(TextView) view.findViewById(R.id.ganderNameTextview);

		tvFemale = (TextView) view.findViewById(R.id.femaleTextview);
		tvFemale.setTypeface(RobotoSlabRegular);

		sbAge=(SeekBar) view.findViewById(R.id.seekbartop1);
		sbAge.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Opens the picker at the birth date that the drag has just stored, so the user
				// can choose the exact day.
				showDatePickerDialog(Utility.getInstance().getPreferences().birth());
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 0 stands for age 18, so progress 12 gives age 30, which setAge turns
				// into a birth date through birth(int).
				int age=progress+18;
				// Only a drag changes the birth date; a move by updateAge keeps the stored day.
				// Passing false keeps this listener from moving the seek bar it is handling.
				if (fromUser)
					setAge(age,false);
			}
		});

		tvGender.setTypeface(RobotoSlabBold);
		tvGender.setTextColor(Color.BLACK);

		lMale = (RelativeLayout) view.findViewById(R.id.maletextviewparentlayout);
		lFemale = (RelativeLayout) view.findViewById(R.id.femaletextviewparentlayout);
		lMale.setOnClickListener(this);
		lFemale.setOnClickListener(this);

		tvAged=(TextView)getView().findViewById(R.id.tvAged);
		tvAged.setTypeface(RobotoSlabBold);
		tvAged.setTextColor(Color.BLACK);

		setProfileData();
	}


	@Override
	public void onClick(View v) {
		// Set only when one of the two sex layouts was clicked, so a click from any other view
		// sends nothing.
		boolean do_update = false;

		if(v.getId() == R.id.maletextviewparentlayout)
		{
			do_update = true;
			setSex(Sex.Male);
		}
		if(v.getId() == R.id.femaletextviewparentlayout)
		{
			do_update = true;
			setSex(Sex.Female);
		}

		if(do_update) {
			// setSex has already stored the new sex; this sends the whole preferences object and
			// shows the outcome as a message.
			Utility.getInstance().sendPreferences(new SetPreferences.Callback(getActivity()) {

				@Override
				public void success() {
					// The reply can arrive after the user has left this screen, and getString needs
					// an attached fragment.
					if(isAdded())
						showError(getString(R.string.toast_update_successful));
				}

				@Override
				public void fail() {
					if(isAdded())
						showError(getString(R.string.toast_update_failure));
				}
			});
		}
	}

	/**
	 * Stores the age as a birth date, then redraws from that date, so the label shows the age
	 * computed back from the stored date rather than the raw input.
	 */
	private void setAge(int age, boolean updateSeekBar) {
		Utility.getInstance().getPreferences().birth(age);
		updateAge(updateSeekBar);
	}

	/**
	 * Reads the age from the stored birth date. With changeSeekBar, it moves the bar to age minus
	 * 18, so age 25 gives progress 7; SeekBar clamps a value below 0 to 0.
	 */
	private static void updateAge(boolean changeSeekBar) {
		int age = Utility.getInstance().getPreferences().birth().age();
		// shows the age from the preferences on the screen
		tvAge.setText(Integer.toString(age));
		if (changeSeekBar) {
			sbAge.setProgress(age - 18);
		}
	}
	private void setSex(Sex sex) {
		Utility.getInstance().getPreferences().sex(sex);
		updateSex();
	}

	// sets the sex field given the sex preferences field
	private void updateSex() {
		int gender_resource;

		// Change background colour at runtime as well as the text message
		boolean enable_male, enable_female;

		// Grey used for the label of the button that is not selected.
		int inactive = Color.rgb(127, 127, 127);
		if (Utility.getInstance().getPreferences().sex() == Sex.Male) {
			gender_resource = R.string.Male;
			enable_male = true;
			enable_female = false;
		}
		else if (Utility.getInstance().getPreferences().sex() == Sex.Female) {
			gender_resource = R.string.Female;
			enable_male = false;
			enable_female = true;
		}
		else {
			gender_resource = R.string.male_female;
			enable_male = true;
			enable_female = true;
		}

		tvGender.setText(getResources().getString(gender_resource));
		if (enable_male) {
			lMale.setBackgroundResource(R.drawable.male_active);
			tvMale.setTextColor(Color.WHITE);
		}
		else {
			lMale.setBackgroundResource(R.drawable.male_inactive);
			tvMale.setTextColor(inactive);
		}
		if (enable_female) {
			lFemale.setBackgroundResource(R.drawable.female_active);
			tvFemale.setTextColor(Color.WHITE);
		}
		else {
			lFemale.setBackgroundResource(R.drawable.female_inactive);
			tvFemale.setTextColor(inactive);
		}
	}

    // Loads the profile page fields with the preferences object
    private void setProfileData() {
        // Runs from onViewCreated, from onResume and after each name dialog, so all shown fields
        // are rebuilt from the one shared preferences object.
        Preferences preferences = Utility.getInstance().getPreferences();


		if(preferences==null)
		{
			AppLog.wtf("UserProfile", "preferences is null!!!1");
		}
        tvUserName.setText(preferences.longShownName());

        // When the status is null, the text view keeps whatever it showed before.
        if(preferences.status()!=null)
            tvUserStatus.setText(preferences.status());
		// AQuery loads the stored avatar link into the image view of this fragment's layout.
		new AQuery(getView()).id(R.id.imageView).image(Utility.getInstance().getPreferences().avatarLink());
		updateSex();
		// Setting the progress here also fires onProgressChanged, which leaves the birth date as it
		// is because the user did not drag.
		updateAge(true);

    }

    @Override
    public void onResume () {
        super.onResume();
        // Refills the screen on each return, so changes made elsewhere to the shared preferences
        // appear.
        setProfileData();
    }

	public void showDatePickerDialog(BirthDate bd_init) {
		DatePickerFragment newFragment = new DatePickerFragment();
		// Set before show, because onCreateDialog reads bd.date(). A picker that the framework
		// recreates, as on rotation, has no bd and starts at the stored birth date again.
		newFragment.bd = bd_init;
		// Shown through the activity's framework fragment manager, because DatePickerFragment is a
		// framework DialogFragment and not a support one.
		newFragment.show(getActivity().getFragmentManager(), "datePicker");

	}


	/**
	 * Static nested class, so the framework can recreate it without the enclosing profile. It
	 * reaches the profile only through the shared preferences and the static updateAge.
	 */
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        BirthDate bd;
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Using the given birth date as the default date in the picker

			if (bd == null)
				bd = Utility.getInstance().getPreferences().birth();
			Calendar c = Calendar.getInstance();
            // Calendar.MONTH is zero-based, which is also the base DatePickerDialog expects, so
            // the month is passed on without an offset.
            c.setTime(bd.date());
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

			return new DatePickerDialog(getActivity(), this, year, month, day);
		}
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Calendar c = Calendar.getInstance();
			// set changes only the date fields, so the new date keeps the current time of day that
			// getInstance gave.
			c.set(year, monthOfYear, dayOfMonth);
			Utility.getInstance().getPreferences().birth(new BirthDate(c.getTime()));
			Utility.getInstance().sendPreferences(new SetPreferences.Callback(getActivity())
			{
				@Override
				public void success() {
					if(isAdded())
						showError(getString(R.string.toast_update_successful));

				}

				@Override
				public void fail() {
					if(isAdded())
						showError(getString(R.string.toast_update_failure));
				}
			});
			// Only the label is refreshed. The bar keeps its position until setProfileData runs
			// again, for example in onResume.
			updateAge(false);
		}
	}
}
