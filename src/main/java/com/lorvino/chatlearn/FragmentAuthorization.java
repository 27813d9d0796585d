/*
 * Drives the login screen: email and password sign-in, Facebook sign-in that falls back to
 * Facebook registration, and the start of password recovery. The Facebook button's result reaches
 * the registered callback only after onActivityResult forwards it to callbackManager. That
 * callback fetches the user's profile and passes it to login, which calls register when the server
 * login fails. Email sign-in runs LoginEMail and then GetPreferences before it stores credentials
 * and opens the main screen. The hosting ActivityStart supplies the loader and the screen
 * switches, and emailForRecovery stays on this fragment for the set-password screen to read.
 */
package com.lorvino.chatlearn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.slidingmenu.MainActivity;
import com.talrodor.Chatandlearn.utility.AppLog;
import com.talrodor.Chatandlearn.utility.Utility;
import com.elky.chatplus.R;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.lorvino.ActivityPrivacy;
import com.lorvino.chatlearn.api.v1.GetPreferences;
import com.lorvino.chatlearn.api.v1.LoginEMail;
import com.lorvino.chatlearn.api.v1.LoginFacebook;
import com.lorvino.chatlearn.api.v1.RecoverPassword;
import com.lorvino.chatlearn.api.v1.RegisterFacebook;
import com.lorvino.chatlearn.api.v1.model.PreferencesFields;
import com.lorvino.chatlearn.preferences.Keys;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Assumes its activity is an ActivityStart: each cast of getActivity() in this class is to that
 * type, so hosting it elsewhere throws ClassCastException at the first loader or state call that
 * runs.
 */
public class FragmentAuthorization extends Fragment {

    /**
     * These view fields are null until onViewCreated looks them up, so email() and password() work
     * only after that.
     */
    EditText etEmail  = null;
    EditText etPassword = null;
    TextView tvDontHaveAccount = null;

    Button btnSignIn  = null;
    /**
     * Created in onCreateView and fed by onActivityResult; the Facebook login callback below
     * depends on both.
     */
    CallbackManager callbackManager;

    /**
     * Holds the trimmed email field value from each forgot-password press, even an empty one;
     * FragmentSetPassword reads it through the activity when it sends the new password.
     */
    String emailForRecovery;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The SDK is initialised before the LoginButton from the layout is configured.
        FacebookSdk.sdkInitialize(getActivity());
        callbackManager = CallbackManager.Factory.create();
        View v = inflater.inflate(R.layout.gg_login, container, false);
        LoginButton fbb = (LoginButton)v.findViewById(R.id.btnFacebook);
        // Enlarges the Facebook icon by 45%: a 24x24 intrinsic icon gets bounds 0,0,34,34, because
        // the int cast truncates 34.8.
        float iconScale = 1.45f;
        Drawable drawable =getResources().getDrawable(R.drawable.com_facebook_button_icon);
        drawable.setBounds(0, 0, (int)(drawable.getIntrinsicWidth()*iconScale),
                (int)(drawable.getIntrinsicHeight()*iconScale));
        fbb.setCompoundDrawables(drawable,null,null,null);
        fbb.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.fb_margin_override_textpadding));
        fbb.setPadding(getResources().getDimensionPixelSize(R.dimen.fb_margin_override_lr),
                getResources().getDimensionPixelSize(R.dimen.fb_margin_override_top),
                0,
                getResources().getDimensionPixelSize(R.dimen.fb_margin_override_bottom));
        // Binding the button to this fragment lets the login result come back through this
        // fragment's onActivityResult.
        fbb.setFragment(this);
        // Only email and the public profile are requested; the email can still be missing from the
        // profile, and then email stays null further down.
        fbb.setReadPermissions(Arrays.asList("email", "public_profile"));
        fbb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityStart)getActivity()).showLoader();
            }
        });
        fbb.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d("fbAPI", loginResult.getAccessToken() + " " + loginResult.getRecentlyGrantedPermissions() + " " + loginResult.getRecentlyDeniedPermissions());
                // Sends a /me Graph request for the signed-in user; its callback turns the
                // returned fields into arguments for login.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                // With no response the user only sees a failure toast, and the
                                // server is not contacted.
                                if (response == null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getActivity(), getString(R.string.toast_login_facebook_failure), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else {
                                    // Missing fields fall back differently: id becomes "-1",
                                    // birthday and email become null, and gender and the names use
                                    // the one-argument optString, which gives an empty string.
                                    String fbid = object.optString("id","-1");
                                    String birthday = object.optString("birthday", null);
                                    String email = object.optString("email", null);
                                    String gender = object.optString("gender");
                                    String first = object.optString("first_name");
                                    String last = object.optString("last_name");
                                    // Starts the server-side chain: it tries login with the
                                    // Facebook id first and registers only if that fails.
                                    login(fbid, last, first, email, birthday, gender);
                                }
                            }
                        }
                );
                // executeAsync returns at once; the flow continues in onCompleted.
                request.executeAsync();
            }
            @Override
            public void onCancel(){
                // A cancelled or failed Facebook login only hides the loader; nothing is stored.
                Log.d("fbAPI", "onCancel");
                ((ActivityStart)getActivity()).hideLoader();
            }
            @Override
            public void onError(FacebookException exception){
                Log.d("fbAPI","exception: "+exception.getMessage());
                ((ActivityStart)getActivity()).hideLoader();
            }
        });
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        // Forwarding each result to callbackManager is what delivers the Facebook outcome to
        // onSuccess, onCancel or onError; without this line none of them fires.
        callbackManager.onActivityResult(requestCode, responseCode, intent);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Typeface bold = Utility.getInstance().getFont(Utility.RobotoCondensedBold);
        Typeface regular = Utility.getInstance().getFont(Utility.RobotoCondensedRegular);

        etEmail = (EditText)getView().findViewById(R.id.etEmail);
        etEmail.setTypeface(regular);
        etPassword = (EditText)getView().findViewById(R.id.etPassword);
        etPassword.setTypeface(regular);

        btnSignIn = (Button)getView().findViewById(R.id.btnSignIn);
        btnSignIn.setTypeface(regular);

        tvDontHaveAccount = (TextView)getView().findViewById(R.id.tvDontHaveAccount);
        tvDontHaveAccount.setTypeface(regular);

        final Button btnForgot = (Button)getView().findViewById(R.id.btnForgotPassword);
        btnForgot.setTypeface(regular);
        btnForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored in the field before the emptiness check, so the set-password screen later
                // uses the exact address sent to RecoverPassword.
                emailForRecovery = email().trim();
                if ( emailForRecovery.isEmpty() ) {
                    Toast.makeText(getActivity(),
                            getString(R.string.toast_auth_enter_mail),
                            Toast.LENGTH_LONG).show();
                } else {
                    // Disabled while the request is in flight so it can't be sent twice; the
                    // failure path or the dialog's OK button enables it again.
                    btnForgot.setEnabled(false);
                    RecoverPassword reset = new RecoverPassword(emailForRecovery);
                    reset.send(new RecoverPassword.Callback(getActivity()) {
                        @Override
                        public void success() throws UnsupportedEncodingException {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle(getString(R.string.recover_password_title));
                                    builder.setMessage(getString(R.string.recover_password_message));
                                    builder.setCancelable(true);
                                    builder.setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    btnForgot.setEnabled(true);
                                                    dialog.dismiss();
                                                    ((ActivityStart) getActivity()).changeTo(ActivityStart.State.SetPassword);
                                                }
                                            });
                                    AlertDialog dialog = builder.create();
                                    // The dialog can't be cancelled, so the only way out is OK,
                                    // which enables the button again and switches the activity to
                                    // the SetPassword state.
                                    dialog.setCancelable(false);
                                    dialog.show();
                                }
                            });

                        }

                        @Override
                        public void fail() {
                            // показать ошибку, если e-mail не зарегистрирован
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Enabled again so the user can correct the address and retry.
                                    btnForgot.setEnabled(true);
                                    Toast.makeText(getActivity(),
                                            getResources().getString(R.string.email_not_registered),
                                            Toast.LENGTH_LONG).show();
                                }
                            });

                        }
                    });
                }
            }
        });

        // Prefills the email field with the address saved in preferences and leaves it blank when
        // none is stored.
        if (Utility.getInstance().getPreferences().email() != null) {
            email(Utility.getInstance().getPreferences().email());
        }

        btnSignIn.setTypeface(regular);
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
           public void onClick(View v) {
               // Both values are trimmed, so whitespace-only input counts as empty and surrounding
               // spaces are not sent; email is checked before password, so at most one toast
               // appears.
               final String email = email().trim();
                final String password = password().trim();
                if ( email.isEmpty() ) {
                    Toast.makeText(getActivity(),
                            getString(R.string.toast_auth_enter_mail),
                            Toast.LENGTH_LONG).show();
                } else if ( password.isEmpty() ) {
                    Toast.makeText(getActivity(),
                            getString(R.string.toast_auth_enter_password),
                            Toast.LENGTH_LONG).show();
               } else {
                   LoginEMail login = new LoginEMail(email, password);
                   AppLog.wtf("LOG", "email: '%s'", email);
                   login.send(new LoginEMail.Callback(getActivity()) {
                       @Override
                       public void success() {
                           // The second request uses userId from the LoginEMail callback, so
                           // preferences load only after a successful login.
                           GetPreferences getPreferences = new GetPreferences(userId, PreferencesFields.ALL);
                           getPreferences.send(new GetPreferences.Callback(getActivity()) {
                               @Override
                               public void success() {
                                   runOnUiThread(new Runnable() {
                                       @Override
                                       public void run() {
                                           // Saves the email and password into Keys, replaces the
                                           // local preferences with the fetched ones for all
                                           // fields, and writes them back to keys.
                                           final Keys k = Utility.getInstance().getKeys();
                                           k.loginEmail(email, password);
                                           final PreferencesFields pureFields = new PreferencesFields().andAll();
                                           Utility.getInstance().setPreferences(preferences, pureFields);
                                           Utility.getInstance().savePreferencesToKeys();
                                           // Finishes the start activity and opens MainActivity
                                           // with the server user id as the "id" extra.
                                           getActivity().finish();
                                           Intent getMainIntent = new Intent(getActivity(), MainActivity.class);
                                           getMainIntent.putExtra("id", userId.id());
                                           startActivity(getMainIntent);
                                       }
                                   });
                               }

                               @Override
                               public void fail() {
                                   // When the profile can't be loaded after a successful login,
                                   // nothing is saved and the error goes through showError instead
                                   // of a toast.
                                   AppLog.Error(TAG, "Не могу войти на наш сервер.");
                                   showError(getString(R.string.toast_profile_load_failure));
                               }
                           });
                       }

                       @Override
                       public void fail() {
                           // A rejected email login ends with one toast; the entered values stay
                           // in the fields for another try.
                           runOnUiThread(new Runnable() {
                               @Override
                               public void run() {
                                   Toast.makeText(getActivity(),
                                           getResources().getString(R.string.wrong_email_password),
                                           Toast.LENGTH_LONG).show();
                               }
                           });

                       }
                   });
               }
           }
        });
        tvDontHaveAccount.setTypeface(regular);
        tvDontHaveAccount.setOnClickListener(new View.OnClickListener() {
            @Override
           public void onClick(View v) {
                // Opens ActivitySelect on top of this activity without finishing it.
                Intent selectIntent = new Intent(getActivity(),ActivitySelect.class);
                startActivity(selectIntent);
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

        final TextView tvLogin = (TextView) getView().findViewById(R.id.tvLogin);
        tvLogin.setTypeface(regular);
        final TextView tvPassword = (TextView) getView().findViewById(R.id.tvPassword);
        tvPassword.setTypeface(regular);
    }

    /**
     * Setter and getter over etEmail; the getter returns untrimmed text, so callers trim it
     * themselves.
     */
    public void email(String value) { etEmail.setText(value); }
    public String email()           { return etEmail.getText().toString(); }

    public void password(String value) { etPassword.setText(value); }
    public String password()           { return etPassword.getText().toString(); }

    /**
     * Tries to sign in with only the Facebook id. On success it stores the profile fields in
     * preferences and starts the main screen; on failure it treats the user as new and calls
     * register with the same arguments.
     */
    private void login(final String fbid, final String last, final String first, final String email, final String birthday, final String gender){
        final LoginFacebook lfb = new LoginFacebook(fbid);
        lfb.send(new LoginFacebook.Callback(getActivity()) {
            @Override
            public void success() throws UnsupportedEncodingException {
                Utility.getInstance().getPreferences().id(userId.id());
                Utility.getInstance().getPreferences().fbid(fbid);
                Utility.getInstance().getPreferences().lastName(last);
                Utility.getInstance().getPreferences().firstName(first);
                // Email is null when the profile did not include it, and then the stored email is
                // left as it was.
                if(email != null){
                    Utility.getInstance().getPreferences().email(email);
                }
                // Saved before the UI-thread step hides the loader and starts the main screen with
                // the same id.
                Utility.getInstance().savePreferencesToKeys();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((ActivityStart)getActivity()).hideLoader();
                        ((ActivityStart) getActivity()).startMain(userId.id());
                    }
                });
            }

            @Override
            public void fail() {
                // Any login failure leads to a registration attempt, whatever the cause.
                FragmentAuthorization.this.register(fbid, last, first, email, birthday, gender);
            }
        });

    }

    /**
     * Creates a server account from the Facebook id and email, then hands the rest of the profile
     * to ActivityRegister to finish sign-up.
     */
    private void register(final String fbid, final String last, final String first, final String email, final String birthday, final String gender){
        RegisterFacebook register = new RegisterFacebook(fbid, email);
        register.send(new RegisterFacebook.Callback(getActivity()) {
            @Override
            public void success() throws UnsupportedEncodingException {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((ActivityStart)getActivity()).hideLoader();
                        
                            final Keys k = Utility.getInstance().getKeys();
                            // For Facebook accounts, Keys stores the email and Facebook id instead
                            // of a password.
                            k.loginFacebook(email, fbid);
                            Intent i = new Intent(getActivity(), ActivityRegister.class);
                            Utility.getInstance().getPreferences().id(userId.id());
                            Utility.getInstance().getPreferences().fbid(fbid);
                            i.putExtra("email", email);
                            i.putExtra("fbid", fbid);
                            i.putExtra("id", userId.id());
                            // Maps the profile's gender text to one-letter codes: "male" gives
                            // "m", "female" gives "f", and anything else, including the empty
                            // default, gives "".
                            if (gender.equals("male")) {
                                i.putExtra("gender", "m");
                            } else if (gender.equals("female")) {
                                i.putExtra("gender", "f");
                            } else{
                                i.putExtra("gender","");
                            }
                            // birthday may be null and is passed unchanged.
                            i.putExtra("birthday",birthday);
                            i.putExtra("first",first);
                            i.putExtra("last",last);
                        startActivity(i);
                        getActivity().finish();
                    }
                });
                

            }

            @Override
            public void fail() {
                // Logs out of Facebook so the next button press starts a new login and does not
                // reuse this session.
                LoginManager.getInstance().logOut();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        ((ActivityStart)getActivity()).hideLoader();
                    }
                });

                // Reason 1 shows the email-occupied text followed by a space and the email; any
                // other reason shows the generic Facebook failure toast.
                if (this.reason == 1){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                Toast.makeText(getActivity(),
                                        String.format(getString(R.string.toast_registration_email_occupied) + " %s", email),
                                        Toast.LENGTH_LONG).show();
                        }
                    });
                }else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(),
                                    getString(R.string.toast_login_facebook_failure),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }

            }
        });

    }

}
