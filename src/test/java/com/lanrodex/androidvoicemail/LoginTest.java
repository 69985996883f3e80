/*
 * Tests the launcher's first-run redirect and the acceptance of the acknowledgement, a good and a
 * bad login, and logging out from the inbox menu. Each test checks the stored preferences and the
 * next started activity.
 */
package com.lanrodex.androidvoicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The acknowledgement, logging in and logging out. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void setUp() throws Exception {
		AppHost.start();
	}

	@Test
	public void newUserAcceptsAcknowledgementAndReachesLogin() throws Exception {
		LoginActivity launcher = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// With no flag stored, the launcher finishes itself at once and starts the
		// acknowledgement.
		assertTrue(launcher.isFinishing());
		AcknowledgementActivity acknowledgement = AppHost.follow(launcher);

		// Accepting must both store the flag and start the login screen again.
		acknowledgement.checkAction(null);

		assertTrue(AppHost.prefs().getBoolean("acknowledgement_accepted", false));
		LoginActivity login = AppHost.follow(acknowledgement);
		// This time the login screen stays open and its fields are shown.
		assertTrue(!login.isFinishing() && login.findViewById(R.id.username).isShown());
	}

	@Test
	public void goodLoginStoresSessionCookieAndOpensInbox() throws Exception {
		InboxActivity inbox = AppHost.logIn("demo", "voicemail");

		// Only the name=value part of the cookie is stored, beginning with the session name.
		assertTrue(AppHost.prefs().getString("cookie", "").startsWith("session="));
		// The seed user has four voicemails.
		assertEquals(4, inbox.adapter.getCount());
	}

	@Test
	public void wrongPasswordShowsServiceError() throws Exception {
		AppHost.prefs().edit().putBoolean("acknowledgement_accepted", true).commit();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.username)).setText("demo");
		((EditText) login.findViewById(R.id.password)).setText("wrong");

		login.loginAction(null);
		AppHost.settle();

		assertEquals("Wrong user name or password.", AppHost.latestDialogMessage());
		// A failed login opens nothing and stores no cookie.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(AppHost.prefs().getString("cookie", null));
	}

	@Test
	public void logoutFromMenuBlanksCookieAndReturnsToLogin() throws Exception {
		InboxActivity inbox = AppHost.logIn("demo", "voicemail");

		shadowOf(inbox).clickMenuItem(R.id.menu_logout);
		AppHost.settle();

		// Logout leaves an empty string under the key rather than removing it.
		assertEquals("", AppHost.prefs().getString("cookie", null));
		Intent next = shadowOf(inbox).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// CLEAR_TOP makes an existing login screen come to the front, closing the activities above
		// it.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
