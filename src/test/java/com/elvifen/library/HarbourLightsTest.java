package com.elvifen.library;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.elvifen.library.content.overlays.ButtonOverlayView;
import com.elvifen.library.content.overlays.ImageOverlayView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import contentserver.ContentServer;

/**
 * The app from its start: Harbour Lights, the fixed-layout article, opens with its page, its hyperlink
 * overlay and its image overlays (decoded from the downloaded file), and no download of the articles
 * around it fails (their manifest.xml and manifest.json downloads run side by side).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class HarbourLightsTest
{
	private ContentServer _server;

	@After
	public void tearDown()
	{
		_server.stop();
	}

	static final String FAILED = "Download failed. Tap to try again.";

	/** Harbour Lights' page with its overlays, shown once the image overlays' files are decoded and the web overlays' pages loaded. */
	static boolean shown(Activity a)
	{
		View decor = a.getWindow().getDecorView();
		AppStart.finishPageLoads(decor);
		return !AppStart.shownViews(decor, ImageOverlayView.class).isEmpty() && !AppStart.shownViews(decor, ButtonOverlayView.class).isEmpty()
				&& !AppStart.shownTexts(a).contains("Downloading…");
	}

	@Test
	public void showsItsPageAndOverlays() throws Exception
	{
		_server = AppStart.startServer();
		Activity shown = AppStart.launchHome();
		AppStart.card(shown, "Harbour Lights").performClick();
		assertTrue(AppStart.runUntil(shown, HarbourLightsTest::shown, 60000));
		assertFalse(AppStart.hasText(shown.getWindow().getDecorView(), FAILED));
	}
}
