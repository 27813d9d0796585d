package com.lorvino.utils;

import android.support.v4.app.FragmentActivity;

import com.talrodor.Chatandlearn.utility.Utility;

/**
 * FragmentActivity base that registers itself as the application's current activity while it is
 * in the foreground.
 */
public class CLSherlockFragmentActivity extends FragmentActivity {

	@Override
	protected void onResume() {
		super.onResume();
		Utility.getInstance().setCurrentActivity(this);
	}

	/**
	 * Clears the current activity only if no other activity has taken its place meanwhile.
	 */
	@Override
	protected void onPause() {
		if (Utility.getInstance().getCurrentActivity() == this) {
			Utility.getInstance().setCurrentActivity(null);
		}
		super.onPause();
	}
}
