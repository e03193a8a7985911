package com.elvifen.library.debug.log;

/*
 * Format string to generate, for example:
 *       DpsLog.d( DpsLogCategory.ACTIVITY, "This is a test, name = %s, time = %d", name, time );
 *
 * The log calls do the formatting if and only if the category is enabled.
 */
public enum DpsLogCategory {

	// These are the common tags that we can use. Too many of them is not good but that is only as useful as the need.
	// All tags should be less than 23 chars. Long tags will be trimmed.
	ACQUISITION_TRACKING("ACQUISITION_TRACKING", true), // Log content click coming from a trigger.
	ACTIVITY("ACTIVITY"), // Log messages about the activity
	ANALYTICS("ANALYTICS", false), // Just additional logging of analytics
	ARTICLE_CONTROLLER("ARTICLE_CONTROLLER"), // Log messages from the article controller
	ARTICLE_UPDATE("ARTICLE_UPDATE"), // For logging article updates
	ARTICLE_VIEW("ARTICLE_VIEW"), // Log messages from ArticleView
	AUDIO("AUDIO"), // Log audio play
	AUTHENTICATION("AUTHENTICATION"), // Log messages about authentication
	AUTH_VIEW("AUTH_VIEW"), // Log messages about the authentication view
	BACKDOOR("BACKDOOR"), // Backdoor
	
	/**
	 * Disabled: every DpsLog call with this category returns before formatting.
	 */
	BITMAP_POOLING("BITMAP_POOLING", false),

	BROWSE_PAGE_DOWNLOAD("BROWSE_PAGE_DOWNLOAD"), // Log messages about Shelf Page and FillPage downloads
	BROWSE_VIEW("BROWSE_VIEW"), // Log messages about browse views
	CARD_VIEW("CARD_VIEW"), // Log messages about Card views
	CHUNKS("CHUNKS"), // Log messages about chunks
	CHROME_CUSTOMIZATION("CHROME_CUSTOMIZATION", true), // Log messages about chrome customization
	CONFIG("CONFIG"), // Log messages about configuration files
	CONTENT_DOWNLOAD("CONTENT_DOWNLOAD"), // Log messages about downloading of content
	CONTENT_LIFECYCLE("CONTENT_LIFECYCLE"), //Log messages about entering the viewport, etc.
	CONTENT_PROCESSING("CONTENT_PROCESSING"), // Log messages about processing or transforming of content controllers
	CONTENT_UPDATE("CONTENT_UPDATE"), // For logging content updates
	DATABASE("DATABASE"), // Log database interactions
	DELIVERY("DELIVERY"), // Log messages about performing deliveries
	DOWNLOAD("DOWNLOAD"), // Log messages about downloads
	
	/**
	 * Exactly 23 characters, the longest tag kept whole.
	 */
	IMAGE_SIZE_OPTIMIZATION("IMAGE_SIZE_OPTIMIZATION", false), // Log the size bounds for image size optimisation.
	DRAWER("DRAWER"), // Log messages about the drawer
	ENTITLEMENT("ENTITLEMENT"), // Log messages about entitlements
	ENTITY_DOWNLOAD("ENTITY_DOWNLOAD"), // Log messages about downloads of any entity at any level : site, newsstand, issue.
	EXTERNAL_INTENT_HANDLER("EXTERNAL_INTENT_HANDLER"), // Log messages related to the handling of external intents
	FILE_PURGE("FILE_PURGE"), // Log messages related to purging old and unused folders and files
	FILTERED_COLLECTIONS("FILTERED_COLLECTIONS"), // Log messages about Filtered collections
	FRAGMENT("FRAGMENT"), // Log messages about Fragments
	GESTURE("GESTURE", false), // Log messages related to Gestures
	HTML("HTML"), // Log HTML content
	HUD("HUD"), // Log messages from HUD views
	HYPERLINKS("HYPERLINKS"), // Log messages about hyperlinks
	JS_BRIDGE("JS_BRIDGE"), // Log messages about java-script bridge
	LOGGING("LOGGING"), // Log messages about this logging system
	MEMORY("MEMORY"), // Log memory usage
	METERING("METERING"), // Log messages about metering
	MODEL("MODEL"), // Log messages about various MODEL objects
	MSO("MSO"), // Log messages about MSO sync
	NAVIGATION_CONTROLLER("NAVIGATION_CONTROLLER"), // Navigator messages
	NETWORK("NETWORK"), // Misc messages about networking
	OFFERS("OFFERS"), // Log messages about OFFERS
	OPERATIONS("OPERATIONS"), // Log messages about operations.
	OVERLAYS("OVERLAYS"), // Log messages about overlays
	PARSING("PARSING"), // Log messages about parsing
	PDF("PDF"), // Log messages about PDF rendering
	PDF_FIT_WIDTH("PDF_FIT_WIDTH"), // Log messages about PDF Fit to Width
	PDF_HYPER_LINK("PDF_HYPER_LINK"), // Log messages about PDF hyperlinks

	PERFORMANCE("PERFORMANCE", false), // Log messages about performance
	PINNING("PINNING"), // Log messages about pinning operations
	PLUGIN("PLUGIN"), // Log messages about plugin
	PLUGIN_APPLICATION("PLUGIN_APPLICATION"), // Log messages about Application plugin
	PLUGIN_CONTEXT("PLUGIN_CONTEXT"), // Log messages about context plugin
	PLUGIN_DEVICE("PLUGIN_DEVICE"), // Log messages about Device plugin
	PLUGIN_ENTITLEMENT("PLUGIN_ENTITLEMENT"), // Log messages about Entitlement plugin
	PLUGIN_USER("PLUGIN_USER"), // Log messages about User plugin
	PREFETCH("PREFETCH"), // Log messages about Prefetch
	PREFLIGHT("PREFLIGHT"), // Log messages about preflight
	PROOFING("PROOFING"), // Log messages about proofing
	PURCHASING("PURCHASING"), // Log messages about purchases

	PUSH("PUSH"), //Log messages related to push notifications
	RENDERER("RENDERER", false), // Log rendering info
	SCROLL_VIEW("SCROLL_VIEW"), // Log messages about ScrollViews
	SETTINGS("SETTINGS"), // Log messages about Settings
	SHARED_RESOURCE("SHARED_RESOURCE"), // Log messages related to sharedResources
	TEMPORARY("TEMPORARY"), // Temporary logs.
	TEST("TEST"), // Test logs.
	UPGRADE("UPGRADE"), // Log messages about upgrades
	UTILS("UTILS"), // Log messages about Utils
	VIDEO("VIDEO"), // Log messages about video playback
	VIEW_CONTROLLER("VIEW_CONTROLLER"), // Log messages about ViewControllers
	WEBVIEW("WEBVIEW"); // Log messages about webviews

	private final String _tag;
	/**
	 * Enabled unless the two-argument constructor says otherwise. There is no setter, so each
	 * category's state is fixed for the life of the app.
	 */
	private boolean _isEnabled = true;

	private DpsLogCategory(String logTag) {
		// A null tag becomes "INVALIDTAG" instead of failing the enum's static initialisation.
		if (logTag == null) {
			logTag = "INVALIDTAG";
		}
		// android.util.Log rejects tags over 23 characters on older API levels. A 25-character tag
		// keeps its first 23.
		_tag = (logTag.length() > 23) ? logTag.substring(0, 23) : logTag;
	}

	/**
	 * Chains to the one-argument constructor first, so the tag rules apply before the enabled flag
	 * is overridden.
	 */
	private DpsLogCategory(String logTag, boolean isEnabled) {
		this(logTag);
		this._isEnabled = isEnabled;
	}

	/**
	 * Checked by every DpsLog method before formatting, so a disabled category skips both
	 * formatting and output.
	 */
	public boolean isEnabled() {
		return _isEnabled;
	}

	public String getTag() {
		return _tag;
	}
}
