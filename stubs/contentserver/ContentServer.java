/*
 * Stand-in for the servers the app reads from and which cannot be reached here: the configuration
 * service (Endpoints/ConfigurationService in res/raw/application_settings.xml), the content
 * delivery ("edge" / "preview_edge") service, the entitlement and direct sign-in service, the AMAS
 * permissions service used by preflight, the client-event logging service and the push
 * registration service, and a PhoneGap serve of the publication's HTML articles (the app's
 * phonegapServer preview). A small working replacement on the JDK's own HTTP server: it serves the
 * publication kept as files under stubs/contentserver/data and answers each request from them.
 *
 * Start it from the project folder (127.0.0.1:8765, the address res/raw/application_settings.xml
 * gives as Endpoints/ConfigurationService = http://127.0.0.1:8765/configuration):
 *   mvn -q compile exec:java -Dexec.mainClass=contentserver.ContentServer
 * Settings: -Dcontentserver.port=N (default 8765; 0 = any free port), -Dcontentserver.host=H (default
 * 127.0.0.1), -Dcontentserver.data=DIR (default stubs/contentserver/data); with a plain `java` launch
 * the same as --port, --host, --data arguments. (-Dexec.args is not usable here: the build's own
 * exec:exec step would take it.) The data folder's files are described in
 * stubs/contentserver/data/README.md.
 */
package contentserver;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Routes: /configuration/1?role=viewer, /edge/... and /preview/... (delivery), /entitlement/projects/{id}/...
 * and /entitlement/SignInWithCredentials, /amas/permissions, /logging/logClientEvent, /push/register,
 * and GET /_received/{logging|push|receipts} to read back what was sent. PhoneGap serve:
 * /articles.json and /{article}/ (its index file), /{article}/{file} for the free HTML articles.
 */
public final class ContentServer {

	public static final int DEFAULT_PORT = 8765;
	public static final String DEFAULT_HOST = "127.0.0.1";

	private final HttpServer _server;
	private final ExecutorService _executor;
	private final Store _store;
	private final Delivery _delivery;
	private final Accounts _accounts;
	private final Received _received;

	private ContentServer(String host, int port, File dataDir) throws IOException {
		_store = new Store(dataDir);
		EdgeAuth auth = new EdgeAuth(_store.projectId, dataDir.getAbsolutePath());
		_delivery = new Delivery(_store, auth);
		_accounts = new Accounts(_store, auth);
		_received = new Received(_store.mapper);
		_server = HttpServer.create(new InetSocketAddress(host, port), 0);
		_executor = Executors.newFixedThreadPool(8);
		_server.setExecutor(_executor);
		_server.createContext("/", this::handle);
	}

	/** Starts a server on host:port (port 0 picks a free one) serving the publication in dataDir. */
	public static ContentServer start(String host, int port, File dataDir) throws IOException {
		ContentServer server = new ContentServer(host, port, dataDir);
		server._server.start();
		return server;
	}

	public int getPort() {
		return _server.getAddress().getPort();
	}

	/** The URL to put in Endpoints/ConfigurationService. */
	public String getConfigurationUrl() {
		return "http://" + _server.getAddress().getHostString() + ":" + getPort() + "/configuration";
	}

	public void stop() {
		_server.stop(0);
		_executor.shutdownNow();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			String[] parts = path.split("/", 3);
			if (path.startsWith("/edge/")) {
				_delivery.handle(ex, path.substring("/edge".length()), Http.base(ex) + "/push/register");
			} else if (path.startsWith("/preview/")) {
				_delivery.handle(ex, path.substring("/preview".length()), Http.base(ex) + "/push/register");
			} else if (path.startsWith("/configuration/")) {
				configuration(ex, path.substring("/configuration".length()));
			} else if (path.startsWith("/entitlement/")) {
				_accounts.entitlement(ex, path.substring("/entitlement".length()), _received);
			} else if (path.startsWith("/amas/")) {
				_accounts.permissions(ex, path.substring("/amas".length()));
			} else if (path.equals("/logging/logClientEvent")) {
				Map<String, String> params = Http.query(ex);
				if (params.get("clientId") == null || params.get("sessionId") == null) {
					Http.error(ex, 400, "clientId and sessionId are required");
					return;
				}
				_received.add("logging", params, null);
				Http.send(ex, 200, "text/plain", new byte[0]);
			} else if (path.equals("/push/register")) {
				pushRegistration(ex);
			} else if (path.startsWith("/_received/")) {
				Http.send(ex, 200, "application/json", _received.json(path.substring("/_received/".length())));
			} else if (path.equals("/articles.json")) {
				phonegapArticles(ex);
			} else if (parts.length == 3 && phonegapArticle(parts[1]) != null) {
				phonegapContent(ex, phonegapArticle(parts[1]), parts[2]);
			} else {
				Http.error(ex, 404, "no such resource: " + path);
			}
		} catch (RuntimeException | IOException e) {
			e.printStackTrace();
			try {
				Http.error(ex, 500, String.valueOf(e));
			} catch (IOException | RuntimeException ignored) {
				// the answer was already started
			}
		}
	}

	/** GET {ConfigurationService}/1?role=viewer: the endpoints, all pointing back at this server. */
	private void configuration(HttpExchange ex, String path) throws IOException {
		if (!"/1".equals(path)) {
			Http.error(ex, 404, "no such configuration version: " + path);
			return;
		}
		if (!"viewer".equals(Http.query(ex).get("role"))) {
			Http.error(ex, 400, "unknown role");
			return;
		}
		String base = Http.base(ex);
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result>\n"
				+ "  <apis><api name=\"delivery\" version=\"2\"/></apis>\n"
				+ "  <endpoints>\n"
				+ "    <edge>" + Http.xml(base + "/edge") + "</edge>\n"
				+ "    <preview_edge>" + Http.xml(base + "/preview") + "</preview_edge>\n"
				+ "    <entitlement>" + Http.xml(base + "/entitlement") + "</entitlement>\n"
				+ "    <logging>" + Http.xml(base + "/logging") + "</logging>\n"
				+ "    <amas>" + Http.xml(base + "/amas") + "</amas>\n"
				+ "  </endpoints>\n</result>\n";
		Http.send(ex, 200, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
	}

	/** POST form to the publication's registerDeviceForPushNotifications link. */
	private void pushRegistration(HttpExchange ex) throws IOException {
		if (!"POST".equals(ex.getRequestMethod())) {
			Http.error(ex, 405, "push registration takes a POST");
			return;
		}
		String tenant = ex.getRequestHeaders().getFirst("x-tenant-id");
		Map<String, String> form = Http.form(new String(Http.body(ex), StandardCharsets.UTF_8));
		if (!_store.projectId.equals(tenant) || form.get("deviceToken") == null || form.get("deviceToken").isEmpty()) {
			Http.error(ex, 400, "x-tenant-id must name the project and deviceToken is required");
			return;
		}
		form.put("x-tenant-id", tenant);
		_received.add("push", form, null);
		Http.send(ex, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
	}

	/** A free HTML article of the publication, as PhoneGap serve has it; null for anything else. */
	private Store.Item phonegapArticle(String name) {
		Store.Item item = _store.get("article", name);
		return item != null && !item.isProtected() && "text/html".equals(item.data.path("content").path("indexType").asText()) ? item : null;
	}

	/** GET /articles.json: the articles PhoneGap serve offers, as the app's ArticlesJsonParser reads them. */
	private void phonegapArticles(HttpExchange ex) throws IOException {
		ArrayNode articles = _store.mapper.createArrayNode();
		for (Store.Item item : _store.all()) {
			if ("article".equals(item.type) && phonegapArticle(item.name) != null) {
				ObjectNode article = articles.addObject().put("id", "urn:" + _store.projectId + ":article:" + item.name).put("type", "article");
				article.putObject("metadata").put("entityName", item.name).put("title", item.metadata().path("title").asText());
			}
		}
		Http.send(ex, 200, "application/json", _store.mapper.writeValueAsBytes(articles));
	}

	/** GET /{article}/ (the index file) or /{article}/{file}: the article's content files. */
	private void phonegapContent(HttpExchange ex, Store.Item item, String href) throws IOException {
		Store.ContentFile file = _store.contentFile(item, href.isEmpty() ? item.data.path("content").path("index").asText() : href);
		if (file == null) {
			Http.error(ex, 404, "no such file: " + href);
			return;
		}
		Http.send(ex, 200, file.type, Files.readAllBytes(file.file.toPath()));
	}

	public static void main(String[] args) throws IOException {
		String host = System.getProperty("contentserver.host", DEFAULT_HOST);
		int port = Integer.getInteger("contentserver.port", DEFAULT_PORT);
		String data = System.getProperty("contentserver.data", "stubs/contentserver/data");
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
				case "--port": port = Integer.parseInt(args[i + 1]); break;
				case "--host": host = args[i + 1]; break;
				case "--data": data = args[i + 1]; break;
				default: throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		ContentServer server = start(host, port, new File(data));
		System.out.println("content server for " + server._store.projectId + " at " + server.getConfigurationUrl());
	}
}
