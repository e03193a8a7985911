package com.elvifen.library.model.preflight;

import com.elvifen.library.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A binding for the given class.
 *
 * @generated
 */
public final class PreflightPublication$$StaticInjection extends StaticInjection{
	private Binding<SignalFactory> _signalFactory;

	@Override
	public void attach(final Linker linker) {
		_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elvifen.library.signal.SignalFactory", PreflightPublication.class, getClass().getClassLoader());
	}

	@Override
	public void inject() {
		PreflightPublication._signalFactory = _signalFactory.get();
	}

}
