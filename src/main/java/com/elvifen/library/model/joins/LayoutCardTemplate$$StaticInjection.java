/*
 * Dagger static injection that requests the PersistenceManager binding in attach. inject then
 * stores the instance in LayoutCardTemplate's static field, which getDao needs. attach must
 * precede inject.
 */
package com.elvifen.library.model.joins;

import com.elvifen.library.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A {@code StaticInjection} for {@link LayoutCardTemplate}.
 */
public final class LayoutCardTemplate$$StaticInjection extends StaticInjection {
	private Binding<PersistenceManager> _persistenceManager;

	@Override
	public void attach(Linker linker) {
		_persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.elvifen.library.persistence.PersistenceManager",
				LayoutCardTemplate.class, getClass().getClassLoader());
	}

	@Override
	public void inject() {
		LayoutCardTemplate._persistenceManager = _persistenceManager.get();
	}
}
