/*
 * Runs sign-in through the web page path. The server is started on a copy of its data with
 * publication.json's usesWebView turned from false to true. signIn taps the drawer's Sign in and
 * reads the URL that the authentication fragment's WebView was told to load. It then posts the
 * form itself over HTTP without following redirects, and hands the redirect's Location to the
 * WebView's client as if the page had navigated there. A wrong password must bring errorCode=error
 * and the app's web error dialog. The right one must bring no errorCode and a Sign out item.
 */
package com.elvifen.library.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.TextView;

import com.elvifen.library.AppStart;
import com.elvifen.library.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import contentserver.ContentServer;

/** The drawer's Sign in, with the server's data choosing web sign-in: the page, then the redirect. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@LooperMode(LooperMode.Mode.PAUSED)
public class WebSignInTest
{
	/**
	 * JUnit's TemporaryFolder gives each test a fresh directory, deleted afterwards, to hold the
	 * altered data copy.
	 */
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();
	private ContentServer _server;

	@After
	public void tearDown()
	{
		_server.stop();
	}

	@Test
	public void webSignInPageSignsInOrShowsTheError() throws Exception
	{
		_server = AppStart.startServer(AppStart.dataWith(_folder.getRoot(), "publication.json", "\"usesWebView\": false", "\"usesWebView\": true"));
		Activity shown = AppStart.launchHome();

		// The redirect's errorCode parameter carries the outcome; a wrong password must give
		// error.
		assertEquals("error", signIn(shown, "wrong").getQueryParameter("errorCode"));
		assertEquals(shown.getString(R.string.authenticationWebError),
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		// Dismissed so the error dialog is out of the way before the second sign-in.
		ShadowDialog.getLatestDialog().dismiss();

		// getQueryParameter returns null when the key is absent, so success means the redirect has
		// no errorCode at all.
		assertEquals(null, signIn(shown, "open-sesame").getQueryParameter("errorCode"));
		// the drawer's item now signs out
		assertTrue(AppStart.runUntil(shown, a -> AppStart.hasText(a.getWindow().getDecorView(), "Sign out"), 15000));
	}

	/** Taps the drawer's Sign in, submits the page the fragment loads, and follows its redirect. */
	private Uri signIn(Activity shown, String password) throws Exception
	{
		((DrawerLayout) shown.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
		// Runs the paused looper so the opened drawer is laid out before the tap.
		AppStart.run(500);
		AppStart.tap(shown, "Sign in");
		// The fragment is looked up by its tag, and the lookup is retried until it is attached.
		AppStart.runUntil(shown, a -> a.getFragmentManager().findFragmentByTag("WebViewAuthenticationFragment") != null, 10000);
		DialogFragment fragment = (DialogFragment) shown.getFragmentManager().findFragmentByTag("WebViewAuthenticationFragment");
		WebView page = (WebView) fragment.getDialog().findViewById(R.id.authentication_view);
		// Robolectric's WebView fetches nothing; getLastLoadedUrl only records what the app asked
		// for, and the query parameters are read from it.
		Uri loaded = Uri.parse(shadowOf(page).getLastLoadedUrl());
		// The loaded URL is also the assertion message, so a mismatch shows it.
		assertTrue(loaded.toString(), loaded.toString().startsWith("http://127.0.0.1:8765/entitlement/web-sign-in?"));
		// the manifest's versionName, as DeviceUtils.getMarketingVersion reads it
		assertEquals("1.0.0", loaded.getQueryParameter("bundleVersion"));
		// The shadow WebView runs no page, so the test submits the sign-in form itself.
		HttpURLConnection post = (HttpURLConnection) new URL(loaded.toString()).openConnection();
		// Redirects are not followed, so the 302 and its Location header can be read directly.
		post.setInstanceFollowRedirects(false);
		post.setDoOutput(true);
		// uuid and redirectUrl are echoed back encoded with Uri.encode, and the at sign is already
		// written as %40. The password goes in raw, which holds for "wrong" and "open-sesame"
		// because neither has a reserved character.
		post.getOutputStream().write(("uuid=" + Uri.encode(loaded.getQueryParameter("uuid")) + "&redirectUrl=" + Uri.encode(loaded.getQueryParameter("redirectUrl"))
				+ "&emailAddress=reader%40library.test&password=" + password).getBytes(StandardCharsets.UTF_8));
		assertEquals(302, post.getResponseCode());
		String location = post.getHeaderField("Location");
		// Passing Location to the page's client is how the app sees the end of the web flow.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, location);
		// Runs the looper so the app acts on the redirect before the caller checks the result.
		AppStart.run(3000);
		return Uri.parse(location);
	}
}
