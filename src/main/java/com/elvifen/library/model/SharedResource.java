/*
 * Models one downloadable shared resource as an ormlite row that keeps its storage folders,
 * manifest href, last-modified value and a bit set of download progress. Every getter takes the
 * read lock and every setter the write lock of one ReentrantReadWriteLock. Setters that change a
 * stored column clear the inherited persisted flag. Keyed setters check a ModificationKey first
 * and throw IllegalArgumentException without it. The JSON download, JSON parse and resource
 * download operations are reused or created under one monitor, and manifest changes reach
 * listeners through a signal.
 */
package com.elvifen.library.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvifen.library.MainApplication;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.vo.EntityDescriptor;
import com.elvifen.library.model.vo.ManifestJsonDescriptor;
import com.elvifen.library.model.vo.SharedResourceDescriptor;
import com.elvifen.library.operation.FileListDownloadOperation;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.download.SharedResourceDownloadOperation;
import com.elvifen.library.operation.download.SharedResourceJsonDownloadOperation;
import com.elvifen.library.operation.download.SharedResourceJsonParseOperation;
import com.elvifen.library.persistence.ModelObjectCache;
import com.elvifen.library.persistence.PersistenceManager;
import com.elvifen.library.persistence.Persistent;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.EntityDeliveryServiceParserException;
import com.elvifen.library.utils.ModificationKey;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Tracks the state of a Shared Resource and stores its configuration.
 */
@DatabaseTable
public class SharedResource extends Entity<SharedResource> implements Purgeable, Persistent {

	// / ///////////////// //
	// / STATIC METHODS //
	// //////////////// //

	static Dao<SharedResource, String> _dao = null;

	/**
	 * One monitor shared by every SharedResource instance; getDatabaseLock returns it.
	 */
	public static final Object DATABASE_LOCK = new Object();

	@Inject static PersistenceManager _persistenceManager;
	@Inject static SignalFactory _signalFactory;

	/**
	 * Creates the DAO on the first call and then returns that same DAO to every caller;
	 * _persistenceManager must already be injected.
	 */
	public static Dao<SharedResource, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(SharedResource.class, "SharedResource");
		}
		return _dao;
	}

	// / ///////// //
	// / ENUMS //
	// //////// //

	/**
	 * Identifies a part of an SharedResource download. Since an Shared Resource has multiple potential download parts
	 * (e.g. JSON, tile content, etc...), this is a flag to tell if a part is currently downloading/downloaded.
	 */
	public enum DownloadPart {
		/** Nothing has been downloaded. */
		NOTHING(0x00),
		/** This SharedResource has been initiated to be downloaded */
		DOWNLOAD_INITIATED(0x01),
		/** The JSON has been downloaded and parsed. */
		JSON(0x02),
		/** The referenced resources from the JSON are downloaded. */
		JSON_RESOURCES(0x04),
		/** A purge is currently rolling in progress. */
		PURGE_IN_PROGRESS(0x08);

		/**
		 * Each part owns a distinct bit, so several can be OR-ed together into _downloadFlags;
		 * NOTHING is zero and means no bit is set.
		 */
		public final int mask;

		private DownloadPart(final int mask) {
			this.mask = mask;
		}
	}

	// / ////// //
	// / CORE //
	// ///// //

	@DatabaseField(columnName = "lastAccessedTime") protected long _lastAccessedTime;

	/**
	 * The manifest json which describes the path to resources and entities.
	 */
	private ManifestJsonDescriptor _manifestJson;

	/**
	 * The path where the json files are stored OR the new resources are extracted to.
	 */
	@DatabaseField(columnName = "tempRoot", dataType = DataType.SERIALIZABLE) protected File _tempRoot = null;

	/**
	 * The path where items reside when the resource is actively in use.
	 */
	@DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE) protected File _root = null;

	/**
	 * Tracks what parts of this SharedResource have been downloaded.
	 */
	@DatabaseField(columnName = "downloadFlags") protected int _downloadFlags = DownloadPart.NOTHING.mask;

	/**
	 * The href for the manifestJson.json of this SharedResource.
	 */
	@DatabaseField(columnName = "manifestJsonHref") protected String _manifestJsonHref;

	/**
	 * The last modified value for this SharedResource.
	 */
	@DatabaseField(columnName = "lastModified") private String _lastModified;

	/**
	 * Storage id that keys into the app folders.
	 */
	@DatabaseField(columnName = "localStorageId") protected String _localStorageId;

	/**
	 * Guards every field that the accessors below read or write.
	 */
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	/**
	 * Allows concurrent reads while blocking writes.
	 */
	protected final Lock _readLock = this._lock.readLock();

	/**
	 * Isolates write transactions by disallowing nested reads.
	 */
	protected final Lock _writeLock = this._lock.writeLock();

	// Constructors
	/**
	 * Default constructor for ormlite
	 */
	SharedResource() {}

	/**
	 * A random UUID becomes the storage id, and it names both the live root folder and the
	 * temporary folder.
	 */
	public SharedResource(final SharedResourceDescriptor desc) {
		super(desc);

		// setup folder paths
		this._localStorageId = UUID.randomUUID().toString();
		File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
		// getExternalFilesDir returns null when shared storage is unavailable, so the root falls
		// back to internal app storage under the same id.
		if (externalFilesDir == null) {
			DpsLog.w(DpsLogCategory.DATABASE, "getExternalFilesDir returns null");
			externalFilesDir = MainApplication.getAppContext().getFilesDir();
		}
		this._root = new File(externalFilesDir, this._localStorageId);

		File cacheDir = MainApplication.getAppContext().getExternalCacheDir();
		// Same fallback for the temporary folder: the internal cache dir replaces the external
		// one.
		if (cacheDir == null) {
			DpsLog.w(DpsLogCategory.DATABASE, "getExternalCacheDir returns null");
			cacheDir = MainApplication.getAppContext().getCacheDir();
		}
		this._tempRoot = new File(cacheDir, this._localStorageId);

		this._manifestJsonHref = desc.selfHref;// url to this SharedResource
		this._lastModified = desc.lastModified;
	}

	@Override
	public void postConstruct() {
		super.postConstruct();
		// Registers this instance in the DAO's object cache under its id. The cache must be a
		// ModelObjectCache or the cast throws. A SQLException from getting the DAO is only logged,
		// so postConstruct still completes.
		try {
			((ModelObjectCache) getInternalDao().getObjectCache()).silentPut(SharedResource.class, getId(), this);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an SharedResource to the ModelObjectCache");
		}
	}

	@Override
	protected Dao<SharedResource, String> getInternalDao() throws SQLException {
		return SharedResource.getDao();
	}

	@Override
	protected Object getDatabaseLock() {
		return DATABASE_LOCK;
	}

	public String getManifestJsonHref() {
		this._readLock.lock();
		try {
			return this._manifestJsonHref;
		} finally {
			this._readLock.unlock();
		}
	}
	
	@Override
	public File getRoot() {
		this._readLock.lock();
		try {
			return this._root;
		} finally {
			this._readLock.unlock();
		}
	}

	public File getTempRoot() {
		this._readLock.lock();
		try {
			return this._tempRoot;
		} finally {
			this._readLock.unlock();
		}
	}

	/**
	 * Installed means the JSON_RESOURCES bit is set, whatever the other bits hold; e.g. flags 0x06
	 * give true, 0x02 gives false.
	 */
	public boolean isInstalled() {
		this._readLock.lock();
		try {
			return (this._downloadFlags & DownloadPart.JSON_RESOURCES.mask) != 0;
		} finally {
			this._readLock.unlock();
		}
	}

	/**
	 * Returns true only if the bit of every listed part is set; e.g. with flags 0x06, (JSON,
	 * JSON_RESOURCES) is true but (JSON, PURGE_IN_PROGRESS) is false.
	 */
	public boolean isDownloaded(final DownloadPart... parts) {
		this._readLock.lock();
		try {
			// An empty argument list is rejected rather than treated as vacuously true.
			if (parts.length == 0) {
				throw new IllegalArgumentException("Must specify at least one part");
			}

			for (final DownloadPart part : parts) {
				switch (part) {
				case JSON:
				case JSON_RESOURCES:
				case PURGE_IN_PROGRESS:
				case DOWNLOAD_INITIATED:
					if ((this._downloadFlags & part.mask) == 0) {
						return false;
					}
					break;
				// NOTHING ends the check at once: the result is true only when no bit is set, and
				// any parts listed after it are never examined.
				case NOTHING:
					if (this._downloadFlags == 0) {
						return true;
					}
					return false;
				default:
					throw new IllegalArgumentException("Unhandled download part: " + part);
				}
			}
			return true;
		} finally {
			this._readLock.unlock();
		}
	}

	/**
	 * Checks the key before locking, then applies the parts in the order given.
	 */
	public void setDownloaded(final ModificationKey modificationKey, final DownloadPart... parts) {
		if (!this.validateKey(modificationKey)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

		this._writeLock.lock();
		try {
			final int preUpdate = this._downloadFlags;

			for (final DownloadPart part : parts) {
				switch (part) {
				case JSON:
				case JSON_RESOURCES:
					// Adding JSON or JSON_RESOURCES while the purge bit is set first wipes all
					// flags, so the new part replaces the purge; e.g. 0x08 plus JSON gives 0x02,
					// while 0x02 plus JSON_RESOURCES gives 0x06.
					if ((this._downloadFlags & DownloadPart.PURGE_IN_PROGRESS.mask) > 0) {
						this._downloadFlags = DownloadPart.NOTHING.mask;
					}

					this._downloadFlags |= part.mask;
					break;
				// These parts overwrite all flags instead of adding a bit, so DOWNLOAD_INITIATED
				// applied to 0x06 leaves 0x01.
				case NOTHING:
				case DOWNLOAD_INITIATED:
				case PURGE_IN_PROGRESS:
					this._downloadFlags = part.mask;
					break;
				default:
					throw new IllegalArgumentException("Unhandled install part: " + part);
				}
			}

			// The persisted flag is cleared only when the net bits differ, so setting a part that
			// is already set does not mark the row as changed.
			if (preUpdate != this._downloadFlags) {
				this._persisted.set(false);
			}
		} finally {
			this._writeLock.unlock();
		}
	}

	/**
	 * Symbolic link to this SharedResource.
	 */
	private volatile File _symbolicLinkTo = null;

	/**
	 * Computed on the first call from the local storage id, with the same external-then-internal
	 * files dir fallback as the root; later calls return the cached File.
	 */
	public File getSymbolicLinkTo() {
		this._readLock.lock();
		try {
			if (this._symbolicLinkTo == null) {
				// Initialize the sharedResourceFolderName and symbolic link
				String sharedResourceFolderName = this.getLocalStorageId();
				File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
				if (externalFilesDir == null) {
					// Same fallback as the root folder.
					externalFilesDir = MainApplication.getAppContext().getFilesDir();
				}
				this._symbolicLinkTo = new File(externalFilesDir, sharedResourceFolderName);
			}

			return this._symbolicLinkTo;
		} finally {
			this._readLock.unlock();
		}
	}

	public String getLastModified() {
		this._readLock.lock();
		try {
			return this._lastModified;
		} finally {
			this._readLock.unlock();
		}
	}

	public void setLastModified(final String lastModified) {
		this._writeLock.lock();
		try {
			// A null argument throws NullPointerException; an equal value leaves the field and the
			// persisted flag untouched.
			if (!lastModified.equals(this._lastModified)) {
				this._lastModified = lastModified;
				this._persisted.set(false);
			}
		} finally {
			this._writeLock.unlock();
		}
	}
	
	public void setEntityId(final String entityId) {
		this._writeLock.lock();
		try {
			// Only the first id takes effect: once _entityId is non-null, later calls change
			// nothing.
			if (this._entityId == null) {
				this._entityId = entityId;
				this._persisted.set(false);
			}
		} finally {
			this._writeLock.unlock();
		}
	}
	
	public void setLatestVersionHref(final String latestVersionHref) {
		this._writeLock.lock();
		try {
			// As in setLastModified, a null argument throws and an equal value is not written.
			if (!latestVersionHref.equals(this._latestVersionHref)) {
				this._latestVersionHref = latestVersionHref;
				this._persisted.set(false);
			}
		} finally {
			this._writeLock.unlock();
		}
	}

	// / ////////// //
	// / SIBLINGS //
	// //////// //

    /**
     * Guards the lookup or creation of the current state changing operation.
     */
	private final Object _stateChangingOperationLock = new Object();

	/**
	 * All three getOrCreate methods hold _stateChangingOperationLock, so the check for a current
	 * operation and the creation of a new one happen as one step relative to each other. A current
	 * operation of the matching type is returned as it is; otherwise the operation factory makes a
	 * new one.
	 */
	public SharedResourceJsonDownloadOperation getOrCreateSharedResourceJsonDownloadOperation(
			final Collection collection, final DynamicContent dynamicContent) throws IOException {
		synchronized (this._stateChangingOperationLock) {
			Operation op = this.getCurrentStateChangingOperation();
			if (op instanceof SharedResourceJsonDownloadOperation) {
				return (SharedResourceJsonDownloadOperation) op;
			}

			// A current operation of a different type does not stop a new one from being created
			// here.
			op = this._operationFactory.createSharedResourceJsonDownloadOperation(collection, dynamicContent, this);
			return (SharedResourceJsonDownloadOperation) op;
		}
	}

	public SharedResourceJsonParseOperation getOrCreateSharedResourceJsonParseOperation() {
		synchronized (this._stateChangingOperationLock) {
			Operation op = this.getCurrentStateChangingOperation();
			if (op instanceof SharedResourceJsonParseOperation) {
				return (SharedResourceJsonParseOperation) op;
			}

			op = this._operationFactory.createSharedResourceJsonParseOperation(this);
			return (SharedResourceJsonParseOperation) op;
		}
	}

	public SharedResourceDownloadOperation getOrCreateSharedResourceDownloadOperation(
			final FileListDownloadOperation.DownloadTaskProgressListener downloadTaskProgressListener) throws IOException {
		synchronized (this._stateChangingOperationLock) {
			Operation op = this.getCurrentStateChangingOperation();
			if (op instanceof SharedResourceDownloadOperation) {
				return (SharedResourceDownloadOperation) op;
			}

			op = this._operationFactory.createSharedResourceDownloadOperation(this, downloadTaskProgressListener);
			return (SharedResourceDownloadOperation) op;
		}
	}

	// / ///////////////// //
	// / OVERRIDE METHODS //
	// //////////////// //

	/**
	 * Returns an instance of this SharedResource entity as a human readable string.
	 */
	@Override
	public String toString() {
		// The identity hash lets two instances with the same id be told apart in logs.
		return "[SharedResource " + this.getId() + " -- " + this.hashCode() + "]";
	}

	// / ///////// //
	// / CONTRACT //
	// //////// //
	
	@Override
	public String getType() { return "SharedResource"; }

	@Override
	public EntityDescriptor jsonToDescriptor(final InputStream in) throws EntityDeliveryServiceParserException { return null; }
	
	@Override
	public void setLastAccessedTime(final ModificationKey modificationKey, final long lastAccessedTime) {
		// The key is checked before locking, and the persisted flag is cleared only when the time
		// actually changes.
		if (!this.validateKey(modificationKey)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

		this._writeLock.lock();
		try {
			if (this._lastAccessedTime != lastAccessedTime) {
				this._lastAccessedTime = lastAccessedTime;
				this._persisted.set(false);
			}
		} finally {
			this._writeLock.unlock();
		}
	}

	@Override
	public long getLastAccessedTime() {
		this._readLock.lock();
		try {
			return this._lastAccessedTime;
		} finally {
			this._readLock.unlock();
		}
	}

	@Override
	public String getLocalStorageId() {
		this._readLock.lock();
		try {
			return this._localStorageId;
		} finally {
			this._readLock.unlock();
		}
	}

	public void setManifestJson(final ModificationKey modificationKey, 
			final Object caller, final ManifestJsonDescriptor manifestJson) {
		
		if (!this.validateKey(modificationKey)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		
		final List<PropertyChange<SharedResource>> changes = new ArrayList<PropertyChange<SharedResource>>();
		
		this._writeLock.lock();
		try {
			// Compares by reference, so an equal but distinct descriptor still counts as a change
			// and is dispatched.
			if (manifestJson != this._manifestJson) {
				changes.add(new PropertyChange<SharedResource>(this,
						"manifestJson",
						this._manifestJson,
						manifestJson,
						caller));
				this._manifestJson = manifestJson;
			}
		} finally {
			this._writeLock.unlock();
		}
		
		// The signal fires only when something changed, and only after the write lock is released,
		// so listeners run without that lock held.
		if (!changes.isEmpty()) {
			this._changedSignal.dispatch(changes);
		}
	}
	
	public ManifestJsonDescriptor getManifestJson() {
		this._readLock.lock();
		try{
			return this._manifestJson;
		} finally {
			this._readLock.unlock();
		}
	}
	
	/**
	 * This initializer runs for every instance, including those built by ormlite's no-arg
	 * constructor, and it calls the static _signalFactory, so static injection must finish before
	 * any SharedResource is constructed.
	 */
	private final SignalFactory.SignalImpl<List<PropertyChange<SharedResource>>> _changedSignal = _signalFactory.createSignal();
}
