/*
 * Fills "dps.ad."-prefixed metrics from an Article's name, title, type, advertiser and category;
 * null or any other element only logs and leaves the current entries unchanged.
 */
package com.elvifen.library.analytics.metrics;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.ContentElement;

public class AdMetrics extends AnalyticsMetrics {
    @Override
    public String getPrefix() { return "dps.ad."; }


    public void setMetrics(ContentElement ce) {
        initializeWithContentElement(ce);
    }


    private void initializeWithContentElement(ContentElement ce) {

        if (ce instanceof Article) {
            Article ad = (Article) ce;
            // Cleared first so fields the new ad lacks don't keep the previous ad's values;
            // setData drops null or blank ones.
            clearMetrics();
            setData("name", ad.getName());
            setData("title", ad.getTitle());
            setData("type", ad.getType());
            setData("advertiser", ad.getAdvertiser());
            setData("category", ad.getCategory());
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing ContentElement");
        }
    }

}
