package contentserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvifen.library.entitlement.EntitlementDetailsResponse;
import com.elvifen.library.entitlement.EntitlementParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The content server answers the app's requests (PROTOCOL.md 3.2-3.5) from its data files: the
 * configuration endpoints, the publication, a collection page and the next one, an article
 * manifest, and the refusals (wrong path, forged ticket, protected content, unknown account).
 * ConfigurationParser, HttpUtils and EntityDeliveryServiceParser do not compile yet, so those
 * answers are read here as raw HTTP; the entitlement answers go through EntitlementParser.
 */
public class ContentServerTest {

	private static final String VIEW_ELEMENTS = "application/vnd.adobe.viewelements+json; version=2";

	private final OkHttpClient _client = new OkHttpClient();
	private final ObjectMapper _mapper = new ObjectMapper();
	private ContentServer _server;

	@Before
	public void start() throws IOException {
		_server = ContentServer.start("127.0.0.1", 0, new File("stubs/contentserver/data"));
	}

	@After
	public void stop() {
		_server.stop();
	}

	private Response get(String url, String accept) throws IOException {
		Request.Builder b = new Request.Builder().url(url).addHeader("x-dps-edgeauth", "true");
		if (accept != null) {
			b.addHeader("Accept", accept);
		}
		return _client.newCall(b.build()).execute();
	}

	private JsonNode json(String url, String accept) throws IOException {
		try (Response r = get(url, accept)) {
			assertEquals(url, 200, r.code());
			assertEquals(accept, r.header("Content-Type"));
			return _mapper.readTree(r.body().byteStream());
		}
	}

	@Test
	public void servesEndpointsPublicationPagesAndManifest() throws IOException {
		String config;
		try (Response r = get(_server.getConfigurationUrl() + "/1?role=viewer", null)) {
			config = r.body().string();
		}
		Matcher m = Pattern.compile("<edge>(.*?)</edge>").matcher(config);
		assertTrue(config, m.find() && config.contains("<amas>"));
		String edge = m.group(1);

		JsonNode pub = json(edge + "/publication/library-demo?deviceSegment=phone_android", "application/vnd.adobe.publication+json; version=1");
		assertEquals("Library Demo", pub.path("title").asText());
		String home = pub.path("_links").path("topLevelContentBrowsePage").path("href").asText();
		JsonNode view = json(edge + home, "application/vnd.adobe.view+json; version=2");

		JsonNode page = json(edge + view.path("_links").path("elements").path("href").asText(), VIEW_ELEMENTS);
		assertEquals(7, page.path("totalNumberOfItems").asInt());
		assertEquals("Welcome to the Library", page.path("elements").path(0).path("title").asText());
		assertEquals("feature", page.path("elements").path(0).path("_links").path("cardTemplate").path("entityName").asText());
		JsonNode next = json(edge + page.path("_links").path("next").path("href").asText(), VIEW_ELEMENTS);
		assertEquals("harbour-lights", next.path("elements").path(0).path("entityName").asText());
		assertTrue(next.path("_links").has("prev"));

		String folio = next.path("elements").path(0).path("_links").path("articleFolio").path("href").asText();
		try (Response r = get(edge + folio, null)) {
			String manifest = r.body().string();
			assertTrue(manifest, manifest.contains("<index type=\"application/vnd.adobe.article+xml\" href=\"Article.xml\"/>")
					&& manifest.contains("<overlays href=\"Overlays.xml\"/>")
					&& manifest.contains("href=\"page1.pdf\" type=\"application/pdf\" length=\"632\""));
		}
	}

	@Test
	public void refusesWrongPathsProtectedContentAndUnknownAccounts() throws IOException {
		String base = "http://127.0.0.1:" + _server.getPort();
		String edge = base + "/edge";
		try (Response r = get(edge + "/publication/library-demo/article/nothing-here", null)) {
			assertEquals(404, r.code());
		}
		// the project ticket and the unpaid entitlements, read by the app's EntitlementParser
		EntitlementParser parser = new EntitlementParser();
		EntitlementParser.ProjectInfo info;
		try (Response r = get(base + "/entitlement/projects/library-demo?bundleId=b", null)) {
			info = parser.parseProjectInfo(r.body().byteStream());
		}
		assertEquals(base + "/entitlement", info.authentication.signInUrl);
		try (Response r = get(base + "/entitlement/projects/library-demo/entitlements?productId=library.demo.subscription", null)) {
			assertTrue(parser.parseResponse(r.body().byteStream(), EntitlementDetailsResponse.class).entitlements.isEmpty());
		}
		String article = edge + "/publication/library-demo/article/members-only;version=1";
		for (String signature : new String[] { "forged", info.accessTicket.signature }) {
			Request head = new Request.Builder().url(article).head().header("x-dps-signature", signature)
					.header("x-dps-signing-key-id", info.accessTicket.signingKeyId)
					.header("x-dps-ticket", Base64.getEncoder().encodeToString(info.accessTicket.ticket.getBytes(StandardCharsets.UTF_8))).build();
			try (Response r = _client.newCall(head).execute()) {
				assertEquals(signature, "forged".equals(signature) ? 403 : 200, r.code());
				if (r.code() == 200) {
					assertEquals("metadata", r.header("x-dps-edgeauth-scope"));
					try (Response c = _client.newCall(new Request.Builder().url(article + "/contents/manifest.xml")
							.header("x-dps-edgeauth-token", r.header("x-dps-edgeauth-token")).build()).execute()) {
						assertEquals(403, c.code());
					}
				}
			}
		}
		String signIn = info.authentication.signInUrl + "/SignInWithCredentials?appId=a";
		for (String password : new String[] { "wrong", "open-sesame" }) {
			String body = "<credentials><emailAddress>reader@library.test</emailAddress><password>" + password + "</password></credentials>";
			try (Response r = _client.newCall(new Request.Builder().url(signIn)
					.post(RequestBody.create(MediaType.parse("application/xml"), body)).build()).execute()) {
				Matcher token = Pattern.compile("<authToken>(.+)</authToken>").matcher(r.body().string());
				assertEquals(password, "wrong".equals(password) ? 401 : 200, r.code());
				assertEquals(password, r.code() == 200, token.find());
				if (r.code() == 200) {
					try (Response amas = _client.newCall(new Request.Builder().url(base + "/amas/permissions")
							.header("Authorization", "Bearer " + token.group(1)).build()).execute()) {
						assertTrue(amas.body().string().startsWith("{\"masters\":[{\"id\":\"master-demo\""));
					}
				}
			}
		}
	}
}
