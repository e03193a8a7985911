package contentserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * The entitlement service (direct sign-in, entitlements, offers, project access ticket) and the
 * AMAS permissions service. Sign-in accepts only the accounts listed in accounts.json; only free
 * products are entitled (no purchases exist here), so protected content stays locked.
 */
final class Accounts {

	private final Store _store;
	/** Sign-in token -> the account it was issued to. */
	private final Map<String, JsonNode> _sessions = new ConcurrentHashMap<>();
	/** Device id (the uuid the web sign-in page was given) -> the token of the sign-in made there. */
	private final Map<String, String> _webSignIns = new ConcurrentHashMap<>();
	/** Device id -> the metered articles it has previewed. */
	private final Map<String, Set<String>> _previews = new ConcurrentHashMap<>();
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
		if ("/web-sign-in".equals(path)) {
			webSignIn(ex);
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
				// publication.json's authentication.usesWebView chooses the web sign-in page; native is the default
				boolean web = _store.publication.path("authentication").path("usesWebView").asBoolean(false);
				doc.putObject("authentication").put("enabled", true).put("required", false).put("usesWebView", web)
						.put("signInUrl", Http.base(ex) + "/entitlement").put("webSignInUrl", web ? Http.base(ex)
								+ "/entitlement/web-sign-in?uuid={uuid}&bundleId={bundleId}&bundleVersion={bundleVersion}&redirectUrl={redirectUrl}" : null);
				String device = ex.getRequestHeaders().getFirst("x-dps-device-id");
				doc.put("authToken", device == null ? null : _webSignIns.get(device));
				break;
			}
			case "/entitlements": {
				// nothing is paid for: of the product ids asked for, only free ones (offers' isFree) are entitled
				List<String> asked = Http.all(ex, "productId");
				ArrayNode entitlements = doc.putArray("entitlements");
				long now = System.currentTimeMillis();
				for (JsonNode offer : _store.publication.path("offers")) {
					String productId = offer.path("id").asText();
					if (offer.path("isFree").asBoolean(false) && asked.contains(productId)) {
						String ticket = "project=" + _store.projectId + ";issued=" + now / 1000 + ";product=" + productId;
						ObjectNode entitlement = entitlements.addObject().put("productId", productId).put("duration", 30L * 24 * 3600 * 1000).put("timeStamp", now)
								.put("accessTicket", ticket).put("signature", _auth.sign(ticket)).put("signingKeyId", EdgeAuth.SIGNING_KEY_ID);
						entitlement.putArray("sources").add("free");
					}
				}
				break;
			}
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
			case "/previews": {
				// publication.json's metering: on or off, and the previews a device has per month
				JsonNode metering = _store.publication.path("metering");
				boolean enabled = metering.path("enabled").asBoolean(false);
				int threshold = metering.path("threshold").asInt(0);
				String device = String.valueOf(ex.getRequestHeaders().getFirst("x-dps-device-id"));
				Set<String> consumed = _previews.computeIfAbsent(device, d -> ConcurrentHashMap.newKeySet());
				if (post && enabled) {
					received.add("previews", Http.query(ex), body);
					String article = _store.mapper.readTree(body).path("articleName").asText();
					synchronized (consumed) {
						Store.Item item = _store.get("article", article);
						if (consumed.size() < threshold && item != null && "metered".equals(item.metadata().path("accessState").asText())) {
							consumed.add(article);
						}
					}
				}
				ZonedDateTime nextMonth = ZonedDateTime.now(ZoneOffset.UTC).withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS).plusMonths(1);
				doc.put("enabled", enabled).put("period", "month").put("threshold", threshold).put("nextPeriodStart", nextMonth.toInstant().toEpochMilli())
						.put("remainingPreviews", Math.max(0, threshold - consumed.size()));
				ArrayNode names = doc.putArray("consumedPreviews");
				consumed.forEach(names::add);
				break;
			}
			case "/user": {
				String token = ex.getRequestHeaders().getFirst("x-dps-auth-token");
				if (token == null || !_sessions.containsKey(token)) {
					Http.error(ex, 401, "not signed in");
					return;
				}
				if ("DELETE".equals(ex.getRequestMethod())) {
					_sessions.remove(token);
					_webSignIns.values().remove(token);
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
		String token = session(email, password);
		signInResult(ex, token == null ? 401 : 200, token == null ? "401" : "200", token == null ? "InvalidCredentials" : "", token);
	}

	/** A new session token for the account with these credentials, or null. */
	private String session(String email, String password) {
		for (JsonNode account : _store.accounts.path("accounts")) {
			if (account.path("emailAddress").asText().equalsIgnoreCase(email == null ? "" : email)
					&& account.path("password").asText().equals(password)) {
				String token = UUID.randomUUID().toString();
				_sessions.put(token, account);
				return token;
			}
		}
		return null;
	}

	/**
	 * The web sign-in page (the project info's webSignInUrl): GET shows a plain form; its POST checks
	 * the credentials, keeps the token for the device (uuid) and sends the browser on to the
	 * redirectUrl template ({?errorCode,errorMessage,requestId}) with the result.
	 */
	private void webSignIn(HttpExchange ex) throws IOException {
		if (!"POST".equals(ex.getRequestMethod())) {
			Map<String, String> q = Http.query(ex);
			String html = "<!DOCTYPE html><html><body><form method=\"post\" action=\"web-sign-in\">"
					+ "<input type=\"hidden\" name=\"uuid\" value=\"" + Http.xml(q.getOrDefault("uuid", "")) + "\">"
					+ "<input type=\"hidden\" name=\"redirectUrl\" value=\"" + Http.xml(q.getOrDefault("redirectUrl", "")) + "\">"
					+ "<p><label>Email <input type=\"email\" name=\"emailAddress\"></label></p>"
					+ "<p><label>Password <input type=\"password\" name=\"password\"></label></p>"
					+ "<p><button type=\"submit\">Sign in</button></p></form></body></html>";
			Http.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
			return;
		}
		Map<String, String> form = Http.form(new String(Http.body(ex), StandardCharsets.UTF_8));
		String redirect = form.getOrDefault("redirectUrl", "");
		int template = redirect.indexOf("{?");
		if (template < 0) {
			Http.error(ex, 400, "redirectUrl must end in a {?...} query template");
			return;
		}
		String token = session(form.get("emailAddress"), form.get("password"));
		if (token != null && form.get("uuid") != null) {
			_webSignIns.put(form.get("uuid"), token);
		}
		String query = "?" + (token == null ? "errorCode=error&errorMessage=" + Http.encode("Email or password is not valid") + "&" : "")
				+ "requestId=" + UUID.randomUUID();
		Http.redirect(ex, redirect.substring(0, template) + query);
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
