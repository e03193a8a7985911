/*
 * Captures viewer and publication details once, at construction, as "dps.app."-prefixed metrics
 * taken from the application context and its package manager.
 */
package com.elvifen.library.analytics.metrics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.elvifen.library.MainApplication;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.utils.ConfigurationUtils;

public class AppMetrics extends AnalyticsMetrics{
    /**
     * Returned by getPrefix, so "pubId" is stored under "dps.app.pubId".
     */
    public static String APP_PREFIX = "dps.app.";
    @Override
    public String getPrefix() { return APP_PREFIX; }

    public AppMetrics(String publicationId) {
        Context appContext = MainApplication.getAppContext();

        boolean isDev = ConfigurationUtils.isDevelopmentBuild(appContext);
        // Development builds report "Development"; every other build reports "Distribution".
        setData("viewerType", isDev?"Development":"Distribution");
        setData("viewerVer", MainApplication.getViewerVersion());

        PackageManager packageManager = appContext.getPackageManager();
        String packageName = appContext.getPackageName();

        // The package name is recorded as the publication name.
        setData("pubName", packageName);
        setData("pubId", publicationId);

        try {
            // If the package lookup fails, "pubTitle" is left out while the entries set above
            // remain.
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            setData("pubTitle", String.valueOf(packageManager.getApplicationLabel(appInfo)));
        } catch (PackageManager.NameNotFoundException e) {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Could not get the application name, because the package name is invalid.");
        }
    }

}
