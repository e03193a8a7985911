/*
 * Dagger binding that builds ApplicationDownloadManager through constructor injection. attach must
 * run first: it looks up bindings for the three dependencies by their fully qualified class keys.
 * getDependencies reports those bindings to the graph. get then asks each binding for an instance
 * and passes them to the constructor as threadUtils, pinManager, operationManager.
 */
package com.elvifen.library.operation.download;

import com.elvifen.library.collectionview.pinning.PinManager;
import com.elvifen.library.operation.OperationManager;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding to create an instance of {@link ApplicationDownloadManager} with its dependencies injected
 * by Dagger.
 */
public final class ApplicationDownloadManager$$InjectAdapter
                extends Binding<ApplicationDownloadManager>
                implements Provider<ApplicationDownloadManager>
{
	private Binding<ThreadUtils> threadUtils;
	private Binding<PinManager> pinManager;
	private Binding<OperationManager> operationManager;

	public ApplicationDownloadManager$$InjectAdapter()
	{
		// Gives the provide key and the members key; true marks the binding as singleton, matching
		// the class's @Singleton annotation.
		super("com.elvifen.library.operation.download.ApplicationDownloadManager", "members/com.elvifen.library.operation.download.ApplicationDownloadManager", true, ApplicationDownloadManager.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker)
	{
		// The casts are unchecked; these fields stay null until attach runs, so get depends on
		// attach having been called.
		threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elvifen.library.utils.concurrent.ThreadUtils", ApplicationDownloadManager.class, getClass().getClassLoader());
		pinManager = (Binding<PinManager>) linker.requestBinding("com.elvifen.library.collectionview.pinning.PinManager", ApplicationDownloadManager.class, getClass().getClassLoader());
		operationManager = (Binding<OperationManager>) linker.requestBinding("com.elvifen.library.operation.OperationManager", ApplicationDownloadManager.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// All three go in as get-bindings and none as members-injection bindings, since the object
		// is built only through its constructor.
		getBindings.add(threadUtils);
		getBindings.add(pinManager);
		getBindings.add(operationManager);
	}

	@Override
	public ApplicationDownloadManager get()
	{
		ApplicationDownloadManager result = new ApplicationDownloadManager(threadUtils.get(), pinManager.get(), operationManager.get());
		return result;
	}
}
