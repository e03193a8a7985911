package com.elvifen.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.elvifen.library.browseview.view.CardView;
import com.elvifen.library.collectionview.CollectionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import contentserver.ContentServer;

/**
 * The app opened as the launcher does (AppStart, the start StartApp runs) against the content
 * server at the address res/raw/application_settings.xml names: the launcher activity resolved
 * from the manifest shows the home view's cards with the titles the server's publication gives.
 */
@RunWith(NewProcessRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@LooperMode(LooperMode.Mode.PAUSED)
public class AppStartTest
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
	public void launcherShowsTheHomeCards() throws Exception
	{
		assertEquals(CollectionActivity.class, AppStart.launcherActivity());
		Activity shown = AppStart.launch(new AppStart.Until() {
			@Override
			public boolean reached(Activity activity)
			{
				return AppStart.shownTexts(activity).contains("Harbour Lights");
			}
		}, 60000);

		assertFalse(AppStart.shownViews(shown.getWindow().getDecorView(), CardView.class).isEmpty());
		List<String> texts = AppStart.shownTexts(shown);
		// the first cards of the home view (stubs/contentserver/data/entities/view/home.json)
		assertTrue(texts.toString(), texts.contains("Welcome to the Library"));
		assertTrue(texts.toString(), texts.contains("Harbour Lights"));
		// a tile card's title
		assertTrue(texts.toString(), texts.contains("Become a member"));
		// the drawer, listing the top-level view's sections
		RecyclerView drawerList = (RecyclerView) shown.findViewById(R.id.drawer_list);
		assertTrue(drawerList.getAdapter().getItemCount() > 0);
	}

	@Test
	public void toolbarTitleAndActionsAreLightOnTheBar() throws Exception
	{
		Toolbar toolbar = (Toolbar) AppStart.launchHome().findViewById(R.id.toolbar);
		int bar = ((ColorDrawable) toolbar.getBackground()).getColor();
		Map<String, Integer> colors = new HashMap<>();
		for (TextView view : AppStart.shownViews(toolbar, TextView.class))
			colors.put(String.valueOf(view.getText()), view.getCurrentTextColor());
		// the title, and an action shown by its title (WCAG's contrast for text)
		for (String text : new String[] {"Home", "Refresh"})
			assertTrue(text + " " + colors, colors.containsKey(text) && ColorUtils.calculateContrast(colors.get(text), bar) >= 4.5);
	}
}
