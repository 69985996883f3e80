/*
 * Serves one of three lists to a ListView, chosen by currentTab, and binds each row through a
 * recycled ViewHolder. It keeps the list objects the caller passes in, so the caller changes them
 * in place and calls notifyDataSetChanged to refresh. Voicemail rows show play and email buttons
 * tagged with their MessageItem. SMS and MMS rows hide those buttons and show the message text
 * instead.
 */
package com.lanrodex.androidvoicemail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ContactsListAdapter extends BaseAdapter {

    public static final int SMS_TAB = 1;
    public static final int MMS_TAB = 2;
    public static final int VOICE_TAB = 0;
    
	private ArrayList<MessageItem> voicemailsItems;
	private ArrayList<SMSMMSItem> SMSItems;
	private ArrayList<SMSMMSItem> MMSItems;
	
    /**
     * Holds VOICE_TAB, SMS_TAB or MMS_TAB; any other value makes getCount and getItem fall back to
     * the voicemail list.
     */
    private int currentTab;
    
	public int getCurrentTab() {
		return currentTab;
	}

	/**
	 * Setting the tab does not refresh the rows by itself; the caller follows it with
	 * notifyDataSetChanged.
	 */
	public void setCurrentTab(int currentTab) {
		
		this.currentTab = currentTab;
	}


	private final LayoutInflater layoutInflater;
	
	
	/**
	 * Null arguments are replaced by empty lists so the getters never meet null; non-null lists
	 * are kept by reference, not copied.
	 */
	public ContactsListAdapter(Context context, ArrayList<MessageItem> voiceItems, ArrayList<SMSMMSItem> smsItems, ArrayList<SMSMMSItem> mmsItems) {
		
		if (voiceItems != null)
		{
			this.voicemailsItems = voiceItems;
		}
		else
			this.voicemailsItems = new ArrayList<MessageItem>();
			
		if (smsItems != null)
		{
			this.SMSItems = smsItems;
		}
		else
			this.SMSItems = new ArrayList<SMSMMSItem>();
		
		
		if (mmsItems != null)
		{
			this.MMSItems = mmsItems;
		}
		else
			this.MMSItems = new ArrayList<SMSMMSItem>();
		

		currentTab = VOICE_TAB;
		layoutInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		
        switch (currentTab) {
            case VOICE_TAB:
                return voicemailsItems.size();
                
            case SMS_TAB:
                return SMSItems.size();

            case MMS_TAB:
                return MMSItems.size();
                
            default:
                return voicemailsItems.size();
        }
	}

	@Override
	public Object getItem(int position) {
		
        switch (currentTab) {
            case VOICE_TAB:
                return voicemailsItems.get(position);
                
            case SMS_TAB:
                return SMSItems.get(position);

            case MMS_TAB:
                return MMSItems.get(position);
                
            default:
                return voicemailsItems.get(position); 
        }
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so they change whenever the lists are refilled.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder holder;
		
		// A new row is inflated only when no recycled one is passed in; its child views are looked
		// up once and kept in the tag, so later binds skip findViewById.
		if (rowView == null) {
			rowView = layoutInflater.inflate(R.layout.view_contacts_item, null, true);
			
			holder = new ViewHolder();
			
			holder.dateTextView = (TextView)rowView.findViewById(R.id.dateTextView);
			holder.phoneTextView = (TextView)rowView.findViewById(R.id.phoneTextView);
			holder.lengthTextView = (TextView)rowView.findViewById(R.id.lengthTextView);
			holder.messageTextView = (TextView)rowView.findViewById(R.id.messageTextView);
			holder.buttonsView = rowView.findViewById(R.id.buttonsLayout);
			holder.playButton = (ImageButton)rowView.findViewById(R.id.play_btn);
			holder.emailButton = (ImageButton)rowView.findViewById(R.id.email_btn);
			
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		
		
        if (currentTab == VOICE_TAB)
        {
            MessageItem item = (MessageItem) getItem(position);
            
            if (item != null)
            {
            	
            	// Rows are recycled across tabs, so button visibility is set on every bind in both
            	// branches.
            	holder.buttonsView.setVisibility(View.VISIBLE);
            	
                holder.playButton.setTag(item);
                holder.emailButton.setTag(item);

                // Clears any message text left on a recycled SMS or MMS row.
                holder.messageTextView.setText("");
                
                if (item.getExtnum() != null)
                	holder.phoneTextView.setText(item.getFormatedExtNum());
                else
                	holder.phoneTextView.setText("");
                
                if (item.getTimestamp() != null)
                {
			
                    // The timestamp is parsed as year-month-day with a 1–24 hour (kk) and shown as
                    // day/month/two-digit year with a 12-hour clock; for example, hour 14 and
                    // minute 7 are shown as 02:07 PM. If parsing fails, the raw string is shown.
                    java.text.DateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss",
                            Locale.getDefault());
                    
                    java.text.DateFormat shortFormat = new SimpleDateFormat("d/MM/yy 'at' hh:mm a", Locale.US);
          
					try {
						Date date = df.parse(item.getTimestamp());
						holder.dateTextView.setText(shortFormat.format(date));
					} catch (Exception e) {
						holder.dateTextView.setText(item.getTimestamp());
						e.printStackTrace();
					}
                }
                
                if (item.getFilename() != null)
                	holder.lengthTextView.setText("Length " + item.getFormatedLength());
            }

        } else {
        	
        	SMSMMSItem item = (SMSMMSItem) getItem(position);

            if (item != null) {
            	
            	holder.buttonsView.setVisibility(View.INVISIBLE);
            	
                holder.phoneTextView.setText(item.getFormatedExtNum());
                holder.messageTextView.setText(item.getText());
                holder.lengthTextView.setText("");
 
                java.text.DateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss",
                        Locale.getDefault());
                
                java.text.DateFormat shortFormat = new SimpleDateFormat("d/MM/yy 'at' hh:mm a", Locale.US);
      
				try {
					Date date = df.parse(item.getTimestamp());
					holder.dateTextView.setText(shortFormat.format(date));
				} catch (Exception e) {
					holder.dateTextView.setText(item.getTimestamp());
					e.printStackTrace();
				}
            }
        }
		
		return rowView;
	}

 
    /**
     * Child views of one row, found once when the row is inflated and kept as its tag.
     */
    static class ViewHolder {
    	public TextView dateTextView;
    	public TextView phoneTextView;
    	public TextView lengthTextView;
    	public TextView messageTextView;
        public View buttonsView; //for smsmms
        public ImageButton playButton; //for voice
	public ImageButton emailButton; //for voice
    }
}
