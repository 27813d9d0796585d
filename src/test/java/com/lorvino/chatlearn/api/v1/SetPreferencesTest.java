/*
 * Registers a new user and sends a SetPreferences that carries both a first and a last name but
 * flags only the first-name field. It waits for success and loads the stored preferences back, and
 * only the flagged name has reached the server.
 */
package com.lorvino.chatlearn.api.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lorvino.chatlearn.Users;
import com.lorvino.chatlearn.api.v1.model.Preferences;
import com.lorvino.chatlearn.api.v1.model.PreferencesFields;
import com.lorvino.chatlearn.api.v1.model.PreferencesFields.Field;
import com.lorvino.chatlearn.api.v1.model.UserId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class SetPreferencesTest {

	@Test
	public void sendsTheGivenPreferencesWithOnlyTheGivenFields() {
		UserId id = Users.register(Users.newEmail(), "secret1");
		Preferences p = new Preferences();
		p.firstName("Ann");
		p.lastName("Lee");
		final BlockingQueue<Object> answer = new LinkedBlockingQueue<Object>();
		// The PreferencesFields argument limits what is sent, so lastName stays unset on the
		// server even though p holds it.
		new SetPreferences(id, p, new PreferencesFields(Field.FirstName)).send(new SetPreferences.Callback(null) {
			@Override
			public void success() {
				answer.add(Boolean.TRUE);
			}
		});
		Users.take(answer);
		Preferences stored = Users.load(id);
		assertEquals("Ann", stored.firstName());
		assertNull(stored.lastName());
	}
}
