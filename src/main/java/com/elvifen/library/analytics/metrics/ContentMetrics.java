/*
 * Records "dps.cont."-prefixed descriptive fields of an Article: department, access state, hidden
 * flag, short title, importance and keywords. Both setMetrics overloads funnel into one
 * initializer, and a null CollectionElement is passed on as a null content element.
 */
package com.elvifen.library.analytics.metrics;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.joins.CollectionElement;

public class ContentMetrics extends AnalyticsMetrics{

    public ContentMetrics(){}

    @Override
    public String getPrefix() {
        return "dps.cont.";
    }

    public void setMetrics(CollectionElement collectionElement) {
        ContentElement ce = (collectionElement != null)?collectionElement.getContentElement():null;
        initializeWithContentElement(ce);
    }

    public void setMetrics(ContentElement ce) {
        initializeWithContentElement(ce);
    }


    private void initializeWithContentElement(ContentElement ce) {

        // Only Articles clear and refill the map; anything else, null included, logs and keeps the
        // current entries.
        if (ce instanceof Article) {
            Article article = (Article) ce;
            clearMetrics();
            setData("department",article.getDepartment());
            setData("access", article.getAccessState());
            // Any non-null value that is not a String is stored unchanged; setData filters out
            // only null and blank strings.
            setData("hidden", article.hideFromBrowsePage() );
            setData("shortTitle", article.getShortTitle());
            setData("importance", article.getImportance());
            setData("keywords", article.getKeywords());

        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Content Metrics created due to missing ContentElement");
        }
    }
}
