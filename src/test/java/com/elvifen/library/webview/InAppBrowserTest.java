package com.elvifen.library.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.elvifen.library.InAppBrowserActivity;
import com.elvifen.library.MainApplication;
import com.elvifen.library.preflightview.PreflightTestApplication;
import com.elvifen.library.utils.UriUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A link opened in-app (UriUtils.handleUri) starts InAppBrowserActivity, whose fragment loads it
 * in a web view run by InAppBrowserClient.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PreflightTestApplication.class)
public class InAppBrowserTest
{
	@Test
	public void opensAnInAppLinkInTheBrowser()
	{
		Activity current = Robolectric.setupActivity(Activity.class);
		MainApplication.setCurrentActivity(current);
		UriUtils.handleUri(null, null, Uri.parse("https://www.example.com/help/index.html"), true);

		Intent intent = shadowOf(current).getNextStartedActivity();
		assertEquals(InAppBrowserActivity.class.getName(), intent.getComponent().getClassName());
		InAppBrowserActivity browser = Robolectric.buildActivity(InAppBrowserActivity.class, intent).setup().get();

		WebView webView = (WebView) browser.getSupportFragmentManager().findFragmentByTag("browser_fragment").getView();
		assertEquals("https://www.example.com/help/index.html", shadowOf(webView).getLastLoadedUrl());
		assertTrue(shadowOf(webView).getWebViewClient() instanceof InAppBrowserClient);
	}
}
