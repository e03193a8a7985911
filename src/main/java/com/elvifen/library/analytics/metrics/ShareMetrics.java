/*
 * Holds the share channel as "dps.share.channel", cleared on each call and left out when the
 * channel is null, empty or blank.
 */
package com.elvifen.library.analytics.metrics;

public class ShareMetrics extends AnalyticsMetrics{
    @Override
    public String getPrefix() {
        return "dps.share.";
    }

    public void setMetrics(String channel) {
        clearMetrics();

        if (channel != null && !channel.isEmpty()) {
            setData("channel", channel);
        }
    }

}
