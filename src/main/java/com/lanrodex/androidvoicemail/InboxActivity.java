/*
 * Loads the user's voicemail messages from the server and lists them with InboxListAdapter. Every
 * onStart runs GetInboxTask, which posts a request, parses the JSON with Gson and shows or hides a
 * "no messages" box. When the server reports no error, the task refills the list in place. Tapping
 * a row opens UserContactActivity with that message.
 */
package com.lanrodex.androidvoicemail;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.ResponseEntity;

public class InboxActivity extends AndroidVoiceMailActivity {

    InboxListAdapter adapter;
    /**
     * This is the same list object the adapter is built on; it is only cleared and refilled, never
     * replaced.
     */
    private ArrayList<MessageItem> messages;
    private ListView listView;
    private LinearLayout inboxNoMessagesBox;

    AdapterView.OnItemClickListener inboxOnItemClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(InboxActivity.this, UserContactActivity.class);
            // Positions index messages directly because the adapter is built on this same list.
            // MessageItem is Parcelable, so it goes into the Intent as it is.
            intent.putExtra("message", messages.get(position));
            startActivity(intent);
            
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        
        setContentView(R.layout.activity_inbox);
        
        super.onCreate(savedInstanceState);
        
        // Get the views
        listView = (ListView)findViewById(R.id.inboxList);
        inboxNoMessagesBox = (LinearLayout)findViewById(R.id.inboxNoMessagesBox);
        
        // Setup inbox
        messages = new ArrayList<MessageItem>();
        adapter = new InboxListAdapter(this, messages);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(inboxOnItemClickListener);
        
    }
    
    @Override
    protected void onStart() {
        super.onStart(); 
        
        // Update the list
        GetInboxTask task = new GetInboxTask(); 
        // Runs on every onStart, so the inbox is fetched again when the user comes back from
        // UserContactActivity.
        task.execute();
    }
    
    

    private class GetInboxTask extends AsyncTask<Void, Void, MessagesResult> {

        @Override
        protected void onPreExecute() { 
            showLoadingProgressDialog();
        }

        @Override
        protected MessagesResult doInBackground(Void... arg0) {
        	
            MessagesResult status = null;
            try {

            	JSONObject json = new JSONObject();

    			try {
    				// No phone_number key is added here, unlike the request sent from the contact
    				// screen.
    				json.put("datetime_start", "2013-09-16 20:51:50");
    				json.put("datetime_end", "");
    			} catch (JSONException e) {
    				e.printStackTrace();
    				Log.d(TAG, "JSON Error: " + e.getLocalizedMessage());
    			}

    			Log.d(TAG, "JSON out: " + json.toString());

    			ResponseEntity<String> result = postRequest("api_get_messages",
    					json);

                Log.d(TAG, "JSON: " + result.getBody());

                Gson gson = new Gson();

                status = gson.fromJson(result.getBody(), MessagesResult.class);
                
                Log.d(TAG, status.getCurrent_timestamp());

                Log.d(TAG, "Items count: " + status.getaData().size());
                
                // Computed on the worker thread and held in a final local so the Runnable can read
                // it.
                final Boolean noData = status.getaData().size() == 0;
                
                // doInBackground runs off the UI thread, so the view change is posted to it. The
                // box shows for an empty list and is hidden otherwise, and this happens before
                // onPostExecute checks getError.
                runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {

                        int visibilityFlag = noData ? View.VISIBLE : View.GONE;
                        inboxNoMessagesBox.setVisibility(visibilityFlag);
                        
                    }
                });
            }
            // catch all exceptions here
            catch (Exception e) {
                // Any failure is logged and null is returned, also for an answer without its
                // message list, so onPostExecute leaves the current messages in place.
                Log.e(TAG, e.getMessage(), e);
                if (status != null && status.getaData() == null) status = null;
            }
            return status;
        }

        @Override
        protected void onPostExecute(MessagesResult result) {

            dismissProgressDialog();

            // A null result or a server error leaves messages unchanged; an error is also shown in
            // a dialog.
            if (result != null) {
                if (result.getError() != null) {
                    showErrorDialog(InboxActivity.this, result.getError());
                } else {
                    messages.clear();
                    messages.addAll(result.getaData());
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
