package com.elvifen.library.collectionview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.elvifen.library.AppStart;
import com.elvifen.library.NewProcessRunner;
import com.elvifen.library.collectionview.view.SplashScreenView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import contentserver.ContentServer;

/**
 * The launcher started with the extras a developer's tool hands it (CollectionViewUtils reads
 * them): a sideload folder of articles, or a PhoneGap server's articles. Paged through as a user
 * swipes, each article's page is loaded and, once the host says it has loaded, shows.
 */
@RunWith(NewProcessRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@LooperMode(LooperMode.Mode.PAUSED)
public class DeveloperPreviewTest
{
	private ContentServer _server;

	@Before
	public void setUp() throws Exception
	{
		_server = AppStart.startServer();
	}

	@After
	public void tearDown()
	{
		_server.stop();
	}

	/** sideload_dir names a folder holding the welcome and city-notes packages as served. */
	@Test
	public void sideloadedArticlesShowTheirPages() throws Exception
	{
		File folder = Files.createTempDirectory("sideload").toFile();
		for (String name : new String[] { "welcome", "city-notes" }) {
			String contents = "http://127.0.0.1:8765/edge/publication/library-demo/article/" + name + "/contents/";
			File manifest = new File(folder, name + "/manifest.xml");
			fetch(contents + "manifest.xml", manifest);
			Matcher resource = Pattern.compile("<resource href=\"([^\"]+)\"").matcher(new String(Files.readAllBytes(manifest.toPath()), "UTF-8"));
			while (resource.find())
				fetch(contents + resource.group(1), new File(folder, name + "/" + resource.group(1)));
		}
		Bundle extras = new Bundle();
		extras.putString("sideload_dir", folder.getPath());
		assertEachPageShows(extras, Uri.fromFile(new File(folder, "city-notes/index.html")).toString(),
				Uri.fromFile(new File(folder, "welcome/index.html")).toString());
	}

	/** phonegapServer names the server's PhoneGap serve: its articles.json lists the free HTML articles. */
	@Test
	public void phoneGapArticlesShowTheirPages() throws Exception
	{
		Bundle extras = new Bundle();
		extras.putString("phonegapServer", "127.0.0.1:8765");
		assertEachPageShows(extras, "http://127.0.0.1:8765/city-notes/", "http://127.0.0.1:8765/garden-diary/",
				"http://127.0.0.1:8765/welcome/");
	}

	private static void assertEachPageShows(Bundle extras, String... urls) throws Exception
	{
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtras(extras);
		Activity shown = AppStart.launch(launcher, a -> AppStart.shownPage(a) != null, 60000);
		for (String url : urls) {
			assertTrue(AppStart.runUntil(shown, a -> AppStart.shownPage(a) != null && url.equals(shadowOf(AppStart.shownPage(a)).getLastLoadedUrl()), 10000));
			WebView page = AppStart.shownPage(shown);
			// the host's callback when the page has loaded
			shadowOf(page).getWebViewClient().onPageFinished(page, url);
			assertTrue(url, AppStart.runUntil(shown, a -> AppStart.shownViews(a.getWindow().getDecorView(), SplashScreenView.class).isEmpty(), 10000));
			AppStart.swipe(shown);
		}
	}

	private static void fetch(String url, File file) throws Exception
	{
		file.getParentFile().mkdirs();
		try (InputStream in = new URL(url).openStream()) {
			Files.copy(in, file.toPath());
		}
	}
}
