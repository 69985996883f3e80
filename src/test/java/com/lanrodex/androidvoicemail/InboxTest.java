/*
 * Tests the inbox after logging in: the row contents and order, and opening a voicemail by tapping
 * its row. Further tests cover the empty-inbox box for a user with no messages, the error shown
 * without a session, and an answer whose message list is null.
 */
package com.lanrodex.androidvoicemail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/** The inbox. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {

	@Before
	public void setUp() throws Exception {
		AppHost.start();
	}

	@Test
	public void listsVoicemailsNewestFirstAndTapOpensThatMessage() throws Exception {
		InboxActivity inbox = AppHost.logIn("demo", "voicemail");
		ListView list = (ListView) inbox.findViewById(R.id.inboxList);

		assertEquals(View.GONE, inbox.findViewById(R.id.inboxNoMessagesBox).getVisibility());
		// A fresh view for position 1 is built straight from the adapter, so the check does not
		// depend on what the list has laid out.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("(555) 123-4567", ((TextView) row.findViewById(R.id.phoneTextView)).getText().toString());
		// The service's 24-hour timestamp appears in the adapter's short 12-hour form.
		assertEquals("3/12/26 at 06:40 PM", ((TextView) row.findViewById(R.id.dateTextView)).getText().toString());
		// A four-second message prints as 0:04.
		assertEquals("Length 0:04", ((TextView) row.findViewById(R.id.lengthTextView)).getText().toString());

		shadowOf(list).performItemClick(1);
		UserContactActivity screen = AppHost.follow(inbox);
		// Row 1 of the newest-first list is message 103, so tapping opens the item at that
		// position.
		assertEquals("103", screen.item.getId());
	}

	@Test
	public void showsNoMessagesBoxWhenThereAreNone() throws Exception {
		InboxActivity inbox = AppHost.logIn("newuser", "nomessages");

		assertEquals(0, inbox.adapter.getCount());
		assertEquals(View.VISIBLE, inbox.findViewById(R.id.inboxNoMessagesBox).getVisibility());
	}

	@Test
	public void requestWithoutSessionShowsServiceError() throws Exception {
		// There is no login first, so no cookie is stored and the service refuses the request.
		Robolectric.buildActivity(InboxActivity.class).setup();
		AppHost.settle();

		assertEquals("You are not logged in. Please log in again.", AppHost.latestDialogMessage());
	}

	/** An inbox whose service answers without a message list. */
	public static class NoListInbox extends InboxActivity {
		@Override
		public ResponseEntity<String> postRequest(String functionName, JSONObject json) {
			// Every request gets an answer whose aData is JSON null.
			return new ResponseEntity<String>("{\"current_timestamp\":\"2026-12-15 10:00:00\",\"aData\":null}", HttpStatus.OK);
		}
	}

	@Test
	public void answerWithoutMessageListLeavesTheListAsItWas() throws Exception {
		InboxActivity inbox = Robolectric.buildActivity(NoListInbox.class).setup().get();
		AppHost.settle();

		// The adapter still reports an empty list.
		assertEquals(0, inbox.adapter.getCount());
	}
}
