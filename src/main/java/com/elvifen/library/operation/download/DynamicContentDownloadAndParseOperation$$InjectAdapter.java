/*
 * Dagger adapter that injects the fields of DynamicContentDownloadAndParseOperation into an
 * instance that already exists. attach resolves the four field bindings and the supertype's
 * members binding, and getDependencies reports them to the linker. injectMembers then fills this
 * class's fields and hands the object to the supertype binding. attach must run before
 * injectMembers, because each binding field stays null until then.
 */
package com.elvifen.library.operation.download;

import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.logging.LoggingService;
import com.elvifen.library.utils.FontUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Binding class that lets the Dagger Injector inject the members of a
 * DynamicContentDownloadAndParseOperation, followed by the members of its
 * AbstractDynamicContentDownloadOperation supertype.
 */
public final class DynamicContentDownloadAndParseOperation$$InjectAdapter extends Binding<DynamicContentDownloadAndParseOperation> implements MembersInjector<DynamicContentDownloadAndParseOperation> {
    private Binding<BackgroundExecutor> _executor;
	private Binding<LoggingService> _loggingService;
	private Binding<ChromeCustomization> _chromeCustomization;
	private Binding<FontUtils> _fontUtils;
    /**
     * Members-injection binding for AbstractDynamicContentDownloadOperation, so the fields
     * declared on the superclass are filled as well.
     */
    private Binding<AbstractDynamicContentDownloadOperation> supertype;

    public DynamicContentDownloadAndParseOperation$$InjectAdapter() {
        // A null provide key means this binding only injects members into an existing instance and
        // never constructs one; false marks it as not a singleton.
        super(null, "members/com.elvifen.library.operation.download.DynamicContentDownloadAndParseOperation", false, DynamicContentDownloadAndParseOperation.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each key is the fully qualified type name, so the linker supplies whatever binding is
        // registered for that type; the "members/" key on the supertype request asks for field
        // injection instead of an instance.
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor", DynamicContentDownloadAndParseOperation.class, getClass().getClassLoader());
		_loggingService = (Binding<LoggingService>) linker.requestBinding("com.elvifen.library.logging.LoggingService", DynamicContentDownloadAndParseOperation.class, getClass().getClassLoader());
        _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.elvifen.library.chrome.ChromeCustomization", DynamicContentDownloadAndParseOperation.class, getClass().getClassLoader());
        _fontUtils = (Binding<FontUtils>) linker.requestBinding("com.elvifen.library.utils.FontUtils", DynamicContentDownloadAndParseOperation.class, getClass().getClassLoader());
		supertype = (Binding<AbstractDynamicContentDownloadOperation>) linker.requestBinding("members/com.elvifen.library.operation.download.AbstractDynamicContentDownloadOperation", DynamicContentDownloadAndParseOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All five go in as members-injection dependencies so the linker can link them before
        // injectMembers is called.
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_loggingService);
        injectMembersBindings.add(_chromeCustomization);
        injectMembersBindings.add(_fontUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(DynamicContentDownloadAndParseOperation object) {
        object._executor = _executor.get();
		object._loggingService = _loggingService.get();
        object._chromeCustomization = _chromeCustomization.get();
        object._fontUtils = _fontUtils.get();
        // The supertype is injected last, after this class's own four fields are set.
        supertype.injectMembers(object);
    }

}
