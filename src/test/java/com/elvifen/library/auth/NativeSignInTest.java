/*
 * Drives the home screen's drawer in Robolectric against a content server that is started before
 * and stopped after each test. It opens the drawer, taps Sign in and fills the credentials dialog
 * that appears. A wrong password must leave the dialog showing with the app's not-temporary
 * failure string. The right one must close the dialog and turn the drawer's item into Sign out.
 */
package com.elvifen.library.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.EditText;

import com.elvifen.library.AppStart;
import com.elvifen.library.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import contentserver.ContentServer;

/** The drawer's Sign in, with the server's native sign-in: the app's credentials dialog, its error, then signed in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@LooperMode(LooperMode.Mode.PAUSED)
public class NativeSignInTest
{
	/**
	 * Set by setUp and stopped by tearDown around each test.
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

	@Test
	public void signInDialogShowsTheErrorThenSignsIn() throws Exception
	{
		Activity shown = AppStart.launchHome();
		((DrawerLayout) shown.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
		// The looper is paused, so queued UI work runs only inside AppStart calls such as
		// runUntil. This waits until the drawer's Sign in text is shown before tapping it.
		AppStart.runUntil(shown, a -> AppStart.shownTexts(a).contains("Sign in"), 5000);
		AppStart.tap(shown, "Sign in");
		// ShadowDialog.getLatestDialog returns the most recently shown dialog, so non-null here
		// means the tap opened one.
		assertTrue(AppStart.runUntil(shown, a -> ShadowDialog.getLatestDialog() != null, 10000));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog has its own window, so its decor view is searched rather than the activity's.
		assertTrue(AppStart.shownTexts(dialog.getWindow().getDecorView()).contains("Sign in"));

		// Read from resources so the check follows the app's string instead of a copied literal.
		String error = shown.getString(R.string.authenticationFailedNotTemporary);
		signIn(dialog, "wrong");
		assertTrue(AppStart.runUntil(shown, a -> AppStart.shownTexts(dialog.getWindow().getDecorView()).contains(error), 15000));
		// The failed attempt must keep the dialog open so the same dialog can be used again below.
		assertTrue(dialog.isShowing());

		signIn(dialog, "open-sesame");
		assertTrue(AppStart.runUntil(shown, a -> !dialog.isShowing(), 15000));
		// the drawer's item now signs out
		assertTrue(AppStart.runUntil(shown, a -> AppStart.shownTexts(a).contains("Sign out"), 15000));
		// Sign in must be gone, not merely joined by Sign out.
		assertFalse(AppStart.shownTexts(shown).contains("Sign in"));
	}

	/** Types the stand-in's account with this password and presses the dialog's Sign in. */
	private static void signIn(AlertDialog dialog, String password)
	{
		// The first EditText, in the order shownViews returns them, takes the account and the
		// second takes the password.
		List<EditText> fields = AppStart.shownViews(dialog.getWindow().getDecorView(), EditText.class);
		fields.get(0).setText("reader@library.test");
		fields.get(1).setText(password);
		// BUTTON_POSITIVE is the dialog's Sign in button; its outcome only shows once the looper
		// runs in the caller's waits.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
