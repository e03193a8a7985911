/*
 * Dagger provider that returns a new LayoutCardTemplate on every get call. It uses the
 * package-private no-argument constructor, so each instance starts marked as persisted, and no
 * members are injected here.
 */
package com.elvifen.library.model.joins;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Dependency Provider} for {@link LayoutCardTemplate}.
 */
public final class LayoutCardTemplate$$InjectAdapter extends Binding<LayoutCardTemplate>
		implements Provider<LayoutCardTemplate> {

	public LayoutCardTemplate$$InjectAdapter() {
		super("com.elvifen.library.model.joins.LayoutCardTemplate",
				"members/com.elvifen.library.model.joins.LayoutCardTemplate", false, LayoutCardTemplate.class);
	}

	@Override
	public LayoutCardTemplate get() {
		LayoutCardTemplate result = new LayoutCardTemplate();
		return result;
	}
}
