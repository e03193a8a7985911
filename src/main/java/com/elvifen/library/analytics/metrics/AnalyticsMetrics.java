package com.elvifen.library.analytics.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base class for strongly-typed Analytics Metrics data
 */
abstract class AnalyticsMetrics {

    protected Map<String, Object> _metrics;

    public abstract String getPrefix();

    public AnalyticsMetrics () {
        _metrics = new ConcurrentHashMap<>();
    }

    public Object getData(String key) {
        // Keys are stored with the subclass prefix, so "name" in AdMetrics is stored as
        // "dps.ad.name".
        return _metrics.get(getPrefix()+ key);
    }

    public void setData(String key, Object o) {
        // A null or blank string removes the key instead of storing it, so the map never holds
        // empty text.
        if (o == null || ( o instanceof String && ((String) o).trim().isEmpty()) ) {
            _metrics.remove(getPrefix()+ key);
        } else {
            _metrics.put(getPrefix() + key, o);
        }
    }

    protected void clearMetrics() {
        _metrics.clear();
    }

    public Map<String, Object> getMapForObject() {
        // Returns the live map rather than a copy, so callers see later changes.
        return _metrics;
    }

    //convenience method : return the pageName for this analytics call if it's a String, otherwise null
    public String getPageName() {
        String pageName = null;

        Object o = getData("name");
        if (o instanceof String) {
            pageName = (String) o;
        }
        return pageName;
    }

}
