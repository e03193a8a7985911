package com.elvifen.library;

import android.app.Activity;

import com.elvifen.library.browseview.view.CardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;

/**
 * The app's start under Robolectric (tools/start-app.sh runs it with the content server started):
 * waits up to 60 s for the home collection's cards, prints the texts the screen shows and writes
 * target/start-app.png. Not a test surefire picks by itself: run with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Activity shown = AppStart.launch(new AppStart.Until() {
			@Override
			public boolean reached(Activity activity)
			{
				return !AppStart.shownViews(activity.getWindow().getDecorView(), CardView.class).isEmpty();
			}
		}, 60000);
		System.out.println("Launcher: " + AppStart.launcherActivity().getName());
		System.out.println("Shown: " + shown.getClass().getName());
		for (String text : AppStart.shownTexts(shown))
			System.out.println("  " + text);
		System.out.println("Screen: " + AppStart.screenshot(shown, new File("target/start-app.png")).getAbsolutePath());
	}
}
