/*
 * Supplies Dagger with BitmapPool instances and fills their two injected fields. attach looks up
 * the DeviceUtils and BitmapUtils bindings through the linker, and getDependencies reports them as
 * member-injection dependencies. get builds a BitmapPool with its no-argument constructor, then
 * hands it to injectMembers, which assigns both fields from those bindings. attach must run before
 * get or injectMembers; otherwise both binding fields are still null and the first injection
 * throws a NullPointerException.
 */
package com.elvifen.library.image;

import com.elvifen.library.utils.BitmapUtils;
import com.elvifen.library.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/** A {@code javax.inject.Provider} for instances of {@code BitmapPool} */
public final class BitmapPool$$InjectAdapter extends Binding<BitmapPool>
        implements MembersInjector<BitmapPool>, Provider<BitmapPool> {
	private Binding<DeviceUtils> _deviceUtils;
	private Binding<BitmapUtils> _bitmapUtils;

	public BitmapPool$$InjectAdapter() {
		// Passes the provider key, then the members key, then true to flag the binding as a
		// singleton, matching the @Singleton annotation on BitmapPool.
		super("com.elvifen.library.image.BitmapPool",
				"members/com.elvifen.library.image.BitmapPool", true,
				BitmapPool.class);
	}

	@Override
	public void attach(Linker linker) {
		_deviceUtils = (Binding<DeviceUtils>) linker.requestBinding(
				"com.elvifen.library.utils.DeviceUtils", BitmapPool.class,
				getClass().getClassLoader());
		_bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding(
				"com.elvifen.library.utils.BitmapUtils", BitmapPool.class,
				getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_deviceUtils);
		injectMembersBindings.add(_bitmapUtils);
	}

	@Override
	public BitmapPool get() {
		BitmapPool result = new BitmapPool();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(BitmapPool object) {
		// Each field takes the value its binding yields at this moment, so an instance only sees
		// its dependencies after linking.
		object._deviceUtils = this._deviceUtils.get();
		object._bitmapUtils = this._bitmapUtils.get();
	}
}
