package com.elvifen.library.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a field injection, and a constructor to satisfy dependencies.
 * For each field that requires Dagger-provided injection, a corresponding instance of
 * {@link Binding} should be applied to it. These are linked in {@link #attach(Linker)} and when
 * the instance itself needs to be injected, the fields are injected as well.
 * <p/>
 * This class represents the adapter that will be returned when calling
 *
 * <code>
 *  @Inject
 *  ModelObjectCache object;
 * </code>
 *
 * @see ModelObjectCache
 */
public final class ModelObjectCache$$InjectAdapter extends Binding<ModelObjectCache>
	implements MembersInjector<ModelObjectCache>, Provider<ModelObjectCache> {

	private Binding<ObjectGraph> applicationGraph;
	private Binding<ReferenceObjectCache> supertype;

	public ModelObjectCache$$InjectAdapter() {
		// The true flag marks this binding as a singleton, which matches @Singleton on
		// ModelObjectCache.
		super("com.elvifen.library.persistence.ModelObjectCache", "members/com.elvifen.library.persistence.ModelObjectCache", true, ModelObjectCache.class);
	}

	@Override
	public void attach(Linker linker) {
		applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", ModelObjectCache.class, getClass().getClassLoader());
		// With mustHaveInjections false, the supertype binding is accepted even if
		// ReferenceObjectCache declares no injected members.
		supertype = (Binding<ReferenceObjectCache>) linker.requestBinding("members/com.j256.ormlite.dao.ReferenceObjectCache", ModelObjectCache.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Both go into members injection, because the no-argument constructor needs nothing from
		// the graph.
		injectMembersBindings.add(applicationGraph);
		injectMembersBindings.add(supertype);
	}

	@Override
	public ModelObjectCache get() {
		// applicationGraph stays null until injectMembers runs, and put dereferences it for
		// Persistent entries.
		ModelObjectCache result = new ModelObjectCache();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(ModelObjectCache object) {
		object.applicationGraph = applicationGraph.get();
		supertype.injectMembers(object);
	}

}
