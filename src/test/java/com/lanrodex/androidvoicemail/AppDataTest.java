/*
 * Tests that the application's DataStorage survives a save and a reload. Each test writes through
 * app, then builds a second application object on the same base context to read the store as it
 * would be after a restart. The tests cover the empty start, restoring SMS and MMS, a damaged
 * file, and syncing before the store was ever read.
 */
package com.lanrodex.androidvoicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The SMS/MMS store of the application, kept in save.bin. */
@RunWith(RobolectricTestRunner.class)
public class AppDataTest {

	private final AndroidVoicemailApp app = (AndroidVoicemailApp) RuntimeEnvironment.getApplication();

	/** A new application object over the same files, as after a restart. */
	private AndroidVoicemailApp restarted() {
		AndroidVoicemailApp fresh = new AndroidVoicemailApp();
		// Attaching the existing base context gives the new object the same files directory
		// without calling its onCreate.
		ReflectionHelpers.callInstanceMethod(fresh, "attachBaseContext", ClassParameter.from(Context.class, app.getBaseContext()));
		return fresh;
	}

	private static SMSMMSItem item(String text) {
		SMSMMSItem item = new SMSMMSItem();
		item.text = text;
		return item;
	}

	@Test
	public void storeStartsEmptyAndComesBackAfterRestart() {
		assertEquals(0, app.data().SMSCount());
		app.data().addSMS(item("hello"));
		app.data().addMMS(item("picture"));
		app.syncData();

		DataStorage restored = restarted().data();

		assertEquals("hello", restored.getSMS().get(0).getText());
		assertEquals("picture", restored.getMMS().get(0).getText());
	}

	@Test
	public void damagedSaveFileGivesAnEmptyStore() throws Exception {
		// Three arbitrary bytes that do not form a saved store.
		Files.write(new File(app.getFilesDir(), "save.bin").toPath(), new byte[] {1, 2, 3});

		DataStorage restored = restarted().data();

		assertEquals(0, restored.SMSCount() + restored.MMSCount());
	}

	@Test
	public void syncBeforeAnyReadKeepsTheSavedStore() {
		app.data().addSMS(item("hello"));
		app.syncData();

		// The restarted object syncs before data() has loaded anything, and the saved store must
		// still be there afterwards.
		assertTrue(restarted().syncData());

		assertEquals("hello", restarted().data().getSMS().get(0).getText());
	}
}
