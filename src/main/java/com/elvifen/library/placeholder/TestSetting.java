/*
 * Enumerates the boolean test flags used by TestService. The constant name is the Intent action
 * that selects a flag, and the name field is the preference key under which its value is stored.
 */
package com.elvifen.library.placeholder;

/**
 * Injected test settings.
 * 
 */
enum TestSetting {
    FILL_SCREEN("EnableArticleFillScreen"),
    SKIP_COLLECTION_BROWSE_PAGE("SkipCollectionBrowsePage"),
    ENABLE_PEEKABOO_VIEW("EnablePeekabooView"),
    ENABLE_EXPLICIT_DOWNLOAD("EnableExplicitDownload"), 
    DISABLE_CARD_PREFETCH("DisableCardPrefetch"),
    ENABLE_EXTENSIBILITY("EnableExtensibility"),
    ENABLE_PDF_RENDER_TIMER("EnablePdfRenderTimer"),
    ENABLE_PDF_HYPERLINK_OUTLINER("EnablePdfHyperlinkOutliner"),
    AUTO_APPLY_UPDATE("AutoApplyUpdate"),
    ENABLE_ANALYTICS_LOGGING("EnableAnalyticsLogging"),
    SIMULATE_LOW_MEMORY_CONDITION("SimulateLowMemoryCondition"),
    SHOW_BROWSE_ENTITY_VERSION("ShowBrowseEntityVersion"),
    DISABLE_EDGE_AUTH_TOKENS("DisableEdgeAuthTokens"); 

    /**
     * Public and final; this is distinct from name(), which returns the constant identifier.
     */
    public final String name;

    TestSetting(final String name) {
        this.name = name;
    }
}
