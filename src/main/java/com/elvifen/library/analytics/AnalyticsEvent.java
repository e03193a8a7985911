/*
 * Mutable carrier for one analytics request, which AnalyticsEventHandler receives as a message
 * object. The type decides which fields are read: name, page and data for actions, states and
 * media, configValue for privacy, context for launch, activity for resume and pushIdentifier for
 * the push identifier. Fields the constructors don't take are set directly by callers through the
 * public fields.
 */
package com.elvifen.library.analytics;

import android.app.Activity;
import android.content.Context;

import com.elvifen.library.model.enums.Orientation;

import java.util.Map;

public class AnalyticsEvent {
    /**
     * Package-private, so only code in this package can name a type when it builds an event.
     */
    enum EventType {
        SETUP, ACTION, STATE, APP_LAUNCH, APP_RESUME, APP_PAUSE, MEDIA, SET_PRIVACY, SET_PUSH_IDENTIFIER
    }

    public EventType type;
    public String eventName;
    public String pageName;
    public Map<String, Object> eventData;
    public boolean configValue;
    public Context context;
    public Activity activity;
    public String pushIdentifier;

    public AnalyticsEvent(EventType type, String eventName, Map<String, Object> eventData) {
        this.type = type;
        this.eventName = eventName;
        this.eventData = eventData;
    }

    public AnalyticsEvent(EventType type, String eventName, Map<String, Object> eventData, String pageName) {
        this.type = type;
        this.eventName = eventName;
        this.eventData = eventData;
        this.pageName = pageName;
    }

    // Track Network
    public void addNetwork(boolean isOnline) {
        // Events built with the type-only constructor have no data and are skipped here. A present
        // map must accept put calls.
        if (eventData != null) {
            eventData.put("dps.app.network", isOnline ? "Online" : "Offline");
        }
    }

    // Track Orientation
    public void addOrientation(Orientation orientation) {
        if (eventData != null) {
            // The orientation must not be null, since its toString result is stored as the value.
            eventData.put("dps.app.orientation", orientation.toString());
        }
    }

    /**
     * Leaves name and data null, which suits the types that read only context, activity,
     * configValue or pushIdentifier.
     */
    public AnalyticsEvent(EventType type) {
        this.type = type;
    }

    public EventType getEventType() {
        return this.type;
    }

    public String getEventName() {
        return this.eventName;
    }

    public String getPageName() {
        // Falls back to the event name, so an event named "Library" with no page name reports
        // "Library".
        return pageName != null ? pageName : eventName;
    }

    public Map<String, Object> getEventData() {
        return this.eventData;
    }

    public boolean getEventConfigValue() {
        // Defaults to false when not set, so a privacy event without a config value is handled as
        // an opt-out.
        return this.configValue;
    }

    public Context getContextForAnalytics() {

        return context;
    }

    public Activity getActivityForAnalytics() {

        return activity;
    }

}
