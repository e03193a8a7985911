/*
 * Wraps the app's default SharedPreferences, which it fetches lazily through the injected
 * SharedPreferencesFactory the first time any getter or setter needs it. Keys are strings, or
 * Android string resource ids that the int overloads resolve through the application context
 * before delegating to the string overloads. The one-argument getters return null for a key that
 * was never stored, so callers can tell "unset" apart from a stored false or a stored null.
 * Setters use apply, which updates memory immediately and writes to disk in the background.
 */
package com.elvifen.library.utils;

import android.content.SharedPreferences;

import com.elvifen.library.MainApplication;
import com.elvifen.library.R;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PreferencesService {

    /**
     * Resource ids, not key strings; pass them to the int overloads, which resolve them with
     * getString.
     */
    public static final int ANALYTICS_USAGE_TRACKING_STATUS = R.string.pref_track_usage;
    public static final int PUSH_ENABLED_STATUS = R.string.pref_push_notification;
    public static final int METERED_DOWNLOAD_STATUS = R.string.pref_metered_download;

    private SharedPreferences _sharedPreferences = null;
    private SharedPreferencesFactory _sharedPreferencesFactory;

    @Inject
    public PreferencesService(SharedPreferencesFactory sharedPreferencesFactory) {
        _sharedPreferencesFactory = sharedPreferencesFactory;
    }

    /**
     * Fetched on first use and cached; the check is not synchronized.
     */
    public SharedPreferences getSharedPreferences() {
        if (_sharedPreferences == null) {
            _sharedPreferences = _sharedPreferencesFactory.getDefaultSharedPreferencesFromPreferenceManager();
        }
        return _sharedPreferences;
    }

    public void setString(String key, String value) {
        getSharedPreferences().edit().putString(key, value).apply();
    }

    public void setBoolean(int key, boolean value) {
        String keyString = MainApplication.getAppContext().getString(key);
        setBoolean(keyString, value);
    }

    public void setBoolean(String key, boolean value) {
        getSharedPreferences().edit().putBoolean(key, value).apply();
    }

    public String getString(String key) {
        // Returns null when the key is absent instead of relying on the default value.
        return getSharedPreferences().contains(key) ? getSharedPreferences().getString(key, null) : null;
    }

    public Boolean getBoolean(int key) {
        String keyString = MainApplication.getAppContext().getString(key);
        return getBoolean(keyString);
    }

    public Boolean getBoolean(String key) {
        // Returns null for a missing key; a key stored with a non-boolean value makes
        // SharedPreferences.getBoolean throw a ClassCastException.
        return getSharedPreferences().contains(key) ? getSharedPreferences().getBoolean(key, false) : null;
    }

    /**
     * Returns defValue when the key is absent, so this overload never yields null.
     */
    public boolean getBoolean(String key, boolean defValue) {
        return getSharedPreferences().getBoolean(key, defValue);
    }
}
