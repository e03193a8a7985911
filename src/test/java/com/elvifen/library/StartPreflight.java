package com.elvifen.library;

import android.app.Activity;

import com.elvifen.library.preflightview.PreflightLoginActivity;
import com.elvifen.library.preflightview.PreflightProjectsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;

/**
 * The preflight flavour's start (tools/start-app.sh preflight): its launcher, the project drawer,
 * sends a signed-out user on to the sign-in screen. Waits up to 30 s for it, prints the texts it
 * shows and writes target/start-preflight.png; then signs in as the content server's account and
 * does the same for the project list (target/start-preflight-projects.png). Run with -Dtest=StartPreflight.
 */
@RunWith(PreflightRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartPreflight
{
	@Test
	public void start() throws Exception
	{
		System.out.println("Launcher: " + AppStart.launcherActivity().getName());
		Activity shown = AppStart.launch(new AppStart.Until() {
			@Override
			public boolean reached(Activity activity)
			{
				return activity instanceof PreflightLoginActivity;
			}
		}, 30000);
		System.out.println("Shown: " + shown.getClass().getName());
		for (String text : AppStart.shownTexts(shown))
			System.out.println("  " + text);
		System.out.println("Screen: " + AppStart.screenshot(shown, new File("target/start-preflight.png")).getAbsolutePath());
		// Sign in with the content server's account (stubs/contentserver/data/accounts.json)
		shown = PreflightProjectsTest.signIn(shown);
		System.out.println("Signed in as reader@library.test: " + shown.getClass().getName());
		for (String text : AppStart.shownTexts(shown))
			System.out.println("  " + text);
		System.out.println("Screen: " + AppStart.screenshot(shown, new File("target/start-preflight-projects.png")).getAbsolutePath());
	}
}
