package com.elvifen.library;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import contentserver.ContentServer;

/**
 * The app from its start: an HTML article, which its controller sizes again after it is in the
 * window, then Back and a tile card opening the Reading Room, a collection inside the home view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class HtmlArticleBackTest
{
	private ContentServer _server;

	@After
	public void tearDown()
	{
		_server.stop();
	}

	@Test
	public void backAfterAnHtmlArticleThenTheReadingRoomOpens() throws Exception
	{
		_server = AppStart.startServer();
		Activity shown = AppStart.launchHome();
		AppStart.card(shown, "Welcome to the Library").performClick();
		assertTrue(AppStart.runUntil(shown, a -> AppStart.loadedPage(a) != null, 60000));
		shown.onBackPressed();
		assertTrue(AppStart.runUntil(shown, a -> AppStart.card(a, "The Reading Room") != null, 10000));
		AppStart.card(shown, "The Reading Room").performClick();
		// the Reading Room's browse page, its first card
		assertTrue(AppStart.runUntil(shown, a -> AppStart.shownTexts(a).contains("Notes from the Old Town"), 60000));
	}
}
