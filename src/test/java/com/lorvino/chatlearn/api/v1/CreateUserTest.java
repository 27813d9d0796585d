/*
 * Starts the test server and sends two CreateUser requests, each callback putting its userId into
 * a shared queue. The test then takes both ids, waiting up to ten seconds for each, and requires
 * two positive ids that differ.
 */
package com.lorvino.chatlearn.api.v1;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.lorvino.chatlearn.TestServer;
import com.lorvino.chatlearn.api.v1.model.UserId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CreateUserTest {

	@Test
	public void eachCallCreatesNewUser() throws InterruptedException {
		TestServer.start();
		// Capacity 2 holds both answers; add would throw IllegalStateException on a third.
		final BlockingQueue<UserId> ids = new ArrayBlockingQueue<UserId>(2);
		for (int i = 0; i < 2; i++) {
			new CreateUser().send(new CreateUser.Callback(null) {
				@Override
				public void success() {
					ids.add(userId);
				}
			});
		}
		UserId first = ids.poll(10, TimeUnit.SECONDS);
		UserId second = ids.poll(10, TimeUnit.SECONDS);
		assertTrue(first.id() > 0 && second.id() > 0);
		assertNotEquals(first, second);
	}
}
