/*
 * Opens the metered city-notes article from Home with the server's own data and checks that the
 * free-preview toast appears once the page has finished. It then runs the app until Analytics has
 * tracked an ArticlePreview action. It checks that the server's record of received previews names
 * the article, and that the tracked dwell time is 15.0.
 */
package com.elvifen.library.collectionview.paywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.adobe.mobile.Analytics;
import com.elvifen.library.AppStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.Map;

import contentserver.ContentServer;

/** The metered article (city-notes) with the previews the server's publication data gives. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@LooperMode(LooperMode.Mode.PAUSED)
public class MeteringTest
{
	private ContentServer _server;

	@After
	public void tearDown()
	{
		_server.stop();
	}

	@Test
	public void dwellingOnAMeteredArticleCountsItsPreview() throws Exception
	{
		_server = AppStart.startServer();
		Activity shown = AppStart.launchHome();
		AppStart.tapCard(shown, "city-notes");
		// The toast is read only after the article's page has finished, so it has been shown by
		// then.
		AppStart.pageFinished(shown);
		assertEquals("You are reading a free preview in Library.", ShadowToast.getTextOfLatestToast());
		// the phone's dwell (application_settings: MeteringDwell/Phone, 15 s)
		assertTrue(AppStart.runUntil(shown, a -> Analytics.getTrackedActions().stream().anyMatch(action -> action.getKey().equals("ArticlePreview")), 60000));
		// The server's record of received previews, read as text, must name city-notes, so the
		// preview reached the server as well as Analytics.
		assertTrue(new String(new URL("http://127.0.0.1:8765/_received/previews").openStream().readAllBytes()).contains("city-notes"));
		// get() finds an entry here, since the wait above ended only once an ArticlePreview action
		// had been tracked.
		Map.Entry<String, Map<String, Object>> preview = Analytics.getTrackedActions().stream().filter(action -> action.getKey().equals("ArticlePreview")).findFirst().get();
		// The literal 15.0 is a Double, so the tracked value must be a Double equal to the
		// 15-second phone dwell.
		assertEquals(15.0, preview.getValue().get("dps.metered.dwellTime"));
	}
}
