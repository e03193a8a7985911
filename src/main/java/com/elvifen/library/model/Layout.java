/*
 * Persistent layout entity stored through ORMLite. It holds grid settings (type, cells per row,
 * margins, gutter, cell aspect ratio and background) and its joins to card templates. It is built
 * either empty, for database loading and injection, or from a LayoutDescriptor; postConstruct then
 * caches it and, when it is not yet persisted, creates its template joins and saves them on the
 * executor. updateWith merges a newer descriptor under the write lock, the getters read under the
 * read lock, and getCardTemplates loads joins from the database once when no descriptor supplied
 * them.
 */
package com.elvifen.library.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.factory.EntityFactory;
import com.elvifen.library.model.joins.LayoutCardTemplate;
import com.elvifen.library.model.vo.CardTemplateDescriptor;
import com.elvifen.library.model.vo.EntityDescriptor;
import com.elvifen.library.model.vo.LayoutDescriptor;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.refresh.EntityRefreshOperation;
import com.elvifen.library.operation.refresh.LayoutRefreshOperation;
import com.elvifen.library.persistence.ModelObjectCache;
import com.elvifen.library.persistence.PersistenceManager;
import com.elvifen.library.persistence.Persistent;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.EntityDeliveryServiceParser;
import com.elvifen.library.utils.EntityDeliveryServiceParserException;
import com.elvifen.library.utils.ModificationKey;
import com.elvifen.library.utils.PrimitiveUtils;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

//@formatter:off
/**
 * Layout data model object.
 */
@DatabaseTable
//@formatter:on
public class Layout extends Entity<Layout> implements Persistent
{
    // @formatter:off
    public static Dao<Layout, String> getDao() throws SQLException
    {
        // Creates the DAO lazily on first use from the statically injected persistence manager, so
        // static injection must have run before the first call.
        if (_dao == null)
        {
            _dao = _persistenceManager.createDao(Layout.class, "Layout");
        }
        return _dao;
    }

    @Inject
    static PersistenceManager _persistenceManager;

    static Dao<Layout, String> _dao = null;

    /**
     * Returned by getDatabaseLock, so the base class synchronizes layout database work on this
     * object.
     */
    public static final Object DATABASE_LOCK = new Object();
    
    @Inject EntityFactory _entityFactory;

    @Inject EntityDeliveryServiceParser _entityParser;

    @Inject SignalFactory _signalFactory;

    /**
     * Joins to card templates. postConstruct fills this list, updateWith replaces it, and
     * getCardTemplates loads it on demand.
     */
    private final List<LayoutCardTemplate> _templates = new ArrayList<LayoutCardTemplate>();

    /**
     * Holds the descriptors from construction until postConstruct turns them into joins. It stays
     * null for layouts built with the no-argument constructor.
     */
    private List<CardTemplateDescriptor> _cardTemplateDescriptors = null;

    private final AtomicBoolean _hasLoadedPublication = new AtomicBoolean(false);
    /**
     * Guards the one-time database load in getCardTemplates. It starts false for database-loaded
     * layouts and is set true when a descriptor supplied the templates.
     */
    private final AtomicBoolean _hasLoadedTemplates = new AtomicBoolean(false);

    // @formatter:off
    @DatabaseField(columnName = "layoutType") private String _layoutType;
    @DatabaseField(columnName = "cellsPerRow") private int _cellsPerRow;
    @DatabaseField(columnName = "lateralMargin") private String _lateralMargin;
    @DatabaseField(columnName = "topMargin") private String _topMargin;
    @DatabaseField(columnName = "gutter") private String _gutter;
    @DatabaseField(columnName = "cellAspectRatio") private float _cellAspectRatio;
    @DatabaseField(columnName = "backgroundColor") private int _backgroundColor;
    @DatabaseField(columnName = "useBackgroundImage") private boolean _useBackgroundImage;
    
    /**
     * Not a database column. It is created in postConstruct, so it is null until then.
     */
    private SignalFactory.SignalImpl<Void> _invalidateSignal;
    // @formatter:on

    public Layout()
    {
    }

    /**
     * Copies descriptor values into the fields. Card template descriptors come from the descriptor
     * itself or, failing that, from the otherData of its cardTemplates link. Both loaded flags are
     * set, so getCardTemplates does not query the database for this layout.
     */
    @SuppressWarnings("unchecked")
    public Layout(LayoutDescriptor desc)
    {
        super(desc);

        _layoutType = desc.layoutType;
        _cellsPerRow = PrimitiveUtils.safeAssign(desc.cellsPerLine);
        _lateralMargin = desc.lateralMargin;
        _topMargin = desc.topMargin;
        _gutter = desc.gutter;
        _cellAspectRatio = PrimitiveUtils.safeAssign(desc.cellAspectRatio);
        // A null colour becomes 0 instead of being unboxed.
        _backgroundColor = desc.backgroundColor != null ? desc.backgroundColor : 0;
        _useBackgroundImage = PrimitiveUtils.safeAssign(desc.useBackgroundImage);

        if (desc.cardTemplates != null)
        {
            _cardTemplateDescriptors = desc.cardTemplates;
        }
        else if (desc.links.get("cardTemplates") != null)
        {
            // otherData holds untyped values, hence the unchecked cast covered by the method's
            // suppression.
            _cardTemplateDescriptors = (List<CardTemplateDescriptor>) desc.links.get("cardTemplates").otherData.get("cardTemplates");
        }

        _hasLoadedTemplates.set(true);
        _hasLoadedPublication.set(true);
    }

    /**
     * The steps run in order: create the invalidate signal, put this instance into the DAO's
     * ModelObjectCache under its id, then build the joins. Joins are built only when the layout is
     * unpersisted and has descriptors. The join list fills synchronously, so getCardTemplates sees
     * it at once, while each join and its template are saved later on the executor.
     */
    @Override
    public void postConstruct()
    {
        super.postConstruct();
        _invalidateSignal = _signalFactory.createSignal();

        try
        {
            ModelObjectCache mOC = (ModelObjectCache) getDao().getObjectCache();
            mOC.silentPut(Layout.class, this.getId(), this);
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Layout to the ModelObjectCache");
        }

        if (!_persisted.get() && _cardTemplateDescriptors != null)
        {
            // The background task iterates this separate final list, which a later clear of
            // _templates by updateWith does not affect.
            final List<LayoutCardTemplate> joins = new ArrayList<LayoutCardTemplate>();
            for (CardTemplateDescriptor ctd : _cardTemplateDescriptors)
            {
                CardTemplate template = _entityFactory.getOrCreateCardTemplate(ctd);
                final LayoutCardTemplate join = _entityFactory.getOrCreateLayoutCardTemplate(this, template);
                _templates.add(join);
                joins.add(join);
            }

            _executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    for (LayoutCardTemplate join : joins)
                    {
                        // Each join is saved on its own; a failure is logged and the loop moves to
                        // the next join.
                        try
                        {
                            join.persist();
                            join.getCardTemplate().persist();
                        }
                        catch (SQLException e)
                        {
                            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add CardTemplate and Layout join!");
                        }
                    }
                }
            });
        }
    }

    @Override
    public String getType()
    {
        return "Layout";
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException
    {
        return _entityParser.parseLayout(json);
    }

    /**
     * Accepts only a LayoutDescriptor. Under the write lock, the base class first applies the
     * shared fields with its own signal suppressed. Each non-null descriptor field is then
     * compared with the current value, and a PropertyChange with the old and new values is
     * recorded before the value is assigned; null fields leave the current value alone. For
     * example, cellsPerRow 3 and cellsPerLine 4 records a change from 3 to 4, while a value of 3
     * records nothing.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<PropertyChange<Layout>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal)
    {
        if (!(desc instanceof LayoutDescriptor))
        {
            throw new IllegalArgumentException("You must provide a LayoutDescriptor to update a Layout");
        }

        LayoutDescriptor layoutDescriptor = (LayoutDescriptor) desc;

        _writeLock.lock();

        // Starts as an empty list so the finally block has a list to test even if the base update
        // throws.
        List<PropertyChange<Layout>> changeList = new ArrayList<PropertyChange<Layout>>();
        try
        {
            // Passing true stops the base class from dispatching, so listeners get one combined
            // list from this method.
            changeList = super.updateWith(key, caller, desc, true);
            if (layoutDescriptor.layoutType != null && !layoutDescriptor.layoutType.equals(_layoutType))
            {
                changeList.add(new PropertyChange<Layout>(this, "layoutType", _layoutType, layoutDescriptor.layoutType, caller));
                _layoutType = layoutDescriptor.layoutType;
            }

            // _cellsPerRow is autoboxed for equals, so the two are compared by value.
            if (layoutDescriptor.cellsPerLine != null && !layoutDescriptor.cellsPerLine.equals(_cellsPerRow))
            {
                changeList.add(new PropertyChange<Layout>(this, "cellsPerRow", _cellsPerRow, layoutDescriptor.cellsPerLine, caller));
                _cellsPerRow = layoutDescriptor.cellsPerLine;
            }

            if (layoutDescriptor.lateralMargin != null && !layoutDescriptor.lateralMargin.equals(_lateralMargin))
            {
                changeList.add(new PropertyChange<Layout>(this, "lateralMargin", _lateralMargin, layoutDescriptor.lateralMargin, caller));
                _lateralMargin = layoutDescriptor.lateralMargin;
            }

            if (layoutDescriptor.topMargin != null && !layoutDescriptor.topMargin.equals(_topMargin))
            {
                changeList.add(new PropertyChange<Layout>(this, "topMargin", _topMargin, layoutDescriptor.topMargin, caller));
                _topMargin = layoutDescriptor.topMargin;
            }

            if (layoutDescriptor.gutter != null && !layoutDescriptor.gutter.equals(_gutter))
            {
                changeList.add(new PropertyChange<Layout>(this, "gutter", _gutter, layoutDescriptor.gutter, caller));
                _gutter = layoutDescriptor.gutter;
            }

            if (layoutDescriptor.cellAspectRatio != null && !layoutDescriptor.cellAspectRatio.equals(_cellAspectRatio))
            {
                changeList.add(new PropertyChange<Layout>(this, "cellAspectRatio", _cellAspectRatio, layoutDescriptor.cellAspectRatio, caller));
                _cellAspectRatio = layoutDescriptor.cellAspectRatio;
            }

            if (layoutDescriptor.backgroundColor != null && !layoutDescriptor.backgroundColor.equals(_backgroundColor))
            {
                changeList.add(new PropertyChange<Layout>(this, "backgroundColor", _backgroundColor, layoutDescriptor.backgroundColor, caller));
                _backgroundColor = layoutDescriptor.backgroundColor;
            }

            if (layoutDescriptor.useBackgroundImage != null && !layoutDescriptor.useBackgroundImage.equals(_useBackgroundImage))
            {
                changeList.add(new PropertyChange<Layout>(this, "useBackgroundImage", _useBackgroundImage, layoutDescriptor.useBackgroundImage, caller));
                _useBackgroundImage = layoutDescriptor.useBackgroundImage;
            }
            
            // When the descriptor links card templates, the join list is rebuilt from them. Each
            // template and join is persisted on the calling thread while the write lock is held,
            // and these template changes add nothing to changeList.
            if (desc.links.get("cardTemplates") != null)
            {
                List<CardTemplateDescriptor> cardTemplateDescriptors = (List<CardTemplateDescriptor>) desc.links.get("cardTemplates").otherData.get("cardTemplates");
    
                _templates.clear();
    
                for (CardTemplateDescriptor ctd : cardTemplateDescriptors)
                {
                    try
                    {
                        CardTemplate template = _entityFactory.getOrCreateCardTemplate(ctd);
                        LayoutCardTemplate join = _entityFactory.getOrCreateLayoutCardTemplate(this, template);
    
                        template.persist();
                        join.persist();
                        _templates.add(join);
                    }
                    catch (SQLException e)
                    {
                        // A failing template is logged and left out of _templates, and the
                        // remaining templates are still processed.
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add CardTemplate and Layout join!");
                    }
                }
            }

            // Any recorded change marks the entity as not persisted.
            if (!changeList.isEmpty())
            {
                _persisted.set(false);
            }
        }
        finally
        {
            _writeLock.unlock();
            // The dispatch happens after unlock, so listeners run without this entity's write lock
            // held, and only once for the whole list.
            if (!changeList.isEmpty() && !suppressChangeSignal)
            {
                _changedSignal.dispatch(changeList);
            }
        }
        return changeList;
    }

    /**
     * Runs under _refreshLock so that concurrent callers share one refresh. A running
     * LayoutRefreshOperation is returned as it is; otherwise a new one is created and started on
     * the executor.
     */
    @Override
    public EntityRefreshOperation refresh()
    {
        synchronized (_refreshLock)
        {
            EntityRefreshOperation operation;
            Operation op = getCurrentStateChangingOperation();

            if (op instanceof LayoutRefreshOperation)
            {
                operation = (LayoutRefreshOperation) op;
            }
            else
            {
                op = _operationFactory.createLayoutRefreshOperation(this);
                try
                {
                    op.start(_executor);
                }
                catch (Operation.DoubleStartException e)
                {
                    // The operation was created just above, so this case is only logged.
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }
                operation = (EntityRefreshOperation) op;
            }

            return operation;
        }
    }

    /**
     * Each getter reads its field under the read lock, so it never reads while updateWith holds
     * the write lock.
     */
    public int getBackgroundColor()
    {
        _readLock.lock();
        try 
        {
            return _backgroundColor;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean useBackgroundImage()
    {
        _readLock.lock();
        try 
        {
            return _useBackgroundImage;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public int getCellsPerRow()
    {
        _readLock.lock();
        try
        {
            return _cellsPerRow;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getLateralMargin()
    {
        _readLock.lock();
        try
        {
            return _lateralMargin;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getTopMargin()
    {
        _readLock.lock();
        try
        {
            return _topMargin;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getGutter()
    {
        _readLock.lock();
        try
        {
            return _gutter;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public float getCellAspectRatio()
    {
        _readLock.lock();
        try
        {
            return _cellAspectRatio;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Loads the joins from the database only on the first call for a layout whose flag is still
     * false; getAndSet inside the flag's monitor lets a single caller run the query. A failed
     * query is logged and not retried. The result is the internal list itself, so it reflects
     * later changes made by updateWith.
     */
    public List<LayoutCardTemplate> getCardTemplates()
    {
        synchronized (_hasLoadedTemplates)
        {
            if (!_hasLoadedTemplates.getAndSet(true))
            {
                synchronized (CardTemplate.DATABASE_LOCK)
                {
                    try
                    {
                        _templates.clear();
                        // Runs while holding CardTemplate's database lock and matches the layoutId
                        // column against this layout.
                        _templates.addAll(LayoutCardTemplate.getDao().queryForEq("layoutId", this));
                    }
                    catch (SQLException e)
                    {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load LayoutCardTemplates from Database for: " + this);
                    }
                }
            }
        }

        _readLock.lock();
        try
        {
            return _templates;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * A linear scan over getCardTemplates, so it can trigger the one-time load; matching uses the
     * card template's equals.
     */
    public boolean hasTemplate(CardTemplate template)
    {
        for (LayoutCardTemplate lct : getCardTemplates())
            if (lct.getCardTemplate().equals(template))
                return true;
        return false;
    }

    public Signal<Void> getInvalidateSignal()
    {
        return _invalidateSignal;
    }

    /**
     * Dispatches null on the invalidate signal, so postConstruct must have run first.
     */
    public void invalidate()
    {
        _invalidateSignal.dispatch(null);
    }

    /**
     * Hook for the Entity base class, which gets the shared static DAO here.
     */
    @Override
    protected Dao<Layout, String> getInternalDao() throws SQLException
    {
        return getDao();
    }

    @Override
    protected Object getDatabaseLock()
    {
        return DATABASE_LOCK;
    }
}
