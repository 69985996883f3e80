/*
 * Shows the acknowledgement screen; when the user accepts via checkAction, it saves an accepted
 * flag in the private VOICEMAIL_PREFS store and then opens LoginActivity.
 */
package com.lanrodex.androidvoicemail;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

public class AcknowledgementActivity extends AbstractAsyncActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_acknowledgement);
	}

	public void checkAction(View v) {
		SharedPreferences mPrefs = getSharedPreferences("VOICEMAIL_PREFS", MODE_PRIVATE);
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putBoolean("acknowledgement_accepted", true);
		// commit() writes synchronously, so the flag is already stored when LoginActivity starts.
		ed.commit();
		Intent mainIntent = new Intent(this, LoginActivity.class);
        startActivity(mainIntent);
	}
}
