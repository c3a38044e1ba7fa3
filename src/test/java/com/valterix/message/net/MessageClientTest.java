/*
 * Checks MessageClient's status code and message after fetches, sends and a raw response, against
 * a server serving stubs/messages.xml. Each call overwrites the status, so one client is reused
 * and checked after every step.
 */
package com.valterix.message.net;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import com.valterix.message.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class MessageClientTest {

	@Rule
	public StandIn standIn = new StandIn("stubs/messages.xml");

	private final Context context = RuntimeEnvironment.getApplication();
	private final MessageClient client = new MessageClient();

	private void assertStatus(int status, String message) {
		// The message is compared first, so a failure shows the text rather than only the code.
		assertEquals(message, client.getMessage());
		assertEquals(status, client.getStatus());
	}

	@Test
	public void statusFollowsTheServersAnswer() throws Exception {
		client.fetchMessages(context, 1);
		assertStatus(3, "Messages Received");
		// With lastMessID at 6, the next fetch finds nothing newer and reports status 2.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("lastMessID", 6).commit();
		client.fetchMessages(context, 2);
		assertStatus(2, "No New Messages");
		client.sendMessage(context, "friends", "Cleo", "hi", "", "", "");
		assertStatus(4, "Message Sent");
		// A send with an empty type is answered with status 1.
		client.sendMessage(context, "", "", "", "", "", "");
		assertStatus(1, "No type");
		// A body that is not the expected XML also gives status 1.
		client.readResponse(new ByteArrayInputStream("<html>oops</html>".getBytes()), "0");
		assertStatus(1, "Unknown Error");
	}

	@Test
	public void serverDownIsAConnectionError() {
		standIn.server.stop();
		// When the connection fails, getResponse returns the stored replString preference.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("replString", "none").commit();
		client.fetchMessages(context, 1);
		assertStatus(0, "Connection Error");
		assertEquals("none", client.getResponse());
	}
}
