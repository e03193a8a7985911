/*
 * Opens the Reading Room from Home and clicks the toolbar's pin view. It waits for a
 * download-complete notification, for the pin's second child to turn from alpha 0.5 to 1, and for
 * three index.html files under the app's external files folder. It then goes back to Home and
 * fires the notification's intent, which must show the collection instead of Home. Clicking the
 * same pin view again asks to remove the copy, and confirming returns the alpha to 0.5. The steps
 * share the pin reference and the notification, so they must run in this order.
 */
package com.elvifen.library.collectionview.pinning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvifen.library.AppStart;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import contentserver.ContentServer;

/**
 * The Reading Room (free: the server entitles its product) pinned and unpinned with the toolbar's
 * pin icon; the notification's tap opens it from Home.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@LooperMode(LooperMode.Mode.PAUSED)
public class PinTest
{
	private ContentServer _server;

	@Before
	public void setUp() throws Exception
	{
		_server = AppStart.startServer();
	}

	@After
	public void tearDown()
	{
		_server.stop();
	}

	@Test
	public void pinIconPinsThenUnpins() throws Exception
	{
		Activity shown = AppStart.launchHome();
		AppStart.tapCard(shown, "reading-room");
		PinView pin = AppStart.shownViews(shown.getWindow().getDecorView(), PinView.class).get(0);
		// Alpha 0.5 on the second child marks the collection as not pinned, 1 as pinned, as the
		// later waits show; delta 0 demands an exact match.
		assertEquals(0.5f, ((ViewGroup) pin).getChildAt(1).getAlpha(), 0f);
		pin.performClick();
		NotificationManager notifications = (NotificationManager) shown.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification done = null;
		// Up to 100 passes of 200 ms each, about 20 s of run time; any active notification whose
		// id is not 111 is taken, the last one found in a pass.
		for (int i = 0; i < 100 && done == null; i++) {
			AppStart.run(200);
			for (StatusBarNotification posted : notifications.getActiveNotifications())
				if (posted.getId() != 111)
					done = posted.getNotification();
		}
		assertEquals("The Reading Room", done.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Download complete", done.extras.getString(Notification.EXTRA_TEXT));
		assertTrue(AppStart.runUntil(shown, a -> ((ViewGroup) pin).getChildAt(1).getAlpha() == 1f, 10000));
		File files = shown.getExternalFilesDir(null);
		// Counts files named index.html at any depth, since TrueFileFilter lets the search enter
		// every subfolder; exactly three are expected.
		assertEquals(3, FileUtils.listFiles(files, new NameFileFilter("index.html"), TrueFileFilter.INSTANCE).size());
		// back to Home, then the notification's tap opens the pinned collection
		shown.onBackPressed();
		// Gives Home time to come back; its card text Harbour Lights shows it did.
		AppStart.run(3000);
		assertTrue(AppStart.shownTexts(shown).contains("Harbour Lights"));
		// Sends the notification's PendingIntent, as a tap on the notification would.
		done.contentIntent.send();
		AppStart.run(8000);
		// Re-reads the shown activity, since the intent may have put a different one on top.
		shown = AppStart.follow(a -> true, 1000);
		assertTrue(AppStart.shownTexts(shown).contains("Notes from the Old Town"));
		// The collection replaced Home rather than sitting beside it.
		assertFalse(AppStart.shownTexts(shown).contains("Harbour Lights"));

		// The pin is now on, so the same click asks before removing the downloaded copy.
		pin.performClick();
		assertTrue(AppStart.runUntil(shown, a -> ShadowDialog.getLatestDialog() != null, 10000));
		AlertDialog unpin = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Remove the downloaded copy of \"The Reading Room\" from this device?", ((TextView) unpin.findViewById(android.R.id.message)).getText().toString());
		unpin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Removal finishes while the app runs, so the test waits for the alpha to fall back to
		// 0.5.
		assertTrue(AppStart.runUntil(shown, a -> ((ViewGroup) pin).getChildAt(1).getAlpha() == 0.5f, 10000));
		assertEquals(0.5f, ((ViewGroup) pin).getChildAt(1).getAlpha(), 0f);
	}
}
