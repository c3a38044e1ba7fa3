package com.valterix.message.store;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A type with the messages of that type.
 */
public class MessageGroup implements Serializable {

	private String type;

	private ArrayList<FeedbackItem> messages;

	/**
	 * Constructor
	 */
	public MessageGroup(String type, ArrayList<FeedbackItem> messages) {
		this.type = type;
		// The list is kept by reference, so later changes by the caller show through.
		this.messages = messages;
	}

	/**
	 * @return the type of the messages in this group
	 */
	public String getType() {
		return this.type;
	}

	/**
	 * @return the messages in this group
	 */
	public ArrayList<FeedbackItem> getMessages() {
		return this.messages;
	}

	@Override
	public String toString() {
		return "TYPE-" + type + " MESSAGE -" + messages;
	}

}
