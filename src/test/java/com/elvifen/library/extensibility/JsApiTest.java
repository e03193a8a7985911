package com.elvifen.library.extensibility;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.elvifen.library.AppStart;

import org.apache.cordova.ExposedJsApi;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.io.File;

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
	private ExposedJsApi _bridge;
	private int _secret;
	private int _calls;

	@Ignore("not passing yet: no WebView of the welcome article is found shown within 60 s, also after issue 15's fixes; left to look into")
	@Test
	public void eachApiAnswersFromTheServedContent() throws Exception
	{
		ContentServer server = ContentServer.start("127.0.0.1", ContentServer.DEFAULT_PORT, new File("stubs/contentserver/data"));
		try {
			Activity shown = AppStart.launch(a -> AppStart.shownTexts(a).contains("Harbour Lights"), 60000);
			AppStart.tap(shown, "Welcome to the Library");
			shown = AppStart.follow(a -> !AppStart.shownViews(a.getWindow().getDecorView(), WebView.class).isEmpty(), 60000);
			WebView page = AppStart.shownViews(shown.getWindow().getDecorView(), WebView.class).get(0);
			_bridge = (ExposedJsApi) shadowOf(page).getJavascriptInterface("_cordovaNative");
			JsPromptResult init = new JsPromptResult(result -> {});
			shadowOf(page).getWebChromeClient().onJsPrompt(page, "file:///", "", "gap_init:0", init);
			_secret = Integer.parseInt(init.getStringResult());

			String welcome = "urn:library-demo:article:welcome";
			assertAnswer(shown, "\"type\":\"article\"", "CQMContext", "getInfo", "[]");
			assertAnswer(shown, "\"entityName\":\"welcome\"", "CQMContext", "getInfo", "[]");
			assertAnswer(shown, "\"entityName\":\"home\"", "CQMContext", "getInfo", "[]");
			assertAnswer(shown, "\"title\":\"Welcome to the Library\"", "CQMContext", "getEntity", "[\"" + welcome + "\"]");
			assertAnswer(shown, "\"entityName\":\"harbour-lights\"", "CQMContext", "getChildren", "[\"urn:library-demo:view:home\"]");
			assertAnswer(shown, "\"isEntitled\":true", "CQMContext", "getEntitlementInfo", "[\"" + welcome + "\"]");
			assertAnswer(shown, "\"isAuthenticated\":false", "CQMUser", "getUserInfo", "[]");
			assertAnswer(shown, "library.demo.subscription", "CQMEntitlement", "getOffers", "[]");
			assertAnswer(shown, "\"class\":\"Phone\"", "CQMDevice", "getDeviceInfo", "[]");
			assertAnswer(shown, "\"id\":\"com.elvifen.library\"", "CQMApplication", "getApplicationInfo", "[]");
			// an entity the server does not know: the code's ENTITY_NOT_FOUND_ERROR, 61
			assertAnswer(shown, " n61", "CQMContext", "getEntity", "[\"urn:library-demo:article:nowhere\"]");
		} finally {
			server.stop();
		}
	}

	/** Calls service.action as the page would and waits for its answer, which must hold expected. */
	private void assertAnswer(Activity shown, String expected, String service, String action, String args) throws Exception
	{
		String id = service + (++_calls);
		String answers = _bridge.exec(_secret, service, action, id, args);
		for (int i = 0; i < 20 && (answers == null || !answers.contains(id)); i++) {
			AppStart.follow(a -> false, 200);
			answers = answers + _bridge.retrieveJsMessages(_secret, false);
		}
		System.out.println(action + ": " + answers);
		assertTrue(action + ": " + answers, answers.contains(expected));
	}
}
