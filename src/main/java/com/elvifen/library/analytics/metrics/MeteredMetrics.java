/*
 * Marks metered content as consumed, stored as "dps.metered.consumed" = 1, with an optional dwell
 * time.
 */
package com.elvifen.library.analytics.metrics;

public class MeteredMetrics extends AnalyticsMetrics{
    public MeteredMetrics() {
        setData("consumed", 1);
    }

    public void setDwellTime(double dwellTime) {
        setData("dwellTime", dwellTime);
    }

    @Override
    public String getPrefix() {
        return "dps.metered.";
    }
}
