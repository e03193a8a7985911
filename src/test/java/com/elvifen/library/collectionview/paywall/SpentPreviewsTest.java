/*
 * Starts the content server from a copy of its data in which publication.json's "threshold": 1
 * becomes 0. It then opens the metered city-notes article from Home and expects the paywall's
 * subscriber message within 20 s instead of the free preview.
 */
package com.elvifen.library.collectionview.paywall;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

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

import contentserver.ContentServer;

/** The metered article (city-notes) once the publication data leaves no previews. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@LooperMode(LooperMode.Mode.PAUSED)
public class SpentPreviewsTest
{
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();
	private ContentServer _server;

	@After
	public void tearDown()
	{
		_server.stop();
	}

	@Test
	public void spentPreviewsGateTheMeteredArticle() throws Exception
	{
		// The changed threshold is what leaves no previews; with the server's own data,
		// MeteringTest opens the same article as a preview.
		_server = AppStart.startServer(AppStart.dataWith(_folder.getRoot(), "publication.json", "\"threshold\": 1", "\"threshold\": 0"));
		Activity shown = AppStart.launchHome();
		AppStart.tapCard(shown, "city-notes");
		// The subscriber message is the sign that the article is gated.
		assertTrue(AppStart.runUntil(shown, a -> AppStart.shownTexts(a).contains("This content is for subscribers."), 20000));
	}
}
