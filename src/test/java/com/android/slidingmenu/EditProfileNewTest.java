/*
 * Tests the profile editor under Robolectric: saving a new status, cancelling the gallery pick,
 * and uploading a picked picture and then deleting it. Each test reaches the editor through
 * openEditor, the way the main screen's edit button opens it, and openEditor also sets the field
 * me. The assertions read the stored user back through Users.load(me), so openEditor must run
 * first in every test.
 */
package com.android.slidingmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import com.elky.chatplus.R;
import com.lorvino.chatlearn.TestServer;
import com.lorvino.chatlearn.Users;
import com.lorvino.chatlearn.api.v1.model.Sex;
import com.lorvino.chatlearn.api.v1.model.UserId;
import com.lorvino.chatlearn.preferences.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class EditProfileNewTest {

	/**
	 * Set by openEditor and null until then.
	 */
	private UserId me;

	/** Opens the profile editor as the main screen's edit button does from My profile. */
	private EditProfileNew openEditor() {
		me = Users.create("Ann", "Lee", Sex.Female, 30);
		MainActivity main = new MainScreen(me).activity;
		main.findViewById(R.id.button_menu).performClick();
		main.findViewById(R.id.profilelayout).performClick();
		// Runs the main looper's queued tasks so the switch to My profile has taken effect before
		// the right menu button is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.button_right_menu).performClick();
		// The intent the edit button started is taken from the shadow, and the editor is built
		// from it so it gets the same extras.
		Intent edit = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(EditProfileNew.class, edit).setup().get();
	}

	@Test
	public void newStatusIsSavedAndToasted() {
		EditProfileNew editor = openEditor();

		((EditText) editor.findViewById(R.id.edtStatusS)).setText("Learning German");
		editor.findViewById(R.id.btnEditProfileSubmit).performClick();

		// The toast and the stored status are checked separately: the toast alone does not prove
		// that the server kept the text.
		assertTrue(TestServer.idleUntil(() -> "Profile updated.".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("Learning German", Users.load(me).status());
	}

	@Test
	public void cancelledGalleryUploadsNothing() {
		EditProfileNew editor = openEditor();
		// The avatar link before the pick; a cancelled result must leave it unchanged.
		String before = Users.load(me).avatarLink();

		editor.findViewById(R.id.userprofilpicture).performClick();
		// Item 1 of the picture dialog starts the gallery pick, as the third test confirms through
		// the intent's action and data.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
		// RESULT_CANCELED with no data intent: no toast may appear and nothing is uploaded.
		shadowOf(editor).receiveResult(pick, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals(before, Users.load(me).avatarLink());
	}

	@Test
	public void galleryPictureIsUploadedAndShownAndDeleteRestoresFacebookPicture() throws IOException {
		final EditProfileNew editor = openEditor();
		File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
		// A 40 by 30 JPEG in the cache directory, returned below as a file Uri, the scheme whose
		// path ImageFilePath.getPath returns directly.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);

		editor.findViewById(R.id.userprofilpicture).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));

		assertTrue(TestServer.idleUntil(() -> ShadowToast.showedToast("Photo uploaded.")));
		// The stored link must point under Constants.IMAGE_URL, which shows the picture went to
		// the server and not only onto the screen.
		assertTrue(TestServer.idleUntil(() -> Users.load(me).avatarLink().startsWith(Constants.IMAGE_URL)));
		final ImageView picture = (ImageView) editor.findViewById(R.id.userprofilpicture);
		assertTrue(TestServer.idleUntil(() -> picture.getDrawable() instanceof BitmapDrawable));
		// The shown bitmap keeps the file's 40 pixel width.
		assertEquals(40, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

		editor.findViewById(R.id.deletebutton).performClick();
		// After the delete, the link must be the graph picture URL built from the user's fbid.
		final String facebook = "https://graph.facebook.com/" + Users.load(me).fbid() + "/picture";
		assertTrue(TestServer.idleUntil(() -> facebook.equals(Users.load(me).avatarLink())));
	}
}
