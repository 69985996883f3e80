/*
 * Shared setup for the tests. start starts the voicemail service, registers a contacts provider
 * holding one caller, and gives the media player playable media. It also routes AsyncTask work to
 * a single background thread, keeping a count of pending tasks. settle runs the main looper until
 * that count reaches zero, so onPostExecute results arrive before assertions. follow, logIn and
 * openVoicemail chain these steps to walk the screens as a user would.
 */
package com.lanrodex.androidvoicemail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;

import com.android.providers.contacts.ContactsStandIn;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import voicemailservice.VoicemailService;

/**
 * The host's part in a run, as the phone and the network would give it: the voicemail service
 * stand-in, the phone's contacts with one caller of the seed data, and a media player that plays.
 */
final class AppHost {

	/**
	 * Number of the one contact added in start; rows show it formatted as (555) 123-4567.
	 */
	static final String CONTACT_NUMBER = "5551234567";

	private static final ExecutorService background = Executors.newSingleThreadExecutor();
	/**
	 * The count goes up before a task is queued and down in a finally block, so a task that throws
	 * still lets settle finish.
	 */
	private static final AtomicInteger pendingTasks = new AtomicInteger();

	private AppHost() {
	}

	static void start() throws Exception {
		VoicemailService.start();
		ContactsStandIn contacts = Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
		contacts.addContact("Jane Roe", CONTACT_NUMBER, "jane.roe@example.com", "Sales Manager");
		// Every data source gets media info, so a player created during a test can prepare and
		// start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// AsyncTask's work runs one task at a time on a background thread, as on the phone, counted
		// so that settle() knows when it has ended.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			pendingTasks.incrementAndGet();
			background.execute(() -> {
				try {
					task.run();
				} finally {
					pendingTasks.decrementAndGet();
				}
			});
		});
	}

	/** Lets the background tasks end and delivers their results on the main thread. */
	static void settle() throws InterruptedException {
		// Polls every 10 ms for at most 10 seconds. Each pass first runs queued main-thread work,
		// since a finished task posts its result there.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			// Both checks are needed. A task may have ended while its result still waits on the
			// main looper, and a main-thread callback may start a new task.
			if (pendingTasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
				return;
			}
		}
		throw new AssertionError("background tasks did not end");
	}

	/** Starts the activity of the next intent that the given one started, as the phone would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T follow(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The class is loaded by the name the intent carries, so the same intent, extras included,
		// builds the next activity.
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Logs in through the login screen and returns the inbox that it opens, loaded. */
	static InboxActivity logIn(String username, String password) throws Exception {
		// Marks the acknowledgement as accepted so LoginActivity stays open instead of
		// redirecting.
		prefs().edit().putBoolean("acknowledgement_accepted", true).commit();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.username)).setText(username);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.loginAction(null);
		// The first settle lets the login task end and start the inbox; the second lets the
		// inbox's own loading task end.
		settle();
		InboxActivity inbox = follow(login);
		settle();
		return inbox;
	}

	/** Logs in as the seed user and taps the inbox row at that position (newest first). */
	static UserContactActivity openVoicemail(int position) throws Exception {
		InboxActivity inbox = logIn("demo", "voicemail");
		shadowOf((ListView) inbox.findViewById(R.id.inboxList)).performItemClick(position);
		return follow(inbox);
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("VOICEMAIL_PREFS", Context.MODE_PRIVATE);
	}

	static String latestDialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
