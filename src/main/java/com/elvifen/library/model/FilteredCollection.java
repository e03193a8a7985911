/*
 * Presents a filtered view of an unfiltered Collection: nearly every getter and operation is
 * forwarded to the wrapped collection, while download flags, pin state, last-accessed time and
 * storage roots are kept here. Those local fields are copied in from a FilteredCollectionData
 * record at construction and copied back into it by persist(). Setters check the modification key,
 * change fields under the inherited write lock, and clear _persisted only when a value really
 * changes, so persist() rewrites the record only after such a change. Element chunks are built
 * lazily by wrapping the unfiltered collection's chunks with the record's visibility map, and pin
 * operations are reused per type under _operationLock.
 */
package com.elvifen.library.model;

import android.content.Context;

import com.elvifen.library.collectionview.controller.LoadAtTarget;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.entitlement.EdgeAuthToken;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.model.joins.UnversionedReference;
import com.elvifen.library.model.vo.CollectionDescriptor;
import com.elvifen.library.model.vo.EntityDescriptor;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.RefreshEntitlementsOperation;
import com.elvifen.library.operation.RefreshOffersOperation;
import com.elvifen.library.operation.collection.CollectionLoadElementsOperation;
import com.elvifen.library.operation.collection.CollectionLoadMoreElementsOperation;
import com.elvifen.library.operation.pinning.ClearPinFlagsOperation;
import com.elvifen.library.operation.pinning.PinCollectionPagedChunksOperation;
import com.elvifen.library.operation.pinning.SetPinInProgressOperation;
import com.elvifen.library.operation.pinning.SetPinnedOperation;
import com.elvifen.library.operation.pinning.SetPinnedWithErrorOperation;
import com.elvifen.library.operation.pinning.UnpinCollectionOperation;
import com.elvifen.library.operation.refresh.EntityRefreshOperation;
import com.elvifen.library.persistence.ModelObjectCache;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.collection.ISignalingPagedChunk;
import com.elvifen.library.utils.DatabaseUtils;
import com.elvifen.library.utils.EntityDeliveryServiceParserException;
import com.elvifen.library.utils.ModificationKey;

import java.io.File;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class FilteredCollection extends Collection implements Purgeable {


  // Cache Support
  public static String generateId(CollectionDescriptor descriptor) {
    // Builds the cache key in the same "::::"-separated form that isSame() rebuilds. For example,
    // selfHref "/c/1" with hash "abc" gives "FilteredCollection::::/c/1::::abc", and a null
    // contentVisibilityResponse puts "NO_HASH" in the last slot.
    StringBuilder builder = new StringBuilder();
    builder.append("FilteredCollection");
    builder.append("::::");
    builder.append(descriptor.selfHref);
    builder.append("::::");
    builder.append(descriptor.contentVisibilityResponse == null ? "NO_HASH" : descriptor.contentVisibilityResponse.hash);
    return builder.toString();
  }

  /////////////////////////////////////////////////////
  // Constructor
  /////////////////////////////////////////////////////

  public FilteredCollection(Collection edsCollection, FilteredCollectionData filteredCollectionData) {
    super();

    // The wrapped collection receives every delegated call below, so most getters need it to be
    // non-null.
    _unfilteredCollection = edsCollection;
    _filteredCollectionData = filteredCollectionData;

    // With null data the local fields keep their Java defaults and _id is never assigned, yet
    // persist(), getChunks() and isVisible() still read from _filteredCollectionData.
    if (_filteredCollectionData == null) {
      DpsLog.e(DpsLogCategory.MODEL, "FilteredCollectionData is null");
    } else {
      loadDataFromPersistedFields();
    }
  }

  /////////////////////////////////////////////////////
  // Downloadable State
  /////////////////////////////////////////////////////

  public enum PinState {
    /**
     * Each state has its own bit, but setPinState() stores a single mask and isPinStateSet()
     * compares for equality, so the field holds exactly one of these values at a time.
     */
    NONE(0x00),
    PIN_IN_PROGRESS(0x01),
    PINNED(0x02),
    PINNED_WITH_ERROR(0x4),
    PIN_IN_PROGRESS_SILENT(0x8);


    public final int mask;

    PinState(int mask) {
      this.mask = mask;
    }
  }

  /**
   * Like PinState, setDownloaded() assigns one mask rather than combining bits, so NOTHING (0)
   * stands for the state in which no part is marked.
   */
  public enum DownloadPart {
    NOTHING(0x00),
    DOWNLOAD_INITIATED(0x01),
    BROWSE_PAGE(0x02),
    PURGE_IN_PROGRESS(0x4);


    public final int mask;

    DownloadPart(int mask) {
      this.mask = mask;
    }
  }

  /////////////////////////////////////////////////////
  // Local Fields
  /////////////////////////////////////////////////////

  protected int _downloadFlags;
  /**
   * Holds the mask of the current PinState, loaded from and saved to the FilteredCollectionData
   * record.
   */
  protected int _pinState;
  /**
   * Milliseconds value given by callers of setLastAccessedTime(); it is copied into the record on
   * persist.
   */
  protected long _lastAccessedTime;
  protected String _localStorageId;
  protected File _root;
  protected File _tempRoot;

  /////////////////////////////////////////////////////
  // A FilteredCollection is an Adapter over the unfiltered EDS Collection and purely delegates
  // getters and operations accessors to the root EDS Collection.
  /////////////////////////////////////////////////////

  private Collection _unfilteredCollection = null;

  /**
   * Assigned by the generated members injector, which sets this field directly and then injects
   * the Collection supertype's members.
   */
  @Inject
  DatabaseUtils _databaseUtils;

  // Lock to protect against multithreaded creation of operations for this entity.
  private final Object _operationLock = new Object();

  // ///////////////////////////////////////////////
  // Purgeable implementation
  // ///////////////////////////////////////////////


  /**
   * Get the local storage id for this collection
   */
  @Override
  public String getLocalStorageId() {
    // Reads under the inherited read lock so a concurrent write under _writeLock is never
    // half-seen.
    _readLock.lock();
    try {
      return _localStorageId;
    } finally {
      _readLock.unlock();
    }
  }

  public File getTempRoot() {
    _readLock.lock();
    try {
      return _tempRoot;
    } finally {
      _readLock.unlock();
    }
  }

  /**
   * Return the root File in the system where this Collection is stored.
   * If the Collection has not been downloaded, this will return null.
   */
  @Override
  public File getRoot() {
    _readLock.lock();
    try {
      return _root;
    } finally {
      _readLock.unlock();
    }
  }

  /**
   * Set the time this Collection was last accessed
   */
  @Override
  public void setLastAccessedTime(ModificationKey validationKey, long lastAccessedTime) {

    // Rejects the call before taking the lock, so an invalid key never blocks other writers.
    if (!validateKey(validationKey)) {
      throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
    }

    _writeLock.lock();
    try {
      // Leaving _persisted untouched for an unchanged value lets persist() skip the database
      // write.
      if (_lastAccessedTime != lastAccessedTime) {
        _lastAccessedTime = lastAccessedTime;
        _persisted.set(false);
      }
    } finally {
      _writeLock.unlock();
    }
  }

  /**
   * Return time this Collection was last read at
   */
  @Override
  public long getLastAccessedTime() {
    _readLock.lock();
    try {
      return _lastAccessedTime;
    } finally {
      _readLock.unlock();
    }
  }


  /////////////////////////////////////////////////////
  // Downloadable implementation
  /////////////////////////////////////////////////////

  /**
   * Return whether the passed in download parts of this Collection are marked.
   * At least one part must be specified. NOTHING returns True when no parts
   * are marked. Otherwise, it will return True if all of the passed in parts
   * are marked as "completed".
   *
   * @param downloadParts
   */
  public boolean isDownloaded(DownloadPart... downloadParts) {
    // Example: with _downloadFlags = 0x02, isDownloaded(BROWSE_PAGE) returns true, but
    // isDownloaded(DOWNLOAD_INITIATED, BROWSE_PAGE) returns false at the first part. The
    // empty-argument check runs inside the try, so the finally still releases the lock when it
    // throws.
    _readLock.lock();

    try {

      if (downloadParts.length == 0) {
        throw new IllegalArgumentException("Must specify at least one part");
      }

      for (DownloadPart part : downloadParts) {

        switch (part) {

          case NOTHING:
            // NOTHING ends the loop at once, so any parts listed after it are never checked.
            if (_downloadFlags == 0) {
              return true;
            }
            return false;

          case DOWNLOAD_INITIATED:
          case BROWSE_PAGE:
          case PURGE_IN_PROGRESS:
            // Each remaining part must have its bit set; the first missing bit decides the result
            // as false.
            if ((_downloadFlags & part.mask) == 0) {
              return false;
            }

            continue;

          default:
            throw new IllegalArgumentException("Unhandled download part: " + part);
        }
      }

      return true;
    } finally {
      _readLock.unlock();
    }
  }

  /**
   * Mark the passed in state parts as completed.
   * It is assumed that the state will be the same for all downloadable parts in this collection.
   *
   * @param validationKey
   * @param downloadParts
   */
  public void setDownloaded(ModificationKey validationKey, DownloadPart... downloadParts) {

    if (!validateKey(validationKey)) {
      throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
    }

    _writeLock.lock();
    try {
      // Kept so the flags can be compared after the loop to decide whether a write is needed.
      int preUpdate = _downloadFlags;
      for (DownloadPart part : downloadParts) {

        switch (part) {

          case NOTHING:
          case DOWNLOAD_INITIATED:
          case BROWSE_PAGE:
          case PURGE_IN_PROGRESS:
            // Assignment replaces the whole field, so the last part given wins: setDownloaded(key,
            // DOWNLOAD_INITIATED, BROWSE_PAGE) leaves 0x02. An empty argument list leaves the
            // flags unchanged.
            _downloadFlags = part.mask;
            continue;

          default:
            throw new IllegalArgumentException("Unhandled install part: " + part);
        }
      }

      // Only a real change clears _persisted, matching the other setters.
      if (preUpdate != _downloadFlags) {
        _persisted.set(false);
      }
    } finally {
      _writeLock.unlock();
    }
  }

  /////////////////////////////////////////////////////
  // Notifiable Support
  /////////////////////////////////////////////////////

  public boolean isPinStateSet(PinState state) {
    _readLock.lock();

    try {
      // Equality test: with _pinState 0x02 only PINNED matches, and NONE matches only when the
      // field is 0.
      return _pinState == state.mask;
    } finally {
      _readLock.unlock();
    }
  }

  public void setPinState(ModificationKey key, Object source, PinState state) {

    if (!validateKey(key)) {
      throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
    }
    // Changes are collected under the write lock and dispatched after it is released, so listeners
    // run without the lock held.
    List<PropertyChange<Collection>> changes = new ArrayList<PropertyChange<Collection>>();

    _writeLock.lock();
    try {
      // Store the current value before it is set
      int oldState = _pinState;

      // Set _pinState to the new value
      _pinState = state.mask;

      if (oldState != _pinState) {
        // The old and new values are reported as the raw int masks, not as PinState constants.
        changes.add(new PropertyChange<Collection>(this, "pinState", oldState, _pinState, source));
        _persisted.set(false);
      }
    } finally {
      _writeLock.unlock();
    }

    if (!changes.isEmpty()) {
      _changedSignal.dispatch(changes);
    }
  }

  /**
   * Returns the first SetPinInProgressOperation already among the current operations, whatever its
   * isSilent setting, and asks the factory for a new one only when none is found. The scan and the
   * creation both happen inside the synchronized block.
   */
  public SetPinInProgressOperation getOrCreateSetPinInProgressOperation(boolean isSilent) {
    synchronized (_operationLock) {
      Map<String, Operation<?>> operations = getCurrentOperations();

      for (Operation<?> operation : operations.values()) {
        if (operation instanceof SetPinInProgressOperation) {
          return (SetPinInProgressOperation) operation;
        }
      }
      return _operationFactory.createSetCollectionPinInProgressOperation(this, isSilent);
    }
  }

  /**
   * Same scan-then-create pattern as above, applied to SetPinnedOperation.
   */
  public SetPinnedOperation getOrCreateSetPinnedOperation() {
    synchronized (_operationLock) {
      Map<String, Operation<?>> operations = getCurrentOperations();

      for (Operation<?> operation : operations.values()) {
        if (operation instanceof SetPinnedOperation) {
          return (SetPinnedOperation) operation;
        }
      }
      return _operationFactory.createSetCollectionPinnedOperation(this);
    }
  }

  /**
   * Same pattern, reusing a running SetPinnedWithErrorOperation if there is one.
   */
  public SetPinnedWithErrorOperation getOrCreateSetPinnedWithErrorOperation() {
    synchronized (_operationLock) {
      Map<String, Operation<?>> operations = getCurrentOperations();

      for (Operation<?> operation : operations.values()) {
        if (operation instanceof SetPinnedWithErrorOperation) {
          return (SetPinnedWithErrorOperation) operation;
        }
      }
      return _operationFactory.createSetCollectionPinnedWithErrorOperation(this);
    }
  }

  /**
   * Same pattern for ClearPinFlagsOperation.
   */
  public ClearPinFlagsOperation getOrCreateClearPinFlagsOperation() {
    synchronized (_operationLock) {
      Map<String, Operation<?>> operations = getCurrentOperations();

      for (Operation<?> operation : operations.values()) {
        if (operation instanceof ClearPinFlagsOperation) {
          return (ClearPinFlagsOperation) operation;
        }
      }
      return _operationFactory.createClearPinFlagsOperation(this);
    }
  }

  /**
   * Same pattern for PinCollectionPagedChunksOperation, which the factory builds for this filtered
   * collection.
   */
  public PinCollectionPagedChunksOperation getOrCreatePinPagedChunksOperation() {
    synchronized (_operationLock) {
      Map<String, Operation<?>> operations = getCurrentOperations();

      for (Operation<?> operation : operations.values()) {
        if (operation instanceof PinCollectionPagedChunksOperation) {
          return (PinCollectionPagedChunksOperation) operation;
        }
      }
      return _operationFactory.createPinCollectionPagedChunksOperation(this);
    }
  }

  /**
   * Same pattern for UnpinCollectionOperation.
   */
  public UnpinCollectionOperation getOrCreateUnpinOperation() {
    synchronized (_operationLock) {
      Map<String, Operation<?>> operations = getCurrentOperations();

      for (Operation<?> operation : operations.values()) {
        if (operation instanceof UnpinCollectionOperation) {
          return (UnpinCollectionOperation) operation;
        }
      }
      return _operationFactory.createUnpinCollectionOperation(this);
    }
  }

  /////////////////////////////////////////////////////
  // Collection Methods to be delegated to EDS Collection
  /////////////////////////////////////////////////////

  @Override
  public String getId() {
    // Not delegated: _id comes from the FilteredCollectionData record, so each filtered view has
    // its own id.
    return _id;
  }

  @Override
  public String getType() {
    // This string is the prefix that both generateId() and isSame() put in front of the id.
    return "FilteredCollection";
  }

  @Override
  public String getSelfHref() {
    return _unfilteredCollection.getSelfHref();
  }

  @Override
  public String getEntityId() {
    return _unfilteredCollection.getEntityId();
  }

  @Override
  public String getLatestVersionHref() {
    return _unfilteredCollection.getLatestVersionHref();
  }

  @Override
  public String getName() {
    return _unfilteredCollection.getName();
  }

  @Override
  public String getVersion() {
    return _unfilteredCollection.getVersion();
  }

  @Override
  public Date getPublished() {
    return _unfilteredCollection.getPublished();
  }

  @Override
  public Date getCreated() {
    return _unfilteredCollection.getCreated();
  }

  @Override
  public Date getModified() {
    return _unfilteredCollection.getModified();
  }

  @Override
  public void setEdgeAuthToken(EdgeAuthToken edgeAuthToken) {
    _unfilteredCollection.setEdgeAuthToken(edgeAuthToken);
  }

  @Override
  public EdgeAuthToken getEdgeAuthToken() {
    return _unfilteredCollection.getEdgeAuthToken();
  }

  @Override
  public Boolean isShell() {
    return _unfilteredCollection.isShell();
  }

  @Override
  public boolean isSideloaded() {
    return _unfilteredCollection.isSideloaded();
  }

  @Override
  public UnversionedReference<Publication> getPublication() {
    return _unfilteredCollection.getPublication();
  }

  /**
   * The wrapped collection is persisted on every call, while this object's record is written only
   * when compareAndSet moves _persisted from false to true. Only one concurrent caller wins that
   * swap. The fields are copied into the record before the record persists itself.
   */
  @Override
  public void persist() throws SQLException {

    // Search collections are not persisted.
    if (_unfilteredCollection.isSearch()) {
      return;
    }


    _unfilteredCollection.persist();

    if (_persisted.compareAndSet(false, true)) {
      saveDataToPersistedFields();
      _filteredCollectionData.persist();
    }
  }

  @Override
  public boolean isSimilar(EntityDescriptor descriptor) {
    // Filtered collections are considered similar only when they are the same, meaning the same
    // href and the same visibility hash.
    return isSame(descriptor);
  }

  @Override
  public boolean isSame(EntityDescriptor descriptor) {
    // The cast throws ClassCastException for any descriptor that is not a CollectionDescriptor.
    // The id is then rebuilt from getType(), the href and either the visibility hash or "NO_HASH",
    // and compared with the stored id.
    CollectionDescriptor collectionDescriptor = (CollectionDescriptor) descriptor;

    String id =
        getType() +
            "::::" +
            collectionDescriptor.selfHref +
            "::::" +
            (collectionDescriptor.isFilterable() ? collectionDescriptor.contentVisibilityResponse.hash : "NO_HASH");

    return getId().equals(id);
  }

  @Override
  public String getTitle() {
    return _unfilteredCollection.getTitle();
  }

  @Override
  public String getShortTitle() {
    return _unfilteredCollection.getShortTitle();
  }

  @Override
  public String getAbstract() {
    return _unfilteredCollection.getAbstract();
  }

  @Override
  public String getShortAbstract() {
    return _unfilteredCollection.getShortAbstract();
  }

  @Override
  public String getCategory() {
    return _unfilteredCollection.getCategory();
  }

  @Override
  public String getDepartment() {
    return _unfilteredCollection.getDepartment();
  }

  @Override
  public String getAuthor() {
    return _unfilteredCollection.getAuthor();
  }

  @Override
  public String getAuthorUrl() {
    return _unfilteredCollection.getAuthorUrl();
  }

  @Override
  public boolean isAd() {
    return _unfilteredCollection.isAd();
  }

  @Override
  public DynamicSizedImageHref getDynamicThumbnailHref() {
    return _unfilteredCollection.getDynamicThumbnailHref();
  }

  @Override
  public String getSocialSharingUrl() {
    return _unfilteredCollection.getSocialSharingUrl();
  }

  @Override
  public List<String> getProductIds() {
    return _unfilteredCollection.getProductIds();
  }

  @Override
  public boolean isEntitled() {
    return _unfilteredCollection.isEntitled();
  }

  @Override
  public boolean isEntitled(boolean acceptExpiredEntitlements) {
    return _unfilteredCollection.isEntitled(acceptExpiredEntitlements);
  }

  @Override
  public boolean hasEntitlement() {
    return _unfilteredCollection.hasEntitlement();
  }

  @Override
  public RefreshEntitlementsOperation refreshEntitlements() {
    return _unfilteredCollection.refreshEntitlements();
  }

  @Override
  public RefreshOffersOperation refreshOffers() {
    return _unfilteredCollection.refreshOffers();
  }

  @Override
  public boolean isSearch() {
    return _unfilteredCollection.isSearch();
  }

  @Override
  public String getSearchKeyword() {
    return _unfilteredCollection.getSearchKeyword();
  }

  @Override
  public List<String> getKeywords() {
    return _unfilteredCollection.getKeywords();
  }

  @Override
  public EntityRefreshOperation refresh() {
    return _unfilteredCollection.refresh();
  }

  @Override
  public List<PropertyChange<Collection>> updateWith(ModificationKey key, Object source, EntityDescriptor descriptor, boolean suppressChanges) {

    // The wrapped collection computes the changes, and this object dispatches the same list on its
    // own signal, so its listeners hear about changes made through it.
    List<PropertyChange<Collection>> changes = _unfilteredCollection.updateWith(key, source, descriptor, suppressChanges);

    // if _unfilteredCollection.updateWith() returned a non-empty list and changes should NOT be suppressed then signal the change(s)
    if (!changes.isEmpty() && !suppressChanges) {
      _changedSignal.dispatch(changes);
    }

    return changes;
  }

  @Override
  public EntityDescriptor jsonToDescriptor(InputStream jsonStream) throws EntityDeliveryServiceParserException {
    return _unfilteredCollection.jsonToDescriptor(jsonStream);
  }

  @Override
  public void postConstruct() {

    // The signal is created before the cache put so the cached object can already dispatch.
    _hasPostConstructed = true;
    _changedSignal = _signalFactory.createSignal();

    try {
      // Registered under the FilteredCollection class with getId(), so the value loaded from the
      // record becomes the cache key. A failing DAO lookup is logged, and construction continues.
      ModelObjectCache mCache = (ModelObjectCache)getDao().getObjectCache();
      mCache.silentPut(FilteredCollection.class, getId(), this);
    } catch (SQLException e) {
      DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Collection to the ModelObjectCache");
    }

    createElementAddedSignal();
  }

  @Override
  public CollectionLoadMoreElementsOperation loadMoreElements(ISignalingPagedChunk pagedChunk, ISignalingPagedChunk.LoadMoreOption loadMoreOption) {
    return _unfilteredCollection.loadMoreElements(pagedChunk, loadMoreOption);
  }

  /**
   * @param collectionWithElements not used
   * @param target                 target to load chunks around
   */
  @Override
  public CollectionLoadElementsOperation loadAtAsync(Collection collectionWithElements, LoadAtTarget target) {
    // Passes this object in place of the ignored argument, so the wrapped collection loads
    // elements on behalf of the filtered view.
    return _unfilteredCollection.loadAtAsync(this, target);
  }

  @Override
  public void loadAtSync(LoadAtTarget loadAtTarget) throws Throwable {
    // Goes through getChunks(), so the filtered chunk wrapper is created first if it does not yet
    // exist.
    getChunks().loadAt(loadAtTarget);
  }

  @Override
  public void setSideloadedCollectionElements(List<CollectionElement> sideloadedElements) {
    // After the wrapped collection replaces its sideloaded elements, the filtered chunks are
    // rebuilt so they wrap its current chunks with the same visibility map.
    _unfilteredCollection.setSideloadedCollectionElements(sideloadedElements);
    _filteredChunks = _entityFactory.createFilteredCollectionChunks((CollectionChunks) _unfilteredCollection.getChunks(), _filteredCollectionData.getVisibilityMap(), _signalFactory);
  }

  @Override
  public IChunkList getChunks() {
    _readLock.lock();

    try {
      // Built on the first call from the unfiltered chunks and the record's visibility map, then
      // cached for later calls.
      if (_filteredChunks == null) {
        _filteredChunks = _entityFactory.createFilteredCollectionChunks((CollectionChunks) _unfilteredCollection.getChunks(), _filteredCollectionData.getVisibilityMap(), _signalFactory);
      }
      return _filteredChunks;
    } finally {
      _readLock.unlock();
    }
  }

  @Override
  public Collection.OpenTo getOpenTo() {
    return _unfilteredCollection.getOpenTo();
  }

  @Override
  public boolean isPinnable() {
    return _unfilteredCollection.isPinnable();
  }

  @Override
  public boolean isHorizontalNavigationEnabled() {
    return _unfilteredCollection.isHorizontalNavigationEnabled();
  }

  @Override
  public Collection.ReadingPosition getReadingPosition() {
    return _unfilteredCollection.getReadingPosition();
  }

  @Override
  public String getFindElementHref() {
    return _unfilteredCollection.getFindElementHref();
  }

  @Override
  public DynamicSizedImageHref getDynamicBackgroundHref() {
    return _unfilteredCollection.getDynamicBackgroundHref();
  }

  @Override
  public String getBackgroundHref() {
    return _unfilteredCollection.getBackgroundHref();
  }

  @Override
  public Layout getLayout() {
    return _unfilteredCollection.getLayout();
  }

  @Override
  public boolean isDistilled(Context context) {
    return _unfilteredCollection.isDistilled(context);
  }

  @Override
  public HashMap<String, String> getRestrictedContentMetadataMap() {
    return _unfilteredCollection.getRestrictedContentMetadataMap();
  }

  @Override
  public int incrementViewCount() {
    return _unfilteredCollection.incrementViewCount();
  }

  /**
   * A FilteredCollection cannot be created from another FilteredCollection. To create
   * further FilteredCollections, use getEdsCollection() to retrieve the original Collection
   * and create them from it.
   */
  @Override
  public boolean hasFilteredCollection(String contentVisibilityResponseHash) {
    // Forwards the check so lookups for other hashes still go to the wrapped collection, the only
    // one that can hold filtered views.
    return _unfilteredCollection.hasFilteredCollection(contentVisibilityResponseHash);
  }

  @Override
  public FilteredCollection getOrCreateFilteredCollection(String hash) {
    // Each overload logs an error and returns null, so callers must handle a null result.
    DpsLog.e(DpsLogCategory.MODEL, "Cannot create a FilteredCollection from a FilteredCollection");
    return null;
  }

  @Override
  public FilteredCollection getOrCreateFilteredCollection(CollectionDescriptor descriptor) {
    DpsLog.e(DpsLogCategory.MODEL, "Cannot create a FilteredCollection from a FilteredCollection");
    return null;
  }

  @Override
  public FilteredCollection getOrCreateFilteredCollection(FilteredCollectionData collectionData) {
    DpsLog.e(DpsLogCategory.MODEL, "Cannot create a FilteredCollection from a FilteredCollection");
    return null;
  }

  // ///////////////////////////////////////////////
  // Methods to sync FilteredCollection fields with the FilteredCollectionData fields.
  // ///////////////////////////////////////////////
  
  private void saveDataToPersistedFields() {
    // Copies six local fields into the record; _id is not written back because it is only read
    // from the record.
    _filteredCollectionData.setLocalStorageId(_localStorageId);
    _filteredCollectionData.setLastAccessedTime(_lastAccessedTime);
    _filteredCollectionData.setPinState(_pinState);
    _filteredCollectionData.setRoot(_root);
    _filteredCollectionData.setTempRoot(_tempRoot);
    _filteredCollectionData.setDownloadFlags(_downloadFlags);
  }
  
  private void loadDataFromPersistedFields() {
    // Unlike saveDataToPersistedFields(), this also sets _id, which getId(), isSame() and the
    // cache registration depend on.
    _id = _filteredCollectionData.getCollectionId();
    _localStorageId = _filteredCollectionData.getLocalStorageId();
    _lastAccessedTime = _filteredCollectionData.getLastAccessedTime();
    _pinState = _filteredCollectionData.getPinState();
    _root = _filteredCollectionData.getRoot();
    _tempRoot = _filteredCollectionData.getTempRoot();
    _downloadFlags = _filteredCollectionData.getDownloadFlags();
  }

  public FilteredCollectionData getFilteredCollectionData() {
    return _filteredCollectionData;
  }

  public boolean isVisible() {

    HashMap<String, Boolean> visibilityMap = _filteredCollectionData.getVisibilityMap();
    // An entity counts as visible when there is no map, when its id is absent from the map, or
    // when its entry is true. For example, with {"e1": false}, entity "e1" is hidden and "e2" is
    // visible.
    return visibilityMap == null || !visibilityMap.containsKey(getEntityId()) || visibilityMap.get(getEntityId());
  }

  public Collection getEdsCollection() {
    // Returns the wrapped collection, which callers must use to create further filtered views.
    return _unfilteredCollection;
  }

  /**
   * Final and set once in the constructor; it may be null if the constructor received null.
   */
  private final FilteredCollectionData _filteredCollectionData;

  /**
   * Null until getChunks() or setSideloadedCollectionElements() builds it.
   */
  private FilteredCollectionChunks _filteredChunks;
}
