/*
 * Keeps one page range of a collection's elements as a database row, with its previous and next
 * page links, expected total and page size; the CollectionElement rows are loaded lazily by chunk
 * id. A chunk is filled by init or by loadMore, which fetches a page over HTTP and hands the
 * parsed ElementsDescriptor to consumeDescriptor. That step creates content and collection
 * elements, renumbers indices, saves them, updates the links, persists the chunk and prefetches
 * entitlements; handleUpdate then notifies the owning chunk list and the elements-added signal. A
 * read/write lock guards the id and links, and a separate monitor guards the element lists.
 */
package com.elvifen.library.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvifen.library.ViewerExceptionCode;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.entitlement.EntitlementHelper;
import com.elvifen.library.entitlement.EntitlementService;
import com.elvifen.library.model.factory.EntityFactory;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.model.joins.LayoutCardTemplate;
import com.elvifen.library.model.vo.ArticleDescriptor;
import com.elvifen.library.model.vo.BannerDescriptor;
import com.elvifen.library.model.vo.CollectionDescriptor;
import com.elvifen.library.model.vo.ContentDescriptor;
import com.elvifen.library.model.vo.DynamicBannerDescriptor;
import com.elvifen.library.model.vo.ElementsDescriptor;
import com.elvifen.library.model.vo.LinkDescriptor;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationOwnerDelegate;
import com.elvifen.library.operation.VersionedEntityMimeTypes;
import com.elvifen.library.operation.exceptions.DistributionException;
import com.elvifen.library.persistence.PersistenceManager;
import com.elvifen.library.persistence.Persistent;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.signal.collection.ISignalingPagedChunk;
import com.elvifen.library.utils.DatabaseUtils;
import com.elvifen.library.utils.EntityDeliveryServiceParser;
import com.elvifen.library.utils.EntityDeliveryServiceParserException;
import com.elvifen.library.utils.ExceptionUtils;
import com.elvifen.library.utils.ModificationKey;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import okhttp3.ResponseBody;

@DatabaseTable
public class PagedChunk implements Persistent, ISignalingPagedChunk, Iterable<CollectionElement> {

	@Inject SettingsService _settingsService;
	@Inject EntityFactory _entityFactory;
	@Inject BackgroundExecutor _executor;
	@Inject DatabaseUtils _databaseUtils;
	@Inject EntitlementService _entitlementService;

	@Inject EntityDeliveryServiceParser _entityParser;
	@Inject EntitlementHelper _entitlementHelper;

	@Inject ExceptionUtils _exceptionUtils;

	/**
	 * Static fields are shared by all instances and are set by the static injection, not by the
	 * members adapter.
	 */
	static @Inject PersistenceManager _persistenceManager;
	static @Inject SignalFactory _signalFactory;

	static Dao<PagedChunk, String> _dao = null;
	public static final Object DATABASE_LOCK = new Object();
	
	/**
	 * Creates the DAO on the first call and reuses it afterwards; DATABASE_LOCK is the monitor
	 * this class holds around each DAO write and delete.
	 */
	public static Dao<PagedChunk, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(PagedChunk.class);
		}
		
		return _dao;
	}
	
	
	/**
	 * Assigned by the database on first insert; it is also the chunkId that getElements filters
	 * this chunk's CollectionElement rows by.
	 */
	@DatabaseField(columnName="id", generatedId=true)
	protected int _id;

	@DatabaseField(columnName="prevPage")
	private String _prevPage;

	@DatabaseField(columnName="nextPage")
	private String _nextPage;

	/**
	 * _totalSize is the expected element count across all pages, or Integer.MAX_VALUE when the
	 * server gave none; _pageSize is the number of descriptors in the first page.
	 */
	@DatabaseField(columnName="totalSize")
	private int _totalSize;

	@DatabaseField(columnName="pageSize")
	private int _pageSize;
	
	/**
	 * The read/write lock guards _id and the page links; persist holds the read lock during its
	 * database write, so setPrevPage and setNextPage wait for an ongoing write.
	 */
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _readLock = _lock .readLock();
	protected final Lock _writeLock = _lock .writeLock();
	
	/**
	 * _elementsLock guards both element lists; as a Java monitor it is reentrant, so
	 * getElementsClone calling getElements on the same thread does not block.
	 */
	private final Object _elementsLock = new Object();
	private boolean _hasPostConstructed = false;

	public PagedChunk() {
		// A chunk built this way starts as persisted, so persist writes nothing until a field
		// changes; _collection and _chunks are unset here, and postConstruct later fills _chunks
		// from the collection.
		_persisted.set(true);
	}

	public PagedChunk(CollectionChunks chunks, boolean persisted) {
		_chunks = chunks;
		_collection = chunks.getCollection();
		// With persisted false the chunk is marked unpersisted, so persist never writes it and
		// unpersist skips the delete; the element list counts as loaded, so getElements keeps the
		// in-memory list instead of querying.
		_unpersisted.set(!persisted);
		_hasLoadedElements.set(true);
	}

	public void init(ElementsDescriptor elementsDesc) {
		
		// INIT makes consumeDescriptor set both page links, and makes handleUpdate skip the
		// elements-added signal.
		PagedChunkUpdater chunkUpdater = consumeDescriptor(elementsDesc, ISignalingPagedChunk.LoadMoreOption.INIT);
		handleUpdate(chunkUpdater);
		
		if (elementsDesc.totalNumberOfItems != null) {
			_totalSize = elementsDesc.totalNumberOfItems;
		} else {
			_totalSize = Integer.MAX_VALUE;
		}
		// pageSize counts every descriptor, including ones consumeDescriptor dropped: 20
		// descriptors with 2 lacking a cardTemplate link give pageSize 20 but only 18 elements.
		_pageSize = elementsDesc.elements.size();
		// Set persisted to false so that the updates above get saved to the database
		_persisted.set(false);
	}

	public void init(List<CollectionElement> elements) {
		synchronized(_elementsLock) {
			_hasLoadedElements.set(true);
			_elements.clear();
			_elements.addAll(elements);
		}
		// Here the list is the whole content, so five elements give totalSize and pageSize of 5;
		// with no page links set, isComplete reports true.
		_totalSize = _elements.size();
		_pageSize = _totalSize;
		// Set persisted to false so that the updates above get saved to the database
		_persisted.set(false);
	}

	@Override
	public int getId() {
		_readLock.lock();
		try {
			return _id;
		} finally {
			_readLock.unlock();
		}
	}

	@Override
	public String getPrevPage() {
		_readLock.lock();
		try {
			return _prevPage;
		} finally {
			_readLock.unlock();
		}
	}

	public void setPrevPage(String prevPage) {
		_writeLock.lock();
		{
			try {
				this._prevPage = prevPage;
				// Any change clears _persisted so the next persist writes the row.
				_persisted.set(false);
			} finally {
				_writeLock.unlock();
			}
		}
	}

	@Override
	public String getNextPage() {
		_readLock.lock();
		try {
			return _nextPage;
		} finally {
			_readLock.unlock();
		}
	}

	public void setNextPage(String nextPage) {
		_writeLock.lock();
		{
			try {
				this._nextPage = nextPage;
				_persisted.set(false);
			} finally {
				_writeLock.unlock();
			}
		}
	}

	@Override public void postConstruct() {
		_hasPostConstructed = true;
		// _chunks is not a database column, so after a load only _collection is known and the
		// chunk list is looked up from it.
		if (_chunks == null && _collection != null) {
			_chunks = _collection.getChunks();
		}
	}

	@Override
	public boolean shouldPostConstruct() {
		return !_hasPostConstructed;
	}

	/**
	 * Writes only when a field changed since the last write and the chunk was neither deleted nor
	 * created as unpersisted. Chunks without a collection and search collections are never stored.
	 * getAndSet clears the changed flag before the write; a failed write sets it again, so the next
	 * call repeats it.
	 */
	@Override
	public void persist() throws SQLException {
		if (_collection == null || _collection.isSearch()) {
			return;
		}

		// Holding the read lock keeps the page fields from changing during the write; getAndSet
		// lets only one of several concurrent callers perform it.
		_readLock.lock();
		{
			try {
				if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
					synchronized (DATABASE_LOCK) {
						try {
							getDao().createOrUpdate(this);
						} catch (SQLException e) {
							_persisted.set(false);
							throw e;
						}
					}
				}
			} finally {
				_readLock.unlock();
			}
		}
	}

	/**
	 * Deletes the row at most once, since getAndSet on _unpersisted lets only the first call
	 * through; afterwards _persisted is true and _unpersisted stays set, so persist never writes
	 * the row back.
	 */
	public void unpersist() throws SQLException {
		if (_collection == null || _collection.isSearch()) {
			return;
		}
		_writeLock.lock();
		{
			try {
				if (!_unpersisted.getAndSet(true)) {
					synchronized (DATABASE_LOCK) {
						getDao().delete(this);
					}
					_persisted.set(true);
				}
			} finally {
				_writeLock.unlock();
			}
		}
	}

	@DatabaseField(columnName = "collectionId", foreign = true)
	public Collection _collection;

	/**
	 * _persisted true means there is no unsaved change; _unpersisted true means the chunk must not
	 * be stored, either because it was deleted or because it was created as not persisted.
	 */
	protected final AtomicBoolean _persisted = new AtomicBoolean(false);
	protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

	private IChunkList _chunks;

	/**
	 * Only ever flips from false to true; see isComplete.
	 */
	private boolean _isComplete = false;

	@Override
	public LinkedList<CollectionElement> getElements() {
		final LinkedList<CollectionElement> localElements;
		synchronized(_elementsLock) {
			localElements = _elements;
			// The first call loads this chunk's rows ordered by index. The flag is set before the
			// query, so a failed load isn't repeated and the list keeps its prior contents.
			if (!_hasLoadedElements.getAndSet(true)) {
				// Lock order here is _elementsLock first, then CollectionElement.DATABASE_LOCK.
				synchronized(CollectionElement.DATABASE_LOCK) {
					try {
						List<CollectionElement> elements = CollectionElement.getDao().queryBuilder()
								.orderBy("index", true)
								.where().eq("collectionId", _collection)
								.and().eq("chunkId", _id)
								.query();
						localElements.clear();
						localElements.addAll(elements);
					} catch (SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load CollectionElements for Collection: %s", _collection);
						// OK, so there was a problem in the database, but we want to keep going...
					}
				}
			}
		}
		// Returns the shared list itself, not a copy; getElementsClone gives a snapshot.
		return localElements;
	}


	private final LinkedList<CollectionElement> _elements = new LinkedList<CollectionElement>();
	private final AtomicBoolean _hasLoadedElements = new AtomicBoolean(false);
	/**
	 * Built from the static _signalFactory during field initialization, so construction throws
	 * NullPointerException if the static injection hasn't run.
	 */
	private final SignalFactory.SignalImpl<ChunkElementsAddedData> _elementsAddedSignal = _signalFactory.createSignal();

	@Override
	public List<CollectionElement> getElementsClone() {
		synchronized (_elementsLock) {
			LinkedList<CollectionElement> localElements = getElements();
			// Copies under _elementsLock, the same lock consumeDescriptor adds under, so the
			// snapshot never sees half of an insert.
			return new ArrayList<CollectionElement>(localElements);
		}
	}

	private final LinkedList<CollectionElement> _viewableElements = new LinkedList<CollectionElement>();
	private AtomicBoolean _hasLoadedViewableElements = new AtomicBoolean(false);

	@Override
	public LinkedList<CollectionElement> getViewableElements() {
		final LinkedList<CollectionElement> localElements;
		synchronized (_elementsLock) {
			localElements = _viewableElements;

			// Built on first access; consumeDescriptor rebuilds it after new elements arrive.
			if (!_hasLoadedViewableElements.getAndSet(true)) {
				updateViewableElementsList();
			}
		}
		return localElements;
	}

	/**
	 * Rebuilds the filtered list from the full element list, keeping order; calling getElements
	 * here may trigger the lazy database load.
	 */
	void updateViewableElementsList() {
		synchronized (_elementsLock) {
			_viewableElements.clear();
			for (CollectionElement ce : getElements()) {
				if (ce.isViewable()) {
					_viewableElements.add(ce);
				}
			}
		}
	}

	@Override public int currentSize() {
		return getElements().size();
	}

	@Override public int currentViewableSize() {
		return getViewableElements().size();
	}

	@Override public int totalSize() {
		return _totalSize;
	}

	@Override public int pageSize() {
		return _pageSize;
	}

	@Override public boolean isEmpty() { return getElements().isEmpty(); }

	@Override
	public CollectionElement getViewableElement(int index) {
		// index is a position in the viewable list, not a CollectionElement index; an index out of
		// range throws IndexOutOfBoundsException.
		return getViewableElements().get(index);
	}

	@Override
	public Signal<ChunkElementsAddedData> getElementsAddedSignal() {
		return _elementsAddedSignal;
	}

	@Override
	public Iterator<CollectionElement> iterator() {
		// Iterates the live list, so an element added during iteration may make the iterator throw
		// ConcurrentModificationException.
		return getElements().iterator();
	}

	@Override
	public boolean isComplete() {
		// Caches a true result: once both links are null the chunk stays complete, even if a link
		// is set later, for example by setNextPage.
		if (!_isComplete) {
			_isComplete = getPrevPage() == null && getNextPage() == null;
		}
		return _isComplete;
	}

	@Override 
	public void loadMore(ModificationKey key, ISignalingPagedChunk.LoadMoreOption option) throws DistributionException {
		// Only the holder of the current modification key, as judged by the operation owner
		// delegate, may load.
		if (!validateKey(key)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		} 

		String loadMore;
		// Only NEXT reads the next link; PREV and any other option, INIT included, read the
		// previous link.
		if (option == ISignalingPagedChunk.LoadMoreOption.NEXT) {
			loadMore = getNextPage();
		} else {
			loadMore = getPrevPage();
		}

		// A null link means that direction is exhausted, so the call returns without a request.
		if (loadMore == null) {
			return;//if loadMoreUrl not exist, load nothing
		}

		DpsLog.d(DpsLogCategory.CHUNKS, "Attempting to load more chunks in direction %s for collection \"%s\"", option, _collection == null ? null : _collection.getName());

		EntitlementHelper.TokenResponse tokenResponse = null;

		try {
			String url = _settingsService.createDeliveryUrl(loadMore);
			String mimeType = null;
			// Search collections ask for the search elements type and others for view elements;
			// _collection must be non-null by this point.
			if (_collection.isSearch()) {
				mimeType = VersionedEntityMimeTypes.SEARCH_ELEMENTS;
			} else {
				mimeType = VersionedEntityMimeTypes.VIEW_ELEMENTS;
			}
			tokenResponse = _entitlementHelper.performMetadataHttpRequest(url, _collection, mimeType);

			ResponseBody body = tokenResponse.response.body();
			try {
				if (tokenResponse.response.isSuccessful()) {
					//Build Elements Descriptors to parse
					ElementsDescriptor elementsDesc = _entityParser.parseElements(body.byteStream());					
					// consume the Elements as a paged chunk
					PagedChunkUpdater chunkUpdater = consumeDescriptor(elementsDesc, option);
					
					// notify CollectionChunks member
					handleUpdate(chunkUpdater);
				} else {
					// Any non-success status becomes a BAD_RESPONSE error that carries the request
					// URL and status code, and the chunk is left unchanged.
					throw new DistributionException(
							ViewerExceptionCode.BAD_RESPONSE, 
							"There was a problem requesting a page from a paged collection", 
							null, 
							tokenResponse.requestUrl, 
							tokenResponse.response.code()
					);
				}
			} finally{
				// The body is closed on both paths, including when parsing or consumeDescriptor
				// throws.
				if(body != null){
					body.close();
				}
			}
		} catch (IOException e) {
			// Network failures are converted by ExceptionUtils into a DistributionException.
			throw _exceptionUtils.convertIOException(e);
		} catch (EntityDeliveryServiceParserException e) {
			// tokenResponse is set by now, since parsing only starts after the request returned.
			throw new DistributionException(
					ViewerExceptionCode.PARSE_ERROR, 
					"EntityDeliveryServiceParserException when parsing a page from a paged collection", 
					e, 
					tokenResponse.requestUrl, 
					-1
			);
		}
	}
	
	private PagedChunkUpdater consumeDescriptor(ElementsDescriptor elementsDesc, ISignalingPagedChunk.LoadMoreOption option) {
		DpsLog.d(DpsLogCategory.CHUNKS, "Consuming elements descriptor containing %d elements and using option %s", elementsDesc.elements.size(), option);
		PagedChunkUpdater chunkUpdater = new PagedChunkUpdater(this, option);
		LinkedList<CollectionElement> collectionElementsAdded = new LinkedList<CollectionElement>();
		List<ContentElement> pagedElementsAdded = new ArrayList<ContentElement>();
		Map<ContentElement, ContentDescriptor> elementsAddedMap = new HashMap<ContentElement, ContentDescriptor>();
		
		// create or update elements based on the content descriptors
		for (ContentDescriptor descriptor : elementsDesc.elements) {
			// Each descriptor type maps to a factory call that finds or creates the entity; any
			// other type leaves elementToAdd null and is dropped.
			ContentElement elementToAdd = null;
			if (descriptor instanceof ArticleDescriptor) {
				elementToAdd = _entityFactory.getOrCreateArticle((ArticleDescriptor) descriptor);
			} else if (descriptor instanceof CollectionDescriptor) {
				elementToAdd = _entityFactory.getOrCreateFilteredCollection((CollectionDescriptor) descriptor);
				_entityFactory.getAndUpdateUnversionedReference(elementToAdd);
			} else if (descriptor instanceof BannerDescriptor) {
				elementToAdd = _entityFactory.getOrCreateBanner((BannerDescriptor) descriptor);
			} else if (descriptor instanceof DynamicBannerDescriptor) {
				elementToAdd = _entityFactory.getOrCreateDynamicBanner((DynamicBannerDescriptor) descriptor);
			}

			// If our element could not be identified or no link for a cardTemplate exists for the element in the descriptor then invalidate.  We need a valid cardTemplate association.
			if (elementToAdd != null && descriptor.links.get("cardTemplate") != null) {
				pagedElementsAdded.add(elementToAdd);
				elementsAddedMap.put(elementToAdd, descriptor);
			}
		}

		// When nothing is valid, the chunk, its links and the database stay as they were, and the
		// updater is returned without elementsAdded being set here.
		if (pagedElementsAdded.isEmpty()) {
			DpsLog.d(DpsLogCategory.CHUNKS, "No valid elements were found in the descriptor. Not adding anything.");
		} else { // otherwise, process the elements we've collected
			
			// Keep track if an element before adding anything
			CollectionElement firstElement = null;
			// The old first and last elements let the added range be found afterwards from their
			// shifted indices.
			CollectionElement lastElement = null;

			// retrieve the current list of elements
			LinkedList<CollectionElement> elements = getElements();
			if (elements != null && !elements.isEmpty()) {
				firstElement = elements.getFirst();
				lastElement = elements.getLast();
			}

			// initialize our start index
			int startIndex = 0;

			// if we are prepending an element, increment the index count for the elements we already have
			if (ISignalingPagedChunk.LoadMoreOption.PREV == option) {
				// Prepending shifts every existing index by the number of new elements and saves
				// them: indices 0..4 with 3 new elements become 3..7, and the new ones take 0..2.
				// Appending instead starts at the current size, so 5 existing elements put the new
				// ones at 5, 6 and so on.
				int offset = pagedElementsAdded.size();
				synchronized (_elementsLock) {
					for (CollectionElement element : getElements()) {
						int index = element.getIndex();
						element.setIndex(index + offset);
					}
				}
				_databaseUtils.persistCollectionElementsInBatch(getElements());
			} else {
				// otherwise, start inserting elements at the end of our current list
				startIndex = getElements().size();
			}

			// map card templates by name to create our collection elements with. Otherwise, we'll have to iterate over the collection for every element.
			Map<String, CardTemplate> cardMap = new HashMap<String, CardTemplate>();
			// Card templates from the collection's layout are mapped by name; if a name appears
			// twice, the last template wins.
			for (LayoutCardTemplate layoutTemplate : _collection.getLayout().getCardTemplates()) {
				CardTemplate template = layoutTemplate .getCardTemplate();
				cardMap.put( template.getName(), template );
			}

			// create collection elements for each of the valid content elements
			for (ContentElement element : pagedElementsAdded) {
				ContentDescriptor descriptor = elementsAddedMap.get(element);
				LinkDescriptor cardLink = descriptor.links.get("cardTemplate");
				// Looks up the template named by the link's entityName; a name not in the layout
				// yields a null template, which is passed on as it is.
				CardTemplate cardTemplate = cardMap.get( cardLink.otherData.get( "entityName" ) );
				// Each element gets this chunk's _id and the running index, and adding at
				// startIndex puts it at the matching list position.
				CollectionElement collectionElement = _entityFactory.createCollectionElement(_collection, element, _id, startIndex, descriptor.sortValue, cardTemplate);
				synchronized (_elementsLock) {
					getElements().add(startIndex, collectionElement);
				}
				startIndex++;
				collectionElementsAdded.add(collectionElement);
			}

			// update the database
			_databaseUtils.persistContentElementsInBatch(pagedElementsAdded);
			_databaseUtils.persistCollectionElementsInBatch(collectionElementsAdded);

			// update prev and next details
			if (ISignalingPagedChunk.LoadMoreOption.NEXT == option ||
					ISignalingPagedChunk.LoadMoreOption.INIT == option ) {
				// NEXT updates only the next link, PREV only the previous one and INIT both; a
				// missing link stores null, which marks that direction exhausted for loadMore and
				// isComplete.
				LinkDescriptor next = null;
				if (elementsDesc.links != null && elementsDesc.links.containsKey("next")) {
					next = elementsDesc.links.get("next");
				}
				setNextPage(next == null ? null : next.href);
			}
			if (ISignalingPagedChunk.LoadMoreOption.PREV == option ||
					ISignalingPagedChunk.LoadMoreOption.INIT == option) {
				LinkDescriptor prev = null;
				if (elementsDesc.links != null && elementsDesc.links.containsKey("prev")) {
					prev = elementsDesc.links.get("prev");
				}
				setPrevPage(prev == null ? null : prev.href);
			}

			_chunks.mergeChunkIfOverlapped(chunkUpdater); 			// Merges with previous or next PagedChunk if exists and overlaps
			// A failed save is logged rather than thrown, so the new elements stay in memory and
			// the update and signal still go out.
			try {
				persist();
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "persist chunk failed");
			}
			
			List<CollectionElement> elementsAdded;
			
			// The added range comes from the shifted indices of the old boundary elements: 3
			// prepended before an old first element now at index 3 give subList(0, 3), and
			// appending after an old last element at index 4 gives subList(5, size). With no old
			// elements, the whole list counts as added.
			if (ISignalingPagedChunk.LoadMoreOption.PREV == option) {
				if (firstElement == null) {
					elementsAdded = elements;
				} else {
					elementsAdded = elements.subList(0, firstElement.getIndex());
				}
			} else {
				if (lastElement == null) {
					elementsAdded = elements;
				} else {					
					elementsAdded = elements.subList(lastElement.getIndex() + 1, elements.size());
				}
			}
			if (elementsAdded.size() > 0) {
				// update the viewable elements list
				updateViewableElementsList();
				
				// elementsAdded is a view of the live list, not a copy.
				chunkUpdater.elementsAdded = elementsAdded;
				final List<String> productIds = new ArrayList<String>();
				// Product ids are gathered only from added elements whose content is a Collection;
				// the prefetch runs on the background executor, and a failure is logged as a
				// warning.
				for (CollectionElement collectionElement : elementsAdded) {
					ContentElement<?> contentElement = collectionElement.getContentElement();
					if (contentElement instanceof Collection) {
						productIds.addAll(contentElement.getProductIds());
					}
				}
				// prefetch entitlements
				_executor.execute(new Runnable() {
					@Override
					public void run() {
						try {
							_entitlementService.prefetchEntitlements(productIds);
						} catch (IOException e) {
							DpsLog.w(DpsLogCategory.ENTITLEMENT, e, "Failed to prefetch entitlements for new page");
						}
					}
				});
			}
		}
		return chunkUpdater;
	}

	// ****************************************
	// *  OperationOwner implementation       *
	// ****************************************

	private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

	@Override public Operation<?> getCurrentStateChangingOperation() {
		return _operationOwnerDelegate.getCurrentStateChangingOperation();
	}

	@Override public void registerOperation(Operation<?> operation) {
		_operationOwnerDelegate.registerOperation(operation);
	}

	@Override public void operationComplete(Operation<?> operation) {
		_operationOwnerDelegate.operationComplete(operation);
	}

	/**
	 * loadMore relies on this check before it changes the chunk.
	 */
	@Override public boolean validateKey(ModificationKey key) {
		return _operationOwnerDelegate.validateKey(key);
	}

	@Override public String toString() {
		// Reads _elements directly, so logging never triggers the lazy database load.
		return "[" + getClass().getSimpleName() + ":" + hashCode() + 
				", collection=" + (_collection == null ? null : _collection.getName()) +
				", id=" + _id + 
				", size:" + _elements.size() +
				"]";
	}

	private void handleUpdate(PagedChunkUpdater updater) {
		// The chunk list receives every update first, INIT included. Listeners are signalled only
		// for loads other than INIT that set elementsAdded, with PREV reported as FRONT and any
		// other option as BACK.
		_chunks.handleUpdate(updater);
		
		// notify listeners of new elements on collection chunks
		if(ISignalingPagedChunk.LoadMoreOption.INIT != updater.loadOption && updater.elementsAdded != null) {
			ChunkElementsAddedData addedData = new ChunkElementsAddedData(
					this, 
					updater.elementsAdded, 
					(updater.loadOption == ISignalingPagedChunk.LoadMoreOption.PREV) ? ChunkElementsAddedData.LocationAdded.FRONT : ChunkElementsAddedData.LocationAdded.BACK
					);
			
			_elementsAddedSignal.dispatch(addedData);
		}
	}

}
