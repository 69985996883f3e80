/*
 * Robolectric tests that drive the voicemail screen's play, save, send and delete actions against
 * the voicemail service, then check what each leaves behind: the cached audio file, media players,
 * dialogs, started intents and the inbox. Actions are called directly with a null view, and
 * AppHost.settle runs after each one before results are read. Every MediaPlayer created in a test
 * has its shadow gathered in creation order, so a test can count the players and check each one's
 * state.
 */
package com.lanrodex.androidvoicemail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lamerman.FileDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Play, save, send and delete a voicemail. */
@RunWith(RobolectricTestRunner.class)
public class VoicemailActionsTest {

	/**
	 * Each test gets a fresh list, since JUnit makes a new instance for every test method. The
	 * create listener set in setUp fills it.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	@Test
	public void playsFromServiceThenAtOnceFromCache() throws Exception {
		UserContactActivity screen = AppHost.openVoicemail(1);
		File cached = screen.getCachedVoiceMail(screen.item);
		assertFalse(cached.exists());

		screen.playAction(null);
		AppHost.settle();
		// 32044 is a 44-byte WAV header plus 4 seconds of 8000 one-byte samples per second, the
		// whole generated message.
		assertEquals(32044, cached.length());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

		screen.playAction(null);
		// The second player already exists before settle, so playing from the cached file needs no
		// round trip to the service.
		assertEquals(2, players.size());
		AppHost.settle();
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
	}

	@Test
	public void playingAMessageTheServiceNoLongerHasShowsItsError() throws Exception {
		UserContactActivity screen = AppHost.openVoicemail(1);
		// Deleting the message first makes the later audio request fail with the service's
		// missing-message error.
		screen.deleteVoiceMail(screen.item);

		screen.playAction(null);
		AppHost.settle();

		assertEquals("This voicemail does not exist.", AppHost.latestDialogMessage());
		assertTrue(players.isEmpty());
	}

	@Test
	public void savesACopyToTheChosenPath() throws Exception {
		UserContactActivity screen = AppHost.openVoicemail(0);
		screen.saveAction(null);
		AppHost.settle();

		Intent pick = shadowOf(screen).getNextStartedActivity();
		FileDialog dialog = Robolectric.buildActivity(FileDialog.class, pick).setup().get();
		// The file dialog's content view holds one vertical layout whose children are, in order,
		// the path label, the name field and the save button.
		ViewGroup form = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(1)).setText("saved.wav");
		((Button) form.getChildAt(2)).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());

		Intent result = shadowOf(dialog).getResultIntent();
		// The dialog was built as a separate activity, so its result is handed back to the screen
		// by hand.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, result);

		File saved = new File(result.getStringExtra(FileDialog.RESULT_PATH));
		assertEquals(new File(pick.getStringExtra(FileDialog.START_PATH), "saved.wav"), saved);
		assertArrayEquals(Files.readAllBytes(screen.getCachedVoiceMail(screen.item).toPath()), Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void sendOpensEmailChooserWithTheServiceLink() throws Exception {
		UserContactActivity screen = AppHost.openVoicemail(1);
		screen.sendAction(null);
		AppHost.settle();

		Intent chooser = shadowOf(screen).getNextStartedActivity();
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		String text = email.getStringExtra(Intent.EXTRA_TEXT);
		assertEquals("Message link: http://127.0.0.1:8089/audio/vm103.wav", text);
		try (InputStream linked = new URL(text.substring("Message link: ".length())).openStream()) {
			// The download from the link must equal the cached copy byte for byte.
			assertArrayEquals(Files.readAllBytes(screen.getCachedVoiceMail(screen.item).toPath()), linked.readAllBytes());
		}
	}

	@Test
	public void deleteAsksFirstAndRemovesOnlyAfterYes() throws Exception {
		UserContactActivity screen = AppHost.openVoicemail(1);

		screen.deleteAction(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.settle();
		// After choosing No nothing is started, so the screen stays open.
		assertEquals(null, shadowOf(screen).getNextStartedActivity());

		screen.deleteAction(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		InboxActivity inbox = AppHost.follow(screen);
		AppHost.settle();

		// Three rows remain, and none has 103, the id of the deleted message.
		assertEquals(3, inbox.adapter.getCount());
		for (int i = 0; i < 3; i++) {
			assertFalse("103".equals(((MessageItem) inbox.adapter.getItem(i)).getId()));
		}
	}
}
