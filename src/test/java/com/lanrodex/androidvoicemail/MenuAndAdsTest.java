/*
 * Tests the options menu and the ad banner on a logged-in inbox: the setup item, a refused
 * remove-ads purchase, and an owned product hiding both the banner and the menu item. tearDown
 * resets ownership and the static displayAds flag, since both outlast a test and would change the
 * next test's screens.
 */
package com.lanrodex.androidvoicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** Setup instructions, removing the ads, and the ad banner. */
@RunWith(RobolectricTestRunner.class)
public class MenuAndAdsTest {

	private InboxActivity inbox;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		inbox = AppHost.logIn("demo", "voicemail");
	}

	@After
	public void tearDown() {
		BillingService.setOwned(PurchaseHelper.REMOVE_ADS, false);
		AndroidVoiceMailActivity.displayAds = true;
	}

	private LinearLayout ads(AndroidVoiceMailActivity screen) {
		return (LinearLayout) screen.findViewById(R.id.ad_placeholder);
	}

	@Test
	public void setupItemOpensTheInstructions() throws Exception {
		shadowOf(inbox).clickMenuItem(R.id.menu_setup_instructions);

		// peek leaves the intent queued, so follow can still take it.
		Intent intent = shadowOf(inbox).peekNextStartedActivity();
		assertTrue(intent.getBooleanExtra("isFromMenu", false));
		SetupActivity setup = AppHost.follow(inbox);
		// The content view's first child wraps the instructions, and its own first child holds the
		// text checked.
		ViewGroup scroll = (ViewGroup) ((ViewGroup) setup.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(setup.getString(R.string.setup_text), ((TextView) scroll.getChildAt(0)).getText().toString());
	}

	@Test
	public void bannerStaysWhenThePurchaseIsRefused() throws Exception {
		assertTrue(ads(inbox).getChildAt(0) instanceof AdView);

		// No ownership was set, so the billing service refuses the purchase.
		shadowOf(inbox).clickMenuItem(R.id.menu_remove_ads);

		assertEquals(inbox.getString(R.string.purchase_refused), ShadowToast.getTextOfLatestToast());
		// The ad view is still the placeholder's only child.
		assertEquals(1, ads(inbox).getChildCount());
	}

	@Test
	public void ownedProductRemovesBannerAndMenuItem() throws Exception {
		BillingService.setOwned(PurchaseHelper.REMOVE_ADS, true);
		// A new inbox is built after ownership is set, since the check runs when its
		// PurchaseHelper is created.
		InboxActivity next = Robolectric.buildActivity(InboxActivity.class).setup().get();
		RoboMenu menu = new RoboMenu(next);
		// The menu is built by hand so the remove-ads item's visibility can be read.
		next.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);

		assertEquals(0, ads(next).getChildCount());
		assertFalse(menu.findItem(R.id.menu_remove_ads).isVisible());
	}
}
