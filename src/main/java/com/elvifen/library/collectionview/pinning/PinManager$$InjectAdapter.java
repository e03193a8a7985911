/*
 * Builds PinManager instances for Dagger's runtime graph. attach looks up one binding for each
 * constructor dependency, getDependencies reports those bindings to the linker, and get reads a
 * value from each one and calls the PinManager constructor. attach must run before get, because
 * the binding fields stay null until it fills them.
 */
package com.elvifen.library.collectionview.pinning;

import com.elvifen.library.analytics.CollectionEvents;
import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.ActivityLifecycleService;
import com.elvifen.library.utils.DatabaseUtils;
import com.elvifen.library.utils.ExceptionUtils;
import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.PreferencesService;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
* Dagger binding that constructs the PinManager with its injected dependencies.
*/
public final class PinManager$$InjectAdapter extends Binding<PinManager> implements Provider<PinManager>
{
	/**
	 * Handles to the binding for each constructor argument. attach fills them and get reads them;
	 * nothing else assigns them.
	 */
	private Binding<OperationFactory> operationFactory;
	private Binding<BackgroundExecutor> executor;
	private Binding<SignalFactory> signalFactory;
	private Binding<NetworkUtils> networkUtils;
	private Binding<ActivityLifecycleService> activityLifecycleService;
	private Binding<DatabaseUtils> databaseUtils;
	private Binding<PreferencesService> preferenceService;
	private Binding<CollectionEvents> collectionEvents;
	private Binding<ExceptionUtils> exceptionUtils;
	private Binding<PinUtils> pinUtils;
	private Binding<ThreadUtils> threadUtils;

	public PinManager$$InjectAdapter()
	{
		// The provide key is the class name, and the members key is that name with the "members/"
		// prefix. In Dagger's Binding the true flag marks the binding as a singleton, which
		// matches the @Singleton annotation on PinManager.
		super(   "com.elvifen.library.collectionview.pinning.PinManager",
		        "members/com.elvifen.library.collectionview.pinning.PinManager",
		        true,
		        PinManager.class);
	}

    /* (non-Javadoc)
     * @see dagger.internal.Binding#attach(dagger.internal.Linker)
     */
	@Override @SuppressWarnings("unchecked")
	public void attach(Linker linker)
	{
		// Each key is a fully qualified type name. PinManager.class is passed as the requester,
		// and this adapter's class loader is used to load the type. The returned binding may not
		// be linked yet, so its value is read only later, in get.
		operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.elvifen.library.operation.OperationFactory", PinManager.class, getClass().getClassLoader());
		executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor", PinManager.class, getClass().getClassLoader());
		signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elvifen.library.signal.SignalFactory", PinManager.class, getClass().getClassLoader());
		networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elvifen.library.utils.NetworkUtils", PinManager.class, getClass().getClassLoader());
		activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.elvifen.library.utils.ActivityLifecycleService", PinManager.class, getClass().getClassLoader());
		databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.elvifen.library.utils.DatabaseUtils", PinManager.class, getClass().getClassLoader());
		preferenceService = (Binding<PreferencesService>) linker.requestBinding("com.elvifen.library.utils.PreferencesService", PinManager.class, getClass().getClassLoader());
		collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.elvifen.library.analytics.CollectionEvents", PinManager.class, getClass().getClassLoader());
		exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding("com.elvifen.library.utils.ExceptionUtils", PinManager.class, getClass().getClassLoader());
		pinUtils = (Binding<PinUtils>) linker.requestBinding("com.elvifen.library.collectionview.pinning.PinUtils", PinManager.class, getClass().getClassLoader());
		threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elvifen.library.utils.concurrent.ThreadUtils", PinManager.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// All eleven bindings go into getBindings because every one is a constructor argument.
		// Nothing is added to injectMembersBindings, since no dependency is supplied through
		// fields.
		getBindings.add(operationFactory);
		getBindings.add(executor);
		getBindings.add(signalFactory);
		getBindings.add(networkUtils);
		getBindings.add(activityLifecycleService);
		getBindings.add(databaseUtils);
		getBindings.add(preferenceService);
		getBindings.add(collectionEvents);
		getBindings.add(exceptionUtils);
		getBindings.add(pinUtils);
		getBindings.add(threadUtils);
	}

	@Override
	public PinManager get()
	{
		// Creates a new PinManager on each call, passing each dependency's current value in
		// constructor parameter order. The PinManager constructor registers signal handlers and
		// either queues a background resume of pin downloads or unpins all collections, so each
		// call has those side effects.
		PinManager result = new PinManager(operationFactory.get(), executor.get(), signalFactory.get(), networkUtils.get(), activityLifecycleService.get(), databaseUtils.get(), preferenceService.get(),
												 collectionEvents.get(), exceptionUtils.get(), pinUtils.get(), threadUtils.get());
		return result;
	}

}
