package com.elvifen.library.preflightview;

import com.elvifen.library.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A {@code StaticInjection} implementation which injects the
 * annotated static fields.
 */
public final class PreflightModel$$StaticInjection extends StaticInjection {
  /**
   * Resolved in attach. inject then writes it into the static field shared by every
   * PreflightModel.
   */
  private Binding<SignalFactory> _signalFactory;

  /**
   * Used internally to obtain bindings for {@code PreflightModel}'s static injections.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.elvifen.library.signal.SignalFactory", PreflightModel.class, getClass().getClassLoader());
  }

  /**
   * Inject {@code PreflightModel}'s static injections.
   */
  @Override
  public void inject() {
    // Must run before the first PreflightModel is constructed, since its constructor calls
    // createSignal on this field.
    PreflightModel._signalFactory = _signalFactory.get();
  }
}
