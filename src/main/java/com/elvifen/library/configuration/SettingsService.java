package com.elvifen.library.configuration;

import android.content.Context;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;
import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.model.enums.Marketplace;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.utils.BackdoorUtils;
import com.elvifen.library.utils.HttpUtils;
import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.PreferencesService;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A service which provides access to the generic settings required
 * to run the application.
 */
@Singleton
public class SettingsService {

    private LocalSettingsReader _localSettingsReader;
    private Map<String, Object> _settings;
    private ConfigurationService _configurationService;
    private HttpUtils _httpUtils;
    private NetworkUtils _networkUtils;
    private BackgroundExecutor _backgroundExecutor;
    private PreferencesService _preferencesService;
    /**
     * Null means not yet computed; isPreview fills it on first call and never recomputes it.
     */
    private Boolean _isPreview = null;
    /**
     * Lazily cached like _isPreview and filled by isPushEnabled.
     */
    private Boolean _isPushEnabled = null;

    @Inject
    public SettingsService(LocalSettingsReader localSettingsReader,
                           BackgroundExecutor backgroundExecutor,
                           NetworkUtils networkUtils,
                           BackdoorUtils backdoorUtils,
                           ConfigurationService configurationService,
                           HttpUtils httpUtils,
                           PreferencesService preferencesService) {
        _localSettingsReader = localSettingsReader;
        _configurationService = configurationService;
        _networkUtils = networkUtils;
        _backgroundExecutor = backgroundExecutor;
        _httpUtils = httpUtils;
        _preferencesService = preferencesService;

        // fetch the settings
        _settings = _localSettingsReader.getSettings();

        // listen for network changes, if the endpoints are not able to be refreshed, they
        // will be the next time the network changes
        _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);

        // fetch endpoints in the background
        _backgroundExecutor.execute(_refreshEndpointsRunnable);

        // Must follow the _settings assignment, because isPreview reads ShowUnpublishedContent
        // from it. The runnable and handler fields used above are already set, since field
        // initializers run before the constructor body.
        _httpUtils.setIsPreview(isPreview());
    }

    /**
     * Success unsubscribes from network changes, so no further refreshes run. When offline or on
     * IOException the handler stays subscribed and the next network change retries.
     */
    private final Runnable _refreshEndpointsRunnable = new Runnable() {
        @Override
        public void run() {
            if (_networkUtils.isOnline()) {
                try {
                    _configurationService.getEndpoints(getConfigurationServiceUrl());
                    _networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
                } catch (IOException  e) {
                    // don't remove the network change handler
                }
            }
        }
    };

    /**
     * Each network change queues another refresh on the background executor until one succeeds.
     */
    private Signal.Handler<PropertyChange<NetworkUtils>> _networkChangeHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> data) {
            _backgroundExecutor.execute(_refreshEndpointsRunnable);
        }
    };

    /**
     * Gets the string value of a setting given the path to a value.
     *
     * @param path The path to the setting to retrieve
     * @return the setting's value, or null
     */
    public String getString(String path) {
        // Returns null when the path is absent.
        return (String) _settings.get(path);
    }

    /**
     * Gets the Integer representation of a setting's value.
     * See {@link #getString(String)} for a description of the arguments.
     * <p/>
     * Returns null if the parse fails or the value is null.
     */
    public Integer getInteger(String path) {
        // Ints.tryParse gives null for non-numeric or out-of-range text, e.g. "12abc" or
        // "3000000000".
        String stringValue = getString(path);
        return (stringValue == null)
                ? null
                : Ints.tryParse(stringValue);
    }

    /**
     * Get the Long representation of a setting's value.
     */
    public Long getLong(String string) {
        // Same as getInteger but in long range, so "3000000000" parses here.
        String stringValue = getString(string);
        return (stringValue == null)
                ? null
                : Longs.tryParse(stringValue);
    }

    /**
     * Gets the boolean value of a setting
     *
     * @param path The path to the setting
     * @return the setting, null if the key doesn't exist or the value can't be converted to a boolean
     */
    public Boolean getBoolean(String path) {
        String value = getString(path);
        // Matching ignores case. Any other text, such as "1" or "yes", yields null.
        if (value != null) {
            if ("true".equalsIgnoreCase(value)) {
                return true;
            } else if ("false".equalsIgnoreCase(value)) {
                return false;
            }
        }
        return null;
    }

    /**
     * Get the application's Project Id. Preflight builds use the publication
     * stored in the preferences.
     */
    public String getProjectId() {
        // Preflight builds read PreflightPublication from preferences and ignore the ProjectId
        // setting.
        return MainApplication.isPreflight()
                ? _preferencesService.getString("PreflightPublication")
                : getString("ProjectId");
    }

    /**
     * Get the Configuration Service URL
     */
    public String getConfigurationServiceUrl() {
        return getString("Endpoints/ConfigurationService");
    }

    /**
     * Get the Delivery endpoint
     */
    public String getDeliveryEndpoint() throws IOException {
        // getEndpoints may throw IOException. The key is preview_edge in preview mode and edge
        // otherwise.
        return isPreview()
                ? _configurationService.getEndpoints(getConfigurationServiceUrl()).get("preview_edge")
                : _configurationService.getEndpoints(getConfigurationServiceUrl()).get("edge");
    }

    /**
     * Get the delivery endpoint from the cache
     */
    public String getCachedDeliveryEndpoint() {
        // Same key choice, but reads only the cache and declares no IOException.
        return isPreview()
                ? _configurationService.getCachedEndpoints().get("preview_edge")
                : _configurationService.getCachedEndpoints().get("edge");
    }

    /**
     * Get the Entitlement endpoint
     */
    public String getEntitlementEndpoint() throws IOException {
        return (String) _configurationService.getEndpoints(getConfigurationServiceUrl()).get("entitlement");
    }

    /**
     * Get the Logging endpoint
     */
    public String getLoggingEndpoint() throws IOException {
        return _configurationService.getEndpoints(getConfigurationServiceUrl()).get("logging");
    }

    /**
     * Get the Authentication endpoint
     */
    public String getAuthEndpoint() throws IOException {
        return _configurationService.getEndpoints(getConfigurationServiceUrl()).get("amas");
    }

    /**
     * Get a flag indicating if the production endpoints should be retrieved
     */
    public boolean isProduction() {
        String configUrl = getConfigurationServiceUrl().toLowerCase();
        // Case-insensitive substring match, so any URL containing "Stage" or "JUPITER" counts as
        // non-production.
        return !(configUrl.contains("stage") || configUrl.contains("jupiter"));
    }

    /**
     * Get the href for the publication
     */
    public String getPublicationHref() {
        // E.g. project abc on a phone gives /publication/abc?deviceSegment=phone_android.
        return "/publication/" + getProjectId() + "?deviceSegment=" + getSegmentName();
    }

    /**
     * Creates a delivery URL with the provided path substituted at the end of the standard delivery URL base
     */
    public String createDeliveryUrl(String relativePath) throws IOException {
        if (relativePath == null || relativePath.isEmpty()) {
            throw new IllegalArgumentException("Provided relative paths must be non-null and non-empty");
        }

        String baseUrl = getDeliveryEndpoint();

        if (baseUrl == null) {
            throw new IllegalStateException("The app doesn't appear to have a delivery endpoint!");
        }

        // No separator is inserted: a base ending in "/v1" plus "/img" gives ".../v1/img".
        return baseUrl + relativePath;
    }

    /**
     * Creates a delivery URL with the provided path substituted at the end of the standard delivery URL base
     * using the cached endpoints...this is non-blocking.
     */
    public String createDeliveryUrlOnUiThread(String relativePath) {
        if (relativePath == null || relativePath.isEmpty()) {
            throw new IllegalArgumentException("Provided relative paths must be non-null and non-empty");
        }

        String baseUrl = getCachedDeliveryEndpoint();
        // Unlike createDeliveryUrl, a cache without an endpoint yields null instead of an
        // exception.
        return baseUrl == null
                ? null
                : baseUrl + relativePath;
    }

    /**
     * Resolves a link found at currentPath. Anything containing ':' is returned unchanged. Paths
     * starting with '/' are prefixed with the delivery endpoint.
     */
    public String createDeliveryUrl(String currentPath, String relativePath) throws IOException {
        // Not full URL, so check if deep link URL
        if (!relativePath.contains(":")){
            // not a deep link since doesn't have application scheme
            if (relativePath.startsWith("/")) {
                // relative to the site root
                relativePath = createDeliveryUrl(relativePath);
            } else {
                // relative to path
                String basePath = currentPath.substring(0, currentPath.lastIndexOf("/") + 1);
                // Keeps currentPath up to its last '/', so "a/b/c.html" with "d.html" gives
                // "a/b/d.html". Without a '/', the base is empty and relativePath comes back as
                // is.
                relativePath = basePath + relativePath;
            }
        }

        return relativePath;
    }

    /**
     * Return an enum that represents the app's Marketplace
     */
    public Marketplace getMarketplace() {
        try {
            // A missing Marketplace setting throws here and is caught, so it maps to NONE like any
            // value other than GooglePlay.
            return getString("Marketplace").equals("GooglePlay")
                    ? Marketplace.GOOGLE
                    : Marketplace.NONE;
        } catch (Throwable exc) {
            return Marketplace.NONE;
        }
    }

    /**
     * Returns true if the preview endpoint should be used
     */
    public boolean isPreview() {

        // Computed once per instance. A missing or unparseable ShowUnpublishedContent counts as
        // false.
        if (_isPreview == null) {
            if (MainApplication.isPreflight()) {
                // ALWAYS use preview for preflight builds!
                    _isPreview = true;
            } else {
                _isPreview = getBoolean("ShowUnpublishedContent");
                if (_isPreview == null) {
                    _isPreview = false;
                }
            }
        }
        return _isPreview;
    }

    /**
     * Push needs PushEnabled set to true, and both resource strings non-empty and different from
     * their PUT_..._HERE marker text. A missing PushEnabled disables push. The result is cached
     * after the first call.
     */
    public boolean isPushEnabled() {

        if (_isPushEnabled == null) {
            Context i_context = MainApplication.getAppContext();

            Boolean devSettingPushEnabled = getBoolean("PushEnabled");
            String fcmSenderId = i_context.getString(R.string.fcm_defaultSenderId);
            String googleAppId = i_context.getString(R.string.google_app_id);

            _isPushEnabled = (devSettingPushEnabled != null) && devSettingPushEnabled.booleanValue() &&
                    !Strings.isNullOrEmpty(fcmSenderId) && !fcmSenderId.equals("PUT_FCM_SENDER_ID_HERE") &&
                    !Strings.isNullOrEmpty(googleAppId) && !googleAppId.equals("PUT_GOOGLE_APP_ID_HERE");
        }
        return _isPushEnabled;
    }

    /**
     * Returns the phone_android or tablet_android for the device.
     */
    public String getSegmentName() {
        return MainApplication.isTablet() ? "tablet_android" : "phone_android";
    }
}
