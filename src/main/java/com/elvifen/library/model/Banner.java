package com.elvifen.library.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.vo.BannerDescriptor;
import com.elvifen.library.model.vo.EntityDescriptor;
import com.elvifen.library.persistence.ModelObjectCache;
import com.elvifen.library.persistence.PersistenceManager;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.utils.EntityDeliveryServiceParser;
import com.elvifen.library.utils.EntityDeliveryServiceParserException;
import com.elvifen.library.utils.ModificationKey;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

/**
 * A static banner: a content element shown as an image card. Its tap action says what a tap does;
 * for WEB_LINK the banner's url (a web, file, navto or goto link) is opened.
 */
@DatabaseTable
public class Banner extends ContentElement<Banner>
{
	@Inject
	static PersistenceManager _persistenceManager;
	static Dao<Banner, String> _dao = null;
	public final static Object DATABASE_LOCK = new Object();

	/**
	 * Creates the DAO on first call and returns that same instance afterwards. Static injection
	 * must have set _persistenceManager before the first call.
	 */
	public static Dao<Banner, String> getDao() throws SQLException
	{
		if(_dao == null)
		{
			_dao = _persistenceManager.createDao(Banner.class, "Banner");
		}
		return _dao;
	}

	/**
	 * What a tap on the banner does: nothing, or open the banner's link. The delivery service says
	 * "none" for the first; any other tap action opens the link, whose scheme (http, file, navto,
	 * goto) says where it goes.
	 */
	public enum TapAction
	{
		NONE,
		WEB_LINK;

		/**
		 * Null, empty or "none" (any case) gives NONE, anything else WEB_LINK.
		 */
		public static TapAction parse(String value)
		{
			return value == null || value.isEmpty() || "none".equalsIgnoreCase(value) ? NONE : WEB_LINK;
		}
	}

	@Inject
	EntityDeliveryServiceParser _entityParser;

	@DatabaseField(columnName = "tapAction")
	private TapAction _tapAction;

	Banner()
	{
	}

	public Banner(BannerDescriptor descriptor)
	{
		super(descriptor);
		_tapAction = TapAction.parse(descriptor.tapAction);
	}

	@Override
	public void postConstruct()
	{
		super.postConstruct();
		try
		{
			// Registers this instance in the DAO's object cache under its id, so later lookups of
			// that id return it. A failure is only logged.
			ModelObjectCache modelObjectCache = (ModelObjectCache) getInternalDao().getObjectCache();
			modelObjectCache.silentPut(Banner.class, getId(), this);
		}
		catch(SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Banner to the ModelObjectCache");
		}
	}

	@Override
	protected Dao<Banner, String> getInternalDao() throws SQLException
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
		return "Banner";
	}

	@Override
	public EntityDescriptor jsonToDescriptor(InputStream input) throws EntityDeliveryServiceParserException
	{
		return _entityParser.parseBanner(input);
	}

	@Override
	public List<PropertyChange<Banner>> updateWith(ModificationKey key, Object source, EntityDescriptor entityDescriptor, boolean suppressChangeSignal)
	{
		if(!(entityDescriptor instanceof BannerDescriptor))
		{
			throw new IllegalArgumentException("You must provide a BannerDescriptor to update a Banner");
		}

		List<PropertyChange<Banner>> changeList;

		_writeLock.lock();
		try
		{
			// Base changes are collected with their signal suppressed, so listeners get base and
			// banner changes in one dispatch.
			changeList = super.updateWith(key, source, entityDescriptor, true);

			String tapActionValue = ((BannerDescriptor) entityDescriptor).tapAction;
			if(tapActionValue != null)
			{
				TapAction tapAction = TapAction.parse(tapActionValue);
				if(tapAction != _tapAction)
				{
					changeList.add(new PropertyChange<Banner>(this, "tapAction", _tapAction, tapAction, source));
					_tapAction = tapAction;
				}
			}

			if(!changeList.isEmpty())
			{
				_persisted.set(false);
			}
		}
		finally
		{
			_writeLock.unlock();
		}

		if(!changeList.isEmpty() && !suppressChangeSignal)
		{
			_changedSignal.dispatch(changeList);
		}
		return changeList;
	}

	public TapAction getTapAction()
	{
		_readLock.lock();
		try
		{
			return _tapAction;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * A banner can be shown once its document has been read, i.e. while it is not a shell.
	 */
	public boolean isFunctional()
	{
		return !isShell();
	}

	/**
	 * The link a WEB_LINK tap opens: the banner's url.
	 */
	public String getWebLinkUrl()
	{
		return getUrl();
	}
}
