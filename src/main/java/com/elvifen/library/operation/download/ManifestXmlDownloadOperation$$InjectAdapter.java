/*
 * Fills the two injected fields of ManifestXmlDownloadOperation. attach requests bindings for
 * LoggingService and ChromeCustomization, plus a members binding for
 * AbstractDynamicContentDownloadOperation. getDependencies reports all three as members-injection
 * dependencies. injectMembers assigns the two services and then lets the superclass binding fill
 * the inherited fields. attach has to run first, since each binding field is null until then.
 */
package com.elvifen.library.operation.download;

import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.logging.LoggingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding} implementation for {@link com.elvifen.library.operation.download.ManifestXmlDownloadOperation}
 */
@SuppressWarnings("rawtypes")
public final class ManifestXmlDownloadOperation$$InjectAdapter extends Binding<ManifestXmlDownloadOperation>
        implements MembersInjector<ManifestXmlDownloadOperation> {
    private Binding<LoggingService> _loggingService;
    private Binding<ChromeCustomization> _chromeCustomization;
    private Binding<AbstractDynamicContentDownloadOperation> supertype;

    public ManifestXmlDownloadOperation$$InjectAdapter() {
        // A null provide key makes this adapter a members injector only; the operation is built by
        // its constructor and injected afterwards.
        super(null, "members/com.elvifen.library.operation.download.ManifestXmlDownloadOperation", false, ManifestXmlDownloadOperation.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        _loggingService = (Binding<LoggingService>) linker.requestBinding("com.elvifen.library.logging.LoggingService", ManifestXmlDownloadOperation.class, getClass().getClassLoader());
        _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.elvifen.library.chrome.ChromeCustomization", ManifestXmlDownloadOperation.class, getClass().getClassLoader());
        // The superclass is requested under its members key with the no-injections-required and
        // library flags, so its adapter handles the inherited fields.
        supertype = (Binding<AbstractDynamicContentDownloadOperation>) linker.requestBinding("members/com.elvifen.library.operation.download.AbstractDynamicContentDownloadOperation", ManifestXmlDownloadOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_loggingService);
        injectMembersBindings.add(_chromeCustomization);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(ManifestXmlDownloadOperation object) {
        object._loggingService = _loggingService.get();
        object._chromeCustomization = _chromeCustomization.get();
        supertype.injectMembers(object);
    }

}
