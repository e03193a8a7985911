package com.elvifen.library;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elvifen.library.collectionview.view.InvalidateLifecycleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import contentserver.ContentServer;

/**
 * The app from its start: an article whose download failed while the server was away is downloaded
 * again by "Tap to try again" once the server is back (which no longer knows the old tokens).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class TapToTryAgainTest
{
	private ContentServer _server;

	@After
	public void tearDown()
	{
		_server.stop();
	}

	@Test
	public void downloadsAgain() throws Exception
	{
		_server = AppStart.startServer();
		Activity shown = AppStart.launchHome();
		_server.stop();
		AppStart.card(shown, "Harbour Lights").performClick();
		assertTrue(AppStart.runUntil(shown, a -> AppStart.shownTexts(a).contains(HarbourLightsTest.FAILED), 60000));
		_server = AppStart.startServer();
		AppStart.shownViews(shown.getWindow().getDecorView(), InvalidateLifecycleButton.class).get(0).performClick();
		assertTrue(AppStart.runUntil(shown, HarbourLightsTest::shown, 60000));
	}
}
