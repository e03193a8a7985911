package com.elvifen.library.model.preflight;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.persistence.ModelObjectCache;
import com.elvifen.library.persistence.PersistenceManager;
import com.elvifen.library.persistence.Persistent;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * A higher-level grouping of accounts.
 */
@DatabaseTable
public class MasterAccount implements Persistent, Comparable<MasterAccount> {

	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _readLock = _lock.readLock();
	protected final Lock _writeLock = _lock.writeLock();

	private boolean _hasPostConstructed = false;

	@Inject
	static PersistenceManager _persistenceManager;
	static Dao<MasterAccount, String> _dao = null;

	/**
	 * Requires the static _persistenceManager to have been injected first. The DAO is created on
	 * the first call and reused after that.
	 */
	public static Dao<MasterAccount, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(MasterAccount.class);
		}
		return _dao;
	}

	/**
	 *  Lock guarding writes of MasterAccount records to the database.
	 */
	public static final Object DATABASE_LOCK = new Object();

	/**
	 * Whether or not this account has been persisted since its instantiation.
	 */
	protected final AtomicBoolean _persisted = new AtomicBoolean(false);

	/**
	 * Whether or not this account has been unpersisted since its creation.
	 */
	private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

	/**
	 * When the publication's info is updated elsewhere, set _persisted to false.
	 */
	private final Signal.Handler<String> _publicationsChangedHandler = new Signal.Handler<String>() {
		@Override
		public void onDispatch(String data) {
			// Publications are stored serialized inside this account's row, so a logo change makes
			// the stored row stale. Clearing the flag lets the next persist() write again.
			_persisted.set(false);
		}
	};

	/**
	 * The account's id.
	 */
	@DatabaseField(columnName = "id", id = true)
	private String _id;

	/**
	 * The account's title.
	 */
	@DatabaseField(columnName = "title")
	private String _title;

	/**
	 * List of permissions for this account.
	 */
	@DatabaseField(columnName = "permissions", dataType = DataType.SERIALIZABLE)
	private ArrayList<String> _permissions;

	/**
	 *  List of publications for this account.
	 */
	@DatabaseField(columnName = "publications", dataType = DataType.SERIALIZABLE)
	private ArrayList<PreflightPublication> _publications;

	@Inject
	BackgroundExecutor _executor;

	/**
	 * Constructor for ORMLite usage.
	 */
	public MasterAccount() {
	}

	/**
	 * public constructor.
	 * @param id An id for the account
	 * @param title A title for the account
	 * @param permissions the permission to access this.
	 * @param publications a list of authorized publications
	 */
	public MasterAccount(String id, String title, ArrayList<String> permissions, ArrayList<PreflightPublication> publications) {
		_id = id;
		_title = title;
		_permissions = permissions;
		_publications = publications;
	}

	/**
	 * Returns the title for this account.
	 * @return the title for this account.
	 */
	public String getTitle() {
		return _title;
	}

	/**
	 * Returns the permissions list for this account.
	 * @return the permissions list for this account.
	 */
	public List<String> getPermissions() {
		return _permissions;
	}

	/**
	 * Returns the list of publications.
	 * @return the list of publications.
	 */
	public List<PreflightPublication> getPublications() {
		return _publications;
	}

	@Override
	public void postConstruct() {
		// This is set before the cache put, so shouldPostConstruct() returns false even if that
		// put fails.
		_hasPostConstructed = true;
		// Registers this instance in the DAO's object cache under _id. A failure is only logged,
		// and listener registration still runs.
		try {
			((ModelObjectCache) getDao().getObjectCache()).silentPut(MasterAccount.class, _id, this);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an MasterAccount to the ModelObjectCache");
		}

		// Listen for logo updates so this account gets persisted again.
		for (PreflightPublication pub : _publications) {
			// Requires a non-null publication list. Each publication's logo signal is wired to the
			// handler above.
			pub.getLogoChangedSignal().add(_publicationsChangedHandler);
		}
	}

	@Override
	public boolean shouldPostConstruct() {
		return !_hasPostConstructed;
	}

	@Override
	public void persist() throws SQLException {
		// A read lock lets several persist calls run at once. The atomic flag picks the one that
		// writes, and DATABASE_LOCK serializes writes across all accounts.
		_readLock.lock();
		try {
			// Only the first call after construction, or after a logo change, reaches the
			// database. Later calls return at once.
			if (!_persisted.getAndSet(true)) { // true if this is a redundant call to persist
				if (!_unpersisted.get()) { // record has been deleted, so don't save it again!
					synchronized (DATABASE_LOCK) {
						try {
							getDao().createOrUpdate(this);
						} catch (SQLException e) {
							_persisted.set(false);
							throw e;
						}
					}
					DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%x persisted.",
							getClass().getSimpleName(),
							_id,
							hashCode());
				}
			}
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Queues a runnable on the BackgroundExecutor to persist this on a background thread instead of
	 * the current one. Does not force persist if the account has already been persisted in memory.
	 */
	public void backgroundPersist() {
		_executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Failures are logged and not rethrown, so the caller is never told the write
					// failed.
					persist();
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist account [%s]", MasterAccount.this);
				}
			}
		});
	}

	@Override
	public int compareTo(MasterAccount another) {
		// Case-insensitive title order; both titles must be non-null.
		return _title.compareToIgnoreCase(another._title);
	}
}
