/*
 * Shows and edits the user's chat-partner preferences, keeping the widgets in step with the shared
 * Preferences object held by the Utility singleton. Widget listeners write each change straight
 * into that shared object, and the update* methods copy stored values back into the widgets.
 * refreshUserPreferences runs them all once after the view is bound. Nothing reaches storage until
 * onPause or the Update button, which also sends the preferences and returns to the home screen.
 * Listeners are attached before the refresh, so the refresh's setChecked, setSelection and
 * setProgress calls can fire them, and they write the same values back.
 */
package com.android.slidingmenu;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talrodor.Chatandlearn.utility.AppLog;
import com.talrodor.Chatandlearn.utility.Utility;
import com.elky.chatplus.R;
import com.lorvino.chatlearn.api.v1.SetPreferences;
import com.lorvino.chatlearn.api.v1.model.ChatWith;
import com.lorvino.chatlearn.api.v1.model.Language;
import com.lorvino.chatlearn.api.v1.model.LanguageEnum;
import com.lorvino.chatlearn.api.v1.model.Preferences;
import com.lorvino.widget.RangeSeekBar;

import java.util.List;

public class SettingFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Widget references assigned in bindUIElements and read by the update* methods; all stay null
	 * until onCreateView has run.
	 */
	private Spinner				sNativeLanguage;
	private Spinner				sChatIn;
	private CheckBox			cbShowMeMale;
	private CheckBox			cbShowMeFemale;
	private TextView			tvShowMeMale;
	private TextView			tvShowMeFemale;
	private CheckBox			cbNativeSpeaker;
	private CheckBox			cbAnyone;
	private TextView			tvMinAge;
	private TextView			tvMaxAge;
	private TextView			tvSearchLimit;
	private TextView			tvShowMeStatus;
	private SeekBar				sbSearchLimit;
	private RangeSeekBar<Integer> sbAgeFilter;
	private Button				buttonUpdate;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}


	/**
	 * Has to run after bindUIElements, which assigns buttonUpdate; the click itself is handled in
	 * onClick.
	 */
	private void setClickListeners()
	{
		buttonUpdate.setOnClickListener(this);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.settingactivity, null);
		// Order matters: widgets and listeners first, then the click handler, then the refresh
		// that fills the widgets from the stored preferences.
		bindUIElements(v);
		setClickListeners();
		refreshUserPreferences();
		return v;
	}


	private void bindUIElements(View v)
	{
		Typeface robotoSlabRegularFont = Utility.getInstance().getFont(
				Utility.RobotoSlabRegular);
		Typeface robotoSlabBoldFont = Utility.getInstance().getFont(
				Utility.RobotoSlabBold);

		sNativeLanguage = (Spinner)v.findViewById(R.id.spinner_chatin_language);
		List<CharSequence> languages = Utility.getInstance().getLanguageList();
		// One adapter over the same language list serves both spinners, so a given position means
		// the same language in either.
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(	getActivity(),
																				android.R.layout.simple_spinner_item,
																				languages);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sNativeLanguage.setAdapter(adapter);

		sChatIn = (Spinner)v.findViewById(R.id.spinner_user_chat_language);
		sChatIn.setAdapter(adapter);

		// Rows of the advanced section, shown or hidden together by the advanced-search toggle
		// below.
		final RelativeLayout layshowmemainlayout = (RelativeLayout)v.findViewById(R.id.showmemainlayout);
		final RelativeLayout laylimittosearchtextlayout = (RelativeLayout)v.findViewById(R.id.limittosearchtextlayout);
		final RelativeLayout laylimittosearchseekbarlayout = (RelativeLayout)v.findViewById(R.id.limittosearchseekbarlayout);
		final RelativeLayout layshowagetextlayout = (RelativeLayout)v.findViewById(R.id.showagetextlayout);
		final RelativeLayout layshowageseekbartlayout = (RelativeLayout)v.findViewById(R.id.showageseekbartlayout); 


		TextView tvNativeLanguage = (TextView)v.findViewById(R.id.textivew_language);
		TextView mwithtextivew= (TextView) v.findViewById(R.id.withtextivew);    
		TextView tvShowMe = (TextView) v.findViewById(R.id.showmetextivew);

		cbShowMeMale = (CheckBox)v.findViewById(R.id.cb_showme_male);
		cbShowMeFemale = (CheckBox)v.findViewById(R.id.cb_showme_female);
		// Each sex checkbox writes only its own flag, then passes false so colours and status text
		// refresh without setting the checkbox that raised the event.
		cbShowMeMale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				Utility.getInstance().getPreferences().showSex().male(isChecked);
				updateShowSex(false);
			}
		});
		cbShowMeFemale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				Utility.getInstance().getPreferences().showSex().female(isChecked);
				updateShowSex(false);
			}
		});
		sbAgeFilter = (RangeSeekBar<Integer>)v.findViewById(R.id.sb_show_age);

		buttonUpdate = (Button)v.findViewById(R.id.update);
		TextView tvShowAge = (TextView)v.findViewById(R.id.showagetextview);
		tvShowAge.setTypeface(robotoSlabBoldFont);
		tvShowAge.setTextColor(Color.BLACK);
		tvMinAge = (TextView)v.findViewById(R.id.tv_min_age);
		tvMinAge.setTypeface(robotoSlabBoldFont);
		tvMinAge.setTextColor(Color.BLACK);
		TextView tvWith = (TextView)v.findViewById(R.id.textivew_with);
		tvWith.setTypeface(robotoSlabBoldFont);
		tvMaxAge = (TextView)v.findViewById(R.id.tv_max_age);
		tvMaxAge.setTypeface(robotoSlabBoldFont);
		tvMaxAge.setTextColor(Color.BLACK);

		TextView agedeshtextview = (TextView)v.findViewById(R.id.agedeshtextview);
		TextView tvNativeSpeaker = (TextView)v.findViewById(R.id.with_nativetextview);
		tvNativeSpeaker.setTypeface(robotoSlabBoldFont);
		TextView tvAnyone = (TextView)v.findViewById(R.id.with_anyonetextview);
		tvAnyone.setTypeface(robotoSlabBoldFont);
		cbNativeSpeaker = (CheckBox)v.findViewById(R.id.nativeChekbox);
		cbAnyone = (CheckBox)v.findViewById(R.id.anyoneChekbox);
		tvSearchLimit = (TextView)v.findViewById(R.id.tv_limit_to_search);
		tvSearchLimit.setTypeface(robotoSlabBoldFont);
		tvSearchLimit.setTextColor(Color.BLACK);
		TextView showmetextivew = (TextView)v.findViewById(R.id.showmetextivew);
		tvShowMeStatus = (TextView)v.findViewById(R.id.tv_showme_status);
		tvShowMeMale = (TextView)v.findViewById(R.id.tv_showme_male);
		tvShowMeFemale = (TextView)v.findViewById(R.id.tv_showme_female);
		TextView limitsearchtextview = (TextView)v.findViewById(R.id.limitsearchtextview);
		sbSearchLimit = (SeekBar)v.findViewById(R.id.sb_limit_to_search);

		//changing the fonts

		showmetextivew.setTypeface(robotoSlabRegularFont);
		showmetextivew.setTextColor(Color.BLACK);
		tvShowMeStatus.setTypeface(robotoSlabBoldFont);
		tvShowMeStatus.setTextColor(Color.BLACK);
		mwithtextivew.setTypeface(robotoSlabBoldFont);
		mwithtextivew.setTextColor(Color.BLACK);
		tvShowMe.setTypeface(robotoSlabBoldFont);
		tvShowMe.setTextColor(Color.BLACK);
		tvShowMeMale.setTypeface(robotoSlabBoldFont);
		tvShowMeFemale.setTypeface(robotoSlabBoldFont);
		limitsearchtextview.setTypeface(robotoSlabBoldFont);
		limitsearchtextview.setTextColor(Color.BLACK);
		agedeshtextview.setTypeface(robotoSlabBoldFont);
		agedeshtextview.setTextColor(Color.BLACK);
		TextView txtAdvanceSearch = (TextView)v.findViewById(R.id.advanced_search);
		txtAdvanceSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Any non-visible state, INVISIBLE or GONE, opens the section. Hiding uses GONE so
				// the rows take no space, and the label then names the opposite action.
				if (layshowmemainlayout.getVisibility() == View.INVISIBLE || layshowmemainlayout.getVisibility() == View.GONE) {
					layshowmemainlayout.setVisibility(View.VISIBLE);
					laylimittosearchtextlayout.setVisibility(View.VISIBLE);
					laylimittosearchseekbarlayout.setVisibility(View.VISIBLE);
					layshowagetextlayout.setVisibility(View.VISIBLE);
					layshowageseekbartlayout.setVisibility(View.VISIBLE); 
					((TextView) view).setText(R.string.str_basic_setting);
				}
				else if (layshowmemainlayout.getVisibility() == View.VISIBLE) {
					layshowmemainlayout.setVisibility(View.GONE);
					laylimittosearchtextlayout.setVisibility(View.GONE);
					laylimittosearchseekbarlayout.setVisibility(View.GONE);
					layshowagetextlayout.setVisibility(View.GONE);
					layshowageseekbartlayout.setVisibility(View.GONE); 
					((TextView) view).setText(R.string.str_advance_search);
				}
			}
		});

		// Ages run from 18 to 99; the range is set before the change listener is attached.
		sbAgeFilter.setRangeValues(18, 99);
		sbAgeFilter
		.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {

			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue)
			{
				Utility.getInstance().getPreferences().minAge(minValue);
				Utility.getInstance().getPreferences().maxAge(maxValue);
				// False updates only the labels, so this handler doesn't move the thumbs it is
				// reporting.
				updateMinMaxAge(false);
			}
		});


		sbSearchLimit.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// SeekBar progress starts at 0, so the stored limit is progress plus one: progress
				// 0 stores 1 and progress 9 stores 10.
				int val = (progress + 1);
				Utility.getInstance().getPreferences().searchLimit(val);
				updateSearchLimit(false);
			}
		});

		// The two chat-with boxes act as a pair: each handler stores a ChatWith value and
		// updateChatWith then sets both boxes from it. Unchecking Native stores Anyone and checks
		// the Anyone box. That box's handler fires, stores Anyone again, and since both boxes
		// already match, the chain stops.
		cbNativeSpeaker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				Utility.getInstance().getPreferences().chatWith(isChecked ? ChatWith.Native : ChatWith.Anyone);
				updateChatWith(true);
			}
		});
		cbAnyone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				Utility.getInstance().getPreferences().chatWith(isChecked ? ChatWith.Anyone : ChatWith.Native);
				updateChatWith(true);
			}
		});

		sNativeLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id)
			{
				// Maps the displayed text back to a Language by its native name. Selections made
				// by the refresh through setSelection can land here too, writing the same language
				// back.
				Language l = LanguageEnum.byNativeName(parent.getItemAtPosition(position).toString());
				Utility.getInstance().getPreferences().nativeLanguage(l);
			}


			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		sChatIn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id)
			{
				Language l = LanguageEnum.byNativeName(parent.getItemAtPosition(position).toString());
				Utility.getInstance().getPreferences().chatLanguage(l);
			}


			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
	}


	private void updateSearchLimit(boolean changeProgress)
	{
		// With changeProgress the bar is moved to the limit minus one, so a limit of 10 puts
		// progress at 9, the inverse of the listener's plus one.
		tvSearchLimit.setText(Utility.getInstance().getPreferences().searchLimit().toString());
		if (changeProgress)
		{
			sbSearchLimit.setProgress(Utility.getInstance().getPreferences().searchLimit() - 1);
		}
	}


	private void updateMinMaxAge(boolean changeProgress)
	{
		// changeProgress is true only from the refresh; the bar's own listener passes false
		// because the thumbs already show these values.
		tvMinAge.setText(Utility.getInstance().getPreferences().minAge().toString());
		tvMaxAge.setText(Utility.getInstance().getPreferences().maxAge().toString());
		if (changeProgress)
		{
			sbAgeFilter.setSelectedMinValue(Utility.getInstance().getPreferences().minAge());
			sbAgeFilter.setSelectedMaxValue(Utility.getInstance().getPreferences().maxAge());
		}
	}


	private void updateShowSex(boolean setChecked)
	{
		// Checkboxes are set only on refresh. Colours and status text always follow the stored
		// flags: black when that sex is shown, grey otherwise.
		if (setChecked)
		{
			cbShowMeMale.setChecked(Utility.getInstance().getPreferences().showSex().male());
			cbShowMeFemale.setChecked(Utility.getInstance().getPreferences().showSex().female());
		}
		tvShowMeMale.setTextColor(Utility.getInstance().getPreferences().showSex().male()
				? Color.BLACK : Color.rgb(153, 153, 153));
		tvShowMeFemale.setTextColor(Utility.getInstance().getPreferences().showSex().female()
				? Color.BLACK : Color.rgb(153, 153, 153));
		tvShowMeStatus.setText(Utility.getInstance().getPreferences().showSex().toStatus());
	}


	private void updateChatWith(boolean setChecked)
	{
		// Both boxes come from the one stored ChatWith, so exactly one is checked for Native or
		// Anyone; any other value leaves both unchecked.
		ChatWith chatWith = Utility.getInstance().getPreferences().chatWith();
		cbNativeSpeaker.setChecked(chatWith == ChatWith.Native);
		cbAnyone.setChecked(chatWith == ChatWith.Anyone);
	}


	@Override
	public void onPause()
	{
		// Runs correct() on the shared preferences before saving, so leaving the screen by any
		// route keeps edits made through the widgets.
		Preferences prefs = Utility.getInstance().getPreferences();
		prefs.correct();
		Utility.getInstance().savePreferencesToKeys();
		AppLog.Error("SettingFragment", "onPause");
		super.onPause();
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
		AppLog.Error("SettingFragment", "onDestroy");
	}


	@Override
	public void onClick(View v)
	{
		// Saves locally before sending. Navigation to the home screen happens in the send
		// callbacks, not here.
		if (v.getId() == R.id.update)
		{
			saveUserPreferences();
			sendUserPreferences();
		}
	}


	private int getLanguagePosition(String languageName)
	{
		int pos = 0;
		// Linear search by native name. The first match's position() goes straight to
		// Spinner.setSelection, so it has to index the adapter's language list.
		for (LanguageEnum le : LanguageEnum.values())
		{
			if (le.nativeName().equals(languageName))
			{
				pos = le.position();
				return pos;
			}
		}
		// An unknown name logs a warning and falls back to 0, which selects the first language in
		// the list.
		AppLog.Warn("SettingFragment.getLanguagePosition",
				"languageName (%s) \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d.", languageName);
		return pos;
	}


	private void updateNativeLanguage()
	{
		// Selects the stored native language; a name with no matching LanguageEnum selects item 0.
		sNativeLanguage.setSelection(getLanguagePosition(Utility
				.getInstance()
				.getPreferences()
				.nativeLanguage()
				.nativeName()));
	}


	private void updateChatLanguage()
	{
		sChatIn.setSelection(getLanguagePosition(Utility
				.getInstance()
				.getPreferences()
				.chatLanguage()
				.nativeName()));
	}


	private void refreshUserPreferences()
	{
		// Copies every stored value into the widgets, passing true so checkboxes and bars are set
		// as well as labels.
		updateNativeLanguage();
		updateChatLanguage();
		updateChatWith(true);
		updateShowSex(true);
		updateMinMaxAge(true);
		updateSearchLimit(true);
	}


	private void sendUserPreferences()
	{
		Utility.getInstance().getPreferences();
		// Success and failure both return to the home screen. Only the toast text differs. A reply
		// that comes after the user has left this screen shows nothing.
		Utility.getInstance().sendPreferences(new SetPreferences.Callback(getActivity())
		{
			@Override
			public void success()
			{
				// Navigation and toast run inside the posted Runnable. The host activity has to be
				// a MainActivity, or the cast throws ClassCastException.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (!isAdded())
							return;
						((MainActivity)SettingFragment.this.getActivity()).goToHome();
						Toast.makeText(	SettingFragment.this.getActivity(),
										SettingFragment.this.getString(R.string.toast_settings_saved),
										Toast.LENGTH_SHORT)
								.show();
					}
				});
			}


			@Override
			public void fail()
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (!isAdded())
							return;
						((MainActivity)SettingFragment.this.getActivity()).goToHome();
						Toast.makeText(	SettingFragment.this.getActivity(),
										SettingFragment.this.getString(R.string.toast_settings_saving_failure),
										Toast.LENGTH_SHORT)
								.show();
					}
				});
			}
		});
	}


	private void saveUserPreferences()
	{
		// Writes the preferences without calling correct(), unlike onPause.
		Utility.getInstance().savePreferencesToKeys();
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Adds nothing to the bundle; the settings live in the shared preferences object, not in
		// this fragment.
		super.onSaveInstanceState(savedInstanceState);
		AppLog.Error("SettingFragment", "onSaveInstanceState");
	}
}
