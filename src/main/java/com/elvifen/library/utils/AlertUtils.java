/*
 * Creates ChromeAlertDialog builders tied to whichever activity MainApplication reports as
 * current, styled with the settings-view style descriptor and the injected FontUtils. When no
 * activity is current, it logs an error and returns null instead of a dialog.
 */
package com.elvifen.library.utils;

import android.app.Activity;

import com.elvifen.library.MainApplication;
import com.elvifen.library.chrome.ChromeAlertDialog;
import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.chrome.ChromeStyleDescriptor;
import com.elvifen.library.chrome.ChromeViewType;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AlertUtils {
    // injection
    @Inject
    PreferencesService _preferencesService;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    ChromeCustomization _chromeCustomization;
    @Inject
    FontUtils _fontUtils;

    @Inject
    public AlertUtils() {
    }

    /**
     * Returns null when there is no current activity, so each caller has to check the result
     * before building a dialog on it.
     */
    public ChromeAlertDialog createAlertBuilder() {
        ChromeAlertDialog alertBuilder;
        Activity act = MainApplication.getCurrentActivity();

        if (act != null) {
            // The style always comes from the SETTINGS view type, whatever kind of alert the
            // caller is about to show.
            ChromeStyleDescriptor ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SETTINGS);
            alertBuilder = new ChromeAlertDialog(MainApplication.getCurrentActivity(), ccsd, _fontUtils);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot create dialog because the currentActivity is null");
            alertBuilder = null;
        }

        return alertBuilder;
    }
}
