package com.elvifen.library.preflightview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.configuration.SettingsService;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import contentserver.ContentServer;

/**
 * The project list of PreflightDrawerActivity for a signed-in account, loaded through PreflightModel
 * from the content server's AMAS /permissions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PreflightTestApplication.class)
public class PreflightProjectsTest
{
	private ContentServer _server;

	@Before
	public void setUp() throws Exception
	{
		_server = ContentServer.start("127.0.0.1", 0, new File("stubs/contentserver/data"));
		// The app's configuration service (package-private, held by SettingsService) takes its
		// endpoints, AMAS among them, from this server rather than from the app's settings.
		Field field = SettingsService.class.getDeclaredField("_configurationService");
		field.setAccessible(true);
		Object configuration = field.get(MainApplication.getApplication().getApplicationGraph().get(SettingsService.class));
		Method refresh = configuration.getClass().getMethod("refreshEndpoints", String.class);
		refresh.setAccessible(true);
		refresh.invoke(configuration, _server.getConfigurationUrl());
	}

	@After
	public void tearDown()
	{
		// The stored accounts would otherwise show in the next test's list.
		MainApplication.getApplication().getApplicationGraph().get(PreflightModel.class).clearAccounts();
		AdobeAuthManager.sharedAuthManager().logout();
		_server.stop();
	}

	/** The sign-in a sign-in service would do: the token the server issues for these credentials. */
	private void signIn(String email, String password) throws Exception
	{
		String body = new OkHttpClient().newCall(new Request.Builder()
				.url("http://127.0.0.1:" + _server.getPort() + "/entitlement/SignInWithCredentials?appId=test&appVersion=1&uuid=test")
				.post(RequestBody.create(MediaType.parse("application/xml"),
						"<credentials><emailAddress>" + email + "</emailAddress><password>" + password + "</password></credentials>"))
				.build()).execute().body().string();
		Matcher token = Pattern.compile("<authToken>(.*)</authToken>").matcher(body);
		setSession(email, token.find() ? token.group(1) : null);
	}

	private static void setSession(String email, String token)
	{
		AdobeAuthManager.sharedAuthManager().setSession(new AdobeAuthUserProfile(email, "Reader", email), token);
	}

	/** Opens the drawer activity, waits for its refresh and gives the text of each row. */
	private static List<String> openProjects() throws Exception
	{
		PreflightDrawerActivity activity = Robolectric.buildActivity(PreflightDrawerActivity.class).setup().get();
		SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.getSupportFragmentManager()
				.findFragmentByTag("projects_fragment_tag").getView();
		for (int i = 0; i < 500 && refresh.isRefreshing(); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse("the refresh never ended", refresh.isRefreshing());

		RecyclerView list = null;
		for (int i = 0; list == null; i++)
		{
			list = refresh.getChildAt(i) instanceof RecyclerView ? (RecyclerView) refresh.getChildAt(i) : null;
		}
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1000, 2000);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			for (int id : new int[] { R.id.account_name, R.id.project_name, R.id.error_description })
			{
				TextView text = (TextView) list.getChildAt(i).findViewById(id);
				if (text != null)
				{
					rows.add(text.getText().toString());
				}
			}
		}
		return rows;
	}

	@Test
	public void listsTheAccountsPreviewableProjects() throws Exception
	{
		signIn("reader@library.test", "open-sesame");

		// library-archive grants no content or preview permission, and the account is no master
		// admin: it is left out.
		assertEquals(Arrays.asList("Demo Library Group", "Library Demo"), openProjects());
	}

	@Test
	public void showsNoAccountsWhenThePermissionsAreRefused() throws Exception
	{
		setSession("reader@library.test", "expired-token");

		assertEquals(Arrays.asList(MainApplication.getResourceString(R.string.preflight_error_no_accounts)), openProjects());
	}
}
