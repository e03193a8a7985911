package com.elvifen.library.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.elvifen.library.AppStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import contentserver.ContentServer;

/**
 * The requests of an article's page, as the WebView hands them to its client (the
 * WebResourceRequest form): Welcome, trusted content, gets cordova.js and the plug-ins' scripts
 * from the assets and its shared resource from the resource's own folder; City Notes, not
 * trusted, gets no cordova.js.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@LooperMode(LooperMode.Mode.PAUSED)
public class PageRequestsTest
{
	private ContentServer _server;

	@After
	public void tearDown()
	{
		_server.stop();
	}

	@Test
	public void theClientAnswersThePagesRequests() throws Exception
	{
		_server = AppStart.startServer();
		Activity shown = AppStart.launchHome();
		AppStart.card(shown, "Welcome to the Library").performClick();
		assertTrue(AppStart.runUntil(shown, a -> AppStart.shownPage(a) != null, 60000));
		WebView page = AppStart.shownPage(shown);
		assertEquals(read("src/main/assets/www/cordova.js"), answer(page, "cordova.js"));
		assertEquals(read("src/main/assets/www/plugins/cqm-context/www/context.js"), answer(page, "plugins/cqm-context/www/context.js"));
		assertEquals(read("stubs/contentserver/data/content/sharedResource/library-common/library.css"), answer(page, "../library-common/library.css"));

		shown.onBackPressed();
		assertTrue(AppStart.runUntil(shown, a -> AppStart.card(a, "The Reading Room") != null, 10000));
		AppStart.card(shown, "The Reading Room").performClick();
		assertTrue(AppStart.runUntil(shown, a -> AppStart.card(a, "Notes from the Old Town") != null, 60000));
		AppStart.card(shown, "Notes from the Old Town").performClick();
		assertTrue(AppStart.runUntil(shown, a -> AppStart.shownPage(a) != null, 60000));
		assertNull(answer(AppStart.shownPage(shown), "cordova.js"));
		// nor may its scripts read other origins
		assertFalse(AppStart.shownPage(shown).getSettings().getAllowUniversalAccessFromFileURLs());
	}

	/** What the page's client answers for a file relative to the page's, as the WebView asks it; null for none. */
	private static String answer(WebView page, String relative) throws Exception
	{
		Uri url = Uri.fromFile(Paths.get(Uri.parse(shadowOf(page).getLastLoadedUrl()).getPath()).resolveSibling(relative).normalize().toFile());
		WebResourceResponse response = shadowOf(page).getWebViewClient().shouldInterceptRequest(page, new WebResourceRequest() {
			public Uri getUrl() { return url; }
			public boolean isForMainFrame() { return false; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
		});
		return response == null ? null : new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static String read(String file) throws Exception
	{
		return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
	}
}
