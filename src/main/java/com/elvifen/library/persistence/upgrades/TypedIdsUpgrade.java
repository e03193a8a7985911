/*
 * Rewrites stored ids in place so each one carries a type prefix. Entity ids, and the columns that
 * refer to them, gain a prefix such as 'Layout::::', and publicationId columns gain 'urn:'. The
 * single static execute method runs one UPDATE per table. It skips any table that
 * UpgradeHelper.tableExists reports missing, so it can run on databases that never had some of
 * these tables. Every statement prepends unconditionally, so the upgrade must run exactly once per
 * database; a second run would give values like 'Layout::::Layout::::abc'.
 */
package com.elvifen.library.persistence.upgrades;

import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.elvifen.library.persistence.UpgradeHelper;

/**
 * Adds a type prefix to ids
 *
 */
public class TypedIdsUpgrade
{
    /**
     * Execute the upgrade transformations
     *
     * @param db SQLite database
     */
    public static void execute(SQLiteDatabase db)
    {
        // Reference columns are prefixed with the type of the row they point at. For example,
        // collection.layoutId 'abc' becomes 'Layout::::abc', which matches layout.id once the
        // layout table is updated further down. In SQL, NULL || text is NULL, so rows with a NULL
        // reference keep NULL.
        if (UpgradeHelper.tableExists(db, "collection"))
        {
            // db is declared as SQLiteDatabase, so for any non-null argument this test is true and
            // the statement runs through SQLiteInstrumentation.execSQL, which takes the database
            // as its first argument. The same two-way pattern repeats for every table below.
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL("UPDATE `collection` SET `layoutId` = 'Layout::::' || `layoutId`;");
            } else {
                SQLiteInstrumentation.execSQL(db, "UPDATE `collection` SET `layoutId` = 'Layout::::' || `layoutId`;");
            }
        }
        
        if (UpgradeHelper.tableExists(db, "collectionelement"))
        {
            if (!(db instanceof SQLiteDatabase)) {
                // Both columns are set in one UPDATE, and SQL evaluates each right-hand side
                // against the row's old values, so one column's new value never feeds into the
                // other.
                db.execSQL("UPDATE `collectionelement` SET `collectionId` = 'Collection::::' || `collectionId`, `cardTemplateId` = 'CardTemplate::::' || `cardTemplateId`;");
            } else {
                SQLiteInstrumentation.execSQL(db, "UPDATE `collectionelement` SET `collectionId` = 'Collection::::' || `collectionId`, `cardTemplateId` = 'CardTemplate::::' || `cardTemplateId`;");
            }
        }
        
        if (UpgradeHelper.tableExists(db, "layoutcardtemplate"))
        {
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL("UPDATE `layoutcardtemplate` SET `layoutId` = 'Layout::::' || `layoutId`, `cardTemplateId` = 'CardTemplate::::' || `cardTemplateId`;");
            } else {
                SQLiteInstrumentation.execSQL(db, "UPDATE `layoutcardtemplate` SET `layoutId` = 'Layout::::' || `layoutId`, `cardTemplateId` = 'CardTemplate::::' || `cardTemplateId`;");
            }
        }
        
        if (UpgradeHelper.tableExists(db, "pagedchunk"))
        {
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL("UPDATE `pagedchunk` SET `collectionId` = 'Collection::::' || `collectionId`;");
            } else {
                SQLiteInstrumentation.execSQL(db, "UPDATE `pagedchunk` SET `collectionId` = 'Collection::::' || `collectionId`;");
            }
        }
        
        if (UpgradeHelper.tableExists(db, "tile"))
        {
            if (!(db instanceof SQLiteDatabase)) {
                // Only the articleId reference is prefixed here; the tile table's own id is not
                // touched by this upgrade.
                db.execSQL("UPDATE `tile` SET `articleId` = 'Article::::' || `articleId`;");
            } else {
                SQLiteInstrumentation.execSQL(db, "UPDATE `tile` SET `articleId` = 'Article::::' || `articleId`;");
            }
        }
        
        if (UpgradeHelper.tableExists(db, "articlesharedresource"))
        {
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL("UPDATE `articlesharedresource` SET `article` = 'Article::::' || `article`, `sharedResource` = 'SharedResource::::' || `sharedResource`;");
            } else {
                SQLiteInstrumentation.execSQL(db, "UPDATE `articlesharedresource` SET `article` = 'Article::::' || `article`, `sharedResource` = 'SharedResource::::' || `sharedResource`;");
            }
        }
        
        if (UpgradeHelper.tableExists(db, "publication"))
        {
            if (!(db instanceof SQLiteDatabase)) {
                // Own ids and publicationId are rewritten together: id 'p1' becomes
                // 'Publication::::p1' and publicationId 'x' becomes 'urn:x'.
                db.execSQL("UPDATE `publication` SET `id` = 'Publication::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            } else {
                SQLiteInstrumentation.execSQL(db, "UPDATE `publication` SET `id` = 'Publication::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            }
        }
        
        // The collection table gets a second UPDATE. The one above changed only layoutId, and this
        // one changes id and publicationId, so each of the three columns is prefixed once.
        if (UpgradeHelper.tableExists(db, "collection"))
        {
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL("UPDATE `collection` SET `id` = 'Collection::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            } else {
                SQLiteInstrumentation.execSQL(db, "UPDATE `collection` SET `id` = 'Collection::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            }
        }
        
        if (UpgradeHelper.tableExists(db, "layout"))
        {
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL("UPDATE `layout` SET `id` = 'Layout::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            } else {
                SQLiteInstrumentation.execSQL(db, "UPDATE `layout` SET `id` = 'Layout::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            }
        }
        
        if (UpgradeHelper.tableExists(db, "cardtemplate"))
        {
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL("UPDATE `cardtemplate` SET `id` = 'CardTemplate::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            } else {
                SQLiteInstrumentation.execSQL(db, "UPDATE `cardtemplate` SET `id` = 'CardTemplate::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            }
        }
        
        if (UpgradeHelper.tableExists(db, "article"))
        {
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL("UPDATE `article` SET `id` = 'Article::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            } else {
                SQLiteInstrumentation.execSQL(db, "UPDATE `article` SET `id` = 'Article::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            }
        }
        
        if (UpgradeHelper.tableExists(db, "banner"))
        {
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL("UPDATE `banner` SET `id` = 'Banner::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            } else {
                SQLiteInstrumentation.execSQL(db, "UPDATE `banner` SET `id` = 'Banner::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            }
        }
        
        if (UpgradeHelper.tableExists(db, "sharedresource"))
        {
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL("UPDATE `sharedresource` SET `id` = 'SharedResource::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            } else {
                SQLiteInstrumentation.execSQL(db, "UPDATE `sharedresource` SET `id` = 'SharedResource::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            }
        }
    }
}
