package com.elvifen.library.entitlement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.elvifen.library.MainApplication;
import com.elvifen.library.ViewerExceptionCode;
import com.elvifen.library.auth.AuthenticationProvider;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.vo.CollectionDescriptor;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.Signal;
import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Sign-in, entitlements and offers through EntitlementService, against a 127.0.0.1 entitlement
 * server (and sign-in service) that the test runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = EntitlementTestApplication.class)
public class EntitlementServiceTest
{
	private static final String TOKEN = "token-of-reader";

	private HttpServer _server;
	private String _base;
	private EntitlementService _service;
	private ConnectionSource _database;

	@Before
	public void setUp() throws Exception
	{
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_base = "http://127.0.0.1:" + _server.getAddress().getPort();
		_server.createContext("/", new Server());
		_server.start();

		// The configuration service of the app's settings is not running: the endpoints it gave
		// before, kept by ConfigurationService, point at this server.
		RuntimeEnvironment.getApplication().getSharedPreferences("ConfigurationPrefs", Context.MODE_PRIVATE).edit()
				.putString("entitlement", _base + "/entitlement").commit();

		_database = new AndroidConnectionSource(SQLiteDatabase.create(null));
		TableUtils.createTable(_database, Entitlement.class);
		Entitlement._dao = DaoManager.createDao(_database, Entitlement.class);

		_service = MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class);
		_service.setProjectId("demo");
		_service.refreshProjectInfo();
	}

	@After
	public void tearDown()
	{
		Entitlement._dao = null;
		_server.stop(0);
	}

	@Test
	public void signsInWithGoodCredentialsOnly() throws Exception
	{
		final List<String> changes = new ArrayList<String>();
		_service.getChangedSignal().add(new Signal.Handler<PropertyChange<AuthenticationProvider>>()
		{
			@Override
			public void onDispatch(PropertyChange<AuthenticationProvider> change)
			{
				changes.add(change.getPropertyName() + "=" + change.getNewValue());
			}
		});
		assertTrue(_service.isAuthenticationEnabled());

		try
		{
			_service.authenticate("reader@example.com", "wrong", null);
			fail("wrong password accepted");
		}
		catch (EntitlementException e)
		{
			assertEquals(ViewerExceptionCode.INVALID_CREDENTIALS, e.getErrorCode());
			assertFalse(e.temporary);
		}
		assertFalse(_service.isAuthenticated());
		assertNull(_service.getAssociatedToken());

		assertTrue(_service.authenticate("reader@example.com", "secret", null));
		assertTrue(_service.isAuthenticated());
		assertEquals(TOKEN, _service.getAssociatedToken());

		_service.logout();
		assertFalse(_service.isAuthenticated());
		assertEquals(Arrays.asList("isAuthenticated=true", "isAuthenticated=false"), changes);
	}

	@Test
	public void readsEntitlementsAndOffersFromTheServer() throws Exception
	{
		List<String> productIds = Arrays.asList("issue-1");
		final List<List<String>> changed = new ArrayList<List<String>>();
		_service.getEntitlementsChangedSignal().add(new Signal.Handler<List<String>>()
		{
			@Override
			public void onDispatch(List<String> ids)
			{
				changed.add(ids);
			}
		});

		assertNull("nothing known before the server is asked", _service.getExistingEntitlement(productIds));
		_service.refreshEntitlements(productIds);
		Entitlement none = _service.getExistingEntitlement(productIds);
		assertNotNull(none);
		assertFalse("not entitled while signed out", none.isEntitlement());

		_service.authenticate("reader@example.com", "secret", null);
		assertNull("a sign-in forgets what was not entitled", _service.getExistingEntitlement(productIds));
		_service.refreshEntitlements(productIds);
		Entitlement entitlement = _service.getExistingEntitlement(productIds);
		assertTrue(entitlement.isEntitlement());
		assertEquals("ticket-issue-1", entitlement.getAccessTicket());
		assertEquals(Collections.singletonList(productIds), changed);
		assertEquals(1, Entitlement.getDao().queryForAll().size());

		CollectionDescriptor descriptor = new CollectionDescriptor();
		descriptor.selfHref = "/publication/demo/view/issue-1;version=1";
		descriptor.name = "issue-1";
		descriptor.productIds = productIds;
		Collection collection = new Collection(descriptor);
		assertNull(_service.getExistingOffers(collection));
		_service.refreshOffers(collection);
		List<Offer> offers = _service.getExistingOffers(collection);
		assertEquals(1, offers.size());
		assertEquals("issue-1", offers.get(0).id);
		assertEquals("$1.99", offers.get(0).price);
	}

	/** The entitlement server and the sign-in service, as EntitlementService's comment lists them. */
	private class Server implements HttpHandler
	{
		@Override
		public void handle(HttpExchange exchange) throws IOException
		{
			String path = exchange.getRequestURI().getPath();
			String query = String.valueOf(exchange.getRequestURI().getQuery());
			boolean signedIn = TOKEN.equals(exchange.getRequestHeaders().getFirst(EntitlementService.AUTH_TOKEN_HEADER));
			String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
			String project = "/entitlement/projects/demo";

			if (path.equals("/auth/SignInWithCredentials"))
			{
				boolean good = body.contains("<emailAddress>reader@example.com</emailAddress><password>secret</password>");
				send(exchange, 200, good ? "<result httpResponseCode=\"200\"><authToken>" + TOKEN + "</authToken></result>"
						: "<result httpResponseCode=\"401\" errorCode=\"InvalidCredentials\"/>");
			}
			else if (path.equals(project))
			{
				send(exchange, 200, "{\"accessTicket\":{\"ticket\":\"project-ticket\",\"signature\":\"s\",\"signingKeyId\":\"k\"},"
						+ "\"authentication\":{\"enabled\":true,\"required\":false,\"usesWebView\":false,\"signInUrl\":\"" + _base + "/auth\"}}");
			}
			else if (path.equals(project + "/previews"))
			{
				send(exchange, 200, "{\"enabled\":false}");
			}
			else if (path.equals(project + "/user"))
			{
				send(exchange, signedIn ? 200 : 401, signedIn ? "{\"authToken\":\"" + TOKEN + "\"}" : "{}");
			}
			else if (path.equals(project + "/entitlements"))
			{
				send(exchange, 200, signedIn && query.contains("productId=issue-1")
						? "{\"entitlements\":[{\"productId\":\"issue-1\",\"duration\":3600000,\"timeStamp\":" + System.currentTimeMillis()
								+ ",\"accessTicket\":\"ticket-issue-1\",\"signature\":\"s1\",\"signingKeyId\":\"k\"}]}"
						: "{\"entitlements\":[]}");
			}
			else if (path.equals(project + "/offers") && query.contains("productId=issue-1"))
			{
				send(exchange, 200, "{\"offers\":[{\"id\":\"issue-1\",\"label\":\"Issue 1\",\"price\":\"$1.99\",\"type\":\"single\"}]}");
			}
			else
			{
				send(exchange, 404, "");
			}
		}

		private void send(HttpExchange exchange, int code, String text) throws IOException
		{
			byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(bytes);
			}
		}
	}
}
