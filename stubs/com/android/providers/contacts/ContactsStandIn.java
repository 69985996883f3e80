/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which the host
 * (Robolectric) does not have. It holds the contacts that a run adds and answers the app's three
 * queries: the phone lookup, e-mail rows and data rows (the organization's title), with no photo.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsStandIn extends ContentProvider {

	private static final String[] DATA_COLUMNS = {Data._ID, Data.CONTACT_ID, Data.MIMETYPE, Data.DATA1, Organization.TITLE};

	private final List<Object[]> contacts = new ArrayList<Object[]>();
	private final List<Object[]> dataRows = new ArrayList<Object[]>();

	/** Adds a contact with its number, and an e-mail and an organization row where given. */
	public long addContact(String name, String number, String email, String title) {
		long id = contacts.size() + 1;
		contacts.add(new Object[] {id, name, number});
		if (email != null) {
			dataRows.add(new Object[] {dataRows.size() + 1, id, Email.CONTENT_ITEM_TYPE, email, null});
		}
		if (title != null) {
			dataRows.add(new Object[] {dataRows.size() + 1, id, Organization.CONTENT_ITEM_TYPE, null, title});
		}
		return id;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		if (path.size() == 2 && path.get(0).equals("phone_lookup")) {
			MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[] {PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.NUMBER});
			for (Object[] contact : contacts) {
				if (PhoneNumberUtils.compare((String) contact[2], path.get(1))) {
					MatrixCursor.RowBuilder row = cursor.newRow();
					row.add(PhoneLookup._ID, contact[0]).add(PhoneLookup.DISPLAY_NAME, contact[1]).add(PhoneLookup.NUMBER, contact[2]);
				}
			}
			return cursor;
		}
		// sortOrder is never read, so rows come back in the order they were added; the platform's
		// contacts provider sorts by it.
		MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DATA_COLUMNS);
		if (path.get(0).equals("data")) {
			// Selections here are "column = ?" terms joined by AND; the e-mail table adds its mimetype.
			List<String> columns = new ArrayList<String>();
			List<String> values = new ArrayList<String>();
			if (selection != null) {
				for (String term : selection.split(" AND ")) {
					columns.add(term.replace("= ?", "").trim());
				}
				values.addAll(Arrays.asList(selectionArgs));
			}
			if (path.size() == 2 && path.get(1).equals("emails")) {
				columns.add(Data.MIMETYPE);
				values.add(Email.CONTENT_ITEM_TYPE);
			}
			for (Object[] data : dataRows) {
				boolean match = true;
				for (int i = 0; i < columns.size(); i++) {
					match &= values.get(i).equals(String.valueOf(data[Arrays.asList(DATA_COLUMNS).indexOf(columns.get(i))]));
				}
				if (match) {
					MatrixCursor.RowBuilder row = cursor.newRow();
					for (int c = 0; c < DATA_COLUMNS.length; c++) {
						row.add(DATA_COLUMNS[c], data[c]);
					}
				}
			}
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI in this stub, unlike the platform's contacts provider, which
		// returns the MIME type of its rows.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Every write throws in this stub, while the platform's provider accepts inserts, deletes
		// and updates.
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only");
	}
}
