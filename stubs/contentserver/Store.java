package contentserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The publication the content server stands in for, read from the files under its data folder:
 * publication.json, accounts.json, entities/{entityType}/{entityName}.json and, for articles and
 * dynamic banners and shared resources, the content package files under content/{entityType}/{entityName}/.
 */
final class Store {

	/** The entity types of the delivery service, as its hrefs spell them. */
	static final List<String> ENTITY_TYPES = Arrays.asList("view", "layout", "cardTemplate", "article", "banner", "dynamicBanner", "sharedResource");

	/** The metadata fields search looks in. */
	static final List<String> SEARCHED_FIELDS = Arrays.asList("title", "shortTitle", "shortAbstract", "abstract",
			"keywords", "author", "department", "category", "articleText");

	/** One stored entity: its type, name and the file's JSON. */
	static final class Item {
		final String type;
		final String name;
		final JsonNode data;

		Item(String type, String name, JsonNode data) {
			this.type = type;
			this.name = name;
			this.data = data;
		}

		String version() {
			return data.path("version").asText("1");
		}

		JsonNode metadata() {
			return data.path("metadata");
		}

		boolean isProtected() {
			return "article".equals(type) && "protected".equalsIgnoreCase(metadata().path("accessState").asText());
		}

		boolean hasContent() {
			return data.has("content");
		}
	}

	/** One file of a content package, with what a manifest says of it. */
	static final class ContentFile {
		final String href;
		final String type;
		final File file;
		final long length;
		final String md5;

		ContentFile(String href, String type, File file, long length, String md5) {
			this.href = href;
			this.type = type;
			this.file = file;
			this.length = length;
			this.md5 = md5;
		}
	}

	final ObjectMapper mapper = new ObjectMapper();
	final File dataDir;
	final JsonNode publication;
	final String projectId;
	final JsonNode accounts;
	private final Map<String, Item> _items = new LinkedHashMap<>();

	Store(File dataDir) throws IOException {
		this.dataDir = dataDir;
		publication = mapper.readTree(new File(dataDir, "publication.json"));
		projectId = publication.path("name").asText();
		accounts = mapper.readTree(new File(dataDir, "accounts.json"));
		for (String type : ENTITY_TYPES) {
			File[] files = new File(dataDir, "entities/" + type).listFiles();
			if (files == null) {
				continue;
			}
			Arrays.sort(files);
			for (File f : files) {
				if (f.getName().endsWith(".json")) {
					String name = f.getName().substring(0, f.getName().length() - ".json".length());
					_items.put(key(type, name), new Item(type, name, mapper.readTree(f)));
				}
			}
		}
	}

	private static String key(String type, String name) {
		return type + ":" + name;
	}

	/** The canonical type name for a type as a request spells it ("cardtemplate", "collection"), or null. */
	static String canonicalType(String requested) {
		if ("collection".equalsIgnoreCase(requested) || "filteredCollection".equalsIgnoreCase(requested)) {
			return "view";
		}
		for (String t : ENTITY_TYPES) {
			if (t.equalsIgnoreCase(requested)) {
				return t;
			}
		}
		return null;
	}

	Item get(String type, String name) {
		String t = canonicalType(type);
		return t == null ? null : _items.get(key(t, name));
	}

	/** An "entityType:entityName" reference of a data file. */
	Item ref(String reference) {
		int colon = reference.indexOf(':');
		return colon < 0 ? null : get(reference.substring(0, colon), reference.substring(colon + 1));
	}

	List<Item> all() {
		return new ArrayList<>(_items.values());
	}

	/**
	 * The articles whose stored metadata holds every word of the query (case-insensitive), in data
	 * order. Articles hidden from the browse page are left out.
	 */
	List<Item> search(String query) {
		List<Item> found = new ArrayList<>();
		String[] words = query == null ? new String[0] : query.toLowerCase(Locale.ROOT).trim().split("\\s+");
		if (words.length == 0 || words[0].isEmpty()) {
			return found;
		}
		for (Item item : _items.values()) {
			if (!"article".equals(item.type) || item.metadata().path("hideFromBrowsePage").asBoolean(false)) {
				continue;
			}
			StringBuilder text = new StringBuilder(item.name);
			for (String field : SEARCHED_FIELDS) {
				JsonNode value = item.metadata().path(field);
				if (value.isArray()) {
					for (JsonNode v : value) {
						text.append(' ').append(v.asText());
					}
				} else {
					text.append(' ').append(value.asText());
				}
			}
			String haystack = text.toString().toLowerCase(Locale.ROOT);
			boolean all = true;
			for (String w : words) {
				all &= haystack.contains(w);
			}
			if (all) {
				found.add(item);
			}
		}
		return found;
	}

	/** The files of an entity's content package, sorted by href; empty when it has none. */
	List<ContentFile> contentFiles(Item item) throws IOException {
		List<ContentFile> files = new ArrayList<>();
		File root = new File(dataDir, "content/" + item.type + "/" + item.name);
		if (item.hasContent() && root.isDirectory()) {
			collect(root, "", files);
		}
		files.sort((a, b) -> a.href.compareTo(b.href));
		return files;
	}

	private void collect(File dir, String prefix, List<ContentFile> out) throws IOException {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				collect(f, prefix + f.getName() + "/", out);
			} else {
				byte[] bytes = Files.readAllBytes(f.toPath());
				out.add(new ContentFile(prefix + f.getName(), mimeOf(f.getName()), f, bytes.length, md5Hex(bytes)));
			}
		}
	}

	ContentFile contentFile(Item item, String href) throws IOException {
		for (ContentFile f : contentFiles(item)) {
			if (f.href.equals(href)) {
				return f;
			}
		}
		return null;
	}

	static String mimeOf(String fileName) {
		String n = fileName.toLowerCase(Locale.ROOT);
		if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html";
		if (n.endsWith(".css")) return "text/css";
		if (n.endsWith(".js")) return "application/javascript";
		if (n.endsWith(".json")) return "application/json";
		if (n.endsWith(".xml")) return "application/xml";
		if (n.endsWith(".pdf")) return "application/pdf";
		if (n.endsWith(".png")) return "image/png";
		if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
		return "application/octet-stream";
	}

	static String md5Hex(byte[] bytes) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	ObjectNode object() {
		return mapper.createObjectNode();
	}
}
