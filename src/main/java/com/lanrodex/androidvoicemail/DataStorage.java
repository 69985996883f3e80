/*
 * Holds separate SMS and MMS lists in a Serializable object. Every add, clear and count method
 * first replaces a null list with an empty one, so they work even when a list field is null.
 */
package com.lanrodex.androidvoicemail;

import java.io.Serializable;
import java.util.ArrayList;

public class DataStorage implements Serializable {
	 
	private static final long serialVersionUID = 1L;
	
	ArrayList<SMSMMSItem> sms = new ArrayList<SMSMMSItem>();
	ArrayList<SMSMMSItem> mms = new ArrayList<SMSMMSItem>();
	
	public void addSMS(SMSMMSItem smsItem)
	{
		if (this.sms == null)
			this.sms = new ArrayList<SMSMMSItem>();
		
		this.sms.add(smsItem);
	}
	
	public void clearSMS()
	{
		if (this.sms == null)
			this.sms = new ArrayList<SMSMMSItem>();
		else
			this.sms.clear();
	}
	
	public int SMSCount()
	{
		if (this.sms == null)
		{
			this.sms = new ArrayList<SMSMMSItem>();
			return 0;
		}
		else
			return this.sms.size();
	}
	
	/**
	 * Returns the live list, not a copy, so changes made by the caller show up in this object.
	 */
	public ArrayList<SMSMMSItem> getSMS()
	{
		return this.sms;
	}
	
	public void addMMS(SMSMMSItem smsItem)
	{
		if (this.mms == null)
			this.mms = new ArrayList<SMSMMSItem>();
		
		this.mms.add(smsItem);
	}
	
	public void clearMMS()
	{
		if (this.mms == null)
			this.mms = new ArrayList<SMSMMSItem>();
		else
			this.mms.clear();
	}
	
	public int MMSCount()
	{
		if (this.mms == null)
		{
			this.mms = new ArrayList<SMSMMSItem>();
			return 0;
		}
		else
			return this.mms.size();
	}
	
	public ArrayList<SMSMMSItem> getMMS()
	{
		return this.mms;
	}

}
