/*
 * Describes a rich-media overlay under "dps.rich." keys: its id, an overlay type for video, button
 * and webview overlays, and the source URL for video. Two shared static instances carry only the
 * engagement type, auto-play or user-initiated. Its page name is the overlay id rather than a
 * "name" entry.
 */
package com.elvifen.library.analytics.metrics;

import com.elvifen.library.articlemodel.ButtonOverlay;
import com.elvifen.library.articlemodel.Overlay;
import com.elvifen.library.articlemodel.VideoOverlay;
import com.elvifen.library.articlemodel.WebviewOverlay;
import com.elvifen.library.articlemodel.parser.OverlayType;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;

@SuppressWarnings("UnusedDeclaration")
public class OverlayMetrics extends AnalyticsMetrics{

    /**
     * Built once and shared; each holds only "dps.rich.engagement" set to the enum, whose toString
     * gives "autoPlay" or "userInitiated".
     */
    public static final OverlayMetrics ENGAGEMENT_AUTO_PLAY = new OverlayMetrics(EngagementType.AUTO_PLAY);
    public static final OverlayMetrics ENGAGEMENT_USER_INITIATED = new OverlayMetrics(EngagementType.USER_INITIATED);

    /**
     * Types of Engagements we can track
     */
    public static enum EngagementType {
        USER_INITIATED("userInitiated"),
        AUTO_PLAY("autoPlay");

        private final String _value;

        EngagementType(String value) {
            this._value = value;
        }

        @Override public String toString(){
            return _value;
        }
    }


    public OverlayMetrics(EngagementType engagementType) {
        setData("engagement", engagementType);
    }

    public OverlayMetrics(Overlay overlay) {
        setMetrics(overlay);
    }

    public void setMetrics(Overlay overlay) {
        // Cleared first, so a null overlay leaves an empty map and an unrecognized type leaves
        // only the id.
        clearMetrics();

        if (overlay != null) {
            setData("id", overlay.id);
            if (overlay instanceof VideoOverlay) {
                setData("type", OverlayType.VIDEO);
                // Only video overlays contribute a url, taken from their source.
                setData("url", ((VideoOverlay) overlay).source);
            } else if (overlay instanceof ButtonOverlay) {
                setData("type", OverlayType.HYPERLINK);
            } else if (overlay instanceof WebviewOverlay) {
                setData("type", OverlayType.WEBVIEW);
            } else {
                DpsLog.w(DpsLogCategory.ANALYTICS, "Unrecognized overlay type");
            }
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty overlay metrics created due to missing overlay");
        }
    }

    @Override
    public String getPrefix() {
        return "dps.rich.";
    }

    @Override
    public String getPageName() {
        String name = null;
        Object idObj = getData("id");
        // A missing or non-string id yields null.
        if (idObj instanceof String) {
            name =  (String)idObj;
        }

        return name;
    }
}
