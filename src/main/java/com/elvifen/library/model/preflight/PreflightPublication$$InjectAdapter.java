package com.elvifen.library.model.preflight;

import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.model.factory.EntityFactory;
import com.elvifen.library.utils.HttpUtils;
import com.elvifen.library.utils.concurrent.NetworkExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for the given class.
 *
 * @generated
 */
public final class PreflightPublication$$InjectAdapter extends Binding<PreflightPublication> implements MembersInjector<PreflightPublication>{
	private Binding<EntityFactory> _entityFactory;
	private Binding<NetworkExecutor> _netExecutor;
	private Binding<SettingsService> _settingsService;
	private Binding<HttpUtils> _httpUtils;

	public PreflightPublication$$InjectAdapter() {
		super(null, "members/com.elvifen.library.model.preflight.PreflightPublication", false, PreflightPublication.class);
	}

	@Override
	public void attach(final Linker linker) {
		_entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.elvifen.library.model.factory.EntityFactory", PreflightPublication.class, getClass().getClassLoader());
		_netExecutor = (Binding<NetworkExecutor>) linker.requestBinding("com.elvifen.library.utils.concurrent.NetworkExecutor", PreflightPublication.class, getClass().getClassLoader());
		_settingsService = (Binding<SettingsService>) linker.requestBinding("com.elvifen.library.configuration.SettingsService", PreflightPublication.class, getClass().getClassLoader());
		_httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.elvifen.library.utils.HttpUtils", PreflightPublication.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_entityFactory);
		injectMembersBindings.add(_netExecutor);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_httpUtils);
	}

	@Override
	public void injectMembers(final PreflightPublication object) {
		object._entityFactory = _entityFactory.get();
		object._netExecutor = _netExecutor.get();
		object._settingsService = _settingsService.get();
		object._httpUtils = _httpUtils.get();
	}
}
