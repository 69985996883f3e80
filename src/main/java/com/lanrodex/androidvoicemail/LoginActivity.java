/*
 * Entry screen that first checks the stored acknowledgement flag; if the flag is unset, it hands
 * over to AcknowledgementActivity and closes itself. Otherwise loginAction starts LoginTask, which
 * posts the user name and password as JSON to api_login_user and parses the reply into RStatus. On
 * success it stores the session cookie in the VOICEMAIL_PREFS preferences. Back on the main
 * thread, the task dismisses the progress dialog and either shows the service's error or opens
 * InboxActivity.
 */
package com.lanrodex.androidvoicemail;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.ResponseEntity;

/**
 * The launcher. A user who has not accepted the acknowledgement is sent to it first; otherwise
 * the user name and password are sent to the service, and its session cookie is stored.
 */
public class LoginActivity extends AndroidVoiceMailActivity {

	EditText usernameEditText;
	EditText passwordEditText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_login);

		super.onCreate(savedInstanceState);

		SharedPreferences mPrefs = getSharedPreferences("VOICEMAIL_PREFS", MODE_PRIVATE);
		// The flag defaults to false, so a first run always goes to the acknowledgement. The
		// return skips looking up the fields of an activity that is already finishing.
		if (!mPrefs.getBoolean("acknowledgement_accepted", false)) {
			startActivity(new Intent(this, AcknowledgementActivity.class));
			finish();
			return;
		}

		usernameEditText = (EditText) findViewById(R.id.username);
		passwordEditText = (EditText) findViewById(R.id.password);
	}

	public void loginAction(View v) {
		LoginTask task = new LoginTask();
		// The field texts are read on the main thread and passed as params[0] and params[1], the
		// order doInBackground expects.
		task.execute(usernameEditText.getText().toString(), passwordEditText.getText().toString());
	}

	private class LoginTask extends AsyncTask<String, Void, RStatus> {

		@Override
		protected void onPreExecute() {
			showLoadingProgressDialog();
		}

		@Override
		protected RStatus doInBackground(String... params) {
			RStatus status = null;
			try {
				JSONObject json = new JSONObject();
				try {
					json.put("username", params[0]);
					json.put("password", params[1]);
				} catch (JSONException e) {
					// A failed put is only logged; the request still goes out with whatever fields
					// were set.
					Log.d(TAG, "JSON Error: " + e.getLocalizedMessage());
				}

				ResponseEntity<String> result = postRequest("api_login_user", json);

				Log.d(TAG, "JSON: " + result.getBody());
				// A failed request or a body Gson cannot map ends in the catch below, leaving
				// status null.
				status = new Gson().fromJson(result.getBody(), RStatus.class);

				// The session cookie, without its attributes, is sent back on every later request.
				String setCookie = result.getHeaders().getFirst("Set-Cookie");
				if (status != null && status.getError() == null && setCookie != null) {
					SharedPreferences.Editor ed = getSharedPreferences("VOICEMAIL_PREFS", MODE_PRIVATE).edit();
					// Keeps only the text before the first semicolon, e.g. "session=abc; Path=/"
					// becomes "session=abc".
					ed.putString("cookie", setCookie.split(";")[0]);
					// commit writes before it returns; this code runs on the background thread.
					ed.commit();
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
			return status;
		}

		@Override
		protected void onPostExecute(RStatus status) {
			dismissProgressDialog();

			// A null status means the request or parsing failed. The user then sees no dialog; the
			// failure only reaches the log.
			if (status == null) {
				return;
			}
			if (status.getError() != null) {
				showErrorDialog(LoginActivity.this, status.getError());
			} else {
				startActivity(new Intent(LoginActivity.this, InboxActivity.class));
			}
		}
	}
}
