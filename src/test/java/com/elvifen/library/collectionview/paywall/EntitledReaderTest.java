/*
 * Starts the content server from a copy of its data in which publication.json's "isFree": false is
 * changed to true, then opens the members-only article from Home. The test reads the HTML file the
 * WebView last loaded and checks it holds the article's own heading, and that the subscriber
 * message is not among the shown texts.
 */
package com.elvifen.library.collectionview.paywall;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.elvifen.library.AppStart;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.file.Files;

import contentserver.ContentServer;

/** The members-only article with its subscription product made free in the data: the reader is entitled, and it opens with its own text. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@LooperMode(LooperMode.Mode.PAUSED)
public class EntitledReaderTest
{
	/**
	 * Holds the altered copy of the server data; JUnit deletes it after the test.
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
	public void membersOnlyOpensWithItsText() throws Exception
	{
		// The server is started here, not in a @Before, since its data is this test's own altered
		// copy.
		_server = AppStart.startServer(AppStart.dataWith(_folder.getRoot(), "publication.json", "\"isFree\": false", "\"isFree\": true"));
		Activity shown = AppStart.launchHome();
		AppStart.tapCard(shown, "members-only");
		// Runs the app until the article's WebView appears, for up to 60 s.
		assertTrue(AppStart.runUntil(shown, a -> AppStart.shownPage(a) != null, 60000));
		WebView page = AppStart.shownPage(shown);
		// The last loaded URL is a file URI, so the page's text is read as UTF-8 from that file
		// rather than from the view.
		String html = new String(Files.readAllBytes(new File(Uri.parse(shadowOf(page).getLastLoadedUrl()).getPath()).toPath()), "UTF-8");
		assertTrue(html, html.contains("<h1>The Rare Books Vault</h1>"));
		// The paywall's message must not be shown alongside the article.
		assertFalse(AppStart.shownTexts(shown).contains("This content is for subscribers."));
	}
}
