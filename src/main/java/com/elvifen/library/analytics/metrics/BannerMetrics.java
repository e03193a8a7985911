/*
 * Builds "dps.ban."-prefixed metrics for a static Banner or a DynamicBanner, reached directly or
 * through the content of a CollectionElement. Both banner paths clear the map, add name and title,
 * then flag the banner kind with string "true" and "false" values.
 */
package com.elvifen.library.analytics.metrics;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Banner;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.DynamicBanner;
import com.elvifen.library.model.joins.CollectionElement;

@SuppressWarnings("UnusedDeclaration")
public class BannerMetrics extends AnalyticsMetrics{

    @Override
    public String getPrefix() {
        return "dps.ban.";
    }

    public void setMetrics(CollectionElement ce) {
        // A null collection element counts as missing content, so it falls to the logging branch
        // below and the existing metrics are not cleared.
        ContentElement t = (ce != null)?ce.getContentElement():null;

        // if this is a Banner ...
        if (t instanceof Banner) {
            setMetrics((Banner) t);

            // or a DynamicBanner ?
        } else if (t instanceof DynamicBanner) {
            setMetrics((DynamicBanner) t);

        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Banner Metrics created due to missing CollectionElement");
        }
    }


    public void setMetrics(Banner banner) {
        // Cleared before the null check, so a null banner leaves an empty map.
        clearMetrics();

        if (banner != null) {
            // The cast selects the private ContentElement overload at compile time, so this adds
            // name and title instead of recursing.
            setMetrics((ContentElement) banner);
            setData("tapAction", banner.getTapAction());
            setData("webLinkUrl", banner.getWebLinkUrl());
            setData("isVideo", "false");    // isVideo, isHTML and autoplay are always false
            setData("isHTML", "false");     // for a static banner
            setData("autoplay", "false");

        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Banner Metrics created due to missing Banner");
        }
    }

    public void setMetrics(DynamicBanner banner) {
        clearMetrics();
        if (banner != null) {
            setMetrics((ContentElement) banner);
            // A dynamic banner records no tap action, web link or autoplay entries.
            setData("isHTML", "true");
            setData("isVideo", "false");
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Banner Metrics created due to missing Banner");
        }
    }

    private void setMetrics(ContentElement ce) {
        setData("name", ce.getName());
        setData("title", ce.getTitle());
    }
}
