/*
 * Connects Collection to a Dagger object graph. attach asks the Linker for one binding per
 * injected Collection field, plus the members binding of ContentElement. getDependencies reports
 * all of them to the graph. get and injectMembers then read each binding into the matching field.
 * attach must run before get or injectMembers, because every binding field stays null until then.
 */
package com.elvifen.library.model;

import com.elvifen.library.entitlement.EntitlementService;
import com.elvifen.library.model.factory.EntityFactory;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.EntityDeliveryServiceParser;
import com.elvifen.library.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Collection$$InjectAdapter extends Binding<Collection> implements MembersInjector<Collection>, Provider<Collection> {
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<EntityFactory> _entityFactory;
  private Binding<FileUtils> _fileUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SignalFactory> _signalFactory;
  private Binding<EntitlementService> _entitlementService;
  private Binding<ContentElement> supertype;

  public Collection$$InjectAdapter() {
    // The provide key and members key name Collection, and the false flag marks the binding as
    // non-singleton, so each get builds a fresh instance.
    super("com.elvifen.library.model.Collection", "members/com.elvifen.library.model.Collection", false, Collection.class);
  }

  @Override
  public void attach(Linker linker) {
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.elvifen.library.utils.EntityDeliveryServiceParser", Collection.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.elvifen.library.model.factory.EntityFactory", Collection.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.elvifen.library.utils.FileUtils", Collection.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elvifen.library.utils.DeviceUtils", Collection.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elvifen.library.signal.SignalFactory", Collection.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.elvifen.library.entitlement.EntitlementService", Collection.class, getClass().getClassLoader());
    // The parent class is requested by its members key, so it only ever receives field injection
    // here and is never constructed through this binding.
    supertype = (Binding<ContentElement>) linker.requestBinding("members/com.elvifen.library.model.ContentElement", Collection.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into the members set and none into the get set, because each one is
    // used only to fill fields after the no-arg constructor has run.
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public Collection get() {
    Collection result = new Collection();
    // Collection has no injectable constructor, so the instance is built bare and all of its
    // dependencies arrive through field injection.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(Collection object) {
    object._entityParser = _entityParser.get();
    object._entityFactory = _entityFactory.get();
    object._fileUtils = _fileUtils.get();
    object._deviceUtils = _deviceUtils.get();
    object._signalFactory = _signalFactory.get();
    object._entitlementService = _entitlementService.get();
    // Collection's own fields are filled first, then the inherited ContentElement fields through
    // the parent's members binding.
    supertype.injectMembers(object);
  }
}
