package com.elvifen.library.webview;

import com.elvifen.library.utils.ExternalIntentHandler;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A members injector binding for
 * {@link com.elvifen.library.webview.DpsWebViewJavascriptInterface}.
 * @generated
 */
public final class DpsWebViewJavascriptInterface$$InjectAdapter extends Binding<DpsWebViewJavascriptInterface> implements MembersInjector<DpsWebViewJavascriptInterface> {
	private Binding<com.elvifen.library.utils.ExternalIntentHandler> _externalIntentHandler;
	private Binding<ThreadUtils> _threadUtils;

	public DpsWebViewJavascriptInterface$$InjectAdapter() {
		super(null, "members/com.elvifen.library.webview.DpsWebViewJavascriptInterface", false, DpsWebViewJavascriptInterface.class);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		_externalIntentHandler = (Binding<com.elvifen.library.utils.ExternalIntentHandler>) linker.requestBinding("com.elvifen.library.utils.ExternalIntentHandler", DpsWebViewJavascriptInterface.class, getClass().getClassLoader());
		_threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elvifen.library.utils.concurrent.ThreadUtils", DpsWebViewJavascriptInterface.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_externalIntentHandler);
		injectMembersBindings.add(_threadUtils);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void injectMembers(DpsWebViewJavascriptInterface object) {
		object._externalIntentHandler = _externalIntentHandler.get();
		object._threadUtils = _threadUtils.get();
	}
}
