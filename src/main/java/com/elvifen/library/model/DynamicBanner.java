/*
 * Banner entity stored through one ORMLite DAO shared by every instance, built from a parsed
 * descriptor and kept current by updateWith. An update runs under the instance write lock: it
 * compares the descriptor's folio link with the stored manifest href, collects property changes,
 * marks the object unpersisted, and dispatches the change list after unlocking unless suppressed.
 * Shared resources are queried from the database on first request and then served from memory.
 * postConstruct registers each instance in the DAO's object cache.
 */
package com.elvifen.library.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.enums.AccessState;
import com.elvifen.library.model.joins.DynamicBannerSharedResource;
import com.elvifen.library.model.joins.DynamicContentSharedResource;
import com.elvifen.library.model.vo.DynamicBannerDescriptor;
import com.elvifen.library.model.vo.EntityDescriptor;
import com.elvifen.library.model.vo.LinkDescriptor;
import com.elvifen.library.persistence.ModelObjectCache;
import com.elvifen.library.persistence.PersistenceManager;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.utils.EntityDeliveryServiceParser;
import com.elvifen.library.utils.EntityDeliveryServiceParserException;
import com.elvifen.library.utils.ModificationKey;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.inject.Inject;

@DatabaseTable
public class DynamicBanner extends DynamicContent<DynamicBanner>
{
	@Inject
	static PersistenceManager _persistenceManager;
	static Dao<DynamicBanner, String> _dao = null;
	public final static Object DATABASE_LOCK = new Object();
	
	/**
	 * Creates the DAO on the first call, with the table name DynamicBanner, and returns the same
	 * one afterwards; the static persistence manager must already be injected.
	 */
	public static Dao<DynamicBanner, String> getDao() throws SQLException
	{
		if(_dao == null)
		{
			_dao = _persistenceManager.createDao(DynamicBanner.class, "DynamicBanner");
		}
		return _dao;
	}
	
	@Inject
	EntityDeliveryServiceParser _entityParser;

	
	/**
	 * No-argument constructor that the injection adapter's get calls before filling the injected
	 * members.
	 */
	DynamicBanner()
	{
		
	}
	
	public DynamicBanner(DynamicBannerDescriptor descriptor)
	{
		super(descriptor);
		// A banner built from a descriptor always starts with free access.
		_accessState = AccessState.FREE;
		
		if(descriptor.links != null)
		{
			Map<String, LinkDescriptor> links = descriptor.links;
			// Only a link keyed folio sets the manifest href; with no such link the field is not
			// assigned here.
			if(links.containsKey("folio"))
			{
				_manifestHref = links.get("folio").href;
			}
		}
	}
	
	@Override
	public void postConstruct()
	{
		super.postConstruct();
		try
		{
			// Puts this instance into the cache under its id through silentPut; a SQLException is
			// only logged, so postConstruct still returns normally.
			ModelObjectCache _modelObjectCache = (ModelObjectCache)getInternalDao().getObjectCache();
			_modelObjectCache.silentPut(DynamicBanner.class, getId(), this);
		} catch(SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a DynamicContent to the ModelObjectCache");
		}

	}

	@Override
	protected Dao<DynamicBanner, String> getInternalDao() throws SQLException
	{
		return getDao();
	}
	
	@Override
	protected Object getDatabaseLock()
	{
		return DATABASE_LOCK;
	}
	
	@Override
	public String getType()
	{
		return "DynamicBanner";
	}
	
	@Override
	public EntityDescriptor jsonToDescriptor(InputStream input) throws EntityDeliveryServiceParserException
	{
		return _entityParser.parseDynamicBanner(input);
	}
	
	@Override
	public List<PropertyChange<DynamicBanner>> updateWith(ModificationKey key, Object source, EntityDescriptor entityDescriptor, boolean suppressChangeSignal)
	{
		// Any other descriptor type is rejected with IllegalArgumentException before the lock is
		// taken.
		if(entityDescriptor instanceof DynamicBannerDescriptor)
		{
			DynamicBannerDescriptor dynamicBannerDescriptor = (DynamicBannerDescriptor)entityDescriptor;
			List<PropertyChange<DynamicBanner>> changeList = new ArrayList<PropertyChange<DynamicBanner>>();
			
			_writeLock.lock();
			try
			{
				// Passing true keeps the superclass from dispatching on its own; its changes go
				// into the single list dispatched below.
				changeList = super.updateWith(key, source, entityDescriptor, true);
				// Calculated values are captured before the folio check so getCalculatedChanges
				// can compare them once the updates are applied.
				Queue<Object> calculatedPropertyValues = this.getCalculatedPropertyValues();
				
				if(dynamicBannerDescriptor.links != null)
				{
					Map<String, LinkDescriptor> links = dynamicBannerDescriptor.links;
					if(links.containsKey("folio"))
					{
						String folioManifest = links.get("folio").href;
						// Example: a stored href a and an incoming href b record a manifestHref
						// change from a to b; equal hrefs add nothing.
						if(!folioManifest.equals(_manifestHref))
						{
							PropertyChange<DynamicBanner> change = new PropertyChange<DynamicBanner>(this, "manifestHref", _manifestHref, folioManifest, source);
							changeList.add(change);
							
							_manifestHref = folioManifest;
						}
					}
				}
				
				changeList.addAll(this.getCalculatedChanges(calculatedPropertyValues, source));
				if(!changeList.isEmpty())
				{
					// Any recorded change marks the object as not yet persisted.
					_persisted.set(false);
				}
			} finally
			{
				_writeLock.unlock();
				
				//Only dispatch the change event if it's required.
				if(!changeList.isEmpty() && !suppressChangeSignal)
				{
					// Dispatch happens after unlocking, so listeners run without holding this
					// banner's write lock.
					_changedSignal.dispatch(changeList);
				}
			}
			return changeList;
		} else
		{
			throw new IllegalArgumentException("You must provide a DynamicBannerDescriptor to update a DynamicBanner");
		}
	}
	
	@Override
	public String toString()
	{
		return "[DynamicBanner " + this.getId() + " -- " + this.hashCode() + "]";
	}

	@Override
	public List<DynamicContentSharedResource> getSharedResources()
	{
		//Load the shared resources from the database only once.
		//Use a sychronized block to prevent race conditions.
		synchronized(_haveLoadedSharedResources)
		{
			// getAndSet lets only the first caller run the query; a failed query is logged and not
			// retried, since the flag stays true.
			if(!_haveLoadedSharedResources.getAndSet(true))
			{
				try
				{
					synchronized(DynamicBannerSharedResource.DATABASE_LOCK)
					{
						// Loads the rows whose dynamicContent column refers to this banner,
						// holding the shared-resource table's lock.
						_sharedResources.addAll(DynamicBannerSharedResource.getDao().queryBuilder().where().eq("dynamicContent", this).query());
					}
				} catch (SQLException e)
				{
					DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load DynamicBannerSharedResource from Database");
				}
			}
		}
		
		_readLock.lock();
		try
		{
			return _sharedResources;
		} finally
		{
			_readLock.unlock();
		}
	}

}
