package com.elvifen.library.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.articlemodel.Dimension;
import com.elvifen.library.articlemodel.SupportedOrientations;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.enums.Orientation;

import java.lang.ref.WeakReference;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton: the per-instance display and memory fields are meant to be shared app-wide, while the
 * soft navigation bar flag is static and so is shared by every instance in the process.
 */
@Singleton
public class DeviceUtils {
    public static float IMAGE_FULL_SIZE = 1f;
    public static float IMAGE_70_SIZE = 0.7f;
    public static float IMAGE_50_SIZE = 0.5f;

    @Inject Resources _resources;
    @Inject SettingsService _settingsService;
    @Inject PreferencesService _preferencesService;

    private MemoryProfile _memoryProfile = null;
    private Dimension _portraitDisplaySpace = null;
    private Dimension _landscapeDisplaySpace = null;
    private static Boolean _hasSoftNavigationBar = null;

    /**
     * Each profile carries an upper memory bound in megabytes; HIGH uses Integer.MAX_VALUE, so it
     * bounds nothing.
     */
    public enum MemoryProfile {
        LOW(180), MEDIUM(240), HIGH(Integer.MAX_VALUE);
        private final int _maxMemoryMB;
        MemoryProfile(int maxMemoryMB) {
            _maxMemoryMB = maxMemoryMB;
        }
    }

    @Inject
    public DeviceUtils() {}

    /**
     * Both parts are lowercased with Locale.US so the prefix test does not depend on the device
     * locale. For example, "Samsung" and "SM-G900F" give "samsung sm-g900f", while a model that
     * already starts with the manufacturer is returned as is.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
        String model = Build.MODEL.toLowerCase(Locale.US);
        if (!model.startsWith(manufacturer)) {
            model = manufacturer + " " + model;
        }
        return model;
    }

    /**
     * Only the first character of each part is capitalized, and the prefix test is case-sensitive.
     * An empty model falls back to the manufacturer alone.
     */
    public String getDeviceReadableName() {
        String manufacturer = getCapitalizedString(Build.MANUFACTURER).trim();
        String model = getCapitalizedString(Build.MODEL).trim();
        if (model.isEmpty()) {
            model = manufacturer;
        } else {
            if (!manufacturer.isEmpty() && !model.startsWith(manufacturer)) {
                model = manufacturer + " " + model;
            }
        }
        return model;
    }

    /**
     * Null becomes "" and an empty string is returned unchanged, so callers can always call trim()
     * on the result.
     */
    private String getCapitalizedString(String str) {
        if (str == null) {
            return "";
        }
        if (str.isEmpty()) {
            return str;
        }
        return Character.toUpperCase(str.charAt(0))+str.substring(1);
    }

    public float getDeviceDensity() {
        return MainApplication.getAppContext().getResources().getDisplayMetrics().density;
    }

    /**
     * The optimization applies only when the setting is exactly TRUE; null counts as off. For
     * example, densityDpi 240 gives 1.0, 320 gives 0.7 and 480 gives 0.5.
     */
    public float getImageSizePercent() {
        float imageSizePercent;
        Boolean isOptimized = _settingsService.getBoolean("EnableImageSizeOptimization");
        if (Boolean.TRUE.equals(isOptimized)) {
            float dpi = MainApplication.getAppContext().getResources().getDisplayMetrics().densityDpi;
            if (dpi <= 280) {
                imageSizePercent = IMAGE_FULL_SIZE; //The density for xhdpi is 320, so 280 is an arbitrary lower bound.
            } else if (dpi <= 360) {
                imageSizePercent = IMAGE_70_SIZE; //The density for xxhdpi is 480, so 360 is an arbitrary lower bound.
            } else {
                imageSizePercent = IMAGE_50_SIZE;
            }
        } else {
            imageSizePercent = IMAGE_FULL_SIZE;
        }
        return imageSizePercent;
    }

    public Orientation getCurrentOrientation() {
        Dimension dimen = getUsableScreenDimensions();
        // A square screen counts as portrait.
        return dimen.width > dimen.height ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }

    /**
     * Sets the screen orientation to the desired value (using Activity.setRequestedOrientation())
     *
     * @param activity
     * @param supportedOrientation
     * @return boolean true if the activity needs to be recreated (because the request orientation is in conflict with the current orientation)
     */
    public boolean setRequestedOrientation(final Activity activity, SupportedOrientations supportedOrientation) {
        int requestedOrientation;
        // The current orientation is read before the request is posted, so the return value
        // compares against the state before the change.
        Orientation currentOrientation = getCurrentOrientation();

        // A null value throws NullPointerException from the switch, and an unhandled constant
        // throws IllegalArgumentException.
        switch(supportedOrientation) {
            case LANDSCAPE_ONLY:
                DpsLog.i(DpsLogCategory.ARTICLE_VIEW, "Restricting the device orientation to landscape.");
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
                break;
            case PORTRAIT_ONLY:
                DpsLog.i(DpsLogCategory.ARTICLE_VIEW, "Restricting the device orientation to portrait.");
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
                break;
            case BOTH:
                DpsLog.i(DpsLogCategory.ARTICLE_VIEW, "Permitting any device orientation.");
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
                break;
            default:
                throw new IllegalArgumentException("Unable to set device orientation to " + supportedOrientation);
        }

        /*
         * The orientation request is posted to the UI thread instead of being applied directly,
         * and only a weak reference to the activity is held until it runs.
         */
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);
        // The final copy is needed so the anonymous Runnable can capture the value.
        final int orientationCode = requestedOrientation;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = activityRef.get();
                // If the activity has already been collected, the request is dropped.
                if (activity != null) {
                    activity.setRequestedOrientation(orientationCode);
                }
            }
        });

        // Recreation is needed only for a strict landscape or portrait request that conflicts with
        // the current shape; BOTH never asks for it.
        boolean shouldRecreate = (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE && currentOrientation == Orientation.PORTRAIT)
                              || (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT && currentOrientation == Orientation.LANDSCAPE);

        DpsLog.d(DpsLogCategory.ACTIVITY, "shouldRecreate:%s, currentOrientation:%s, requestedOrientation:%s",
                shouldRecreate,
                currentOrientation,
                getStringFromActivityInfoScreenOrientation(requestedOrientation));

        return shouldRecreate;
    }

    /**
     * Converts a valid value for ActivityInfo.screenOrientation to a string representation
     * used during logging.
     *
     * @param screenOrientation - a valid Android screen orientation value
     * @return the name of the screen orientation in string form
     */
    private String getStringFromActivityInfoScreenOrientation(int screenOrientation) {
        // The USER, SENSOR and REVERSE variants share one label; this is used only for the debug
        // log.
        final String orientationString;
        switch(screenOrientation) {
            case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
                orientationString = "Unspecified";
                break;
            case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
                orientationString = "Landscape";
                break;
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                orientationString = "Landscape";
                break;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                orientationString = "Landscape";
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                orientationString = "Landscape";
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                orientationString = "Portrait";
                break;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                orientationString = "Portrait";
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                orientationString = "Portrait";
                break;
            case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
                orientationString = "Portrait";
                break;
            default:
                orientationString = "Other";
                break;
        }
        return orientationString;
    }

    /**
     * Sets the screen orientation using Activity.setRequestedOrientation() to the orientation specified
     * in the app's settings.
     *
     * @param activity
     * @return boolean value if the activity needs to be recreated; true if so, false if not
     */
    public boolean setOrientationFromAppSettings(Activity activity) {
        String orientationFromAppSetting;

        // The setting key depends on the tablet check. The match ignores case, and any other
        // value, including null, falls back to BOTH.
        if (MainApplication.isTablet()) {
            orientationFromAppSetting = _settingsService.getString("ScreenOrientation/Tablet");
        } else {
            orientationFromAppSetting = _settingsService.getString("ScreenOrientation/Phone");
        }

        return Orientation.LANDSCAPE.toString().equalsIgnoreCase(orientationFromAppSetting) ?
                setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY) :
                Orientation.PORTRAIT.toString().equalsIgnoreCase(orientationFromAppSetting) ?
                        setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY) :
                        setRequestedOrientation(activity, SupportedOrientations.BOTH);
    }

    public boolean setOrientationFromPreflightOrientationThenAppSettings(Activity activity) {
        // A preflight value overrides the app settings only when it names landscape or portrait;
        // anything else falls through.
        if (MainApplication.isPreflight()) {
            String orientationString = _preferencesService.getString("PreflightOrientation");
            if (Orientation.LANDSCAPE.toString().equalsIgnoreCase(orientationString)) {
                return setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY);
            } else if (Orientation.PORTRAIT.toString().equalsIgnoreCase(orientationString)) {
                return setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY);
            }
        }
        /* Continue, if there is no pre-flight orientation. */
        return setOrientationFromAppSettings(activity);
    }

	/**
	 * This method takes an intent and sets the orientation from the intent's extra - initialOrientation.
	 * Otherwise the pre-flight orientation and then the app settings are used.
	 */
	public boolean setOrientation(Activity activity) {
		// Precedence is the intent extra, then the preflight preference, then the app settings.
		Intent intent = activity.getIntent();
		Bundle bundle = intent.getExtras();
        if (bundle != null && bundle.containsKey("initialOrientation")) {
            // A non-String value stored under this key throws ClassCastException.
            String orientationString = (String) bundle.get("initialOrientation");
            if (Orientation.LANDSCAPE.toString().equalsIgnoreCase(orientationString)) {
                return setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY);
            } else if (Orientation.PORTRAIT.toString().equalsIgnoreCase(orientationString)) {
                return setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY);
            }
        }
		
		//Continue, if there is no initial orientation.
		return setOrientationFromPreflightOrientationThenAppSettings(activity);
	}

	public String getMarketingVersion() {
        // An empty string is returned if the package lookup fails.
        String viewerVersion = "";
        try {
            viewerVersion = MainApplication.getAppContext().getPackageManager().getPackageInfo(MainApplication.getAppContext().getPackageName(),
                                                                                                    0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            DpsLog.wtf(DpsLogCategory.SETTINGS, e, "The app isn't installed?");
        }
        return viewerVersion;
    }

    public String getApplicationId() {
        return MainApplication.getAppContext().getPackageName();
    }

    public String getApplicationLabel() {
        String applicationName = "";
        try {
            PackageManager packageManager = MainApplication.getAppContext().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getApplicationId(), PackageManager.GET_META_DATA);
            applicationName = String.valueOf(packageManager.getApplicationLabel(applicationInfo));
        }
        catch (PackageManager.NameNotFoundException e) {
            DpsLog.wtf(DpsLogCategory.SETTINGS, e, "The app should always have a name");
        }
        return applicationName;
    }

    /**
     * Returns the viewer version of the client followed by the git revision hash
     * of the build.
     */
    public String getClientVersion() {
        // For example, version "1.2" with hash "abc123" gives "1.2 (abc123)".
        return MainApplication.getViewerVersion() + " (" + MainApplication.getGitHash() + ")";
    }

    /**
     * Access the dimensions of the visible screen space. This excludes the status bar and other visible
     * UI but does *not* exclude space reserved for the software navigation bar.
     */
    public Dimension getUsableScreenDimensions() {
        return getUsableScreenDimensions(null);
    }

    /**
     * Access the dimensions of the visible screen space. This excludes the status bar and other visible
     * UI but does *not* exclude space reserved for the software navigation bar.
     */
    public Dimension getUsableScreenDimensions(Context context) {
        WindowManager w;
        // A null context uses the application context's window manager. Passing an activity
        // measures through that activity's context.
        if (context != null) {
            w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        } else {
            w = (WindowManager) MainApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        }
        Display d = w.getDefaultDisplay();
        @SuppressWarnings("deprecation")
        DisplayMetrics metrics = new DisplayMetrics();
        d.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        return new Dimension(width, height);
    }

    /**
     * Returns the maximum memory allocation size for the device in megabytes
     * of raw memory.
     *
     * This accounts for the runtime maxMemory property as well as the
     * largeMemoryClass of the device. Here we take the minimum of
     * both in an effort to prevent Out of Memory (OOM) errors.
     */
    public int getMaxMemory() {
        Runtime runtime = Runtime.getRuntime();
        // Integer division truncates: 268435456 bytes gives 256 MB.
        int maxMemoryMB = (int) (runtime.maxMemory() / 1024 / 1024);
        ActivityManager activityManager = (ActivityManager) MainApplication.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // For example, a 512 MB heap and a large memory class of 256 give 256. The result is
        // floored at 0.
        maxMemoryMB = Math
                .max(0, Math.min(activityManager.getLargeMemoryClass(), maxMemoryMB));
        return maxMemoryMB;
    }

    /**
     * Access the amount of allocated memory used by this application.
     *
     * Returns an int representing the number of bytes of
     * (allocated) memory currently in use.
     */
    public int getCurrentMemoryUsage() {
        // Heap bytes in use by this runtime, counting allocated minus free.
        long memory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        return (int)(memory);
    }

    /**
     * Is the current user the primary user of the device.
     *
     * @return Returns true if it's likely that the current user is the primary user on the device.
     *
     * On android 17+ we can query UserManager to determine this. On earlier versions we cannot
     * determine this so we return true.
     *
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean isPrimaryUser() {
        // Assume primary user on older android.
        boolean isPrimaryUser = true;
        // Only serial number 0 counts as the primary user. If no UserManager is available, the
        // default of true is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            UserManager userManager = (UserManager) MainApplication.getAppContext().getSystemService(Context.USER_SERVICE);
            if (userManager != null) {
                long userSerialNumber = userManager.getSerialNumberForUser(android.os.Process.myUserHandle());
                isPrimaryUser =  userSerialNumber == 0;
            }
        }
        return isPrimaryUser;
    }

    /**
     * Returns an environment variable from the client.
     * @param name the name of the environment variable to access.
     * @return the value of the requested variable or null if not accessible.
     */
    public String getEnv(String name) {
        return System.getenv(name);
    }

    /**
     * Is there a software navigation bar on this device.
     *
     * NOTE:
     * Although navigation bars can be turned off in the app settings they still exist on the device.
     *
     * @return true if the device has a navigation bar, whether it is enabled or not.
     *
     */
    @SuppressLint("NewApi")
    private static boolean hasSoftNavigationBar(Context ctx) {
        // The result is computed once and cached for the process, so ctx matters only on the first
        // call.
        if (_hasSoftNavigationBar == null) {
            // Below KitKat the bar is always reported as absent.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                _hasSoftNavigationBar = false;
            } else {
                WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
                Display d = windowManager.getDefaultDisplay();

                DisplayMetrics realDisplayMetrics = new DisplayMetrics();
                d.getRealMetrics(realDisplayMetrics);

                int realHeight = realDisplayMetrics.heightPixels;
                int realWidth = realDisplayMetrics.widthPixels;

                DisplayMetrics displayMetrics = new DisplayMetrics();
                d.getMetrics(displayMetrics);

                int displayHeight = displayMetrics.heightPixels;
                int displayWidth = displayMetrics.widthPixels;

                // The real metrics cover the whole display, and the plain metrics exclude the bar.
                // A shortfall in either dimension counts as a bar, for example real height 1920
                // against 1794.
                _hasSoftNavigationBar = (realWidth > displayWidth)
                        || (realHeight > displayHeight);
            }
        }
        return _hasSoftNavigationBar;
    }

    /**
     * Determines if this activity is running in "Immersive Mode" and therefore has a navigation bar
     * @return true if the device has a soft navigation bar which is, presumably, available.
     */
    public boolean isImmersiveModeEnabled(Activity activity) {
        boolean returnValue = hasSoftNavigationBar(activity.getApplicationContext());
        // From N on, multi-window mode reports no bar even when the device has one.
        if ((returnValue == true) && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)) {
            returnValue = activity.isInMultiWindowMode() == false;
        }
        return returnValue;
    }

    /**
     * Determines if this activity is running in "Immersive Mode" for the sake of the Browse view. Below
     * API 24 we also check whether TalkBack is in use; if it is, no navigation bar is reported.
     *
     * @param activity
     * @return {boolean}
     */
    public boolean hasSoftNavigationBarInActivity(Activity activity) {
        return isImmersiveModeEnabled(activity)
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N || !isTalkbackEnabled());
    }

    /**
     * Determines if this activity is running in "Immersive Mode" for the sake of the Browse view and
     * therefore has a navigation bar at the bottom of the screen that we should account for.
     *
     * @return 0 if we don't have a navigation bar to account for, otherwise we try to find the resource
     *          describing its height.
     */
    public int getSoftNavigationBarHeightInActivity(Activity activity) {
        int navigationBarHeight = 0;
        if (hasSoftNavigationBarInActivity(activity)) {
            // This stays 0 when the framework has no such dimension.
            navigationBarHeight =  getResourceDimension("navigation_bar_height");
        }
        DpsLog.v(DpsLogCategory.BROWSE_VIEW, "getSoftNavigationBarHeightInActivity=%d", navigationBarHeight);
        return navigationBarHeight;
    }

    public enum NavBarPosition {LEFT, RIGHT, BOTTOM};

    /**
     * Get the position of the soft navigation bar. On tablets or devices with larger displays
     * the default will be "BOTTOM". On devices where the bar stays docked
     * (API >24), the bar may appear on the left of the screen.
     * @param activity
     * @return Position of the navigation bar. {LEFT, RIGHT, BOTTOM}.
     */
    public NavBarPosition getSoftNavigationBarPosition(Activity activity) {
        Configuration config = activity.getResources().getConfiguration();
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        NavBarPosition position;
        // A side bar is possible only in landscape with smallest width below 600dp. LEFT
        // additionally needs a docked bar and a rotation of 270; every other case is BOTTOM.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE && config.smallestScreenWidthDp < 600) {
            if (softNavigationBarStaysDocked(activity) && rotation == Surface.ROTATION_270) {
                position = NavBarPosition.LEFT;
            } else {
                position = NavBarPosition.RIGHT;
            }
        } else {
            position = NavBarPosition.BOTTOM;
        }
        return position;
    }

    /**
     * Does the soft navigation bar remain docked to the side of the screen?
     *
     * NOTE: Only true for phone-sized displays (smallest width below 600dp).
     *
     * @param activity
     * @return {boolean}
     */
    public boolean softNavigationBarStaysDocked(Activity activity) {
        boolean softNavigationBarStaysDocked = false;

        // The version check is strictly greater than N, so N itself never reports a docked bar.
        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.N) && (hasSoftNavigationBarInActivity(activity))) {
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            Configuration config = activity.getResources().getConfiguration();

            // Only non-square metrics combined with smallest width below 600dp count as docked.
            boolean fullscreenMode = (displayMetrics.widthPixels == displayMetrics.heightPixels);
            boolean splitScreenMode = !fullscreenMode && (config.smallestScreenWidthDp < 600);
            softNavigationBarStaysDocked = splitScreenMode;
        }
        return softNavigationBarStaysDocked;
    }

    /**
     * Determines if this activity is running in "Immersive Mode" for the sake of the Browse view and
     * therefore has a navigation bar on any side of the screen that we should account for.
     *
     * @param activity
     * @return 0 if we don't have a navigation bar to account for, otherwise we try to find the resource
     *          describing its width.
     */
    public int getSoftNavigationBarWidthInActivity(Activity activity) {
        // 0 when no bar is reported, otherwise the framework width, which is also 0 if that
        // resource is absent.
        return !hasSoftNavigationBarInActivity(activity) ? 0 : getResourceDimension("navigation_bar_width");
    }

    /**
     * Access the height of the status bar.
     */
    public int getStatusBarHeight() {
        return getResourceDimension("status_bar_height");
    }

    // For given dimen resource in Android's shared resources, attempt to get that value.
    // Will return 0 if there is none.
    private int getResourceDimension(String resourceName) {
        int resourceHeight = 0;
        Resources resources = MainApplication.getAppContext().getResources();
        // getIdentifier returns 0 when the framework has no dimen with this name, and 0 is then
        // returned.
        int resourceId = resources.getIdentifier(resourceName, "dimen", "android");
        if (resourceId > 0) {
            resourceHeight = resources.getDimensionPixelSize(resourceId);
        }
        return resourceHeight;
    }

    /**
     * Access the height of the action bar
     */
    public int getActionBarHeight(Activity activity) {
        TypedArray typedArray = activity.getTheme().obtainStyledAttributes(new int[]{R.attr.actionBarSize});
        // The default is 0 if the theme lacks actionBarSize. The cast truncates the fraction.
        int actionBarHeight = (int) typedArray.getDimension(0, 0);
        // The TypedArray must be recycled after reading.
        typedArray.recycle();
        return actionBarHeight;
    }

    /**
     * Access the Android Accessibility Manager
     */
    public AccessibilityManager getAccessibilityManager() {
        return (AccessibilityManager)MainApplication.getApplication().getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    /**
     * Is the Talkback accessibility service active?
     */
    public boolean isTalkbackEnabled() {
        // This needs both accessibility enabled and touch exploration on.
        return getAccessibilityManager().isEnabled() && getAccessibilityManager().isTouchExplorationEnabled();
    }
}
