package com.elvifen.library.persistence;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A database of an older viewer: ids without their type, no unversioned references, fewer
 * columns. The upgrade types the ids once, points a reference at the newest version of each
 * publication and collection, and adds the columns the entities now store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpgradeHelperTest
{
	private static String query(SQLiteDatabase db, String sql)
	{
		Cursor cursor = db.rawQuery(sql, null);
		try
		{
			StringBuilder rows = new StringBuilder();
			while (cursor.moveToNext())
			{
				for (int i = 0; i < cursor.getColumnCount(); i++)
				{
					rows.append(i == 0 ? "" : "|").append(cursor.getString(i));
				}
				rows.append(';');
			}
			return rows.toString();
		}
		finally
		{
			cursor.close();
		}
	}

	@Test
	public void upgradesAnOldDatabaseOnceAndKeepsItsRows()
	{
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE `publication` (`id` VARCHAR PRIMARY KEY, `entityId` VARCHAR, `publicationId` VARCHAR, `published` VARCHAR)");
		db.execSQL("CREATE TABLE `collection` (`id` VARCHAR PRIMARY KEY, `entityId` VARCHAR, `publicationId` VARCHAR, `published` VARCHAR, `layoutId` VARCHAR)");
		db.execSQL("INSERT INTO `publication` VALUES ('/publication/p1', 'urn:p1', 'p1', '2016-01-01')");
		db.execSQL("INSERT INTO `collection` VALUES ('/p1/view/v1;version=1', 'urn:p1:view:v1', 'p1', '2016-01-01', '/p1/layout/l;version=1')");
		db.execSQL("INSERT INTO `collection` VALUES ('/p1/view/v1;version=2', 'urn:p1:view:v1', 'p1', '2016-02-01', '/p1/layout/l;version=1')");

		UpgradeHelper upgradeHelper = new UpgradeHelper();
		upgradeHelper.upgradeDatabase(db, 30, 33);
		// Opening the database again after a failed start runs the upgrade again.
		upgradeHelper.upgradeDatabase(db, 30, 33);

		assertEquals("Publication::::/publication/p1|urn:p1;", query(db, "SELECT `id`, `publicationId` FROM `publication`"));
		assertEquals("Collection::::/p1/view/v1;version=1|Layout::::/p1/layout/l;version=1;"
						+ "Collection::::/p1/view/v1;version=2|Layout::::/p1/layout/l;version=1;",
				query(db, "SELECT `id`, `layoutId` FROM `collection` ORDER BY `id`"));
		assertEquals("urn:p1|Publication::::/publication/p1|Publication::::/publication/p1;"
						+ "urn:p1:view:v1|Collection::::/p1/view/v1;version=2|Collection::::/p1/view/v1;version=2;",
				query(db, "SELECT `entityId`, `currentVersion`, `latestVersion` FROM `unversionedreference` ORDER BY `entityId`"));
		// A column the entities store now, empty on the old rows.
		assertEquals("null;", query(db, "SELECT `edgeAuthToken` FROM `publication`"));
	}
}
