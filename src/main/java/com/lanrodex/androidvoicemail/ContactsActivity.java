/*
 * Shows one contact's details plus that contact's voicemails, SMS and MMS in a three-tab list.
 * onCreate reads the phone number from the launching Intent, fills the header from the device
 * contacts, and binds ContactsListAdapter to three empty lists that this activity owns. Each
 * onStart starts two background tasks that post the number to the server and parse the JSON with
 * Gson. Back on the UI thread, each task refills those same lists in place and calls
 * notifyDataSetChanged. The tab buttons only change which list the adapter reads.
 */
package com.lanrodex.androidvoicemail;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.ResponseEntity;

public class ContactsActivity extends AndroidVoiceMailActivity {

	TextView nameTextView;
	TextView titleTextView;
	ImageView userImageView;
	private ListView listView; 

	Button tab1;
	Button tab2;
	
	/**
	 * These lists are created once in onCreate and handed to the adapter by reference, so the
	 * tasks must clear and refill these same objects; assigning new lists would leave the adapter
	 * showing the old ones.
	 */
	ArrayList<MessageItem> voicemails;
	ArrayList<SMSMMSItem> sms;
	ArrayList<SMSMMSItem> mms;
	
	ContactsListAdapter adapter;
	/**
	 * Phone number taken from the Intent extra "contact"; updateUserInfo and both background tasks
	 * use it as the filter.
	 */
	private String contactPhoneNumber;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		
		setContentView(R.layout.activity_contacts);
		
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.contact_logo);

		nameTextView = (TextView) findViewById(R.id.textView1);
		titleTextView = (TextView) findViewById(R.id.textView2);
		userImageView = (ImageView) findViewById(R.id.imageView1);
		listView = (ListView) findViewById(R.id.listView1);
		tab1 = (Button) findViewById(R.id.tabBtn1);
		tab2 = (Button) findViewById(R.id.tabBtn2);
		
		// The adapter starts on its voicemail tab, so the first button starts selected to match.
		tab1.setSelected(true);

		// The launching Intent must carry extras holding a "contact" string.
		contactPhoneNumber = getIntent().getExtras().getString("contact");
		
		updateUserInfo(contactPhoneNumber);
		
		
		voicemails = new ArrayList<MessageItem>();
		
		sms = new ArrayList<SMSMMSItem>();
		mms = new ArrayList<SMSMMSItem>();

		adapter = new ContactsListAdapter(this, voicemails, sms, mms);
		listView.setAdapter(adapter);

	}
	
    @Override
    public void onStart() {
        super.onStart();

        // The tasks start in onStart rather than onCreate, so the data is fetched again each time
        // the activity comes back to the foreground.
        GetVoiceMessagesTask task = new GetVoiceMessagesTask();
        
        task.execute();
        
        GetSMSMMSTask task2 = new GetSMSMMSTask();
        task2.execute();
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The action bar's up arrow, enabled in onCreate, closes this screen; any other item goes
	    // to the parent class.
	    boolean result = false;
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        finish();
	        result = true;
	        break;
	    default:
	       result = super.onOptionsItemSelected(item);
	       break;
	    }
	    return result;
	}


	/**
	 * Fills the header from the device contacts. A PhoneLookup query on the number gives the first
	 * matching contact's id and display name. A Data query on that id with the organization MIME
	 * type gives the job title, and the contact's photo stream gives the picture. A null number
	 * changes nothing. An unknown number shows the raw number with the default picture and leaves
	 * the title as it was.
	 */
	void updateUserInfo(String phoneNum)
	{
		if (phoneNum != null)
		{

			String name = null;
			String id = null;
			String title = null;
				 
			String[] projection = new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID };
			// Uri.encode keeps characters such as '+' or '#' in the number from breaking the path
			// segment.
			Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNum));
			Cursor cursor = getContentResolver().query(contactUri, projection, null, null, null);

			if (cursor.moveToFirst()) 
			{
			            
			    id = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
			    name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));

				 
			    String orgWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
			    String[] orgWhereParams = new String[]{id, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
			    Cursor orgCur = getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
			              null, orgWhere, orgWhereParams, null);
			    // Only the first organization row is used; if there is none, title stays null and
			    // the title view is set to that null.
			    if (orgCur.moveToFirst()) 
			    {
			      title = orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
			    }
			    orgCur.close();
			        
			        
				    
			    Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id));
			    InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(this.getContentResolver(), uri);
				Log.d("Inbox", "Contact uri " + uri);
			    // A null stream means the contact has no photo, so the bundled placeholder is
			    // shown.
			    if (input != null) 
			    {
			        Bitmap bmp = BitmapFactory.decodeStream(input);
			        userImageView.setImageBitmap(bmp);
			    } else {
			        userImageView.setImageResource(R.drawable.ic_contact_picture);
			    }
				        
					 
			    Log.v("ffnet", "Started uploadcontactphoto: Contact Found @ " + phoneNum);
				Log.v("ffnet", "Started uploadcontactphoto: Contact name  = " + name);
			    Log.v("ffnet", "Started uploadcontactphoto: Contact id    = " + id);
			        
			     nameTextView.setText(name);
			     titleTextView.setText(title);
			} else { 
			        Log.v("ffnet", "Started uploadcontactphoto: Contact Not Found @ " + phoneNum); 
			        nameTextView.setText(phoneNum);
			        userImageView.setImageResource(R.drawable.ic_contact_picture);
			} 
			cursor.close();
		}
	}
	
    /**
     * Each tab handler switches which list the shared adapter reads, then calls
     * notifyDataSetChanged so getCount and getView run again on the chosen list.
     */
    public void tab1Action(View v) {
        tab1.setSelected(true);
        tab2.setSelected(false);
        adapter.setCurrentTab(ContactsListAdapter.VOICE_TAB);
        adapter.notifyDataSetChanged();
    }  
    
    public void tab2Action(View v) {
        tab1.setSelected(false);
        tab2.setSelected(true);
        adapter.setCurrentTab(ContactsListAdapter.SMS_TAB);
        adapter.notifyDataSetChanged();
    }     

    /**
     * Only two tab buttons are bound here, so the MMS tab deselects both of them.
     */
    public void tab3Action(View v) {
        tab1.setSelected(false);
        tab2.setSelected(false);
        adapter.setCurrentTab(ContactsListAdapter.MMS_TAB);
        adapter.notifyDataSetChanged();
    }      

    /**
     * The tag is the MessageItem that ContactsListAdapter.getView set on the play and email
     * buttons, so a click acts on that row's voicemail; it is stored in item before the call.
     */
    public void playAction(View v) {
        item = (MessageItem)v.getTag();
        playVoiceMailMessage(item);
    }  
    
    public void sendAction(View v) {
    	item = (MessageItem)v.getTag();
        sendVoiceMailInEmail(item);
    } 
    
    /**
     * Fetches this contact's voicemails. A progress dialog is shown first, the request runs in
     * doInBackground, and onPostExecute dismisses the dialog and copies the result into
     * voicemails.
     */
    private class GetVoiceMessagesTask extends AsyncTask<Void, Void, MessagesResult> {

                 

        @Override
        protected void onPreExecute() 
        {   
            showLoadingProgressDialog();
        }

        @Override
        protected MessagesResult doInBackground(Void... arg0) 
        {
            MessagesResult status = null;
            
            try
            {
                    JSONObject json = new JSONObject();

        			try
        			{
        				json.put("datetime_start", "2013-09-16 20:51:50");
        				json.put("datetime_end", "");
        				
        				json.put("phone_number", contactPhoneNumber);
        				
        			} catch (JSONException e) {
        				e.printStackTrace();
        				Log.d(TAG, "JSON Error: " + e.getLocalizedMessage());
        			}

        			Log.d(TAG,"JSON out: " + json.toString());
        			
        			ResponseEntity<String> result = postRequest("api_get_messages",json);
        			
                    Log.d(TAG, "JSON: " + result.getBody());
                    
                    Gson gson = new Gson();
                    
                    status = gson.fromJson(result.getBody(), MessagesResult.class);
                    
                    Log.d(TAG, status.getCurrent_timestamp());
                    
                    Log.d(TAG, "Items count: " + status.getaData().size());
            }
            catch (Exception e)
            {
            	// Any exception ends here, such as a null body or an answer without its data list,
            	// where size() throws. status is then either still null or set to null when
            	// getaData is null, so onPostExecute keeps the current voicemails.
            	Log.e(TAG, e.getMessage(), e);
            	if (status != null && status.getaData() == null) status = null;
            }
        

            return status;
        }


            @Override
        protected void onPostExecute(MessagesResult status) {
                
                dismissProgressDialog();
            
                if (status != null)
                {
                        // A server error is shown in a dialog and the list is left as it was.
                        if (status.getError() != null)
                        {
                                showErrorDialog(ContactsActivity.this, status.getError());
                        }
                        else
                        {
                        	voicemails.clear();
                        	voicemails.addAll(status.getaData());
                        	
                        	adapter.notifyDataSetChanged();
                        }
                }
        }
}
    
    
    /**
     * Fetches this contact's SMS and MMS the same way as GetVoiceMessagesTask, then splits them
     * into the sms and mms lists.
     */
    private class GetSMSMMSTask extends AsyncTask<Void, Void, SMSMMSResult> {


        @Override
        protected void onPreExecute() 
        {    

            showLoadingProgressDialog();
        }

        @Override
        protected SMSMMSResult doInBackground(Void... arg0) 
        {
            SMSMMSResult status = null;
            
            try
            {
                    JSONObject json = new JSONObject();
                    

        			try
        			{
        				// phone2 is put twice, and JSONObject.put replaces the earlier empty
        				// value, so the request carries contactPhoneNumber; limit and offset are
        				// sent as the strings "50" and "0".
        				json.put("phone2", "");
        				json.put("type", "all");
        				json.put("limit", "50");
        				json.put("offset", "0");
        				
        				json.put("phone2", contactPhoneNumber);
        				
        			} catch (JSONException e) {
        				e.printStackTrace();
        				Log.d(TAG, "JSON Error: " + e.getLocalizedMessage());
        			}

        			Log.d(TAG,"JSON out: " + json.toString());
        			
        			ResponseEntity<String> result = postRequest("api_get_my_sms_mms",json);
        			
                    Log.d(TAG, "JSON: " + result.getBody());
                    
                    Gson gson = new Gson();
                    
                    status = gson.fromJson(result.getBody(), SMSMMSResult.class);
                    
                    Log.d(TAG, "Items count: " + status.getResult().size());
                    
                    status.sort();
            }		
            catch (Exception e)
            {
            	Log.e(TAG, e.getMessage(), e);
            	// A failure leaves status null, or a parsed result is set to null when getData is
            	// null, so onPostExecute skips the update.
            	if (status != null && status.getData() == null) status = null;
            }

            return status;
        }


            @Override
        protected void onPostExecute(SMSMMSResult status) {
                
                dismissProgressDialog();
            
                if (status != null)
                {
                        if (status.getError() != null)
                        {
                                showErrorDialog(ContactsActivity.this, status.getError());
                        }
                        else
                        {
                        	sms.clear();
                        	mms.clear();
                        	
                        	
                        	// sort() ran on the worker thread. When the result reports sorted,
                        	// each list takes its own part; otherwise both lists get the full
                        	// data, so the SMS and MMS tabs show the same rows.
                        	if (status.isSorted())
                        	{
                        		sms.addAll(status.getSms());
                        		mms.addAll(status.getMms());
                        	}
                        	else
                        	{
                        		sms.addAll(status.getData());
                        		mms.addAll(status.getData());
                        	}
                        	
                        	adapter.notifyDataSetChanged();
                        }
                }
        }
}
    
}
