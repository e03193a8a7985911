package com.elvifen.library.model.preflight;

import com.elvifen.library.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A binding for the given class.
 *
 * @generated
 */
public final class MasterAccount$$StaticInjection extends StaticInjection{
	private Binding<PersistenceManager> _persistenceManager;

	@Override
	public void attach(final Linker linker) {
		_persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.elvifen.library.persistence.PersistenceManager", com.elvifen.library.model.preflight.MasterAccount.class, getClass().getClassLoader());
	}

	@Override
	public void inject() {
		com.elvifen.library.model.preflight.MasterAccount._persistenceManager = _persistenceManager.get();
	}

}
