/*
 * Model entity for a browsable collection of content, stored in a table through ORMLite. A
 * Collection is either built from a CollectionDescriptor and then finished by postConstruct, or
 * loaded from the database. Later descriptors are merged by updateWith, which reports each changed
 * property as a PropertyChange. Elements live in paged chunks: the leading chunk's elements-added
 * signal and the chunk list's merged signal both feed loadCardsIntoMatrix, which turns visible
 * elements into Cards and lays them into a CardMatrix whose width comes from the layout. Layout
 * signals drop the matrix so that it is rebuilt lazily. Filtered views are cached per visibility
 * hash, and accessors use the inherited read and write locks.
 */
package com.elvifen.library.model;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvifen.library.browseview.LayoutAlgorithm;
import com.elvifen.library.collectionview.controller.LoadAtTarget;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.entitlement.Entitlement;
import com.elvifen.library.entitlement.EntitlementService;
import com.elvifen.library.model.factory.EntityFactory;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.model.joins.LayoutCardTemplate;
import com.elvifen.library.model.vo.CollectionDescriptor;
import com.elvifen.library.model.vo.ElementsDescriptor;
import com.elvifen.library.model.vo.EntityDescriptor;
import com.elvifen.library.model.vo.LayoutDescriptor;
import com.elvifen.library.model.vo.LinkDescriptor;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.collection.CollectionLoadElementsOperation;
import com.elvifen.library.operation.collection.CollectionLoadMoreElementsOperation;
import com.elvifen.library.operation.refresh.CollectionRefreshOperation;
import com.elvifen.library.operation.refresh.EntityRefreshOperation;
import com.elvifen.library.persistence.ModelObjectCache;
import com.elvifen.library.persistence.PersistenceManager;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.signal.collection.ISignalingPagedChunk;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.EntityDeliveryServiceParser;
import com.elvifen.library.utils.EntityDeliveryServiceParserException;
import com.elvifen.library.utils.FileUtils;
import com.elvifen.library.utils.ModificationKey;
import com.elvifen.library.utils.PrimitiveUtils;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class Collection extends ContentElement<Collection>
{
	// ------------------------------------------------------------------------
	// HELPER METHODS
	// ------------------------------------------------------------------------
	
	/**
	 * Extracts the Collection ID from a FilteredCollection ID.
	 * @param id The FilteredCollection ID
	 * @return The Collection ID
	 */
	public static String getCollectionIdFromFilteredCollectionId(String id)
	{
		if(id == null)
		{
			return null;
		}
		// Only the segment after the first separator is kept, so "FilteredCollection::::abc" gives
		// "Collection::::abc", and "A::::b::::c" gives "Collection::::b". An id with no separator
		// throws ArrayIndexOutOfBoundsException.
		String newType = id.split("::::")[1];
		return "Collection::::" + newType;
	}
	
	// ------------------------------------------------------------------------
	// NESTED TYPES
	// ------------------------------------------------------------------------
	public static enum ReadingPosition
	{
		RESET("reset"),
		RETAIN("retain");
		
		public final String parseValue;
		
		private ReadingPosition(String parseValue)
		{
			this.parseValue = parseValue;
		}
		
		/**
		 * Matches the exact wire string. Unknown input, and also null because equals(null) is
		 * false, is logged and falls back to RETAIN, so the result is never null.
		 */
		public static ReadingPosition parse(String parseValue)
		{
			for(ReadingPosition p : ReadingPosition.values())
			{
				if(p.parseValue.equals(parseValue))
				{
					return p;
				}
			}
			
			DpsLog.d(DpsLogCategory.PARSING, "Found invalid ReadingPosition value on Collection: %s", parseValue);
			
			return RETAIN;
		}
		
		@Override
		public String toString()
		{
			// Returning the wire string lets parse(p.toString()) give back p.
			return this.parseValue;
		}
	}
	
	public static enum OpenTo
	{
		CONTENT_VIEW("contentView"),
		BROWSE_PAGE("browsePage");
		
		public final String parseValue;
		
		private OpenTo(String parseValue)
		{
			this.parseValue = parseValue;
		}
		
		/**
		 * Same matching as ReadingPosition.parse, but unknown or null input is logged as a warning
		 * and defaults to BROWSE_PAGE.
		 */
		public static OpenTo parse(String parseValue)
		{
			for(OpenTo p : OpenTo.values())
			{
				if(p.parseValue.equals(parseValue))
				{
					return p;
				}
			}
			
			DpsLog.w(DpsLogCategory.PARSING, "Found invalid OpenTo value on Collection: %s", parseValue);
			
			return BROWSE_PAGE;
		}
		
		@Override
		public String toString()
		{
			return this.parseValue;
		}
	}
	
	// ------------------------------------------------------------------------
	// DEPENDENCY INJECTION
	// ------------------------------------------------------------------------
	@Inject
	static PersistenceManager _persistenceManager;
	/**
	 * The instance dependencies below are assigned only by injectMembers, after a constructor has
	 * finished. Neither constructor may use them, which is why descriptor data is parked in fields
	 * and resolved in postConstruct.
	 */
	@Inject
	EntityDeliveryServiceParser _entityParser;
	@Inject
	EntityFactory _entityFactory;
	@Inject
	FileUtils _fileUtils;
	@Inject
	DeviceUtils _deviceUtils;
	@Inject
	SignalFactory _signalFactory;
	@Inject
	EntitlementService _entitlementService;
	
	// ------------------------------------------------------------------------
	// PRIVATE MEMBERS
	// ------------------------------------------------------------------------
	static Dao<Collection, String> _dao = null;
	
	/**
	 * As a foreign field, a row loaded from the database fills only the Layout's id. getLayout
	 * replaces it with the full row on its first call.
	 */
	@DatabaseField(columnName="layoutId", foreign=true)
	private Layout _layout;
	
	@DatabaseField(columnName="allowDownload")
	private Boolean _allowDownload;
	
	@DatabaseField(columnName="horizontalNavigation")
	private Boolean _isHorizontalNavigationEnabled;
	
	/**
	 * Built lazily by initializeMatrix and set back to null by the layout signal handlers, so any
	 * reader must allow for null.
	 */
	@DatabaseField(columnName="cardMatrix", dataType=DataType.SERIALIZABLE)
	private CardMatrix _matrix;
	
	@DatabaseField(columnName="readingPosition")
	private ReadingPosition _readingPosition;
	
	// number of times this collection has been opened
	@DatabaseField(columnName="openCount")
	private int _openCount;
	
	@DatabaseField(columnName="findElementHref")
	private String _findElementHref;
	
	@DatabaseField(columnName="backgroundHref", dataType=DataType.SERIALIZABLE)
	private DynamicSizedImageHref _backgroundHref;
	
	/**
	 * Serialized into one column. The getter returns this map itself, not a copy.
	 */
	@DatabaseField(columnName="restrictedContentMetadataMap", dataType=DataType.SERIALIZABLE)
	protected HashMap<String, String> _restrictedContentMetadataMap;
	
	@DatabaseField(columnName="isIssue")
	protected Boolean _isIssue;
	
	@DatabaseField(columnName="openTo")
	private OpenTo _openTo;
	
	/**
	 * Not stored in the table. Keys are visibility hashes, or "NO_HASH" when there is none, and
	 * both hasFilteredCollection and getOrCreateFilteredCollection use that same key rule.
	 */
	private Map<String, FilteredCollection> _filteredCollection;
	
	/**
	 * Starts false, so a database-loaded instance reloads its layout on the first getLayout call.
	 * It is also the monitor that serializes that load.
	 */
	private AtomicBoolean _hasLoadedLayout;
	/**
	 * Guards creation of _matrix in initializeMatrix. Filling cards into the matrix locks on the
	 * matrix object itself.
	 */
	private Object _matrixLock;
	
	/**
	 * Kept in fields so that each handler is registered only once, and so the elements handler can
	 * later be moved from one chunk to another.
	 */
	private Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler;
	private Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler;
	
	/**
	 * These three are set by the descriptor constructor and consumed in postConstruct, once the
	 * factory and parser have been injected.
	 */
	private LinkDescriptor _layoutLink;
	private ElementsDescriptor _elementsDescriptor;
	private LayoutDescriptor _layoutDescriptor;
	
	/**
	 * Not a database column, so a collection loaded from the table is never a search. persist also
	 * skips search collections.
	 */
	private boolean _isSearch;
	private String _searchKeyword;
	
	/**
	 * One monitor for all Collection instances, returned by getDatabaseLock so that inherited
	 * database code serializes on it.
	 */
	public static final Object DATABASE_LOCK = new Object();
	
	// ------------------------------------------------------------------------
	// PROPERTIES
	// ------------------------------------------------------------------------
	private CollectionChunks _chunks;
	
	@Override
	protected Dao<Collection, String> getInternalDao() throws SQLException
	{
		return getDao();
	}
	
	@Override
	protected Object getDatabaseLock()
	{
		return DATABASE_LOCK;
	}
	
	// ------------------------------------------------------------------------
	// CONSTRUCTOR
	// ------------------------------------------------------------------------
	public Collection() {
		// Used by ORMLite and by the injector. _openTo is left unassigned, and _hasLoadedLayout
		// stays false so that getLayout will fetch the layout row.
		_allowDownload = null;
		_isHorizontalNavigationEnabled = null;
		_matrix = null;
		_readingPosition = null;
		_findElementHref = null;
		_backgroundHref = null;
		_openCount = 0;
		_restrictedContentMetadataMap = null;
		_isIssue = null;
		_filteredCollection = new HashMap<String, FilteredCollection>();
		_hasLoadedLayout = new AtomicBoolean(false);
		_matrixLock = new Object();
		_elementsAddedHandler = null;
		_chunkMergedHandler = null;
		_layoutLink = null;
		_elementsDescriptor = null;
		_layoutDescriptor = null;
		_isSearch = false;
		_searchKeyword = null;
	}
	
	public Collection(CollectionDescriptor desc)
	{
		super(desc);

		_allowDownload = null;
		_isHorizontalNavigationEnabled = null;
		_matrix = null;
		_readingPosition = null;
		_findElementHref = null;
		_backgroundHref = null;
		_openCount = 0;
		_restrictedContentMetadataMap = null;
		_isIssue = null;
		_filteredCollection = new HashMap<String, FilteredCollection>();
		_hasLoadedLayout = new AtomicBoolean(false);
		_matrixLock = new Object();
		_elementsAddedHandler = null;
		_chunkMergedHandler = null;
		_layoutLink = null;
		_elementsDescriptor = null;
		_layoutDescriptor = null;
		_isSearch = false;
		_searchKeyword = null;
		
		// The null-tolerant unboxing turns a missing isSearch into a plain boolean.
		_isSearch = PrimitiveUtils.safeAssign(desc.isSearch);
		_searchKeyword = desc.searchKeyword;
		_allowDownload = desc.allowDownload;
		_openTo = OpenTo.parse(desc.openTo);
		_readingPosition = ReadingPosition.parse(desc.readingPosition);
		// Only an explicit false disables horizontal navigation: null gives true, true gives true,
		// and false gives false.
		_isHorizontalNavigationEnabled = (desc.horizontalNavigation == null || desc.horizontalNavigation) ? true : false;
		
		// The layout will come straight from the factory in postConstruct, so there is no database
		// reload for getLayout to do.
		_hasLoadedLayout.set(true);
		_layoutDescriptor = desc.layout;
		
		if(desc.elements != null)
		{
			_elementsDescriptor = desc.elements;
		}
		
		// store the findElementHref in its own field
		if(desc.links != null)
		{
			Map<String, LinkDescriptor> links = desc.links;
			
			if(links.containsKey("findElement"))
			{
				// Only the href is kept. updateWith later compares new values against it.
				_findElementHref = links.get("findElement").href;
			}
			
			if(links.containsKey("background"))
			{
				_backgroundHref = new DynamicSizedImageHref(links.get("background"));
			}
			
			if(links.containsKey("layout"))
			{
				_layoutLink = links.get("layout");
			}
			
			// fall back to the browsePage link when no latest version href is known
			if(_latestVersionHref == null && desc.links.containsKey("browsePage"))
			{
				_latestVersionHref = desc.links.get("browsePage").href;
			}
		}
		
		// Without a map in the descriptor, the field stays null.
		if(desc.restrictedCollectionMap != null)
		{
			_restrictedContentMetadataMap = desc.restrictedCollectionMap;
		}
	}
	
	// ------------------------------------------------------------------------
	// PUBLIC METHODS
	// ------------------------------------------------------------------------
	@Override
	public void postConstruct()
	{
		// The order matters. Chunks must exist before a paged chunk can be added, and the handlers
		// are attached last so that they can find the leading chunk created here.
		super.postConstruct();
		
		// The instance is registered in the DAO's object cache under its id. A failure is only
		// logged, and construction goes on.
		try {
			((ModelObjectCache) getDao().getObjectCache()).silentPut(Collection.class, this.getId(), this);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Collection to the ModelObjectCache");
		}
		
		_chunks = _entityFactory.createCollectionChunks(this);
		
		// A layout already present is kept. Otherwise a full (non-shell) descriptor wins over the
		// layout link, and a shell descriptor with no link leaves the layout null.
		if(_layout == null)
		{
			if(_layoutDescriptor != null && !_layoutDescriptor.isShell)
			{
				_layout = _entityFactory.getOrCreateLayout(_layoutDescriptor);
			}
			else if(_layoutLink != null)
			{
				_layout = _entityFactory.getOrCreateLayout(_entityParser.linkToLayoutDescriptor(_layoutLink));
			}
		}
		
		if(_elementsDescriptor != null && _elementsDescriptor.elements != null)
		{
			// if we have elements in the passed in descriptor, just use those
			_chunks.createPagedChunk(_elementsDescriptor);
		}
		
		// create the element added handlers to put elements in the matrix
		this.createElementAddedSignal();
	}
	
	/**
	 * The method can be called again safely: each handler is created and added only while its
	 * field is null. A shell collection never gets handlers, and a missing leading chunk defers
	 * the elements handler to a later call.
	 */
	protected void createElementAddedSignal()
	{
		if(!this.isShell())
		{
			if(_elementsAddedHandler == null && getLeadingChunk() != null)
			{
				_elementsAddedHandler = new Signal.Handler<ChunkElementsAddedData>() {
					@Override
					public void onDispatch(ChunkElementsAddedData data) {
						// Each batch added to the leading chunk flows into the card matrix.
						Collection.this.loadCardsIntoMatrix(data);
					}
				};
				this.getLeadingChunk().getElementsAddedSignal().add(_elementsAddedHandler);
			}
			if(_chunkMergedHandler == null && this.getChunks() != null)
			{
				_chunkMergedHandler = new Signal.Handler<PropertyChange<IChunkList>>() {
					@Override
					public void onDispatch(PropertyChange<IChunkList> data) {
						// A merge may replace the leading chunk, so the elements handler has to
						// follow it.
						Collection.this.updateElementsAddedSignalToNewChunk(data);
					}
				};
				this.getChunks().getChunkMergedSignal().add(_chunkMergedHandler);
			}
		}
	}
	
	@Override
	public String getType()
	{
		return "Collection";
	}
	
	@Override
	public List<PropertyChange<Collection>> updateWith(
			ModificationKey key, 
			Object caller,
			EntityDescriptor desc,
			boolean suppressChangeSignal)
	{
		// Any other descriptor type is rejected before the lock is taken.
		if(!(desc instanceof CollectionDescriptor))
		{
			throw new IllegalArgumentException("You must provide an CollectionDescriptor to update a Collection");
		}
		
		CollectionDescriptor collectionDescriptor = (CollectionDescriptor)desc;
		
		// The write lock spans the inherited update, every field merge, chunk creation and the
		// change dispatch, so listeners run while the lock is held.
		_writeLock.lock();
		List<PropertyChange<Collection>> changes;
		
		try
		{
			// The inherited change list is extended in place with this class's changes.
			changes = super.updateWith(key, caller, desc, suppressChangeSignal);

			// Each block acts only when its descriptor field is present, so an absent field never
			// clears a stored value.
			if(collectionDescriptor.openTo != null)
			{
				OpenTo newValue = OpenTo.parse(collectionDescriptor.openTo);
				if(newValue != null)
				{
					if(!newValue.equals(_openTo))
					{
						changes.add(new PropertyChange<Collection>(this, "openTo", _openTo, newValue, caller));
						_openTo = newValue;
					}
				}
			}
			
			if(collectionDescriptor.allowDownload != null)
			{
				if(_allowDownload != collectionDescriptor.allowDownload)
				{
					changes.add(new PropertyChange<Collection>(this, "allowDownload", _allowDownload, collectionDescriptor.allowDownload, caller));
					_allowDownload = collectionDescriptor.allowDownload;
				}
			}
			
			if(collectionDescriptor.horizontalNavigation != null)
			{
				boolean newIsHorizontalNavEnabled = collectionDescriptor.horizontalNavigation;
				if(newIsHorizontalNavEnabled != _isHorizontalNavigationEnabled)
				{
					changes.add(new PropertyChange<Collection>(this, "horizontalNavigation", _isHorizontalNavigationEnabled, newIsHorizontalNavEnabled, caller));
					_isHorizontalNavigationEnabled = newIsHorizontalNavEnabled;
				}
			}
			
			if(collectionDescriptor.readingPosition != null)
			{
				ReadingPosition newValue = ReadingPosition.parse(collectionDescriptor.readingPosition);
				if(newValue != null)
				{
					if(!newValue.equals(_readingPosition))
					{
						changes.add(new PropertyChange<Collection>(this, "readingPosition", _readingPosition, newValue, caller));
						_readingPosition = newValue;
					}
				}
			}
			
			if(collectionDescriptor.layout != null)
			{
				Layout newLayout = _entityFactory.getOrCreateLayout(collectionDescriptor.layout);
				if(newLayout != null)
				{
					if(!newLayout.equals(_layout))
					{
						changes.add(new PropertyChange<Collection>(this, "layoutId", _layout, newLayout, caller));
						_layout = newLayout;
					}
				}
			}
			
			if(collectionDescriptor.links != null)
			{
				Map<String, LinkDescriptor> links = collectionDescriptor.links;
				if(links.containsKey("findElement"))
				{
					String newValue = links.get("findElement").href;
					
					if(!newValue.equals(_findElementHref))
					{
						changes.add(new PropertyChange<Collection>(this, "findElementHref", _findElementHref, newValue, caller));
						_findElementHref = newValue;
					}
				}
				
				if(links.containsKey("background"))
				{
					DynamicSizedImageHref newValue = new DynamicSizedImageHref(links.get("background"));
					
					if(!newValue.equals(_backgroundHref))
					{
						changes.add(new PropertyChange<Collection>(this, "backgroundHref", _backgroundHref, newValue, caller));
						_backgroundHref = newValue;
					}
				}				
			}

			{
				// The layout is resolved from the embedded descriptor first, or else from the
				// "layout" link. A different instance from the factory is recorded as a change.
				LayoutDescriptor layoutDescriptor = null;
				if (collectionDescriptor.layout != null)
				{
					layoutDescriptor = collectionDescriptor.layout;
				}
				else if (collectionDescriptor.links != null && collectionDescriptor.links.containsKey("layout"))
				{
					layoutDescriptor = _entityParser.linkToLayoutDescriptor(collectionDescriptor.links.get("layout"));
				}
				
				if (layoutDescriptor != null)
				{
					Layout newLayout = _entityFactory.getOrCreateLayout(layoutDescriptor);
					if(newLayout != _layout)
					{
						changes.add(new PropertyChange<Collection>(this, "layoutId", _layout, newLayout, caller));
						_layout = newLayout;
					}
				}
			}
			
			// After the layout: a new paged chunk reads the layout's card templates.
			if(collectionDescriptor.elements != null)
			{
				_chunks.createPagedChunk(collectionDescriptor.elements);
			}
			
			// Any change marks the entity unpersisted and tries to build a matrix, which may now
			// succeed because a layout or a chunk has just arrived.
			if(!changes.isEmpty())
			{
				this._persisted.set(false);
				if(this._matrix == null) {
					this.initializeMatrix();
				}
			}
			
			if(!suppressChangeSignal)
			{
				this._changedSignal.dispatch(changes);
			}
		}
		finally
		{
			this._writeLock.unlock();
		}
		
		return changes;
	}
	
	@Override
	public EntityRefreshOperation refresh()
	{
		// A CollectionRefreshOperation that is already running is returned instead of starting a
		// second one. A search collection gets a search refresh instead.
		synchronized(_refreshLock)
			{
			Operation op = this.getCurrentStateChangingOperation();
			if (op instanceof CollectionRefreshOperation)
			{
				return (CollectionRefreshOperation)op;
			}
			
			if ( this.isSearch() )
			{
				op = _operationFactory.createSearchRefreshOperation(this);
			}
			else
			{
				op = _operationFactory.createCollectionRefreshOperation(this);
			}
						
			try {
				// A double start is only logged, and the operation is still returned to the
				// caller.
				op.start( _executor );
			} catch (Operation.DoubleStartException e) {
				DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
			}
			return (EntityRefreshOperation) op;
		}
	}
	
	public ISignalingPagedChunk getLeadingChunk()
	{
		return this.getChunks() != null ? this.getChunks().getLeadingChunk() : null;
	}
	
	public void initializeMatrix()
	{
		// The check is repeated under _matrixLock so that only one thread builds the matrix.
		// Building needs both a leading chunk and a layout, and the matrix width is the layout's
		// cells per row.
		synchronized(_matrixLock)
		{
			if(this._matrix == null)
			{
				ISignalingPagedChunk leadingChunk = this.getLeadingChunk();
				if(leadingChunk != null && this.getLayout() != null)
				{
					_matrix = new CardMatrix(this.getLayout().getCellsPerRow());
					
					LinkedList<CollectionElement> elements = leadingChunk.getElements();
					if (elements != null)
					{
						// The chunk's current elements are replayed as a BACK batch. With the new
						// matrix empty, every element is considered.
						ChunkElementsAddedData addedData = new ChunkElementsAddedData(
								leadingChunk,  
								elements,
								ChunkElementsAddedData.LocationAdded.BACK);
						this.loadCardsIntoMatrix(addedData);
					}
					// The old value is null, so listeners see the matrix appear.
					this._changedSignal.dispatch( PropertyChange.createList(this, "cardMatrix", null, _matrix) );
				}
				// Runs even when no matrix could be built, so the handlers get attached as soon as
				// chunks exist.
				this.createElementAddedSignal();
			}
		}
	}

	@Override
	public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException
	{
		return _entityParser.parseCollection(json);
	}
	
	public CollectionLoadMoreElementsOperation loadMoreElements(
			ISignalingPagedChunk elements,
			ISignalingPagedChunk.LoadMoreOption option)
	{
		Operation op = this.getCurrentStateChangingOperation();
		if (op instanceof CollectionLoadMoreElementsOperation)
		{
			DpsLog.d(DpsLogCategory.CHUNKS, "getCurrentStateChangingOperation already is CollectionLoadMoreElementsOperation");
			return (CollectionLoadMoreElementsOperation)op;
		}
			
		// The factory may return null, in which case null is returned without starting anything.
		op = this._operationFactory.createCollectionLoadMoreElementsOperation(elements, option);
		if(op != null)
		{
			try {
				op.start(_executor);
			} catch (Operation.DoubleStartException e) {
				DpsLog.e(DpsLogCategory.CHUNKS, e, "Unexpected DoubleStartException");
			}
		}

		return (CollectionLoadMoreElementsOperation)op;
	}
	
	/**
	 * Called when the chunk list reports a merge. Its old and new values are chunks.
	 */
	private void updateElementsAddedSignalToNewChunk(PropertyChange<IChunkList> change)
	{
		// With no handler yet, it is attached here straight to the current leading chunk.
		boolean attachedHere = false;
		if(this._elementsAddedHandler == null)
		{
			this.createElementAddedSignal();
			if(this._elementsAddedHandler == null)
			{
				return;
			}
			attachedHere = true;
		}
		// Locking on the handler serializes moves of that one handler between chunks.
		synchronized(this._elementsAddedHandler)
		{
			ISignalingPagedChunk oldChunk = (ISignalingPagedChunk)change.getOldValue();
			ISignalingPagedChunk newChunk = (ISignalingPagedChunk)change.getNewValue();
			
			ISignalingPagedChunk leadingChunk = this.getLeadingChunk();
			
			DpsLog.d(DpsLogCategory.CHUNKS, "loadCardsIntoMatrix - oldChunk:%s, newChunk:%s, leadingChunk:%s", oldChunk, newChunk, leadingChunk);
			
			// move the handler over only when the merged chunk became the leading chunk
			if(newChunk == leadingChunk)
			{
				// Adding to the new chunk before removing from the old leaves no moment with no
				// listener. A dispatch from the old chunk during the overlap is dropped by
				// loadCardsIntoMatrix's leading-chunk check.
				if(!attachedHere)
				{
					newChunk.getElementsAddedSignal().add(this._elementsAddedHandler);
					oldChunk.getElementsAddedSignal().remove(this._elementsAddedHandler);
				}
				
				// A FRONT batch makes loadCardsIntoMatrix clear the matrix and lay out the whole
				// merged chunk again.
				ChunkElementsAddedData addedData = new ChunkElementsAddedData(
						newChunk,  
						newChunk.getElements(),
						ChunkElementsAddedData.LocationAdded.FRONT);
				
				this.loadCardsIntoMatrix(addedData);
			}
		}
	}
	
	private void loadCardsIntoMatrix(ChunkElementsAddedData addedData)
	{
		// initializeMatrix may itself replay the chunk, and the Java monitor on _matrixLock is
		// reentrant.
		if (this._matrix == null) this.initializeMatrix();
		// One matrix object is used throughout, even if the field is nulled meanwhile.
		CardMatrix matrix = this._matrix;
		if (matrix == null) return;
		
		synchronized(matrix)
		{
			// this dispatch is only relevant for the leading chunk
			if(addedData.chunk != this.getLeadingChunk())
			{
				return;
			}

			{
				List<CollectionElement> chunkElements = addedData.chunk.getElements();
				int totalElementsToLoad = chunkElements.size();
				// This is a work guard: the chunk must hold more elements than the matrix holds
				// cards. For example, 24 elements against 24 cards returns at once, while 30
				// against 24 goes on. The check also runs before a FRONT batch clears the matrix.
				if(totalElementsToLoad <= matrix.getCount())
				{
					DpsLog.w(DpsLogCategory.CHUNKS, "loadCardsIntoMatrix - Doing nothing. Chunk element count must be greater than the matrix card count. \"%s\"", this.getName());
					return;
				}
			
				List<CollectionElement> itemsToAdd;
				// FRONT rebuilds from every element of the chunk, while BACK appends only the
				// elements in this batch.
				if(addedData.locationAdded.equals(ChunkElementsAddedData.LocationAdded.FRONT))
				{
					matrix.clear();
					itemsToAdd = addedData.chunk.getElements();
				}
				else
				{
					itemsToAdd = addedData.elementsAdded;
				}

				// the layout algorithms operate on Cards (as opposed to CollectionElements)
				List<Card> cards = new ArrayList<Card>();
				for(CollectionElement element : itemsToAdd)
				{
					boolean shouldShow = true;
					ContentElement<?> content = element.getContentElement();
					Layout layout = null;
					Collection parent = element.getCollection();
					if(parent != null)
					{
						layout = parent.getLayout();
					}
					CardTemplate template = element.getCardTemplate();
					// Articles always show, except that hideFromBrowsePage hides them outside
					// search. A hidden article in a search still shows. Any other content needs a
					// template that is present in its parent collection's layout, which can differ
					// from this collection's own layout.
					if(content instanceof Article)
					{
						// only show hideFromBrowsePage if this is a search result
						shouldShow = !this.isSearch() && ((Article) content).hideFromBrowsePage() ? false : true;
					}
					// all FilteredCollections have CollectionElements, but only the ones that
					// actually contain content relevant to the parent will have a resolved template
					else if(template == null || layout == null || !layout.hasTemplate(template)) // If we don't have any valid template and/or layout, hide the element
					{
						shouldShow = false;
						
						DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Hiding item from BrowseView because of content problems: %s", content);
					}

					if(shouldShow)
					{
						Card card = new Card(element);
						cards.add(card);
					}
				}
				
				DpsLog.d(DpsLogCategory.CHUNKS, "Added %d elements to the cards list for \"%s\".", cards.size(), this.getName());
				
				// no need to perform layout unless new cards were seen
				if( cards.size() > 0 )
				{
					LayoutAlgorithm.apply(matrix, cards, null);
					
					// New cards change the serialized matrix, so the entity is flagged unpersisted
					// and saved in the background.
					_persisted.set(false);
					this.backgroundPersist();
				}
			}
		}
	}

	/**********************************************************************************************/
	/*********************** B R O W S I N G   V I E W  M E T H O D S *****************************/
	/**********************************************************************************************/

	public CollectionLoadElementsOperation loadAtAsync( Collection collection, LoadAtTarget loadAtTarget )
	{
		// Same reuse rule as loadMoreElements: a running element-load operation is returned as it
		// is, and a null from the factory is returned as null.
		Operation op = this.getCurrentStateChangingOperation();
		if (op instanceof CollectionLoadElementsOperation)
		{
			DpsLog.d(DpsLogCategory.MODEL, "getCurrentStateChangingOperation already is CollectionLoadElementsOperation");
			return (CollectionLoadElementsOperation)op;
		}
			
		op = this._operationFactory.createCollectionLoadElementsOperation( collection, loadAtTarget );
		if ( op != null ) {
			try {
				op.start(_executor);
			} catch (Operation.DoubleStartException e) {
				DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
			}
		}

		return (CollectionLoadElementsOperation) op;
	}
	
	public void loadAtSync( LoadAtTarget loadAtTarget ) throws Throwable
	{
		// Runs on the calling thread, and any failure propagates to the caller.
		getChunks().loadAt( loadAtTarget );
	}

	/**********************************************************************************************/
	/********************** E N D   O F   B R O W S I N G   V I E W  M E T H O D S ****************/
	/**********************************************************************************************/
	
	public void setSideloadedCollectionElements(List<CollectionElement> elements)
	{
		// The previous chunk list is discarded and replaced by one paged chunk built from the
		// given elements. No lock is taken here.
		_chunks = _entityFactory.createCollectionChunks(this);
		_chunks.createPagedChunk(elements);
	}
	
	// ------------------------------------------------------------------------
	// GETTER METHODS
	// ------------------------------------------------------------------------
	public IChunkList getChunks()
	{
		_readLock.lock();
		try {
			// The chunk list is created lazily on first access, for instances that never ran
			// postConstruct.
			if(_chunks == null)
			{
				_chunks = _entityFactory.createCollectionChunks(this);
			}
			
			return _chunks;
		} finally {
			_readLock.unlock();
		}
	}
	
	public CardMatrix getMatrix()
	{
		_readLock.lock();
		try {
			// Can still return null when there is no leading chunk or no layout yet.
			if(_matrix == null)
			{
				this.initializeMatrix();
			}
			return _matrix;
		} finally {
			_readLock.unlock();
		}
			
	}

	public OpenTo getOpenTo()
	{
		_readLock.lock();
		try {
			return _openTo;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isPinnable()
	{
		_readLock.lock();
		try {
			// A null _allowDownload counts as not pinnable.
			if(_allowDownload != null && _allowDownload == true) {
				return true;
			}
			
			return false;
		} finally {
			_readLock.unlock();
		}
	}
	
	public boolean isHorizontalNavigationEnabled() {
		_readLock.lock();
		try {
			return _isHorizontalNavigationEnabled;
		} finally {
			_readLock.unlock();
		}
	}
	
	public ReadingPosition getReadingPosition()
	{
		_readLock.lock();
		try {
			return _readingPosition;
		} finally {
			_readLock.unlock();
		}
	}

	public String getFindElementHref()
	{
		_readLock.lock();
		try {
			return this._findElementHref;
		} finally {
			_readLock.unlock();
		}
	}
	
	public DynamicSizedImageHref getDynamicBackgroundHref()
	{
		_readLock.lock();
		try {
			return this._backgroundHref;
		} finally {
			_readLock.unlock();
		}
	}
	
	public String getBackgroundHref()
	{
		_readLock.lock();
		try {
			if(this._backgroundHref == null)
			{
				return null;
			}
			
			return this._backgroundHref.getDefaultHref();
		} finally {
			_readLock.unlock();
		}
	}

	public Layout getLayout()
	{
		// lazily load the layout from the database and listen to its signals; other callers wait
		// for the load
		synchronized(_hasLoadedLayout)
		{
			// getAndSet lets only the first caller reload the layout row and register the change
			// and invalidate handlers. Later callers block on the monitor until that is done. If
			// the layout is null on that first call, the flag is still set, so no reload happens
			// later either.
			if(!_hasLoadedLayout.getAndSet(true) && this._layout != null )
			{
				try {
					synchronized(Layout.DATABASE_LOCK)
					{
						this._layout = Layout.getDao().queryForId(_layout.getId());
					}
					this._layout.getChangedSignal().add(this._layoutChangeHandler);
					this._layout.getInvalidateSignal().add(this._layoutInvalidateHandler);
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Problem loading Layout reference");
				}
			}
		}
		
		_readLock.lock();
		try {
			return this._layout;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isIssue()
	{
		_readLock.lock();
		try {
			return this._isIssue == null ? false : this._isIssue;
		} finally {
			_readLock.unlock();
		}
	}
	
	public boolean isDistilled(Context context)
	{
		// This reads _matrix directly rather than through getMatrix, so it never builds a matrix.
		// Without one it reports false.
		if(this.isShell() || _matrix == null || this.getLayout() == null || this.getLayout().isShell())
		{
			return false;
		}
		
		// The result is true only if every card template of the layout is distilled for this
		// matrix and the usable screen size. A layout with no templates gives true.
		Iterator<LayoutCardTemplate> iterator = this.getLayout().getCardTemplates().iterator();
		while(iterator.hasNext()) {
			LayoutCardTemplate layoutTemplate = iterator.next();
			if(!layoutTemplate.getCardTemplate().hasDistilled(_matrix, _deviceUtils.getUsableScreenDimensions(context))) {
				return false;
			}
		}
		
		return true;
	}
	
	public boolean isSearch()
	{
		return _isSearch;
	}
	public String getSearchKeyword()
	{
		return _searchKeyword;
	}
	public HashMap<String, String> getRestrictedContentMetadataMap() {
		return _restrictedContentMetadataMap;
	}

	public int incrementViewCount() {
		_writeLock.lock();
		try {
			// The returned count is read while the lock is held.
			return ++_openCount;
		} finally {
			_writeLock.unlock();
		}
	}
	
	// ------------------------------------------------------------------------
	// FILTERED COLLECTION HELPERS
	// ------------------------------------------------------------------------
	public boolean hasFilteredCollection(String hash)
	{
		_readLock.lock();
		try {
			// A null hash maps to the same "NO_HASH" key that getOrCreateFilteredCollection stores
			// under.
			return _filteredCollection.containsKey(hash == null ? "NO_HASH" : hash);
		} finally {
			_readLock.unlock();
		}
	}

	// ------------------------------------------------------------------------
	// ORMLITE DAO HELPERS
	// ------------------------------------------------------------------------
	public static Dao<Collection, String> getDao() throws SQLException {
		// The DAO is created once and shared by all instances. This relies on the static
		// PersistenceManager having been injected already.
		if(_dao == null) {
			_dao = _persistenceManager.createDao(Collection.class, "Collection");
		}
		
		return _dao;
	}
	
	/** 
	 * Instantiates and caches a FilteredCollection
	 * object with FilteredCollectionData using the
	 * passed in FilteredCollectionData ID.
	 * 
	 * @param id the FilteredCollectionData ID
	 * @return the FilteredCollection
	 */
	public FilteredCollection getOrCreateFilteredCollection(String id)
	{
		_readLock.lock();
		try {
			FilteredCollectionData data = null;
			// A null id, a missing row or an SQL error all lead to a null result, and the error is
			// only logged.
			if(id != null)
			{
				synchronized(FilteredCollectionData.DATABASE_LOCK)
				{
					try {
						data = FilteredCollectionData.getDao().queryForId(id);
					} catch (SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load FilteredCollectionData from database");
					}
				}
			}
			
			return data == null ? null : this.getOrCreateFilteredCollection(data);
		} finally {
			_readLock.unlock();
		}
	}
	
	/** 
	 * Instantiates and caches a FilteredCollection
	 * object with the FilteredCollectionData of a descriptor.
	 * 
	 * @param desc the CollectionDescriptor
	 * @return the FilteredCollection
	 */
	public FilteredCollection getOrCreateFilteredCollection(CollectionDescriptor desc)
	{
		_readLock.lock();
		try {
			if(desc != null)
			{
				// The factory resolves the descriptor to FilteredCollectionData, and the cache
				// below then decides whether a new FilteredCollection is built.
				FilteredCollectionData data = _entityFactory.getOrCreateFilteredCollectionData(desc);
				return this.getOrCreateFilteredCollection(data);
			}
			
			return null;
		} finally {
			_readLock.unlock();
		}
	}
	
	/** 
	 * Instantiates and caches a FilteredCollection
	 * object with FilteredCollectionData.
	 * 
	 * @param data the FilteredCollectionData
	 * @return the FilteredCollection
	 */
	public FilteredCollection getOrCreateFilteredCollection(FilteredCollectionData data)
	{
		// only use the visibility hash to store FilteredCollections
		_readLock.lock();
		try {
			synchronized(_filteredCollection)
			{
				// Null data, or data without a visibility hash, share the single "NO_HASH" entry.
				// Two data objects with the same hash, say "h1", get the same FilteredCollection,
				// and the second data object is not used.
				String hash = (data != null && data.getVisibilityHash() != null) ? data.getVisibilityHash() : "NO_HASH";
				FilteredCollection fc = _filteredCollection.get(hash);
				if(fc == null)
				{
					fc = _entityFactory.createFilteredCollection(this, data);
					_filteredCollection.put(hash, fc);
				}
				return fc;
			}
		} finally {
			_readLock.unlock();
		}
	}
	
	/**
	 * Collection-specific signal handler functions
	 */
	{
		// Instance initializers run before either constructor body. The handler fields are
		// declared below without initializers, so these assignments are kept.
		_layoutChangeHandler = new Signal.Handler<List<PropertyChange<Layout>>>() {
			@Override
			public void onDispatch(List<PropertyChange<Layout>> data) {
				
				for(PropertyChange<Layout> change : data)
				{
					// Only a cellsPerRow change drops the matrix, because that value sets the
					// matrix width. The next getMatrix call rebuilds it.
					if("cellsPerRow".equals(change.getPropertyName()))
					{
						_matrix = null;
					}
				}
			}
		};
		
		_layoutInvalidateHandler = new Signal.Handler<Void>() {
			@Override
			public void onDispatch(Void arg0) {

				// Any layout invalidation drops the matrix, whatever the cause.
				_matrix = null;
				
			}
		};
	}
	private Signal.Handler<List<PropertyChange<Layout>>> _layoutChangeHandler;
	private Signal.Handler<Void> _layoutInvalidateHandler;
	
	/**
	 * Search collections are never persisted.
	 */
	@Override
	public void persist() throws SQLException
	{
		if(!this.isSearch()) super.persist();
	}

	/**
	 * Returns the Entitlement object that unlocks this content, or null if no entitlement.
	 */
	public Entitlement getEntitlement()
	{
		Entitlement entitlement;
		entitlement = _entitlementService.getExistingEntitlement(getProductIds(),true);
		// An entitlement that reports it does not entitle is treated as none.
		if ( entitlement == null || !entitlement.isEntitlement() ) entitlement = null;
		return entitlement;
	}
}
