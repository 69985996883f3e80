/*
 * Extends RStatus so that a single parse gives both the error field and the message list.
 */
package com.lanrodex.androidvoicemail;

import java.util.ArrayList;

/**
 * Answer of api_get_messages.
 */
public class MessagesResult extends RStatus {

	String current_timestamp;
	ArrayList<MessageItem> aData = new ArrayList<MessageItem>();

	public String getCurrent_timestamp() {
		return current_timestamp;
	}

	public ArrayList<MessageItem> getaData() {
		return aData;
	}
}
