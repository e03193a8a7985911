package com.elvifen.library.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.elvifen.library.MainApplication;
import com.elvifen.library.analytics.AnalyticsTracker;
import com.elvifen.library.articlemodel.parser.OverlayType;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;

import java.io.File;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utility class for handling built-in and external intents
 * for a variety of resources.
 */
@Singleton
public class ExternalIntentHandler {

    @Inject
    AnalyticsTracker _tracker;
    @Inject
    FileUtils _fileUtils;
    @Inject
    UriUtils _uriUtils;

    @Inject
    public ExternalIntentHandler() {
        // Fields are filled from the application graph here, so an instance built with plain new
        // is already usable. The generated adapter then assigns the same fields again.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }
    /**
     * Attempts to open a uri.  If the uri is an HTTP uri,
     * it tracks a URL click analytics event first.
     * The uri is then opened with an external handler.
     *
     * @param uri   the uri to open
     * @param overlayName   the name of the overlay this uri was contained in
     * @param overlayType   the overlay type of the uri
     * @return true if the uri was handled
     */
    public boolean handleUriWithAnalytics(Uri uri, String overlayName, OverlayType overlayType) {
        // The destination is always reported as the in-device browser, whichever activity ends up
        // handling the uri.
        AnalyticsTracker.UrlDestination analyticsDestination = AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER;
        // Only http uris are tracked. The event is recorded before handleUri runs, so it is logged
        // even when opening fails.
        if (UriUtils.isHttpUri(uri)) {
            _tracker.trackURLClick(uri.toString(), analyticsDestination, null);
        }

        return handleUri(uri);
    }

    /**
     * Attempts to open a uri without creating any analytics events.
     * It builds an intent from the uri type and attempts to handle the intent in the current activity.
     * If the uri is an HTML file uri, it will attempt to display it via a browser-type intent,
     * otherwise it opens it with a generic action-view intent.
     *
     * @param uri   The uri to open
     * @return true if the uri was successfully handled
     */
    public boolean handleUri(Uri uri) {
        boolean success = false;

        final Uri viewUri;
        final String mimeType;

        // If the uri has a file scheme,
        // ensure that the file exists before creating new intents.
        boolean isFileUri = UriUtils.isFileUri(uri);
        if (isFileUri) {
            String path = uri.getPath();
            File file = new File(path);
            boolean exists = _fileUtils.fileExists(file);
            if (!exists) {
                // When the raw path is missing, its URL-fragment-escaped form is tried, for
                // example "a b.pdf" becomes "a%20b.pdf". If escaping changes nothing, there is no
                // other candidate.
                String newPath = _fileUtils.getEscapedPath(path);

                // If the two paths are the same,
                // then the file doesn't exist.
                if (path.equals(newPath)) {
                    DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "File path does not exist. %s", path);
                    return false;

                } else {
                    file = new File(newPath);
                    exists = _fileUtils.fileExists(file);
                    if (exists) {
                        // Update the initial uri.
                        uri = Uri.fromFile(file);
                        DpsLog.w(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "Initial uri did not exist. Escaped path \"%s\" to \"%s\" to get a valid file.", path, newPath);
                    } else {
                        DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "File path and escaped file path do not exist. Unable to open with external intent. path=\"%s\", escapedPath=\"%s\"", path, newPath);
                        return false;
                    }
                }
            }
        }

        // For file uris, viewUri is now a path that was seen to exist on disk.
        viewUri = uri;
        mimeType = UriUtils.getMimeType(viewUri);
        DpsLog.d(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "Opening uri with an external intent. uri=%s, mimeType=%s", uri, mimeType);

        // Create intents to open the uri directly.
        // If it's an HTML file and the original schema was file,
        // then attempt to open it in Chrome or the Browser instead.
        if (isFileUri && mimeType != null && mimeType.toLowerCase(Locale.ENGLISH).contains("html")) {
            DpsLog.d(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "Attempting to open the uri in a web browser.");
            // These browser-specific intents might not be available on all devices.
            // The file uri is passed to them as a content uri.

            Intent chromeIntent = new Intent(Intent.ACTION_VIEW);
            // The content uri, together with FLAG_GRANT_READ_URI_PERMISSION, lets the receiving
            // app read the file without direct file access.
            Uri contentUri = _uriUtils.getContentUriFromFileUri(viewUri);
            chromeIntent.setDataAndType(contentUri, mimeType);
            // setFlags replaces any earlier flags instead of adding to them.
            chromeIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            chromeIntent.setClassName("com.android.chrome", "com.android.chrome.Main");

            Intent openDefaultBrowserIntent = new Intent(Intent.ACTION_VIEW);
            openDefaultBrowserIntent.setDataAndType(contentUri, mimeType);
            openDefaultBrowserIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            openDefaultBrowserIntent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");

            // This short-circuits, so the stock browser is only tried when Chrome cannot take the
            // intent. If neither resolves, no generic viewer is tried.
            if (handleIntent(chromeIntent) || handleIntent(openDefaultBrowserIntent)) {
                success = true;
            }
        } else {

            // Open the uri with an external viewer
            DpsLog.d(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "Attempting to open the uri with a generic VIEW intent.");
            Intent openUriIntent = new Intent();
            openUriIntent.setAction(Intent.ACTION_VIEW);

            // Provide a content uri to the external viewer for files.
            if (UriUtils.isFileUri(viewUri)) {
                Uri contentUri = _uriUtils.getContentUriFromFileUri(viewUri);
                openUriIntent.setDataAndType(contentUri, mimeType);
                openUriIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                // Non-file uris are sent without a mime type, so the resolver works from the uri
                // alone.
                openUriIntent.setData(viewUri);
            }

            if (handleIntent(openUriIntent)) {
                success = true;
            }
        }


        if(!success) {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No available activity for %s", uri);
        }

        return success;
    }

    /**
     * either handles external intent via the current activity or logs an error if there is no activity to handle it
     * @param intent
     * @return true if the intent was handled
     */
    public boolean handleIntent(Intent intent) {
        boolean handled = false;

        Context context;
        // An activity context is needed here, because starting an activity from a non-activity
        // context requires FLAG_ACTIVITY_NEW_TASK. With no current activity, nothing is started
        // and false is returned.
        if ((context = MainApplication.getCurrentActivity()) == null) {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No context available for the external intent: %s", intent.getDataString());
        } else {
            handled = handleIntent(intent, context);
        }

        return handled;
    }

    /**
     * Starts the intent with the given context if any activity can perform it.
     * @param intent
     * @param context
     * @return true if the intent was handled
     */
    private boolean handleIntent(Intent intent, Context context) {
        boolean handled = false;

        // Resolving first means a device with no matching app takes the logged false path instead
        // of the exception.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);

        if (list != null && !list.isEmpty()) {
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, ex);
            }
            // This returns true whenever at least one activity resolved, including when
            // startActivity threw.
            handled = true;
        }
        else {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No activities available that can perform intent: " + intent.getDataString());
        }

        return handled;
    }

}
