package com.elvifen.library.extensibility;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.EditText;

import com.elvifen.library.AppStart;

import org.apache.cordova.ExposedJsApi;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import contentserver.ContentServer;

/**
 * The JS APIs (res/xml/config.xml's CQM features) called from the HTML article the start opens
 * (welcome, trusted content): this host's WebView runs no script, so the test does what the page's
 * cordova.js does through the WebView's bridge: gap_init, then exec and the answers' messages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@LooperMode(LooperMode.Mode.PAUSED)
public class JsApiTest
{
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	private ExposedJsApi _bridge;
	private int _secret;
	private int _calls;

	@Test
	public void eachApiAnswersFromTheServedContent() throws Exception
	{
		// the Reading Room leaves out garden-diary, so the app has not stored it when the page asks for it
		ContentServer server = AppStart.startServer(AppStart.dataWith(_folder.getRoot(), "entities/view/reading-room.json",
				"{ \"entity\": \"article:garden-diary\", \"cardTemplate\": \"tile\" },", ""));
		try {
			Activity shown = AppStart.launchHome();
			AppStart.tap(shown, "Welcome to the Library");
			shown = AppStart.follow(a -> AppStart.shownPage(a) != null, 60000);
			WebView page = AppStart.shownPage(shown);
			_bridge = (ExposedJsApi) shadowOf(page).getJavascriptInterface("_cordovaNative");
			JsPromptResult init = new JsPromptResult(result -> {});
			shadowOf(page).getWebChromeClient().onJsPrompt(page, shadowOf(page).getLastLoadedUrl(), "", "gap_init:0", init);
			_secret = Integer.parseInt(init.getStringResult());

			assertAnswer("CQMContext", "getInfo", "[]", "{\"type\":\"article\"", "\"entityName\":\"welcome\"", "\"entityName\":\"home\"");
			assertAnswer("CQMContext", "getEntity", "[\"welcome\",\"article\",false]", "\"title\":\"Welcome to the Library\"");
			// an article no view holds: the app fetches it by name
			assertAnswer("CQMContext", "getEntity", "[\"garden-diary\",\"article\",false]", "\"title\":\"A Winter Garden Diary\"", "\"version\":\"3\"");
			assertAnswer("CQMContext", "getChildren", "[\"urn:library-demo:view:home\",\"3\",null]", "\"entityName\":\"harbour-lights\"");
			// the Reading Room's product is free: the entitlement service entitles it
			assertAnswer("CQMContext", "getEntitlementInfo", "[[[\"collection\",\"reading-room\"]]]", "{\"entityName\":\"reading-room\",\"isEntitled\":true}");
			// a collection the app has not stored: an answer all the same, ENTITY_NOT_FOUND_ERROR
			assertAnswer("CQMContext", "getEntitlementInfo", "[[[\"collection\",\"nowhere\"]]]", " n61");
			// the page saves the Reading Room to read offline: it hears the pin's progress as it goes, then the end
			String id = "CQMContext" + (++_calls);
			String saved = String.valueOf(_bridge.exec(_secret, "CQMContext", "saveEntity", id, "[\"reading-room\",\"collection\",false]"));
			for (int i = 0; i < 50 && !saved.contains("S01 " + id); i++) {
				AppStart.follow(a -> false, 200);
				saved += _bridge.retrieveJsMessages(_secret, false);
			}
			assertTrue(saved, saved.contains("S01 " + id) && saved.split("S11 " + id + " ").length > 2);
			assertAnswer("CQMUser", "getUserInfo", "[]", "\"isAuthenticated\":false");
			// home names no product to sell: no offers
			assertAnswer("CQMEntitlement", "getOffers", "[\"home\"]", "S01 CQMEntitlement" + (_calls + 1) + " []");
			assertAnswer("CQMDevice", "getDeviceInfo", "[]", "\"class\":\"Phone\"");
			assertAnswer("CQMApplication", "getApplicationInfo", "[]", "\"id\":\"com.elvifen.library\"", "\"version\":\"1.0.0\"");
			// an entity the server does not know: the code's ENTITY_NOT_FOUND_ERROR, 61
			assertAnswer("CQMContext", "getEntity", "[\"nowhere\",\"article\",false]", " n61");
			// the page asks the user to sign in, who does so in the dialog shown
			assertAnswer("CQMUser", "launchSignInUX", "[]", "S01");
			AppStart.follow(a -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			List<EditText> fields = AppStart.shownViews(dialog.getWindow().getDecorView(), EditText.class);
			fields.get(0).setText("reader@library.test");
			fields.get(1).setText("open-sesame");
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppStart.follow(a -> !dialog.isShowing(), 10000);
			assertAnswer("CQMUser", "getUserInfo", "[]", "\"isAuthenticated\":true");
		} finally {
			server.stop();
		}
	}

	/** Calls service.action as the page would and waits for its answer, which must hold each of expected. */
	private void assertAnswer(String service, String action, String args, String... expected) throws Exception
	{
		String id = service + (++_calls);
		String answers = String.valueOf(_bridge.exec(_secret, service, action, id, args));
		for (int i = 0; i < 20 && !answers.contains(id); i++) {
			AppStart.follow(a -> false, 200);
			answers += _bridge.retrieveJsMessages(_secret, false);
		}
		for (String part : expected)
			assertTrue(action + ": " + answers, answers.contains(part));
	}
}
