/*
 * Builds its page list and link annotations by scanning the raw file for "N G obj" headers and
 * parsing each object, instead of reading the cross-reference table as the real renderer does,
 * then answers page counts and links from that list. Pages are never rasterized, so drawPage shows
 * no content.
 */
package com.adobe.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

/**
 * Stand-in for the PDF renderer's document core (com.adobe.mupdf.MuPDFCore). No renderer is
 * rebuilt here: the file is read plainly for its page tree (page count), each page's /MediaBox and
 * its /Link annotations (URI, GoTo and GoToR actions or /Dest arrays), including objects packed in
 * Flate-compressed object streams. drawPage paints a plain page.
 */
public class MuPDFCore {

	private List<Map<String, Object>> _pages = new ArrayList<>();
	private Map<Integer, Object> _objects = new HashMap<>();
	private final Map<Integer, Integer> _pageIndexByObject = new HashMap<>();

	public MuPDFCore(Context context, String filename) throws Exception {
		byte[] data = readFile(filename);
		String text = new String(data, StandardCharsets.ISO_8859_1);
		if (!text.startsWith("%PDF-")) {
			throw new Exception("Not a PDF file: " + filename);
		}
		readObjects(text);
		readPages(text);
		if (_pages.isEmpty()) {
			throw new Exception("No pages found in " + filename);
		}
	}

	public int countPages() {
		return _pages.size();
	}

	/**
	 * The links of a page, in page units from the page's top left; an empty array when it has none.
	 */
	public LinkInfo[] getPageLinks(int page) {
		Map<String, Object> pageDict = _pages.get(page);
		float[] box = mediaBox(pageDict);
		List<LinkInfo> links = new ArrayList<>();
		Object annots = resolve(pageDict.get("Annots"));
		if (annots instanceof List) {
			for (Object item : (List<?>) annots) {
				Object annot = resolve(item);
				if (annot instanceof Map) {
					LinkInfo link = linkFor((Map<?, ?>) annot, box);
					if (link != null) {
						links.add(link);
					}
				}
			}
		}
		return links.toArray(new LinkInfo[links.size()]);
	}

	/**
	 * Paints the requested patch of the page at the given page size: white for a page, clear for
	 * an overlay, whose background the page below shows through.
	 */
	public void drawPage(Bitmap bitmap, int page, int pageW, int pageH, int patchX, int patchY, int patchW,
			int patchH, boolean isOverlay) {
		if (page < 0 || page >= _pages.size()) {
			throw new IllegalArgumentException("No page " + page);
		}
		// pageW, pageH and the patch arguments are ignored and the whole bitmap is filled with one
		// colour; the real renderer draws the page's content into the requested patch.
		bitmap.eraseColor(isOverlay ? Color.TRANSPARENT : Color.WHITE);
	}

	public void onDestroy() {
		// Only drops the parsed page and object maps; the real core frees the native document it
		// holds here.
		_pages = new ArrayList<>();
		_objects = new HashMap<>();
	}

	// Reading the file
	// ^^^^^^^^^^^^^^^^

	private static byte[] readFile(String filename) throws IOException {
		InputStream in = new FileInputStream(new File(filename));
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static final Pattern OBJECT_HEADER = Pattern.compile("(?<![0-9])(\\d+)\\s+\\d+\\s+obj\\b");

	private void readObjects(String text) {
		Matcher m = OBJECT_HEADER.matcher(text);
		while (m.find()) {
			int number = Integer.parseInt(m.group(1));
			Parser parser = new Parser(text, m.end());
			try {
				Object value = parser.next();
				_objects.put(number, value);
				if (value instanceof Map && "ObjStm".equals(((Map<?, ?>) value).get("Type"))) {
					String stream = parser.streamAfter();
					if (stream != null) {
						readObjectStream((Map<?, ?>) value, stream);
					}
				}
			} catch (RuntimeException e) {
				// not an object after all (the header matched inside binary data)
			}
		}
	}

	private void readObjectStream(Map<?, ?> dict, String raw) {
		String data = "FlateDecode".equals(dict.get("Filter")) ? inflate(raw) : raw;
		if (data == null || !(dict.get("N") instanceof Double) || !(dict.get("First") instanceof Double)) {
			return;
		}
		int count = ((Double) dict.get("N")).intValue();
		int first = ((Double) dict.get("First")).intValue();
		Parser header = new Parser(data, 0);
		int[] numbers = new int[count];
		int[] offsets = new int[count];
		for (int i = 0; i < count; i++) {
			numbers[i] = ((Double) header.next()).intValue();
			offsets[i] = ((Double) header.next()).intValue();
		}
		for (int i = 0; i < count; i++) {
			if (!_objects.containsKey(numbers[i])) {
				_objects.put(numbers[i], new Parser(data, first + offsets[i]).next());
			}
		}
	}

	private static String inflate(String raw) {
		Inflater inflater = new Inflater();
		inflater.setInput(raw.getBytes(StandardCharsets.ISO_8859_1));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buffer);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					break;
				}
				out.write(buffer, 0, n);
			}
		} catch (Exception e) {
			return null;
		} finally {
			inflater.end();
		}
		return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	private void readPages(String text) {
		Object root = null;
		int trailer = text.lastIndexOf("/Root");
		if (trailer >= 0) {
			Object ref = new Parser(text, trailer + 5).next();
			root = resolve(ref);
		}
		if (!(root instanceof Map)) {
			for (Object object : _objects.values()) {
				if (object instanceof Map && "Catalog".equals(((Map<?, ?>) object).get("Type"))) {
					root = object;
				}
			}
		}
		if (root instanceof Map) {
			addPages(((Map<?, ?>) root).get("Pages"), new HashSet<Integer>());
		}
	}

	@SuppressWarnings("unchecked")
	private void addPages(Object node, Set<Integer> seen) {
		if (node instanceof Ref && !seen.add(((Ref) node).number)) {
			return;
		}
		Object value = resolve(node);
		if (!(value instanceof Map)) {
			return;
		}
		Map<String, Object> dict = (Map<String, Object>) value;
		Object kids = resolve(dict.get("Kids"));
		if ("Pages".equals(dict.get("Type")) || kids instanceof List) {
			if (kids instanceof List) {
				for (Object kid : (List<?>) kids) {
					addPages(kid, seen);
				}
			}
		} else {
			if (node instanceof Ref) {
				_pageIndexByObject.put(((Ref) node).number, _pages.size());
			}
			_pages.add(dict);
		}
	}

	/**
	 * The page's /MediaBox, inherited from its parents when the page has none; US Letter when no
	 * node names one.
	 */
	private float[] mediaBox(Map<?, ?> page) {
		Object node = page;
		for (int depth = 0; depth < 32 && node instanceof Map; depth++) {
			Object box = resolve(((Map<?, ?>) node).get("MediaBox"));
			float[] values = numbers(box, 4);
			if (values != null) {
				return new float[] { Math.min(values[0], values[2]), Math.min(values[1], values[3]),
						Math.max(values[0], values[2]), Math.max(values[1], values[3]) };
			}
			node = resolve(((Map<?, ?>) node).get("Parent"));
		}
		return new float[] { 0, 0, 612, 792 };
	}

	private float[] numbers(Object value, int count) {
		if (!(value instanceof List) || ((List<?>) value).size() < count) {
			return null;
		}
		float[] result = new float[count];
		for (int i = 0; i < count; i++) {
			Object item = resolve(((List<?>) value).get(i));
			if (!(item instanceof Double)) {
				return null;
			}
			result[i] = ((Double) item).floatValue();
		}
		return result;
	}

	private LinkInfo linkFor(Map<?, ?> annot, float[] box) {
		if (!"Link".equals(annot.get("Subtype"))) {
			return null;
		}
		float[] rect = numbers(resolve(annot.get("Rect")), 4);
		if (rect == null) {
			return null;
		}
		// PDF space runs up from the box's bottom left; link rects run down from its top left.
		float left = Math.min(rect[0], rect[2]) - box[0];
		float right = Math.max(rect[0], rect[2]) - box[0];
		float top = box[3] - Math.max(rect[1], rect[3]);
		float bottom = box[3] - Math.min(rect[1], rect[3]);

		Object action = resolve(annot.get("A"));
		if (action instanceof Map) {
			Map<?, ?> a = (Map<?, ?>) action;
			Object type = a.get("S");
			if ("URI".equals(type)) {
				Object uri = resolve(a.get("URI"));
				return uri instanceof PdfString ? new LinkInfoExternal(left, top, right, bottom, uri.toString()) : null;
			} else if ("GoTo".equals(type)) {
				int page = pageOf(a.get("D"));
				return page >= 0 ? new LinkInfoInternal(left, top, right, bottom, page) : null;
			} else if ("GoToR".equals(type)) {
				Object file = resolve(a.get("F"));
				if (file instanceof Map) {
					file = resolve(((Map<?, ?>) file).get("F"));
				}
				Object dest = resolve(a.get("D"));
				int page = 0;
				if (dest instanceof List && !((List<?>) dest).isEmpty() && ((List<?>) dest).get(0) instanceof Double) {
					page = ((Double) ((List<?>) dest).get(0)).intValue();
				}
				return file == null ? null
						: new LinkInfoRemote(left, top, right, bottom, file.toString(), page, Boolean.TRUE.equals(a.get("NewWindow")));
			}
			return null;
		}
		int page = pageOf(annot.get("Dest"));
		return page >= 0 ? new LinkInfoInternal(left, top, right, bottom, page) : null;
	}

	/** A destination array's page as an index from 0, or -1 when it cannot be read. */
	private int pageOf(Object dest) {
		Object value = resolve(dest);
		if (value instanceof Map) {
			value = resolve(((Map<?, ?>) value).get("D"));
		}
		if (value instanceof List && !((List<?>) value).isEmpty()) {
			Object first = ((List<?>) value).get(0);
			if (first instanceof Ref) {
				Integer index = _pageIndexByObject.get(((Ref) first).number);
				return index == null ? -1 : index;
			}
			if (first instanceof Double) {
				return ((Double) first).intValue();
			}
		}
		return -1;
	}

	private Object resolve(Object value) {
		for (int depth = 0; depth < 16 && value instanceof Ref; depth++) {
			value = _objects.get(((Ref) value).number);
		}
		return value;
	}

	// Syntax
	// ^^^^^^

	private static final class Ref {
		final int number;

		Ref(int number) {
			this.number = number;
		}
	}

	private static final class PdfString {
		final String value;

		PdfString(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	/**
	 * Reads one value at a time: dictionaries as maps keyed by name without the slash, arrays as
	 * lists, names as strings, numbers as doubles, strings as PdfString, "N G R" as Ref.
	 */
	private static final class Parser {
		private final String _s;
		private int _p;

		Parser(String s, int position) {
			_s = s;
			_p = position;
		}

		private void skipSpace() {
			while (_p < _s.length()) {
				char c = _s.charAt(_p);
				if (c == '%') {
					while (_p < _s.length() && _s.charAt(_p) != '\n' && _s.charAt(_p) != '\r') {
						_p++;
					}
				} else if (Character.isWhitespace(c) || c == 0) {
					_p++;
				} else {
					break;
				}
			}
		}

		private static boolean isDelimiter(char c) {
			return Character.isWhitespace(c) || "()<>[]{}/%".indexOf(c) >= 0;
		}

		private String token() {
			int start = _p;
			while (_p < _s.length() && !isDelimiter(_s.charAt(_p))) {
				_p++;
			}
			return _s.substring(start, _p);
		}

		Object next() {
			skipSpace();
			if (_p >= _s.length()) {
				throw new IllegalStateException("end of data");
			}
			char c = _s.charAt(_p);
			if (c == '<' && _s.startsWith("<<", _p)) {
				_p += 2;
				Map<String, Object> dict = new HashMap<>();
				while (true) {
					skipSpace();
					if (_s.startsWith(">>", _p)) {
						_p += 2;
						return dict;
					}
					Object key = next();
					if (!(key instanceof String)) {
						throw new IllegalStateException("dictionary key expected");
					}
					dict.put((String) key, next());
				}
			} else if (c == '<') {
				int end = _s.indexOf('>', _p);
				String hex = _s.substring(_p + 1, end).replaceAll("\\s", "");
				_p = end + 1;
				StringBuilder b = new StringBuilder();
				for (int i = 0; i + 1 < hex.length() + 1; i += 2) {
					String pair = i + 1 < hex.length() ? hex.substring(i, i + 2) : hex.substring(i) + "0";
					b.append((char) Integer.parseInt(pair, 16));
				}
				return new PdfString(b.toString());
			} else if (c == '[') {
				_p++;
				List<Object> list = new ArrayList<>();
				while (true) {
					skipSpace();
					if (_s.charAt(_p) == ']') {
						_p++;
						return list;
					}
					list.add(next());
				}
			} else if (c == '(') {
				return literal();
			} else if (c == '/') {
				_p++;
				return token();
			} else {
				String word = token();
				if (word.isEmpty()) {
					throw new IllegalStateException("unexpected " + c);
				}
				if (word.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)")) {
					if (word.matches("\\d+")) {
						int mark = _p;
						skipSpace();
						String generation = token();
						skipSpace();
						if (generation.matches("\\d+") && _p < _s.length() && _s.charAt(_p) == 'R'
								&& (_p + 1 >= _s.length() || isDelimiter(_s.charAt(_p + 1)))) {
							_p++;
							return new Ref(Integer.parseInt(word));
						}
						_p = mark;
					}
					return Double.valueOf(word);
				}
				if ("true".equals(word) || "false".equals(word)) {
					return Boolean.valueOf(word);
				}
				if ("null".equals(word)) {
					return null;
				}
				throw new IllegalStateException("unexpected " + word);
			}
		}

		private PdfString literal() {
			StringBuilder b = new StringBuilder();
			int depth = 0;
			_p++;
			while (_p < _s.length()) {
				char c = _s.charAt(_p++);
				if (c == '\\' && _p < _s.length()) {
					char e = _s.charAt(_p++);
					switch (e) {
						case 'n': b.append('\n'); break;
						case 'r': b.append('\r'); break;
						case 't': b.append('\t'); break;
						case 'b': b.append('\b'); break;
						case 'f': b.append('\f'); break;
						case '\r': if (_p < _s.length() && _s.charAt(_p) == '\n') _p++; break;
						case '\n': break;
						default:
							if (e >= '0' && e <= '7') {
								int value = e - '0';
								for (int i = 0; i < 2 && _p < _s.length() && _s.charAt(_p) >= '0' && _s.charAt(_p) <= '7'; i++) {
									value = value * 8 + (_s.charAt(_p++) - '0');
								}
								b.append((char) (value & 0xff));
							} else {
								b.append(e);
							}
					}
				} else if (c == '(') {
					depth++;
					b.append(c);
				} else if (c == ')') {
					if (depth == 0) {
						break;
					}
					depth--;
					b.append(c);
				} else {
					b.append(c);
				}
			}
			return new PdfString(b.toString());
		}

		/** The raw data of a stream that follows the value just read, or null when none does. */
		String streamAfter() {
			skipSpace();
			if (!_s.startsWith("stream", _p)) {
				return null;
			}
			int start = _p + 6;
			if (_s.startsWith("\r\n", start)) {
				start += 2;
			} else if (start < _s.length() && (_s.charAt(start) == '\n' || _s.charAt(start) == '\r')) {
				start++;
			}
			int end = _s.indexOf("endstream", start);
			return end < 0 ? null : _s.substring(start, end);
		}
	}
}
