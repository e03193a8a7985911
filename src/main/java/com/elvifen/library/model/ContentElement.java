package com.elvifen.library.model;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.entitlement.Entitlement;
import com.elvifen.library.entitlement.EntitlementService;
import com.elvifen.library.model.vo.ContentDescriptor;
import com.elvifen.library.model.vo.EntityDescriptor;
import com.elvifen.library.model.vo.LinkDescriptor;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.RefreshEntitlementsOperation;
import com.elvifen.library.operation.RefreshOffersOperation;
import com.elvifen.library.persistence.ModelObjectCache;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.utils.EntityDeliveryServiceParserException;
import com.elvifen.library.utils.ModificationKey;
import com.elvifen.library.utils.PrimitiveUtils;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Primary Element which contains the title, abstract and other like information. This is the primary element on which both Articles and Collections are built
 * 
 * @param <T>
 *            The type extending ContentElement which has been constructed
 */
public class ContentElement<T extends ContentElement>
    extends Entity<T>
{
    /**
     * {@link ModelObjectCache} Injection Helper field
     */
    @Inject
    static ModelObjectCache _modelObjectCache;

    /**
     * {@link EntitlementService} Service Dependency
     */
    @Inject
    EntitlementService _entitlementService;

    /**
     * Persisted columns are set from a ContentDescriptor on construction and replaced in
     * updateWith. The names passed to PropertyChange there are what listeners see.
     */
    @DatabaseField(columnName = "title")
    private String _title;

    @DatabaseField(columnName = "shortTitle")
    private String _shortTitle;

    @DatabaseField(columnName = "abstract", dataType = DataType.LONG_STRING)
    private String _abstract;

    @DatabaseField(columnName = "shortAbstract")
    private String _shortAbstract;

    @DatabaseField(columnName = "category")
    private String _category;

    @DatabaseField(columnName = "author")
    private String _author;

    @DatabaseField(columnName = "advertiser")
    private String _advertiser;

    @DatabaseField(columnName = "isAd")
    private boolean _isAd;

    /**
     * Image hrefs are stored as serialized objects, so DynamicSizedImageHref must stay
     * serializable and able to read rows already written.
     */
    @DatabaseField(columnName = "thumbnailHref", dataType = DataType.SERIALIZABLE)
    private DynamicSizedImageHref _thumbnailHref;
    
    @DatabaseField(columnName = "socialSharingUrl")
    private String _socialSharingUrl;
    
    @DatabaseField(columnName = "socialSharingImageHref", dataType = DataType.SERIALIZABLE)
    private DynamicSizedImageHref _socialSharingImageHref;

    /**
     * Product ids live in one text column as a comma-joined string, e.g. ["p1", "p2"] becomes
     * "p1,p2". getProductIds splits it back into a list.
     */
    @DatabaseField(columnName = "productIds")
    private String _productIds;

    @DatabaseField(columnName = "isUpgradePending")
    private boolean _isUpgradePending;

    @DatabaseField(columnName = "importance")
    private String _importance;

    @DatabaseField(columnName = "availabilityDate")
    private Date _availabilityDate;

    /**
     * Keywords are stored serialized, so the list and its elements must be serializable.
     */
    @DatabaseField(columnName = "keywords", dataType = DataType.SERIALIZABLE)
    private ArrayList<String> _keywords;

    @DatabaseField(columnName = "url")
    private String _url;

    /**
     * These lock objects have no column. Each guards the find-or-start step of one refresh method,
     * so concurrent callers share one operation.
     */
    private final Object _refreshEntitlementsLock = new Object();

    private final Object _refreshOffersLock = new Object();

    @DatabaseField(columnName = "department")
    private String _department;

    @DatabaseField(columnName = "authorUrl")
    private String _authorUrl;

    /**
     * Retrieves a Content Element from the database using the provided id and type
     * 
     * @param id
     *            String value representing the id to use when querying
     * @param entityTypeName
     *            String value representing the entity type name to use when querying
     * @return ContentElement of the object retrieved or null if it doesn't exist
     * @throws SQLException
     *             when an error occurs retrieving the item
     */
    public static ContentElement<?> queryById(final String id, final String entityTypeName)
        throws SQLException
    {
        ContentElement element = null;
        
        // The object cache is checked first, so an element already in memory is returned instead
        // of a fresh database copy.
        final ContentElement<?> cachedElement = queryByIdFromCache(id, entityTypeName);
        
        if (cachedElement != null)
        {
            element = cachedElement;
        }
        else {
	        // Unknown type names fall through to default and yield null, as does an id with no
	        // row.
	        switch (entityTypeName)
	        {
	            case "Article":
	                // Each DAO read holds the DATABASE_LOCK of the type being read, so reads are
	                // serialized per type.
	                synchronized (Article.DATABASE_LOCK)
	                {
	                    element = Article.getDao().queryForId(id);
	                    
	                }
	                
	                break;
	            case "Collection":
	                synchronized (Collection.DATABASE_LOCK)
	                {
	                    element = Collection.getDao().queryForId(id);
	                    
	                }
	                
	                break;
	            // A filtered collection has no row of its own. It is derived from its parent
	            // collection's id, and a missing parent yields null.
	            case "FilteredCollection":
	                final String actualCollectionId = Collection.getCollectionIdFromFilteredCollectionId(id);
	                final Entity unfilteredCollection = Entity.queryForId(actualCollectionId, "Collection");
	                
	                if (unfilteredCollection != null)
	                {
	                    final Collection collection = (Collection) unfilteredCollection;
	                    
	                    element = collection.getOrCreateFilteredCollection(id);
	                    
	                }
	                
	                break;
	            case "Banner":
	                synchronized (Banner.DATABASE_LOCK)
	                {
	                    element = Banner.getDao().queryForId(id);
	                    
	                }
	                
	                break;
	            case "DynamicBanner":
	                synchronized (DynamicBanner.DATABASE_LOCK)
	                {
	                    element = DynamicBanner.getDao().queryForId(id);
	                    
	                }
	                
	                break;
	            default:
	                break;
	        }
        }
        
        return element;
        
    }

    /**
     * Constructor to be used in support of ORM when an item is being retrieved from the database
     */
    ContentElement()
    {
        super();
        
    }

    /**
     * Constructor to provide default values for required fields. This instance will be filled based on the provided {@link ContentDescriptor}
     * 
     * @param content
     *            The {@link ContentDescriptor} of the ContentElement to instantiate. This instance will represent that object's state
     */
    protected ContentElement(final ContentDescriptor content)
    {
        super(content);
        
        _title = content.title;
        _shortTitle = content.shortTitle;
        _abstract = content.longAbstract;
        _shortAbstract = content.shortAbstract;
        _category = content.category;
        _department = content.department;
        _author = content.author;
        _authorUrl = content.authorUrl;
        // isAd is a nullable Boolean in the descriptor and is reduced to a primitive here.
        _isAd = PrimitiveUtils.safeAssign(content.isAd);
        // A null product id list stays null, so getProductIds returns an empty list.
        _productIds = null != content.productIds ? Joiner.on(',').join(content.productIds) : null;
        _importance = content.importance;
        _advertiser = content.advertiser;
        _keywords = content.keywords;
        _url = content.url;
        _availabilityDate = content.availabilityDate;
        _socialSharingUrl = content.socialShareUrl;
        
        // Only the "thumbnail" and "socialSharing" links are read. Absent keys leave the matching
        // href null.
        if (content.links != null)
        {
            final Map<String, LinkDescriptor> links = content.links;
            
            if (links.containsKey("thumbnail"))
            {
                _thumbnailHref = new DynamicSizedImageHref(links.get("thumbnail"));
            }
            
            if (links.containsKey("socialSharing"))
            {
                _socialSharingImageHref = new DynamicSizedImageHref(links.get("socialSharing"));
            }
        }
        
    }

    /*
     * (non-Javadoc)
     * @see com.elvifen.library.model.Entity#updateWith(com.elvifen.library.utils.ModificationKey, java.lang.Object, com.elvifen.library.model.vo.EntityDescriptor, boolean)
     */
    @Override
    public List<PropertyChange<T>> updateWith(final ModificationKey modificationKey, final Object source, final EntityDescriptor descriptor, final boolean suppressChangeSignal)
    {
        // Any other descriptor type is rejected before the write lock is taken.
        if (!(descriptor instanceof ContentDescriptor))
        {
            throw new IllegalArgumentException("You must provide a ContentDescriptor to update a ContentElement");
            
        }
        
        final ContentDescriptor content = (ContentDescriptor) descriptor;
        _writeLock.lock();
        // The parent's changes are collected with its signal suppressed, so the single dispatch
        // below covers both its changes and this class's.
        final List<PropertyChange<T>> changeList;
        try
        {
            changeList = super.updateWith(modificationKey, source, descriptor, true);
        }
        catch (final RuntimeException e)
        {
            _writeLock.unlock();
            throw e;
        }
        
        try
        {
            // A null descriptor value means "no change", so an update replaces fields but never
            // clears them. Each change records the old value before the field is overwritten.
            if (null != content.title && !content.title.equals(_title))
            {
                changeList.add(new PropertyChange<T>((T) this, "title", _title, content.title, null));
                _title = content.title;
                
            }
            
            if (null != content.shortTitle && !content.shortTitle.equals(_shortTitle))
            {
                changeList.add(new PropertyChange<T>((T) this, "shortTitle", _shortTitle, content.shortTitle, null));
                _shortTitle = content.shortTitle;
                
            }
            
            if (null != content.longAbstract && !content.longAbstract.equals(_abstract))
            {
                changeList.add(new PropertyChange<T>((T) this, "abstract", _abstract, content.longAbstract, null));
                _abstract = content.longAbstract;
                
            }
            
            if (null != content.shortAbstract && !content.shortAbstract.equals(_shortAbstract))
            {
                changeList.add(new PropertyChange<T>((T) this, "shortAbstract", _shortAbstract, content.shortAbstract, null));
                _shortAbstract = content.shortAbstract;
                
            }
            
            if (null != content.category && !content.category.equals(_category))
            {
                changeList.add(new PropertyChange<T>((T) this, "category", _category, content.category, null));
                _category = content.category;
                
            }
            
            if (null != content.department && !content.department.equals(_department))
            {
                changeList.add(new PropertyChange<T>((T) this, "department", _department, content.department, null));
                _department = content.department;
                
            }
            
            if (null != content.author && !content.author.equals(_author))
            {
                changeList.add(new PropertyChange<T>((T) this, "author", _author, content.author, null));
                _author = content.author;
                
            }
            
            if (null != content.authorUrl && !content.authorUrl.equals(_authorUrl))
            {
                changeList.add(new PropertyChange<T>((T) this, "authorUrl", _authorUrl, content.authorUrl, null));
                _authorUrl = content.authorUrl;
                
            }
            
            if (null != content.advertiser && !content.advertiser.equals(_advertiser))
            {
                changeList.add(new PropertyChange<T>((T) this, "advertiser", _advertiser, content.advertiser, null));
                _advertiser = content.advertiser;
                
            }
            
            // The null check must come first because the comparison unboxes content.isAd.
            if (null != content.isAd && _isAd != content.isAd)
            {
                changeList.add(new PropertyChange<T>((T) this, "isAd", _isAd, content.isAd, null));
                _isAd = content.isAd;
                
            }
            
            // Product ids are compared in their joined form, so the same ids in the same order
            // count as unchanged. The recorded change holds old and new values as lists.
            if (null != content.productIds)
            {
                final String newProductIds = Joiner.on(',').join(content.productIds);
                if (!newProductIds.equals(_productIds))
                {
                    changeList.add(new PropertyChange<T>((T) this, "productIds", getProductIds(), content.productIds, null));
                    _productIds = newProductIds;
                    
                }
                
            }
            
            // Keyword lists are compared by their string form, e.g. "[a, b]". The descriptor's
            // list itself is then stored.
            if (null != content.keywords)
            {
                final String strNewKeywords = String.valueOf(content.keywords);
                final String strOldKeywords = String.valueOf(getKeywords());
                if (!strNewKeywords.equals(strOldKeywords))
                {
                    changeList.add(new PropertyChange<T>((T) this, "keywords", getKeywords(), content.keywords, null));
                    _keywords = content.keywords;
                    
                }
                
            }
            
            if (null != content.importance && !content.importance.equals(_importance))
            {
                changeList.add(new PropertyChange<T>((T) this, "importance", _importance, content.importance, null));
                _importance = content.importance;
                
            }
            
            if (null != content.socialShareUrl && !content.socialShareUrl.equals(_socialSharingUrl))
            {
                changeList.add(new PropertyChange<T>((T) this, "socialSharingUrl", _socialSharingUrl, content.socialShareUrl, null));
                _socialSharingUrl = content.socialShareUrl;
                
            }
            
            // A link map without "thumbnail" leaves the current thumbnail untouched.
            if (null != content.links)
            {
                // Verify that the link information is present -- otherwise ignore
                final Map<String, LinkDescriptor> links = content.links;
                
                if (links.containsKey("thumbnail"))
                {
                    final DynamicSizedImageHref newValue = new DynamicSizedImageHref(links.get("thumbnail"));
                    
                    if (!newValue.equals(_thumbnailHref))
                    {
                        changeList.add(new PropertyChange<T>((T) this, "thumbnailHref", _thumbnailHref, newValue, null));
                        _thumbnailHref = newValue;
                        
                    }
                    
                }
                
            }
            
            // Any change, including one reported by the parent, marks the element as not
            // persisted, so it needs saving again.
            if (!changeList.isEmpty())
            {
                _persisted.set(false);
                
            }
            
        }
        finally
        {
            _writeLock.unlock();
            
            // The lock is released before the change signal is dispatched
            if (!changeList.isEmpty() && !suppressChangeSignal)
            {
                _changedSignal.dispatch(changeList);
                
            }
            
        }
        return changeList;
        
    }

    //
    // Getters
    //

    /**
     * Retrieves the Title of the element
     * 
     * @return String value representing the title
     */
    public String getTitle()
    {
        // Every getter reads under the shared read lock, so a reader waits for an update in
        // progress to finish and sees all of it or none.
        _readLock.lock();
        try
        {
            return _title;
            
        }
        finally
        {
            _readLock.unlock();
            
        }
        
    }

    /**
     * Retrieves the Short Title of the element
     * 
     * @return String value representing the short title
     */
    public String getShortTitle()
    {
        _readLock.lock();
        try
        {
            return _shortTitle;
            
        }
        finally
        {
            _readLock.unlock();
            
        }
        
    }

    /**
     * Retrieves the abstract of the element
     * 
     * @return String value representing the abstract
     */
    public String getAbstract()
    {
        _readLock.lock();
        try
        {
            return _abstract;
            
        }
        finally
        {
            _readLock.unlock();
            
        }
        
    }

    /**
     * Retrieves the short abstract of the element
     * 
     * @return String value representing the short abstract
     */
    public String getShortAbstract()
    {
        _readLock.lock();
        try
        {
            return _shortAbstract;
            
        }
        finally
        {
            _readLock.unlock();
            
        }
        
    }

    /**
     * Retrieves the category of the element
     * 
     * @return String value representing the category
     */
    public String getCategory()
    {
        _readLock.lock();
        try
        {
            return _category;
            
        }
        finally
        {
            _readLock.unlock();
            
        }
        
    }

    /**
     * Retrieves the department of the element
     * 
     * @return String value representing the department
     */
    public String getDepartment()
    {
        _readLock.lock();
        try
        {
            return _department;
            
        }
        finally
        {
            _readLock.unlock();
            
        }
        
    }

    /**
     * Retrieves the author of the element
     * 
     * @return String value representing the author
     */
    public String getAuthor()
    {
        _readLock.lock();
        try
        {
            return _author;
            
        }
        finally
        {
            _readLock.unlock();
            
        }
        
    }

    /**
     * Retrieves the author url of the element
     * 
     * @return String value representing the author url
     */
    public String getAuthorUrl()
    {
        _readLock.lock();
        try
        {
            return _authorUrl;
            
        }
        finally
        {
            _readLock.unlock();
            
        }
        
    }

    /**
     * Retrieves the advertiser of the element if applicable
     * 
     * @return String value representing the advertiser
     */
    public String getAdvertiser()
    {
        _readLock.lock();
        try
        {
            return _advertiser;
            
        }
        finally
        {
            _readLock.unlock();
            
        }
        
    }

    /**
     * Retrieves whether the element is advertising or not
     * 
     * @return boolean value representing true if ad, false if not
     */
    public boolean isAd()
    {
        _readLock.lock();
        try
        {
            return _isAd;
            
        }
        finally
        {
            _readLock.unlock();
            
        }
        
    }

    /**
     * Retrieves the thumbnail image
     * 
     * @return {@link DynamicSizedImageHref} of the thumbnail image
     */
    public DynamicSizedImageHref getDynamicThumbnailHref()
    {
        _readLock.lock();
        try
        {
            return _thumbnailHref;
            
        }
        finally
        {
            _readLock.unlock();
            
        }
        
    }

    /**
     * Retrieves the social sharing url for this item
     * 
     * @return String value representing the social sharing url, may be null
     */
    public String getSocialSharingUrl()
    {
        _readLock.lock();
        try
        {
            return _socialSharingUrl;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Retrieves the social sharing image url for this item
     * 
     * @return {@link DynamicSizedImageHref} of the social sharing image
     */
    public DynamicSizedImageHref getDynamicSocialSharingImageHref()
    {
        _readLock.lock();
        try
        {
            return _socialSharingImageHref;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    /**
     * Retrieves the keywords returned with this object
     * 
     * @return List of String values representing the keywords, may be null
     */
    public List<String> getKeywords()
    {
        _readLock.lock();
        try
        {
            // The stored list itself is returned, so callers must not modify it.
            return _keywords;
            
        }
        finally
        {
            _readLock.unlock();
            
        }
        
    }

    /**
     * Retrieves the url returned with this object
     * 
     * @return String value representing the url, may be null
     */
    public String getUrl()
    {
        _readLock.lock();
        try
        {
            return _url;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    /**
     * Retrieves the list of product ids to be used when retrieving the entitlement status of an item. The first productId with a valid entitlement will be used
     * 
     * @return List of String representing the productIds
     */
    public List<String> getProductIds()
    {
        _readLock.lock();
        try
        {
            // A new list is built on every call, so callers may modify it. A null column, or the
            // "" an empty list of ids is stored as, gives an empty list.
            if (_productIds != null)
            {
                return Lists.newArrayList(Splitter.on(',').omitEmptyStrings().split(_productIds));
                
            }
            
            return new ArrayList<>();
        }
        finally
        {
            _readLock.unlock();
            
        }
        
    }

    /**
     * Retrieves the importance string for the item
     * 
     * @return String value representing the importance, may be null
     */
    public String getImportance()
    {
        _readLock.lock();
        try
        {
            return _importance;
            
        }
        finally
        {
            _readLock.unlock();
            
        }
        
    }

    /**
     * Retrieves the date and time the element should be available for display
     * 
     * @return Date value representing the availability date, may be null
     */
    public Date getAvailabilityDate()
    {
        _readLock.lock();
        try
        {
            return _availabilityDate;
            
        }
        finally
        {
            _readLock.unlock();
            
        }
        
    }

    //
    // Getter methods that rely on the getters
    //

    // CHECKSTYLE:OFF
    /**
     * Isolates the logic determining whether this should be considered entitled or not
     * 
     * @param acceptExpiredEntitlements
     *            boolean to allow expired entitlements to be considered
     * 
     * @return boolean value representing whether is entitled or not
     */
    // CHECKSTYLE:ON
    @SuppressWarnings("unused")
    public boolean isEntitled(final boolean acceptExpiredEntitlements)
    {
        // With acceptExpiredEntitlements an expired entitlement can still be found. No entitlement
        // at all means not entitled.
        final Entitlement entitlement = _entitlementService.getExistingEntitlement(getProductIds(), acceptExpiredEntitlements);
        
        return entitlement != null && entitlement.isEntitlement();
    }

    /**
     * Determines whether the user is entitled to this item or not
     * 
     * @return boolean value whether the user is entitled or not
     */
    // CHECKSTYLE:OFF
    public boolean isEntitled()
    // CHECKSTYLE:ON
    {
        // Expired entitlements are not accepted by default.
        return isEntitled(false);
        
    }

    /**
     * Checks whether the service has an entitlement object for the elements product ids. If the object is null, {@link #refreshEntitlements()} should be called
     * 
     * @return boolean value representing whether there is an entitlement for this object
     */
    // CHECKSTYLE:OFF
    public boolean hasEntitlement()
    // CHECKSTYLE:ON
    {
        // Only existence is checked, not whether the entitlement grants access; isEntitled answers
        // that.
        return (_entitlementService.getExistingEntitlement(getProductIds()) != null);
        
    }

    /**
     * Refreshes the entitlements for this item using the internal operation factory
     * 
     * @return {@link RefreshEntitlementsOperation} object representing the operation to refresh the entitlements
     */
    public RefreshEntitlementsOperation refreshEntitlements()
    {
        // Holding the lock across the check and the start keeps two callers from each starting a
        // refresh.
        synchronized (_refreshEntitlementsLock)
        {
            // Only the current state-changing operation is examined. A running entitlement refresh
            // is returned instead of starting another.
            final Operation<?> op = getCurrentStateChangingOperation();
    
            if (op instanceof RefreshEntitlementsOperation)
            {
                return (RefreshEntitlementsOperation) op;
            }
            else
            {
                final RefreshEntitlementsOperation operation = _operationFactory.createRefreshEntitlementsOperation(this);
    
                try
                {
                    // A double start is only logged, and the operation is still returned.
                    operation.start(_executor);
                }
                catch (final Operation.DoubleStartException e)
                {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }
    
                return operation;
            }
        }
    }

    /**
     * Refreshes the offers for this status using the internal operation factory
     * 
     * @return {@link RefreshOffersOperation} object representing the operation to refresh the offers
     */
    public RefreshOffersOperation refreshOffers()
    {
        synchronized (_refreshOffersLock)
        {
            // Unlike refreshEntitlements, every current operation is searched, not only the
            // state-changing one.
            final Map<String, Operation<?>> currentOperations = getCurrentOperations();
    
            // Reuse a running refresh offers operation so repeated calls return the same operation
            for (final Operation<?> operation : currentOperations.values())
            {
                if (operation instanceof RefreshOffersOperation)
                {
                    return (RefreshOffersOperation) operation;
                }
            }
    
            final RefreshOffersOperation operation = _operationFactory.createRefreshOffersOperation(this);
    
            try
            {
                operation.start(_executor);
            }
            catch (final Operation.DoubleStartException e)
            {
                DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
            }
    
            return operation;
        }
    }
    
    @Override
    public EntityDescriptor jsonToDescriptor(final InputStream json)
        throws EntityDeliveryServiceParserException
    {
        return null;
    }

    @Override
    protected Dao<T, String> getInternalDao()
        throws SQLException
    {
        return null;
    }

    /**
     * Logs an error and returns null. Only the concrete types used in queryById expose a
     * DATABASE_LOCK.
     */
    @Override
    protected Object getDatabaseLock()
    {
        DpsLog.e(DpsLogCategory.DATABASE, "Attempting to get a database lock from an Abstract class: ContentElement");
        
        return null;
    }
        
    /**
     * Mirrors the switch in queryById but reads only the object cache. _modelObjectCache must be
     * statically injected before this runs. Returns null on a miss or an unknown type.
     */
    private static ContentElement<?> queryByIdFromCache(final String id, final String entityTypeName)
            throws SQLException
        {
            ContentElement element = null;
            
            switch (entityTypeName)
            {
                case "Article":
                    element = _modelObjectCache.get(Article.class, id);
                    
                    break;
                case "Collection":
                    element = _modelObjectCache.get(Collection.class, id);
                    
                    break;
                // The parent collection must itself be cached. Otherwise null is returned, and
                // queryById falls back to its database path.
                case "FilteredCollection":
                    final String actualCollectionId = Collection.getCollectionIdFromFilteredCollectionId(id);
                    final Collection collection = _modelObjectCache.get(Collection.class, actualCollectionId);
                    if (collection != null)
                    {
                        element = collection.getOrCreateFilteredCollection(id);
                    }
                    
                    break;
                case "Banner":
                    element = _modelObjectCache.get(Banner.class, id);
                    
                    break;
                case "DynamicBanner":
                    element = _modelObjectCache.get(DynamicBanner.class, id);
                    
                    break;
                default:
                    break;
            }
            
            return element;
        }
}
