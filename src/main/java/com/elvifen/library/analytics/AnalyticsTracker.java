/*
 * Tracks analytics for the app. Each public track or lifecycle method wraps its input in an
 * AnalyticsEvent and hands it to sendMessageToLibrary, which stamps network and orientation data
 * on it and posts it to an AnalyticsEventHandler created on first use. The opt-in state lives in
 * _optInStatus: setPrivacyStatus derives it from the caller, the saved preference or the preview
 * flag, and forwards it as a SET_PRIVACY event. showEnableUsageTrackerPrompt asks the user, saves
 * the answer as a preference and feeds it back through setPrivacyStatus, so isOptInDialogRequired
 * returns false once an answer is saved.
 */
package com.elvifen.library.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.provider.Settings;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Visitor;
import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.articlemodel.parser.OverlayType;
import com.elvifen.library.chrome.ChromeAlertDialog;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.utils.AlertUtils;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.PreferencesService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AnalyticsTracker
{
  @Inject
  public AnalyticsTracker() { }

  private AnalyticsEventHandler _analyticsHandler;
  @Inject
  SettingsService _settingsService;
  @Inject
  AlertUtils _alertUtils;
  @Inject
  DeviceUtils _deviceUtils;
  @Inject
  NetworkUtils _networkUtils;
  @Inject
  PreferencesService _preferencesService;
  private AlertDialog _alertDialog;
  private Activity _cachedActivity = null;
  /**
   * Starts false, so isOptedIn reports no tracking until setPrivacyStatus has run at least once.
   */
  private boolean _optInStatus = false;
  /**
   * Guarded by _handlerLock, so that concurrent first events create only one handler.
   */
  private boolean _isHandlerInitialized = false;
  private final Object _handlerLock = new Object();

  /**
   * Checking whether need to display opt-in dialog
   * @return boolean - false - if configuration from feed is false
   *                   false - if configuration from userPreferences(cached before) is not null
   */
  public boolean isOptInDialogRequired() {
    final Boolean notificationsShouldDisplay = _settingsService.getBoolean("Analytics/ShowOptInDialog");
    // All three must hold: the feed setting is present and true, the app is not a preview, and no
    // answer is saved. For example, a missing setting reads as null, and the result is false even
    // when no preference exists.
    return (notificationsShouldDisplay != null && notificationsShouldDisplay)
            && !_settingsService.isPreview()
            && _preferencesService.getBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS) == null;
  }
  /**
   * Set opt-in/privacy status
   */
  public void setPrivacyStatus(final Boolean userHasOptedIn) {
    // A null argument means no explicit choice, so the saved preference is used first and the
    // preview flag decides only when nothing is saved.
    if (userHasOptedIn == null) {
      final Boolean savedOptInStatus = _preferencesService.getBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS);
      if (savedOptInStatus == null) {
        // saved opt-in status is null, so decide whether to track or not
        if (_settingsService.isPreview()) {
          // Do not track for preview version
          _optInStatus = false;
        } else {
          // Opted in by default otherwise
          _optInStatus = true;
        }
      } else {
        // Get opt-in status from preference
        _optInStatus = savedOptInStatus;
      }
    } else {
      if (userHasOptedIn) {
        _optInStatus = true;
      } else {
        _optInStatus = false;
      }
    }

    // The resolved status is always forwarded, so the handler is told even when the value did not
    // change.
    AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.SET_PRIVACY);
    event.configValue = _optInStatus;
    sendMessageToLibrary(event);
  }
  /**
   * @return whether the user has opted in to tracking
   */
  public boolean isOptedIn() {
    return _optInStatus;
  }
  /**
   * to show the usage tracking prompt
   * @param activity -The calling activity context passed to the library
   */
  public void showEnableUsageTrackerPrompt(final Activity activity) {
    // Reuse depends on identity with the activity that built the dialog. Any other activity, or a
    // prompt that was dismissed and cleared, leads to a fresh dialog.
    if (_alertDialog != null && activity == _cachedActivity) {
      // Same activity: reuse the existing alert and show it if hidden
      if (!_alertDialog.isShowing()) {
        _alertDialog.show();
      }
    } else {
      // Dismisses the old dialog, which may belong to an earlier activity, before a new one
      // replaces the reference.
      dismissEnableUsageTrackerPrompt();
      final ChromeAlertDialog builder = _alertUtils.createAlertBuilder();
      builder.setTitle(activity.getResources().getString(R.string.alert_enable_tracking_title));
      builder.setMessage(activity.getResources().getString(R.string.alert_enable_tracking));
      builder.setPositiveButton(R.string.alert_allow, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // The preference is written before setPrivacyStatus, because a later call to
          // setPrivacyStatus with null reads this saved value back.
          _preferencesService.setBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS, true);
          // update cached AnalyticsStatus
          setPrivacyStatus(true);
        }
      });

      builder.setNegativeButton(R.string.alert_do_not_allow, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          _preferencesService.setBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS, false);
          // update cached AnalyticsStatus
          setPrivacyStatus(false);
        }
      });
      // Marked not cancelable so that the prompt is answered through one of the two buttons, each
      // of which saves a choice.
      builder.setCancelable(false);
      _alertDialog = builder.show();
      // Remembered so that a later call from the same activity can reshow this dialog instead of
      // building another.
      _cachedActivity = activity;
    }
  }
  /**
   * dismiss the prompt if its showing.
   */
  public void dismissEnableUsageTrackerPrompt() {
    if (_alertDialog != null) {
      _alertDialog.dismiss();
      // Clearing the reference makes the next showEnableUsageTrackerPrompt build a new dialog,
      // even for the same activity.
      _alertDialog = null;
    }
  }
  /**
   * @return Visitor ID
   */
  public static String getTrackingIdentifier() {
    // Prefers the Analytics library's tracking identifier and falls back to the Marketing Cloud
    // visitor ID. Both can be null, in which case null is returned.
    String visitorId = Analytics.getTrackingIdentifier();
    if (visitorId == null) {
      visitorId = Visitor.getMarketingCloudId();
    }
    return visitorId;
  }
  /**
   * @return Visitor ID or device Id
   */
  public String getDeviceId() {
    String visitorId;
    // Preflight builds skip the analytics identifiers and always use the platform's ANDROID_ID.
    // Other builds use ANDROID_ID only when getTrackingIdentifier gives null.
    if (MainApplication.isPreflight()) {
      visitorId = Settings.Secure.getString(MainApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    } else {
      visitorId = getTrackingIdentifier();
      if (visitorId == null) {
        visitorId = Settings.Secure.getString(
                MainApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
      }
    }
    return visitorId;
  }
  public void setPushIdentifier(final String pushIdentifier) {
    AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.SET_PUSH_IDENTIFIER);
    event.pushIdentifier = pushIdentifier;
    sendMessageToLibrary(event);
  }
  /**
   * Tracking events to the library
   */
  public void trackAction(final String action, final Map<String, Object>... data) {
    // The maps are merged into one before the event is built; see combineMetrics for which value
    // wins on a repeated key.
    Map<String, Object> metricsData = combineMetrics(data);
    AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.ACTION, action, metricsData);
    sendMessageToLibrary(event);
  }
  public void trackState(final String state, final String pageName, final Map<String, Object>... data) {
    Map<String, Object> metricsData = combineMetrics(data);
    // Both keys get the state name, overwriting any value for them in the supplied maps.
    metricsData.put("dps.state", state);
    metricsData.put("dps.event", state);
    AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.STATE, state, metricsData, pageName);
    sendMessageToLibrary(event);
  }
  public void trackMedia(final String eventName, final Map<String, Object>... data) {
    Map<String, Object> metricsData = combineMetrics(data);
    AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.MEDIA, eventName, metricsData);
    sendMessageToLibrary(event);
  }
  public void trackApplicationLaunched(Context context) {
    AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_LAUNCH);
    event.context = context;
    sendMessageToLibrary(event);
  }
  public void onActivityResume(final Activity activity) {
    AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_RESUME);
    event.activity = activity;
    sendMessageToLibrary(event);
  }
  public void onActivityPause() {
    AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_PAUSE);
    sendMessageToLibrary(event);
  }
  /**
   * To track URL Click metrics
   * @param sourceURL - Clicked URL
   * @param data - metricsContext
   */
  public void trackURLClick(final String sourceURL, final UrlDestination destination, final Map<String, Object>... data) {
    Map<String, Object> urlClickData = combineMetrics(data);
    // When no maps are given, the payload starts from a new map that carries only the application
    // overlay type. Otherwise the merged maps are used as they are, and no type is added.
    if (data == null || data.length == 0) {
      urlClickData = new ConcurrentHashMap<>();
      urlClickData.put("dps.rich.type", OverlayType.APPLICATION);
    }
    urlClickData.put("dps.rich.url", sourceURL);
    // Stored as the enum itself, whose toString gives the label, such as "InDeviceBrowser".
    urlClickData.put("dps.rich.destination", destination);
    trackAction("URLClick", urlClickData);
  }
  // msg.what
  // 1: Event to be tracked
  private void sendMessageToLibrary(AnalyticsEvent event) {
    // The handler is created on the first event of any kind, under the lock, so the first caller's
    // thread is the one that builds it.
    synchronized (_handlerLock) {
      if (!_isHandlerInitialized) {
        _analyticsHandler = new AnalyticsEventHandler(this);
        _isHandlerInitialized = true;
      }
    }
    // Network and orientation are read at send time, so each event records the conditions when it
    // was tracked rather than when it is handled.
    event.addNetwork(_networkUtils.isOnline());
    event.addOrientation(_deviceUtils.getCurrentOrientation());
    if(event.eventData != null) {
      DpsLog.d(DpsLogCategory.ANALYTICS, "Sending event to the library: eventType:%s, eventName:%s, data:%s",
              event.type, event.eventName, event.eventData.toString());
    }
    else {
      DpsLog.d(DpsLogCategory.ANALYTICS, "Sending event to the library: eventType:%s, eventName:%s with No Data",
            event.type, event.eventName);
    }
    Message msg = new Message();
    msg.what = 1;
    msg.obj = event;
    _analyticsHandler.sendMessage(msg);
  }
  /**
   * To combine multiple data values into one..
   * @param data maps to merge
   * @return combined data
   */
  public static Map<String, Object> combineMetrics(final Map<String, Object>... data) {
    // Returns null when the varargs array itself is null, and an empty map for zero arguments.
    // Maps are copied in order, so later ones win: merging {a=1} with {a=2, b=3} gives {a=2, b=3}.
    Map<String, Object> combinedMetrics = null;
    if (data != null) {
      combinedMetrics = new ConcurrentHashMap<>();
      for (final Map<String, Object> map : data) {
        combinedMetrics.putAll(map);
      }
    }
    return combinedMetrics;
  }
  /**
   * Enum set for possible scenarios of a clicked url.
   */
  public static enum UrlDestination {
    /**
     * Each constant carries the label that toString returns instead of the constant's name.
     */
    IN_APP_VIEWER("InAppViewer"),
    IN_DEVICE_BROWSER("InDeviceBrowser"),
    IN_WEB_VIEWER("InWebViewer");
    private String _destination;
    UrlDestination(final String destination) {
      _destination = destination;
    }
    @Override
    public String toString() {
      return _destination;
    }
  }
}
