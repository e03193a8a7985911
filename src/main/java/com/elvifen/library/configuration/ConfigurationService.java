package com.elvifen.library.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvifen.library.MainApplication;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.utils.HttpUtils;
import com.elvifen.library.utils.NameValuePair;
import com.elvifen.library.utils.PerformanceLogger;
import com.elvifen.library.utils.SharedPreferencesFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Service level class that makes the request for configuration information
 * from the Configuration Service.
 */
@Singleton
class ConfigurationService {
  @Inject
  ConfigurationParser _configParser;

  @Inject
  SharedPreferencesFactory _sharedPreferencesFactory;

  @Inject
  HttpUtils _httpUtils;

  /**
   * setEndpoints replaces this field with the parser's map. A map returned earlier keeps the old
   * contents.
   */
  private Map<String, String> _endpoints = new ConcurrentHashMap<>();

  @Inject
  public ConfigurationService() {
  }

  /**
   * Fetches the configuration information from the configuration service and
   * returns a map of the endpoints.
   *
   * @return Map of endpoints.
   * @throws IOException
   */
  public synchronized Map<String, String> getEndpoints(String configurationServiceUrl) throws IOException {
    // The network is contacted only while nothing is held in memory. Use refreshEndpoints to force
    // a new fetch.
    if (_endpoints.isEmpty()) {
      try {
        refreshEndpoints(configurationServiceUrl);
      } catch (IOException e) {
        // On failure the method falls back to stored endpoints. getCachedEndpoints fills
        // _endpoints, so the return below yields the cached values. The error is rethrown only
        // when no cache exists.
        if (getCachedEndpoints().isEmpty()) {
          throw e;
        }
      }
    }

    return _endpoints;
  }

  /**
   * Retrieves endpoints from cache
   *
   * @return Map of endpoints
   */
  public Map<String, String> getCachedEndpoints() {
    // Stored values are all strings, because setEndpoints writes them only with putString.
    if (_endpoints.isEmpty()) {
      SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("ConfigurationPrefs", Context.MODE_PRIVATE);

      // This generates warning: "unchecked cast." Since there is no convenience method in shared
      // preferences that will return the Map directly, we have to ignore this warning.
      Map<String, String> prefs = (Map<String, String>) preferences.getAll();

      if (prefs != null && !prefs.isEmpty()) {
        _endpoints.putAll(prefs);
      }
    }

    return _endpoints;
  }

  /**
   * Refreshes the cache of get endpoints from the configuration service
   *
   * @throws IOException
   */
  public synchronized void refreshEndpoints(String configurationServiceUrl) throws IOException {
    DpsLog.i(DpsLogCategory.PERFORMANCE, "Config Service Request");
    if (MainApplication.isPerformance()) {
      PerformanceLogger.startTimeStamp("CONFIG_REQUEST", "Configuration request" + PerformanceLogger.URL + configurationServiceUrl);
    }
    List<NameValuePair> params = new ArrayList<>();

    params.add(new NameValuePair("role", "viewer"));

    // The request URL is configurationServiceUrl + "/1?" + the encoded role=viewer parameter.
    Request.Builder requestBuilder = _httpUtils.createRequestBuilder()
            .url(configurationServiceUrl + "/1" + "?" + _httpUtils.encodeUrlParameters(params))
            .get();
    Request request = requestBuilder.build();

    // This call is synchronous and blocks the calling thread, which also holds this object's lock.
    Response response = _httpUtils.getHttpClient().newCall(request).execute();
    ResponseBody body = response.body();
    DpsLog.i(DpsLogCategory.PERFORMANCE, "Config Service Response");
    if (MainApplication.isPerformance()) {
      PerformanceLogger.endTimeStamp("CONFIG_REQUEST", "Configuration request" + PerformanceLogger.URL + configurationServiceUrl);
    }
    // The body is closed whether the request fails, parsing fails or parsing succeeds.
    try {
      if (!response.isSuccessful()) {
        // The server's error body becomes the exception message.
        throw new IOException(body.string());
      }
      setEndpoints(_configParser.parseViewerRoles(body.byteStream()));
    } finally {
      if (body != null) {
        body.close();
      }
    }
  }

  /**
   * Sets the endpoints map and updates the cache with shared preferences
   *
   * @param endpoints Map of endpoints to set
   */
  private synchronized void setEndpoints(Map<String, String> endpoints) {
    // Storage is rewritten only when the content differs. equals compares entries, not identity.
    if (endpoints == null || !endpoints.equals(_endpoints)) {
      // An empty result also throws, so a successful but empty response never replaces or clears
      // the stored endpoints.
      if (endpoints == null || endpoints.isEmpty()) {
        throw new IllegalArgumentException("Endpoints shouldn't be null");
      }

      _endpoints = endpoints;
      SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("ConfigurationPrefs", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = preferences.edit();
      // The stored map is cleared first so that endpoints missing from the new response don't
      // linger.
      editor.clear();
      for (Map.Entry<String, String> e : _endpoints.entrySet()) {
        editor.putString(e.getKey(), e.getValue());
      }
      // apply writes in the background. The in-memory map is already current.
      editor.apply();
    }
  }
}
