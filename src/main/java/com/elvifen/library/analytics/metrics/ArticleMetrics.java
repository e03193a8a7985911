/*
 * Holds "dps.article."-prefixed name, title and author for an Article; the no-argument constructor
 * leaves the map empty until setMetrics is called.
 */
package com.elvifen.library.analytics.metrics;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.ContentElement;

public class ArticleMetrics extends AnalyticsMetrics {

    public ArticleMetrics(){}

    public ArticleMetrics(Article article) {
        setMetrics(article);
    }

    @Override
    public String getPrefix() {
        return "dps.article.";
    }

    public void setMetrics(ContentElement ce) {
        initializeWithContentElement(ce);
    }


    private void initializeWithContentElement(ContentElement ce) {
        // Only an Article clears and refills the map; null or any other element logs and keeps the
        // earlier entries in place.
        if (ce instanceof Article) {
            clearMetrics();
            Article article = (Article) ce;
            setData("name",article.getName());
            setData("title",article.getTitle());
            setData("author",article.getAuthor());
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing ContentElement");
        }
    }
}
