/*
 * Reads the table configs in res/raw/ormlite_config and checks each against its entity class: the
 * configured field names must equal, in order, the fields carrying @DatabaseField on the class and
 * then its superclasses. For each config it then builds a DAO and the table on a fresh
 * ApplicationOpenHelper's connection and expects an empty table. The helper is closed whatever the
 * outcome.
 */
package com.elvifen.library.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.elvifen.library.R;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.DatabaseTableConfigLoader;
import com.j256.ormlite.table.TableUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * res/raw/ormlite_config, which ApplicationOpenHelper hands to ORMLite in place of the entity
 * annotations, must still match them: a stale config drops columns or stops a DAO being made.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OrmliteConfigTest
{
	@Test
	public void everyTableConfigMatchesItsClassAndMakesItsTable() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		List<DatabaseTableConfig<?>> configs = DatabaseTableConfigLoader.loadDatabaseConfigFromReader(
				new BufferedReader(new InputStreamReader(app.getResources().openRawResource(R.raw.ormlite_config))));
		// An empty list would let the loop below pass without checking anything.
		assertFalse(configs.isEmpty());

		Field count = ApplicationOpenHelper.class.getDeclaredField("_instanceCount");
		// _instanceCount is static and not accessible here, so it is reached by reflection and set
		// to zero before the helper is built.
		count.setAccessible(true);
		((AtomicInteger) count.get(null)).set(0);
		ApplicationOpenHelper helper = new ApplicationOpenHelper(app);
		try
		{
			for (DatabaseTableConfig<?> config : configs)
			{
				List<String> annotated = new ArrayList<>();
				// Walks from the entity up to Object, so inherited annotated fields count too,
				// listed after the class's own.
				for (Class<?> c = config.getDataClass(); c != null; c = c.getSuperclass())
				{
					for (Field field : c.getDeclaredFields())
					{
						if (field.isAnnotationPresent(DatabaseField.class)) annotated.add(field.getName());
					}
				}
				List<String> configured = new ArrayList<>();
				for (com.j256.ormlite.field.DatabaseFieldConfig field : config.getFieldConfigs()) configured.add(field.getFieldName());
				// List equality is order-sensitive; the class name as message tells which entity
				// failed.
				assertEquals(config.getDataClass().getName(), annotated, configured);

				Dao<?, ?> dao = DaoManager.createDao(helper.getConnectionSource(), config.getDataClass());
				TableUtils.createTableIfNotExists(helper.getConnectionSource(), config.getDataClass());
				// A count of 0 shows the new table exists and can be queried.
				assertEquals(0, dao.countOf());
			}
		}
		finally
		{
			helper.close();
		}
	}
}
