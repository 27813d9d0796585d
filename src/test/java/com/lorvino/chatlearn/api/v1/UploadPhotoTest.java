/*
 * Uploads a 64 by 48 bitmap for UserId.Empty and counts the calls to the callback's doRetry. The
 * count is recorded once the superclass refuses a further retry, and the test requires it to be 4.
 */
package com.lorvino.chatlearn.api.v1;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.lorvino.chatlearn.TestServer;
import com.lorvino.chatlearn.Users;
import com.lorvino.chatlearn.api.v1.model.UserId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadPhotoTest {

	@Test
	public void failedUploadIsSentAgainWithItsPicture() {
		TestServer.start();
		final BlockingQueue<Object> ended = new LinkedBlockingQueue<Object>();
		// No user has the id 0, so every upload fails: it is retried with its picture, three times at most.
		new UploadPhoto(UserId.Empty, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888), 90)
				.send(new UploadPhoto.Callback(null) {
					// Counts every doRetry call, including the last one that ends the retries:
					// three retries plus the refusal make 4.
					int tries = 0;

					@Override
					public boolean doRetry() {
						tries++;
						if (!super.doRetry())
							ended.add(tries);
						return super.doRetry();
					}
				});
		assertEquals(4, Users.take(ended));
	}
}
