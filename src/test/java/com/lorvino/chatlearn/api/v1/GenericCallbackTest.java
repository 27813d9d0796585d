package com.lorvino.chatlearn.api.v1;

import static org.junit.Assert.assertEquals;

import com.lorvino.chatlearn.TestServer;
import com.lorvino.chatlearn.Users;
import com.lorvino.chatlearn.api.v1.model.UserId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class GenericCallbackTest {

	@Test
	public void requestThatKeepsFailingStopsAfterAFewTries() {
		TestServer.start();
		final BlockingQueue<Object> ended = new LinkedBlockingQueue<Object>();
		// No user has the id 0, so the server answers 404 every time.
		new GetMessages(UserId.Empty, 0).send(new GetMessages.Callback(null) {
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
