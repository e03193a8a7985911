/*
 * Gives each content server entity kind three strings: the camel-case value that parse(String)
 * matches, a class-style name from toString, and an id string from toEdsIdString. parse(Entity)
 * instead picks the constant from the runtime class of a model object. VIEW stands for
 * collections: toString gives "Collection", and parse accepts both "view" and "collection".
 */
package com.elvifen.library.model.enums;

import com.elvifen.library.model.Article;
import com.elvifen.library.model.Banner;
import com.elvifen.library.model.CardTemplate;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.DynamicBanner;
import com.elvifen.library.model.Entity;
import com.elvifen.library.model.FilteredCollection;
import com.elvifen.library.model.Layout;
import com.elvifen.library.model.Publication;
import com.elvifen.library.model.SharedResource;

/**
 * Enumeration of different content server entity types.
 *
 */
public enum EntityType {
    VIEW("view"),
    CARD_TEMPLATE("cardTemplate"),
    LAYOUT("layout"),
    ARTICLE("article"),
    BANNER("banner"),
    DYNAMIC_BANNER("dynamicBanner"),
    PUBLICATION("publication"),
    SHARED_RESOURCE("sharedResource"),
    FILTERED_COLLECTION("filteredCollection");

    /**
     * Matched exactly and case-sensitively by parse(String); toString does not use it.
     */
    private String _value;

    private EntityType(String value) {
        _value = value;
    }

    @Override
    public String toString() {
        // Returns a model class name, which can differ from _value: VIEW gives "Collection", not
        // "view".
        switch (this) {
            case VIEW:
                return "Collection";
            case CARD_TEMPLATE:
                return "CardTemplate";
            case LAYOUT:
                return "Layout";
            case ARTICLE:
                return "Article";
            case BANNER:
                return "Banner";
            case DYNAMIC_BANNER:
                return "DynamicBanner";
            case PUBLICATION:
                return "Publication";
            case SHARED_RESOURCE:
                return "SharedResource";
            case FILTERED_COLLECTION:
                return "FilteredCollection";
            default:
                return null;
        }
    }

    // Filtered collections share the "view" id string with plain collections.
    public String toEdsIdString() {
        switch (this) {
            case VIEW:
            case FILTERED_COLLECTION:
                return "view";
            default:
                // Every other type reuses its toString name, so ARTICLE gives "Article".
                return toString();
        }
    }

    public static EntityType parse(String value) {
        // Case-sensitive match on _value, so "Article" matches nothing and ends at null. A null
        // argument also ends at null, because equals on a non-null _value returns false.
        for (EntityType type : values()) {
            if (type._value.equals(value)) {
                return type;
            }
        }
        if ("collection".equals(value)) {
            return VIEW;  // "collection" is accepted as an alias for a view.
        }
        return null;

    }

    public static EntityType parse(Entity entity) {
        // FilteredCollection is tested before Collection, so an entity that passes both instanceof
        // checks gets FILTERED_COLLECTION. A null entity or an unlisted class gives null.
        return entity instanceof Article ? ARTICLE :
                entity instanceof FilteredCollection ? FILTERED_COLLECTION :
                        entity instanceof Collection ? VIEW :
                                entity instanceof CardTemplate ? CARD_TEMPLATE :
                                        entity instanceof Layout ? LAYOUT :
                                                entity instanceof Banner ? BANNER :
                                                        entity instanceof DynamicBanner ? DYNAMIC_BANNER :
                                                                entity instanceof Publication ? PUBLICATION :
                                                                        entity instanceof SharedResource ? SHARED_RESOURCE :
                                                                                null;
    }

}
