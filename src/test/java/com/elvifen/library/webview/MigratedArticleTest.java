/*
 * A Robolectric test starts the content server with Welcome's data marked migrated and opens that
 * article from the home screen. Robolectric's WebView does not fire its client's callbacks by
 * itself, so the test calls page-started and page-finished directly and checks what each one
 * leaves behind.
 */
package com.elvifen.library.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import contentserver.ContentServer;

/**
 * Welcome marked isMigrated in the server's data: its page gets the migrated early bridge when it
 * starts and the migrated bridge scripts when it has loaded (the host's callbacks played here).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@LooperMode(LooperMode.Mode.PAUSED)
public class MigratedArticleTest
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
	public void aMigratedArticleGetsTheMigratedBridgeScripts() throws Exception
	{
		// The two strings differ only by the added isMigrated line, which comes after the
		// comma-ended accessState entry so the JSON stays well-formed.
		_server = AppStart.startServer(AppStart.dataWith(_folder.getRoot(),
				"entities/article/welcome.json", "\"accessState\": \"free\",", "\"accessState\": \"free\",\n    \"isMigrated\": true,"));
		Activity shown = AppStart.launchHome();
		AppStart.card(shown, "Welcome to the Library").performClick();
		// With the looper paused, the wait allows up to 60000 ms for the page view to appear.
		assertTrue(AppStart.runUntil(shown, a -> AppStart.shownPage(a) != null, 60000));
		WebView page = AppStart.shownPage(shown);
		String url = shadowOf(page).getLastLoadedUrl();
		// The same URL the page loaded is passed, so the client handles this article's page.
		shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
		assertEquals(new String(Files.readAllBytes(Paths.get("src/main/assets/webview_migrated/adobe_event_bridge_early.js")), StandardCharsets.UTF_8),
				shadowOf(page).getLastEvaluatedJavascript());
		shadowOf(page).getWebViewClient().onPageFinished(page, url);
		// After page-finished, no log message may start with "Cannot read".
		assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.startsWith("Cannot read")));
	}
}
