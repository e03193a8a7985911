/*
 * Models a publication as an ORMLite-stored entity whose title, flags and service link hrefs come
 * from a PublicationDescriptor, and whose top-level content is a CollectionElement wrapping a
 * filtered Collection. The descriptor constructor copies values and keeps a top-level content
 * descriptor in memory. postConstruct later caches the object and turns that descriptor into
 * persisted Collection and CollectionElement rows. updateWith diffs a newer descriptor against
 * current state under the write lock and returns PropertyChange records, while getters read under
 * the read lock. getDao builds the shared DAO on first use from the statically injected
 * PersistenceManager.
 */
package com.elvifen.library.model;

import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvifen.library.MainApplication;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.factory.EntityFactory;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.model.vo.CollectionDescriptor;
import com.elvifen.library.model.vo.ContentDescriptor;
import com.elvifen.library.model.vo.EntityDescriptor;
import com.elvifen.library.model.vo.LinkDescriptor;
import com.elvifen.library.model.vo.PublicationDescriptor;
import com.elvifen.library.persistence.ModelObjectCache;
import com.elvifen.library.persistence.PersistenceManager;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.utils.EntityDeliveryServiceParser;
import com.elvifen.library.utils.EntityDeliveryServiceParserException;
import com.elvifen.library.utils.ModificationKey;
import com.elvifen.library.utils.PrimitiveUtils;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class Publication extends Entity<Publication> {

    /**
     * Static and filled by static injection; getDao dereferences it, so it must be set before the
     * first DAO request or a NullPointerException follows.
     */
    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * Created on the first getDao call and then shared by every Publication.
     */
    static Dao<Publication, String> _dao = null;

    /**
     * Handed out by getDatabaseLock as the single lock object shared by all Publication instances.
     */
    public static final Object DATABASE_LOCK = new Object();

    /**
     * Injected after construction; postConstruct and updateWith use it to build the top-level
     * Collection and its CollectionElement.
     */
    @Inject
    EntityFactory _entityFactory;

    /**
     * Used only by jsonToDescriptor to parse Publication JSON.
     */
    @Inject
    EntityDeliveryServiceParser _entityParser;

    /**
     * Stored as a foreign key, so an instance read from the database holds an element with only
     * its id until getTopLevelContent queries the full row.
     */
    @DatabaseField (columnName = "topLevelContent", foreign = true)
    private CollectionElement _topLevelContent;

    @DatabaseField (columnName = "getEntityHref")
    private String _getEntityHref = null;

    @DatabaseField (columnName = "searchHref")
    private String _searchHref = null;
    
    /**
     * Not a database field: false after the no-argument constructor used for database loads, true
     * after the descriptor constructor, because there the element is created in postConstruct
     * instead.
     */
    private AtomicBoolean _hasLoadedTopLevelContent = new AtomicBoolean(false);

    /*
     * Should not be made into a database field; its properties exist only to construct a
     * Collection and a CollectionElement
     */
    private ContentDescriptor _topLevelContentDescriptor = null;

    @DatabaseField (columnName = "title")
    private String _title;

    @DatabaseField (columnName = "isSocialSharingEnabled")
    private boolean _isSocialSharingEnabled;

    @DatabaseField (columnName = "logo")
    private String _logoHref;

    @DatabaseField (columnName = "pushEndpointHref")
    private String _pushEndpointHref;

    @DatabaseField (columnName = "getArticleProductIdsHref")
    private String _getArticleProductIdsHref;

    /**
     * Not copied from one flag; getIsSearchEnabledFromDesc derives it from several descriptor
     * flags and the search link.
     */
    @DatabaseField (columnName = "isSearchEnabled")
    private boolean _isSearchEnabled;

    /**
     * Returns the same DAO for every call after the first.
     */
    public static Dao<Publication, String> getDao() throws SQLException {
        if (_dao == null) _dao = _persistenceManager.createDao(Publication.class, "Publication");
        return _dao;
    }

    /**
     * Leaves _hasLoadedTopLevelContent false, so the first getTopLevelContent call will query the
     * element row.
     */
    Publication () {}

    public Publication (PublicationDescriptor desc) {
        super(desc);
        
        _title = desc.title;
        _isSocialSharingEnabled = PrimitiveUtils.safeAssign(desc.socialSharingEnabled);

        // built from a descriptor, so there is no need to lazy-load the topLevelContent
        _hasLoadedTopLevelContent.set(true);

        // Each href is copied only when its key is present; a missing key leaves the field at
        // null.
        if (desc.links != null) {
            Map<String, LinkDescriptor> links = desc.links;
            if (links.containsKey("getEntity")) {
                _getEntityHref = links.get("getEntity").href;
            }
            if (links.containsKey("logo")) {
                _logoHref = desc.links.get("logo").href;
            }
            if (links.containsKey("search")) {
                _searchHref = desc.links.get("search").href;
            }
            if (links.containsKey("registerDeviceForPushNotifications")) {
                _pushEndpointHref = desc.links.get("registerDeviceForPushNotifications").href;
            }
            if (links.containsKey("getArticleProductIds")) {
                _getArticleProductIdsHref = links.get("getArticleProductIds").href;
            }
        }
        // Reads the descriptor directly rather than the fields set above, so it does not depend on
        // their order.
        _isSearchEnabled = getIsSearchEnabledFromDesc(desc);

        // Picked by getTopLevelContentDescriptor's fallback order and kept only in memory;
        // postConstruct casts it back to CollectionDescriptor to build the collection.
        _topLevelContentDescriptor = getTopLevelContentDescriptor(desc);

        if (_topLevelContentDescriptor == null) {
            // Shell descriptors may arrive without top-level content, so only a full descriptor
            // logs the error.
            if (!desc.isShell) {
                DpsLog.e(DpsLogCategory.PARSING, "Publication doesn't appear to have any topLevelContent");
            }
        } else {
            // Stamps this publication's id on the descriptor before postConstruct passes it to the
            // factory.
            _topLevelContentDescriptor.publicationId = getId();
        }
    }

    /**
     * Needs injection to have happened, since it uses _entityFactory and the static DAO. It
     * registers this object in the DAO's ModelObjectCache with silentPut. Then, only for
     * descriptor-built instances, it creates the filtered collection and an element pointing at
     * it. Database-loaded instances skip that part because their descriptor is null.
     */
    @Override
    public void postConstruct() {
        super.postConstruct();
        
        try {
            // Casts the DAO's object cache to ModelObjectCache, so the DAO must be configured with
            // that cache type.
            ModelObjectCache cache = (ModelObjectCache) getDao().getObjectCache();
            cache.silentPut(Publication.class, getId(), this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Publication to the ModelObjectCache");
        }

        if (_topLevelContentDescriptor != null) {
            Collection collection = _entityFactory
                    .getOrCreateFilteredCollection((CollectionDescriptor) _topLevelContentDescriptor);
            _topLevelContent = _entityFactory.createCollectionElement(null, collection, -1, 0, null, null);

            try {
                // The collection is persisted before the element that refers to it. A SQLException
                // is only logged, leaving the new element in memory but not stored.
                collection.persist();
                _topLevelContent.persist();
            } catch (SQLException e) {
                DpsLog
                        .e(DpsLogCategory.DATABASE, e, "Failed to persist topLevelContent element");
            }
        }
    }

    @Override
    public String getType () {
        return "Publication";
    }

    /**
     * Only a PublicationDescriptor is accepted; anything else throws IllegalArgumentException. For
     * each field, a non-null descriptor value that differs from the current one adds a
     * PropertyChange carrying old and new values and then overwrites the field. Example: title "A"
     * updated with title "B" records one title change, while a null title leaves "A" untouched.
     */
    @Override
    public List<PropertyChange<Publication>> updateWith (ModificationKey key, Object caller,
            EntityDescriptor desc, boolean suppressChangeSignal) {
        if (desc instanceof PublicationDescriptor) {
            PublicationDescriptor descriptor = (PublicationDescriptor) desc;
            List<PropertyChange<Publication>> changes;

            _writeLock.lock();
            try {
                // Passes true so the superclass applies its own fields without signalling, then
                // this method appends its changes to the same returned list.
                changes = super.updateWith(key, caller, desc, true);
                if ((descriptor.title != null) &&
                    (!descriptor.title.equals(_title))) {
                    changes.add(new PropertyChange(
                            this, "title", _title, descriptor.title, caller));
                    _title = descriptor.title;
                }
                // Boolean.equals against the autoboxed current value, so true against true counts
                // as no change.
                if ((descriptor.socialSharingEnabled != null) &&
                    (!descriptor.socialSharingEnabled.equals(_isSocialSharingEnabled))) {
                    changes.add(new PropertyChange(
                            this, "isSocialSharingEnabled", _isSocialSharingEnabled, descriptor.socialSharingEnabled, caller));
                    _isSocialSharingEnabled = descriptor.socialSharingEnabled;
                }
                if (descriptor.links != null) {
                    Map<String, LinkDescriptor> links = descriptor.links;
                    // The search, push and product-id links are examined only inside this branch,
                    // so they are updated only when the getEntity link is also present. A
                    // descriptor lacking getEntity changes none of the four hrefs, and an absent
                    // key never clears a stored href.
                    if (links.containsKey("getEntity")) {
                        String getEntityHref = descriptor.links.get("getEntity").href;
                        if (!getEntityHref.equals(_getEntityHref)) {
                            changes.add(new PropertyChange(
                                    this, "getEntityHref", _getEntityHref, getEntityHref, caller));
                            _getEntityHref = getEntityHref;
                        }
                        
                        if (links.containsKey("search")) {
                            String searchHref = descriptor.links.get("search").href;
                            if (!searchHref.equals(_searchHref)) {
                                changes.add(new PropertyChange(
                                        this, "searchHref", _searchHref, searchHref, caller));
                                _searchHref = searchHref;
                            }
                        }
                        
                        if (links.containsKey("registerDeviceForPushNotifications")) {
                            String pushHref = descriptor.links.get("registerDeviceForPushNotifications").href;
                            if (!pushHref.equals(_pushEndpointHref)) {
                                changes.add(new PropertyChange(
                                        this, "pushEndpointHref", _pushEndpointHref, pushHref, caller));
                                _pushEndpointHref = pushHref;
                            }
                        }
                        
                        if (links.containsKey("getArticleProductIds")) {
                            String getArticleProductIdsHref = descriptor.links.get("getArticleProductIds").href;
                            if (!getArticleProductIdsHref.equals(_getArticleProductIdsHref)) {
                                changes.add(new PropertyChange(
                                        this, "getArticleProductIdsHref", _getArticleProductIdsHref, getArticleProductIdsHref, caller));
                                _getArticleProductIdsHref = getArticleProductIdsHref;
                            }
                        }
                    }
                }
                // Recomputed from the whole descriptor each time, so unlike the hrefs it can drop
                // to false when a flag or the search link is missing.
                boolean newIsSearchEnabled = getIsSearchEnabledFromDesc(descriptor);
                if (newIsSearchEnabled != _isSearchEnabled) {
                    changes.add(new PropertyChange(
                            this, "isSearchEnabled", _isSearchEnabled, newIsSearchEnabled, caller));
                    _isSearchEnabled = newIsSearchEnabled;
                }
                
                // Unlike the constructor, logs even when the descriptor is a shell.
                CollectionDescriptor cd = getTopLevelContentDescriptor(descriptor);
                if (cd == null) {
                    DpsLog.e(DpsLogCategory.PARSING,
                            "Publication doesn't appear to have any topLevelContent");
                }
                // Replaces the element when none exists or when the descriptor names a different
                // entity id. Calling getTopLevelContent here forces the lazy reload first, so a
                // database-loaded instance is compared against its stored element rather than an
                // id-only stub.
                if (cd != null && (getTopLevelContent() == null ||
                        !(cd.entityId.equals(getTopLevelContent().getContentElement().getEntityId())))) {
                    // Captured before replacement so the change record carries the previous
                    // element.
                    CollectionElement oldTopLevel = getTopLevelContent();
                    Collection collection = _entityFactory.getOrCreateFilteredCollection(cd);
                    _topLevelContent = _entityFactory.createCollectionElement(null, collection, 0, 0, null, null);

                    try {
                        collection.persist();
                        _topLevelContent.persist();
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e,
                                "Failed to persist topLevelContent element");
                    }

                    changes.add(new PropertyChange(this, "topLevelContent", oldTopLevel,
                                    _topLevelContent, caller));
                }
                String newLogoHref = getLogoHrefFromDesc(descriptor);
                if ((newLogoHref != null) &&
                    (!newLogoHref.equals(_logoHref))) {
                    changes.add(new PropertyChange(
                            this, "logo", _logoHref, newLogoHref, caller));
                    _logoHref = newLogoHref;
                }
                // Any recorded change, including those returned by the superclass, clears
                // _persisted so a later persist writes the new values.
                if (!changes.isEmpty()) {
                    _persisted.set(false);
                }
            } finally {
                _writeLock.unlock();
            }
            return changes;
        } else {
            throw new IllegalArgumentException(
                    "You must provide an PublicationDescriptor to update a Publication");
        }
    }

    /**
     * True only when the general search flag, the flag for the current mode (preflight or
     * production) and a search link are all present. Example: outside preflight, searchEnabled
     * true and searchProductionEnabled true but no search link gives false.
     */
    private boolean getIsSearchEnabledFromDesc (PublicationDescriptor desc) {
        boolean isSearchEnabled;
        String searchHref = getSeachHrefFromDesc(desc);

        if (MainApplication.isPreflight()) {
            isSearchEnabled = PrimitiveUtils.safeAssign(desc.searchEnabled) &&
                    PrimitiveUtils.safeAssign(desc.searchPreflightEnabled) &&
                    (searchHref != null);
        } else {
            isSearchEnabled = PrimitiveUtils.safeAssign(desc.searchEnabled) &&
                    PrimitiveUtils.safeAssign(desc.searchProductionEnabled) &&
                    (searchHref != null);
        }
        
        return isSearchEnabled;
    }

    /**
     * Returns null when links are null or have no search entry.
     */
    private String getSeachHrefFromDesc (PublicationDescriptor desc) {
        String searchHref = null;
        if ((desc.links != null) &&
            (desc.links.containsKey("search"))) {
            searchHref = desc.links.get("search").href;
        }
        return searchHref;
    }
    
    private String getPushEndpointHrefFromDesc (PublicationDescriptor desc) {
        String pushEndpointHref = null;
        if ((desc.links != null) &&
            (desc.links.containsKey("registerDeviceForPushNotifications"))) {
            pushEndpointHref = desc.links.get("registerDeviceForPushNotifications").href;
        }
        return pushEndpointHref;
    }

    /**
     * Delegates to the injected parser, so it works only after member injection.
     */
    @Override
    public EntityDescriptor jsonToDescriptor (InputStream json)
            throws EntityDeliveryServiceParserException {
        return _entityParser.parsePublication(json);
    }

    /**
     * Like the getters below, reads under the read lock, so a caller never sees a field while
     * updateWith holds the write lock.
     */
    public String getGetEntityHref () {
        _readLock.lock();
        try {
            return _getEntityHref;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isSearchEnabled () {
        _readLock.lock();
        try {
            return _isSearchEnabled;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isSocialSharingEnabled () {
        _readLock.lock();
        try {
            return _isSocialSharingEnabled;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Only the first caller attempts the reload, because getAndSet flips the flag even when
     * _topLevelContent is null. The reload runs under _writeLock. If it fails, the id-only element
     * stays and is never retried. A missing row makes queryForId return null, which then becomes
     * the content.
     */
    public CollectionElement getTopLevelContent () {
        // Checked without a lock as a fast path; once the flag is true, every later call takes
        // only the read lock.
        if (!_hasLoadedTopLevelContent.get()) {
            _writeLock.lock();
            try {
                if ((!_hasLoadedTopLevelContent.getAndSet(true)) &&
                    (_topLevelContent != null)) {
                    // lazy load of TLC (via parent object load)
                    try {
                        // Replaces the id-only foreign object with the full row looked up by that
                        // id.
                        _topLevelContent = CollectionElement.getDao().queryForId(_topLevelContent.getId());
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e,
                                "Failed to load ContentElement from Database");
                    }
                }
            } finally {
                _writeLock.unlock();
            }
        }

        CollectionElement topLevelContent;
        _readLock.lock();
        try {
            topLevelContent = _topLevelContent;
        } finally {
            _readLock.unlock();
        }

        return topLevelContent;
    }

    public String getLogoHref () {
        _readLock.lock();
        try {
            return _logoHref;
        } finally {
            _readLock.unlock();
        }
    }

    public String getSearchHref () {
        _readLock.lock();
        try {
            return _searchHref;
        } finally {
            _readLock.unlock();
        }
    }
    
    public String getPushEndpointHref () {
        _readLock.lock();
        try {
            return _pushEndpointHref;
        } finally {
            _readLock.unlock();
        }
    }
    
    public String getGetArticleProductIdsHref () {
        _readLock.lock();
        try {
            return _getArticleProductIdsHref;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Supplies this class's shared DAO to Entity's persistence hook.
     */
    @Override
    protected Dao<Publication, String> getInternalDao() throws SQLException {
        return getDao();
    }

    /**
     * Supplies the one lock shared by all Publication instances to Entity.
     */
    @Override
    protected Object getDatabaseLock() {
        return DATABASE_LOCK;
    }

    /**
     * The Publication-specific values are checked only when Entity's own comparison reports a
     * difference. If the logo href, the top-level content self href, the search flag, the search
     * href and the push href all match, the result is still similar. The descriptor is cast
     * without a check, so a non-Publication descriptor throws ClassCastException here.
     */
    @Override
	public boolean isSimilar(EntityDescriptor descriptor) {
    	boolean similar = super.isSimilar(descriptor);
    	
    	if (!similar) {
    		
    		PublicationDescriptor publicationDescriptor = (PublicationDescriptor) descriptor;
    		
			similar = Objects.equal(getLogoHref(), getLogoHrefFromDesc(publicationDescriptor));
			CollectionDescriptor tlcDesc = getTopLevelContentDescriptor(publicationDescriptor);
			// Uses the in-memory descriptor, which is null on database-loaded instances, so such
			// an instance matches here only when the new descriptor also yields no top-level
			// content.
			similar = similar && Objects.equal(_topLevelContentDescriptor == null ? null : _topLevelContentDescriptor.selfHref,
					tlcDesc == null ? null : tlcDesc.selfHref);
			similar = similar && Objects.equal(isSearchEnabled(), getIsSearchEnabledFromDesc(publicationDescriptor));
			similar = similar && Objects.equal(getSearchHref(), getSeachHrefFromDesc(publicationDescriptor));
			similar = similar && Objects.equal(getPushEndpointHref(), getPushEndpointHrefFromDesc(publicationDescriptor));
	    }

    	return similar;
	}

    /**
     * Lookup order: the generic entry, then the tablet entry (tablets only), then the phone entry
     * (any device). The same order is then tried over browse-page links. A tablet with only a
     * phone entry gets the phone one. Expects topLevelContent to be non-null; null links give null
     * when no map entry matches.
     */
    public static CollectionDescriptor getTopLevelContentDescriptor(PublicationDescriptor desc) {
        if (desc.topLevelContent.containsKey("topLevelContent")) {
            return desc.topLevelContent.get("topLevelContent");
        }

        // fall back to device-specific content, then to browse page links
        if (MainApplication.isTablet()
                && desc.topLevelContent.containsKey("topLevelTabletContent")) {
            return desc.topLevelContent.get("topLevelTabletContent");
        }
        if (desc.topLevelContent.containsKey("topLevelPhoneContent")) {
            return desc.topLevelContent.get("topLevelPhoneContent");
        }
        if (desc.links != null && desc.links.containsKey("topLevelContentBrowsePage")) {
            return linkToCollectionDesc(desc.links.get("topLevelContentBrowsePage"));
        }
        if (MainApplication.isTablet()
                && desc.links != null && desc.links.containsKey("topLevelTabletContentBrowsePage")) {
            return linkToCollectionDesc(desc.links.get("topLevelTabletContentBrowsePage"));
        }
        if (desc.links != null && desc.links.containsKey("topLevelPhoneContentBrowsePage")) {
            return linkToCollectionDesc(desc.links.get("topLevelPhoneContentBrowsePage"));
        }
        return null;
    }

    /**
     * Builds a shell CollectionDescriptor from a browse-page link. The link href becomes selfHref,
     * and one LinkDescriptor object is shared by the self and latestVersion entries. entityId and
     * name are cast from the link's otherData, which must be non-null and hold strings under those
     * keys.
     */
    private static CollectionDescriptor linkToCollectionDesc(LinkDescriptor tlcLink) {
        CollectionDescriptor cDesc = new CollectionDescriptor();
        cDesc.selfHref = tlcLink.href;
        cDesc.entityId = (String) tlcLink.otherData.get("entityId");
        cDesc.name = (String) tlcLink.otherData.get("entityName");
        Map<String, LinkDescriptor> links = new HashMap<String, LinkDescriptor>();
        LinkDescriptor linkDesc = new LinkDescriptor();
        linkDesc.name = "self";
        linkDesc.href = tlcLink.href;
        links.put("self", linkDesc);
        links.put("latestVersion", linkDesc);
        cDesc.links = links;
        // Marked as a shell because only the href, id and name are known.
        cDesc.isShell = true;
        return cDesc;
    }

    /**
     * Returns null when there is no logo link; updateWith treats that as no change, while
     * isSimilar compares it directly against the stored href.
     */
    private String getLogoHrefFromDesc (PublicationDescriptor desc) {
        String logoHref = null;
        if ((desc.links != null) &&
            (desc.links.containsKey("logo"))) {
            LinkDescriptor logoLink = desc.links.get("logo");
            logoHref = logoLink.href;
        }
        return logoHref;
    }
}
