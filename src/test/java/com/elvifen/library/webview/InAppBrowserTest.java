/*
 * Runs the app from its launcher against a content server started by each test and stopped after
 * it. The first test taps the Reading Room card, then its "Visit the library" banner, and checks
 * that the in-app browser's web view loaded the banner's https URL with an InAppBrowserClient
 * attached. The second serves data whose banner link is "library/visit.html" instead of the full
 * URL, taps the banner the same way, lets the app run, and checks the room screen still shows the
 * banner.
 */
package com.elvifen.library.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.elvifen.library.AppStart;
import com.elvifen.library.InAppBrowserActivity;
import com.elvifen.library.NewProcessRunner;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;


import contentserver.ContentServer;

/**
 * From the launcher against the content server: the Reading Room's banner links to a web page
 * (stubs/contentserver/data/entities/banner/visit.json), which a tap opens in the in-app browser,
 * whose web view, run by InAppBrowserClient, loads it; a link with no scheme is handed on without
 * a crash.
 */
@RunWith(NewProcessRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@LooperMode(LooperMode.Mode.PAUSED)
public class InAppBrowserTest
{
	/**
	 * Holds the changed copy of the server data for the second test; JUnit deletes it after each
	 * test.
	 */
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	private ContentServer _server;

	@After
	public void tearDown()
	{
		_server.stop();
	}

	@Test
	public void aBannersWebLinkOpensInTheInAppBrowser() throws Exception
	{
		_server = AppStart.startServer();
		Activity home = AppStart.launchHome();
		AppStart.card(home, "The Reading Room").performClick();
		// The room's cards come from the server, so this waits up to 30 s for an activity showing
		// the banner card.
		Activity room = AppStart.follow(a -> AppStart.card(a, "Visit the library") != null, 30000);
		AppStart.card(room, "Visit the library").performClick();

		Activity browser = AppStart.follow(a -> a instanceof InAppBrowserActivity, 10000);
		WebView webView = AppStart.firstView(browser.getWindow().getDecorView(), WebView.class);
		// The shadow records the last URL handed to the web view, compared exactly against the
		// link in visit.json.
		assertEquals("https://www.example.com/library/visit.html", shadowOf(webView).getLastLoadedUrl());
		assertTrue(shadowOf(webView).getWebViewClient() instanceof InAppBrowserClient);
	}

	@Test
	public void aBannersLinkWithNoSchemeIsTappedWithoutACrash() throws Exception
	{
		_server = AppStart.startServer(AppStart.dataWith(_folder.getRoot(), "entities/banner/visit.json",
				"https://www.example.com/library/visit.html", "library/visit.html"));
		Activity home = AppStart.launchHome();
		AppStart.card(home, "The Reading Room").performClick();
		Activity room = AppStart.follow(a -> AppStart.card(a, "Visit the library") != null, 30000);
		AppStart.card(room, "Visit the library").performClick();

		// Gives the app a second to act on the tap before checking that the room's banner card can
		// still be found.
		AppStart.run(1000);
		assertNotNull(AppStart.card(room, "Visit the library"));
	}
}
