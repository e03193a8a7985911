/*
 * Builds the unversionedreference table, which maps each entityId to a current and a latest
 * version id, and fills it from the publication and collection tables. execute creates the table
 * if absent. upgradeTable then walks each distinct entityId of a source table and reads that
 * entity's rows ordered by published descending. It inserts one row whose currentVersion and
 * latestVersion both hold the id of the first of those rows.
 */
package com.elvifen.library.persistence.upgrades;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.elvifen.library.persistence.UpgradeHelper;

/**
 * Create UnversionedReference table, and intialize with entries from Publication and Collection.
 *
 */
public class UnversionedReferenceUpgrade
{
    /**
     * Create the unversionedreference table, and initialize it with entries
     * for every publication and collection.
     *
     * @param db SQLiteDB
     */
    public static void execute(SQLiteDatabase db)
    {
        // IF NOT EXISTS keeps this from failing when the table is already there; entityId is the
        // primary key, so each entity can appear only once.
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL("CREATE TABLE IF NOT EXISTS `unversionedreference` (`entityId` VARCHAR , `currentVersion` VARCHAR , `latestVersion` VARCHAR , PRIMARY KEY (`entityId`) );");
        } else {
            SQLiteInstrumentation.execSQL(db, "CREATE TABLE IF NOT EXISTS `unversionedreference` (`entityId` VARCHAR , `currentVersion` VARCHAR , `latestVersion` VARCHAR , PRIMARY KEY (`entityId`) );");
        }
        upgradeTable(db, "publication");
        // Publications are copied before collections. An entityId present in both tables, or a
        // rerun over an already filled table, would hit the primary key and make the plain INSERT
        // throw.
        upgradeTable(db, "collection");
    }

    private static void upgradeTable(SQLiteDatabase db, String tableName)
    {
        if (UpgradeHelper.tableExists(db, tableName))
        {
            Cursor entityIds = null;
            try
            {
                // The distinct query yields each entityId once even when the table holds several
                // versioned rows for it.
                entityIds = (!(db instanceof SQLiteDatabase) ? db.query(true, tableName, new String[] { "entityId" }, null, null, null, null, null, null) : SQLiteInstrumentation.query(db, true, tableName, new String[] { "entityId" }, null, null, null, null, null, null));
                while (entityIds.moveToNext())
                {
                    String entityId = entityIds.getString(0);
                    Cursor versions = null;
                    try
                    {
                        // Newest published version first
                        versions = (!(db instanceof SQLiteDatabase) ? db.query(false, tableName, new String[] { "id", "published" }, "`entityId` = ?", new String[] { entityId }, null, null, "published DESC", null) : SQLiteInstrumentation.query(db, false, tableName, new String[] { "id", "published" }, "`entityId` = ?", new String[] { entityId }, null, null, "published DESC", null));
                        // With published DESC, moveToFirst lands on the row with the latest
                        // published value, and its id becomes both currentVersion and
                        // latestVersion.
                        versions.moveToFirst();
                        String id = versions.getString(0);
                        String insert = "INSERT INTO  `unversionedreference` (`entityId`, `currentVersion`, `latestVersion`) VALUES (?, ?, ?);";
                        Object[] insertArgs = { entityId, id, id };
                        if (!(db instanceof SQLiteDatabase)) {
                            db.execSQL(insert, insertArgs);
                        } else {
                            SQLiteInstrumentation.execSQL(db, insert, insertArgs);
                        }
                    }
                    finally
                    {
                        // Each per-entity cursor is closed before the next entityId is read, so at
                        // most two cursors are open at a time.
                        if (versions != null) versions.close();
                    }
                }
            }
            finally
            {
                if (entityIds != null) entityIds.close();
            }
        }
    }

}
