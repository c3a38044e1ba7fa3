/*
 * Runs MessageStore's fetch against a server holding expired and superseded messages. It checks
 * which messages are kept and which preferences are updated. It also checks that a second start
 * does not bring the purged messages back.
 */
package com.valterix.message.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valterix.message.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {

	@Rule
	public StandIn standIn = new StandIn("src/test/resources/expiring-messages.xml");

	private static List<Long> storedIds() {
		// Flattens all groups into ids in group and message order, so the string comparison also
		// fixes the order.
		List<Long> ids = new ArrayList<Long>();
		for (MessageGroup group : MessageStore.getGroups()) {
			for (FeedbackItem item : group.getMessages()) ids.add(item.getMessageId());
		}
		return ids;
	}

	@Test
	public void purgesExpiredAndKeepsOnlyTheLastFeedbackAndPoll() {
		Context context = RuntimeEnvironment.getApplication();
		// The constructor itself runs the fetch and fills the static state read by getGroups() and
		// messagesFetched.
		new MessageStore(context, 21, "me", 0, 1);
		assertTrue(MessageStore.messagesFetched);
		// 1 and 9 expired; feedback 3 and 8 and poll 4 are not the last of their type
		assertEquals("[2, 12]", storedIds().toString());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// lastMessID takes the highest id received, and poll_newMess is set true.
		assertEquals(12, prefs.getLong("lastMessID", 0));
		assertTrue(prefs.getBoolean("poll_newMess", false));

		// the next start asks only for messages after 12, so the purged ones stay away
		new MessageStore(context, 21, "me", 0, 2);
		assertEquals("[2, 12]", storedIds().toString());
	}
}
