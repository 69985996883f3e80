/*
 * Shows one voicemail that arrives as the launching intent's "message" extra. It looks up the
 * caller's number in the device contacts to fill in the name, job title, email and photo, and
 * offers play, call, email, save, send, open-contact and delete actions. onCreate stores the
 * MessageItem in the item field, and each action reads it from there. Saving uses the cached audio
 * file, fetching it on a background task if absent, then opens a file picker; onActivityResult
 * copies the cached file to the chosen path. Deleting asks for confirmation, deletes on a
 * background task and opens the inbox on success.
 */
package com.lanrodex.androidvoicemail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.PhoneLookup;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.lamerman.FileDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UserContactActivity extends AndroidVoiceMailActivity  {

	/**
	 * Bound in onCreate to textView1 to textView4, which hold the name (or formatted number), job
	 * title, date and size, in that order.
	 */
	TextView nameTextView;
	TextView titleTextView;
	TextView dateTextView;
	TextView sizeTextView;
	ImageView userImageView;
	Button phoneButton;
	Button emailButton;
	String filename;

	@Override
	public void onResume() {
		super.onResume(); 
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_user_profile);

		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true); 

		nameTextView = (TextView) findViewById(R.id.textView1);
		titleTextView = (TextView) findViewById(R.id.textView2);
		dateTextView = (TextView) findViewById(R.id.textView3);
		sizeTextView = (TextView) findViewById(R.id.textView4);

		userImageView = (ImageView) findViewById(R.id.imageView1);

		phoneButton = (Button) findViewById(R.id.mobile);
		emailButton = (Button) findViewById(R.id.email);

		Intent intent = getIntent();

		Bundle bundle = intent.getExtras();
		// If the intent carries no "message" parcelable, item stays null and every view keeps its
		// layout defaults.
		item = (MessageItem)bundle.getParcelable("message");
		if (item != null) {
			sizeTextView.setText("Voicemail: " + item.getFormatedFilesize());
			if (item.getTimestamp() != null) {
				// kk reads hours 1 to 24 and hh prints 12-hour time, so a stored 14:05:09 is shown
				// as "02:05 PM on " followed by the day/month/two-digit year.
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.getDefault());
				DateFormat shortFormat = new SimpleDateFormat("hh:mm a 'on' d/MM/yy", Locale.US);
				try  
				{  
					Date date = df.parse(item.getTimestamp());  
					dateTextView.setText(shortFormat.format(date));  
				}  
				catch (Exception e)  
				{  
					// On a parse failure the raw timestamp string is shown instead, so the date
					// field is never left blank for a non-null timestamp.
					dateTextView.setText(item.getTimestamp());
					e.printStackTrace();  
				}
			}
			if (item.getFilename() != null) {
				filename = item.getFilename();
			}
			// The extension number drives the whole contact lookup; without it the phone button is
			// cleared and disabled and no contact query runs.
			if (item.getExtnum() != null) {
				phoneButton.setText(item.getExtnum());
				phoneButton.setEnabled(true);

				String email = null;
				String name = null;
				String title = null;

				String phoneNumber = item.getExtnum();
				String[] projection = new String[] {PhoneLookup.DISPLAY_NAME, PhoneLookup._ID };

				// PhoneLookup's filter URI matches the number against stored phone numbers;
				// Uri.encode keeps characters such as '+' or '#' from breaking the path segment.
				Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
				Cursor cursor = getContentResolver().query(contactUri, projection, null, null, null);
				// Only the first matching contact is used; its _ID keys the email, organization
				// and photo lookups below.
				if (cursor.moveToFirst()) {
					String contactId = cursor.getString(cursor.getColumnIndex(PhoneLookup._ID));
					name   = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));

					// Email rows for the contact are queried by CONTACT_ID; only the first row's
					// address (Email.DATA) is kept, and email stays null if there are none.
					Cursor emailCur = getContentResolver().query( 
							Email.CONTENT_URI, 
							null,
							ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", 
							new String[]{contactId}, null); 

					if (emailCur.moveToFirst()) { 
						email = emailCur.getString(
								emailCur.getColumnIndex(Email.DATA)); 
					} 
					emailCur.close();

					// Data rows are filtered by both contact and the organization MIME type, so
					// TITLE is read from the job-title row; title stays null when the contact has
					// none.
					String orgWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";

					String[] orgWhereParams = new String[]{contactId, 
							ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
					Cursor orgCur = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, orgWhere, orgWhereParams, null);
					if (orgCur.moveToFirst()) {
						title = orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
					}
					orgCur.close();

					// openContactPhotoInputStream yields null when the contact has no photo, which
					// selects the bundled default picture below.
					Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
					InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
							getContentResolver(), uri);
					Log.d("Inbox", "Contact uri "+ uri);

					if (input != null) {
						Bitmap bmp = BitmapFactory.decodeStream(input);
						userImageView.setImageBitmap(bmp);
					} else {
						userImageView.setImageResource(R.drawable.ic_contact_picture);
					}

					Log.v("ffnet", "Started uploadcontactphoto: Contact Found @ " + item.getExtnum());
					Log.v("ffnet", "Started uploadcontactphoto: Contact name  = "+name);
					Log.v("ffnet", "Started uploadcontactphoto: Contact id    = "+contactId);
					// Add name details
					nameTextView.setText(name);
					// A null title leaves the title view empty.
					titleTextView.setText(title);

					// Clearing the text matters as well as disabling: emailAction ignores a button
					// whose text is empty.
					if (email != null) {
						// Add email details
						emailButton.setText(email);
						emailButton.setEnabled(true);
					} else {
						emailButton.setText("");
						emailButton.setEnabled(false);
					}
				} else {
					// No contact matched, so the formatted number stands in for the name and the
					// title view is left untouched.
					Log.v("ffnet", "Started uploadcontactphoto: Contact Not Found @ " + item.getExtnum());
					nameTextView.setText(item.getFormatedExtNum());
					userImageView.setImageResource(R.drawable.ic_contact_picture);
					emailButton.setText("");
					emailButton.setEnabled(false);
				}
				cursor.close();
			} else {
				phoneButton.setText("");
				phoneButton.setEnabled(false); 
			}
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// The action-bar home (up) button just finishes this activity; other items fall through to
		// the base class.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	public void playAction(View v) {
		playVoiceMailMessage(item);
	}

	public void callAction(View v) {
		Button b = (Button)v;
		// An empty label means there is no number. ACTION_DIAL opens the dialer with the number
		// filled in rather than placing the call.
		if (!"".equalsIgnoreCase(b.getText().toString())) {
			String uri = "tel:" + b.getText().toString().trim();
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse(uri));
			startActivity(intent);
		}
	}

	public void emailAction(View v) {
		Button b = (Button)v;
		if (!"".equalsIgnoreCase(b.getText().toString())) {
			// The button's label is the address, taken from the contact lookup in onCreate.
			sendEmail(b.getText().toString(), "");
		}
	}

	public void saveAction(View v) {
		// If the audio is already cached the picker opens at once; otherwise CacheAudioAndSaveTask
		// downloads it first and opens the picker when done.
		File file = getCachedVoiceMail(item);
		if (file.exists()) {
			saveToFile(file);
		} else {
			CacheAudioAndSaveTask task = new CacheAudioAndSaveTask();
			task.execute();
		}
	}

	public void sendAction(View v) {
		sendVoiceMailInEmail(item);
	}

	public void openContactAction(View v) {
		Intent intent = new Intent(this, ContactsActivity.class);
		intent.putExtra("contact", item.getExtnum());
		startActivity(intent);
	}

	class CacheAudioAndSaveTask extends AsyncTask<Void, Void, RStatus> {
		@Override
		protected RStatus doInBackground(Void... params) {
			return cacheVoiceMailItem();
		}

		@Override
		protected void onPostExecute(RStatus result) {
			dismissProgressDialog();

			// A null result is treated as a failure and gets a generic message; a non-null error
			// string is shown as is.
			if (result == null || result.getError() != null) {
				String errorMessage = (result != null && result.getError() != null) 
						? result.getError() : "A problem occurred. Please wait a few minutes and try again.";
				showErrorDialog(UserContactActivity.this, errorMessage);
			} else {
				File file = getCachedVoiceMail(item);
				// If caching reported success but the file is still missing, nothing further
				// happens.
				if (file.exists()) {
					saveToFile(file);
				}
			}
		}
	}

	void saveToFile(File aFile) {
		// Opens the FileDialog picker starting at the external storage root; the source file is
		// derived again from item in onActivityResult, not passed along here.
		Intent intent = new Intent(getBaseContext(), FileDialog.class);
		intent.putExtra(FileDialog.START_PATH, Environment.getExternalStorageDirectory().getPath());
		startActivityForResult(intent, SAVE_FILE_REQUEST_CODE);
	}

	private static final int SAVE_FILE_REQUEST_CODE = 777;

	@Override
	public synchronized void onActivityResult(final int requestCode, int resultCode, final Intent data) {       
		// The copy runs for any OK result; the request code only decides whether "Saving..." is
		// printed. A failed copy is only logged to the stack trace.
		if (resultCode == Activity.RESULT_OK) {       
			if (requestCode == SAVE_FILE_REQUEST_CODE) {
				System.out.println("Saving...");
			}

			String filePath = data.getStringExtra(FileDialog.RESULT_PATH);

			File src = getCachedVoiceMail(item);
			File dst = new File(filePath);
			try {
				copy(src, dst);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void deleteAction(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The confirmation dialog is closed before the delete task starts, whose own
				// progress dialog then takes over.
				dialog.dismiss();

				DeleteVoiceMailTask task = new DeleteVoiceMailTask();
				task.execute();
			}
		});

		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});	

		builder.setMessage("Are you sure you want to delete this voicemail?");
		AlertDialog dialog = builder.create();
		dialog.show();
	}


	class DeleteVoiceMailTask extends AsyncTask<Void, Void, RStatus> {
		@Override
		protected void onPreExecute() {
			showLoadingProgressDialog();
		}

		@Override
		protected RStatus doInBackground(Void... params) {
			return deleteVoiceMail(item);
		}

		@Override
		protected void onPostExecute(RStatus result) {
			dismissProgressDialog();

			// A null result ends silently once the progress dialog is closed.
			if (result == null) {
				return;
			}

			if (result.getError() != null) {
				showErrorDialog(UserContactActivity.this, result.getError());
			} else {
				// On success the inbox is started; this activity is not finished here, so it
				// remains on the back stack.
				Intent intent = new Intent(UserContactActivity.this, InboxActivity.class);
				startActivity(intent);
			}
		}
	}
}
