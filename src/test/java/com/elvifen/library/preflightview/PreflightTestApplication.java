package com.elvifen.library.preflightview;

import com.elvifen.library.ApplicationModule;
import com.elvifen.library.MainApplication;
import com.elvifen.library.model.preflight.MasterAccount;
import com.elvifen.library.persistence.ApplicationOpenHelper;
import com.elvifen.library.signal.SignalFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicInteger;

import dagger.ObjectGraph;

/**
 * The app with its own object graph and static injections, without the rest of its start-up
 * (upgrades, analytics, fonts, agents).
 */
public class PreflightTestApplication extends MainApplication
{
	private ObjectGraph _graph;

	@Override
	protected void init()
	{
		// Each test has a new database: the file, the one-helper count and the dao made on the last one go.
		deleteDatabase("com.elvifen.library.db");
		_graph = ObjectGraph.create(getModules().toArray());
		try
		{
			((AtomicInteger) field(ApplicationOpenHelper.class, "_instanceCount").get(null)).set(0);
			field(MasterAccount.class, "_dao").set(null, null);
			// Signal factories first: constructors of objects the static injection makes read them.
			Field list = Class.forName(ApplicationModule.class.getName() + "$$ModuleAdapter").getDeclaredField("STATIC_INJECTIONS");
			list.setAccessible(true);
			for (Class<?> clazz : (Class<?>[]) list.get(null))
			{
				for (Field field : clazz.getDeclaredFields())
				{
					if (Modifier.isStatic(field.getModifiers()) && field.getType() == SignalFactory.class)
					{
						field.setAccessible(true);
						field.set(null, _graph.get(SignalFactory.class));
					}
				}
			}
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
		_graph.injectStatics();
	}

	private static Field field(Class<?> clazz, String name) throws ReflectiveOperationException
	{
		Field field = clazz.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	@Override
	public ObjectGraph getApplicationGraph()
	{
		return _graph;
	}
}
