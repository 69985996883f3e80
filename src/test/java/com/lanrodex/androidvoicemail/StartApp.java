/*
 * Drives the app as a user would on first run and prints each screen as an indented text outline
 * instead of asserting anything. The two print methods walk the view tree depth first. They skip
 * hidden views and expand a ListView through its adapter, so every row is printed, not only the
 * rows laid out.
 */
package com.lanrodex.androidvoicemail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start on its host here, Robolectric (the README's start command, not a test): with the
 * service stand-in and the phone's contacts in place, it launches the activity that the manifest
 * marks LAUNCHER and prints its screen; then, as a new user would, accepts the acknowledgement,
 * logs in as the seed user, and prints the inbox and a voicemail of the caller in the contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppHost.start();
		Context context = RuntimeEnvironment.getApplication();
		// The package's launch intent, resolved through the manifest, is the intent a launcher
		// icon would deliver.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity launcher = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		// A launcher that is finishing has redirected, so the screen printed is the one it
		// started.
		Activity screen = launcher.isFinishing() ? AppHost.follow(launcher) : launcher;
		print(screen);

		// Only a first run shows the acknowledgement. Accepting it starts a new login screen,
		// which is then followed.
		if (screen instanceof AcknowledgementActivity) {
			((AcknowledgementActivity) screen).checkAction(null);
			screen = AppHost.follow(screen);
			print(screen);
		}
		((EditText) screen.findViewById(R.id.username)).setText("demo");
		((EditText) screen.findViewById(R.id.password)).setText("voicemail");
		((LoginActivity) screen).loginAction(null);
		// The login task must end before the inbox intent exists, and the inbox's own load must
		// end before its list is printed.
		AppHost.settle();
		screen = AppHost.follow(screen);
		AppHost.settle();
		print(screen);

		// Row 1 is a voicemail from the caller who is in the contacts.
		shadowOf((ListView) screen.findViewById(R.id.inboxList)).performItemClick(1);
		print(AppHost.follow(screen));
	}

	private static void print(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName() + " ==");
		print(screen.findViewById(android.R.id.content), "");
		System.out.println();
	}

	private static void print(View view, String indent) {
		// Hidden views and everything under them are left out.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				// Every row is built fresh from the adapter and indented one "- " deeper than its
				// list.
				print(list.getAdapter().getView(i, null, list), indent + "- ");
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		} else if (view instanceof EditText) {
			// Fields print as <hint: text>, buttons in square brackets, and image buttons by their
			// content description.
			System.out.println(indent + "<" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + ">");
		} else if (view instanceof Button) {
			System.out.println(indent + "[" + ((Button) view).getText() + "]");
		} else if (view instanceof ImageButton) {
			System.out.println(indent + "[" + view.getContentDescription() + "]");
		} else if (view instanceof TextView && ((TextView) view).length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
	}
}
