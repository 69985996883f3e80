/*
 * Robolectric tests that open the voicemail screen through AppHost and check what it shows for a
 * caller found in the contacts and for one who is not, and which intents its call and e-mail
 * actions start. Started intents are taken one at a time from the activity's shadow, so each check
 * reads the intent of the action called just before it.
 */
package com.lanrodex.androidvoicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The voicemail screen with its caller, calling back and e-mailing. */
@RunWith(RobolectricTestRunner.class)
public class UserContactTest {

	@Before
	public void setUp() throws Exception {
		AppHost.start();
	}

	/**
	 * Casts the view to TextView, so an id that names another kind of view fails with
	 * ClassCastException.
	 */
	private static String text(UserContactActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void knownCallerShowsContactAndButtonsCallAndEmail() throws Exception {
		UserContactActivity screen = AppHost.openVoicemail(1);

		assertEquals("Jane Roe", text(screen, R.id.textView1));
		assertEquals("Sales Manager", text(screen, R.id.textView2));
		assertEquals("06:40 PM on 3/12/26", text(screen, R.id.textView3));
		// 31.3 KB fits the 32044-byte audio that this message caches when played: 32044 divided by
		// 1024 is 31.29.
		assertEquals("Voicemail: 31.3 KB", text(screen, R.id.textView4));

		screen.callAction(screen.findViewById(R.id.mobile));
		Intent dial = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5551234567", dial.getDataString());

		screen.emailAction(screen.findViewById(R.id.email));
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		// The e-mail intent arrives wrapped in a chooser and is read back from the chooser's
		// EXTRA_INTENT.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:jane.roe@example.com", email.getDataString());
	}

	@Test
	public void unknownCallerShowsNumberAndBlankEmailDoesNothing() throws Exception {
		UserContactActivity screen = AppHost.openVoicemail(2);

		assertEquals("(555) 987-6543", text(screen, R.id.textView1));
		Button email = (Button) screen.findViewById(R.id.email);
		assertEquals("", email.getText().toString());
		assertFalse(email.isEnabled());

		screen.emailAction(email);
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
