/*
 * Holds "dps.col."-prefixed metrics for the current collection: name, title, type, layout name and
 * an optional open count, plus subscriber id and type from the collection's entitlement. The
 * CollectionElement form picks the type from whether the element has a parent collection, then
 * delegates to the two-argument form; search collections have a separate setter that records only
 * name, title and type.
 */
package com.elvifen.library.analytics.metrics;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.entitlement.Entitlement;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.joins.CollectionElement;

/**
 * Metrics for a collection
 */
public class CollectionMetrics extends AnalyticsMetrics {

    public CollectionMetrics() {}

    public CollectionMetrics(CollectionElement ce) {
        setMetrics(ce);
    }

    @Override
    public String getPrefix() {
        return "dps.col.";
    }

    public static enum CollectionType {
        STATIC("static"),
        DYNAMIC("dynamic"),
        MENU("menu"),
        HOME("home"),
        SEARCH("search");
        
        private final String _value;
        
        CollectionType(String value) {
            this._value = value;
        }

        @Override public String toString(){
            return _value;
        }
    }

    public void setMetrics(CollectionElement ce) {
        ContentElement t = (ce != null)?ce.getContentElement():null;
        if (t instanceof Collection) {
            Collection collection = (Collection) t;
            CollectionType cType;
            // No parent collection means HOME; any parent makes it STATIC, and DYNAMIC and MENU
            // are not chosen in this method.
            if (ce.getCollection() == null) {
                cType = CollectionType.HOME;
            } else {
                cType = CollectionType.STATIC;
            }
            setMetrics(collection, cType);
        } else {
            // A null or non-collection element empties the map rather than keeping old values.
            clearMetrics();
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Collection Metrics created due to missing CollectionElement");
        }
    }

    public void setMetrics(Collection collection, CollectionType colType) {
        clearMetrics();
        setData("name", collection.getName());
        setData("title", collection.getTitle());
        // The enum object itself is stored; its toString yields the lowercase value, e.g. "home".
        setData("type", colType);

        Entitlement entitlement = collection.getEntitlement();
        if (entitlement != null)
        {
            if (entitlement.getSubscriberId() != null )
                _metrics.put("dps.subscriber.id", entitlement.getSubscriberId());
            if (entitlement.getSubscriberType() != null ) {
                _metrics.put("dps.subscriber.type", entitlement.getSubscriberType());
            }
        }

        if (collection.getLayout() != null) {
            setData("layoutName", collection.getLayout().getName());
        } else {
            // Passing null removes any earlier "dps.col.layoutName", so a collection without a
            // layout reports none.
            setData("layoutName",null);
        }
    }

    /**
     * Set the metrics to the Search collection
     */
    public void setSearchCollectionMetrics(String searchTerm) {
        clearMetrics();
        setData("name", "Search Collection for " + searchTerm);
        setData("title", "Search Collection for " + searchTerm);
        setData("type", CollectionType.SEARCH);
    }

    @Override
    public void clearMetrics() {
        super.clearMetrics();
    }

    public String getCollectionName() {
        String collectionName;
        try{
            // A missing name makes toString throw NullPointerException, which is caught so the
            // method returns null.
            collectionName = _metrics.get("dps.col.name").toString();
        } catch(NullPointerException e){
            collectionName = null;
        }

        return collectionName;
    }

    public void setCollectionOpenCount(int collectionCount) {
        // Negative counts remove the entry; zero and above are stored as given.
        if (collectionCount < 0) {
            _metrics.remove("dps.col.count");
        } else {
            _metrics.put("dps.col.count", collectionCount);
        }
    }
}
