/*
 * Fills UriUtils's two static collaborator fields through Dagger. attach must run first to obtain
 * each binding from the linker; inject then copies the instance each binding provides into the
 * matching static field.
 */
package com.elvifen.library.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class UriUtils$$StaticInjection extends StaticInjection {
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  
  private Binding<ExternalIntentHandler> _externalIntentHandler;

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
	// UriUtils.class is passed as the class requiring each binding.
	_externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.elvifen.library.utils.ExternalIntentHandler", UriUtils.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.elvifen.library.utils.SharedResourceUtils", UriUtils.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    
    // These assignments are visible to every UriUtils caller, because the fields are static.
    UriUtils._externalIntentHandler = _externalIntentHandler.get();
    UriUtils._sharedResourceUtils = _sharedResourceUtils.get();
    
  }
}
