/*
 * Supplies Dagger field injection for SharedResourcesDownloadOperationList. attach asks the Linker
 * for bindings of the four collaborators and for the members binding of OperationList.
 * getDependencies reports all five bindings as members-injection dependencies. injectMembers
 * copies each binding's instance into the target's package-visible fields, then hands the object
 * to the superclass binding. attach must run before the other two methods, because the binding
 * fields stay null until it does.
 */
package com.elvifen.library.operation.download;

import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.operation.OperationList;
import com.elvifen.library.operation.purge.PurgeManager;
import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link SharedResourcesDownloadOperationList}'s members.
 */
public final class SharedResourcesDownloadOperationList$$InjectAdapter extends Binding<SharedResourcesDownloadOperationList> implements MembersInjector<SharedResourcesDownloadOperationList> {
  private  Binding<OperationFactory> _operationFactory;
  private  Binding<PurgeManager> _purgeManager;
  private  Binding<SharedResourceUtils> _sharedResourceUtils;
  private  Binding<NetworkUtils> _networkUtils;
  private  Binding<OperationList> supertype;
  
  public SharedResourcesDownloadOperationList$$InjectAdapter() {
    // A null provide key means this binding only fills in members and never supplies instances;
    // the members/ key names it, and false marks it as not a singleton.
    super(null,"members/com.elvifen.library.operation.download.SharedResourcesDownloadOperationList", false,SharedResourcesDownloadOperationList.class);
  }
  
  /**
   * Used by the JIT to prepare bindings.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _operationFactory   = (Binding<OperationFactory>) linker.requestBinding("com.elvifen.library.operation.OperationFactory", SharedResourcesDownloadOperationList.class, getClass().getClassLoader());
    _purgeManager       = (Binding<PurgeManager>) linker.requestBinding("com.elvifen.library.operation.purge.PurgeManager",SharedResourcesDownloadOperationList.class,  getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.elvifen.library.utils.SharedResourceUtils",SharedResourcesDownloadOperationList.class,   getClass().getClassLoader());
    _networkUtils        = (Binding<NetworkUtils>) linker.requestBinding("com.elvifen.library.utils.NetworkUtils",SharedResourcesDownloadOperationList.class,   getClass().getClassLoader());
    // The last two arguments request the superclass binding with mustHaveInjections false and
    // library true, so OperationList does not need injectable members of its own.
    supertype    = (Binding<OperationList>) linker.requestBinding("members/com.elvifen.library.operation.OperationList", SharedResourcesDownloadOperationList.class, getClass().getClassLoader(),false, true);
  }
  
  /**
   * Used by the JIT to prepare bindings.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings,Set<Binding<?>> injectMembersBindings) {
    // All five go into the members set and none into getBindings, because this adapter only fills
    // fields and never constructs the object.
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(supertype);
  }
  
  /**
   * Invoked by a delegating binding or the object graph to inject members.
   */
  @Override
  public void injectMembers(SharedResourcesDownloadOperationList object)
  {
    // This class's own fields are set first; superclass members are then filled through the
    // supertype binding.
    object._operationFactory  = _operationFactory.get();
    object._purgeManager    = _purgeManager.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    object._networkUtils = _networkUtils.get();
    supertype.injectMembers(object);
  }
}
