/*
 * Tests the caller history screen reached from a voicemail. setUp logs in, opens the second inbox
 * row, taps the contact action and waits for the history to load. The tests check the header and
 * the three tabs, playing a row's voicemail, refilling a recycled row, and an answer with null
 * lists.
 */
package com.lanrodex.androidvoicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/** A caller's voicemails, SMS and MMS in tabs. */
@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest {

	private ContactsActivity history;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		// Position 1 of the newest-first inbox is a voicemail from the contact's number, so the
		// history belongs to a known caller.
		UserContactActivity screen = AppHost.openVoicemail(1);
		screen.openContactAction(null);
		history = AppHost.follow(screen);
		AppHost.settle();
		list = (ListView) history.findViewById(R.id.listView1);
	}

	/** The texts of the rows that the list shows, its recycled row views included. */
	private List<String> rows(int textViewId) {
		// Runs pending main-thread work first, so the list's children reflect the latest adapter
		// and tab.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			texts.add(((TextView) list.getChildAt(i).findViewById(textViewId)).getText().toString());
		}
		return texts;
	}

	@Test
	public void tabsShowOnlyThatCallersVoicemailsSmsAndMms() throws Exception {
		assertEquals("Jane Roe", ((TextView) history.findViewById(R.id.textView1)).getText().toString());
		assertEquals("Sales Manager", ((TextView) history.findViewById(R.id.textView2)).getText().toString());
		// Two voicemails from that caller, both shown with the number in US format.
		assertEquals(List.of("(555) 123-4567", "(555) 123-4567"), rows(R.id.phoneTextView));

		history.tab2Action(null);
		assertEquals(List.of("Call me back when you can.", "Left you a voicemail."), rows(R.id.messageTextView));
		// Text message rows show no length.
		assertEquals(List.of("", ""), rows(R.id.lengthTextView));
		assertTrue(history.findViewById(R.id.tabBtn2).isSelected());

		history.tab3Action(null);
		assertEquals(List.of("Photo of the contract"), rows(R.id.messageTextView));
	}

	@Test
	public void rowPlayButtonPlaysThatVoicemail() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

		// Builds row 1 directly and clicks its play button. The download runs as a task, so settle
		// waits before the cached file and the player are checked.
		list.getAdapter().getView(1, null, list).findViewById(R.id.play_btn).performClick();
		AppHost.settle();

		assertEquals("101", history.item.getId());
		assertTrue(history.getCachedVoiceMail(history.item).exists());
		// The first player created during the test must have reached STARTED.
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
	}

	@Test
	public void recycledRowOfAVoicemailWithoutNumberShowsNoNumber() {
		// An item with every field unset, added as a third voicemail.
		history.voicemails.add(new MessageItem());

		View row = list.getAdapter().getView(0, null, list);
		// Row 0's view is passed back as the recycled view for the new item, so any number it
		// still showed would fail the check.
		row = list.getAdapter().getView(2, row, list);

		assertEquals("", ((TextView) row.findViewById(R.id.phoneTextView)).getText().toString());
	}

	/** A caller history whose service answers without its lists. */
	public static class NoListHistory extends ContactsActivity {
		@Override
		public ResponseEntity<String> postRequest(String functionName, JSONObject json) {
			// Both list fields come back as JSON null for every request.
			return new ResponseEntity<String>("{\"aData\":null,\"result\":null}", HttpStatus.OK);
		}
	}

	@Test
	public void answersWithoutListsShowNoRows() throws Exception {
		// Started directly with only the contact extra, without logging in.
		Intent intent = new Intent().putExtra("contact", AppHost.CONTACT_NUMBER);
		ContactsActivity empty = Robolectric.buildActivity(NoListHistory.class, intent).setup().get();
		AppHost.settle();

		assertEquals(0, empty.adapter.getCount());
	}
}
