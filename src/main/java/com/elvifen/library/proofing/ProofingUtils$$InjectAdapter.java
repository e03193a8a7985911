/*
 * Dagger binding that builds ProofingUtils with its no-argument constructor; it has no
 * dependencies or injected members.
 */
package com.elvifen.library.proofing;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * See {@code ProofingUtils} for details.
 */
public final class ProofingUtils$$InjectAdapter extends Binding<ProofingUtils>
		implements Provider<ProofingUtils> {

	public ProofingUtils$$InjectAdapter() {
		// The true flag marks the binding as singleton, so the linker reuses one instance.
		super("com.elvifen.library.proofing.ProofingUtils", "members/com.elvifen.library.proofing.ProofingUtils", true,
				ProofingUtils.class);
	}

	@Override
	public ProofingUtils get() {
		ProofingUtils result = new ProofingUtils();
		return result;
	}

}
