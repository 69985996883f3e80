/*
 * Turns a list of MessageItem into inbox rows, reusing recycled row views through a ViewHolder
 * kept in each row's tag. getView reads the item at the position and fills in the formatted
 * number, a length such as "Length 1:05", and a reformatted date. Because the list is held by
 * reference, getCount and getView always read its current contents.
 */
package com.lanrodex.androidvoicemail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * One row a voicemail: caller, date and length. The list passed in is kept by reference.
 */
public class InboxListAdapter extends BaseAdapter {

	private ArrayList<MessageItem> items;

	private final LayoutInflater layoutInflater;

	public InboxListAdapter(Context context, ArrayList<MessageItem> items) {
		this.items = items;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder holder;

		if (rowView == null) {
			// Inflated without a parent. The three text views are looked up once here and kept in
			// the holder, so recycled rows skip findViewById.
			rowView = layoutInflater.inflate(R.layout.view_inbox_item, null, true);

			holder = new ViewHolder();
			holder.phoneTextView = (TextView)rowView.findViewById(R.id.phoneTextView);
			holder.dateTextView = (TextView)rowView.findViewById(R.id.dateTextView);
			holder.lengthTextView = (TextView)rowView.findViewById(R.id.lengthTextView);

			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		MessageItem item = items.get(position);

		holder.phoneTextView.setText(item.getFormatedExtNum());
		holder.lengthTextView.setText("Length " + item.getFormatedLength());

		if (item.getTimestamp() != null) {
			// The service timestamp is parsed as year-month-day with a 24-hour clock. It is shown
			// as day/month/year with a 12-hour clock and an AM/PM marker, always in US form.
			java.text.DateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.getDefault());
			java.text.DateFormat shortFormat = new SimpleDateFormat("d/MM/yy 'at' hh:mm a", Locale.US);
			try {
				Date date = df.parse(item.getTimestamp());
				holder.dateTextView.setText(shortFormat.format(date));
			} catch (Exception e) {
				holder.dateTextView.setText(item.getTimestamp());
			}
		}

		return rowView;
	}

	static class ViewHolder {
		public TextView phoneTextView;
		public TextView dateTextView;
		public TextView lengthTextView;
	}
}
