/*
 * Product entitlement stored through an ORMLite DAO keyed by product id; an access ticket marks it
 * as a real entitlement. Field reads and writes go through a read-write lock, and the sources list
 * is stored as one comma-joined string. The static DAO is created lazily from the statically
 * injected PersistenceManager. postConstruct puts loaded objects into the model object cache,
 * while persist and unpersist save or delete the row. All three do nothing unless an access ticket
 * is present.
 */
package com.elvifen.library.entitlement;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.persistence.ModelObjectCache;
import com.elvifen.library.persistence.PersistenceManager;
import com.elvifen.library.persistence.Persistent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@SuppressWarnings("javadoc")
@DatabaseTable
public class Entitlement implements Persistent
{
	@Inject
	static PersistenceManager _persistenceManager;
	/**
	 * Cached after the first getDao call; _persistenceManager must already be injected when that
	 * call happens.
	 */
	static Dao<Entitlement, String> _dao = null;
	
	public static Dao<Entitlement, String> getDao()
			throws SQLException
	{
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(Entitlement.class);
		}
		return _dao;
	}
	
	/**
	 * Product id is the primary key, so createOrUpdate replaces any stored row for the same
	 * product.
	 */
	@DatabaseField(columnName = "productId", id = true) private String _productId = null;
	/**
	 * The whole source list lives in one comma-joined column; see setSources and getSources.
	 */
	@DatabaseField(columnName = "sources") private String _sources = null;
	@DatabaseField(columnName = "subscriberId") private String _subscriberId = null;
	@DatabaseField(columnName = "subscriberType") private String _subscriberType = null;
	@DatabaseField(columnName = "duration") private long _duration = 0;
	@DatabaseField(columnName = "timeStamp") private long _timeStamp = 0;
	@DatabaseField(columnName = "accessTicket") private String _accessTicket = null;
	@DatabaseField(columnName = "signature") private String _signature = null;
	@DatabaseField(columnName = "signingKeyId") private String _signingKeyId = null;
	
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _readLock = _lock.readLock();
	protected final Lock _writeLock = _lock.writeLock();
	
	/**
	 * Serializes DAO writes for this object in persist and unpersist, separately from the field
	 * lock.
	 */
	private final Object _persistenceLock = new Object();
	/**
	 * Starts false for objects built from a descriptor or by the no-argument constructor, so
	 * postConstruct still runs for them.
	 */
	private boolean _hasPostConstructed = false;
	
	/**
	 * Used by ORMLite and the Dagger binding; leaves every field at its default value.
	 */
	Entitlement()
	{
	}
	
	public Entitlement(EntitlementDescriptor entitlementDescriptor)
	{
		if (entitlementDescriptor != null)
		{
			_productId = entitlementDescriptor.productId;
			_subscriberId = entitlementDescriptor.subscriberId;
			_subscriberType = entitlementDescriptor.subscriberType;
			_duration = entitlementDescriptor.duration;
			_timeStamp = entitlementDescriptor.timeStamp;
			_accessTicket = entitlementDescriptor.accessTicket;
			_signature = entitlementDescriptor.signature;
			_signingKeyId = entitlementDescriptor.signingKeyId;
			setSources(entitlementDescriptor.sources);
		}
		else
		{
			// A null descriptor yields an empty object already flagged as post-constructed, so
			// shouldPostConstruct returns false for it.
			_hasPostConstructed = true;
		}
	}
	
	public boolean isEntitlement()
	{
		// Only objects with an access ticket count; caching, persisting and deleting skip all
		// others.
		return _accessTicket != null;
	}
	
	public void setSources(List<String> sources)
	{
		_writeLock.lock();
		try
		{
			// Example: a list of a and b is stored as "a,b", while null or an empty list stores
			// null. Any entry containing a comma splits into extra entries when read back.
			if (sources != null && sources.isEmpty() == false)
			{
				_sources = Joiner.on(',').join(sources);
			}
			else
			{
				_sources = null;
			}
		}
		finally
		{
			_writeLock.unlock();
		}
	}
	
	public String getProductId()
	{
		_readLock.lock();
		try
		{
			return _productId;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	public String getSubscriberId()
	{
		_readLock.lock();
		try
		{
			return _subscriberId;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	public String getSubscriberType()
	{
		_readLock.lock();
		try
		{
			return _subscriberType;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	public String getAccessTicket()
	{
		_readLock.lock();
		try
		{
			return _accessTicket;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	public String getSignature()
	{
		_readLock.lock();
		try
		{
			return _signature;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	public String getSigningKeyId()
	{
		_readLock.lock();
		try
		{
			return _signingKeyId;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	public List<String> getSources()
	{
		_readLock.lock();
		try
		{
			if (_sources != null)
			{
				// "a,b" becomes a new list holding a and b. Each call returns a fresh mutable
				// list, so callers can change it without affecting this object.
				return Lists.newArrayList(Splitter.on(',').split(_sources));
			}
			return new ArrayList<String>();
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	@Override
	public String toString()
	{
		// Returns the access ticket, which is null for non-entitlements.
		return _accessTicket;
	}
	
	@Override
	public int hashCode()
	{
		// Hash and equality both use only product id and access ticket, so they stay consistent
		// with each other; all other fields are ignored.
		return Objects.hashCode(_productId, _accessTicket);
	}
	
	@Override
	public boolean equals(Object object)
	{
		if (object instanceof Entitlement)
		{
			Entitlement other = (Entitlement) object;
			return Objects.equal(_productId, other._productId)
					&& Objects.equal(_accessTicket, other._accessTicket);
		}
		return false;
	}
	
	public boolean isExpired()
	{
		_readLock.lock();
		try
		{
			// Example: timestamp 1000, duration 500 and now 1600 give 600 > 500, so the
			// entitlement is expired; at exactly 1500 it is not. Both values must be in
			// milliseconds to match currentTimeMillis.
			return System.currentTimeMillis() - _timeStamp > _duration;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	@Override
	public void postConstruct()
	{
		// Non-entitlements keep the flag false, so shouldPostConstruct keeps returning true for
		// them.
		if (isEntitlement())
		{
			_hasPostConstructed = true;
			try
			{
				// Casts the DAO's object cache to ModelObjectCache, then silentPut registers this
				// instance under its product id.
				ModelObjectCache modelObjectCache = (ModelObjectCache) getDao().getObjectCache();
				modelObjectCache.silentPut(Entitlement.class, _productId, this);
			}
			catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an Entitlement to the ModelObjectCache");
			}
		}
	}
	
	@Override
	public boolean shouldPostConstruct()
	{
		return _hasPostConstructed == false;
	}
	
	@Override
	public void persist()
	{
		if (isEntitlement())
		{
			// The read lock keeps fields stable during the write. Because persist calls share that
			// read lock, _persistenceLock stops two of them from writing at once.
			_readLock.lock();
			try
			{
				synchronized (_persistenceLock)
				{
					try
					{
						getDao().createOrUpdate(this);
					}
					catch (SQLException e)
					{
						DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist entitlement to database");
					}
				}
			}
			finally
			{
				_readLock.unlock();
			}
		}
	}
	
	public void unpersist()
	{
		if (isEntitlement())
		{
			// The write lock blocks readers and persist until the delete finishes. In both persist
			// and unpersist, SQL failures are logged rather than thrown.
			_writeLock.lock();
			try
			{
				synchronized (_persistenceLock)
				{
					try
					{
						getDao().delete(this);
					}
					catch (SQLException e)
					{
						DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to remove entitlement from database");
					}
				}
			}
			finally
			{
				_writeLock.unlock();
			}
		}
	}
}
