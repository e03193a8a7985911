/*
 * Creates ORMLite data access objects for model classes and wraps them so that each operation
 * passes through one checkpoint. createDao with an id class makes the table if it is missing,
 * builds the DAO from the helper's connection source, and attaches the injected shared object
 * cache. The one- and two-argument overloads then wrap that DAO in CacheDao or EntityDao, using
 * String ids. CacheDao forwards each Dao method to the wrapped DAO after calling
 * DpsUIThreadCatcher.catchMeIfYouCan, and its queryForId looks in the attached object cache before
 * it queries.
 */
package com.elvifen.library.persistence;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.dao.RawRowObjectMapper;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.GenericRowMapper;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.support.DatabaseResults;
import com.j256.ormlite.table.ObjectFactory;
import com.j256.ormlite.table.TableUtils;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Entity;
import com.elvifen.library.utils.performance.DpsUIThreadCatcher;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Database manager to handle creation of ORM-lite DAO object and contains methods for managing and
 * access to the data in the database.
 */
@Singleton
public class PersistenceManager {

    /**
     * Supplies the connection source used for table creation, DAO creation and clearing. It is
     * read on every call rather than stored, so each DAO is bound to whatever source it returns at
     * creation time.
     */
    @Inject
    ApplicationOpenHelper _helper;

    /**
     * One cache instance is attached to every DAO built by createDao, so all DAOs from this
     * manager share it. CacheDao.queryForId reads from it by class and id.
     */
    @Inject
    ModelObjectCache _modelObjectCache;

    /**
     * Empty constructor for injection; the two fields are filled in by the injector after
     * construction, so an instance made outside injection has a null helper.
     */
    @Inject
    public PersistenceManager() {
    }

    /**
     * Table creation runs before DaoManager.createDao so that the table exists the first time the
     * DAO is used. If either step throws SQLException, it propagates and no cache is attached.
     */
    public <T, ID> Dao<T, ID> createDao(Class<T> clazz, Class<ID> id) throws SQLException {
        ConnectionSource source = _helper.getConnectionSource();
        TableUtils.createTableIfNotExists(source, clazz);
        Dao<T, ID> dao = DaoManager.createDao(source, clazz);
        // Attaching the shared cache here is what lets CacheDao.queryForId find objects without a
        // query; replacing it later through setObjectCache changes which cache that lookup reads.
        dao.setObjectCache(_modelObjectCache);
        return dao;
    }

    /**
     * Deletes all rows of the class's table but keeps the table itself. A SQLException is logged
     * under the database category and swallowed, so callers get no signal of failure and must not
     * assume the table is empty afterwards.
     */
    public void clearTable(Class<?> clazz) {
        try {
            TableUtils.clearTable(_helper.getConnectionSource(), clazz);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to clear table");
        }
    }

    /*
     Return a wrapper for the Dao object.
     This wrapper also enables the framework to apply additional logic and features to Dao
     operations easily.
     */
    public <T> Dao<T, String> createDao(Class<T> clazz) throws SQLException {
        // Builds the raw DAO with String ids through the two-class createDao, so the table and
        // shared cache are set up first, then wraps it. The data class is passed on as the key
        // type for cache lookups.
        return new CacheDao<T, String>(createDao(clazz, String.class), clazz);
    }

    public <T extends Entity> Dao<T, String> createDao(Class<T> clazz, String name)
            throws SQLException {
        // Same setup as the one-argument overload, limited to Entity subclasses, with the given
        // name kept in the EntityDao.
        return new EntityDao<T>(createDao(clazz, String.class), clazz, name);
    }

    /**
     * CacheDao for Entity types with String ids; apart from the name it stores, its behaviour in
     * the code here is that of CacheDao.
     */
    public static class EntityDao<T extends Entity> extends CacheDao<T, String> {
        private static final String DELIMITER = "::::";
        private String _className;

        public EntityDao(Dao<T, String> dao, Class<T> clazz, String name) {
            super(dao, clazz);
            _className = name;
        }

        @Override
        public T queryForId(String id) throws SQLException {
            // Defers to CacheDao.queryForId, so the cache-first lookup still applies to entities.
            return super.queryForId(id);
        }

    }

    /**
     * Holds no state besides the wrapped DAO and data class. Results, exceptions and the closing
     * duties of returned iterators are therefore exactly those of the wrapped DAO. A method added
     * here must keep the catcher call first so the check is not skipped.
     */
    public static class CacheDao<T, ID> implements Dao<T, ID> {

        private Dao<T, ID> _dao;
        /**
         * Class used as the key type for cache lookups in queryForId. It must be the class the
         * cached objects are stored under, or every lookup misses and falls through to a query.
         */
        private Class<T> _clazz;

        public CacheDao(Dao<T, ID> dao, Class<T> clazz) {
            _dao = dao;
            _clazz = clazz;
        }

        public T queryForId(ID id) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            // getObjectCache also goes through the wrapper, so the catcher runs twice per call. It
            // yields null when caching is turned off on the wrapped DAO.
            ObjectCache cache = getObjectCache();
            // Example: if the cache already holds the object for class Book and id "42", that
            // object is returned and no SQL runs.
            T ret = cache == null ? null : cache.<T, ID>get(_clazz, id);
            // A cache miss, or no cache, falls through to the wrapped DAO, which returns null when
            // no row has that id. This wrapper does not put the result into the cache itself.
            if (ret == null) {
                ret = _dao.queryForId(id);
            }
            return ret;
        }

        /**
         * Returns only the first row the query matches, or null when it matches none.
         */
        public T queryForFirst(PreparedQuery<T> preparedQuery) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryForFirst(preparedQuery);
        }

        public List<T> queryForAll() throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryForAll();
        }

        /**
         * fieldName is the column compared for equality with value; every matching row is
         * returned.
         */
        public List<T> queryForEq(String fieldName, Object value) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryForEq(fieldName, value);
        }

        public List<T> queryForMatching(T matchObj) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryForMatching(matchObj);
        }

        /**
         * The Args variants bind the values as SQL arguments instead of writing them into the
         * statement text.
         */
        public List<T> queryForMatchingArgs(T matchObj) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryForMatchingArgs(matchObj);
        }

        public List<T> queryForFieldValues(Map<String, Object> fieldValues) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryForFieldValues(fieldValues);
        }

        public List<T> queryForFieldValuesArgs(Map<String, Object> fieldValues) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryForFieldValuesArgs(fieldValues);
        }

        public T queryForSameId(T data) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryForSameId(data);
        }

        /**
         * The returned builder belongs to the wrapped DAO, so statements it runs on its own do not
         * pass through this wrapper's checks.
         */
        public QueryBuilder<T, ID> queryBuilder() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryBuilder();
        }

        public UpdateBuilder<T, ID> updateBuilder() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.updateBuilder();
        }

        public DeleteBuilder<T, ID> deleteBuilder() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.deleteBuilder();
        }

        public List<T> query(PreparedQuery<T> preparedQuery) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.query(preparedQuery);
        }

        public int create(T data) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.create(data);
        }

        /**
         * Returns the existing row when one with the same id exists; otherwise creates data and
         * returns it.
         */
        public T createIfNotExists(T data) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.createIfNotExists(data);
        }

        /**
         * The status tells whether a row was created or updated, along with the number of rows
         * changed.
         */
        public CreateOrUpdateStatus createOrUpdate(T data) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.createOrUpdate(data);
        }

        public int update(T data) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.update(data);
        }

        /**
         * Rewrites the row's id column to newId; the returned count is the number of rows changed.
         */
        public int updateId(T data, ID newId) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.updateId(data, newId);
        }

        public int update(PreparedUpdate<T> preparedUpdate) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.update(preparedUpdate);
        }

        public int refresh(T data) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.refresh(data);
        }

        public int delete(T data) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.delete(data);
        }

        public int deleteById(ID id) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.deleteById(id);
        }

        public int delete(Collection<T> datas) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.delete(datas);
        }

        public int deleteIds(Collection<ID> ids) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.deleteIds(ids);
        }

        public int delete(PreparedDelete<T> preparedDelete) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.delete(preparedDelete);
        }

        /**
         * Returned iterators hold an open database cursor until they are fully iterated or closed;
         * closeLastIterator closes the most recent one.
         */
        public CloseableIterator<T> iterator() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.iterator();
        }

        public CloseableIterator<T> iterator(int resultFlags) {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.iterator(resultFlags);
        }

        public CloseableIterator<T> iterator(PreparedQuery<T> preparedQuery) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.iterator(preparedQuery);
        }

        public CloseableIterator<T> iterator(PreparedQuery<T> preparedQuery, int resultFlags) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.iterator(preparedQuery, resultFlags);
        }

        public CloseableWrappedIterable<T> getWrappedIterable() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.getWrappedIterable();
        }

        public CloseableWrappedIterable<T> getWrappedIterable(PreparedQuery<T> preparedQuery) {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.getWrappedIterable(preparedQuery);
        }

        public void closeLastIterator() throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.closeLastIterator();
        }

        public GenericRawResults<String[]> queryRaw(String query, String... arguments)
                throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryRaw(query, arguments);
        }

        public <UO> GenericRawResults<UO> queryRaw(String query, RawRowMapper<UO> mapper,
                                                   String... arguments) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryRaw(query, mapper, arguments);
        }

        public <UO> GenericRawResults<UO> queryRaw(String query, DataType[] columnTypes,
                                                   RawRowObjectMapper<UO> mapper, String... arguments)
                throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryRaw(query, columnTypes, mapper, arguments);
        }

        public GenericRawResults<Object[]> queryRaw(String query, DataType[] columnTypes,
                                                    String... arguments) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryRaw(query, columnTypes, arguments);
        }

        /**
         * Returns the first column of the first result row as a long, which suits counts and sums.
         */
        public long queryRawValue(String query, String... arguments) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryRawValue(query, arguments);
        }

        public int executeRaw(String statement, String... arguments) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.executeRaw(statement, arguments);
        }

        public int executeRawNoArgs(String statement) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.executeRawNoArgs(statement);
        }

        public int updateRaw(String statement, String... arguments) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.updateRaw(statement, arguments);
        }

        /**
         * Runs the callable using the wrapped DAO's batch handling and passes back its result. Any
         * exception from the callable propagates, which is why this method throws Exception.
         */
        public <CT> CT callBatchTasks(Callable<CT> callable) throws Exception {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.callBatchTasks(callable);
        }

        public String objectToString(T data) {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.objectToString(data);
        }

        public boolean objectsEqual(T data1, T data2) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.objectsEqual(data1, data2);
        }

        public ID extractId(T data) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.extractId(data);
        }

        public Class<T> getDataClass() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.getDataClass();
        }

        public FieldType findForeignFieldType(Class<?> clazz) {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.findForeignFieldType(clazz);
        }

        public boolean isUpdatable() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.isUpdatable();
        }

        public boolean isTableExists() throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.isTableExists();
        }

        public long countOf() throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.countOf();
        }

        public long countOf(PreparedQuery<T> preparedQuery) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.countOf(preparedQuery);
        }

        public void assignEmptyForeignCollection(T parent, String fieldName) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.assignEmptyForeignCollection(parent, fieldName);
        }

        public <FT> ForeignCollection<FT> getEmptyForeignCollection(String fieldName)
                throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.getEmptyForeignCollection(fieldName);
        }

        /**
         * Passing a flag here replaces the shared cache attached in createDao. queryForId then
         * reads the new cache or, when caching is disabled, always queries.
         */
        public void setObjectCache(boolean enable) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.setObjectCache(enable);
        }

        public void setObjectCache(ObjectCache objectCache) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.setObjectCache(objectCache);
        }

        public ObjectCache getObjectCache() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.getObjectCache();
        }

        /**
         * Clears cached objects through the wrapped DAO, so later queryForId calls go to the
         * database until the cache is filled again.
         */
        public void clearObjectCache() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.clearObjectCache();
        }

        public T mapSelectStarRow(DatabaseResults results) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.mapSelectStarRow(results);
        }

        public GenericRowMapper<T> getSelectStarRowMapper() throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.getSelectStarRowMapper();
        }

        public RawRowMapper<T> getRawRowMapper() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.getRawRowMapper();
        }

        public boolean idExists(ID id) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.idExists(id);
        }

        /**
         * Each connection from startThreadConnection must later be passed to endThreadConnection;
         * commit and rollBack below act on such a connection.
         */
        public DatabaseConnection startThreadConnection() throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.startThreadConnection();
        }

        public void endThreadConnection(DatabaseConnection connection) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.endThreadConnection(connection);
        }

        /**
         * The overload without a connection acts on the DAO's own connection; the other overload
         * acts on the connection passed in.
         */
        public void setAutoCommit(boolean autoCommit) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.setAutoCommit(autoCommit);
        }

        public void setAutoCommit(DatabaseConnection connection, boolean autoCommit) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.setAutoCommit(connection, autoCommit);
        }

        public boolean isAutoCommit() throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.isAutoCommit();
        }

        public boolean isAutoCommit(DatabaseConnection connection) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.isAutoCommit(connection);
        }

        public void commit(DatabaseConnection connection) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.commit(connection);
        }

        public void rollBack(DatabaseConnection connection) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.rollBack(connection);
        }

        public ConnectionSource getConnectionSource() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.getConnectionSource();
        }

        public void setObjectFactory(ObjectFactory<T> objectFactory) {
            DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.setObjectFactory(objectFactory);
        }

        /**
         * Same as iterator(); the caller must close the returned iterator.
         */
        @Override
        public CloseableIterator<T> closeableIterator() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.closeableIterator();
        }


    }


}
