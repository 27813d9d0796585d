package com.lorvino.utils;

import android.app.ListActivity;

import com.talrodor.Chatandlearn.utility.Utility;

/**
 * ListActivity base that registers itself as the application's current activity while it is in
 * the foreground.
 */
public class CLListActivity extends ListActivity {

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
