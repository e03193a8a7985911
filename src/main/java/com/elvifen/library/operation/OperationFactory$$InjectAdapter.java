/*
 * Builds an OperationFactory for Dagger's object graph and fills in its dependencies. attach looks
 * up one binding per injected field of the factory, and getDependencies reports those bindings to
 * the linker. get and injectMembers then copy each binding's value into the matching field. The
 * eighteen binding fields are this adapter's only state and stay null until attach has run. The
 * linker must therefore call attach before get or injectMembers; an earlier call fails with a
 * NullPointerException on the first binding.
 */
package com.elvifen.library.operation;

import com.elvifen.library.analytics.CollectionEvents;
import com.elvifen.library.analytics.SearchEvents;
import com.elvifen.library.articlemodel.parser.ArticleXmlReader;
import com.elvifen.library.articlemodel.parser.DynamicContentManifestXmlReader;
import com.elvifen.library.articlemodel.parser.FolioXmlReader;
import com.elvifen.library.articlemodel.parser.ManifestJsonReader;
import com.elvifen.library.collectionview.controller.ArticleViewUtils;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.downloadmanager.DpsDownloadManager;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.DatabaseUtils;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.FileUtils;
import com.elvifen.library.utils.SharedResourceUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;
import com.elvifen.library.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Fills three roles for one type: it is the graph's binding for OperationFactory, the Provider
 * that creates instances, and the MembersInjector that fills fields on an existing instance.
 */
public final class OperationFactory$$InjectAdapter extends Binding<OperationFactory> implements Provider<OperationFactory>, MembersInjector<OperationFactory> {
  /**
   * Each field holds the binding for the same-named field of OperationFactory. For example,
   * _executor resolves to whatever BackgroundExecutor the graph provides.
   */
  private Binding<ObjectGraph> _applicationGraph;
  private Binding<DpsDownloadManager> _downloadManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<StreamFactory> _streamFactory;
  private Binding<ArticleXmlReader> _articleXmlReader;
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<DynamicContentManifestXmlReader> _manifestXmlReader;
  private Binding<ManifestJsonReader> _manifestJsonReader;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SettingsService> _settingsService;
  private Binding<DatabaseUtils> _databaseUtils;
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<SignalFactory> _signalFactory;
  private Binding<SearchEvents> _searchEvents;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<SharedResourceUtils> _sharedResourceUtils;

  public OperationFactory$$InjectAdapter() {
    // The provide key is the plain class name and the members key has the "members/" prefix. The
    // true flag marks the binding as a singleton, matching the @Singleton on OperationFactory, and
    // the class object records what requires the binding.
    super("com.elvifen.library.operation.OperationFactory", "members/com.elvifen.library.operation.OperationFactory", true, OperationFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each lookup uses the fully qualified type name of the field, OperationFactory as the
    // requester, and this class's loader. The first key is dagger.ObjectGraph, so the factory
    // receives the graph itself and later uses it to inject every operation it builds.
    _applicationGraph = (Binding<ObjectGraph>)linker.requestBinding("dagger.ObjectGraph", OperationFactory.class, getClass().getClassLoader());
    _downloadManager = (Binding<DpsDownloadManager>)linker.requestBinding("com.elvifen.library.downloadmanager.DpsDownloadManager", OperationFactory.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.elvifen.library.utils.concurrent.ThreadUtils", OperationFactory.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>)linker.requestBinding("com.elvifen.library.utils.FileUtils", OperationFactory.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.elvifen.library.utils.DeviceUtils", OperationFactory.class, getClass().getClassLoader());
    _streamFactory = (Binding<StreamFactory>)linker.requestBinding("com.elvifen.library.utils.factories.StreamFactory", OperationFactory.class, getClass().getClassLoader());
    _articleXmlReader = (Binding<ArticleXmlReader>)linker.requestBinding("com.elvifen.library.articlemodel.parser.ArticleXmlReader", OperationFactory.class, getClass().getClassLoader());
    _folioXmlReader = (Binding<FolioXmlReader>)linker.requestBinding("com.elvifen.library.articlemodel.parser.FolioXmlReader", OperationFactory.class, getClass().getClassLoader());
    _manifestXmlReader = (Binding<DynamicContentManifestXmlReader>)linker.requestBinding("com.elvifen.library.articlemodel.parser.DynamicContentManifestXmlReader", OperationFactory.class, getClass().getClassLoader());
    _manifestJsonReader = (Binding<ManifestJsonReader>)linker.requestBinding("com.elvifen.library.articlemodel.parser.ManifestJsonReader", OperationFactory.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor", OperationFactory.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.elvifen.library.configuration.SettingsService", OperationFactory.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>)linker.requestBinding("com.elvifen.library.utils.DatabaseUtils", OperationFactory.class, getClass().getClassLoader());
    _articleViewUtils = (Binding<ArticleViewUtils>)linker.requestBinding("com.elvifen.library.collectionview.controller.ArticleViewUtils", OperationFactory.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.elvifen.library.signal.SignalFactory", OperationFactory.class, getClass().getClassLoader());
    _searchEvents = (Binding<SearchEvents>)linker.requestBinding("com.elvifen.library.analytics.SearchEvents", OperationFactory.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>)linker.requestBinding("com.elvifen.library.analytics.CollectionEvents", OperationFactory.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>)linker.requestBinding("com.elvifen.library.utils.SharedResourceUtils", OperationFactory.class, getClass().getClassLoader());
  }

  /**
   * Used internally our dependencies according to the given graph.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All eighteen bindings go into the members-injection set because every dependency arrives
    // through a field. The factory's constructor takes no arguments, so nothing needs to be
    // resolved for construction itself.
    injectMembersBindings.add(_applicationGraph);
    injectMembersBindings.add(_downloadManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_articleXmlReader);
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_manifestXmlReader);
    injectMembersBindings.add(_manifestJsonReader);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_searchEvents);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_sharedResourceUtils);
  }

  /**
   * Returns the fully injected instance we are providing.
   */
  @Override
  public OperationFactory get() {
    // Uses the no-argument constructor, so the instance has all fields null at first. It is
    // complete only because injectMembers runs before it is returned.
    OperationFactory result = new OperationFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@literal @}Inject annotated fields in the given instance,
   * recursively.
   */
  @Override
  public void injectMembers(OperationFactory object) {
    // Writes the package-private fields directly, which compiles only because this adapter is in
    // the same package as OperationFactory. Each get() asks its binding for a value at the moment
    // of injection, so attach must already have set every binding here.
    object._applicationGraph = _applicationGraph.get();
    object._downloadManager = _downloadManager.get();
    object._threadUtils = _threadUtils.get();
    object._fileUtils = _fileUtils.get();
    object._deviceUtils = _deviceUtils.get();
    object._streamFactory = _streamFactory.get();
    object._articleXmlReader = _articleXmlReader.get();
    object._folioXmlReader = _folioXmlReader.get();
    object._manifestXmlReader = _manifestXmlReader.get();
    object._manifestJsonReader = _manifestJsonReader.get();
    object._executor = _executor.get();
    object._settingsService = _settingsService.get();
    object._databaseUtils = _databaseUtils.get();
    object._articleViewUtils = _articleViewUtils.get();
    object._signalFactory = _signalFactory.get();
    object._searchEvents = _searchEvents.get();
    object._collectionEvents = _collectionEvents.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
  }
}
