/*
 * Injectable source of SharedPreferences that reads the application context from MainApplication
 * at each call, so it works only after that context is available.
 */
package com.elvifen.library.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elvifen.library.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SharedPreferencesFactory {
    @Inject
    public SharedPreferencesFactory() {
    }

    /**
     * Named preference file opened with the given Context mode.
     */
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return MainApplication.getAppContext().getSharedPreferences(name, mode);
    }

    /**
     * The default preference file, which PreferencesService uses.
     */
    public SharedPreferences getDefaultSharedPreferencesFromPreferenceManager() {
        return PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
    }
}
