/*
 * Entry screen that hosts a globe fragment and one switchable placeholder showing either login or
 * set-password. onCreate adds the fragments on first creation and calls onInit, which loads stored
 * preferences from Keys into Utility. onResume reads the saved login state. When a login is
 * current with a nonzero id, startMain fetches every preference field, stores them, marks the
 * login current and opens MainActivity. Back from any state other than Login returns to the login
 * fragment.
 */
package com.lorvino.chatlearn;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

import com.android.slidingmenu.MainActivity;
import com.talrodor.Chatandlearn.utility.Utility;
import com.elky.chatplus.R;
import com.lorvino.chatlearn.api.v1.GetPreferences;
import com.lorvino.chatlearn.api.v1.model.Preferences;
import com.lorvino.chatlearn.api.v1.model.PreferencesFields;
import com.lorvino.chatlearn.api.v1.model.UserId;
import com.lorvino.chatlearn.preferences.Keys;

public class ActivityStart extends FragmentActivity {
  /**
   * The fragment that changeTo last put in the placeholder.
   */
  Fragment current = null;
  FragmentGlobe fGlobe;
  FragmentAuthorization fLogin;
  FragmentSetPassword fSetPassword;
  State currentState;
  View progressOverlay;
  
  public enum State {
    Login,
    Registration,
    SetPassword
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.gg_start);
    
    progressOverlay = findViewById(R.id.progress_overlay);
    
    // New instances are made on every creation. After recreation, fGlobe and (when present) fLogin
    // are swapped for the manager's restored ones, while fSetPassword stays the new instance.
    fGlobe = new FragmentGlobe();
    fLogin = new FragmentAuthorization();
    fSetPassword = new FragmentSetPassword();
    
    FragmentManager fm = getSupportFragmentManager();
    // Fragments are added only on first creation, because the manager restores them itself after
    // recreation.
    if (savedInstanceState == null) {
      FragmentTransaction ft = fm.beginTransaction();
      ft.add(R.id.flGlobe, fGlobe);
      ft.add(R.id.flPlaceholder, fLogin);
      ft.commit();
    } else {
      // A recreated screen gets its fragments back from the manager, so the fields take those.
      fGlobe = (FragmentGlobe) fm.findFragmentById(R.id.flGlobe);
      if (fm.findFragmentById(R.id.flPlaceholder) instanceof FragmentAuthorization) {
        fLogin = (FragmentAuthorization) fm.findFragmentById(R.id.flPlaceholder);
      }
    }
    
    current = fLogin;
    
    // Records Login as the current state so onBackPressed leaves the activity from here.
    changeTo(State.Login);
    // Runs in onCreate, before onResume, so preferences are loaded from keys before the login
    // state is checked.
    onInit();
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    
    Keys keys = new Keys(this);
    
    int loginType = keys.loginType();
    int loginState = keys.loginState();
    if (loginState == Keys.LoginCurrent) {
      String id = keys.id();
      // The stored id must be a decimal string, since Long.parseLong throws on anything else. An
      // id of "0" demotes the state to logout instead of opening the main screen.
      if (Long.parseLong(id) != 0) {
        Utility.getInstance().getPreferences().id(keys.id());
        startMain(Utility.getInstance().getUserId_2().id());
      } else {
        keys.loginState(Keys.LoginLogout);
      }
    } else if (loginState == Keys.LoginLogout) {
      // A logged-out e-mail user gets the stored e-mail prefilled in the login fragment.
      if (loginType == Keys.LoginAsEmail) {
        fLogin.email(keys.email());
      }
    }
  }
  
  public void onInit() {
    
    Keys keys = new Keys(this);
    
    Preferences preferencesFromKeys = new Preferences();
    preferencesFromKeys.fromKeys(keys);
    
    // Values read from keys are corrected, then all fields are installed into Utility through a
    // mask that selects every field.
    preferencesFromKeys.correct();
    
    PreferencesFields mask = new PreferencesFields().andAll();
    Utility.getInstance().setPreferences(preferencesFromKeys, mask);
  }
  
  public void showLoader() {
    progressOverlay.setVisibility(View.VISIBLE);
  }
  
  public void hideLoader() {
    progressOverlay.setVisibility(View.GONE);
  }
  
  public void startMain(long id) {
    // The overlay stays up until the request answers; both callback branches hide it.
    showLoader();
    
    GetPreferences gp = new GetPreferences(new UserId(id), PreferencesFields.ALL);
    gp.send(new GetPreferences.Callback(this) {
      @Override
      public void success() {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            hideLoader();
            Keys keys = Utility.getInstance().getKeys();
            // The login is marked current only after a successful fetch, so a failed fetch leaves
            // the stored state unchanged.
            keys.loginState(Keys.LoginCurrent);
            
            // preferences is the callback's field filled by the request; it is corrected before it
            // replaces all fields in Utility.
            Preferences p = preferences;
            p.correct();
            Utility.getInstance().setPreferences(p, PreferencesFields.ALL);
            
            Intent i = new Intent(ActivityStart.this, MainActivity.class);
            startActivity(i);
            // Finishing removes the start screen, so Back from MainActivity does not return here.
            finish();
          }
        });
      }
      
      @Override
      public void fail() {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            hideLoader();
            Toast.makeText(ActivityStart.this, getString(R.string.toast_profile_load_failure), Toast.LENGTH_LONG).show();
          }
        });
      }
    });
    
  }
  
  /**
   * Registration changes no fragment but still commits the empty transaction and records the
   * state, so Back would switch to Login.
   */
  public void changeTo(State state) {
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    switch (state) {
      case Login:
        ft.replace(R.id.flPlaceholder, fLogin);
        current = fLogin;
        break;
      case Registration:
        break;
      case SetPassword:
        ft.replace(R.id.flPlaceholder, fSetPassword);
        current = fSetPassword;
        break;
      default:
        break;
    }
    ft.commit();
    currentState = state;
  }
  
  @Override
  public void onBackPressed() {
    if (currentState != State.Login) {
      changeTo(State.Login);
    } else {
      super.onBackPressed();
    }
  }
}
