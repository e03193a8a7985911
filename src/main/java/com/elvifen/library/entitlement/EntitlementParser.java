package com.elvifen.library.entitlement;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvifen.library.purchasing.Receipt;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads the JSON answers of the entitlement server and writes the JSON bodies EntitlementService
 * sends to it. The shapes are listed at the top of EntitlementService.
 */
@Singleton
public class EntitlementParser
{
	private final ObjectMapper _mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	@Inject
	public EntitlementParser()
	{
	}

	/**
	 * The project's settings as the entitlement server gives them: its access ticket and how its
	 * users sign in.
	 */
	public static class ProjectInfo
	{
		public ProjectAccessTicket	accessTicket	= null;
		public Authentication		authentication	= new Authentication();
		/** The token of a web sign-in made on this device, or null. */
		public String				authToken		= null;

		public static class Authentication
		{
			public boolean	enabled			= false;
			public boolean	required		= false;
			public boolean	usesWebView		= false;
			/** Host of the direct sign-in service (DirectEntitlementService adds /SignInWithCredentials). */
			public String	signInUrl		= null;
			/** URI template of the web sign-in page (WebViewAuthenticationFragment expands it). */
			public String	webSignInUrl	= null;
		}
	}

	/**
	 * Reads an answer into one of the EntitlementResponse types by its public fields.
	 */
	public <T extends EntitlementResponse> T parseResponse(InputStream inputStream, Class<T> type)
		throws IOException
	{
		T response = _mapper.readValue(inputStream, type);
		if (response == null)
		{
			throw new IOException("Empty " + type.getSimpleName());
		}
		return response;
	}

	/**
	 * subscriptionState is a JSON object in the answer and is kept as its JSON text; a missing or
	 * null state stays null.
	 */
	public SubscriptionsResponse parseSubscriptions(InputStream inputStream)
		throws IOException
	{
		JsonNode root = readTree(inputStream);
		SubscriptionsResponse response = new SubscriptionsResponse();
		JsonNode state = root.get("subscriptionState");
		if (state != null && !state.isNull())
		{
			response.subscriptionState = state.toString();
		}
		return response;
	}

	/**
	 * Reads {"offers": [...]}; a missing list gives an empty one.
	 */
	public List<Offer> parseOffers(InputStream inputStream)
		throws IOException
	{
		JsonNode offers = readTree(inputStream).get("offers");
		List<Offer> result = new ArrayList<Offer>();
		if (offers != null && offers.isArray())
		{
			for (JsonNode offer : offers)
			{
				result.add(_mapper.treeToValue(offer, Offer.class));
			}
		}
		return result;
	}

	public ProjectInfo parseProjectInfo(InputStream inputStream)
		throws IOException
	{
		ProjectInfo info = _mapper.readValue(inputStream, ProjectInfo.class);
		if (info == null)
		{
			throw new IOException("Empty project info");
		}
		if (info.authentication == null)
		{
			info.authentication = new ProjectInfo.Authentication();
		}
		return info;
	}

	/**
	 * Reads the token of a {"authToken": "..."} answer, or null.
	 */
	public String parseAuthToken(InputStream inputStream)
		throws IOException
	{
		JsonNode token = readTree(inputStream).get("authToken");
		return token == null || token.isNull() ? null : token.asText();
	}

	public String createReceiptPayload(String store, Receipt receipt)
		throws IOException
	{
		Map<String, Object> payload = new LinkedHashMap<String, Object>();
		payload.put("store", store);
		payload.put("productId", receipt.productId);
		payload.put("purchaseData", receipt.purchaseData);
		payload.put("signature", receipt.signature);
		return _mapper.writeValueAsString(payload);
	}

	public String createVisibilityPayload(Map<String, String> restrictedContent)
		throws IOException
	{
		return _mapper.writeValueAsString(restrictedContent);
	}

	public String createArticleViewedPayload(String articleName)
		throws IOException
	{
		Map<String, Object> payload = new LinkedHashMap<String, Object>();
		payload.put("articleName", articleName);
		return _mapper.writeValueAsString(payload);
	}

	private JsonNode readTree(InputStream inputStream)
		throws IOException
	{
		JsonNode root = _mapper.readTree(inputStream);
		if (root == null || !root.isObject())
		{
			throw new IOException("Expected a JSON object");
		}
		return root;
	}
}
