package com.elvifen.library;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import contentserver.ContentServer;

/**
 * The app from its start: Welcome, an HTML article, loads its downloaded index.html; when the page
 * has loaded, the bridge scripts are read from the assets and injected, and the page shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class WelcomeArticleTest
{
	private ContentServer _server;

	@After
	public void tearDown()
	{
		_server.stop();
	}

	@Test
	public void showsItsPageWithTheBridgeScripts() throws Exception
	{
		_server = AppStart.startServer();
		Activity shown = AppStart.launchHome();
		AppStart.card(shown, "Welcome to the Library").performClick();
		assertTrue(AppStart.runUntil(shown, a -> AppStart.loadedPage(a) != null, 60000));
		WebView page = AppStart.loadedPage(shown);
		String url = shadowOf(page).getLastLoadedUrl();
		assertTrue(new String(Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath()), "UTF-8").contains("Borrow up to eight books"));
		// the host's callback when the page has loaded
		shadowOf(page).getWebViewClient().onPageFinished(page, url);
		assertTrue(AppStart.runUntil(shown, a -> !AppStart.shownTexts(a).contains("Downloading…"), 10000));
		assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.startsWith("Cannot read")));
	}
}
