/*
 * Gives subclasses one progress dialog, built on first use, and a plain error alert. A background
 * task shows the dialog before its work and dismisses it afterwards.
 */
package com.lanrodex.androidvoicemail;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Base of the screens: a loading dialog while a task runs, and an error dialog for the service's
 * messages.
 */
public abstract class AbstractAsyncActivity extends SherlockActivity {

	protected static final String TAG = "Voicemail";

	private ProgressDialog progressDialog;

	public void showLoadingProgressDialog() {
		// The dialog is reused until it is dismissed, so a second show call before dismissal shows
		// the same dialog rather than stacking another.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage("Loading. Please wait...");
		}
		progressDialog.show();
	}

	public void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	public void showErrorDialog(Context context, String message) {
		new AlertDialog.Builder(context)
				.setTitle("Error")
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
