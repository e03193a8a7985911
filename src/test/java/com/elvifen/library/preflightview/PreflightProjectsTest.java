package com.elvifen.library.preflightview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthSignInActivity;
import com.elvifen.library.AppStart;
import com.elvifen.library.PreflightRunner;
import com.elvifen.library.R;
import com.elvifen.library.collectionview.CollectionActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import contentserver.ContentServer;

/**
 * The preflight flavour from its launcher (tools/start-app.sh preflight), against the content
 * server: Sign in through the sign-in SDK's screen lists the account's previewable projects from
 * AMAS, a project opens its preview, and the profile signs out.
 */
@RunWith(PreflightRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@LooperMode(LooperMode.Mode.PAUSED)
public class PreflightProjectsTest
{
	static final String DATA = "stubs/contentserver/data";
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

	/** From the launcher: Sign in, the SDK's screen with the server's account, on to the project list. */
	static Activity signIn() throws Exception
	{
		return signIn(AppStart.launch(a -> a instanceof PreflightLoginActivity, 30000));
	}

	/** From the sign-in screen shown. */
	public static Activity signIn(Activity login) throws Exception
	{
		AppStart.tap(login, "Sign in");
		Activity sdk = AppStart.follow(a -> a instanceof AdobeAuthSignInActivity, 10000);
		List<EditText> fields = AppStart.shownViews(sdk.getWindow().getDecorView(), EditText.class);
		fields.get(0).setText("reader@library.test");
		fields.get(1).setText("open-sesame");
		AppStart.tap(sdk, "Sign in");
		return AppStart.follow(a -> AppStart.shownTexts(a).contains("Library Demo"), 30000);
	}

	@Test
	public void signInListsOpensAProjectAndSignsOut() throws Exception
	{
		Activity list = signIn();
		// library-archive grants no content or preview permission, and the account is no master admin
		assertEquals("[My projects, Demo Library Group, Library Demo]", AppStart.shownTexts(list).toString());
		ImageView logo = (ImageView) list.findViewById(R.id.project_logo);
		// the server's 256×64 logo (fitted to the row), not the square placeholder
		assertEquals(4 * logo.getDrawable().getIntrinsicHeight(), logo.getDrawable().getIntrinsicWidth());

		AppStart.tap(list, "Library Demo");
		Activity preview = AppStart.follow(a -> AppStart.shownTexts(a).contains("Harbour Lights"), 60000);
		assertTrue(preview instanceof CollectionActivity);
		AppStart.tap(preview, "My projects");
		list = AppStart.follow(a -> AppStart.shownTexts(a).contains("Library Demo"), 30000);

		((DrawerLayout) list.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
		AppStart.tap(AppStart.follow(a -> AppStart.shownTexts(a).contains("reader@library.test"), 5000), "reader@library.test");
		Activity profile = AppStart.follow(a -> a instanceof PreflightProfileActivity, 5000);
		AppStart.tap(profile, "Sign out");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppStart.follow(a -> a instanceof PreflightLoginActivity, 10000) instanceof PreflightLoginActivity);
	}
}
