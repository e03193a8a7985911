package com.elvifen.library.model.preflight;

import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for the given class.
 *
 * @generated
 */
public final class MasterAccount$$InjectAdapter extends Binding<com.elvifen.library.model.preflight.MasterAccount> implements MembersInjector<com.elvifen.library.model.preflight.MasterAccount>, Provider<com.elvifen.library.model.preflight.MasterAccount>{
	private Binding<BackgroundExecutor> _executor;

	public MasterAccount$$InjectAdapter() {
		super("com.elvifen.library.model.preflight.MasterAccount", "members/com.elvifen.library.model.preflight.MasterAccount", false, com.elvifen.library.model.preflight.MasterAccount.class);
	}

	@Override
	public void attach(final Linker linker) {
		_executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor", com.elvifen.library.model.preflight.MasterAccount.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_executor);
	}

	@Override
	public com.elvifen.library.model.preflight.MasterAccount get() {
		final com.elvifen.library.model.preflight.MasterAccount result = new com.elvifen.library.model.preflight.MasterAccount();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(final com.elvifen.library.model.preflight.MasterAccount object) {
		object._executor = _executor.get();
	}
}
