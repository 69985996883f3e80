/*
 * Message record that shares its number formatting with MessageItem.
 */
package com.lanrodex.androidvoicemail;

import java.io.Serializable;

/**
 * One SMS or MMS of api_get_my_sms_mms; type is "sms" or "mms". Serializable, since DataStorage
 * is saved.
 */
public class SMSMMSItem implements Serializable {

	private static final long serialVersionUID = 1L;

	String extnum;
	String text;
	String timestamp;
	String type;

	public String getFormatedExtNum() {
		return MessageItem.formatNumber(extnum);
	}

	public String getText() {
		return text;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public boolean isMMS() {
		// Any type other than "mms", in any letter case, counts as SMS, including null.
		return "mms".equalsIgnoreCase(type);
	}
}
