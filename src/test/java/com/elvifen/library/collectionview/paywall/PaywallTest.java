/*
 * Opens the members-only article from Home with the server's own data and waits until its paywall
 * shows the offer price. It checks the paywall's message, offer name, price and sign-in text, then
 * clicks the first offer view. The purchase ends in the app's alert that purchases are not
 * available. After the alert is dismissed, the server has received no receipt and the paywall
 * message is still shown.
 */
package com.elvifen.library.collectionview.paywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.elvifen.library.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.List;

import contentserver.ContentServer;

/** The members-only article, opened from the home view, as a user meets its paywall. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@LooperMode(LooperMode.Mode.PAUSED)
public class PaywallTest
{
	private ContentServer _server;

	@Before
	public void setUp() throws Exception
	{
		// A fresh server for each test, stopped in tearDown.
		_server = AppStart.startServer();
	}

	@After
	public void tearDown()
	{
		_server.stop();
	}

	@Test
	public void paywallListsTheArticlesOffersAndThePurchaseStaysUnpaid() throws Exception
	{
		Activity shown = AppStart.launchHome();
		AppStart.tapCard(shown, "members-only");
		// Waiting on the price, then checking the other texts against one snapshot taken after it.
		assertTrue(AppStart.runUntil(shown, a -> AppStart.shownTexts(a).contains("3.99 EUR / month"), 60000));
		List<String> texts = AppStart.shownTexts(shown);
		// Passing the texts as the message prints everything shown when an assertion fails.
		assertTrue(texts.toString(), texts.contains("This content is for subscribers."));
		assertTrue(texts.toString(), texts.contains("Library membership"));
		assertTrue(texts.toString(), texts.contains("3.99 EUR / month"));
		assertTrue(texts.toString(), texts.contains("Sign in"));

		// the billing stand-in answers unavailable: the app's own alert, nothing sent as a receipt
		AppStart.shownViews(shown.getWindow().getDecorView(), OfferItemView.class).get(0).performClick();
		// The alert appears while the app runs, so the test waits for it for up to 10 s.
		assertTrue(AppStart.runUntil(shown, a -> ShadowDialog.getLatestDialog() != null, 10000));
		Dialog alert = ShadowDialog.getLatestDialog();
		// android.R.id.message is the platform AlertDialog's message view.
		assertEquals("Purchases are not available on this device.", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
		alert.dismiss();
		// The exact body "[]" is an empty list: no receipt was posted.
		assertEquals("[]", new String(new URL("http://127.0.0.1:8765/_received/receipts").openStream().readAllBytes()));
		// The failed purchase leaves the paywall in place.
		assertTrue(AppStart.shownTexts(shown).contains("This content is for subscribers."));
	}
}
