/*
 * Binding that creates PdfManager and fills its fields. attach resolves the BackgroundExecutor
 * binding, getDependencies reports it as a member dependency, and get builds a PdfManager with the
 * no-argument constructor and then injects it.
 */
package com.elvifen.library.pdf;

import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection helper class for {@link PdfManager}.
 */
@SuppressWarnings({"unchecked","restriction"})
public final class PdfManager$$InjectAdapter extends Binding<PdfManager> implements MembersInjector<PdfManager>, Provider<PdfManager> {
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public PdfManager$$InjectAdapter() {
    // Keys for providing and for member injection; true marks the binding as a singleton.
    super("com.elvifen.library.pdf.PdfManager", "members/com.elvifen.library.pdf.PdfManager", true, PdfManager.class);
  }

  @Override public void attach(Linker linker) {
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor", PdfManager.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(
      Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_backgroundExecutor);
  }

  @Override
  public PdfManager get() {
    PdfManager result = new PdfManager();
    injectMembers(result);
    return result;
  }

  /**
   * Apply injections to {@code object}, an instance created by this {@code Binding}.
   */
  @Override public void injectMembers(PdfManager object) {
    // The executor is set before initTaskScheduler, which builds the scheduler from it; swapping
    // the two lines would hand the scheduler a null executor.
    object._backgroundExecutor = _backgroundExecutor.get();
    object.initTaskScheduler();
  }
}
