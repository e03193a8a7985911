/*
 * Dagger binding that creates ProofingService instances and fills their two injected instance
 * fields. attach must run before get or injectMembers: it asks the linker for the
 * BackgroundExecutor and DeviceUtils bindings by key. getDependencies reports both as
 * member-injection dependencies, and injectMembers copies each binding's current value into the
 * service's package-private fields.
 */
package com.elvifen.library.proofing;

import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * See {@code ProofingService} for details.
 */
public final class ProofingService$$InjectAdapter extends Binding<ProofingService>
		implements Provider<ProofingService>, MembersInjector<ProofingService> {

	private Binding<BackgroundExecutor> _executor;

	private Binding<DeviceUtils> _deviceUtils;

	public ProofingService$$InjectAdapter() {
		// The false flag marks this binding as not singleton, so each get builds a new service.
		super("com.elvifen.library.proofing.ProofingService", "members/com.elvifen.library.proofing.ProofingService", false, ProofingService.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		_executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor", ProofingService.class, getClass().getClassLoader());
		_deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elvifen.library.utils.DeviceUtils", ProofingService.class, getClass().getClassLoader());
	}

	@Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Listed as member dependencies, not constructor ones, because the service is built with
		// its no-argument constructor.
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_deviceUtils);
	}

	@Override
	public ProofingService get() {
		ProofingService result = new ProofingService();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(ProofingService object) {
		object._executor = _executor.get();
		object._deviceUtils = _deviceUtils.get();
	}

}
