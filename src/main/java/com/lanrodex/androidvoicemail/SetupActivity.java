/*
 * Static instructions screen. The up arrow appears only when the caller passed isFromMenu as true,
 * and pressing it closes this activity, returning to the screen below.
 */
package com.lanrodex.androidvoicemail;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;

/**
 * Shows the setup instructions. Opened from the menu ("isFromMenu"), up returns to that screen.
 */
public class SetupActivity extends AbstractAsyncActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup);

		getSupportActionBar().setDisplayHomeAsUpEnabled(getIntent().getBooleanExtra("isFromMenu", false));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
