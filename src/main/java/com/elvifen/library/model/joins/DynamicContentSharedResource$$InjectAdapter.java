/*
 * Dagger members injector for DynamicContentSharedResource, which fills the object's three
 * injected fields but never constructs it. attach looks up the bindings for the signal factory,
 * background executor and shared resource utilities through the Linker. getDependencies reports
 * them as members-injection dependencies. injectMembers then writes each binding's current
 * instance into the target. attach must run before getDependencies or injectMembers, because until
 * then the three binding fields are null.
 */
package com.elvifen.library.model.joins;

import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.SharedResourceUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binder} of {@link DynamicContentSharedResource}'s members.
 */
public final class DynamicContentSharedResource$$InjectAdapter extends Binding<DynamicContentSharedResource>
		implements MembersInjector<DynamicContentSharedResource> {
	private Binding<BackgroundExecutor> _executor;

	private Binding<SharedResourceUtils> _sharedResourceUtils;

	private Binding<SignalFactory> _signalFactory;

	public DynamicContentSharedResource$$InjectAdapter() {
		// The null provide key means this binding offers only members injection, with no provider.
		// The members key is the class name prefixed with "members/". The false flag marks it as
		// not a singleton.
		super(null, "members/com.elvifen.library.model.joins.DynamicContentSharedResource", false,
				DynamicContentSharedResource.class);
	}

	@Override
	public void attach(Linker linker) {
		// The request keys are the fully qualified type names. The class loader of this adapter is
		// the one used to resolve them.
		_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elvifen.library.signal.SignalFactory",
				DynamicContentSharedResource.class, getClass().getClassLoader());
		_executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor",
				DynamicContentSharedResource.class, getClass().getClassLoader());
		_sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.elvifen.library.utils.SharedResourceUtils",
				DynamicContentSharedResource.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_signalFactory);
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_sharedResourceUtils);
	}

	@Override
	public void injectMembers(DynamicContentSharedResource object) {
		// The binding values are read again on each call. The assigned fields are package-private,
		// so the adapter must stay in the same package as the class.
		object._signalFactory = _signalFactory.get();
		object._executor = _executor.get();
		object._sharedResourceUtils = _sharedResourceUtils.get();
	}
}
