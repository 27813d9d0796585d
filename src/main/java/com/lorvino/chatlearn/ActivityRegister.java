/*
 * Collects a new user's profile and writes each choice into the shared preferences object held by
 * the Utility singleton as soon as a control changes. The profile covers name, own sex, birth date
 * (age slider plus date dialog), native and chat languages, whom to chat with, and which sexes to
 * be shown. onCreate first seeds those preferences from the intent extras, then wires the
 * controls. The update methods repaint controls from the preferences, so the preferences object is
 * the one place the screen's state lives. The confirm button copies the names, saves the
 * preferences to keys and sends them. On success it opens ActivityPhoto with the user id; on
 * failure it shows a toast and finishes.
 */
package com.lorvino.chatlearn;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talrodor.Chatandlearn.utility.Utility;
import com.elky.chatplus.R;
import com.lorvino.chatlearn.api.v1.SetPreferences;
import com.lorvino.chatlearn.api.v1.model.BirthDate;
import com.lorvino.chatlearn.api.v1.model.ChatWith;
import com.lorvino.chatlearn.api.v1.model.Language;
import com.lorvino.chatlearn.api.v1.model.LanguageEnum;
import com.lorvino.chatlearn.api.v1.model.Sex;
import com.lorvino.chatlearn.api.v1.model.UserId;

import java.util.Calendar;
import java.util.List;

public class ActivityRegister extends Activity {
  
  /**
   * Static so that the static updateAge, called from the nested static DatePickerFragment, can
   * reach it; it holds the view of the most recently created instance.
   */
  static TextView tvAge;
  
  RelativeLayout lMale;
  RelativeLayout lFemale;
  TextView tvMale;
  TextView tvFemale;
  EditText etFirst;
  EditText etLast;
  CheckBox cbNativeSpeaker;
  CheckBox cbAnyone;
  
  /**
   * Read once in onCreate after the extras have been applied, then passed as the "id" extra to
   * ActivityPhoto when sending succeeds.
   */
  UserId userId;
  
  TextView tvShowMeStatus;
  CheckBox cbShowMeMale;
  TextView tvShowMeMale;
  CheckBox cbShowMeFemale;
  TextView tvShowMeFemale;
  
  private static final int BIRTH_DATE_DIALOG = 3;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // requestWindowFeature must come before setContentView; Android throws if the feature is
    // requested after content has been added.
    super.requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.gga_register);
    
    etFirst = (EditText)findViewById(R.id.etFirst);
    etLast = (EditText)findViewById(R.id.etLast);
    
    // Preferences are touched only when extras exist. With a bundle present, a missing first or
    // last name becomes "" and a missing gender becomes null, which updateSex shows as both sexes
    // highlighted.
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      if (extras.containsKey("id")) {
        Utility.getInstance().getPreferences().id(extras.getLong("id"));
      }
      if (extras.containsKey("fbid")) {
        Utility.getInstance().getPreferences().fbid(extras.getString("fbid"));
      }
      if (extras.containsKey("first")) {
        Utility.getInstance().getPreferences().firstName(extras.getString("first", ""));
      } else {
        Utility.getInstance().getPreferences().firstName("");
      }
      if (extras.containsKey("last")) {
        Utility.getInstance().getPreferences().lastName(extras.getString("last", ""));
      } else {
        Utility.getInstance().getPreferences().lastName("");
      }
      if (extras.containsKey("gender")) {
        Utility.getInstance().getPreferences().sex(Sex.byString(extras.getString("gender", "")));
      } else {
        Utility.getInstance().getPreferences().sex(null);
      }
    }
    // Must run after the extras block, because setName reads the names back from the preferences
    // rather than from the intent.
    setName();
    
    // The stored id is the "id" extra when the intent has one.
    userId = Utility.getInstance().getPreferences().userId();
    
    lMale = (RelativeLayout)findViewById(R.id.lMale);
    // Picking your own sex also resets the shown sexes to the opposite one ("f" for Male, "m" for
    // Female), and updateShowSex(true) pushes that into the checkboxes.
    lMale.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Utility.getInstance().getPreferences().sex(Sex.Male);
        updateSex();
        Utility.getInstance().getPreferences().showSex("f");
        updateShowSex(true);
      }
    });
    tvMale = (TextView)findViewById(R.id.tvMale);
    lFemale = (RelativeLayout)findViewById(R.id.lFemale);
    lFemale.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Utility.getInstance().getPreferences().sex(Sex.Female);
        updateSex();
        Utility.getInstance().getPreferences().showSex("m");
        updateShowSex(true);
      }
    });
    tvFemale = (TextView)findViewById(R.id.tvFemale);
    // First paint uses whatever sex the extras or earlier preferences left, including null.
    updateSex();
    
    tvAge = (TextView)findViewById(R.id.tvAge);
    SeekBar sbAge = (SeekBar)findViewById(R.id.sbAge);
    sbAge.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      // 0 before any touch, 1 while the thumb is dragged, 2 after it is released.
      int triState = 0;
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is an offset from 18, so progress 0 shows "18" and progress 7 shows "25"; the
        // top age depends on the bar's max.
        tvAge.setText(Integer.toString(18 + progress));
        if (fromUser == true && triState == 2) {
          
        }
      }
      
      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        triState = 1;
      }
      
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        triState = 2;
        // Opens the date dialog preset for the chosen age when the thumb is released; for example,
        // progress 12 gives a start age of 30.
        showDatePickerDialog(18 + seekBar.getProgress());
      }
    });
    Spinner spNativeLanguage = (Spinner)findViewById(R.id.spNativeLanguage);
    
    // One adapter serves both spinners, so both offer the same list; a selection is mapped back to
    // a Language by the item's text through LanguageEnum.byNativeName.
    List<CharSequence> languages = Utility.getInstance().getLanguageList();
    ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item,
        languages);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    
    spNativeLanguage.setAdapter(adapter);
    spNativeLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Language language = LanguageEnum.byNativeName(parent.getItemAtPosition(position).toString());
        Utility.getInstance().getPreferences().nativeLanguage(language);
      }
      
      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        // When the selection is cleared, the native language falls back to English.
        Utility.getInstance().getPreferences().nativeLanguage(Language.English);
      }
    });
    
    Spinner spChatInLanguage = (Spinner)findViewById(R.id.sChatIn);
    spChatInLanguage.setAdapter(adapter);
    spChatInLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Language language = LanguageEnum.byNativeName(parent.getItemAtPosition(position).toString());
        Utility.getInstance().getPreferences().chatLanguage(language);
      }
      
      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        Utility.getInstance().getPreferences().chatLanguage(Language.English);
      }
    });
    
    // chatWith
    cbNativeSpeaker = (CheckBox)findViewById(R.id.cbNative);
    // The two boxes act as a pair. Checking one sets chatWith, and updateChatWith then sets the
    // other to the opposite. That change fires the other listener, which writes the same value,
    // and the recursion stops because setChecked with an unchanged state does not notify
    // listeners.
    cbNativeSpeaker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Utility.getInstance().getPreferences().chatWith(isChecked ? ChatWith.Native : ChatWith.Anyone);
        updateChatWith();
      }
    });
    cbAnyone = (CheckBox)findViewById(R.id.cbAnyone);
    cbAnyone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Utility.getInstance().getPreferences().chatWith(isChecked ? ChatWith.Anyone : ChatWith.Native);
        updateChatWith();
      }
    });
    // Starts as Native on every creation, whatever value was stored before.
    Utility.getInstance().getPreferences().chatWith(ChatWith.Native);
    updateChatWith();
    
    // showSex
    tvShowMeStatus = (TextView)findViewById(R.id.tvShowMeStatus);
    cbShowMeMale = (CheckBox)findViewById(R.id.cbShowMeMale);
    tvShowMeMale = (TextView)findViewById(R.id.tvShowMeMale);
    cbShowMeFemale = (CheckBox)findViewById(R.id.cbShowMeFemale);
    tvShowMeFemale = (TextView)findViewById(R.id.tvShowMeFemale);
    // Passes false so the show-sex update only recolours labels and the status text, without
    // re-setting the checkbox that triggered it.
    cbShowMeMale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Utility.getInstance().getPreferences().showSex().male(isChecked);
        updateShowSex(false);
      }
    });
    cbShowMeFemale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Utility.getInstance().getPreferences().showSex().female(isChecked);
        updateShowSex(false);
      }
    });
    // The initial shown sex is the opposite of your own; when your sex is Female or null, "m" is
    // used.
    Utility
        .getInstance()
        .getPreferences()
        .showSex(
            Utility.getInstance().getPreferences().sex() == Sex.Male ? "f" : "m");
    updateShowSex(true);
    
    Button btnYesIWantIt = (Button)findViewById(R.id.btnYesIWantIt);
    btnYesIWantIt.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Names are taken from the fields when the button is pressed, so edits made after setName
        // are kept.
        Utility.getInstance().getPreferences().firstName(etFirst.getText().toString());
        Utility.getInstance().getPreferences().lastName(etLast.getText().toString());
        // Preferences are saved to keys before the send, so the local copy is written even if
        // sending fails.
        Utility.getInstance().savePreferencesToKeys();
        Utility.getInstance().sendPreferences(new SetPreferences.Callback(ActivityRegister.this) {
          @Override
          public void success() {
            // Wrapped in runOnUiThread so that starting the next activity runs on the main thread,
            // whatever thread invokes success.
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                Intent i = new Intent(ActivityRegister.this, ActivityPhoto.class);
                i.putExtra("id", ActivityRegister.this.userId.id());
                startActivity(i);
              }
            });
          }
          
          @Override
          public void fail() {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                Toast.makeText(ActivityRegister.this, getString(R.string.toast_open_image_failure), Toast.LENGTH_LONG).show();
                // On failure this screen closes, returning to the previous activity.
                finish();
              }
            });
          }
        });
      }
    });
  }
  
  /**
   * A null name becomes "" so setText and setSelection get a valid range. The whole text is
   * selected, so typing replaces the prefilled name.
   */
  private void setName() {
    String first = Utility.getInstance().getPreferences().firstName();
    if (first == null) {
      first = "";
    }
    etFirst.setText(first);
    etFirst.setSelection(0, first.length());
    
    String last = Utility.getInstance().getPreferences().lastName();
    if (last == null) {
      last = "";
    }
    etLast.setText(last);
    etLast.setSelection(0, last.length());
    
  }
  
  private static void updateAge(int age) {
    tvAge.setText(Integer.toString(age));
  }
  
  /**
   * Male or Female highlights only that option; any other value, including null, highlights both
   * with the combined label.
   */
  private void updateSex() {
    boolean isMaleActive = false;
    boolean isFemaleActive = false;
    int genderResource = R.string.male_female;
    int inactive = Color.rgb(127, 127, 127);
    if (Utility.getInstance().getPreferences().sex() == Sex.Male) {
      genderResource = R.string.Male;
      isMaleActive = true;
      isFemaleActive = false;
    } else if (Utility.getInstance().getPreferences().sex() == Sex.Female) {
      genderResource = R.string.Female;
      isMaleActive = false;
      isFemaleActive = true;
    } else {
      genderResource = R.string.male_female;
      isFemaleActive = true;
      isMaleActive = true;
    }
    TextView tvGender = (TextView)findViewById(R.id.tvGender);
    tvGender.setText(getResources().getString(genderResource));
    if (isMaleActive) {
      lMale.setBackgroundResource(R.drawable.male_active);
      tvMale.setTextColor(Color.WHITE);
    } else {
      lMale.setBackgroundResource(R.drawable.male_inactive);
      tvMale.setTextColor(inactive);
    }
    if (isFemaleActive) {
      lFemale.setBackgroundResource(R.drawable.female_active);
      tvFemale.setTextColor(Color.WHITE);
    } else {
      lFemale.setBackgroundResource(R.drawable.female_inactive);
      tvFemale.setTextColor(inactive);
    }
  }
  
  /**
   * A null chatWith leaves both checkboxes as they are.
   */
  private void updateChatWith() {
    ChatWith cw = Utility.getInstance().getPreferences().chatWith();
    if (cw != null) {
      cbNativeSpeaker.setChecked(cw == ChatWith.Native);
      cbAnyone.setChecked(cw == ChatWith.Anyone);
    }
  }
  
  /**
   * With setChecked true the stored flags are copied into the checkboxes. Checkbox listeners pass
   * false because the box already shows the user's change. Enabled labels turn black and disabled
   * ones grey, and the status line comes from toStatus.
   */
  private void updateShowSex(boolean setChecked) {
    if (setChecked == true) {
      
      cbShowMeMale.setChecked(Utility.getInstance().getPreferences().showSex().male());
      cbShowMeFemale.setChecked(Utility.getInstance().getPreferences().showSex().female());
    }
    tvShowMeMale.setTextColor(Utility.getInstance().getPreferences().showSex().male() ? Color.BLACK : Color
        .rgb(0x99, 0x99, 0x99));
    tvShowMeFemale.setTextColor(Utility.getInstance().getPreferences().showSex().female() ? Color.BLACK : Color.rgb(0x99,
        0x99, 0x99));
    tvShowMeStatus.setText(Utility.getInstance().getPreferences().showSex().toStatus());
    
  }
  
  /**
   * Called each time the age slider is released; the fragment is registered in the fragment
   * manager under the tag "datePicker".
   */
  public void showDatePickerDialog(int startAge) {
    DatePickerFragment newFragment = new DatePickerFragment();
    newFragment.bd = new BirthDate(startAge);
    Bundle args = new Bundle();
    args.putInt("startAge", startAge);
    newFragment.setArguments(args);
    newFragment.show(getFragmentManager(), "datePicker");
  }
  
  /**
   * bd is assigned before show(), because onCreateDialog reads it. A fragment the system rebuilds
   * has no bd, so it takes the start age from its arguments.
   */
  public static class DatePickerFragment extends DialogFragment implements
      DatePickerDialog.OnDateSetListener {
    BirthDate bd;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      if (bd == null) {
        bd = new BirthDate(getArguments().getInt("startAge"));
      }
      // Calendar months are zero-based, as are DatePickerDialog's, so the values pass through
      // unchanged.
      final Calendar c = Calendar.getInstance();
      c.setTime(bd.date());
      int year = c.get(Calendar.YEAR);
      int month = c.get(Calendar.MONTH);
      int day = c.get(Calendar.DAY_OF_MONTH);
      return new DatePickerDialog(getActivity(), this, year, month, day);
    }
    
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
      final Calendar c = Calendar.getInstance();
      // Only the date fields are set, so the time of day stays at the current time. The stored
      // birth date's age then replaces the slider-derived number in tvAge.
      c.set(year, monthOfYear, dayOfMonth);
      Utility.getInstance().getPreferences().birth(new BirthDate(c.getTime()));
      updateAge(Utility.getInstance().getPreferences().birth().age());
    }
  }
}
