package com.elvifen.library.webview;

import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A members injector binding for
 * {@link com.elvifen.library.webview.InAppBrowserClient}.
 * @generated
 */
public final class InAppBrowserClient$$InjectAdapter extends Binding<InAppBrowserClient> implements MembersInjector<InAppBrowserClient> {
	private Binding<com.elvifen.library.utils.NetworkUtils> _networkUtils;
	private Binding<com.elvifen.library.utils.SharedResourceUtils> _sharedResourceUtils;

	public InAppBrowserClient$$InjectAdapter() {
		super(null, "members/com.elvifen.library.webview.InAppBrowserClient", false, InAppBrowserClient.class);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		_networkUtils = (Binding<com.elvifen.library.utils.NetworkUtils>) linker.requestBinding("com.elvifen.library.utils.NetworkUtils", InAppBrowserClient.class, getClass().getClassLoader());
		_sharedResourceUtils = (Binding<com.elvifen.library.utils.SharedResourceUtils>) linker.requestBinding("com.elvifen.library.utils.SharedResourceUtils", InAppBrowserClient.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_networkUtils);
		injectMembersBindings.add(_sharedResourceUtils);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void injectMembers(InAppBrowserClient object) {
		object._networkUtils = _networkUtils.get();
		object._sharedResourceUtils = _sharedResourceUtils.get();
	}
}
