/*
 * Two independent upgrade paths share this class. The viewer path compares the version string
 * saved in the UpgradePrefs preferences with the running one, tracks a first install, and after a
 * change clears old image caches and remembered non-entitlements on a background thread. The
 * database path runs its steps in a fixed order on the open SQLiteDatabase: id prefixes, missing
 * columns, then the unversionedreference table. If any step throws, it drops every non-system
 * table, so the database ends up either fully upgraded or empty of model tables.
 */
package com.elvifen.library.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.analytics.AnalyticsAppEvents;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.entitlement.Entitlement;
import com.elvifen.library.entitlement.EntitlementService;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.Banner;
import com.elvifen.library.model.CardTemplate;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.DynamicBanner;
import com.elvifen.library.model.FilteredCollectionData;
import com.elvifen.library.model.Layout;
import com.elvifen.library.model.PagedChunk;
import com.elvifen.library.model.Publication;
import com.elvifen.library.model.SharedResource;
import com.elvifen.library.model.joins.ArticleSharedResource;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.model.joins.DynamicBannerSharedResource;
import com.elvifen.library.model.joins.LayoutCardTemplate;
import com.elvifen.library.model.joins.UnversionedReference;
import com.elvifen.library.model.preflight.MasterAccount;
import com.elvifen.library.persistence.upgrades.TypedIdsUpgrade;
import com.elvifen.library.persistence.upgrades.UnversionedReferenceUpgrade;
import com.elvifen.library.utils.FileUtils;
import com.elvifen.library.utils.SharedPreferencesFactory;
import com.elvifen.library.utils.StorageUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Brings data of an older installation up to date: the database when its version rises (called
 * from ApplicationOpenHelper.onUpgrade) and the files and settings of an older viewer (called once
 * per start from MainApplication).
 */
@Singleton
public class UpgradeHelper
{
    /**
     * The preferences file and key that hold the version of the last start; package-visible so
     * other code in this package can use the same names.
     */
    static final String PREFERENCES_NAME = "UpgradePrefs";

    static final String KEY_VIEWER_VERSION = "viewerVersion";

    /**
     * Every class stored by ORMLite. Their tables are created on first use; the upgrade only
     * completes tables of an older schema.
     */
    private static final Class<?>[] PERSISTED_CLASSES = {
            Publication.class, Collection.class, Article.class, Banner.class, DynamicBanner.class, Layout.class,
            CardTemplate.class, SharedResource.class, FilteredCollectionData.class, PagedChunk.class,
            CollectionElement.class, LayoutCardTemplate.class, UnversionedReference.class, ArticleSharedResource.class,
            DynamicBannerSharedResource.class, Entitlement.class, MasterAccount.class
    };

    /**
     * Tables whose ids got the type prefix in TypedIdsUpgrade, with that prefix.
     */
    private static final String[][] TYPED_ID_TABLES = {
            { "publication", "Publication" }, { "collection", "Collection" }, { "article", "Article" }
    };

    /**
     * Set by member injection after construction and used only by upgradeViewer; the database
     * methods use none of these fields.
     */
    @Inject SharedPreferencesFactory _sharedPreferencesFactory;

    @Inject EntitlementService _entitlementService;

    @Inject FileUtils _fileUtils;

    @Inject BackgroundExecutor _backgroundExecutor;

    @Inject StorageUtils _storageUtils;

    @Inject SettingsService _settingsService;

    @Inject AnalyticsAppEvents _appEvents;

    @Inject
    public UpgradeHelper()
    {
    }

    // --------------------------------------------------------------------------
    // Viewer
    // --------------------------------------------------------------------------

    /**
     * Compares the viewer version of the last start with this one. A first start is tracked as an
     * install. After an upgrade the image cache folders of the former image loader are deleted and
     * the remembered non-entitlements are dropped, so entitlements are asked again.
     */
    public void upgradeViewer()
    {
        SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // A missing key means no start has been recorded yet, because the key is only ever written
        // at the end of this method.
        String previousVersion = preferences.getString(KEY_VIEWER_VERSION, null);
        String currentVersion = MainApplication.getAppContext().getString(R.string.viewerVersion);

        // On a first start there is nothing old to clean, so only the install is tracked.
        if (previousVersion == null)
        {
            DpsLog.i(DpsLogCategory.UPGRADE, "First start of viewer %s", currentVersion);
            _appEvents.trackInstall();
        }
        else if (!previousVersion.equals(currentVersion))
        {
            DpsLog.i(DpsLogCategory.UPGRADE, "Viewer upgraded from %s to %s", previousVersion, currentVersion);
            // The version is saved below without waiting for this task, so the cleanup runs at
            // most once for each detected version change.
            _backgroundExecutor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    for (File directory : _storageUtils.getAndroidUniversalImageLoaderCacheDirectories())
                    {
                        // Only folders that still exist are deleted.
                        if (_fileUtils.fileExists(directory))
                        {
                            _fileUtils.recursiveDelete(directory, null);
                        }
                    }
                    _entitlementService.clearNonEntitlements();
                }
            });
        }

        // Writes on a first start and after a change, e.g. null or "5.1" against "5.2"; when both
        // are "5.2", nothing is written.
        if (!currentVersion.equals(previousVersion))
        {
            // apply() saves in the background and does not report failure.
            preferences.edit().putString(KEY_VIEWER_VERSION, currentVersion).apply();
        }
    }

    // --------------------------------------------------------------------------
    // Database
    // --------------------------------------------------------------------------

    /**
     * Upgrades the stored tables to the current schema: type prefixes on ids, the
     * unversionedreference table, and the columns added since. If a step fails, the model tables
     * are dropped instead; they only cache delivery data and are filled again.
     */
    public void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        DpsLog.i(DpsLogCategory.UPGRADE, "Upgrading database from version %d to %d", oldVersion, newVersion);
        try
        {
            // The prefix rewrite runs only when some row lacks its prefix, so a database that
            // already has the prefixes is left untouched.
            if (hasUntypedIds(db))
            {
                TypedIdsUpgrade.execute(db);
            }
            addMissingColumns(db);
            // Checking for the table keeps a repeated upgrade from creating it twice.
            if (!tableExists(db, "unversionedreference"))
            {
                UnversionedReferenceUpgrade.execute(db);
            }
        }
        catch (RuntimeException | SQLException e)
        {
            DpsLog.e(DpsLogCategory.UPGRADE, e, "Database upgrade failed; dropping the cached tables");
            dropModelTables(db);
        }
    }

    /**
     * True when the table exists in the database.
     */
    public static boolean tableExists(SQLiteDatabase db, String tableName)
    {
        // The table name is bound as an argument, and any row found means the table exists.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] { tableName });
        try
        {
            return cursor.moveToFirst();
        }
        finally
        {
            // The cursor is closed even if moveToFirst throws.
            cursor.close();
        }
    }

    /**
     * Rows written before ids carried their type ("Article::::" + href).
     */
    private static boolean hasUntypedIds(SQLiteDatabase db)
    {
        // The loop stops at the first untyped row. For example, an article id "Article::::a/b"
        // matches "Article::::%", while a plain "a/b" returns true. SQLite's LIKE ignores ASCII
        // case by default.
        for (String[] table : TYPED_ID_TABLES)
        {
            if (tableExists(db, table[0]))
            {
                // The table names here come only from TYPED_ID_TABLES, so the quoted names are
                // fixed. LIMIT 1 stops the scan at the first match.
                Cursor cursor = db.rawQuery("SELECT 1 FROM `" + table[0] + "` WHERE `id` NOT LIKE ? LIMIT 1",
                        new String[] { table[1] + "::::%" });
                try
                {
                    if (cursor.moveToFirst())
                    {
                        return true;
                    }
                }
                finally
                {
                    cursor.close();
                }
            }
        }
        // This is also reached when none of the listed tables exist.
        return false;
    }

    /**
     * Adds the columns a stored table lacks. SQLite keeps values of untyped columns as written.
     */
    private static void addMissingColumns(SQLiteDatabase db) throws SQLException
    {
        // Wraps the database being upgraded, so ORMLite can build each class's table config and
        // supply the database type.
        ConnectionSource connectionSource = new AndroidConnectionSource(db);
        for (Class<?> clazz : PERSISTED_CLASSES)
        {
            // ORMLite reads the table name and fields from the class's annotations.
            DatabaseTableConfig<?> config = DatabaseTableConfig.fromClass(connectionSource, clazz);
            String table = config.getTableName();
            if (!tableExists(db, table))
            {
                // A missing table is left for normal creation on first use.
                continue;
            }
            Set<String> columns = columnsOf(db, table);
            for (FieldType field : config.getFieldTypes(connectionSource.getDatabaseType()))
            {
                // Foreign collections have no column of their own in ORMLite, so they are never
                // added.
                if (!field.isForeignCollection() && !columns.contains(field.getColumnName()))
                {
                    DpsLog.i(DpsLogCategory.UPGRADE, "Adding column %s to %s", field.getColumnName(), table);
                    // No type is declared for the column, and rows already stored get NULL in it.
                    db.execSQL("ALTER TABLE `" + table + "` ADD COLUMN `" + field.getColumnName() + "`");
                }
            }
        }
    }

    private static Set<String> columnsOf(SQLiteDatabase db, String table)
    {
        Set<String> columns = new HashSet<String>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(`" + table + "`)", null);
        try
        {
            // The index is looked up once for all rows.
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext())
            {
                columns.add(cursor.getString(nameIndex));
            }
        }
        finally
        {
            cursor.close();
        }
        return columns;
    }

    private static void dropModelTables(SQLiteDatabase db)
    {
        // These patterns leave out SQLite's internal tables and Android's metadata table, so only
        // the app's own tables are dropped.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'android_%' AND name NOT LIKE 'sqlite_%'", null);
        // All names are read and the cursor is closed before any DROP runs.
        Set<String> tables = new HashSet<String>();
        try
        {
            while (cursor.moveToNext())
            {
                tables.add(cursor.getString(0));
            }
        }
        finally
        {
            cursor.close();
        }
        for (String table : tables)
        {
            // IF EXISTS keeps a table that is already gone from failing the whole drop.
            db.execSQL("DROP TABLE IF EXISTS `" + table + "`");
        }
    }
}
