/*
 * Fills the static ProofingUtils field of ProofingService. attach fetches the binding from the
 * linker, and inject, which must run afterwards, stores its value in the field shared by all
 * service instances.
 */
package com.elvifen.library.proofing;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * See {@code ProofingService} for details.
 */
public final class ProofingService$$StaticInjection extends StaticInjection {

	private Binding<ProofingUtils> _proofingUtils;

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		_proofingUtils = (Binding<ProofingUtils>) linker.requestBinding("com.elvifen.library.proofing.ProofingUtils", ProofingService.class, getClass().getClassLoader());
	}

	@Override
	public void inject() {
		ProofingService._proofingUtils = _proofingUtils.get();
	}

}
