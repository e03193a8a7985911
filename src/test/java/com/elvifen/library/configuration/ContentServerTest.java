package com.elvifen.library.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvifen.library.MainApplication;
import com.elvifen.library.articlemodel.parser.DynamicContentManifestXmlReader;
import com.elvifen.library.entitlement.EntitlementHelper;
import com.elvifen.library.entitlement.EntitlementTestApplication;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.vo.ArticleDescriptor;
import com.elvifen.library.model.vo.CollectionDescriptor;
import com.elvifen.library.model.vo.DynamicContentManifestDescriptor;
import com.elvifen.library.model.vo.ElementsDescriptor;
import com.elvifen.library.model.vo.PublicationDescriptor;
import com.elvifen.library.operation.VersionedEntityMimeTypes;
import com.elvifen.library.utils.EntityDeliveryServiceParser;
import com.elvifen.library.utils.HttpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;

import contentserver.ContentServer;
import dagger.ObjectGraph;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The content server (stubs/contentserver, on a free 127.0.0.1 port) as the app reads it: its
 * ConfigurationService fetches the endpoints, HttpUtils requests the publication, views and element
 * pages with the app's headers and versioned types, EntityDeliveryServiceParser reads them, and the
 * article manifest goes through EntitlementHelper's edge-auth tokens to the app's manifest reader;
 * a wrong path and a protected article get the refusals the app's code checks for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = EntitlementTestApplication.class)
public class ContentServerTest
{
	private ContentServer _server;
	private ObjectGraph _graph;
	private HttpUtils _http;
	private SettingsService _settings;
	private ConfigurationService _configuration;
	private EntityDeliveryServiceParser _parser;

	@Before
	public void setUp() throws Exception
	{
		_server = ContentServer.start("127.0.0.1", 0, new File("stubs/contentserver/data"));
		_graph = MainApplication.getApplication().getApplicationGraph();
		_http = _graph.get(HttpUtils.class);
		_settings = _graph.get(SettingsService.class);
		// The graph injects the configuration service only into the settings. Their URL names
		// another port: the service fetches from this server by its own API.
		Field field = SettingsService.class.getDeclaredField("_configurationService");
		field.setAccessible(true);
		_configuration = (ConfigurationService) field.get(_settings);
		_configuration.refreshEndpoints(_server.getConfigurationUrl());
		_parser = _graph.get(EntityDeliveryServiceParser.class);
	}

	@After
	public void tearDown()
	{
		_server.stop();
	}

	/** A delivery request as the app builds it; the answer must pass the app's status and type checks. */
	private Response request(String path, String mimeType) throws Exception
	{
		Request.Builder builder = _http.createRequestBuilder().url(_settings.createDeliveryUrl(path));
		_http.addMimeType(builder, mimeType);
		return _http.getHttpClient().newCall(builder.build()).execute();
	}

	private InputStream get(String path, String mimeType) throws Exception
	{
		Response response = request(path, mimeType);
		assertTrue(path, response.isSuccessful() && _http.isContentTypeValid(response, mimeType));
		return response.body().byteStream();
	}

	private Article article(String name) throws Exception
	{
		ArticleDescriptor desc = _parser.parseArticle(get("/publication/library-demo/article/" + name, VersionedEntityMimeTypes.ARTICLE));
		// As the app's EntityFactory makes it: the graph injects the new entity.
		Article article = new Article(desc);
		_graph.inject(article);
		return article;
	}

	@Test
	public void appReadsEndpointsPublicationElementPagesAndManifest() throws Exception
	{
		String base = "http://127.0.0.1:" + _server.getPort();
		// The settings read the endpoints the service fetched and keeps.
		assertEquals(base + "/edge", _settings.getDeliveryEndpoint());
		assertEquals(base + "/amas", _settings.getAuthEndpoint());
		assertEquals(base + "/entitlement", _settings.getEntitlementEndpoint());

		PublicationDescriptor publication = _parser.parsePublication(get(_settings.getPublicationHref(), VersionedEntityMimeTypes.PUBLICATION));
		assertEquals("Library Demo", publication.title);
		CollectionDescriptor library = _parser.parseCollection(get(publication.links.get("topLevelContentBrowsePage").href, VersionedEntityMimeTypes.VIEW));
		ElementsDescriptor sections = _parser.parseElements(get(library.links.get("elements").href, VersionedEntityMimeTypes.VIEW_ELEMENTS));
		assertEquals("home", sections.elements.get(0).name);
		CollectionDescriptor home = _parser.parseCollection(get(sections.elements.get(0).selfHref, VersionedEntityMimeTypes.VIEW));
		ElementsDescriptor page = _parser.parseElements(get(home.links.get("elements").href, VersionedEntityMimeTypes.VIEW_ELEMENTS));
		assertEquals(7, page.totalNumberOfItems.intValue());
		assertEquals("Welcome to the Library", page.elements.get(0).title);
		ElementsDescriptor next = _parser.parseElements(get(page.links.get("next").href, VersionedEntityMimeTypes.VIEW_ELEMENTS));
		assertEquals("harbour-lights", next.elements.get(0).name);

		// The manifest with the contents-scoped token EntitlementHelper obtains for a free article.
		Article welcome = article("welcome");
		EntitlementHelper helper = _graph.get(EntitlementHelper.class);
		EntitlementHelper.TokenResponse answer = helper.performBasicHttpRequest(_settings.createDeliveryUrl(welcome.getManifestHref()), welcome, null);
		assertEquals("contents", answer.token.scope);
		DynamicContentManifestDescriptor manifest = _graph.get(DynamicContentManifestXmlReader.class).readManifestXml(answer.response.body().byteStream());
		assertTrue(manifest.isHtmlIndexType());
		assertEquals("index.html", manifest.indexHRef);
		assertTrue(manifest.resources.containsKey("styles.css"));
	}

	@Test
	public void refusesWrongPathsAndTheContentsOfAProtectedArticle() throws Exception
	{
		try (Response missing = request("/publication/library-demo/article/nothing-here", VersionedEntityMimeTypes.ARTICLE))
		{
			assertEquals(404, missing.code());
			assertFalse(_http.isContentTypeValid(missing, VersionedEntityMimeTypes.ARTICLE));
		}
		// Unpaid, the project ticket earns only a metadata token: the contents stay refused, also
		// on the retry with a new token after the helper invalidated the first.
		Article vault = article("members-only");
		EntitlementHelper.TokenResponse answer = _graph.get(EntitlementHelper.class)
				.performBasicHttpRequest(_settings.createDeliveryUrl(vault.getManifestHref()), vault, null);
		assertEquals(403, answer.response.code());
		assertEquals("metadata", answer.token.scope);
		answer.response.close();
	}
}
