package com.elvifen.library.collectionview;

import static com.elvifen.library.collectionview.NavigationTest.back;
import static com.elvifen.library.collectionview.NavigationTest.page;
import static com.elvifen.library.collectionview.NavigationTest.pageLink;
import static com.elvifen.library.collectionview.NavigationTest.titled;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elvifen.library.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import contentserver.ContentServer;

/**
 * Links in an article's page from the app's start, in a JVM of its own (run after NavigationTest's
 * search in one JVM, the garden diary that test had downloaded was found under that test's files
 * folder and shown without the link's anchor): articles at their anchors, a collection's content
 * view and the relative links within it, Home and Back there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@LooperMode(LooperMode.Mode.PAUSED)
public class PageLinksTest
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

	@Test
	public void pageLinksOpenArticlesAtTheirAnchorsAndMoveWithinACollection() throws Exception
	{
		AppStart.card(AppStart.launchHome(), "Welcome to the Library").performClick();
		Activity shown = AppStart.follow(page("Welcome to the Library", "index.html"), 30000);
		// an article Home does not hold is fetched on its own, opened at the link's anchor
		shown = pageLink(shown, "navto://garden-diary#frost", page("A Winter Garden Diary", "index.html#frost"));
		// from it, to an article the app holds already
		shown = pageLink(shown, "navto://welcome#hours", page("Welcome to the Library", "index.html#hours"));
		shown = pageLink(shown, "navto://relative/parent", titled("A Winter Garden Diary"));
		// a collection, at its first article, then its neighbours
		shown = pageLink(shown, "navto://collection/reading-room?openTo=contentView", page("Notes from the Old Town", "index.html"));
		shown = pageLink(shown, "navto://relative/next", page("A Winter Garden Diary", "index.html"));
		shown = pageLink(shown, "navto://relative/next", page("Welcome to the Library", "index.html"));
		shown = pageLink(shown, "navto://relative/previous", page("A Winter Garden Diary", "index.html"));
		shown = pageLink(shown, "navto://relative/first", page("Notes from the Old Town", "index.html"));
		// Home, and Back there leaves the app
		shown = pageLink(shown, "goto://ApplicationViewState/library", a -> AppStart.shownTexts(a).contains("Harbour Lights"));
		assertTrue(titled("Home").reached(shown));
		back(shown);
		assertTrue(shown.isFinishing());
	}
}
