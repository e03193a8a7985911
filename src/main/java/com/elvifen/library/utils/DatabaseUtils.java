/*
 * Gathers the database work that spans several model tables: batch persists and deletes,
 * collection and reference lookups by id, latest-version lookups by name, and the queries behind
 * pinning, purging and version reuse. Every DAO query here runs inside synchronized on the
 * DATABASE_LOCK of the model class that owns that DAO. Most methods release that lock before
 * resolving rows against another table. The one nesting is in latestByName for articles, banners
 * and dynamic banners, which reads UnversionedReference under the entity's lock, so that order
 * (entity lock first, reference lock second) must not be reversed elsewhere. Filtered collection
 * queries read FilteredCollectionData rows and turn each into a FilteredCollection through its
 * parent Collection.
 */
package com.elvifen.library.utils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.Banner;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.DynamicBanner;
import com.elvifen.library.model.DynamicContent;
import com.elvifen.library.model.Entity;
import com.elvifen.library.model.FilteredCollection;
import com.elvifen.library.model.FilteredCollectionData;
import com.elvifen.library.model.SharedResource;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.model.joins.UnversionedReference;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Queries and batch writes over the model tables that do not belong to a single entity. Values go
 * into the SQL as arguments. Failures are logged and give empty results (or null for single
 * lookups), so callers treat a database problem like missing data.
 */
@Singleton
public class DatabaseUtils
{
    /**
     * Column names for the query builders below; each must match the column of that name in the
     * model tables the queries run against, or those queries fail and give empty or null results.
     */
    private static final String ENTITY_ID = "entityId";
    private static final String NAME = "name";
    private static final String PUBLISHED = "published";
    private static final String DOWNLOAD_FLAGS = "downloadFlags";
    private static final String IS_SIDELOADED = "isSideloaded";
    private static final String PIN_STATE = "pinState";
    private static final String COLLECTION_ID = "collectionId";
    private static final String CONTENT_ELEMENT_ID = "contentElementId";
    private static final String CURRENT_VERSION = "currentVersion";

    /**
     * Holds no fields of its own; all shared state is the static DAOs and locks of the model
     * classes, so one injected instance serves every caller.
     */
    @Inject
    public DatabaseUtils()
    {
    }

    // --------------------------------------------------------------------------
    // Batch writes
    // --------------------------------------------------------------------------

    /**
     * Persists the elements.
     */
    public void persistCollectionElementsInBatch(final List<CollectionElement> elements)
    {
        // The loop stops at the first element whose persist throws. Elements before it stay
        // written and the rest are skipped, and the caller sees only the log line.
        inBatch(new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                for (CollectionElement element : elements)
                {
                    element.persist();
                }
                return null;
            }
        }, "persist collection elements");
    }

    /**
     * Deletes the elements' rows.
     */
    public void unPersistCollectionElementsInBatch(final List<CollectionElement> elements)
    {
        // Same partial behaviour as the persist batch: a failing unpersist leaves earlier rows
        // deleted and later ones in place.
        inBatch(new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                for (CollectionElement element : elements)
                {
                    element.unpersist();
                }
                return null;
            }
        }, "unpersist collection elements");
    }

    /**
     * Persists content elements of any type.
     */
    public void persistContentElementsInBatch(final List<? extends ContentElement> elements)
    {
        // The wildcard lets callers pass lists of Article, Banner or any other ContentElement
        // subtype; each element persists itself, one after the other.
        inBatch(new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                for (ContentElement element : elements)
                {
                    element.persist();
                }
                return null;
            }
        }, "persist content elements");
    }

    /**
     * Runs the writes one after the other, not in one transaction: persist() takes its class's
     * DATABASE_LOCK, which readers hold while they query, and a transaction would keep the
     * database connection those readers wait for while it waits for that lock.
     */
    private void inBatch(Callable<Void> work, String what)
    {
        try
        {
            // Checked and unchecked exceptions alike end the batch here, because the catch below
            // takes every Exception.
            work.call();
        }
        catch (Exception e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to %s in batch", what);
        }
    }

    // --------------------------------------------------------------------------
    // Lookups
    // --------------------------------------------------------------------------

    /**
     * A collection by id; the id's type prefix tells a filtered collection from a plain one.
     */
    public Collection getCollection(String id)
    {
        try
        {
            // Only ids that start with "FilteredCollection" followed by the delimiter are looked
            // up as filtered collections; any other id, malformed ones included, goes to the plain
            // Collection lookup. A null id throws NullPointerException here, outside the
            // SQLException catch.
            String type = id.startsWith("FilteredCollection" + Entity.ID_DELIMITER) ? "FilteredCollection" : "Collection";
            return (Collection) ContentElement.queryById(id, type);
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load collection %s", id);
            return null;
        }
    }

    /**
     * A filtered collection by its id ("FilteredCollection::::<href>::::<hash>").
     */
    public FilteredCollection getFilteredCollection(String filteredCollectionId)
    {
        try
        {
            return (FilteredCollection) ContentElement.queryById(filteredCollectionId, "FilteredCollection");
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load filtered collection %s", filteredCollectionId);
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> UnversionedReference<T> getUnversionedReference(String entityId)
    {
        // latestByName calls this while holding an entity's lock, so the lock order is entity
        // first, reference second.
        synchronized (UnversionedReference.DATABASE_LOCK)
        {
            try
            {
                // queryForId gives null when no reference row has this id, which callers handle
                // the same as a failed lookup.
                return (UnversionedReference<T>) UnversionedReference.getDao().queryForId(entityId);
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the reference of %s", entityId);
                return null;
            }
        }
    }

    /**
     * The references whose current version is a filtered collection restricted by a content
     * visibility hash (its id does not end in NO_HASH).
     */
    @SuppressWarnings("rawtypes")
    public List<UnversionedReference> getAllUnversionedReferenceCollectionWithHash()
    {
        synchronized (UnversionedReference.DATABASE_LOCK)
        {
            try
            {
                QueryBuilder<UnversionedReference, String> qb = UnversionedReference.getDao().queryBuilder();
                // An id of the form FilteredCollection + delimiter + href + delimiter + hash
                // passes the first LIKE. It fails the second only when it ends in the delimiter
                // plus NO_HASH, so only restricted versions stay.
                qb.where().like(CURRENT_VERSION, new SelectArg("FilteredCollection" + Entity.ID_DELIMITER + "%"))
                        .and().not().like(CURRENT_VERSION, new SelectArg("%" + Entity.ID_DELIMITER + "NO_HASH"));
                return qb.query();
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load references of restricted collections");
                return new ArrayList<UnversionedReference>();
            }
        }
    }

    /**
     * Shells are allowed, matching the banner and dynamic banner lookups.
     */
    public Article getLatestArticleByName(String name)
    {
        return getLatestArticleByName(name, true);
    }

    /**
     * The newest stored version of the named article, preferring what its reference calls latest.
     * Without allowShells, shells are skipped.
     */
    public Article getLatestArticleByName(String name, boolean allowShells)
    {
        // The Article lock covers the whole lookup, including the reference reads that
        // latestByName makes for each row it returns.
        synchronized (Article.DATABASE_LOCK)
        {
            try
            {
                return latestByName(Article.getDao(), name, allowShells);
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load article %s", name);
                return null;
            }
        }
    }

    public Banner getLatestBannerByName(String name)
    {
        synchronized (Banner.DATABASE_LOCK)
        {
            try
            {
                return latestByName(Banner.getDao(), name, true);
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load banner %s", name);
                return null;
            }
        }
    }

    public DynamicBanner getLatestDynamicBannerByName(String name)
    {
        synchronized (DynamicBanner.DATABASE_LOCK)
        {
            try
            {
                return latestByName(DynamicBanner.getDao(), name, true);
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load dynamic banner %s", name);
                return null;
            }
        }
    }

    /**
     * The latest version of the named collection: the filtered collection its reference calls
     * latest, else the newest stored row.
     */
    public Collection getLatestCollectionByName(String name)
    {
        Collection newest;
        synchronized (Collection.DATABASE_LOCK)
        {
            try
            {
                // latestByName does not consult references for Collection rows. The reference is
                // applied below, after the Collection lock has been released.
                newest = latestByName(Collection.getDao(), name, true);
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load collection %s", name);
                return null;
            }
        }
        // A reference with a latest version overrides the newest row even when that version is a
        // shell or has an older publication date, because nothing here compares them.
        if (newest != null && newest.getEntityId() != null)
        {
            UnversionedReference<Collection> reference = getUnversionedReference(newest.getEntityId());
            if (reference != null && reference.getLatest() != null)
            {
                return reference.getLatest();
            }
        }
        return newest;
    }

    /**
     * Newest first by publication date. When the entity has a reference, its latest version wins.
     */
    @SuppressWarnings("unchecked")
    private <T extends Entity> T latestByName(Dao<T, String> dao, String name, boolean allowShells) throws SQLException
    {
        // A null name gives null without running a query.
        if (name == null)
        {
            return null;
        }
        QueryBuilder<T, String> qb = dao.queryBuilder();
        qb.where().eq(NAME, new SelectArg(name));
        // Descending publication order puts the newest row first. Rows with equal dates come back
        // in whatever order the database returns them.
        qb.orderBy(PUBLISHED, false);
        List<T> rows = qb.query();

        // Only the first row that passes the shell filter is used, since the loop returns on it
        // either way. Example: rows [shell v3, full v2] with allowShells false skip v3 and return
        // v2, or the latest non-shell version named by its reference.
        for (T row : rows)
        {
            if (!allowShells && row.isShell())
            {
                continue;
            }
            // Rows without an entity id and Collection rows are returned as stored.
            // getLatestCollectionByName applies the reference to collections itself.
            if (row.getEntityId() != null && !(row instanceof Collection))
            {
                UnversionedReference<T> reference = getUnversionedReference(row.getEntityId());
                if (reference != null)
                {
                    T latest = reference.getLatest();
                    // A latest version that is a shell is ignored without allowShells. The row
                    // itself is returned instead, even though the reference names another version.
                    if (latest != null && (allowShells || !latest.isShell()))
                    {
                        return latest;
                    }
                }
            }
            return row;
        }
        // No rows, or only shells when allowShells is false, give null.
        return null;
    }

    // --------------------------------------------------------------------------
    // Pinning
    // --------------------------------------------------------------------------

    /**
     * Filtered collections whose pin state is not the given one, ordered by a column of their
     * data (e.g. "lastAccessedTime"). With an entity id, only versions of that collection.
     */
    public List<FilteredCollection> getCollectionsWithoutPinState(FilteredCollection.PinState pinState, String orderByColumn,
                                                                  String entityId, boolean ascending)
    {
        List<FilteredCollection> result = new ArrayList<FilteredCollection>();
        List<FilteredCollectionData> rows;
        synchronized (FilteredCollectionData.DATABASE_LOCK)
        {
            try
            {
                QueryBuilder<FilteredCollectionData, String> qb = FilteredCollectionData.getDao().queryBuilder();
                // The comparison is on the whole stored pin state value, not on single bits, so
                // only rows holding exactly this mask are excluded.
                qb.where().ne(PIN_STATE, new SelectArg(pinState.mask));
                // orderByColumn goes into ORDER BY as a column name, not as a SelectArg, so it
                // must name a column of the filtered collection data table. Null leaves the
                // database's order.
                if (orderByColumn != null)
                {
                    qb.orderBy(orderByColumn, ascending);
                }
                rows = qb.query();
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load pinned collections");
                return result;
            }
        }
        // Rows are resolved after the lock is released, because toFilteredCollection reads the
        // Collection table. The entity id filter runs here in memory, so rows of other entities
        // are still read and resolved before being dropped.
        for (FilteredCollectionData data : rows)
        {
            FilteredCollection collection = toFilteredCollection(data);
            // A row whose parent collection is missing resolves to null and is dropped.
            if (collection != null && (entityId == null || entityId.equals(collection.getEntityId())))
            {
                result.add(collection);
            }
        }
        return result;
    }

    /**
     * The filtered collections of the same entity other than the one with the given id.
     */
    public List<FilteredCollection> getOtherVersionFilteredCollections(String entityId, String filteredCollectionId)
    {
        List<FilteredCollection> result = new ArrayList<FilteredCollection>();
        List<Collection> versions;
        synchronized (Collection.DATABASE_LOCK)
        {
            try
            {
                // Each stored version of the entity is read; each version can own several filtered
                // data rows, one per hash, hence the nested loop below.
                versions = Collection.getDao().queryBuilder().where().eq(ENTITY_ID, new SelectArg(entityId)).query();
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load versions of collection %s", entityId);
                return result;
            }
        }
        for (Collection version : versions)
        {
            for (FilteredCollectionData data : filteredDataOf(version))
            {
                // The comparison uses the full filtered collection id, href included. The same
                // hash under another version's href therefore counts as another version and is
                // kept.
                if (!data.getCollectionId().equals(filteredCollectionId))
                {
                    FilteredCollection collection = version.getOrCreateFilteredCollection(data);
                    if (collection != null)
                    {
                        result.add(collection);
                    }
                }
            }
        }
        return result;
    }

    /**
     * The collection elements that show the given collection in their parent.
     */
    public List<CollectionElement> getCollectionElementsWithContentElement(Collection collection)
    {
        synchronized (CollectionElement.DATABASE_LOCK)
        {
            try
            {
                // The content element column is compared with the collection's entity id, not with
                // its versioned id. A null collection throws NullPointerException, which is not
                // caught here.
                return CollectionElement.getDao().queryBuilder().where()
                        .eq(CONTENT_ELEMENT_ID, new SelectArg(collection.getEntityId())).query();
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the elements of %s", collection);
                return new ArrayList<CollectionElement>();
            }
        }
    }

    private List<FilteredCollectionData> filteredDataOf(Collection collection)
    {
        List<FilteredCollectionData> result = new ArrayList<FilteredCollectionData>();
        // The prefix ends with the delimiter so that one href being the start of another (for
        // example /c/a and /c/ab) does not pull in the other's rows.
        String prefix = "FilteredCollection" + Entity.ID_DELIMITER + collection.getSelfHref() + Entity.ID_DELIMITER;
        synchronized (FilteredCollectionData.DATABASE_LOCK)
        {
            try
            {
                // LIKE narrows the rows; the exact prefix check drops '_' and '%' look-alikes.
                for (FilteredCollectionData data : FilteredCollectionData.getDao().queryBuilder().where()
                        .like(COLLECTION_ID, new SelectArg(prefix + "%")).query())
                {
                    if (data.getCollectionId().startsWith(prefix))
                    {
                        result.add(data);
                    }
                }
            }
            catch (SQLException e)
            {
                // A failed query leaves the list empty, which callers cannot tell apart from a
                // collection with no filtered data.
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the filtered data of %s", collection);
            }
        }
        return result;
    }

    private FilteredCollection toFilteredCollection(FilteredCollectionData data)
    {
        try
        {
            // The parent collection id is taken from the filtered collection id, and the parent
            // row is loaded first; the filtered collection then comes from that parent and this
            // data row.
            Entity<?> collection = Entity.queryForId(Collection.getCollectionIdFromFilteredCollectionId(data.getCollectionId()), "Collection");
            return collection == null ? null : ((Collection) collection).getOrCreateFilteredCollection(data);
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the collection of %s", data.getCollectionId());
            return null;
        }
    }

    // --------------------------------------------------------------------------
    // Purging
    // --------------------------------------------------------------------------

    /**
     * Collections with something on disk, oldest access first when ordered so. Sideloaded
     * collections are not the app's to purge.
     */
    public List<FilteredCollection> getPurgeableCollections(String orderByColumn, boolean ascending)
    {
        List<FilteredCollection> result = new ArrayList<FilteredCollection>();
        // The purgeable and purge-in-progress lists come from the same query and split on the
        // PURGE_IN_PROGRESS bit. Together they cover each downloaded, non-sideloaded filtered
        // collection exactly once, in the requested order.
        for (FilteredCollection collection : getDownloadedCollections(orderByColumn, ascending))
        {
            if (!collection.isDownloaded(FilteredCollection.DownloadPart.PURGE_IN_PROGRESS))
            {
                result.add(collection);
            }
        }
        return result;
    }

    public List<FilteredCollection> getPurgeInProgressCollections(String orderByColumn, boolean ascending)
    {
        List<FilteredCollection> result = new ArrayList<FilteredCollection>();
        for (FilteredCollection collection : getDownloadedCollections(orderByColumn, ascending))
        {
            if (collection.isDownloaded(FilteredCollection.DownloadPart.PURGE_IN_PROGRESS))
            {
                result.add(collection);
            }
        }
        return result;
    }

    /**
     * Unlike getDownloaded, sideloaded entries are dropped after resolving, because the sideloaded
     * flag is read from the resolved FilteredCollection and not from a column of the data table.
     */
    private List<FilteredCollection> getDownloadedCollections(String orderByColumn, boolean ascending)
    {
        List<FilteredCollection> result = new ArrayList<FilteredCollection>();
        List<FilteredCollectionData> rows;
        synchronized (FilteredCollectionData.DATABASE_LOCK)
        {
            try
            {
                QueryBuilder<FilteredCollectionData, String> qb = FilteredCollectionData.getDao().queryBuilder();
                // NOTHING.mask is the no-download value. Any other flag combination, including a
                // purge in progress alone, counts as downloaded here.
                qb.where().ne(DOWNLOAD_FLAGS, new SelectArg(FilteredCollection.DownloadPart.NOTHING.mask));
                if (orderByColumn != null)
                {
                    qb.orderBy(orderByColumn, ascending);
                }
                rows = qb.query();
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load downloaded collections");
                return result;
            }
        }
        for (FilteredCollectionData data : rows)
        {
            FilteredCollection collection = toFilteredCollection(data);
            if (collection != null && !collection.isSideloaded())
            {
                result.add(collection);
            }
        }
        return result;
    }

    public List<Article> getPurgeableArticles(String orderByColumn, boolean ascending)
    {
        List<Article> result = new ArrayList<Article>();
        // Article::getDao fits DaoSource because it is a static method with no parameters that
        // returns the DAO and may throw SQLException. The lock passed alongside must be the same
        // class's DATABASE_LOCK.
        for (Article article : getDownloaded(Article::getDao, Article.DATABASE_LOCK, orderByColumn, ascending))
        {
            if (!article.isDownloaded(DynamicContent.DownloadPart.PURGE_IN_PROGRESS))
            {
                result.add(article);
            }
        }
        return result;
    }

    public List<Article> getPurgeInProgressArticles(String orderByColumn, boolean ascending)
    {
        List<Article> result = new ArrayList<Article>();
        for (Article article : getDownloaded(Article::getDao, Article.DATABASE_LOCK, orderByColumn, ascending))
        {
            if (article.isDownloaded(DynamicContent.DownloadPart.PURGE_IN_PROGRESS))
            {
                result.add(article);
            }
        }
        return result;
    }

    public List<DynamicBanner> getPurgeableDynamicBanners(String orderByColumn, boolean ascending)
    {
        List<DynamicBanner> result = new ArrayList<DynamicBanner>();
        // Same split as for articles: one downloaded query, divided on the PURGE_IN_PROGRESS bit
        // of DynamicContent.
        for (DynamicBanner banner : getDownloaded(DynamicBanner::getDao, DynamicBanner.DATABASE_LOCK, orderByColumn, ascending))
        {
            if (!banner.isDownloaded(DynamicContent.DownloadPart.PURGE_IN_PROGRESS))
            {
                result.add(banner);
            }
        }
        return result;
    }

    public List<DynamicBanner> getPurgeInProgressDynamicBanners(String orderByColumn, boolean ascending)
    {
        List<DynamicBanner> result = new ArrayList<DynamicBanner>();
        for (DynamicBanner banner : getDownloaded(DynamicBanner::getDao, DynamicBanner.DATABASE_LOCK, orderByColumn, ascending))
        {
            if (banner.isDownloaded(DynamicContent.DownloadPart.PURGE_IN_PROGRESS))
            {
                result.add(banner);
            }
        }
        return result;
    }

    public List<SharedResource> getPurgeableSharedResources(String orderByColumn, boolean ascending)
    {
        List<SharedResource> result = new ArrayList<SharedResource>();
        // Shared resources test their own DownloadPart enum, not the DynamicContent one used for
        // articles and banners.
        for (SharedResource resource : getDownloaded(SharedResource::getDao, SharedResource.DATABASE_LOCK, orderByColumn, ascending))
        {
            if (!resource.isDownloaded(SharedResource.DownloadPart.PURGE_IN_PROGRESS))
            {
                result.add(resource);
            }
        }
        return result;
    }

    public List<SharedResource> getPurgeInProgressSharedResources(String orderByColumn, boolean ascending)
    {
        List<SharedResource> result = new ArrayList<SharedResource>();
        for (SharedResource resource : getDownloaded(SharedResource::getDao, SharedResource.DATABASE_LOCK, orderByColumn, ascending))
        {
            if (resource.isDownloaded(SharedResource.DownloadPart.PURGE_IN_PROGRESS))
            {
                result.add(resource);
            }
        }
        return result;
    }

    /**
     * Rows with any download flag set, sideloaded content excluded.
     */
    private <T extends Entity> List<T> getDownloaded(DaoSource<T> daoSource, Object lock, String orderByColumn, boolean ascending)
    {
        synchronized (lock)
        {
            // dao is declared outside the try so the log line can name the entity class. If getDao
            // itself fails, dao stays null and the message shows null.
            Dao<T, String> dao = null;
            try
            {
                dao = daoSource.getDao();
                QueryBuilder<T, String> qb = dao.queryBuilder();
                // Zero download flags means nothing is on disk. Sideloaded rows are filtered in
                // SQL here, whereas the filtered collection query filters them after resolving.
                qb.where().ne(DOWNLOAD_FLAGS, new SelectArg(0)).and().eq(IS_SIDELOADED, new SelectArg(false));
                if (orderByColumn != null)
                {
                    qb.orderBy(orderByColumn, ascending);
                }
                return qb.query();
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load downloaded %s", dao == null ? null : dao.getDataClass().getSimpleName());
                return new ArrayList<T>();
            }
        }
    }

    /**
     * The static getDao of an entity type.
     */
    private interface DaoSource<T>
    {
        /**
         * Declared instead of using Supplier because the static getDao methods throw the checked
         * SQLException, which Supplier.get cannot declare.
         */
        Dao<T, String> getDao() throws SQLException;
    }

    // --------------------------------------------------------------------------
    // Other versions
    // --------------------------------------------------------------------------

    /**
     * The other stored versions of a shared resource (same entity id), e.g. to copy unchanged
     * files from.
     */
    public List<SharedResource> getOtherVersionSharedResources(SharedResource sharedResource)
    {
        synchronized (SharedResource.DATABASE_LOCK)
        {
            try
            {
                // Versions are matched on entity id, and the given resource's own row is excluded
                // by its id.
                return otherVersions(SharedResource.getDao(), sharedResource);
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load other versions of %s", sharedResource);
                return new ArrayList<SharedResource>();
            }
        }
    }

    /**
     * The other stored versions of an article or dynamic banner (same entity id).
     */
    @SuppressWarnings("unchecked")
    public List<DynamicContent> getOtherVersionDynamicContent(DynamicContent dynamicContent)
    {
        List<DynamicContent> result = new ArrayList<DynamicContent>();
        try
        {
            // Any other DynamicContent subclass gives an empty list without a query.
            if (dynamicContent instanceof Article)
            {
                synchronized (Article.DATABASE_LOCK)
                {
                    // Each branch takes only the lock of the table it reads, so the two subclasses
                    // never hold each other's lock.
                    result.addAll(otherVersions(Article.getDao(), (Article) dynamicContent));
                }
            }
            else if (dynamicContent instanceof DynamicBanner)
            {
                synchronized (DynamicBanner.DATABASE_LOCK)
                {
                    result.addAll(otherVersions(DynamicBanner.getDao(), (DynamicBanner) dynamicContent));
                }
            }
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load other versions of %s", dynamicContent);
        }
        return result;
    }

    private static <T extends Entity> List<T> otherVersions(Dao<T, String> dao, T entity) throws SQLException
    {
        List<T> result = new ArrayList<T>();
        // Without an entity id no versions can match, so the list is empty and no query runs for a
        // null value.
        if (entity.getEntityId() == null)
        {
            return result;
        }
        for (T version : dao.queryBuilder().where().eq(ENTITY_ID, new SelectArg(entity.getEntityId())).query())
        {
            // getId is the per-version row id, so only the given entity's own row is left out;
            // every other row sharing its entity id is kept.
            if (!version.getId().equals(entity.getId()))
            {
                result.add(version);
            }
        }
        return result;
    }
}
