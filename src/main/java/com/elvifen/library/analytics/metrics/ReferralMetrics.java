/*
 * Describes a referral as "dps.ref."-prefixed type, name, title and gesture taken from a
 * CollectionElement and a gesture type. A search term cached through setSerchTerm is used to name
 * search collections, and the javax.inject @Singleton annotation marks the class for a single
 * instance, and so a single cached term, per injector.
 */
package com.elvifen.library.analytics.metrics;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.joins.CollectionElement;

import javax.inject.Singleton;

@Singleton
public class ReferralMetrics extends AnalyticsMetrics{

    /**
     * Not touched by clearMetrics; it changes only through setSerchTerm.
     */
    private String _cachedSearchTerm = null;

    @Override
    public String getPrefix() {
        return "dps.ref.";
    }

    /**
     * context for gesture
     */
    public static enum GestureType {
        CLICK("click"),
        SWIPE("swipe"),
        UP("up"),
        BACK("back"),
        NAVTO("navto"),
        SCROLL("scroll"),
        SEARCH("search");

        private final String _value;

        GestureType(String value) {
            this._value = value;
        }

        @Override public String toString(){
            return _value;
        }
    }

    /**
     * the type of entity displayed on the current screen
     */
    public static enum EntityType {
        COLLECTION("collection"),
        ARTICLE("article");

        private final String _value;

        EntityType(String value) {
            this._value = value;
        }

        @Override public String toString(){
            return _value;
        }
    }


    public void setMetrics(CollectionElement ce, GestureType gt) {
        clearMetrics();

        if (ce != null) {
            ContentElement t = ce.getContentElement();
            if (t instanceof Collection) {
                // The search test looks at the element's parent collection, while name and title
                // below come from its content.
                Collection collection = ce.getCollection();
                if (collection != null && collection.isSearch()) {
                    //for search, name and title come from the cached search term
                    String searchCollName = "Search Collection for " + _cachedSearchTerm;
                    setData("name", searchCollName);
                    setData("title", searchCollName);
                    setData("gesture", gt);
                    return;
                } else {
                    setData("type", EntityType.COLLECTION);
                }
            } else if (t instanceof Article) {
                setData("type", EntityType.ARTICLE);
            }

            setData("name", t.getName());
            setData("title", t.getTitle());
            setData("gesture", gt);
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Referral Metrics created due to missing CollectionElement");
        }
    }

    public void setSerchTerm(String searchTerm) {
        _cachedSearchTerm = searchTerm;
    }

    /**
     * Unlike the base version, this removes only these four keys by passing null to setData; any
     * other entry in the map is kept.
     */
    @Override
    protected void clearMetrics() {
        setData("type", null);
        setData("name", null);
        setData("title", null);
        setData("gesture", null);
    }
}
