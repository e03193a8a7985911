/*
 * Drives the app from launch with Robolectric, a paused looper and a content server started for
 * each test, and checks where each action lands. The helper titled matches the support action
 * bar's title, and page adds that the shown WebView last loaded a URL with a given ending.
 * pageLink and asked fire a URL through the shown page's WebViewClient, then wait for the next
 * screen or for an intent aimed at another app. The tests cover the toolbar buttons, search, deep
 * links at launch and delivered to the running app, links in pages and overlays, Back, and pull to
 * refresh.
 */
package com.elvifen.library.collectionview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.elvifen.library.AppStart;
import com.elvifen.library.NewProcessRunner;
import com.elvifen.library.R;
import com.elvifen.library.ShadowSearchService;
import com.elvifen.library.collectionview.view.DpsSwipeRefreshView;
import com.elvifen.library.library.settings.SettingsActivity;
import com.elvifen.library.search.DpsSearchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowView;


import contentserver.ContentServer;

/**
 * Getting around the app from its start: the toolbar's drawer and Up button, search, links into the
 * project from outside, links from a banner, an article's page and its overlays, Back, and pull to
 * refresh.
 */
@RunWith(NewProcessRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = ShadowSearchService.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NavigationTest
{
	/**
	 * Started by setUp and stopped by tearDown around each test.
	 */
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

	static AppStart.Until titled(String title)
	{
		// String.valueOf turns a null title into the text "null", so the match fails instead of
		// throwing.
		return a -> title.equals(String.valueOf(((AppCompatActivity) a).getSupportActionBar().getTitle()));
	}

	/** The toolbar's drawer (or Up) button. */
	private static View toolbarButton(Activity shown, String description)
	{
		Toolbar toolbar = (Toolbar) shown.findViewById(R.id.toolbar);
		// The content description tells the toolbar's mode: "Open menu" at Home, "Navigate up"
		// deeper in.
		assertEquals(description, String.valueOf(toolbar.getNavigationContentDescription()));
		// The button view is found among the toolbar's children by that same description.
		for (int i = 0; i < toolbar.getChildCount(); i++)
			if (description.contentEquals(String.valueOf(toolbar.getChildAt(i).getContentDescription())))
				return toolbar.getChildAt(i);
		// Reached only when no child carries the description.
		throw new AssertionError("no " + description + " button");
	}

	@Test
	public void drawerButtonOpensTheDrawerAndUpGoesBackUp() throws Exception
	{
		Activity shown = AppStart.launchHome();
		toolbarButton(shown, "Open menu").performClick();
		// follow takes no activity and returns the one shown once its predicate holds, so shown is
		// reassigned after each step.
		shown = AppStart.follow(a -> AppStart.shownTexts(a).contains("Settings"), 5000);
		AppStart.tap(shown, "Home");
		AppStart.tap(shown, "The Reading Room");
		shown = AppStart.follow(titled("The Reading Room"), 20000);
		// Up from The Reading Room must land on Home, whose list includes Harbour Lights.
		toolbarButton(shown, "Navigate up").performClick();
		shown = AppStart.follow(titled("Home"), 10000);
		assertTrue(AppStart.shownTexts(shown).contains("Harbour Lights"));
	}

	@Test
	public void searchShowsTheMatchingArticlesAndOpensOne() throws Exception
	{
		Activity shown = AppStart.launchHome();
		// The Search action is found by its menu title and clicked; if none matches, nothing is
		// clicked here.
		for (ActionMenuItemView item : AppStart.shownViews(shown.getWindow().getDecorView(), ActionMenuItemView.class))
			if ("Search".contentEquals(item.getItemData().getTitle()))
				item.performClick();
		// The wait is not asserted; get(0) below throws if no DpsSearchView was shown.
		AppStart.follow(a -> !AppStart.shownViews(a.getWindow().getDecorView(), DpsSearchView.class).isEmpty(), 2000);
		DpsSearchView search = AppStart.shownViews(shown.getWindow().getDecorView(), DpsSearchView.class).get(0);
		// The second argument true submits the query rather than only typing it.
		search.setQuery("zebra", true);
		// "zebra" matches nothing, so the empty message must show and Home's Harbour Lights must
		// not.
		shown = AppStart.follow(a -> AppStart.shownTexts(a).contains("No results found."), 20000);
		assertFalse(AppStart.shownTexts(shown).contains("Harbour Lights"));
		// The same search view takes a second query; "garden" must list A Winter Garden Diary
		// without the empty message.
		search.setQuery("garden", true);
		shown = AppStart.follow(a -> AppStart.shownTexts(a).contains("A Winter Garden Diary"), 20000);
		assertFalse(AppStart.shownTexts(shown).contains("No results found."));
		AppStart.tap(shown, "A Winter Garden Diary");
		shown = AppStart.follow(titled("A Winter Garden Diary"), 20000);
		// follow's result is not asserted, so the predicate is checked again on the returned
		// activity.
		assertTrue(titled("A Winter Garden Diary").reached(shown));
	}

	private static Intent link(String query)
	{
		// Deep links use the dps.library-demo scheme with host open, and the query names entityRef
		// for an article or viewRef for a view.
		return new Intent(Intent.ACTION_VIEW, Uri.parse("dps.library-demo://open?" + query));
	}

	@Test
	public void linkStartsTheAppAtItsArticle() throws Exception
	{
		// launch starts the app from this link instead of the launcher and waits for the article's
		// title.
		Activity shown = AppStart.launch(link("entityRef=/publication/library-demo/article/garden-diary"), titled("A Winter Garden Diary"), 60000);
		assertTrue(titled("A Winter Garden Diary").reached(shown));
	}

	@Test
	public void linkToTheRunningAppOpensItsView() throws Exception
	{
		AppStart.launchHome();
		// deliver hands the link to the app already running at Home.
		AppStart.deliver(link("viewRef=/publication/library-demo/view/reading-room"));
		Activity shown = AppStart.follow(titled("The Reading Room"), 20000);
		assertTrue(titled("The Reading Room").reached(shown));
		// another project's link is left alone
		AppStart.deliver(link("entityRef=/publication/other-project/article/garden-diary"));
		// A predicate that never holds makes follow run the app for the whole wait, so any
		// reaction to the other project's link gets its chance before the check.
		shown = AppStart.follow(a -> false, 3000);
		assertTrue(titled("The Reading Room").reached(shown));
	}

	@Test
	public void bannerLinkOpensItsArticleAndALinkFromOutsideLeavesIt() throws Exception
	{
		// The banner's text is tapped directly on Home.
		AppStart.tap(AppStart.launchHome(), "Become a member");
		Activity shown = AppStart.follow(titled("The Rare Books Vault"), 20000);
		assertTrue(titled("The Rare Books Vault").reached(shown));
		// the article was fetched on its own; a link to a view the app knows leaves it for that view
		AppStart.deliver(link("viewRef=/publication/library-demo/view/reading-room"));
		// Waits for an entry of The Reading Room's list, then checks its title.
		shown = AppStart.follow(a -> AppStart.shownTexts(a).contains("A Winter Garden Diary"), 20000);
		assertTrue(titled("The Reading Room").reached(shown));
	}

	/** The shown article, once its page was asked for with the given ending (an anchor). */
	static AppStart.Until page(String title, String ending)
	{
		// Both must hold: the title, and a shown page whose last requested URL ends as given, such
		// as index.html.
		return a -> titled(title).reached(a) && AppStart.shownPage(a) != null
				&& shadowOf(AppStart.shownPage(a)).getLastLoadedUrl().endsWith(ending);
	}

	/** A tap on a link in the shown article's page: the host asks the page's client whether it takes the link's URL. */
	static Activity pageLink(Activity shown, String url, AppStart.Until until) throws Exception
	{
		AppStart.pageFinished(shown);
		WebView page = AppStart.shownPage(shown);
		// true means the app takes the URL itself instead of letting the WebView load it.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
		Activity next = AppStart.follow(until, 30000);
		// On failure, the message lists the title, the shown texts and any page URL of wherever
		// the app ended up.
		assertTrue(url + " showed " + ((AppCompatActivity) next).getSupportActionBar().getTitle() + " " + AppStart.shownTexts(next)
				+ (AppStart.shownPage(next) == null ? "" : " " + shadowOf(AppStart.shownPage(next)).getLastLoadedUrl()), until.reached(next));
		return next;
	}

	/** Fires a link in the shown page and runs the app until it asks Android for an activity of another app; that intent. */
	private static Intent asked(Activity shown, String url) throws Exception
	{
		AppStart.pageFinished(shown);
		WebView page = AppStart.shownPage(shown);
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
		// peekNextStartedActivity looks without removing, so getNextStartedActivity below still
		// returns the same intent.
		AppStart.runUntil(shown, a -> shadowOf(a).peekNextStartedActivity() != null, 10000);
		return shadowOf(shown).getNextStartedActivity();
	}

	@Test
	public void pageLinksOpenTheAppsScreens() throws Exception
	{
		AppStart.card(AppStart.launchHome(), "Welcome to the Library").performClick();
		Activity shown = AppStart.follow(page("Welcome to the Library", "index.html"), 30000);
		shown = pageLink(shown, "navto://collection/reading-room?openTo=browsePage", a -> AppStart.shownTexts(a).contains("A Winter Garden Diary"));
		assertTrue(titled("The Reading Room").reached(shown));
		// Tapping the card named welcome returns to the same article for the next links.
		AppStart.tapCard(shown, "welcome");
		shown = AppStart.follow(page("Welcome to the Library", "index.html"), 30000);

		assertEquals(Intent.ACTION_SEND, asked(shown, "goto://ApplicationViewState/share").getAction());
		// the device's browser
		Uri web = Uri.parse("https://example.org/opening-hours");
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "org.example.browser";
		browser.activityInfo.name = "Browser";
		// The browser activity is registered with the shadow PackageManager for ACTION_VIEW on the
		// web URL, so the app's view intent resolves.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
		// The web URL goes into the url parameter unencoded, and the started intent's data must
		// equal it.
		assertEquals(web, asked(shown, "goto://DeviceBrowser?url=" + web).getData());

		shown = pageLink(shown, "goto://ApplicationViewState/search", a -> !AppStart.shownViews(a.getWindow().getDecorView(), DpsSearchView.class).isEmpty());
		shown = pageLink(shown, "goto://ApplicationViewState/settings", a -> a instanceof SettingsActivity);
		// Closing settings must bring back the article that opened it.
		shown.finish();
		shown = AppStart.follow(page("Welcome to the Library", "index.html"), 30000);

		// the last view: the Reading Room's browse page the article was opened from
		shown = pageLink(shown, "goto://FolioNavigation/lastview", a -> AppStart.shownTexts(a).contains("A Winter Garden Diary"));
		assertTrue(titled("The Reading Room").reached(shown));
	}

	@Test
	public void linksToMissingTargetsLeaveTheReaderWhereTheLinkWas() throws Exception
	{
		// started by a link to no article: Home
		Activity shown = AppStart.launch(link("entityRef=/publication/library-demo/article/no-such-article"), a -> false, 20000);
		// A link to no article still starts the app, at Home, so the card is there to click.
		AppStart.card(shown, "Welcome to the Library").performClick();
		shown = AppStart.follow(page("Welcome to the Library", "index.html"), 30000);
		// Both an unknown article and an unknown collection must be taken by the client, and the
		// same page must stay shown.
		for (String missing : new String[] {"navto://article/no-such-article", "navto://collection/no-such-view"}) {
			AppStart.pageFinished(shown);
			WebView page = AppStart.shownPage(shown);
			assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, missing));
			shown = AppStart.follow(a -> false, 5000);
			assertTrue(missing, page("Welcome to the Library", "index.html").reached(shown));
		}
		// a good link still opens its target, and Back goes back through the article to Home
		shown = pageLink(shown, "navto://collection/reading-room?openTo=browsePage", a -> AppStart.shownTexts(a).contains("A Winter Garden Diary"));
		// The first Back leaves The Reading Room for the article, and the second leaves the
		// article for Home.
		back(shown);
		back(AppStart.follow(page("Welcome to the Library", "index.html"), 20000));
		shown = AppStart.follow(titled("Home"), 20000);
		assertTrue(titled("Home").reached(shown));
	}

	@Test
	public void aGotoLinkWithoutAnAuthorityLeavesTheReaderWhereTheLinkWas() throws Exception
	{
		AppStart.card(AppStart.launchHome(), "Welcome to the Library").performClick();
		Activity shown = AppStart.follow(page("Welcome to the Library", "index.html"), 30000);
		AppStart.pageFinished(shown);
		WebView page = AppStart.shownPage(shown);
		// goto:library has a scheme but no authority; the client still takes it, and the reader
		// stays on the page.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "goto:library"));
		shown = AppStart.follow(a -> false, 5000);
		assertTrue(page("Welcome to the Library", "index.html").reached(shown));
	}

	/** The Back key, pressed and let go. */
	static void back(Activity shown)
	{
		// Activity runs its Back handling on a key up that follows a tracked key down, so both
		// events are sent.
		shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void overlayLinksOpenTheirArticleAndBackReturns() throws Exception
	{
		AppStart.card(AppStart.launchHome(), "Harbour Lights").performClick();
		// Each poll finishes any pending page loads, then holds once the Tide table overlay view
		// exists and is shown.
		AppStart.Until harbour = a -> {
			AppStart.finishPageLoads(a.getWindow().getDecorView());
			View tides = AppStart.described(a.getWindow().getDecorView(), "Tide table");
			return tides != null && tides.isShown();
		};
		Activity shown = AppStart.follow(harbour, 60000);
		// a finger on the hyperlink overlay
		AppStart.touch(shown, AppStart.described(shown.getWindow().getDecorView(), "Read Notes from the Old Town"), 0);
		shown = AppStart.follow(titled("Notes from the Old Town"), 20000);
		assertTrue(titled("Notes from the Old Town").reached(shown));
		back(shown);
		// Back must return to Harbour Lights with its Tide table overlay shown again.
		shown = AppStart.follow(a -> titled("Harbour Lights").reached(a) && harbour.reached(a), 20000);
		// the web overlay's link
		WebView tides = (WebView) AppStart.described(shown.getWindow().getDecorView(), "Tide table");
		assertTrue(shadowOf(tides).getWebViewClient().shouldOverrideUrlLoading(tides, "navto://article/city-notes"));
		shown = AppStart.follow(titled("Notes from the Old Town"), 20000);
		assertTrue(titled("Notes from the Old Town").reached(shown));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pullToRefreshChecksForAnUpdate() throws Exception
	{
		// the host runs the spinner's animation, whose end starts the refresh
		ShadowView.setUseRealViewAnimations(true);
		// Both are static switches, and the finally block turns them off again even when an
		// assertion fails.
		ShadowView.setUseRealDrawTraversals(true);
		try {
			Activity shown = AppStart.launchHome();
			DpsSwipeRefreshView pull = AppStart.shownViews(shown.getWindow().getDecorView(), DpsSwipeRefreshView.class).get(0);
			// Every event shares this down time, so together they form one gesture.
			long down = SystemClock.uptimeMillis();
			shown.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200, 300, 0));
			// Moves from y 320 to 800 in steps of 20, which makes 25 moves, and runs the app once
			// before each one through a follow whose predicate holds at once.
			for (int y = 320; y <= 800; y += 20) {
				AppStart.follow(a -> true, 0);
				shown.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 200, y, 0));
			}
			// Lifted at y 800, 500 pixels below the touch at 300, so the pull must have started a
			// refresh.
			shown.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 200, 800, 0));
			assertTrue(pull.isRefreshing());
			// The refresh must finish, which turns off isRefreshing.
			AppStart.follow(a -> !pull.isRefreshing(), 10000);
			assertFalse(pull.isRefreshing());
		} finally {
			ShadowView.setUseRealViewAnimations(false);
			ShadowView.setUseRealDrawTraversals(false);
		}
	}
}
