/*
 * Builds message groups from an XML stream. The constructor parses the whole stream into a DOM
 * document and then visits every "tab" element, turning each "message" element inside it into a
 * FeedbackItem that carries the tab's "type" attribute. Groups collect in a list that getGroups
 * returns once the constructor has finished. I/O, configuration and XML errors are not caught here
 * and leave the constructor.
 */
package com.valterix.message.store;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlMessageParser {

	/**
	 * The XML document to parse
	 */
	protected Document document;

	/**
	 * The parsed message groups
	 */
	protected ArrayList<MessageGroup> groups = new ArrayList<MessageGroup>();

	/**
	 * Constructor
	 * 
	 * @param stream the input stream to read the XML file from
	 */
	public XmlMessageParser(InputStream stream) throws IOException, ParserConfigurationException, SAXException {
		this.parse(stream);
	}

	/**
	 * Parses the incoming XML stream of data
	 * 
	 * @param stream the input stream
	 */
	private void parse(InputStream stream) throws IOException, ParserConfigurationException,  SAXException{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Keep external entities out of the parsed document where supported.
		try {
			// A factory that rejects a feature throws ParserConfigurationException; the empty
			// catch lets parsing go on with that factory's default settings.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException ignored) {
		}
		DocumentBuilder builder = dbf.newDocumentBuilder();

		this.document = builder.parse(stream);
		parseGroups();
	}

	public ArrayList<MessageGroup> getGroups() {
		return this.groups;
	}

	private void parseGroups() {
		Element folderEl = this.document.getDocumentElement();
		// getElementsByTagName matches every descendant, not only direct children, so a tab nested
		// inside another tab also becomes its own group.
		NodeList messGroupEls = folderEl.getElementsByTagName("tab");
		if (messGroupEls != null && messGroupEls.getLength() > 0) {
			for (int f = 0; f < messGroupEls.getLength(); f++) {
				ArrayList<FeedbackItem> messages = new ArrayList<FeedbackItem>();
				Element messGroupEl = (Element) messGroupEls.item(f);
				// Because this search also reaches nested tabs, a message inside an inner tab is
				// added both to the outer group and to the inner one.
				NodeList messEls = messGroupEl.getElementsByTagName("message");
				if (messEls != null && messEls.getLength() > 0) {
					for (int g = 0; g < messEls.getLength(); g++) {
						Element messEl = (Element) messEls.item(g);
						FeedbackItem message = parseMessage(messEl, messGroupEl.getAttribute("type"));
						messages.add(message);
					}
				}
				// A tab with no message elements still adds a group, holding an empty list.
				MessageGroup group = new MessageGroup(messGroupEl.getAttribute("type"), messages);
				this.groups.add(group);
			}
		}
	}

	private FeedbackItem parseMessage(Element element, String type) {
		long messageId = getChildLong(element, "messid");
		
		String dateRAW = getChildText(element,  "date");
		
		SimpleDateFormat serverDateFormat = new SimpleDateFormat("yy-MM-dd");
		// Falls back to the current time when the date is missing or can't be parsed.
		Date dateDate = new Date();
		try {
			// A missing date element makes dateRAW null, and the resulting NullPointerException is
			// caught the same way as a ParseException.
			dateDate = serverDateFormat.parse(dateRAW);
		} catch (ParseException | NullPointerException e) {
			e.printStackTrace();
		}
		
		SimpleDateFormat displayDateFormat = new SimpleDateFormat("EEE, dd-MMM-yyyy");
		String dateFinal = displayDateFormat.format(dateDate);
		
		
		String expiredRAW = getChildText(element, "expired");
		long expired = 0;
		
		try {
			// Reuses dateDate, so a missing or unparseable expiry falls back to the message date, or
			// to the current time if that failed too.
			dateDate = serverDateFormat.parse(expiredRAW);
		} catch (ParseException | NullPointerException e) {
			e.printStackTrace();
		}
		// The value is epoch milliseconds at local midnight of the parsed day, so it can be
		// compared directly with System.currentTimeMillis().
		expired = dateDate.getTime();
		
		
		
		String sender = getChildText(element, "sender");
		String body = getChildText(element, "body");
		String html = getChildText(element, "html");

		String multychoice = getChildText(element, "multichoice");
		String dropdown = getChildText(element, "dropdown");

		FeedbackItem message = new FeedbackItem(messageId, type, dateFinal, expired, sender, body,
				html, multychoice, dropdown);
		return message;
	}

	private String getChildText(Element element, String name) {
		String childText = null;
		NodeList childEls = element.getElementsByTagName(name);
		if (childEls != null && childEls.getLength() > 0) {
			Element childEl = (Element) childEls.item(0);
			if (childEl != null && childEl.getFirstChild() != null) {
				// Only the first matching element and its first child node are read, so an element
				// with no children gives null, and text split by a comment gives just the part
				// before it.
				childText = childEl.getFirstChild().getNodeValue();
			}
		}
		return childText;
	}

	private long getChildLong(Element element, String name) {
		long longValue = 0;
		try {
			String stringValue = getChildText(element, name);
			if (stringValue != null) {
				// A value that can't be parsed, such as "12a", throws NumberFormatException; the
				// catch below swallows it and the method returns 0, the same as for a missing
				// element.
				longValue = Long.parseLong(stringValue);
			}
		} catch (Exception ex) {
		}
		return longValue;
	}

}
