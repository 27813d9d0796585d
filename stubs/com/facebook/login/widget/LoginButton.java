/*
 * Stand-in for the social sign-in SDK's login button, written from this app's calls
 * (FragmentAuthorization, layout gg_login): a Button inflatable from XML. A click runs the app's
 * own click listener (the one given to setOnClickListener) and then a sign-in through
 * LoginManager.logIn with the read permissions set here; the callback given to registerCallback
 * hears onCancel, or onSuccess when a test has set a profile with LoginManager.setTestProfile.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {

    private View.OnClickListener mAppClickListener;
    private List<String> mReadPermissions = new ArrayList<String>();
    private Fragment mFragment;
    private CallbackManager mCallbackManager;
    private FacebookCallback<LoginResult> mCallback;

    public LoginButton(Context context) {
        super(context);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (getText() == null || getText().length() == 0) {
            setText("Log in with Facebook");
        }
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAppClickListener != null) {
                    mAppClickListener.onClick(v);
                }
                LoginManager.getInstance().logIn(mReadPermissions, mCallback);
            }
        });
    }

    /** Keeps the app's listener; it runs on each click before the sign-in starts. */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        mAppClickListener = l;
    }

    public void setFragment(Fragment fragment) {
        mFragment = fragment;
    }

    public void setReadPermissions(List<String> permissions) {
        mReadPermissions = permissions == null ? new ArrayList<String>() : new ArrayList<String>(permissions);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallbackManager = callbackManager;
        mCallback = callback;
    }
}
