/*
 * Holds the answer's combined list and, once sort has run, two lists split by type. getSms and
 * getMms return null until sort has been called.
 */
package com.lanrodex.androidvoicemail;

import java.util.ArrayList;

/**
 * Answer of api_get_my_sms_mms: one list of SMS and MMS, which sort() splits by type.
 */
public class SMSMMSResult extends RStatus {

	ArrayList<SMSMMSItem> result = new ArrayList<SMSMMSItem>();

	/**
	 * These fields are transient, so Gson neither reads nor writes them; only sort fills them.
	 */
	private transient ArrayList<SMSMMSItem> sms;
	private transient ArrayList<SMSMMSItem> mms;
	private transient boolean sorted;

	public ArrayList<SMSMMSItem> getResult() {
		return result;
	}

	public ArrayList<SMSMMSItem> getData() {
		return result;
	}

	public void sort() {
		// Each call builds fresh lists, so sorting again never duplicates items.
		sms = new ArrayList<SMSMMSItem>();
		mms = new ArrayList<SMSMMSItem>();
		for (SMSMMSItem item : result) {
			if (item.isMMS()) {
				mms.add(item);
			} else {
				sms.add(item);
			}
		}
		sorted = true;
	}

	public boolean isSorted() {
		return sorted;
	}

	public ArrayList<SMSMMSItem> getSms() {
		return sms;
	}

	public ArrayList<SMSMMSItem> getMms() {
		return mms;
	}
}
