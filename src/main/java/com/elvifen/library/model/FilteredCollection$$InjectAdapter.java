package com.elvifen.library.model;

import com.elvifen.library.utils.DatabaseUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code Injected} members.  Note that this
 * implementation does not pay attention to the modifiers
 * of the {@code @Inject} annotated fields and methods.
 */
public final class FilteredCollection$$InjectAdapter extends Binding<FilteredCollection>
		implements MembersInjector<FilteredCollection> {
	private Binding<DatabaseUtils> _databaseUtils;
	/**
	 * Members binding for Collection, so fields injected into the superclass are filled in too.
	 */
	private Binding<Collection> supertype;

	public FilteredCollection$$InjectAdapter() {
		super(null, "members/com.elvifen.library.model.FilteredCollection", false,
				FilteredCollection.class);
	}

	/**
	 * Used internally link bindings/providers together at run time
	 * according to their dependencies.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		_databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding(
				"com.elvifen.library.utils.DatabaseUtils", FilteredCollection.class,
				getClass().getClassLoader());
		// Requested as a members binding, which resolves Collection's own injected fields rather
		// than a provider for Collection.
		supertype = (Binding<Collection>) linker.requestBinding(
				"members/com.elvifen.library.model.Collection", FilteredCollection.class,
				getClass().getClassLoader(), false, true);
	}

	/**
	 * Returns the binding's member dependencies.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
								Set<Binding<?>> injectMembersBindings) {
		// Both are reported, so the linker has them ready before injectMembers runs.
		injectMembersBindings.add(_databaseUtils);
		injectMembersBindings.add(supertype);
	}

	/**
	 * Injects any {@code @Inject} annotated fields in the given instance,
	 * plus the supertype of the instance's class.
	 */
	@Override
	public void injectMembers(FilteredCollection object) {
		// This class's field is set first, then the superclass's fields are injected on the same
		// object.
		object._databaseUtils = _databaseUtils.get();
		supertype.injectMembers(object);
	}

}
