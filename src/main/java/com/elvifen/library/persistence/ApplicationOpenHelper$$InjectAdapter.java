package com.elvifen.library.persistence;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import dagger.MembersInjector;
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
 *  ApplicationOpenHelper object;
 * </code>
 *
 * @see ApplicationOpenHelper
 */
public final class ApplicationOpenHelper$$InjectAdapter extends Binding<ApplicationOpenHelper>
	implements MembersInjector<ApplicationOpenHelper>, Provider<ApplicationOpenHelper> {

	// Constructor "parameters" which need to be provided in the injection process
	private Binding<Context> parameter_context;
	private Binding<UpgradeHelper> field__upgradeHelper;
	private Binding<OrmLiteSqliteOpenHelper> supertype;

	public ApplicationOpenHelper$$InjectAdapter() {
		// The true flag marks this binding as a singleton, which matches the single-instance check
		// in the constructor.
		super("com.elvifen.library.persistence.ApplicationOpenHelper", "members/com.elvifen.library.persistence.ApplicationOpenHelper", true, ApplicationOpenHelper.class);
	}

	@Override
	public void attach(Linker linker) {
		parameter_context = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationOpenHelper.class, getClass().getClassLoader());
		field__upgradeHelper = (Binding<UpgradeHelper>) linker.requestBinding("com.elvifen.library.persistence.UpgradeHelper", ApplicationOpenHelper.class, getClass().getClassLoader());
		// With mustHaveInjections false, the supertype binding is accepted even if
		// OrmLiteSqliteOpenHelper declares no injected members.
		supertype = (Binding<OrmLiteSqliteOpenHelper>) linker.requestBinding("members/com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper", ApplicationOpenHelper.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Context is needed to construct the object, while the field and the supertype are needed
		// only for members injection.
		getBindings.add(parameter_context);
		injectMembersBindings.add(field__upgradeHelper);
		injectMembersBindings.add(supertype);
	}

	@Override
	public ApplicationOpenHelper get() {
		// _upgradeHelper stays null until injectMembers runs, so construction and injection must
		// stay in this order.
		ApplicationOpenHelper result = new ApplicationOpenHelper(parameter_context.get());
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(ApplicationOpenHelper object) {
		object._upgradeHelper = field__upgradeHelper.get();
		// Own fields are set first, then any members declared on the supertype.
		supertype.injectMembers(object);
	}

}
