/*
 * Records the name and title of a nested Collection under "dps.nest." keys.
 */
package com.elvifen.library.analytics.metrics;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.joins.CollectionElement;

public class NestedMetrics extends AnalyticsMetrics {

    @Override
    public String getPrefix() { return "dps.nest."; }


    public void setMetrics(CollectionElement ce) {
        // Cleared before the type check, so a null or non-collection element leaves the map empty
        // rather than keeping the previous collection.
        clearMetrics();

        // The element's content, not its parent collection, is what is tested and read.
        ContentElement t = (ce != null)?ce.getContentElement():null;
        if ( t instanceof Collection) {
            Collection collection = (Collection) t;
            setData("name", collection.getName());
            setData("title", collection.getTitle());
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing CollectionElement");
        }
    }

}
