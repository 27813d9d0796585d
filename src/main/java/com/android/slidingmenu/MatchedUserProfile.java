/*
 * Shows another user's profile. onCreate takes the matched user from the Utility singleton, wires
 * the chat button, and then asks the server for that user's preferences without blocking. The
 * request callbacks pass the result to the UI thread. There show fills the text views and starts
 * an image load, whose callback blurs the bitmap before displaying it. The matched user must be
 * set in Utility before this activity starts; if it is null, the screen shows a toast and closes
 * at once.
 */
package com.android.slidingmenu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.elky.chatplus.R;
import com.lorvino.chatlearn.api.v1.GetPreferences;
import com.lorvino.chatlearn.api.v1.model.Preferences;
import com.lorvino.chatlearn.api.v1.model.PreferencesFields;
import com.lorvino.chatlearn.api.v1.model.UserId;
import com.lorvino.chatlearn.preferences.Constants;
import com.talrodor.Chatandlearn.utility.BitmapUtilities;
import com.talrodor.Chatandlearn.utility.Constant;
import com.talrodor.Chatandlearn.utility.Utility;
import com.talrodor.androidpushnotifications.ChatActivity;

/**
 * Profile of the user in Utility.getMatchedUser(): name, age, status and the picture blurred by
 * that user's blur level. The button opens the chat with the user, or, when this screen was
 * opened from the chat (Constant.isFromChatScreen), just goes back to it.
 */
public class MatchedUserProfile extends Activity {

	private ImageView ivImage;
	private TextView tvName, tvAge, tvStatus;
	private UserId matched;
	private boolean fromChat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.matched_user_profile);
		ivImage = (ImageView) findViewById(R.id.ivMatchedImage);
		tvName = (TextView) findViewById(R.id.tvMatchedName);
		tvAge = (TextView) findViewById(R.id.tvMatchedAge);
		tvStatus = (TextView) findViewById(R.id.tvMatchedStatus);
		Button btnChat = (Button) findViewById(R.id.btnMatchedChat);

		// Read once at creation. The default of false means a plain launch opens a new chat
		// instead of closing.
		fromChat = getIntent().getBooleanExtra(Constant.isFromChatScreen, false);
		matched = Utility.getInstance().getMatchedUser();
		// Returning after finish keeps the listener and the request from being set up with a null
		// user.
		if (matched == null) {
			Toast.makeText(this, getString(R.string.toast_profile_load_failure), Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		btnChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (fromChat) {
					finish();
					return;
				}
				Intent intent = new Intent(MatchedUserProfile.this, ChatActivity.class);
				// The partner's id travels as decimal text, which is what UserId.toString
				// produces.
				intent.putExtra(Constants.FriendUserID, matched.toString());
				startActivity(intent);
			}
		});

		// The third argument is the viewing user's own id taken from Utility, while matched is the
		// user whose preferences are fetched.
		GetPreferences gp = new GetPreferences(matched, PreferencesFields.ALL, Utility.getInstance().getUserId_2());
		gp.send(new GetPreferences.Callback(this) {
			@Override
			public void success() {
				// Copies the callback's preferences into a final local so the Runnable can capture
				// them.
				final Preferences p = preferences;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The answer can arrive after the user has left the screen, so a finishing
						// activity's views are not filled.
						if (!isFinishing()) {
							show(p);
						}
					}
				});
			}

			@Override
			public void fail() {
				// Posted to the UI thread because a Toast has to be shown from a thread with a
				// Looper.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(MatchedUserProfile.this, getString(R.string.toast_profile_load_failure), Toast.LENGTH_LONG).show();
					}
				});
			}

			// A network error is reported once instead of retrying without end.
			@Override
			public void ioerror() {
				fail();
			}
		});
	}

	private void show(final Preferences p) {
		tvName.setText(p.shownName());
		// String.valueOf is needed because setText(int) would treat the age as a resource id.
		tvAge.setText(String.valueOf(p.birth().age()));
		tvStatus.setText(p.statusString());
		final BitmapUtilities.BlurLevel level = BitmapUtilities.BlurLevel.fromBlur(p.blur());
		// The two false flags turn off AQuery's memory and file caches, so the picture is fetched
		// again each time the screen opens.
		new AQuery(this).id(ivImage).image(p.avatarLink(), false, false, 0, 0, new BitmapAjaxCallback() {
			@Override
			public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
				// The picture is shown only blurred; a failed load shows the error drawable.
				Bitmap blurred = BitmapUtilities.getInstance().blurBitmap(bm, level);
				if (blurred == null) {
					iv.setImageResource(R.drawable.error);
				} else {
					iv.setImageBitmap(blurred);
				}
			}
		});
	}
}
