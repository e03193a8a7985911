/*
 * Serializable description of what to open and how. A Type picks the loading strategy, and each
 * constructor sets only the fields that strategy uses while leaving the rest null. The element-id
 * constructors copy publication and drawer collection ids from an optional CollectionContext; the
 * sideload, PhoneGap and search constructors set the collection element id to -1. A target names
 * either a view with a Collection.OpenTo or an article with a fragment. After construction, only
 * the collection element id can change, through a package-private setter.
 */
package com.elvifen.library.collectionview.controller;

import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.Publication;
import com.elvifen.library.model.vo.ArticleDescriptor;

import java.io.Serializable;
import java.util.ArrayList;

public class LoadAt implements Serializable {
    
    public static enum TargetType {
        VIEW("view"),               // navigate to the named view
        ARTICLE("article");         // navigate to an article
        
        /**
         * Lower-case label for the constant, separate from Enum.name(), which returns the
         * upper-case constant name.
         */
        public final String name;
        
        private TargetType(String name) {
            this.name = name;
        }
    }
    
    /**
     * Type and name are public and mutable; subclasses fix the type when they are created.
     */
    public static class Target implements Serializable {
        public TargetType type;
        public String name;
        
        public Target(TargetType type, String name) {
            this.type = type;
            this.name = name;
        }
        
        @Override
        public String toString() {
            return "[ " + getClass().getSimpleName() + ":" + this.hashCode() + " type=" + type + ", name=" + name + " ]";
        }
    }

    /**
     * Its package-private constructor always sets type VIEW, using the view name as the target
     * name.
     */
    public static class CollectionTarget extends Target {
        public Collection.OpenTo openTo;
        
        /* package */ CollectionTarget(String viewName, Collection.OpenTo openTo) {
            super(TargetType.VIEW, viewName);
            this.openTo = openTo;
        }
    }
    
    /**
     * Its package-private constructor always sets type ARTICLE, with the article id as the name
     * plus an optional fragment.
     */
    public static class ArticleTarget extends Target {
        public String fragment;
        
        /* package */ ArticleTarget(String articleId, String fragment) {
            super(TargetType.ARTICLE, articleId);
            this.fragment = fragment;
        }
    }
    
    /**
     * Use these types to describe how the specified target should be loaded.
     */
    public static enum Type {
        // load via the top level content:
        LOAD_VIA_TOP_LEVEL_CONTENT,

        // load via a collection element id, indirectly:
        LOAD_VIA_ELEMENT_ID_INDIRECT,

        // load via a collection element id, directly:
        LOAD_VIA_ELEMENT_ID_DIRECT,

        // load by finding an element:
        LOAD_VIA_FIND_ELEMENT,
        
        // load via a known entity:
        LOAD_VIA_GET_ENTITY,
        
        // load from the local cache:
        LOAD_VIA_LOCAL_CACHE,
        
        // load from sideloaded directories:
        LOAD_VIA_SIDELOADING,
        
        // load from a phonegap server:
        LOAD_VIA_PHONEGAP_SERVER,

        // load the search results for a given search term:
        LOAD_VIA_SEARCH,

        // load a specific search result:
        LOAD_VIA_SEARCH_RESULT
    }
    
    private final Type _type;

    /**
     * The only field that is not final, so package code can fill it in later through
     * setCollectionElementId.
     */
    private Integer _collectionElementId;
    
    private final CollectionTarget _parentTarget;
    private final Target _childTarget;

    private final String _publicationId;
    private final String _topLevelCollectionId;
    private final Integer _topLevelCollectionElementId;

    /**
     * Set only by the sideloading constructor; null otherwise.
     */
    private final ArrayList<String> _sideloadDirs;
    
    private final String _searchString;
    
    private final ArrayList<ArticleDescriptor> _articleDescriptors;
    
    private final String _phonegapServer;
    
    //---------------------------------------------------------------------------------------------------------------------------------
    
    public LoadAt(final LoadAt.Type type, final Integer collectionElementId) {
        // With a null context, the publication and top-level ids all end up null.
        this(type, collectionElementId, (CollectionContext)null);
    }

    public LoadAt(final LoadAt.Type type, final ArrayList<String> sideloadDirs) {
        _type = type;
        // -1 marks the element id as unset in every constructor that does not take one.
        _collectionElementId = -1;     // always not set
        
        _parentTarget = null;
        _childTarget = null;
        
        _publicationId = null;
        _topLevelCollectionElementId = null;
        _topLevelCollectionId = null;

        _sideloadDirs = sideloadDirs;
        
        _searchString = null;
        _articleDescriptors = null;
        _phonegapServer = null;
    }
    
    public LoadAt(final LoadAt.Type type, final String phonegapServer, ArrayList<ArticleDescriptor> articleDescriptors) {
        _type = type;
        _collectionElementId = -1;     // always not set
        
        _parentTarget = null;
        _childTarget = null;
        
        _publicationId = null;
        _topLevelCollectionElementId = null;
        _topLevelCollectionId = null;

        _sideloadDirs = null;
        _searchString = null;
        
        _phonegapServer = phonegapServer;
        _articleDescriptors = articleDescriptors;
    }
    
    /**
     * Used for search loads: the search string, plus a child target that can name one specific
     * result.
     */
    public LoadAt(final LoadAt.Type type, String searchString, Target childTarget) {
        _type = type;
        _collectionElementId = -1;     // always not set
        
        _parentTarget = null;
        _childTarget = childTarget;
        
        _publicationId = null;
        _topLevelCollectionElementId = null;
        _topLevelCollectionId = null;

        _sideloadDirs = null;
        
        _searchString = searchString;
        _articleDescriptors = null;
        _phonegapServer = null;
    }

    public LoadAt(final LoadAt.Type type, final Integer collectionElementId, CollectionContext context) {
        this(type, collectionElementId, null, null, context);
    }

    public LoadAt(final LoadAt.Type type, final Integer collectionElementId, final CollectionTarget parentTarget, final Target childTarget, CollectionContext context) {
        this._type = type;
        this._collectionElementId = collectionElementId;

        this._parentTarget = parentTarget;
        this._childTarget = childTarget;

        // With a non-null context, getPublication().getCurrent(), the drawer collection element
        // and the drawer collection are all dereferenced, so a null from any of them throws a
        // NullPointerException.
        _publicationId = (context != null ? context.getPublication().getCurrent().getId() : null);
        _topLevelCollectionElementId = (context != null ? Integer.valueOf(context.getDrawerCollectionElement().getId()) : null);
        _topLevelCollectionId = (context != null ? context.getDrawerCollection().getId() : null);

        _sideloadDirs = null;
        _searchString = null;
        _articleDescriptors = null;
        _phonegapServer = null;
    }

    //---------------------------------

    public Type getType() {
        return _type;
    }

    Integer getCollectionElementId() {
        return _collectionElementId;
    }

    CollectionTarget getParentTarget() {
        return _parentTarget;
    }

    Target getChildTarget() {
        return _childTarget;
    }

    public String getPublicationId() {
        return _publicationId;
    }

    Integer getTopLevelCollectionElementId() {
        return _topLevelCollectionElementId;
    }
    
    ArrayList<String> getSideloadDirs() {
        return _sideloadDirs;
    }

    String getPhonegapServer() {
        return _phonegapServer;
    }
    
    ArrayList<ArticleDescriptor> getArticleDescriptors() {
        return _articleDescriptors;
    }
    
    String getSearchString() {
        return _searchString;
    }
    
    //---------------------------------

    void setCollectionElementId(Integer collectionElementId) {
        // Lets package code replace the stored id, for example the -1 set by the non-element
        // constructors.
        this._collectionElementId = collectionElementId;
    }

    @Override
    public String toString() {
        // Prints the type, ids, targets and search string; sideload directories, the PhoneGap
        // server and article descriptors are left out.
        return "[ " + getClass().getSimpleName() + ":" + this.hashCode() +
                  ", type=" + _type +
                  ", collectionElementId=" + _collectionElementId +
                  ", parentTarget=" + _parentTarget +
                  ", childTarget=" + _childTarget +
                  ", publicationId=" + _publicationId +
                  ", topLevelCollectionId=" + _topLevelCollectionId +
                  ", topLevelCollectionElementId=" + _topLevelCollectionElementId + 
                  ", searchString=" + _searchString +
                 " ]";
    }
}
