package contentserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashMap;
import java.util.Map;

/** What the logging, push registration and receipt calls sent, kept in order and readable back. */
final class Received {

	private final ObjectMapper _mapper;
	private final Map<String, ArrayNode> _kinds = new LinkedHashMap<>();

	Received(ObjectMapper mapper) {
		_mapper = mapper;
	}

	synchronized void add(String kind, Map<String, String> params, String body) {
		ObjectNode entry = _kinds.computeIfAbsent(kind, k -> _mapper.createArrayNode()).addObject();
		entry.put("receivedAt", System.currentTimeMillis());
		ObjectNode p = entry.putObject("params");
		params.forEach(p::put);
		if (body != null && !body.isEmpty()) {
			entry.put("body", body);
		}
	}

	/** The entries of one kind as a JSON array (empty when nothing came). */
	synchronized byte[] json(String kind) throws com.fasterxml.jackson.core.JsonProcessingException {
		ArrayNode entries = _kinds.get(kind);
		return _mapper.writeValueAsBytes(entries == null ? _mapper.createArrayNode() : entries);
	}
}
