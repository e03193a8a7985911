/*
 * Injects the logging service, the chrome customization and the fields of
 * AbstractDynamicContentDownloadOperation into a ManifestJsonDownloadOperation. attach resolves
 * the three bindings through the Linker. getDependencies lists them as members-injection
 * dependencies. injectMembers fills the two subclass fields and then delegates to the superclass
 * binding. Calling injectMembers before attach would dereference null bindings.
 */
package com.elvifen.library.operation.download;

import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.logging.LoggingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link ManifestJsonDownloadOperation}'s members.
 *
 */
public final class ManifestJsonDownloadOperation$$InjectAdapter extends Binding<ManifestJsonDownloadOperation> implements MembersInjector<ManifestJsonDownloadOperation> {
  private Binding<LoggingService> _loggingService;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<AbstractDynamicContentDownloadOperation> supertype;

  public ManifestJsonDownloadOperation$$InjectAdapter() {
    // A null provide key means the adapter only injects fields into instances created elsewhere.
    super(null, "members/com.elvifen.library.operation.download.ManifestJsonDownloadOperation", false, ManifestJsonDownloadOperation.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _loggingService = (Binding<LoggingService>) linker.requestBinding("com.elvifen.library.logging.LoggingService", ManifestJsonDownloadOperation.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.elvifen.library.chrome.ChromeCustomization", ManifestJsonDownloadOperation.class, getClass().getClassLoader());
    // The trailing false and true arguments are the two extra requestBinding flags that Dagger
    // uses for supertype members bindings.
    supertype = (Binding<AbstractDynamicContentDownloadOperation>) linker.requestBinding("members/com.elvifen.library.operation.download.AbstractDynamicContentDownloadOperation", ManifestJsonDownloadOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ManifestJsonDownloadOperation object) {
    // Both subclass fields are package-private and are written directly. Each is read from its
    // binding at injection time.
    object._loggingService = _loggingService.get();
    object._chromeCustomization = _chromeCustomization.get();
    // The superclass fields are injected after this class's own fields.
    supertype.injectMembers(object);
  }
}
