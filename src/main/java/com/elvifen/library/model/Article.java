/*
 * Article is a content entity stored through ORMLite that adds layout, page count, tiles, link and
 * parse-state fields to `DynamicContent`. An Article is built either by ORMLite's no-arg
 * constructor followed by `postConstruct`, or from an `ArticleDescriptor`. Later descriptors are
 * merged by `updateWith`, which collects `PropertyChange` records under the inherited write lock
 * and dispatches them after unlocking. Getters read under the inherited read lock. The
 * viewed-pages `BitSet` is Java-serialized to Base64 in the `collectionData` column by `persist`
 * and restored in `postConstruct`, so those two must stay symmetric.
 */
package com.elvifen.library.model;

import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvifen.library.articlemodel.Dimension;
import com.elvifen.library.articlemodel.LayoutType;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.enums.AccessState;
import com.elvifen.library.model.joins.ArticleSharedResource;
import com.elvifen.library.model.joins.DynamicContentSharedResource;
import com.elvifen.library.model.vo.ArticleDescriptor;
import com.elvifen.library.model.vo.EntityDescriptor;
import com.elvifen.library.model.vo.LinkDescriptor;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.download.RefreshProductIdsOperation;
import com.elvifen.library.persistence.ModelObjectCache;
import com.elvifen.library.persistence.PersistenceManager;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.utils.EntityDeliveryServiceParser;
import com.elvifen.library.utils.EntityDeliveryServiceParserException;
import com.elvifen.library.utils.ModificationKey;
import com.elvifen.library.utils.PrimitiveUtils;
import com.elvifen.library.utils.Version;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class Article extends DynamicContent<Article> {

    /**
     * Set by `Article$$StaticInjection`. `getDao` reads it on its first call, so static injection
     * must have run by then.
     */
    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * DAO shared by every Article; it stays null until `getDao` first runs.
     */
    static Dao<Article, String> _dao = null;

    /**
     * Creates the DAO on the first call and returns the same instance afterwards; a failure from
     * the persistence manager surfaces as `SQLException`.
     */
    public static Dao<Article, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Article.class, "Article");
        }
        return _dao;
    }

    /**
     * Class-wide monitor for Article database work, exposed to the base class through
     * `getDatabaseLock`.
     */
    public static final Object DATABASE_LOCK = new Object();

    /**
     * Filled by the inject adapter's `injectMembers`; `jsonToDescriptor` calls it.
     */
    @Inject
    EntityDeliveryServiceParser _entityParser;
    
    @DatabaseField(columnName = "hideFromBrowsePage")
    private boolean _hideFromBrowsePage = false;

    /**
     * -1 is the value before any descriptor supplies a page count.
     */
    @DatabaseField(columnName = "pages")
    private int _pages = -1;

    @DatabaseField(columnName = "smoothScrolling")
    private boolean _isSmoothscrolling = false;

    /**
     * Stored as Java-serialized bytes, so `Dimension` must stay serialization-compatible with rows
     * already written; the same holds for `Version` below.
     */
    @DatabaseField(columnName = "dimensions", dataType = DataType.SERIALIZABLE)
    private Dimension _dimensions = null;

    @DatabaseField(columnName = "formatVersion", dataType = DataType.SERIALIZABLE)
    private Version _formatVersion = null;

    /**
     * Base64 text of the serialized `_pagesViewed`. An empty string means nothing has been stored
     * yet, and `postConstruct` then starts with a fresh `BitSet`.
     */
    @DatabaseField(columnName = "collectionData", dataType = DataType.LONG_STRING)
    private String _collectionData = "";

    @DatabaseField(columnName = "productIdsHref")
    protected String _productIdsHref = null;

    /**
     * Initial value true; the descriptor constructor passes true as the `safeAssign` fallback to
     * match it.
     */
    @DatabaseField(columnName = "isFitToScreen")
    protected boolean _isFitToScreen = true;
    
    /**
     * Set only from the descriptor at construction; `updateWith` never changes it.
     */
    protected boolean _isLegacyFolioFormat = false;

    /**
     * Final list reused in place: the constructor and `updateWith` clear and refill it rather than
     * replacing it, so a list obtained from `getTiles` is the same object afterwards.
     */
    private final List<Tile> _tiles = new ArrayList<Tile>();

    private LayoutType _layoutPolicy = null;

    /**
     * Flags for viewed pages, restored in `postConstruct` and serialized by `persist`.
     */
    private BitSet _pagesViewed = null;

    /**
     * When true, `isParsed` reports true whatever the manifest or parse flag say.
     */
    private final AtomicBoolean _isServedFromPhoneGap = new AtomicBoolean(false);

    /**
     * Guards `refreshProductIds` so concurrent callers cannot each start a new refresh.
     */
    private final Object _refreshProductIdsLock = new Object();

    /**
     * One of the two conditions `isParsed` needs; the other is a loaded manifest.
     */
    private boolean _isArticleAndOverlaysXmlParsed = false;

    @DatabaseField(columnName = "migrated")
    protected boolean _isMigrated;

    @DatabaseField(columnName = "articleText")
    protected String _articleText;

    // Used by Ormlite
    Article() {
        super();
    }

    /**
     * Creates a new Article from the given descriptor.
     *
     * @param articleDescriptor Article descriptor of the new Article to be created.
     */
    public Article(final ArticleDescriptor articleDescriptor) {
        // The base constructor takes the shared descriptor fields; the lines below copy only the
        // Article-specific ones.
        super(articleDescriptor);

        _pages = PrimitiveUtils.safeAssign(articleDescriptor.pages);

        // A null tile list leaves `_tiles` empty as initialized.
        if (articleDescriptor.tiles != null) {
            _tiles.clear();
            _tiles.addAll(articleDescriptor.tiles);
        }

        _layoutPolicy = articleDescriptor.layoutPolicy;
        _isSmoothscrolling = PrimitiveUtils.safeAssign(articleDescriptor.isSmoothscrolling);
        _hideFromBrowsePage = PrimitiveUtils.safeAssign(articleDescriptor.hideFromBrowsePage);
        _dimensions = articleDescriptor.dimensions;
        _formatVersion = articleDescriptor.formatVersion;
        _isLegacyFolioFormat = PrimitiveUtils.safeAssign(articleDescriptor.isLegacyFolioFormat);

        // Applied unconditionally here, whereas `updateWith` applies `accessState` only when the
        // descriptor carries one.
        _accessState = AccessState.parse(articleDescriptor.accessState);

        _isMigrated = PrimitiveUtils.safeAssign(articleDescriptor.isMigrated);
        _articleText = articleDescriptor.articleText;
        _isArticleAndOverlaysXmlParsed = PrimitiveUtils.safeAssign(articleDescriptor.isParsed);
        // The second argument, true, matches the field's initial value.
        _isFitToScreen = PrimitiveUtils.safeAssign(articleDescriptor.isFitToScreen, true);

        // Stays false unless the descriptor gives a value; the null check keeps a missing Boolean
        // from being unboxed by `set`.
        if (articleDescriptor.isServedFromPhoneGap != null) {
            _isServedFromPhoneGap.set(articleDescriptor.isServedFromPhoneGap);
        }

        // Only the "articleFolio" and "productIds" keys are read. For example, links holding
        // `articleFolio` and `thumbnail` entries set only `_manifestHref`.
        if (articleDescriptor.links != null) {
            final Map<String, LinkDescriptor> links = articleDescriptor.links;

            if (links.containsKey("articleFolio")) {
                _manifestHref = links.get("articleFolio").href;
            }

            if (links.containsKey("productIds")) {
                _productIdsHref = links.get("productIds").href;
            }
        }
    }

    @Override
    public void postConstruct() {
        // After the base post-construction, registers this instance under its id in the DAO's
        // `ModelObjectCache` via `silentPut`; a `SQLException` here is only logged.
        super.postConstruct();
        try {
            ((ModelObjectCache) getInternalDao().getObjectCache()).silentPut(Article.class, getId(), this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an Article to the ModelObjectCache");
        }

        // Reverses `persist`: Base64-decodes `collectionData`, then Java-deserializes the `BitSet`
        // from it.
        if (_collectionData.length() > 0) {
            ObjectInputStream ois = null;
            try {
                final byte[] rawCollectionData = Base64.decode(_collectionData, Base64.DEFAULT);
                ois = new ObjectInputStream(new ByteArrayInputStream(rawCollectionData));
                try {
                    _pagesViewed = (BitSet) ois.readObject();
                } catch (Exception e) {
                    _pagesViewed = new BitSet();
                }
            } catch (StreamCorruptedException e) {
                DpsLog.w(DpsLogCategory.DATABASE, e, "Article's collectionData field seem to be getting corrupted");
            } catch (IOException e) {
                DpsLog.wtf(DpsLogCategory.DATABASE, e, "Article's collectionData field could not be read");
            } finally {
                // Closed in `finally` so the stream is released on every path, including the catch
                // branches above.
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException e) {
                        DpsLog.wtf(DpsLogCategory.DATABASE, e, "Article's collectionData ObjectInputStream could not be closed");
                    }
                }
            }
        } else {
            // No stored data, so no pages are marked viewed.
            _pagesViewed = new BitSet();
        }
    }

    @Override
    public String getType() {
        return "Article";
    }

    @Override
    public EntityDescriptor jsonToDescriptor(final InputStream json) throws EntityDeliveryServiceParserException {
        // Delegates to the injected parser, which produces an `ArticleDescriptor` from the JSON
        // stream.
        return _entityParser.parseArticle(json);
    }

    /**
     * Like the other getters here, reads under the shared read lock, so it never sees a
     * half-applied `updateWith`.
     */
    public String getProductIdsHref() {
        _readLock.lock();
        try {
            return _productIdsHref;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isLegacyFolioFormat() {
        _readLock.lock();
        try {
            return _isLegacyFolioFormat;
        } finally {
            _readLock.unlock();
        }
    }

    public String getArticleText() {
        _readLock.lock();
        try {
            return _articleText;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public List<PropertyChange<Article>> updateWith(final ModificationKey modificationKey,
                                                         final Object caller,
                                                         final EntityDescriptor update,
                                                         final boolean suppressChangeSignal) {
        // Rejects any descriptor that is not an `ArticleDescriptor`, including null, before taking
        // the lock. Every other branch below follows one rule: a null descriptor field means no
        // change, and a non-null value is applied, with a `PropertyChange` holding old and new
        // values, only when it differs from the current one.
        if (!(update instanceof ArticleDescriptor)) {
            throw new IllegalArgumentException("You must provide an ArticleDescriptor to update an Article");
        }

        final ArticleDescriptor articleDescriptor = (ArticleDescriptor) update;

        _writeLock.lock();
        List<PropertyChange<Article>> changeList = new ArrayList<PropertyChange<Article>>();

        try {
            // Passing true stops the base class from dispatching its own signal, so listeners
            // receive base and Article changes together in the single dispatch below.
            changeList = super.updateWith(modificationKey, caller, update, true);

            // Snapshot taken after the base update but before any Article field changes;
            // `getCalculatedChanges` compares against it at the end.
            final Queue<Object> originalCalculatedPropertyValues = getCalculatedPropertyValues();

            AccessState newState = AccessState.parse(articleDescriptor.accessState);
            // The null check keeps a missing `accessState` from replacing the current state with
            // whatever `AccessState.parse` returns for null.
            if (articleDescriptor.accessState != null && _accessState != newState) {
                changeList.add(new PropertyChange<Article>(this, "accessState", _accessState, newState, caller));
                _accessState = newState;
            }

            if (articleDescriptor.hideFromBrowsePage != null &&
                    _hideFromBrowsePage != articleDescriptor.hideFromBrowsePage) {
                changeList.add(new PropertyChange<Article>(this, "hideFromBrowsePage", _hideFromBrowsePage, articleDescriptor.hideFromBrowsePage, caller));
                _hideFromBrowsePage = articleDescriptor.hideFromBrowsePage;
            }

            if (articleDescriptor.pages != null && _pages != articleDescriptor.pages) {
                changeList.add(new PropertyChange<Article>(this, "pages", _pages, articleDescriptor.pages, caller));
                _pages = articleDescriptor.pages;
            }

            // Tiles are not compared. Any non-null list is recorded as a change and replaces the
            // contents, and the old contents are copied first so the change record keeps the
            // previous tiles.
            if (articleDescriptor.tiles != null) {
                changeList.add(new PropertyChange<Article>(this, "tiles", new ArrayList<Tile>(_tiles), articleDescriptor.tiles, caller));
                _tiles.clear();
                _tiles.addAll(articleDescriptor.tiles);
            }

            // Object-valued fields are compared with `equals`; when the current value is null, any
            // incoming value counts as a change.
            if (articleDescriptor.layoutPolicy != null && (_layoutPolicy == null ||
                    !_layoutPolicy.equals(articleDescriptor.layoutPolicy))) {
                changeList.add(new PropertyChange<Article>(this, "layoutPolicy", _layoutPolicy, articleDescriptor.layoutPolicy, caller));
                _layoutPolicy = articleDescriptor.layoutPolicy;
            }

            if (articleDescriptor.isSmoothscrolling != null && _isSmoothscrolling != articleDescriptor.isSmoothscrolling) {
                changeList.add(new PropertyChange<Article>(this, "smoothScrolling", _isSmoothscrolling, articleDescriptor.isSmoothscrolling, caller));
                _isSmoothscrolling = articleDescriptor.isSmoothscrolling;
            }

            if (articleDescriptor.dimensions != null && (_dimensions == null ||
                    !_dimensions.equals(articleDescriptor.dimensions))) {
                changeList.add(new PropertyChange<Article>(this, "dimensions", _dimensions, articleDescriptor.dimensions, caller));
                _dimensions = articleDescriptor.dimensions;
            }

            if (articleDescriptor.formatVersion != null && (_formatVersion == null ||
                    !_formatVersion.equals(articleDescriptor.formatVersion))) {
                changeList.add(new PropertyChange<Article>(this, "formatVersion", _formatVersion, articleDescriptor.formatVersion, caller));
                _formatVersion = articleDescriptor.formatVersion;
            }

            // Changes only the raw XML-parsed flag; the derived `isParsed` value is compared
            // separately at the end.
            if (articleDescriptor.isParsed != null && _isArticleAndOverlaysXmlParsed != articleDescriptor.isParsed) {
                changeList.add(new PropertyChange<Article>(this, "isParsed", _isArticleAndOverlaysXmlParsed, articleDescriptor.isParsed, caller));
                _isArticleAndOverlaysXmlParsed = articleDescriptor.isParsed;
            }

            if(articleDescriptor.links != null) {
                final Map<String, LinkDescriptor> links = articleDescriptor.links;

                // Unlike the constructor, link hrefs are compared before being applied. A present
                // key whose href differs from the stored one records a change; an absent key
                // leaves the field alone.
                if (links.containsKey("articleFolio")) {
                    final String manifestHref = links.get("articleFolio").href;
                    if(!manifestHref.equals(_manifestHref)) {
                        changeList.add(new PropertyChange<Article>(this, "manifestHref", _manifestHref, manifestHref, caller));
                        _manifestHref = manifestHref;
                    }
                }

                if(links.containsKey("productIds")) {
                    final String productIdsHref = links.get("productIds").href;
                    if(!productIdsHref.equals(_productIdsHref)) {
                        changeList.add(new PropertyChange<Article>(this, "productIdsHref", _productIdsHref, productIdsHref, caller));
                        _productIdsHref = productIdsHref;
                    }
                }
            }

            if (articleDescriptor.isMigrated != null && _isMigrated != articleDescriptor.isMigrated) {
                changeList.add(new PropertyChange<Article>(this, "migrated", _isMigrated, articleDescriptor.isMigrated, caller));
                _isMigrated = articleDescriptor.isMigrated;
            }

            if (articleDescriptor.isFitToScreen != null && _isFitToScreen != articleDescriptor.isFitToScreen) {
                changeList.add(new PropertyChange<Article>(this, "isFitToScreen", _isFitToScreen, articleDescriptor.isFitToScreen, caller));
                _isFitToScreen = PrimitiveUtils.safeAssign(articleDescriptor.isFitToScreen);
            }

            // Report changes of the calculated properties
            changeList.addAll(getCalculatedChanges(originalCalculatedPropertyValues, caller));

            // Clearing `_persisted` marks the object as needing a write; an empty change list
            // leaves the flag as it was.
            if (!changeList.isEmpty()) {
                _persisted.set(false);
            }
        } finally {
            // Unlocking comes first, so listeners run without this write lock held.
            _writeLock.unlock();

            if (!changeList.isEmpty() && !suppressChangeSignal) {
                _changedSignal.dispatch(changeList);
            }
        }

        return changeList;
    }

    @Override
    protected Queue<Object> getCalculatedPropertyValues() {
        // Appends `isParsed` after the base class's values; `getCalculatedChanges` reads them back
        // in the same order, base values first.
        final Queue<Object> originalCalculatedPropertyValues = super.getCalculatedPropertyValues();
        originalCalculatedPropertyValues.add(isParsed());

        return originalCalculatedPropertyValues;
    }

    @Override
    protected List<PropertyChange<Article>> getCalculatedChanges(Queue<Object> calculatedPropertyValues, final Object eventSource){
        List<PropertyChange<Article>> changes = super.getCalculatedChanges(calculatedPropertyValues, eventSource);

        // Takes the `isParsed` value that `getCalculatedPropertyValues` appended after the base
        // values and compares it with the current result.
        final Object isParsedOld = calculatedPropertyValues.remove();
        if(((Boolean) isParsedOld) != isParsed()){
            changes.add(new PropertyChange<Article>(this, "isParsed", isParsedOld, isParsed(), eventSource));
        }

        return changes;
    }

    public boolean hideFromBrowsePage() {
        _readLock.lock();
        try {
            return _hideFromBrowsePage;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns the internal list itself, not a copy. The lock covers only reading the reference,
     * and `updateWith` later clears and refills this same list.
     */
    public List<Tile> getTiles() {
        _readLock.lock();
        try {
            return _tiles;
        } finally {
            _readLock.unlock();
        }
    }

    public LayoutType getLayoutPolicy() {
        _readLock.lock();
        try {
            return _layoutPolicy;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isSmoothscrolling() {
        _readLock.lock();
        try {
            return _isSmoothscrolling;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isFitToScreen() {
        _readLock.lock();
        try {
            return _isFitToScreen;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isMigrated() {
        _readLock.lock();
        try {
            return _isMigrated;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * The flag is atomic, but it is still read under the read lock like the other getters.
     */
    public boolean isServedFromPhoneGap() {
        _readLock.lock();
        try {
            return _isServedFromPhoneGap.get();
        } finally {
            _readLock.unlock();
        }
    }

    public Dimension getDimensions() {
        _readLock.lock();
        try {
            return _dimensions;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public boolean isParsed() {
        // True when the article is served from PhoneGap, or when a manifest is loaded and the
        // XML-parsed flag is set. For example, a loaded manifest with the flag false gives false;
        // no manifest with the flag true also gives false.
        _readLock.lock();
        try {
            if (isServedFromPhoneGap()) {
                return true;
            }

            if(_manifest != null && _isArticleAndOverlaysXmlParsed) {
                return true;
            }

            return false;
        } finally {
            _readLock.unlock();
        }
    }

    public void setArticleAndOverlaysXmlParsed(final ModificationKey modificationKey,
                                               final Object caller,
                                               boolean isParsed) {
        // Throws `IllegalArgumentException` without a valid modification key. A change is recorded
        // only when the flag differs, and it is dispatched after the write lock is released;
        // unlike `updateWith`, this does not clear `_persisted`.
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        final List<PropertyChange<Article>> changes = new ArrayList<PropertyChange<Article>>();

        _writeLock.lock();
        try {
            if (_isArticleAndOverlaysXmlParsed != isParsed) {
                changes.add(new PropertyChange<Article>(this, "isParsed", _isArticleAndOverlaysXmlParsed, isParsed, caller));

                _isArticleAndOverlaysXmlParsed = isParsed;
            }
        } finally {
            _writeLock.unlock();
        }

        if (!changes.isEmpty()) {
            _changedSignal.dispatch(changes);
        }
    }

    public boolean canPreview() {
        // Delegates to the inherited entitlement service; no lock is taken here.
        return _entitlementService.canPreview(this);
    }

    @Override
    public void persist() throws SQLException {
        // Under the read lock, serializes `_pagesViewed` into `_collectionData` before the base
        // persist writes the row, so the column reflects the current pages. On `IOException` the
        // error is logged, `_collectionData` keeps its previous text, and the row is still
        // persisted.
        _readLock.lock();
        try {
            try {
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                final ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(_pagesViewed);
                oos.close();
                _collectionData = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                baos.close();
            } catch (IOException e) {
                DpsLog.wtf(DpsLogCategory.DATABASE, e, "There was a problem serializing the Article collections");
            }
            super.persist();
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public String toString() {
        // Combines the id with the identity-based hash code, so two in-memory copies of the same
        // row print differently.
        return "[Article " + this.getId() + " -- " + this.hashCode() + "]";
    }

    public RefreshProductIdsOperation refreshProductIds() {
        // Returns the refresh already running when the current state-changing operation is one;
        // otherwise creates a new operation and starts it on the inherited executor. Holding the
        // lock makes the check and the start one step against other `refreshProductIds` calls.
        synchronized (_refreshProductIdsLock) {
            final Operation op =  getCurrentStateChangingOperation();
            if (op instanceof RefreshProductIdsOperation) {
                return (RefreshProductIdsOperation) op;
            }

            final RefreshProductIdsOperation operation =  _operationFactory.createRefreshProductIdsOperation(this);

            try {
                operation.start(_executor);
            } catch (Operation.DoubleStartException e) {
                // A freshly created operation is not expected to be started already; if it is, the
                // error is logged and the operation is still returned.
                DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
            }

            return operation;
        }
    }

    @Override
    public List<DynamicContentSharedResource> getSharedResources() {
        // Loads this article's `ArticleSharedResource` rows once. `getAndSet(true)` flips the flag
        // on the first call so later calls skip the query, and the flag stays set even when the
        // query fails and is only logged.
        synchronized (_haveLoadedSharedResources) {
            if (!_haveLoadedSharedResources.getAndSet(true)) {
                try {
                    // The shared-resource table's own lock is held during the query.
                    synchronized (ArticleSharedResource.DATABASE_LOCK) {
                        _sharedResources.addAll(ArticleSharedResource.getDao().queryBuilder().where().eq("dynamicContent", this).query());
                    }
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load ArticleSharedResource from Database");
                }
            }
        }

        // Returns the shared list itself, read under the article's read lock.
        _readLock.lock();
        try {
            return _sharedResources;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    protected Dao<Article, String> getInternalDao() throws SQLException {
        // Hands the static DAO to base-class code.
        return getDao();
    }

    @Override
    protected Object getDatabaseLock() {
        // Gives the base class the class-wide Article monitor rather than a per-instance one.
        return DATABASE_LOCK;
    }
}
