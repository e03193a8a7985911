/*
 * Models a downloadable content item whose ORMLite-persisted fields are guarded by the inherited
 * read and write locks. Download progress lives in one int bitmask of DownloadPart masks, which
 * isDownloaded tests and setDownloaded updates. Storage folders are filled in lazily, once, from
 * the app's external directories (falling back to internal ones), named after the item's random
 * local storage id. Setters of stored fields mark the item unpersisted only when a value really
 * changes, and change signals are dispatched after the write lock is released. postConstruct must
 * run after injection so the named-anchor signal exists.
 */
package com.elvifen.library.model;

import android.content.Context;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.elvifen.library.MainApplication;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.enums.AccessState;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.model.joins.DynamicContentSharedResource;
import com.elvifen.library.model.vo.DynamicContentDescriptor;
import com.elvifen.library.model.vo.DynamicContentManifestDescriptor;
import com.elvifen.library.model.vo.EntityDescriptor;
import com.elvifen.library.model.vo.LinkDescriptor;
import com.elvifen.library.model.vo.ManifestJsonDescriptor;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.download.ManifestJsonParseOperation;
import com.elvifen.library.signal.ChangeSignalMessage;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.ModificationKey;
import com.elvifen.library.utils.PrimitiveUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

/**
 * T is the concrete subclass type; the unchecked (T)this casts in the change records hold only if
 * each subclass passes itself as T.
 */
public class DynamicContent<T extends DynamicContent> extends ContentElement<T> implements Purgeable
{	
	
	@DatabaseField(columnName = "lastAccessedTime")
	protected long _lastAccessedTime;
	
	/**
	 * Stored as a serialized File; while null, getTempRoot builds a default path on its first
	 * call.
	 */
	@DatabaseField(columnName = "tempRoot", dataType=DataType.SERIALIZABLE)
	protected File _tempRoot = null;
	
	@DatabaseField(columnName = "localRoot", dataType=DataType.SERIALIZABLE)
	protected 	File		_root = null;
	
	@DatabaseField(columnName = "contentHref")
	protected 	String		_contentHref = null;
	
	@DatabaseField(columnName = "manifestHref")
	protected 	String		_manifestHref = null;
	
	/**
	 * Bitmask of DownloadPart masks, 0 meaning nothing; setDownloaded writes NOTHING,
	 * DOWNLOAD_INITIATED and PURGE_IN_PROGRESS as the whole value and ORs the other parts in.
	 */
	@DatabaseField(columnName = "downloadFlags")
	protected 	int			_downloadFlags = DownloadPart.NOTHING.mask;
	
	@DatabaseField(columnName = "isTrustedContent")
	protected boolean _isTrustedContent = false;

    // These are just runtime values, they are not persisted
    protected final List<DynamicContentSharedResource> _sharedResources = new ArrayList<DynamicContentSharedResource>();
	/**
	 * Runtime-only; isParsed treats a non-null manifest as parsed.
	 */
	protected 	DynamicContentManifestDescriptor  	_manifest = null;
    private ManifestJsonDescriptor _manifestJson = null;

	/**
	 * Atomic so setNamedAnchor and getAndResetNamedAnchor work without taking the read or write
	 * lock.
	 */
	private final AtomicReference<String> 	_namedAnchor;
	
	/**
	 * Each flag makes its lazy default path be computed at most once per instance and also serves
	 * as the monitor for that computation.
	 */
	private final AtomicBoolean				_haveLoadedRoot			= new AtomicBoolean(false);
	private final AtomicBoolean             _haveLoadedTempRoot      = new AtomicBoolean(false);
    protected final AtomicBoolean             _haveLoadedSharedResources = new AtomicBoolean(false);
	
	/**
	 * Monitor that serializes getOrCreateManifestJsonParseOperation so two callers cannot both
	 * miss an existing operation and create two.
	 */
	private final Object					_operationLock			= new Object();
	
	@DatabaseField(columnName = "localStorageId")
	protected String _localStorageId;
	
	@DatabaseField(columnName = "accessState")
	protected AccessState _accessState;
	
	@DatabaseField(columnName = "adType")
	protected String _adType;
	
	@DatabaseField(columnName = "adCategory")
	protected String _adCategory;
	
	private 	SignalFactory.SignalImpl<ChangeSignalMessage<String>>	_namedAnchorChangedSignal;
	
	@Inject
	SignalFactory														_signalFactory;
	
	/**
	 * Each part but NOTHING owns one distinct bit, so parts combine with | and are tested with &.
	 */
	public enum DownloadPart
	{
	  NOTHING(0),
	  DOWNLOAD_INITIATED(1 << 0),
	  MANIFEST_XML(1 << 1),
	  ARTICLE_AND_OVERLAYS_XML(1 << 2),
	  PRE_DOWNLOADED_ASSETS(1 << 3),
	  PURGE_IN_PROGRESS(1 << 4),
	  SHARED_RESOURCE_OBJECTS(1 << 5);
	  
	  public final int mask;
	  
	  DownloadPart(int mask)
	  {
	    this.mask = mask;
	  }
	}
	
  
  /**
   * Leaves _localStorageId null; it is used by the injection adapter's get().
   */
  DynamicContent()
  {
    super();
    _namedAnchor = new AtomicReference<String>(null);
  }
  
	public DynamicContent(DynamicContentDescriptor dynamicContentDescriptor)
	{
		super(dynamicContentDescriptor);
		
		_namedAnchor = new AtomicReference<String>(null);
		
		// A fresh random id per item keeps each item's root and temp folders apart, since both
		// folders are named after it.
		_localStorageId = UUID.randomUUID().toString();
		
		if (isSideloaded())
		{
		  // Sets every bit but PURGE_IN_PROGRESS, DOWNLOAD_INITIATED included, which gives 47.
		  for (DownloadPart part : DownloadPart.values())
		  {
		    if (part != DownloadPart.PURGE_IN_PROGRESS)
		    {
		      _downloadFlags |= part.mask;
		    }
		  }
		  
		  _accessState = AccessState.FREE;
		}

		// Assigned even when the descriptor's root is null, in which case getRoot later builds the
		// default path.
		_root = dynamicContentDescriptor.root;
		_adType = dynamicContentDescriptor.adType;
		_adCategory = dynamicContentDescriptor.adCategory;
		
		// Sideloaded assets can be trusted
		_isTrustedContent = isSideloaded() ? true : PrimitiveUtils.safeAssign(dynamicContentDescriptor.isTrustedContent);
		
		if ( dynamicContentDescriptor.links != null )
		{
		  	Map<String, LinkDescriptor> links = dynamicContentDescriptor.links;
			// Only the "contentUrl" link is read; other links are ignored.
			if (links.containsKey("contentUrl"))
			{
				_contentHref = links.get("contentUrl").href;
			}
		}
	}
	
  @Override
  public void postConstruct()
  {
    super.postConstruct();
    // createSignal uses the injected _signalFactory, so this must run after members injection;
    // until it runs, getNamedAnchorChangedSignal returns null and setNamedAnchor fails.
    _namedAnchorChangedSignal = _signalFactory.createSignal();
  }

  /**
   * True only if every listed part's bit is set; e.g. flags 3 with MANIFEST_XML and
   * ARTICLE_AND_OVERLAYS_XML gives 3 & 2 = 2 (set), then 3 & 4 = 0, so false.
   */
  public boolean isDownloaded(DownloadPart... parts)
  {
    _readLock.lock();
    try
    {
      // Thrown inside try, so the finally block still releases the read lock.
      if (parts.length == 0)
      {
        throw new IllegalArgumentException("Must specify at least one part");
      }

      for (DownloadPart part : parts)
      {
        switch (part)
        {
          // NOTHING returns at once: true with no flag set, false otherwise.
          case NOTHING:
            if (_downloadFlags == 0)
            {
              return true;
            }
            return false;
          case DOWNLOAD_INITIATED:
          case MANIFEST_XML:
          case SHARED_RESOURCE_OBJECTS:
          case ARTICLE_AND_OVERLAYS_XML:
          case PRE_DOWNLOADED_ASSETS:
          case PURGE_IN_PROGRESS:
          {
            if ((_downloadFlags & part.mask) == 0)
            {
              return false;
            }
          }
            break;
          default:
            // Unreachable for the current constants; it rejects any part added to the enum but not
            // to this switch.
            throw new IllegalArgumentException("Unhandled download part: " + part);
        }
      }

      return true;
    }
    finally
    {
      _readLock.unlock();
    }
  }
  
  /**
   * Applies the parts in order, so order matters: DOWNLOAD_INITIATED then MANIFEST_XML yields 3,
   * while MANIFEST_XML then DOWNLOAD_INITIATED yields 1. No change signal is sent.
   */
  public void setDownloaded(ModificationKey modificationKey, Object caller, DownloadPart... parts)
  {
    
    // The key is checked before locking, so a bad key never blocks other threads.
    if (!validateKey(modificationKey))
    {
      throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
    }
    
    _writeLock.lock();
    
    try
    {
      int preUpdate = _downloadFlags;

      for (DownloadPart part : parts)
      {
        switch (part)
        {
          case NOTHING:
          case DOWNLOAD_INITIATED:
          case PURGE_IN_PROGRESS:
          {
            // These parts replace the whole mask, clearing every other bit.
            _downloadFlags = part.mask;
          }
            break;
          case MANIFEST_XML:
          case SHARED_RESOURCE_OBJECTS:
          case ARTICLE_AND_OVERLAYS_XML:
          case PRE_DOWNLOADED_ASSETS:
          {
            // A part finished during a purge starts from a cleared mask: flags 16 plus
            // MANIFEST_XML gives 0, then 0 | 2 = 2.
            if ((_downloadFlags & DownloadPart.PURGE_IN_PROGRESS.mask) > 0)
            {
              _downloadFlags = DownloadPart.NOTHING.mask;
            }
            _downloadFlags |= part.mask;
          }
            break;
          default:
            throw new IllegalArgumentException("Unhandled install part: " + part);
        }
      }
      
      // Comparing with the value before the loop marks the item unpersisted only on a net change.
      if (preUpdate != _downloadFlags)
      {
        _persisted.set(false);
      }
      
    }
    finally
    {
      _writeLock.unlock();
    }
  }
  
	public boolean isInstalled()
	{
  	 _readLock.lock();
  	try
	  {
  	  // Installed means the pre-downloaded assets bit alone is set; other bits are not checked.
  	  return ((_downloadFlags & DownloadPart.PRE_DOWNLOADED_ASSETS.mask) != 0);
	  }
  	finally
  	{
  	  _readLock.unlock();
  	}
	}
	
	public File getTempRoot()
	{
	    _readLock.lock();
	    try
	    {
	        // Several threads can hold the read lock at once, so this block is what stops two
	        // first callers from both building and assigning the path.
	        synchronized (_haveLoadedTempRoot)
	        {
	            // getAndSet marks the attempt even when a stored _tempRoot exists, so the default
	            // is never considered again for this instance.
	            if (!_haveLoadedTempRoot.getAndSet(true) && _tempRoot == null)
                {
	                Context appContext = MainApplication.getAppContext();
	                File externalCacheDir = appContext.getExternalCacheDir();
	                
	                if (externalCacheDir == null)
	                {
	                    // Log this as a warning, so we have a record that this request is failing.
                        DpsLog.w(DpsLogCategory.DATABASE, "getExternalCacheDir returns null");
                        // Falls back to the internal cache directory when external storage is
                        // unavailable.
                        externalCacheDir = appContext.getCacheDir();
	                }
	                _tempRoot = new File(externalCacheDir, getLocalStorageId());
	                // A newly built path is a stored field, so the item must be saved again.
	                _persisted.set(false);
                }
                return _tempRoot;
	        }
	    }
	    finally
	    {
	        _readLock.unlock();
	    }
	}
	
	@Override
	public File getRoot() 
	{
    	 _readLock.lock();
    	try
		{
      synchronized (_haveLoadedRoot)
      {
        // Same once-only lazy default as getTempRoot, using the external files directory and its
        // internal fallback.
        if (!_haveLoadedRoot.getAndSet(true) && _root == null)
        {
          Context appContext = MainApplication.getAppContext();
          File root = appContext.getExternalFilesDir(null);
          if (root == null)
          {
            // getExternalFilesDir returns null when external storage is unavailable.
            DpsLog.w(DpsLogCategory.DATABASE, "getExternalFilesDir returns null");
            root = appContext.getFilesDir();
          }
          _root = new File(root, getLocalStorageId());
          _persisted.set(false);
        }
        return _root;
      }
		}
    	finally
    	{
    		_readLock.unlock();
    	}
    }

	public String getContentHref()
	{
    	 _readLock.lock();
    	try
		{
			return _contentHref;
		}
    	finally
    	{
    		_readLock.unlock();
    	}
	}
	
	public String getManifestHref()
	{
    	 _readLock.lock();
    	try
		{
			return _manifestHref;
		}
    	finally
    	{
    		_readLock.unlock();
    	}
	}

    @Override
    public String getLocalStorageId() {
        _readLock.lock();
        try {
            return _localStorageId;
        } finally {
            _readLock.unlock();
        }
    }

    public String getAdType() {
        _readLock.lock();
        try {
            return _adType;
        } finally {
            _readLock.unlock();
        }
    }

    public String getAdCategory() {
        _readLock.lock();
        try {
            return _adCategory;
        } finally {
            _readLock.unlock();
        }
    }

	/**
	 * Rejects a wrong descriptor type before taking the lock, then merges the superclass changes
	 * and its own into one list and one signal.
	 */
	@Override
	public List<PropertyChange<T>> updateWith(ModificationKey modificationKey, Object caller, EntityDescriptor entityDescriptor, boolean suppressChangeSignal)
	{
		if (!(entityDescriptor instanceof DynamicContentDescriptor))
		{
			throw new IllegalArgumentException("You must provide a DynamicContentDescriptor to update a DynamicContent");
		}
		
		DynamicContentDescriptor dynamicContentDescriptor = (DynamicContentDescriptor) entityDescriptor;
		
        _writeLock.lock();

        // Starts empty, so if super.updateWith throws, the finally block has nothing to dispatch.
        List<PropertyChange<T>> changeList = new ArrayList<PropertyChange<T>>();
		
		try
		{
      // Passing true suppresses the superclass's own signal, so listeners get a single combined
      // dispatch below.
      changeList = super.updateWith(modificationKey, caller, entityDescriptor, true);

      // Taken before any field changes so that getCalculatedChanges can compare old calculated
      // values with new ones.
      Queue<Object> calculatedPropertyValues = getCalculatedPropertyValues();
      
			if (dynamicContentDescriptor.links != null)
			{
			  Map<String, LinkDescriptor> links = dynamicContentDescriptor.links;
				if (links.containsKey("contentUrl"))
				{
					String href = dynamicContentDescriptor.links.get("contentUrl").href;
					if (!href.equals(_contentHref))
					{
						changeList.add(new PropertyChange<T>((T)this, "contentHref", _contentHref, href, caller));
						_contentHref = href;
					}
				}
			}
			// A null isTrustedContent means unspecified and leaves the current value unchanged.
			if (dynamicContentDescriptor.isTrustedContent != null && (_isTrustedContent != dynamicContentDescriptor.isTrustedContent))
			{
				changeList.add(new PropertyChange<T>((T)this, "isTrustedContent", _isTrustedContent, dynamicContentDescriptor.isTrustedContent, caller));
				_isTrustedContent = PrimitiveUtils.safeAssign(dynamicContentDescriptor.isTrustedContent);
			}
				
      changeList.addAll(getCalculatedChanges(calculatedPropertyValues, caller));
      
      if (!changeList.isEmpty())
      {
        _persisted.set(false);
      }
		}
		finally
		{
			_writeLock.unlock();
			
            // Dispatched after the write lock is released so listeners can read this item without
            // blocking.
            if (!changeList.isEmpty() && !suppressChangeSignal)
            {
                _changedSignal.dispatch(changeList);
            }
		}
		
		return changeList;
	}

  /**
   * Returns an empty queue, so the base class contributes no calculated changes; an override fills
   * the queue that the matching getCalculatedChanges override consumes in the same order.
   */
  protected Queue<Object> getCalculatedPropertyValues()
  {
    Queue<Object> calculatedPropertyValueQueue = new LinkedList<Object>();
    
    return calculatedPropertyValueQueue;
  }

  protected List<PropertyChange<T>> getCalculatedChanges(Queue<Object> calculatedPropertyValues, Object caller)
  {
    List<PropertyChange<T>> changeList = new ArrayList<PropertyChange<T>>();
    
    return changeList;
  }
	
	@SuppressWarnings("unchecked")
  public void setManifest(ModificationKey modificationKey, Object caller, DynamicContentManifestDescriptor dynamicContentManifestDescriptor)
	{
		
		if (!validateKey(modificationKey))
		{
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		
		List<PropertyChange<T>> changeList = new ArrayList<PropertyChange<T>>();
		
    _writeLock.lock();
    
    try
    {    	
    	// Compared by reference, not equals; the manifest is runtime-only, so the item is not
    	// marked unpersisted.
    	if (dynamicContentManifestDescriptor != _manifest)
    	{
    		changeList.add(new PropertyChange<T>((T)this, "manifest", _manifest, dynamicContentManifestDescriptor, caller));
    		_manifest = dynamicContentManifestDescriptor;
    	}
    }
    finally
    {
      _writeLock.unlock();
    }
    
    if (!changeList.isEmpty())
    {
      _changedSignal.dispatch(changeList);
    }
	}
	
	public DynamicContentManifestDescriptor getManifest()
	{

    _readLock.lock();
    try
    {
    	return _manifest;
    }
    finally
    {
      _readLock.unlock();
    }
	}
	
  public boolean isParsed()
  {
    _readLock.lock();
    try
    {
      return _manifest != null;
    }
    finally
    {
      _readLock.unlock();
    }
  }

    /**
     * No modification key check and no change signal, unlike setManifest.
     */
    public void setManifestJson(ManifestJsonDescriptor manifestJson)
    {
        _writeLock.lock();
        try
        {
            _manifestJson = manifestJson;
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    public ManifestJsonDescriptor getManifestJson()
    {
        _readLock.lock();
        try
        {
            return _manifestJson;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public void setSharedResources(ModificationKey modificationKey, List<DynamicContentSharedResource> sharedResources)
    {
        if (!validateKey(modificationKey))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        
        _writeLock.lock();
        
        try
        {
            // The contents are copied into the item's own list, so later changes to the caller's
            // list do not reach it.
            _sharedResources.clear();
            _sharedResources.addAll(sharedResources);
            _haveLoadedSharedResources.set(true);
        }
        finally
        {
            _writeLock.unlock();
        }

    }

    public List<DynamicContentSharedResource> getSharedResources()
  {
    // Subclasses must override this; the base class always throws.
    throw new IllegalStateException("Method must be overridden by subclass.");
  }

	
    public boolean isTrusted()
    {
        _readLock.lock();
        
        try
        {
            return _isTrustedContent;
        }
        finally
        {
            _readLock.unlock();
        }
    }
	
	public Signal<ChangeSignalMessage<String>>	getNamedAnchorChangedSignal()
	{
		return _namedAnchorChangedSignal;
	}

    public AccessState getAccessState()
    {
        _readLock.lock();
        
        try
        {
            return _accessState;
        }
        finally
        {
            _readLock.unlock();
        }
    }
	
	public void setNamedAnchor(String namedAnchor)
	{
		// Signals every call, even when the new anchor equals the old one; it relies on
		// postConstruct having created the signal.
		String oldNamedAnchor = _namedAnchor.getAndSet(namedAnchor);
		_namedAnchorChangedSignal.dispatch(new ChangeSignalMessage<String>(oldNamedAnchor, namedAnchor, this));
	}
	
	public String getAndResetNamedAnchor()
	{
		// Returns the pending anchor once; later calls return null until it is set again.
		return _namedAnchor.getAndSet(null);
	}

	public ManifestJsonParseOperation getOrCreateManifestJsonParseOperation(CollectionElement collectionElement)
	{
			synchronized (_operationLock)
			{
				// Returns the first running manifest JSON parse operation, if any, so the manifest
				// is not parsed twice at once.
				Map<String, Operation<?>> operations = getCurrentOperations();
				for (Operation<?> operation : operations.values())
				{
					if (operation instanceof ManifestJsonParseOperation)
					{
						return (ManifestJsonParseOperation) operation;
					}
				}

				return _operationFactory.createManifestJsonParseOperation(collectionElement, this);
			}
	}
	
	@Override
    public void setLastAccessedTime(ModificationKey modificationKey, long lastAccessedTime)
    {
        if (!validateKey(modificationKey))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
            
        _writeLock.lock();
        
        try
        {
            // Writing an equal time changes nothing and leaves the persisted state as it is.
            if (_lastAccessedTime != lastAccessedTime)
            {
                _lastAccessedTime = lastAccessedTime;
                _persisted.set(false);
            }
        }
        finally
        {
            _writeLock.unlock();
        }
    }
 
    @Override
    public long getLastAccessedTime()
    {
    	 _readLock.lock();
    	try
		{
			return _lastAccessedTime;
		}
    	finally
    	{
    		_readLock.unlock();
    	}
    }
}
