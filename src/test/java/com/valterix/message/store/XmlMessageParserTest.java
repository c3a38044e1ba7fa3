/*
 * Feeds XmlMessageParser inline XML and checks each parsed message's fields, and the fallbacks for
 * missing or unreadable values. Dates arrive as yy-MM-dd. An item returns its date as display text
 * and its expiry as epoch milliseconds, so expected values are built with SimpleDateFormat in the
 * default time zone.
 */
package com.valterix.message.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class XmlMessageParserTest {

	private static List<MessageGroup> parse(String xml) throws Exception {
		return new XmlMessageParser(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getGroups();
	}

	@Test
	public void readsEveryFieldOfEachTab() throws Exception {
		Locale locale = Locale.getDefault();
		// The display date has English day and month names only under Locale.US; the finally block
		// restores the default so other tests are unaffected.
		Locale.setDefault(Locale.US);
		try {
			List<MessageGroup> groups = parse("<data tabs=\"2\"><tab type=\"poll\"><message><messid>42</messid>"
					+ "<date>25-12-06</date><expired>40-12-31</expired><sender>Team</sender><body>Which?</body>"
					+ "<html>&lt;b&gt;x&lt;/b&gt;</html><multichoice>A,B</multichoice><dropdown>C,D</dropdown></message>"
					+ "</tab><tab type=\"system\"></tab></data>");
			// Groups follow tab order, and a tab with no message elements still yields an empty
			// group.
			assertEquals(2, groups.size());
			FeedbackItem item = groups.get(0).getMessages().get(0);
			assertEquals("poll", groups.get(0).getType());
			assertEquals("poll", item.getType());
			assertEquals(42, item.getMessageId());
			// 25-12-06 reads as 6 December 2025 and is rendered in the EEE, dd-MMM-yyyy form.
			assertEquals("Sat, 06-Dec-2025", item.getDate());
			assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2040-12-31").getTime(), item.getExpired());
			assertEquals("Team", item.getSender());
			assertEquals("Which?", item.getBody());
			// The entity-escaped html element comes back unescaped.
			assertEquals("<b>x</b>", item.getHtml());
			assertEquals("A,B", item.getMultichoice());
			assertEquals("C,D", item.getDropdown());
			assertEquals("system", groups.get(1).getType());
			assertTrue(groups.get(1).getMessages().isEmpty());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void badNumbersAndDatesFallBack() throws Exception {
		FeedbackItem item = parse("<data tabs=\"1\"><tab type=\"world\"><message><messid>abc</messid>"
				+ "<date>25-12-06</date><expired>never</expired><body></body></message></tab></data>")
				.get(0).getMessages().get(0);
		// A non-numeric messid becomes 0 instead of failing the parse.
		assertEquals(0, item.getMessageId());
		// an unreadable expiry takes the message's own date
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2025-12-06").getTime(), item.getExpired());
		// An empty body and an absent sender both read as null.
		assertNull(item.getBody());
		assertNull(item.getSender());
		// a missing date reads as today, and a missing expiry as the message's date
		List<FeedbackItem> items = parse("<data tabs=\"1\"><tab type=\"world\"><message><expired>40-12-31</expired>"
				+ "</message><message><date>25-12-06</date><expired/></message></tab></data>").get(0).getMessages();
		// Both sides use the default locale here, so the texts match whatever that locale is.
		assertEquals(new SimpleDateFormat("EEE, dd-MMM-yyyy").format(new Date()), items.get(0).getDate());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2025-12-06").getTime(), items.get(1).getExpired());
	}
}
