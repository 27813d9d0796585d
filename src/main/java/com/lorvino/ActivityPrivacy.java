/*
 * Shows a privacy screen from a layout, with a custom animation when it opens and when it pauses,
 * while show opens the privacy-policy URL stored in string resources in whichever app handles a
 * VIEW intent.
 */
package com.lorvino;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.elky.chatplus.R;

public class ActivityPrivacy extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.helpscreen_in_to_out, R.anim.helpscreen_in_to_out);
		setContentView(R.layout.gg_privacy);
	}

	@Override
	protected void onPause() {
		overridePendingTransition(R.anim.helpscreen_out_to_in, R.anim.helpscreen_out_to_in);
		super.onPause();
	}

	public static void show(Context ctx) {
		// The URL comes from a string resource, so changing it needs no code change.
		ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ctx.getString(R.string.settings_pplolicy_url))));
	}
}
