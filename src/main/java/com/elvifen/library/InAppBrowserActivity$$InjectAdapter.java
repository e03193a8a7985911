package com.elvifen.library;

import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding for {@link InAppBrowserActivity}: constructs instances and
 * injects their members.
 *
 * @see dagger.ObjectGraph#get
 */
public final class InAppBrowserActivity$$InjectAdapter extends Binding<InAppBrowserActivity> implements MembersInjector<InAppBrowserActivity>, Provider<InAppBrowserActivity> {
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<DpsActivity> supertype;

  public InAppBrowserActivity$$InjectAdapter() {
    // The third argument is false, so get() builds a new activity on every call rather than
    // reusing one.
    super("com.elvifen.library.InAppBrowserActivity", "members/com.elvifen.library.InAppBrowserActivity", false, InAppBrowserActivity.class);
  }

  /**
   * Requests the bindings this adapter depends on.
   *
   * @param linker the linker to delegate to for requesting a binding for a key.
   */
  @Override
  public void attach(Linker linker) {
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.elvifen.library.chrome.ChromeCustomization", InAppBrowserActivity.class, getClass().getClassLoader());
    // Members binding of the supertype, so DpsActivity's own injected fields are filled as well.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.elvifen.library.utils.DpsActivity", InAppBrowserActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Adds the bindings needed for member injection.
   *
   * @param injectMembersBindings the collection to populate with this instance's
   * member injection dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // getBindings stays empty because the constructor takes no injected arguments.
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a new instance.
   *
   * @return a fully injected instance.
   */
  @Override
  public InAppBrowserActivity get() {
    // The no-argument constructor already injects through the application graph, so an instance
    // built here has its members injected twice.
    InAppBrowserActivity result = new InAppBrowserActivity();
    injectMembers(result);
    return result;
  }

  /**
   * Injects the chrome customization, then the members of the supertype.
   *
   * @param object the instance to inject
   */
  @Override
  public void injectMembers(InAppBrowserActivity object) {
    // The class's own field is injected first, then DpsActivity's members.
    object._chromeCustomization = _chromeCustomization.get();
    supertype.injectMembers(object);
  }

}
