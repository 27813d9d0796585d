/*
 * Completes password recovery: the user types a new password twice, and if both fields match
 * exactly it is sent along with the email that the login fragment's forgot-password button
 * captured. On success the activity returns to the Login state; on failure a toast explains why,
 * with a separate message for reason 1.
 */
package com.lorvino.chatlearn;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talrodor.Chatandlearn.utility.Utility;
import com.elky.chatplus.R;
import com.lorvino.ActivityPrivacy;
import com.lorvino.chatlearn.api.v1.SetPassword;

public class FragmentSetPassword extends Fragment {

    /**
     * Looked up in onViewCreated; password1() and password2() read them, so neither works before
     * that.
     */
    EditText etPassword1 = null;
    EditText etPassword2 = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gg_setpwd, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Only the privacy-policy link gets this font; the password fields and the button keep the
        // fonts from the layout.
        Typeface regular = Utility.getInstance().getFont(Utility.RobotoCondensedRegular);

        etPassword1 = (EditText)getView().findViewById(R.id.etPassword1);
        etPassword2 = (EditText)getView().findViewById(R.id.etPassword2);
        Button btnSetup = (Button)getView().findViewById(R.id.btnSetupNewPassword);
        btnSetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ActivityStart ss = (ActivityStart)getActivity();
                // The comparison is untrimmed and case-sensitive, so "abc" and "abc " differ; two
                // empty fields are equal and pass this check.
                if ( password1().equals(password2()) ) {
                    // The email comes from FragmentAuthorization's emailForRecovery through the
                    // activity's fLogin field, so it is whatever was in the email box when
                    // recovery was requested.
                    SetPassword sp = new SetPassword(ss.fLogin.emailForRecovery, password1());
                    sp.send(new SetPassword.Callback(getActivity()) {
                        @Override
                        public void success() {
                            ss.changeTo(ActivityStart.State.Login);
                        }

                        @Override
                        public void fail() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Reason 1 gets its own message; every other failure shows the
                                    // generic set-password failure toast.
                                    if (reason == 1) {
                                        Toast.makeText(getActivity(),
                                                getResources().getString(R.string.no_confirm_when_recover),
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(getActivity(),
                                                getString(R.string.toast_set_password_failed),
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            });

                        }
                    });
                } else {
                    // A mismatch is handled locally: no request is sent and both fields keep their
                    // text.
                    Toast.makeText(getActivity(), getString(R.string.toast_passwords_dont_match), Toast.LENGTH_LONG).show();
                }
            }
        });

        TextView tvPrivacyPolicy = (TextView)getView().findViewById(R.id.tvPrivacyPolicy);
        tvPrivacyPolicy.setTypeface(regular);
        tvPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityPrivacy.show(getActivity());
            }
        });
    }

    /**
     * Returns the raw field text; no trimming is applied here or by the caller.
     */
    public String password1() {
        return etPassword1.getText().toString();
    }

    public String password2() {
        return etPassword2.getText().toString();
    }

}
