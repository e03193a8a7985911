package com.elvifen.library.collectionview;

import static com.elvifen.library.collectionview.NavigationTest.back;
import static com.elvifen.library.collectionview.NavigationTest.titled;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elvifen.library.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import contentserver.ContentServer;

/**
 * Paging through a view whose first page of cards is taller than the screen, from the app's start:
 * Home with every card a feature card (three to a page, each two rows high), in a JVM of its own
 * (a test before it left the server's own Home to the app).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@LooperMode(LooperMode.Mode.PAUSED)
public class TallPagesTest
{
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	private ContentServer _server;

	@Before
	public void setUp() throws Exception
	{
		_server = AppStart.startServer(AppStart.dataWith(_folder.getRoot(), "entities/view/home.json", "\"tile\"", "\"feature\""));
	}

	@After
	public void tearDown()
	{
		_server.stop();
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPagesAfterBackToo() throws Exception
	{
		Activity shown = AppStart.launch(a -> AppStart.card(a, "Welcome to the Library") != null, 60000);
		AppStart.card(shown, "Welcome to the Library").performClick();
		back(AppStart.follow(titled("Welcome to the Library"), 30000));
		shown = AppStart.follow(a -> titled("Home").reached(a) && AppStart.card(a, "Welcome to the Library") != null, 20000);
		// the last card, on the third page
		AppStart.tapCard(shown, "city-notes");
		assertTrue(titled("Notes from the Old Town").reached(AppStart.follow(titled("Notes from the Old Town"), 20000)));
	}
}
