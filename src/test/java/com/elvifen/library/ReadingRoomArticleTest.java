/*
 * Starts the content server and the app's home view, opens the Reading Room tile, then the "Notes
 * from the Old Town" card inside it, and waits for that article. The wait passes only once a
 * loaded web view exists, "Share" is shown and the file the web view last loaded holds the
 * article's heading, so the page shown is the downloaded one.
 */
package com.elvifen.library;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.file.Files;

import contentserver.ContentServer;

/**
 * The app from its start: an article card inside a nested collection (the Reading Room tile of the
 * home view, then its first card) opens the article, which loads its downloaded page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ReadingRoomArticleTest
{
	private ContentServer _server;

	@After
	public void tearDown()
	{
		_server.stop();
	}

	@Test
	public void anArticleOfTheReadingRoomOpens() throws Exception
	{
		_server = AppStart.startServer();
		Activity shown = AppStart.launchHome();
		AppStart.card(shown, "The Reading Room").performClick();
		// The nested collection's cards come in later; AppStart.card gives null until they do, so
		// the click waits on this.
		assertTrue(AppStart.runUntil(shown, a -> AppStart.card(a, "Notes from the Old Town") != null, 60000));
		AppStart.card(shown, "Notes from the Old Town").performClick();
		assertTrue(AppStart.runUntil(shown, a -> {
			WebView page = AppStart.loadedPage(a);
			try {
				return page != null && AppStart.shownTexts(a).contains("Share") && new String(Files.readAllBytes(
						new File(Uri.parse(shadowOf(page).getLastLoadedUrl()).getPath()).toPath()), "UTF-8").contains("<h1>Notes from the Old Town</h1>");
			} catch (Exception e) {
				// Files.readAllBytes can throw IOException; it is rethrown as an AssertionError so
				// a page file that cannot be read fails the test.
				throw new AssertionError(e);
			}
		}, 30000));
	}
}
