package com.elvifen.library.webview;

import android.app.Activity;
import android.content.Context;

import com.elvifen.library.MainApplication;
import com.elvifen.library.collectionview.DynamicContentContext;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.utils.ExtensibilityUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginEntry;

/**
 * Factory class that creates DPS Web View instances.
 */
@Singleton
public class DpsCordovaWebViewFactory {
    /**
     * Used here only as the lock that guards _activeWebViews; no view is pushed onto or popped
     * from this stack.
     */
    private final Stack<DpsSystemWebView> _webViewPool = new Stack<>();
    /**
     * Number of views handed out. createWebView increments it and releaseWebView decrements it,
     * both under the _webViewPool lock.
     */
    private int _activeWebViews = 0;
    @Inject ExtensibilityUtils _extensibilityUtils;

    /**
     * The executor argument is accepted for injection but not stored.
     */
    @Inject
    public DpsCordovaWebViewFactory(BackgroundExecutor executor) {}

    /**
     * Create a {@link  DpsCordovaWebView}.
     * @param dpsWebViewContext DPS Web View Context.
     * @return A {@link DpsCordovaWebView} instance.
     */
    public DpsCordovaWebView createDpsCordovaWebView(DpsWebViewContext dpsWebViewContext) {
        // Cordova preferences, parsed from config.xml when extensibility is enabled
        CordovaPreferences preferences = new CordovaPreferences();
        ArrayList<PluginEntry> pluginEntries = new ArrayList<>();
        DynamicContentContext contentContext = dpsWebViewContext.getContentContext();
        ContentElement content = contentContext == null ? null : contentContext.getDynamicContent();
        CordovaInterfaceImpl cordova = new DpsCordovaInterfaceImpl(dpsWebViewContext);
        // With no content context or no dynamic content, extensibility counts as enabled, so the
        // config.xml plugins are loaded.
        boolean extensibilityEnabled = content != null ? _extensibilityUtils.isExtensibilityEnabled(content) : true;

        // Contents without extensibility must not be able to use the additional plugins at all,
        // so the Cordova plugins are only collected if extensibility is enabled.
        if (extensibilityEnabled) {
            // HINT: the `dpsActivity` is NEEDED to be used during the initialization as follows below:
            Activity dpsActivity = dpsWebViewContext.getDpsActivity();
            ConfigXmlParser parser = new ConfigXmlParser();
            // Parsing must come before the getters below. Without it, the preferences and plugin
            // entries stay empty.
            parser.parse(dpsActivity);
            preferences = parser.getPreferences();
            // Launch intent extras are attached so they can take precedence over the config.xml
            // values.
            preferences.setPreferencesBundle(dpsActivity.getIntent().getExtras());
            preferences.set("applicationId", MainApplication.getAppContext().getPackageName());
            pluginEntries = parser.getPluginEntries();
        }

        // Each call builds a fresh DpsSystemWebView, and no pooled view is reused.
        DpsSystemWebViewEngine engine = new DpsSystemWebViewEngine(getWebView(dpsWebViewContext), preferences);
        DpsCordovaWebView webView = new DpsCordovaWebViewImpl(engine);

        // If the web view is not initialized yet, initialize it.
        if (!webView.isInitialized()) {
            // Plugins are registered here. Without extensibility, the list is empty and the
            // preferences are defaults.
            webView.init(cordova, pluginEntries, preferences);
        }

        // Finally, CordovaInterface.onCordovaInit method is triggered in order to notify the Cordova Plugins that the initialization is completed to both sides.
        cordova.onCordovaInit(webView.getPluginManager());
        // Afterwards, Cordova Plugins can be used from anywhere via (org.apache.cordova.CordovaInterface.getPluginManager()).exec(...)
        return webView;
    }

    /**
     * Primes DPS Web Views. Currently does nothing.
     * @param context application context.
     */
    public void prime(Context context) {
    }

    /**
     * Release the web view.
     * @param webView DPS web view to be released.
     */
    public void releaseWebView(DpsCordovaWebView webView) {
        synchronized (_webViewPool) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "WebView Released");
            ((DpsSystemWebViewEngine) webView.getEngine()).getWebView();
            // Balances the increment in createWebView, so releasing the same view twice leaves the
            // count lower than the number of live views.
            _activeWebViews--;
        }
    }

    private DpsSystemWebView getWebView(DpsWebViewContext dpsWebViewContext) {
        // Takes the same lock as releaseWebView, so the counter update in createWebView is
        // serialized with the decrement.
        synchronized (_webViewPool) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "WebView Created - Pool Exhausted");
            DpsSystemWebView webView = createWebView(dpsWebViewContext.getDpsActivity());
            // Binds the view to this caller's DPS context before the engine wraps it.
            webView.setContext(dpsWebViewContext); //Setting up a webView context in each webview.
            return webView;
        }
    }

    private DpsSystemWebView createWebView(Context context) {
        _activeWebViews++;
        DpsSystemWebView systemWebView = new DpsSystemWebView(context);

        return systemWebView;
    }
}
