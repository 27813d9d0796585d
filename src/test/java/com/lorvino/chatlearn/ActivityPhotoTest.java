/*
 * Robolectric tests of the photo step of sign-up. Each test opens ActivityPhoto for a real user,
 * answers the chooser request with an image, and waits until the avatar link in the application's
 * preferences points at the server's image address. The screen is driven only through clicks and
 * activity results. TestServer.idleUntil pumps the main looper because uploads answer
 * asynchronously. One test follows the finish button on to MainActivity. Another feeds a URI
 * readable only through the content resolver, and a third recreates the step for a user with a
 * Facebook id.
 */
package com.lorvino.chatlearn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ActivityPhotoTest {

	@Before
	public void setUp() {
		// Only the first call in a run starts ChatServer and sets the chatplus.service property.
		// Later calls return at once, so every test can call it.
		TestServer.start();
	}

	/** A small real JPEG, as a gallery would hand it over. */
	private static Uri galleryImage() throws IOException {
		// A real temp file lets Uri.fromFile give a file URI the activity can open. deleteOnExit
		// removes it only when the JVM ends.
		File file = File.createTempFile("photo", ".jpg");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		// Only the size, 64 by 48, matters: the shown bitmap is checked against these numbers
		// after the upload.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return Uri.fromFile(file);
	}

	@Test
	public void pickedPhotoUploadedThenFinishOpensMainScreen() throws IOException {
		// Reaching the step through ActivityRegisterTest.signUp and the register button gives the
		// intent a real user id, as the app opens it.
		ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class, ActivityRegisterTest.signUp()).setup().get();
		register.findViewById(R.id.btnYesIWantIt).performClick();
		Intent intent = TestServer.nextStarted(register);
		ActivityPhoto activity = Robolectric.buildActivity(ActivityPhoto.class, intent).setup().get();

		// Before any photo is chosen, finishing must only warn by toast and go nowhere.
		activity.findViewById(R.id.btnFinish).performClick();
		assertEquals(activity.getString(R.string.toast_upload_image_warning), ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.btnChoose).performClick();
		// The chooser intent is taken from the shadow so that receiveResult answers exactly that
		// request, as a gallery would.
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(galleryImage()));
		// The upload completes asynchronously. idleUntil runs the main looper for up to ten
		// seconds until the stored link starts with the image base URL.
		assertTrue(TestServer.idleUntil(() -> Utility.getInstance().getPreferences().avatarLink().startsWith(Constants.IMAGE_URL)));
		Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ivPhoto)).getDrawable()).getBitmap();
		assertEquals(64, shown.getWidth());
		assertEquals(48, shown.getHeight());
		// Fetching the link back proves the server holds a readable image, not just a stored link.
		assertTrue(Utility.getBitmapFromURL(Utility.getInstance().getPreferences().avatarLink()) != null);

		activity.findViewById(R.id.btnFinish).performClick();
		// The dialog appears only after finish is handled; its button is what leads on to the main
		// screen.
		assertTrue(TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() != null));
		ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
		Intent main = TestServer.nextStarted(activity);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// The user id carried into the photo step must reach MainActivity unchanged.
		assertEquals(intent.getLongExtra("id", 0), main.getLongExtra("id", 0));
		assertTrue(activity.isFinishing());
	}

	/** The photo step for a newly registered user, as the registration step opens it. */
	private static ActivityController<ActivityPhoto> photoStep() {
		// Registering through Users skips the sign-up screens. Storing the id in preferences as
		// well as in the intent leaves what the registration step would.
		long id = Users.register(Users.newEmail(), "pw").id();
		Utility.getInstance().getPreferences().id(id);
		return Robolectric.buildActivity(ActivityPhoto.class, new Intent().putExtra("id", id)).setup();
	}

	@Test
	public void galleryPhotoReadableOnlyThroughItsContentUriIsUploaded() throws IOException {
		ActivityPhoto activity = photoStep().get();
		// No file lies behind this URI: only the stream registered on the shadow content resolver
		// supplies its bytes.
		Uri uri = Uri.parse("content://com.example.gallery/photo/1");
		byte[] jpeg = Files.readAllBytes(new File(galleryImage().getPath()).toPath());
		shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpeg));
		activity.findViewById(R.id.btnChoose).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
		assertTrue(TestServer.idleUntil(() -> Utility.getInstance().getPreferences().avatarLink().startsWith(Constants.IMAGE_URL)));
	}

	@Test
	public void recreatedPhotoStepOfFacebookUserFetchesNoFacebookAvatarOverPickedPhoto() throws IOException {
		// The fbid is set before the step is built, so the activity sees a Facebook user from
		// creation on.
		Utility.getInstance().getPreferences().fbid("1234567");
		ActivityController<ActivityPhoto> controller = photoStep();
		ActivityPhoto activity = controller.get();
		activity.findViewById(R.id.btnChoose).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(galleryImage()));
		assertTrue(TestServer.idleUntil(() -> Utility.getInstance().getPreferences().avatarLink().startsWith(Constants.IMAGE_URL)));

		// After recreate, a null androidquery URL tag shows that no remote image load was started
		// on the view. The 64-pixel width shows the picked photo is still displayed.
		ImageView photo = (ImageView) controller.recreate().get().findViewById(R.id.ivPhoto);
		assertNull(photo.getTag(com.androidquery.util.Constants.TAG_URL));
		assertEquals(64, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
	}
}
