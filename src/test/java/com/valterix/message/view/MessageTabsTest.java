/*
 * Exercises the message tabs end to end under Robolectric. A MessageStore fetch from the StandIn
 * server fills static storage, and CreateTabsActivity builds one tab per message type from it.
 * Each tab's intent starts a list, feedback or poll activity. Tests read the tab specs through a
 * custom TabHost shadow and open tabs by tag. They type into fields, click send, and then check
 * the toast and the last request the server recorded. Some tests pass a MessageGroup straight to a
 * tab activity through the tabElement extra, so rendering is checked without a fetch.
 */
package com.valterix.message.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.jalnera.sudoku.MobileSudokuPremium;
import com.jalnera.sudoku.R;
import com.valterix.message.StandIn;
import com.valterix.message.store.FeedbackItem;
import com.valterix.message.store.MessageGroup;
import com.valterix.message.store.MessageStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.MessageServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MessageTabsTest.ShadowClearableTabHost.class)
public class MessageTabsTest {

	/** Robolectric's TabHost lacks clearAllTabs(), which CreateTabsActivity calls. */
	@Implements(TabHost.class)
	public static class ShadowClearableTabHost extends ShadowTabHost {
		@Implementation
		protected void clearAllTabs() {
			// Empties the shadow's private tabSpecs list, so rebuilding the tabs does not add a
			// second set after the first.
			specs().clear();
		}

		List<TabHost.TabSpec> specs() {
			// Reads that same private list through reflection, giving tests the specs in the order
			// they were added.
			return ReflectionHelpers.getField(this, "tabSpecs");
		}
	}

	@Rule
	public StandIn standIn = new StandIn("stubs/messages.xml");

	private static void fetch() {
		// Building a MessageStore runs the fetch and stores its result statically, where the tab
		// activities read it.
		new MessageStore(RuntimeEnvironment.getApplication(), 21, "me", 0, 1);
	}

	private static List<TabHost.TabSpec> tabs() {
		CreateTabsActivity activity = Robolectric.buildActivity(CreateTabsActivity.class).setup().get();
		// Fails early if the activity finished during setup, as it does after a failed fetch.
		assertFalse(activity.isFinishing());
		return ((ShadowClearableTabHost) Shadow.extract(activity.getTabHost())).specs();
	}

	private static <T extends Activity> T openTab(Class<T> activity, String type) {
		for (TabHost.TabSpec spec : tabs()) {
			// Tags are compared case-sensitively. The tab's content intent is replayed into the
			// given class, so that class must match the one the tab would start.
			if (spec.getTag().equals(type)) {
				return Robolectric.buildActivity(activity, shadowOf(spec).getContentAsIntent()).setup().get();
			}
		}
		throw new AssertionError("no tab " + type);
	}

	private static List<String> storedTypes() {
		List<String> types = new ArrayList<String>();
		for (MessageGroup group : MessageStore.getGroups()) types.add(group.getType());
		return types;
	}

	/** Clicks a view that sends, and waits for the answer's toast. */
	private Map<String, String> send(Activity activity, int button) throws InterruptedException {
		// Counting toasts before the click lets the loop tell a new toast from an earlier one.
		int toasts = ShadowToast.shownToastCount();
		activity.findViewById(button).performClick();
		// The answer arrives off the main thread, so the loop sleeps and drains the main looper up
		// to 500 times, about five seconds, until a toast appears.
		for (int i = 0; i < 500 && ShadowToast.shownToastCount() == toasts; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("Message Sent", ShadowToast.getTextOfLatestToast());
		List<Map<String, String>> received = standIn.server.getReceived();
		// The server keeps each request's fields in arrival order, so the newest one is the
		// request just sent.
		return received.get(received.size() - 1);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aTabPerTypeWithItsIconAndActivity() {
		fetch();
		String[] types = { "system", "world", "group", "friends", "feedback", "poll" };
		Class<?>[] activities = { ListTabActivity.class, ListTabActivity.class, ListTabActivity.class,
				ListTabActivity.class, FeedbackTabActivity.class, PollTabActivity.class };
		int[] plain = { AppResources.DrawableRes.tab_system, AppResources.DrawableRes.tab_world,
				AppResources.DrawableRes.tab_group, AppResources.DrawableRes.tab_friends,
				AppResources.DrawableRes.tab_feedback, AppResources.DrawableRes.tab_poll };
		int[] unread = { AppResources.DrawableRes.tab_system_new, AppResources.DrawableRes.tab_world_new,
				AppResources.DrawableRes.tab_group_new, AppResources.DrawableRes.tab_friends_new,
				AppResources.DrawableRes.tab_feedback_new, AppResources.DrawableRes.tab_poll_new };
		// Right after a fetch every type is unread, so each tab starts with its _new icon.
		List<TabHost.TabSpec> tabs = tabs();
		assertEquals(6, tabs.size());
		for (int i = 0; i < 6; i++) {
			assertEquals(types[i], tabs.get(i).getTag());
			assertEquals(unread[i], shadowOf(shadowOf(tabs.get(i)).getIndicatorIcon()).getCreatedFromResId());
			Intent intent = shadowOf(tabs.get(i)).getContentAsIntent();
			assertEquals(activities[i].getName(), intent.getComponent().getClassName());
			// opening a tab marks its type read
			Robolectric.buildActivity((Class<Activity>) activities[i], intent).setup();
		}
		// Rebuilding the tabs after each activity has run shows the plain icons.
		tabs = tabs();
		for (int i = 0; i < 6; i++) {
			assertEquals(plain[i], shadowOf(shadowOf(tabs.get(i)).getIndicatorIcon()).getCreatedFromResId());
		}
	}

	@Test
	public void aTypeInAnotherCaseOrWithNoIconKeepsItsTab() throws Exception {
		MessageServer odd = new MessageServer(0, new File("src/test/resources/odd-types.xml"));
		// A second server serves other data. Only the port property changes, because the rule
		// already set the host, and the rule's after() clears both.
		System.setProperty("http.proxyPort", String.valueOf(odd.getPort()));
		fetch();
		odd.stop();
		List<TabHost.TabSpec> tabs = tabs();
		// The capitalised World tab still gets the world icon, while the other type gets no icon
		// at all.
		assertEquals(2, tabs.size());
		assertEquals(AppResources.DrawableRes.tab_world_new, shadowOf(shadowOf(tabs.get(0)).getIndicatorIcon()).getCreatedFromResId());
		assertNull(shadowOf(tabs.get(1)).getIndicatorIcon());
		// its delete reaches the stored messages too
		openTab(ListTabActivity.class, "World").findViewById(AppResources.IdRes.allList_delete).performClick();
		assertEquals("[news]", storedTypes().toString());
	}

	@Test
	public void theStartFetchesAndMenuMessagesOpensTheTabs() throws Exception {
		Activity activity = Robolectric.buildActivity(MobileSudokuPremium.class).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Starting the main activity fetches in the background, so the test waits up to 100 × 50
		// ms for lastMessID to leave 0; 6 is the highest id the stub serves.
		for (int i = 0; i < 100 && prefs.getLong("lastMessID", 0) == 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(6, prefs.getLong("lastMessID", 0));
		// The menu item only starts CreateTabsActivity; tabs() builds a fresh one to count the
		// tabs.
		shadowOf(activity).clickMenuItem(R.id.menu_messages);
		assertEquals(CreateTabsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(6, tabs().size());
	}

	@Test
	public void noTabsWhenTheServerIsDown() {
		standIn.server.stop();
		fetch();
		// After a failed fetch, CreateTabsActivity finishes during setup instead of showing tabs.
		assertTrue(Robolectric.buildActivity(CreateTabsActivity.class).setup().get().isFinishing());
	}

	@Test
	public void answeredPollAndFeedbackReachTheServerAndLeaveTheStore() throws Exception {
		fetch();
		PollTabActivity poll = openTab(PollTabActivity.class, "poll");
		RadioGroup options = (RadioGroup) poll.findViewById(AppResources.IdRes.poll_radioGroup);
		// The poll offers three choices; clicking the second sends Harder.
		assertEquals(3, options.getChildCount());
		options.getChildAt(1).performClick();
		type(poll, AppResources.IdRes.poll_response, "More puzzles");
		Map<String, String> sent = send(poll, AppResources.IdRes.poll_send);
		assertEquals("poll", sent.get("type"));
		assertEquals("Harder", sent.get("multiChoice"));
		assertEquals("More puzzles", sent.get("body"));
		// A sent poll closes its activity.
		assertTrue(poll.isFinishing());

		FeedbackTabActivity feedback = openTab(FeedbackTabActivity.class, "feedback");
		// The free-text box is found by position, as the last child of the top container.
		ViewGroup top = (ViewGroup) feedback.findViewById(AppResources.IdRes.feedback_top_container);
		((EditText) top.getChildAt(top.getChildCount() - 1)).setText("Nice");
		sent = send(feedback, AppResources.IdRes.feedback_send);
		assertEquals("feedback", sent.get("type"));
		// Great is sent from the dropdown although the test makes no selection there.
		assertEquals("Great", sent.get("dropdown"));
		assertEquals("Nice", sent.get("dropMessage"));
		// The answered feedback and poll groups are dropped from the store.
		assertEquals("[system, world, group, friends]", storedTypes().toString());
	}

	@Test
	public void friendsTabComposesAndReplies() throws Exception {
		fetch();
		ListTabActivity friends = openTab(ListTabActivity.class, "friends");
		// The new-text button starts EnterMessageActivity, which is built here from the recorded
		// intent because Robolectric does not launch it.
		friends.findViewById(AppResources.IdRes.friends_newText).performClick();
		EnterMessageActivity compose = Robolectric.buildActivity(EnterMessageActivity.class,
				shadowOf(friends).getNextStartedActivity()).setup().get();
		type(compose, AppResources.IdRes.mess_editreceiver, "Dan");
		type(compose, AppResources.IdRes.mess_edittext_new, "Hello Dan");
		Map<String, String> sent = send(compose, AppResources.IdRes.mess_send_new);
		assertEquals("friends", sent.get("type"));
		assertEquals("Dan", sent.get("receiver"));
		assertEquals("Hello Dan", sent.get("body"));

		((ViewGroup) friends.findViewById(AppResources.IdRes.allList_main_container)).getChildAt(0).performClick();
		EnterMessageActivity reply = Robolectric.buildActivity(EnterMessageActivity.class,
				shadowOf(friends).getNextStartedActivity()).setup().get();
		type(reply, AppResources.IdRes.mess_edittext, "You're on");
		sent = send(reply, AppResources.IdRes.mess_send);
		assertEquals("Cleo", sent.get("receiver"));
		assertEquals("You're on", sent.get("body"));
	}

	@Test
	public void aListLeavesOutWhatAMessageLacks() {
		ArrayList<FeedbackItem> messages = new ArrayList<FeedbackItem>();
		// Each row shows the date, a newline, then the body, and nothing after the newline when
		// the body is null; the second message's empty string fields add nothing to its row.
		messages.add(new FeedbackItem(1, "system", "Wed, 01-Oct-2025", 0, null, null, null, null, null));
		messages.add(new FeedbackItem(2, "system", "Thu, 02-Oct-2025", 0, "", "Hi", "", null, null));
		ListTabActivity system = Robolectric.buildActivity(ListTabActivity.class, new Intent().putExtra(
				"com.valterix.tabs.tabElement", new MessageGroup("system", messages))).setup().get();
		ViewGroup list = (ViewGroup) system.findViewById(AppResources.IdRes.allList_main_container);
		assertEquals("Wed, 01-Oct-2025\n", ((TextView) list.getChildAt(0)).getText().toString());
		assertEquals("Thu, 02-Oct-2025\nHi", ((TextView) list.getChildAt(1)).getText().toString());
	}

	@Test
	public void feedbackHtmlIsShownAsWritten() {
		ArrayList<FeedbackItem> messages = new ArrayList<FeedbackItem>();
		// The html reaches the WebView unchanged through loadDataWithBaseURL, even with % and #,
		// which plain loadData would need escaped.
		messages.add(new FeedbackItem(1, "feedback", "", 0, "Team", null, "<p>100% done, #1</p>", null, null));
		FeedbackTabActivity feedback = Robolectric.buildActivity(FeedbackTabActivity.class, new Intent().putExtra(
				"com.valterix.tabs.tabElement", new MessageGroup("feedback", messages))).setup().get();
		WebView web = (WebView) feedback.findViewById(AppResources.IdRes.feedback_web);
		assertEquals("<p>100% done, #1</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void worldTabSendsToAllAndDeleteEmptiesIt() throws Exception {
		fetch();
		ListTabActivity world = openTab(ListTabActivity.class, "world");
		ViewGroup list = (ViewGroup) world.findViewById(AppResources.IdRes.allList_main_container);
		// The stub serves one world message.
		assertEquals(1, list.getChildCount());
		type(world, AppResources.IdRes.allList_edittext, "Hi all");
		Map<String, String> sent = send(world, AppResources.IdRes.allList_send);
		assertEquals("world", sent.get("type"));
		assertEquals("Hi all", sent.get("body"));

		world.findViewById(AppResources.IdRes.allList_delete).performClick();
		// Delete clears both the shown list and the world group in the store.
		assertEquals(0, list.getChildCount());
		assertFalse(storedTypes().contains("world"));
	}
}
