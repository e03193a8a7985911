package contentserver;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The delivery service's edge-auth tokens: each metadata answer issues one (x-dps-edgeauth-token,
 * -expires-at in epoch seconds, -scope). A token's scope is "contents" only for an entity whose
 * content the caller may read; a protected article gets "metadata", so its content requests are
 * refused, unless the request's signed ticket entitles one of the article's product ids.
 */
final class EdgeAuth {

	static final String TOKEN_HEADER = "x-dps-edgeauth-token";
	static final long LIFETIME_SECONDS = 3600;

	/** What a token grants: the scope, for which entity ("type:name") and until when (epoch s). */
	static final class Grant {
		final String scope;
		final String entity;
		final long expiresAt;

		Grant(String scope, String entity, long expiresAt) {
			this.scope = scope;
			this.entity = entity;
			this.expiresAt = expiresAt;
		}

		boolean allowsContentOf(String entityKey) {
			return "contents".equals(scope) && entityKey.equals(entity);
		}
	}

	/** The delivery headers of a signed ticket (EntitlementService's names); the ticket is base64. */
	static final String SIGNATURE_HEADER = "x-dps-signature";
	static final String SIGNING_KEY_ID_HEADER = "x-dps-signing-key-id";
	static final String TICKET_HEADER = "x-dps-ticket";
	static final String SIGNING_KEY_ID = "contentserver-1";

	private final Map<String, Grant> _grants = new ConcurrentHashMap<>();
	private final byte[] _signingKey;

	/**
	 * The signing key comes from the served publication (its id and data folder), so tickets the app
	 * keeps stay valid when the server is started again on the same data.
	 */
	EdgeAuth(String projectId, String dataPath) {
		try {
			_signingKey = MessageDigest.getInstance("SHA-256").digest((projectId + "|" + dataPath).getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Signs a ticket the entitlement service hands out (HMAC-SHA256, base64). */
	String sign(String ticket) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(_signingKey, "HmacSHA256"));
			return Base64.getEncoder().encodeToString(mac.doFinal(ticket.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Whether the ticket headers sent (if any) are this server's: true when none were sent, false when
	 * the signature, key id or base64 ticket do not match.
	 */
	boolean ticketValid(String signature, String keyId, String base64Ticket) {
		if (signature == null && keyId == null && base64Ticket == null) {
			return true;
		}
		String ticket = ticket(base64Ticket);
		return ticket != null && SIGNING_KEY_ID.equals(keyId) && !ticket.isEmpty() && sign(ticket).equals(signature);
	}

	/** The product a ticket sent entitles (its "product=" part, as the entitlement service signs it); null for none. */
	static String product(String base64Ticket) {
		String ticket = ticket(base64Ticket);
		for (String part : ticket == null ? new String[0] : ticket.split(";")) {
			if (part.startsWith("product=")) {
				return part.substring("product=".length());
			}
		}
		return null;
	}

	/** The ticket a base64 header value holds ("" for none sent); null when it is not base64. */
	private static String ticket(String base64Ticket) {
		try {
			return new String(Base64.getDecoder().decode(base64Ticket == null ? "" : base64Ticket), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Issues a token for the entity; returns its header values: token, expires-at, scope. */
	String[] issue(String entityKey, String scope) {
		long expiresAt = System.currentTimeMillis() / 1000 + LIFETIME_SECONDS;
		String token = UUID.randomUUID().toString();
		_grants.put(token, new Grant(scope, entityKey, expiresAt));
		return new String[] { token, Long.toString(expiresAt), scope };
	}

	/**
	 * The grant of a token that was sent; null when none was sent. An unknown or expired token gives
	 * {@link #INVALID}, which the delivery handler answers with 401.
	 */
	Grant check(String token) {
		if (token == null || token.isEmpty()) {
			return null;
		}
		Grant grant = _grants.get(token);
		if (grant == null || grant.expiresAt <= System.currentTimeMillis() / 1000) {
			return INVALID;
		}
		return grant;
	}

	static final Grant INVALID = new Grant("none", "", 0);
}
