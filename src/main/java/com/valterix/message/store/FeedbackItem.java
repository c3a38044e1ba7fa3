package com.valterix.message.store;

import java.io.Serializable;

/**
 * One message of any type, as parsed from the server or read back from the database.
 */
public class FeedbackItem implements Serializable {

	private long messid;
	// Read directly by MessageStore when grouping.
	String type;
	private String date;
	private long expired;
	private String sender;
	private String body;
	private String html;
	private String multichoice;
	private String dropdown;

	public FeedbackItem(long messid, String type, String date, long expired, String sender,
			String body, String html, String multichoice, String dropdown) {
		this.messid = messid;
		this.type = type;
		this.date = date;
		this.expired = expired;
		this.sender = sender;
		this.body = body;
		this.html = html;
		this.multichoice = multichoice;
		this.dropdown = dropdown;
	}

	public long getMessageId() {
		return messid;
	}

	public String getType() {
		return type;
	}

	public String getDate() {
		return date;
	}

	public long getExpired() {
		return expired;
	}

	public String getSender() {
		return sender;
	}

	public String getBody() {
		return body;
	}

	public String getHtml() {
		return html;
	}

	public String getMultichoice() {
		return multichoice;
	}

	public String getDropdown() {
		return dropdown;
	}
}
