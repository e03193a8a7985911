package com.elvifen.library.collectionview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;

import com.elvifen.library.AppStart;
import com.elvifen.library.R;
import com.elvifen.library.ShadowSearchService;
import com.elvifen.library.collectionview.view.DpsSwipeRefreshView;
import com.elvifen.library.search.DpsSearchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowView;


import contentserver.ContentServer;

/**
 * Getting around the app from its start: the toolbar's drawer and Up button, search, links into the
 * project from outside, a banner's link and pull to refresh.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = ShadowSearchService.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NavigationTest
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

	private static Activity home() throws Exception
	{
		return AppStart.launch(a -> AppStart.shownTexts(a).contains("Harbour Lights"), 60000);
	}

	private static AppStart.Until titled(String title)
	{
		return a -> title.equals(String.valueOf(((AppCompatActivity) a).getSupportActionBar().getTitle()));
	}

	/** The toolbar's drawer (or Up) button. */
	private static View toolbarButton(Activity shown, String description)
	{
		Toolbar toolbar = (Toolbar) shown.findViewById(R.id.toolbar);
		assertEquals(description, String.valueOf(toolbar.getNavigationContentDescription()));
		for (int i = 0; i < toolbar.getChildCount(); i++)
			if (description.contentEquals(String.valueOf(toolbar.getChildAt(i).getContentDescription())))
				return toolbar.getChildAt(i);
		throw new AssertionError("no " + description + " button");
	}

	@Test
	public void drawerButtonOpensTheDrawerAndUpGoesBackUp() throws Exception
	{
		Activity shown = home();
		toolbarButton(shown, "Open menu").performClick();
		shown = AppStart.follow(a -> AppStart.shownTexts(a).contains("Settings"), 5000);
		AppStart.tap(shown, "Home");
		AppStart.tap(shown, "The Reading Room");
		shown = AppStart.follow(titled("The Reading Room"), 20000);
		toolbarButton(shown, "Navigate up").performClick();
		shown = AppStart.follow(titled("Home"), 10000);
		assertTrue(AppStart.shownTexts(shown).contains("Harbour Lights"));
	}

	@Test
	public void searchShowsTheMatchingArticlesAndOpensOne() throws Exception
	{
		Activity shown = home();
		for (ActionMenuItemView item : AppStart.shownViews(shown.getWindow().getDecorView(), ActionMenuItemView.class))
			if ("Search".contentEquals(item.getItemData().getTitle()))
				item.performClick();
		AppStart.follow(a -> !AppStart.shownViews(a.getWindow().getDecorView(), DpsSearchView.class).isEmpty(), 2000);
		DpsSearchView search = AppStart.shownViews(shown.getWindow().getDecorView(), DpsSearchView.class).get(0);
		search.setQuery("zebra", true);
		shown = AppStart.follow(a -> AppStart.shownTexts(a).contains("No results found."), 20000);
		assertFalse(AppStart.shownTexts(shown).contains("Harbour Lights"));
		search.setQuery("garden", true);
		shown = AppStart.follow(a -> AppStart.shownTexts(a).contains("A Winter Garden Diary"), 20000);
		assertFalse(AppStart.shownTexts(shown).contains("No results found."));
		AppStart.tap(shown, "A Winter Garden Diary");
		shown = AppStart.follow(titled("A Winter Garden Diary"), 20000);
		assertTrue(titled("A Winter Garden Diary").reached(shown));
	}

	private static Intent link(String query)
	{
		return new Intent(Intent.ACTION_VIEW, Uri.parse("dps.library-demo://open?" + query));
	}

	@Test
	public void linkStartsTheAppAtItsArticle() throws Exception
	{
		Activity shown = AppStart.launch(link("entityRef=/publication/library-demo/article/garden-diary"), titled("A Winter Garden Diary"), 60000);
		assertTrue(titled("A Winter Garden Diary").reached(shown));
	}

	@Test
	public void linkToTheRunningAppOpensItsView() throws Exception
	{
		home();
		AppStart.deliver(link("viewRef=/publication/library-demo/view/reading-room"));
		Activity shown = AppStart.follow(titled("The Reading Room"), 20000);
		assertTrue(titled("The Reading Room").reached(shown));
		// another project's link is left alone
		AppStart.deliver(link("entityRef=/publication/other-project/article/garden-diary"));
		shown = AppStart.follow(a -> false, 3000);
		assertTrue(titled("The Reading Room").reached(shown));
	}

	@Test
	public void bannerLinkOpensItsArticle() throws Exception
	{
		AppStart.tap(home(), "Become a member");
		Activity shown = AppStart.follow(titled("The Rare Books Vault"), 20000);
		assertTrue(titled("The Rare Books Vault").reached(shown));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pullToRefreshChecksForAnUpdate() throws Exception
	{
		// the host runs the spinner's animation, whose end starts the refresh
		ShadowView.setUseRealViewAnimations(true);
		ShadowView.setUseRealDrawTraversals(true);
		try {
			Activity shown = home();
			DpsSwipeRefreshView pull = AppStart.shownViews(shown.getWindow().getDecorView(), DpsSwipeRefreshView.class).get(0);
			long down = SystemClock.uptimeMillis();
			shown.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200, 300, 0));
			for (int y = 320; y <= 800; y += 20) {
				AppStart.follow(a -> true, 0);
				shown.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 200, y, 0));
			}
			shown.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 200, 800, 0));
			assertTrue(pull.isRefreshing());
			AppStart.follow(a -> !pull.isRefreshing(), 10000);
			assertFalse(pull.isRefreshing());
		} finally {
			ShadowView.setUseRealViewAnimations(false);
			ShadowView.setUseRealDrawTraversals(false);
		}
	}
}
