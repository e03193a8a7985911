/*
 * Lets the dependency graph build and fill a CQMUser. attach resolves bindings for three services
 * and for the members of CQMCordovaPlugin, and getDependencies reports all four as
 * member-injection needs. injectMembers copies each resolved instance into the matching
 * package-visible field and then hands the object to the superclass binding. get builds an
 * instance with the no-argument constructor and injects it, so attach must run before get or
 * injectMembers.
 */
package com.elvifen.library.extensibility.user;

import com.elvifen.library.auth.AuthenticationModel;
import com.elvifen.library.entitlement.EntitlementService;
import com.elvifen.library.extensibility.CQMCordovaPlugin;
import com.elvifen.library.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CQMUser$$InjectAdapter extends Binding<CQMUser> implements MembersInjector<CQMUser>, Provider<CQMUser> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<AuthenticationModel> _authenticationModel;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<CQMCordovaPlugin> supertype;

  public CQMUser$$InjectAdapter() {
    // The first key lets the graph provide CQMUser itself, and the members/ key serves requests to
    // inject an existing instance; false marks the binding as not a singleton.
    super("com.elvifen.library.extensibility.user.CQMUser", "members/com.elvifen.library.extensibility.user.CQMUser", false, CQMUser.class);
  }

  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.elvifen.library.entitlement.EntitlementService", CQMUser.class, getClass().getClassLoader());
    _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("com.elvifen.library.auth.AuthenticationModel", CQMUser.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elvifen.library.utils.NetworkUtils", CQMUser.class, getClass().getClassLoader());
    supertype = (Binding<CQMCordovaPlugin>) linker.requestBinding("members/com.elvifen.library.extensibility.CQMCordovaPlugin", CQMUser.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_authenticationModel);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public CQMUser get() {
    CQMUser result = new CQMUser();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CQMUser object) {
    object._entitlementService = _entitlementService.get();
    object._authenticationModel = _authenticationModel.get();
    object._networkUtils = _networkUtils.get();
    // Runs after this class's three fields are set, so the members declared by CQMCordovaPlugin
    // are filled last.
    supertype.injectMembers(object);
  }
}
