/*
 * Injects dependencies into the fields of an already-constructed ImageCardView through Dagger's
 * binding API. attach asks the Linker for one binding per injected field, plus a members binding
 * for CardView. getDependencies reports all of those bindings as members-injection dependencies.
 * injectMembers copies each binding's value into the matching view field and then lets the
 * CardView binding fill the inherited fields. attach must run before injectMembers, because every
 * binding field stays null until then.
 */
package com.elvifen.library.browseview.view;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Serves as both a Binding and a MembersInjector for an existing view; it never constructs an
 * ImageCardView itself.
 */
public final class ImageCardView$$InjectAdapter extends Binding<com.elvifen.library.browseview.view.ImageCardView> implements dagger.MembersInjector<com.elvifen.library.browseview.view.ImageCardView>
{
	private Binding<com.elvifen.library.configuration.SettingsService> _settingsService;
	private Binding<com.elvifen.library.utils.PreferencesService> _preferencesService;
	private Binding<com.elvifen.library.utils.concurrent.BackgroundExecutor> _executor;
	private Binding<com.elvifen.library.utils.concurrent.ThreadUtils> _threadUtils;
	private Binding<com.elvifen.library.analytics.CollectionEvents> _collectionEvents;
	private Binding<com.elvifen.library.analytics.ArticleEvents> _articleEvents;
	private Binding<com.elvifen.library.analytics.BannerEvents> _bannerEvents;
	private Binding<com.elvifen.library.utils.FontUtils> _fontUtils;
	private Binding<com.elvifen.library.operation.OperationManager> _operationManager;
	private Binding<com.elvifen.library.operation.download.ApplicationDownloadManager> _downloadManager;
	private Binding<com.elvifen.library.utils.DeviceUtils> _deviceUtils;
	private Binding<com.elvifen.library.operation.OperationFactory> _operationFactory;
	/**
	 * Members binding for the parent class, used to inject the fields ImageCardView inherits from
	 * CardView.
	 */
	private Binding<com.elvifen.library.browseview.view.CardView> supertype;

	public ImageCardView$$InjectAdapter()
	{
		// The null provide key together with the members/ key registers this binding for members
		// injection only; false marks it as not a singleton, and ImageCardView.class is passed as
		// the class that requires it.
		super(null, "members/com.elvifen.library.browseview.view.ImageCardView", false, com.elvifen.library.browseview.view.ImageCardView.class);
	}

	@Override
	public void attach(Linker linker)
	{
		// Each request names the dependency by its fully qualified class name, passes
		// ImageCardView.class as the requiring class and uses this adapter's class loader for the
		// key's type.
		_settingsService = (Binding<com.elvifen.library.configuration.SettingsService>) linker.requestBinding(
				"com.elvifen.library.configuration.SettingsService", com.elvifen.library.browseview.view.ImageCardView.class, getClass().getClassLoader());
		_preferencesService = (Binding<com.elvifen.library.utils.PreferencesService>) linker.requestBinding(
				"com.elvifen.library.utils.PreferencesService", com.elvifen.library.browseview.view.ImageCardView.class, getClass().getClassLoader());
		_executor = (Binding<com.elvifen.library.utils.concurrent.BackgroundExecutor>) linker
				.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor",
						com.elvifen.library.browseview.view.ImageCardView.class, getClass().getClassLoader());
		_threadUtils = (Binding<com.elvifen.library.utils.concurrent.ThreadUtils>) linker.requestBinding(
				"com.elvifen.library.utils.concurrent.ThreadUtils", com.elvifen.library.browseview.view.ImageCardView.class, getClass().getClassLoader());
		_collectionEvents = (Binding<com.elvifen.library.analytics.CollectionEvents>) linker.requestBinding(
				"com.elvifen.library.analytics.CollectionEvents", com.elvifen.library.browseview.view.ImageCardView.class, getClass().getClassLoader());
		_articleEvents = (Binding<com.elvifen.library.analytics.ArticleEvents>) linker.requestBinding("com.elvifen.library.analytics.ArticleEvents",
				com.elvifen.library.browseview.view.ImageCardView.class, getClass().getClassLoader());
		_bannerEvents = (Binding<com.elvifen.library.analytics.BannerEvents>) linker.requestBinding("com.elvifen.library.analytics.BannerEvents",
				com.elvifen.library.browseview.view.ImageCardView.class, getClass().getClassLoader());
		_fontUtils = (Binding<com.elvifen.library.utils.FontUtils>) linker.requestBinding("com.elvifen.library.utils.FontUtils",
				com.elvifen.library.browseview.view.ImageCardView.class, getClass().getClassLoader());
		_operationManager = (Binding<com.elvifen.library.operation.OperationManager>) linker.requestBinding(
				"com.elvifen.library.operation.OperationManager", com.elvifen.library.browseview.view.ImageCardView.class, getClass().getClassLoader());
		_downloadManager = (Binding<com.elvifen.library.operation.download.ApplicationDownloadManager>) linker.requestBinding(
				"com.elvifen.library.operation.download.ApplicationDownloadManager", com.elvifen.library.browseview.view.ImageCardView.class,
				getClass().getClassLoader());
		_deviceUtils = (Binding<com.elvifen.library.utils.DeviceUtils>) linker.requestBinding("com.elvifen.library.utils.DeviceUtils",
				com.elvifen.library.browseview.view.ImageCardView.class, getClass().getClassLoader());
		_operationFactory = (Binding<com.elvifen.library.operation.OperationFactory>) linker.requestBinding(
				"com.elvifen.library.operation.OperationFactory", com.elvifen.library.browseview.view.ImageCardView.class, getClass().getClassLoader());
		// The parent is requested by its members/ key rather than its class name, because only
		// CardView's fields are wanted, not a CardView instance.
		supertype = (Binding<com.elvifen.library.browseview.view.CardView>) linker.requestBinding("members/com.elvifen.library.browseview.view.CardView",
				com.elvifen.library.browseview.view.ImageCardView.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// All thirteen bindings go into the members-injection set and none into getBindings, since
		// this adapter only fills fields and never invokes a constructor.
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_preferencesService);
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_threadUtils);
		injectMembersBindings.add(_collectionEvents);
		injectMembersBindings.add(_articleEvents);
		injectMembersBindings.add(_bannerEvents);
		injectMembersBindings.add(_fontUtils);
		injectMembersBindings.add(_operationManager);
		injectMembersBindings.add(_downloadManager);
		injectMembersBindings.add(_deviceUtils);
		injectMembersBindings.add(_operationFactory);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(com.elvifen.library.browseview.view.ImageCardView object)
	{
		// Each field receives the current value of its binding, in declaration order; the direct
		// assignments rely on the view's fields being visible within the package.
		object._settingsService = _settingsService.get();
		object._preferencesService = _preferencesService.get();
		object._executor = _executor.get();
		object._threadUtils = _threadUtils.get();
		object._collectionEvents = _collectionEvents.get();
		object._articleEvents = _articleEvents.get();
		object._bannerEvents = _bannerEvents.get();
		object._fontUtils = _fontUtils.get();
		object._operationManager = _operationManager.get();
		object._downloadManager = _downloadManager.get();
		object._deviceUtils = _deviceUtils.get();
		object._operationFactory = _operationFactory.get();
		// CardView's inherited fields are filled last, by passing the same object on to the
		// parent's members binding.
		supertype.injectMembers(object);
	}
}
