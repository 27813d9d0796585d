package com.lorvino.chatlearn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.android.slidingmenu.MainActivity;
import com.elky.chatplus.R;
import com.lorvino.chatlearn.preferences.Constants;
import com.talrodor.Chatandlearn.utility.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ActivityPhotoTest {

	@Before
	public void setUp() {
		TestServer.start();
	}

	/** A small real JPEG, as a gallery would hand it over. */
	private static Uri galleryImage() throws IOException {
		File file = File.createTempFile("photo", ".jpg");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return Uri.fromFile(file);
	}

	@Test
	public void pickedPhotoUploadedThenFinishOpensMainScreen() throws IOException {
		ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class, ActivityRegisterTest.signUp()).setup().get();
		register.findViewById(R.id.btnYesIWantIt).performClick();
		Intent intent = TestServer.nextStarted(register);
		ActivityPhoto activity = Robolectric.buildActivity(ActivityPhoto.class, intent).setup().get();

		activity.findViewById(R.id.btnFinish).performClick();
		assertEquals(activity.getString(R.string.toast_upload_image_warning), ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.btnChoose).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(galleryImage()));
		assertTrue(TestServer.idleUntil(() -> Utility.getInstance().getPreferences().avatarLink().startsWith(Constants.IMAGE_URL)));
		Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ivPhoto)).getDrawable()).getBitmap();
		assertEquals(64, shown.getWidth());
		assertEquals(48, shown.getHeight());
		assertTrue(Utility.getBitmapFromURL(Utility.getInstance().getPreferences().avatarLink()) != null);

		activity.findViewById(R.id.btnFinish).performClick();
		assertTrue(TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() != null));
		ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
		Intent main = TestServer.nextStarted(activity);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(intent.getLongExtra("id", 0), main.getLongExtra("id", 0));
		assertTrue(activity.isFinishing());
	}
}
