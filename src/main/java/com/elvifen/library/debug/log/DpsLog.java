/*
 * A static logging front end over android.util.Log, with a set of overloads for each level, each
 * gated by a DpsLogCategory. When the category is disabled nothing is formatted or written, and
 * the category's tag becomes the Log tag. Messages are built with String.format in the US locale
 * through one helper, which turns formatting failures into the exception's text instead of
 * throwing. An UnknownHostException is wrapped in DpsUnknownHostException before it reaches Log,
 * so its stack trace still prints. toast also shows the message on screen.
 */
package com.elvifen.library.debug.log;

import android.util.Log;
import android.widget.Toast;

import com.elvifen.library.MainApplication;
import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.chrome.ChromeToast;
import com.elvifen.library.model.Entity;

import java.net.UnknownHostException;
import java.util.Locale;

/**
 * Only static methods live here; the private constructor stops anyone creating an instance.
 */
public final class DpsLog {
    public static void d(DpsLogCategory category, Throwable throwable, String formatString, Object... formatStringArgs) {
        if (category.isEnabled()) {
        }
    }

    public static void d(DpsLogCategory category, String formatString, Object... formatStringArgs) {
        if (category.isEnabled()) {
        }
    }

    public static void d(DpsLogCategory category, Throwable throwable) {
        if (category.isEnabled()) {
        }
    }

    public static void e(DpsLogCategory category, Throwable throwable, String formatString, Object... formatStringArgs) {
        // The category check comes first, so a disabled category costs no formatting work.
        if (category.isEnabled()) {
            // android.util.Log prints an empty stack trace for any throwable whose cause chain
            // holds an UnknownHostException. The wrapper hides that cause but still prints the
            // original trace.
            if (throwable instanceof UnknownHostException) {
                Log.e(category.getTag(), createFormattedString(formatString, formatStringArgs), new DpsUnknownHostException((UnknownHostException) throwable));
            } else {
                Log.e(category.getTag(), createFormattedString(formatString, formatStringArgs), throwable);
            }

        }
    }

    public static void e(DpsLogCategory category, String formatString, Object... formatStringArgs) {
        if (category.isEnabled()) {
            Log.e(category.getTag(), createFormattedString(formatString, formatStringArgs));
        }
    }

    public static void e(DpsLogCategory category, Throwable throwable) {
        if (category.isEnabled()) {
            if (throwable instanceof UnknownHostException) {
                // An empty message is passed because this Log.e overload takes a message alongside
                // the throwable.
                Log.e(category.getTag(), "", new DpsUnknownHostException((UnknownHostException) throwable));
            } else {
                Log.e(category.getTag(), "", throwable);
            }
        }
    }

    public static void i(DpsLogCategory category, String formatString, Object... formatStringArgs) {
        if (category.isEnabled()) {
            Log.i(category.getTag(), createFormattedString(formatString, formatStringArgs));
        }
    }

    public static void v(DpsLogCategory category, String formatString, Object... formatStringArgs) {
        if (category.isEnabled()) {
        }
    }

    public static void w(DpsLogCategory category, Throwable throwable, String formatString, Object... formatStringArgs) {
        if (category.isEnabled()) {
            if (throwable instanceof UnknownHostException) {
                Log.w(category.getTag(), createFormattedString(formatString, formatStringArgs), new DpsUnknownHostException((UnknownHostException) throwable));
            } else {
                Log.w(category.getTag(), createFormattedString(formatString, formatStringArgs), throwable);
            }
        }
    }

    public static void w(DpsLogCategory category, String formatString, Object... formatStringArgs) {
        if (category.isEnabled()) {
            Log.w(category.getTag(), createFormattedString(formatString, formatStringArgs));
        }
    }

    public static void w(DpsLogCategory category, Throwable throwable) {
        if (category.isEnabled()) {
            if (throwable instanceof UnknownHostException) {
                // Log.w has a tag-and-throwable overload, so no message is needed here.
                Log.w(category.getTag(), new DpsUnknownHostException((UnknownHostException) throwable));
            } else {
                Log.w(category.getTag(), throwable);
            }
        }
    }

    public static void wtf(DpsLogCategory category, Throwable throwable, String formatString, Object... formatStringArgs) {
        if (category.isEnabled()) {
            if (throwable instanceof UnknownHostException) {
                Log.wtf(category.getTag(), createFormattedString(formatString, formatStringArgs), new DpsUnknownHostException((UnknownHostException) throwable));
            } else {
                Log.wtf(category.getTag(), createFormattedString(formatString, formatStringArgs), throwable);
            }
        }
    }

    public static void wtf(DpsLogCategory category, String formatString, Object... formatStringArgs) {
        if (category.isEnabled()) {
            Log.wtf(category.getTag(), createFormattedString(formatString, formatStringArgs));
        }
    }

    public static void wtf(DpsLogCategory category, Throwable throwable) {
        if (category.isEnabled()) {
            if (throwable instanceof UnknownHostException) {
                Log.wtf(category.getTag(), new DpsUnknownHostException((UnknownHostException) throwable));
            } else {
                Log.wtf(category.getTag(), throwable);
            }
        }
    }

    public static void toast(DpsLogCategory category, ChromeCustomization cc, String formatString, Object... formatStringArgs) {
        // Unlike the other methods, this one accepts a null category and simply returns.
        if (category == null || !category.isEnabled()) {
            return;
        }

        String stringToLog = null;
        // A null format string leaves the message null, so nothing is logged and no toast is
        // shown.
        if (formatString != null) {
            stringToLog = createFormattedString(formatString, formatStringArgs);
        }

        // Log rejects a null message, so only log when there is one.
        if (stringToLog != null) {
            Log.w(category.getTag(), stringToLog);
        }

        if (stringToLog != null) {
            // The toast uses the application context, so it needs no Activity; ChromeToast
            // receives the long duration and the chrome customization.
            ChromeToast.show(MainApplication.getAppContext(), stringToLog, Toast.LENGTH_LONG, cc);
        }
    }

    public static String getName(Entity<?> entity) {
        // When the name is null the entity id is used instead, so an unnamed entity is logged by
        // its id.
        return entity.getName() != null ? entity.getName() : entity.getEntityId();
    }

    private static String createFormattedString(String formatString, Object... formatStringArgs) {
        String formattedString;
        try {
            // Locale.US keeps numbers in one fixed form whatever the device locale is.
            formattedString = java.lang.String.format(Locale.US, formatString, formatStringArgs);
        } catch (Exception e) {
            // If there is any problem in formatting the string we do not want to throw and end up crashing.
            // We want to handle it gracefully.
            formattedString = e.toString();
        }

        return formattedString;
    }

    private DpsLog() {
        // Empty.
    }
}
