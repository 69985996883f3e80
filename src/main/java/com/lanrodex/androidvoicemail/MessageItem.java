/*
 * Data holder for one voicemail, rebuilt from a Parcel by CREATOR. writeToParcel and
 * createFromParcel must handle the six fields in the same order and with matching types, or every
 * later field is read wrongly. The formatted getters turn raw values into display text for list
 * rows.
 */
package com.lanrodex.androidvoicemail;

import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.PhoneNumberUtils;

import java.util.Locale;

/**
 * One voicemail of api_get_messages. Parcelable, since the inbox hands it on in an Intent.
 */
public class MessageItem implements Parcelable {

	String id;
	String filename;
	String timestamp;
	String extnum;
	long filesize;
	int length;

	public String getId() {
		return id;
	}

	public String getFilename() {
		return filename;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public String getExtnum() {
		return extnum;
	}

	public String getFormatedExtNum() {
		return formatNumber(extnum);
	}

	/** The file size in KB, for example "12.5 KB". */
	public String getFormatedFilesize() {
		// Divides by 1024.0 so the result keeps a fraction, e.g. 12800 bytes gives 12.5.
		return String.format(Locale.US, "%.1f KB", filesize / 1024.0);
	}

	/** The length in seconds as minutes and seconds, for example "1:05". */
	public String getFormatedLength() {
		// Minutes are not capped at an hour, so 3725 seconds prints "62:05".
		return String.format(Locale.US, "%d:%02d", length / 60, length % 60);
	}

	static String formatNumber(String number) {
		// A null number stays null, and a number PhoneNumberUtils cannot format comes back
		// unchanged. SMSMMSItem uses this method as well.
		String formatted = number != null ? PhoneNumberUtils.formatNumber(number, "US") : null;
		return formatted != null ? formatted : number;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(filename);
		dest.writeString(timestamp);
		dest.writeString(extnum);
		dest.writeLong(filesize);
		dest.writeInt(length);
	}

	public static final Parcelable.Creator<MessageItem> CREATOR = new Parcelable.Creator<MessageItem>() {

		public MessageItem createFromParcel(Parcel in) {
			MessageItem item = new MessageItem();
			item.id = in.readString();
			item.filename = in.readString();
			item.timestamp = in.readString();
			item.extnum = in.readString();
			item.filesize = in.readLong();
			item.length = in.readInt();
			return item;
		}

		public MessageItem[] newArray(int size) {
			return new MessageItem[size];
		}
	};
}
