package contentserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * The entitlement service (direct sign-in, entitlements, offers, project access ticket) and the
 * AMAS permissions service. Sign-in accepts only the accounts listed in accounts.json; nothing is
 * ever entitled (no purchases exist here), so protected content stays locked.
 */
final class Accounts {

	private final Store _store;
	/** Sign-in token -> the account it was issued to. */
	private final Map<String, JsonNode> _sessions = new ConcurrentHashMap<>();
	private final EdgeAuth _auth;

	Accounts(Store store, EdgeAuth auth) {
		_store = store;
		_auth = auth;
	}

	/**
	 * Requests below the entitlement endpoint, as EntitlementService sends them: {E}/projects/{P}[/..]
	 * with JSON answers, and the direct sign-in POST {E}/SignInWithCredentials.
	 */
	void entitlement(HttpExchange ex, String path, Received received) throws IOException {
		if ("/SignInWithCredentials".equals(path)) {
			signIn(ex);
			return;
		}
		String project = "/projects/" + _store.projectId;
		if (!path.equals(project) && !path.startsWith(project + "/")) {
			Http.error(ex, 404, "no such entitlement resource: " + path);
			return;
		}
		String resource = path.substring(project.length());
		boolean post = "POST".equals(ex.getRequestMethod());
		String body = post ? new String(Http.body(ex), StandardCharsets.UTF_8) : "";
		ObjectNode doc = _store.object();
		switch (resource) {
			case "": {
				String ticket = "project=" + _store.projectId + ";issued=" + System.currentTimeMillis() / 1000 + ";entitled=false";
				doc.putObject("accessTicket").put("ticket", ticket).put("signature", _auth.sign(ticket)).put("signingKeyId", EdgeAuth.SIGNING_KEY_ID);
				doc.putObject("authentication").put("enabled", true).put("required", false).put("usesWebView", false)
						.put("signInUrl", Http.base(ex) + "/entitlement").putNull("webSignInUrl");
				break;
			}
			case "/entitlements":
				// unpaid: none of the product ids asked for is entitled
				doc.putArray("entitlements");
				break;
			case "/offers": {
				List<String> asked = Http.all(ex, "productId");
				ArrayNode offers = doc.putArray("offers");
				for (JsonNode offer : _store.publication.path("offers")) {
					if (asked.contains(offer.path("id").asText())) {
						offers.add(offer.deepCopy());
					}
				}
				break;
			}
			case "/subscriptions":
				doc.putNull("subscriptionState");
				break;
			case "/receipts":
				// there is no store to check a receipt with, so none is valid
				received.add("receipts", Http.query(ex), body);
				Http.error(ex, 403, "the store receipt is not valid");
				return;
			case "/visibility": {
				doc.put("timestamp", System.currentTimeMillis()).put("duration", 3600000L);
				doc.put("hash", Store.md5Hex(body.getBytes(StandardCharsets.UTF_8)));
				ObjectNode map = doc.putObject("contentVisibilityMap");
				// restricted collections stay hidden without an entitlement
				for (Iterator<String> it = _store.mapper.readTree(body.isEmpty() ? "{}" : body).fieldNames(); it.hasNext(); ) {
					map.put(it.next(), false);
				}
				break;
			}
			case "/previews":
				doc.put("enabled", false).put("period", "month").put("threshold", 0).put("nextPeriodStart", 0)
						.put("remainingPreviews", 0).putArray("consumedPreviews");
				break;
			case "/user": {
				String token = ex.getRequestHeaders().getFirst("x-dps-auth-token");
				if (token == null || !_sessions.containsKey(token)) {
					Http.error(ex, 401, "not signed in");
					return;
				}
				doc.put("authToken", token);
				break;
			}
			default:
				Http.error(ex, 404, "no such entitlement resource: " + path);
				return;
		}
		Http.send(ex, 200, "application/json", _store.mapper.writeValueAsBytes(doc));
	}

	/** POST .../SignInWithCredentials with the XML credentials; the result XML carries the authToken. */
	private void signIn(HttpExchange ex) throws IOException {
		if (!"POST".equals(ex.getRequestMethod())) {
			Http.error(ex, 405, "SignInWithCredentials takes a POST");
			return;
		}
		String email = null, password = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(Http.body(ex)));
			email = text(doc, "emailAddress");
			password = text(doc, "password");
		} catch (Exception e) {
			signInResult(ex, 400, "400", "InvalidRequest", null);
			return;
		}
		for (JsonNode account : _store.accounts.path("accounts")) {
			if (account.path("emailAddress").asText().equalsIgnoreCase(email == null ? "" : email)
					&& account.path("password").asText().equals(password)) {
				String token = UUID.randomUUID().toString();
				_sessions.put(token, account);
				signInResult(ex, 200, "200", "", token);
				return;
			}
		}
		signInResult(ex, 401, "401", "InvalidCredentials", null);
	}

	private static String text(Document doc, String tag) {
		return doc.getElementsByTagName(tag).getLength() == 0 ? null : doc.getElementsByTagName(tag).item(0).getTextContent();
	}

	private static void signInResult(HttpExchange ex, int status, String code, String errorCode, String token) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<result httpResponseCode=\"").append(code).append("\" errorCode=\"").append(Http.xml(errorCode)).append("\">");
		if (token != null) {
			xml.append("<authToken>").append(token).append("</authToken>");
		}
		xml.append("</result>");
		Http.send(ex, status, "application/xml", xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * GET {amas}/permissions with "Authorization: Bearer TOKEN": the projects of the signed-in account;
	 * a project's producer link is a path below the delivery endpoint.
	 */
	void permissions(HttpExchange ex, String path) throws IOException {
		if (!"/permissions".equals(path)) {
			Http.error(ex, 404, "no such AMAS resource: " + path);
			return;
		}
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		JsonNode session = auth != null && auth.startsWith("Bearer ") ? _sessions.get(auth.substring("Bearer ".length()).trim()) : null;
		if (session == null) {
			Http.error(ex, 401, "sign in first");
			return;
		}
		// the account's projects as accounts.json gives them now: a publisher may have changed them since
		JsonNode account = null;
		for (JsonNode a : _store.mapper.readTree(new File(_store.dataDir, "accounts.json")).path("accounts")) {
			if (a.path("emailAddress").asText().equals(session.path("emailAddress").asText())) {
				account = a;
			}
		}
		if (account == null || account.path("masters").size() == 0) {
			Http.error(ex, 404, "no projects for this account");
			return;
		}
		ObjectNode doc = _store.object();
		ArrayNode masters = doc.putArray("masters");
		for (JsonNode m : account.path("masters")) {
			ObjectNode master = masters.addObject();
			master.put("id", m.path("id").asText());
			master.put("title", m.path("title").asText());
			master.set("permissions", m.path("permissions").deepCopy());
			ArrayNode publications = master.putArray("publications");
			for (JsonNode p : m.path("publications")) {
				ObjectNode pub = ((ObjectNode) p.deepCopy());
				pub.putObject("_links").putObject("producer").put("href", "/publication/" + p.path("id").asText());
				publications.add(pub);
			}
		}
		Http.send(ex, 200, "application/json", _store.mapper.writeValueAsBytes(doc));
	}
}
