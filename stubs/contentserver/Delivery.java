package contentserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The delivery ("edge") service: the publication, its collections (views) and their element pages,
 * layouts, card templates, articles, banners and dynamic banners as versioned JSON documents, the
 * article and banner packages (manifest.xml, manifest.json and the files they list) and the shared
 * resources their manifest.json links to (a symbolic link, then the resource's own package), placeholder
 * images, search, findElement and article product ids. Every document is built per request from
 * the {@link Store}; hrefs are paths below the edge base, as the app's createDeliveryUrl expects.
 */
final class Delivery {

	static final String PUBLICATION = "application/vnd.adobe.publication+json; version=1";
	static final String VIEW = "application/vnd.adobe.view+json; version=2";
	static final String VIEW_ELEMENTS = "application/vnd.adobe.viewelements+json; version=2";
	static final String LAYOUT = "application/vnd.adobe.layout+json; version=1";
	static final String ARTICLE = "application/vnd.adobe.article+json; version=2";
	static final String PRODUCT_IDS = "application/vnd.adobe.productids+json; version=1";
	static final String BANNER = "application/vnd.adobe.banner+json; version=1";
	static final String DYNAMIC_BANNER = "application/vnd.adobe.dynamicbanner+json; version=1";
	static final String CARD_TEMPLATE = "application/vnd.adobe.cardtemplate+json; version=1";
	static final String SEARCH = "application/vnd.adobe.search+json; version=2";
	static final String SEARCH_ELEMENTS = "application/vnd.adobe.searchelements+json; version=2";
	static final String SYMBOLIC_LINK = "application/vnd.adobe.symboliclink+json";

	private static final int[] DOWN_SAMPLES = { 256, 512 };
	private static final int MAX_IMAGE_SIDE = 2048;

	private final Store _store;
	private final EdgeAuth _auth;
	private final String _pub;

	Delivery(Store store, EdgeAuth auth) {
		_store = store;
		_auth = auth;
		_pub = store.projectId;
	}

	static String mimeOf(String type) {
		switch (type) {
			case "view": return VIEW;
			case "layout": return LAYOUT;
			case "cardTemplate": return CARD_TEMPLATE;
			case "article": return ARTICLE;
			case "banner": return BANNER;
			case "dynamicBanner": return DYNAMIC_BANNER;
			default: return PUBLICATION;
		}
	}

	/** Answers one request; path is the part after the edge prefix, e.g. "/publication/library-demo". */
	void handle(HttpExchange ex, String path, String pushUrl) throws IOException {
		Map<String, String> query = Http.query(ex);
		EdgeAuth.Grant grant = _auth.check(ex.getRequestHeaders().getFirst(EdgeAuth.TOKEN_HEADER));
		if (grant == EdgeAuth.INVALID) {
			Http.error(ex, 401, "edge-auth token unknown or expired");
			return;
		}
		if (!_auth.ticketValid(ex.getRequestHeaders().getFirst(EdgeAuth.SIGNATURE_HEADER),
				ex.getRequestHeaders().getFirst(EdgeAuth.SIGNING_KEY_ID_HEADER), ex.getRequestHeaders().getFirst(EdgeAuth.TICKET_HEADER))) {
			Http.error(ex, 403, "the ticket's signature is not valid");
			return;
		}
		String segment = query.getOrDefault("deviceSegment", "phone_android");
		String[] seg = path.substring(1).split("/");
		if (seg.length < 2 || !"publication".equals(seg[0]) || !_pub.equals(seg[1])) {
			Http.error(ex, 404, "no such publication: " + path);
			return;
		}
		if (seg.length == 2) {
			metadata(ex, publicationDoc(segment, pushUrl), PUBLICATION, "publication:" + _pub, "contents");
			return;
		}
		switch (seg[2]) {
			case "logo":
				if (seg.length == 3) {
					// the image's address, with the edge-auth token to fetch it with
					Http.redirect(ex, Http.base(ex) + ex.getRequestURI().getRawPath().replaceFirst("/logo$", "/images/logo")
							+ "?edgeAuthToken=" + _auth.issue("publication:" + _pub, "contents")[0]);
					return;
				}
				break;
			case "images":
				if (seg.length == 4) {
					image(ex, "publication:" + _pub, _store.publication.path("images").path(seg[3]), query);
					return;
				}
				break;
			case "search":
				search(ex, seg, query, segment);
				return;
			default:
				if (seg.length >= 4) {
					entityRequest(ex, seg, query, segment, grant);
					return;
				}
		}
		Http.error(ex, 404, "no such resource: " + path);
	}

	private void entityRequest(HttpExchange ex, String[] seg, Map<String, String> query, String segment, EdgeAuth.Grant grant) throws IOException {
		String nameAndVersion = seg[3];
		String version = null;
		int semi = nameAndVersion.indexOf(";version=");
		String name = semi < 0 ? nameAndVersion : nameAndVersion.substring(0, semi);
		if (semi >= 0) {
			version = nameAndVersion.substring(semi + ";version=".length());
		}
		Store.Item item = _store.get(seg[2], name);
		if (item == null || (version != null && !version.equals(item.version()))) {
			Http.error(ex, 404, "no such entity or version: " + seg[2] + "/" + nameAndVersion);
			return;
		}
		String key = item.type + ":" + item.name;
		String rest = seg.length > 4 ? seg[4] : null;
		if (rest == null && "sharedResource".equals(item.type)) {
			// the symbolic link a content package names: where the shared resource's manifest.json is
			ObjectNode link = _store.object().put("href", entityPath(item) + "/contents/");
			Http.send(ex, 200, SYMBOLIC_LINK, _store.mapper.writeValueAsBytes(link));
		} else if (rest == null) {
			metadata(ex, entityDoc(item, segment), mimeOf(item.type), key, scope(ex, item));
		} else if ("elements".equals(rest) && "view".equals(item.type)) {
			String findType = seg.length == 7 ? seg[5] : null;
			String findName = seg.length == 7 ? seg[6] : null;
			if (seg.length != 5 && seg.length != 7) {
				Http.error(ex, 404, "bad elements path");
				return;
			}
			elements(ex, item, query, segment, findType, findName);
		} else if ("contents".equals(rest) && seg.length == 5 && "sharedResource".equals(item.type) && item.hasContent()) {
			content(ex, item, "manifest.json");
		} else if ("contents".equals(rest) && seg.length >= 6 && item.hasContent()) {
			if (item.isProtected() && (grant == null || !grant.allowsContentOf(key))) {
				Http.error(ex, 403, "no entitlement for the content of " + key);
				return;
			}
			StringBuilder href = new StringBuilder(seg[5]);
			for (int i = 6; i < seg.length; i++) {
				href.append('/').append(seg[i]);
			}
			content(ex, item, href.toString());
		} else if ("images".equals(rest) && seg.length == 6) {
			image(ex, key, item.data.path("images").path(seg[5]), query);
		} else if ("productIds".equals(rest) && "article".equals(item.type) && seg.length == 5) {
			ObjectNode doc = _store.object();
			doc.set("productIds", item.metadata().path("productIds").deepCopy());
			metadata(ex, doc, PRODUCT_IDS, key, scope(ex, item));
		} else {
			Http.error(ex, 404, "no such resource below " + key);
		}
	}

	// ---------------------------------------------------------------- documents

	private String entityPath(Store.Item item) {
		return "/publication/" + _pub + "/" + item.type + "/" + item.name + ";version=" + item.version();
	}

	/** A view's versioned href carries embed=all, as the app's EntityFactory.generateVersionedHref makes it. */
	private String selfHref(Store.Item item, String segment) {
		return entityPath(item) + ("view".equals(item.type) ? "?embed=all&deviceSegment=" : "?deviceSegment=") + segment;
	}

	private String latestHref(Store.Item item, String segment) {
		return "/publication/" + _pub + "/" + item.type + "/" + item.name + "?deviceSegment=" + segment;
	}

	/** The entity id as the app's EntityFactory.generateEntityId makes it (type in lower case). */
	private String urn(String type, String name) {
		return "urn:" + _pub + ":" + type.toLowerCase(Locale.ROOT) + ":" + name;
	}

	private static ObjectNode link(ObjectNode links, String name, String href) {
		ObjectNode l = links.putObject(name);
		l.put("href", href);
		return l;
	}

	/** A link to another entity, carrying its type, name, id and version. */
	private ObjectNode entityLink(Store.Item target, String segment) {
		ObjectNode l = _store.object();
		l.put("href", selfHref(target, segment));
		l.put("entityType", target.type);
		l.put("entityName", target.name);
		l.put("entityId", urn(target.type, target.name));
		l.put("version", target.version());
		return l;
	}

	private void imageLinks(ObjectNode links, String basePath, JsonNode images) {
		for (Iterator<Map.Entry<String, JsonNode>> it = images.fields(); it.hasNext(); ) {
			Map.Entry<String, JsonNode> e = it.next();
			String href = basePath + "/images/" + e.getKey();
			ObjectNode l = link(links, e.getKey(), href);
			// width and height are strings, as DynamicSizedImageHref reads them
			l.put("width", e.getValue().path("width").asText());
			l.put("height", e.getValue().path("height").asText());
			ArrayNode downSamples = l.putArray("downSamples");
			for (int size : DOWN_SAMPLES) {
				if (size < e.getValue().path("width").asInt()) {
					downSamples.addObject().put("width", size).put("href", href + "?width=" + size);
				}
			}
		}
	}

	private void common(ObjectNode doc, String type, String name, String version, JsonNode data) {
		doc.put("entityType", type);
		doc.put("entityName", name);
		doc.put("entityId", urn(type, name));
		doc.put("version", version);
		doc.put("publicationId", _pub);
		for (String date : new String[] { "created", "modified", "published" }) {
			if (data.has(date)) {
				doc.put(date, data.get(date).asText());
			}
		}
		doc.setAll((ObjectNode) data.path("metadata").deepCopy());
	}

	ObjectNode publicationDoc(String segment, String pushUrl) {
		ObjectNode doc = _store.object();
		common(doc, "publication", _pub, _store.publication.path("version").asText("1"), _store.publication);
		String base = "/publication/" + _pub;
		ObjectNode links = doc.putObject("_links");
		link(links, "self", base + "?deviceSegment=" + segment);
		link(links, "latestVersion", base + "?deviceSegment=" + segment);
		link(links, "getEntity", base + "/{entityType}/{entityName}?deviceSegment={deviceSegment}");
		link(links, "search", base + "/search?query={query}&embed={embed}&deviceSegment=" + segment);
		link(links, "getArticleProductIds", base + "/article/{entityName}/productIds");
		link(links, "logo", base + "/logo");
		link(links, "registerDeviceForPushNotifications", pushUrl);
		Store.Item home = _store.get("view", _store.publication.path("topLevelContent").asText());
		if (home != null) {
			links.set("topLevelContentBrowsePage", entityLink(home, segment));
		}
		return doc;
	}

	ObjectNode entityDoc(Store.Item item, String segment) {
		ObjectNode doc = _store.object();
		common(doc, item.type, item.name, item.version(), item.data);
		ObjectNode links = doc.putObject("_links");
		String path = entityPath(item);
		link(links, "self", selfHref(item, segment));
		link(links, "latestVersion", latestHref(item, segment));
		imageLinks(links, path, item.data.path("images"));
		switch (item.type) {
			case "view": {
				doc.put("isSearch", false);
				link(links, "browsePage", latestHref(item, segment));
				link(links, "elements", path + "/elements?deviceSegment=" + segment);
				link(links, "findElement", path + "/elements/{entityType}/{entityName}?deviceSegment=" + segment);
				Store.Item layout = _store.get("layout", item.data.path("layout").asText());
				if (layout != null) {
					links.set("layout", entityLink(layout, segment));
				}
				break;
			}
			case "layout": {
				// the layout's card templates, each embedded whole (a document with its own self link)
				ArrayNode templates = links.putArray("cardTemplates");
				for (JsonNode name : item.data.path("cardTemplates")) {
					Store.Item t = _store.get("cardTemplate", name.asText());
					if (t != null) {
						templates.add(entityDoc(t, segment));
					}
				}
				break;
			}
			case "article":
				link(links, "productIds", "/publication/" + _pub + "/article/" + item.name + "/productIds");
				link(links, "articleFolio", path + "/contents/manifest.xml");
				link(links, "contentUrl", path + "/contents");
				break;
			case "dynamicBanner":
				link(links, "folio", path + "/contents/manifest.xml");
				link(links, "contentUrl", path + "/contents");
				break;
			default:
				break;
		}
		return doc;
	}

	/** A page of a collection's elements: offset/limit from the query, or the page holding a target element. */
	private void elements(HttpExchange ex, Store.Item view, Map<String, String> query, String segment, String findType, String findName) throws IOException {
		List<Store.Item> items = new ArrayList<>();
		List<String> cards = new ArrayList<>();
		for (JsonNode e : view.data.path("elements")) {
			Store.Item target = _store.ref(e.path("entity").asText());
			if (target != null) {
				items.add(target);
				cards.add(e.path("cardTemplate").asText());
			}
		}
		int pageSize = view.data.path("pageSize").asInt(10);
		String base = entityPath(view) + "/elements";
		int[] window = window(ex, query, pageSize, items, findType, findName);
		if (window == null) {
			return;
		}
		sendPage(ex, VIEW_ELEMENTS, "view:" + view.name, base, "deviceSegment=" + segment, segment, items, cards, window[0], window[1]);
	}

	private int[] window(HttpExchange ex, Map<String, String> query, int pageSize, List<Store.Item> items, String findType, String findName) throws IOException {
		int offset, limit;
		try {
			offset = Integer.parseInt(query.getOrDefault("offset", "0"));
			limit = Integer.parseInt(query.getOrDefault("limit", Integer.toString(pageSize)));
		} catch (NumberFormatException e) {
			Http.error(ex, 400, "offset and limit must be numbers");
			return null;
		}
		if (findType != null) {
			int index = -1;
			String type = Store.canonicalType(findType);
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).type.equals(type) && items.get(i).name.equals(findName)) {
					index = i;
					break;
				}
			}
			if (index < 0) {
				Http.error(ex, 404, "element not in collection: " + findType + "/" + findName);
				return null;
			}
			offset = index / pageSize * pageSize;
			limit = pageSize;
		}
		if (offset < 0 || limit <= 0 || (offset > 0 && offset >= items.size())) {
			Http.error(ex, 404, "no such page");
			return null;
		}
		return new int[] { offset, limit };
	}

	private void sendPage(HttpExchange ex, String mime, String key, String base, String extraQuery, String segment,
						  List<Store.Item> items, List<String> cards, int offset, int limit) throws IOException {
		int end = Math.min(items.size(), offset + limit);
		ObjectNode doc = _store.object();
		doc.put("totalNumberOfItems", items.size());
		ArrayNode elements = doc.putArray("elements");
		for (int i = offset; i < end; i++) {
			ObjectNode element = entityDoc(items.get(i), segment);
			element.put("sortValue", String.format("%06d", i));
			Store.Item card = _store.get("cardTemplate", cards.get(i));
			if (card != null) {
				((ObjectNode) element.get("_links")).set("cardTemplate", entityLink(card, segment));
			}
			elements.add(element);
		}
		ObjectNode links = doc.putObject("_links");
		link(links, "self", base + "?offset=" + offset + "&limit=" + limit + "&" + extraQuery);
		if (end < items.size()) {
			link(links, "next", base + "?offset=" + end + "&limit=" + limit + "&" + extraQuery);
		}
		if (offset > 0) {
			int prev = Math.max(0, offset - limit);
			link(links, "prev", base + "?offset=" + prev + "&limit=" + (offset - prev) + "&" + extraQuery);
		}
		metadata(ex, doc, mime, key, "contents");
	}

	/** GET search?query=..: a search collection; GET search/elements?query=..: its pages, as either elements type. */
	private void search(HttpExchange ex, String[] seg, Map<String, String> query, String segment) throws IOException {
		String q = query.getOrDefault("query", "");
		String encoded = Http.encode(q);
		String base = "/publication/" + _pub + "/search";
		Store.Item home = _store.get("view", _store.publication.path("topLevelContent").asText());
		Store.Item layout = home == null ? null : _store.get("layout", home.data.path("layout").asText());
		if (seg.length == 3) {
			ObjectNode doc = _store.object();
			doc.put("entityType", "view");
			doc.put("entityName", "search");
			doc.put("entityId", urn("view", "search"));
			doc.put("version", Integer.toString(Math.abs(q.hashCode())));
			doc.put("publicationId", _pub);
			doc.put("title", "Search: " + q);
			doc.put("isSearch", true);
			doc.put("searchKeyword", q);
			doc.put("openTo", "browsePage");
			ObjectNode links = doc.putObject("_links");
			link(links, "self", base + "?query=" + encoded + "&deviceSegment=" + segment);
			link(links, "elements", base + "/elements?query=" + encoded + "&deviceSegment=" + segment);
			if (layout != null) {
				links.set("layout", entityLink(layout, segment));
			}
			metadata(ex, doc, SEARCH, "view:search", "contents");
		} else if (seg.length == 4 && "elements".equals(seg[3])) {
			List<Store.Item> found = _store.search(q);
			String card = layout == null ? "" : layout.data.path("cardTemplates").path(0).asText();
			List<String> cards = new ArrayList<>();
			for (int i = 0; i < found.size(); i++) {
				cards.add(card);
			}
			int pageSize = home == null ? 10 : home.data.path("pageSize").asInt(10);
			int[] window = window(ex, query, pageSize, found, null, null);
			// a search's first page is asked for as any view's elements, the pages after it as search elements
			String mime = VIEW_ELEMENTS.equalsIgnoreCase(ex.getRequestHeaders().getFirst("Accept")) ? VIEW_ELEMENTS : SEARCH_ELEMENTS;
			if (window != null) {
				sendPage(ex, mime, "view:search", base + "/elements", "query=" + encoded + "&deviceSegment=" + segment,
						segment, found, cards, window[0], window[1]);
			}
		} else {
			Http.error(ex, 404, "no such search resource");
		}
	}

	// ---------------------------------------------------------------- content and images

	private void content(HttpExchange ex, Store.Item item, String href) throws IOException {
		List<Store.ContentFile> files = _store.contentFiles(item);
		JsonNode content = item.data.path("content");
		String modified = item.data.path("modified").asText();
		if ("manifest.xml".equals(href)) {
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			xml.append("<manifest version=\"3.0.0\" targetViewer=\"33.0.0\" dateModified=\"").append(Http.xml(modified)).append("\">\n");
			xml.append("  <index type=\"").append(Http.xml(content.path("indexType").asText())).append("\" href=\"")
					.append(Http.xml(content.path("index").asText())).append("\"/>\n");
			if (content.has("overlays")) {
				xml.append("  <overlays href=\"").append(Http.xml(content.path("overlays").asText())).append("\"/>\n");
			}
			xml.append("  <resources>\n");
			for (Store.ContentFile f : files) {
				xml.append("    <resource href=\"").append(Http.xml(f.href)).append("\" type=\"").append(f.type)
						.append("\" length=\"").append(f.length).append("\" md5=\"").append(f.md5).append("\"/>\n");
			}
			xml.append("  </resources>\n</manifest>\n");
			Http.send(ex, 200, "application/xml", xml.toString().getBytes(StandardCharsets.UTF_8));
		} else if ("manifest.json".equals(href)) {
			ObjectNode doc = _store.object();
			doc.put("version", "3.0.0");
			doc.put("targetViewer", "33.0.0");
			doc.put("dateModified", modified);
			ArrayNode resources = doc.putObject("_links").putArray("resources");
			// a shared resource's files are fetched by their hrefs: paths below the edge base
			String prefix = "sharedResource".equals(item.type) ? entityPath(item) + "/contents/" : "";
			for (Store.ContentFile f : files) {
				resources.addObject().put("href", prefix + f.href).put("type", f.type).put("length", f.length).put("md5", f.md5);
			}
			for (JsonNode shared : content.path("sharedResources")) {
				resources.addObject().put("href", "/publication/" + _pub + "/sharedResource/" + shared.asText()).put("type", SYMBOLIC_LINK);
			}
			Http.send(ex, 200, "application/json", _store.mapper.writeValueAsBytes(doc));
		} else {
			Store.ContentFile f = _store.contentFile(item, href);
			if (f == null) {
				Http.error(ex, 404, "no such file in the package: " + href);
			} else {
				Http.send(ex, 200, f.type, Files.readAllBytes(f.file.toPath()));
			}
		}
	}

	private void image(HttpExchange ex, String key, JsonNode declared, Map<String, String> query) throws IOException {
		if (declared.isMissingNode()) {
			Http.error(ex, 404, "no such image");
			return;
		}
		int w = declared.path("width").asInt(256), h = declared.path("height").asInt(256);
		int width = w;
		try {
			width = Integer.parseInt(query.getOrDefault("width", Integer.toString(w)));
		} catch (NumberFormatException e) {
			// an unreadable width keeps the declared size
		}
		width = Math.max(1, Math.min(width, MAX_IMAGE_SIDE));
		int height = Math.max(1, Math.min(h * width / Math.max(1, w), MAX_IMAGE_SIDE));
		// Every image request is answered with a generated PNG sized from the declared width and
		// height, unlike a real image service, which sends the stored image itself; e.g. a
		// declared 1024x768 asked for with width=512 gives a 512x384 placeholder.
		Http.send(ex, 200, "image/png", Placeholder.png(key + Http.lastSegment(ex), width, height));
	}

	/** A token's scope for the item: a protected item's content is for a request whose ticket (checked in handle) entitles one of its product ids. */
	private static String scope(HttpExchange ex, Store.Item item) {
		String product = EdgeAuth.product(ex.getRequestHeaders().getFirst(EdgeAuth.TICKET_HEADER));
		boolean entitled = false;
		for (JsonNode id : item.metadata().path("productIds")) {
			entitled |= id.asText().equals(product);
		}
		return item.isProtected() && !entitled ? "metadata" : "contents";
	}

	/**
	 * Sends a metadata document: the Content-Type is the document's versioned MIME type, and a request
	 * whose Accept names another type gets 406. The answer carries a new edge-auth token.
	 */
	private void metadata(HttpExchange ex, ObjectNode doc, String mime, String key, String scope) throws IOException {
		String accept = ex.getRequestHeaders().getFirst("Accept");
		if (accept != null && !accept.trim().isEmpty() && !accept.equalsIgnoreCase(mime) && !accept.contains("*/*")) {
			Http.error(ex, 406, "this resource is " + mime + ", not " + accept);
			return;
		}
		String[] token = _auth.issue(key, scope);
		ex.getResponseHeaders().set("x-dps-edgeauth-token", token[0]);
		ex.getResponseHeaders().set("x-dps-edgeauth-expires-at", token[1]);
		ex.getResponseHeaders().set("x-dps-edgeauth-scope", token[2]);
		Http.send(ex, 200, mime, _store.mapper.writeValueAsBytes(doc));
	}
}
