/*
 * Background thread that applies AnalyticsEvent messages to the Adobe Mobile SDK one at a time, in
 * the order they were posted. The constructor starts the thread and binds a handler to its looper,
 * and sendMessage posts to that handler. handleMessage accepts only messages with what equal to 1,
 * discards them all in preflight, and otherwise dispatches on the event type. _isAnalyticsEnabled
 * is turned on by launch and changed by privacy updates, and it gates actions, states and media.
 * Lifecycle and push identifier calls are not gated. All of this state is touched only on the
 * handler thread.
 */
package com.elvifen.library.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.Media;
import com.adobe.mobile.MediaSettings;
import com.adobe.mobile.MobilePrivacyStatus;
import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.analytics.metrics.AppMetrics;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;

import java.util.Map;

public class AnalyticsEventHandler extends HandlerThread
{
    private final AnalyticsTracker _tracker;
    /**
     * Starts false, so actions, states and media that arrive before APP_LAUNCH or an opt-in are
     * dropped, not queued.
     */
    private boolean _isAnalyticsEnabled = false;
    /**
     * Records that a privacy choice has arrived, so launch does not replace it with the stored
     * status.
     */
    private boolean _isPrivacyStatusUpdated = false;
    private boolean _isDebugLogging = false;
    private final Handler _handler;

    public AnalyticsEventHandler(AnalyticsTracker tracker)
    {
        super("AnalyticsEventHandler");

        // start must come before getLooper, because a HandlerThread has no looper until it is
        // running.
        start();
        _tracker = tracker;
        _handler = new AnalyticsHandler(getLooper());
    }

    public void sendMessage(Message message)
    {
        // Callers set what to 1 and obj to an AnalyticsEvent; any other what value throws on this
        // thread.
        _handler.sendMessage(message);
    }

    private class AnalyticsHandler extends Handler
    {
        public AnalyticsHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what != 1)
            {
                throw new IllegalArgumentException("Message is not sent for Analytics ");
            }

            // In preflight every message is consumed and discarded, including launch and privacy
            // messages.
            if (!MainApplication.isPreflight())
            {
                // obj has to be an AnalyticsEvent; anything else fails the cast.
                AnalyticsEvent event = (AnalyticsEvent) msg.obj;
                AnalyticsEvent.EventType eventType = event.getEventType();

                switch (eventType)
                {
                    case ACTION:
                        trackAction(event);
                        break;
                    case STATE:
                        trackState(event);
                        break;
                    case APP_LAUNCH:
                        initAnalytics(event);
                        break;
                    case APP_RESUME:
                        trackResumeLifecycle(event);
                        break;
                    case APP_PAUSE:
                        trackPauseLifecycle();
                        break;
                    case MEDIA:
                        trackMedia(event);
                        break;
                    case SET_PRIVACY:
                        updatePrivacySettings(event);
                        break;
                    case SET_PUSH_IDENTIFIER:
                        setPushIdentifier(event);
                        break;
                    default:
                        // Among the current enum values, only SETUP reaches this branch.
                        throw new IllegalArgumentException("Unrecognized eventType: " + eventType);
                }
            }
        }

        private boolean isStartupEvent(String eventName)
        {
            // Exact, case-sensitive matches on the three names AnalyticsAppEvents sends on
            // startup; a null name would throw.
            return eventName.compareTo("AppStartup") == 0
                    || eventName.compareTo("AppInstall") == 0
                    || eventName.compareTo("RegisterPush") == 0;
        }



        private void initAnalytics(AnalyticsEvent event)
        {
            // Initialize AppMeasurement
            Context context = event.getContextForAnalytics();
            // The context comes from the event's public field, which the sender of a launch event
            // must set.
            Config.setContext(context);
            Config.setSmallIconResourceId(R.drawable.ic_announcement_white);
            _isAnalyticsEnabled = true;

            // A privacy choice received before launch is kept rather than overridden by the stored one.
            if (!_isPrivacyStatusUpdated)
            {
				// A stored opt-in is kept and a status not yet chosen stays unknown.
				if (Config.getPrivacyStatus() == MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT)
				{
					// if settings are set to opt out we set flag to FALSE.
					_isAnalyticsEnabled = false;
				}
           }

           Config.setDebugLogging(_isDebugLogging);
        }

        private void setPushIdentifier(AnalyticsEvent event)
        {
            // Not gated by the enabled flag, and it passes on whatever the sender left in
            // pushIdentifier, null included.
            Config.setPushIdentifier(event.pushIdentifier);
        }

        private void trackState(AnalyticsEvent event)
        {
            // Dropped states are not kept for later.
            if(!_isAnalyticsEnabled) return;

            // getPageName falls back to the event name when no page name was given.
            Analytics.trackState(event.getPageName(), event.getEventData());
        }

        private void trackAction(AnalyticsEvent event)
        {
            if(!_isAnalyticsEnabled) return;

            String eventName = event.getEventName();

            // For startup events the map is changed in place, so it must be non-null and mutable,
            // and the sender's map gains these keys.
            Map<String, Object> eventData = event.getEventData();
            // startup events also carry the visitor id and, if known, the user id
            if(isStartupEvent(eventName))
            {
                eventData.put(AppMetrics.APP_PREFIX + "visitorId", _tracker.getDeviceId());
                String userID = Config.getUserIdentifier();
                if(userID != null)
                {
                    eventData.put(AppMetrics.APP_PREFIX + "userId", Config.getUserIdentifier());
                }
                DpsLog.d(DpsLogCategory.ANALYTICS, "Adding visitorID " +
                        "and UserId to App Startup: eventName %s eventData: %s",
                        eventName, eventData.toString());
            }

            // Non-startup actions are sent with their data unchanged.
            Analytics.trackAction(eventName, eventData);
        }

        private void trackResumeLifecycle(AnalyticsEvent event)
        {
            Activity activity = event.getActivityForAnalytics();
            // Lifecycle collection ignores _isAnalyticsEnabled, so it runs before launch and after
            // an opt-out as well.
            Config.collectLifecycleData(activity);
        }

        private void trackPauseLifecycle()
        {
            Config.pauseCollectingLifecycleData();
        }

        private void trackMedia(AnalyticsEvent event)
        {
            if(!_isAnalyticsEnabled) return;

            String eventName = event.getEventName();
            Map<String, Object> eventData = event.getEventData();
            // The data must hold all three keys; a missing progress value fails when it is unboxed
            // to double.
            String videoName = (String) eventData.get("videoName");
            MediaSettings mediaSettings = (MediaSettings) eventData.get("mediaSettings");
            double progress = (Double) eventData.get("progress");

            // VideoStart opens and then plays, VideoStop stops and then closes, and any other name
            // does nothing after the keys are read.
            if ("VideoStart".equals(eventName))
            {
                Media.open(mediaSettings, null);
                Media.play(videoName, progress);

            } else if ("VideoPause".equals(eventName))
            {
                Media.stop(videoName, progress);
            } else if ("VideoResume".equals(eventName))
            {
                Media.play(videoName, progress);
            } else if ("VideoStop".equals(eventName))
            {
                Media.stop(videoName, progress);
                Media.close(videoName);
            }
        }

        private void updatePrivacySettings(AnalyticsEvent event)
        {
            // configValue is a primitive, so the boxed value here is never null.
            Boolean optInStatus = event.getEventConfigValue();
            if (optInStatus)
            {
                Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN);
                _isAnalyticsEnabled = true;
            }
            else
            {
                Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
                _isAnalyticsEnabled = false;
            }

            // From here on, launch skips the stored-status check for as long as this thread lives.
            _isPrivacyStatusUpdated = true;
        }
    }
}
