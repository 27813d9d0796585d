/*
 * E-mail sign-up screen. It applies one font to its labels and checks the entered e-mail and
 * passwords. It then sends a RegisterEMail request whose callback decides what happens next. On
 * success the returned id is stored in preferences and passed to ActivityRegister. On failure a
 * toast names an occupied e-mail for reason 1, or gives a general failure for any other reason,
 * which is also logged. The privacy text opens ActivityPrivacy.
 */
package com.lorvino.chatlearn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talrodor.Chatandlearn.utility.AppLog;
import com.talrodor.Chatandlearn.utility.Utility;
import com.elky.chatplus.R;
import com.lorvino.ActivityPrivacy;
import com.lorvino.chatlearn.api.v1.RegisterEMail;

import java.io.UnsupportedEncodingException;

public class ActivitySelect extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    super.requestWindowFeature(Window.FEATURE_NO_TITLE);
    
    setContentView(R.layout.gga_select);
    
    Typeface regular = Utility.getInstance().getFont(Utility.RobotoCondensedRegular);
    TextView tvRegisterNewAccount = (TextView)findViewById(R.id.tvRegisterNewAccount);
    tvRegisterNewAccount.setTypeface(regular);
    
    TextView tvEmail = (TextView)findViewById(R.id.tvEmail);
    tvEmail.setTypeface(regular);
    
    TextView tvPassword = (TextView)findViewById(R.id.tvPassword);
    tvPassword.setTypeface(regular);
    
    TextView tvRepeatPassword = (TextView)findViewById(R.id.tvRepeatPassword);
    tvRepeatPassword.setTypeface(regular);
    
    final EditText etEmail = (EditText)findViewById(R.id.etEmail);
    final EditText etPassword1 = (EditText)findViewById(R.id.etPassword);
    final EditText etPassword2 = (EditText)findViewById(R.id.etRepeatPassword);
    
    Button btnYesIWantIt = (Button)findViewById(R.id.btnYesIWantIt);
    btnYesIWantIt.setTypeface(regular);
    btnYesIWantIt.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The e-mail is trimmed but the passwords are not, so leading or trailing spaces count as
        // part of a password.
        String email = etEmail.getText().toString().trim();
        String password1 = etPassword1.getText().toString();
        String password2 = etPassword2.getText().toString();
        // These are the only checks: "a@b" with two equal passwords passes, "abc" fails, and two
        // empty passwords count as matching.
        if (!password1.equals(password2) || email.contains("@") == false) {
          Toast.makeText(ActivitySelect.this, getString(R.string.toast_registration_failure), Toast.LENGTH_LONG).show();
        } else {
          // userId, reason, responseString and TAG used below are members reached through the
          // anonymous RegisterEMail.Callback, filled by the request.
          RegisterEMail rem = new RegisterEMail(email, password1);
          rem.send(new RegisterEMail.Callback(ActivitySelect.this) {
            
            @Override
            public void success() throws UnsupportedEncodingException {
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  // The id goes into preferences before ActivityRegister starts, and also travels
                  // as its "id" extra, which ActivityRegister writes into preferences again.
                  Utility.getInstance().getPreferences().id(userId.id());
                  Intent i = new Intent(ActivitySelect.this, ActivityRegister.class);
                  i.putExtra("id", userId.id());
                  startActivity(i);
                }
              });
            }
            
            @Override
            public void fail() {
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  // reason 1: the e-mail is already taken
                  if (reason == 1L) {
                    // responseString is formatted into the occupied-e-mail message.
                    Toast.makeText(ActivitySelect.this,
                        String.format(getString(R.string.toast_registration_email_occupied), responseString), Toast.LENGTH_LONG)
                        .show();
                  } else {
                    // Any reason other than 1 is logged with the response text before the general
                    // toast.
                    AppLog.Error(TAG, responseString);
                    Toast.makeText(ActivitySelect.this, getString(R.string.toast_registration_failure), Toast.LENGTH_LONG).show();
                  }
                }
              });
            }
          });
          
        }
      }
    });
    
    TextView tvPrivacyPolicy = (TextView)findViewById(R.id.tvPrivacyPolicy);
    tvPrivacyPolicy.setTypeface(regular);
    tvPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ActivityPrivacy.show(ActivitySelect.this);
      }
    });
  }
}
