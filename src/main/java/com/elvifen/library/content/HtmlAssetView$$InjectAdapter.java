/*
 * Wires HtmlAssetView's injected fields through the injection framework. attach looks up a binding
 * for each of the three field types plus the superclass's members injector, and getDependencies
 * reports them to the graph. injectMembers then fills the view's fields from those bindings and
 * delegates to the superclass. attach must run before injectMembers, because the binding fields
 * stay null until then.
 */
package com.elvifen.library.content;

import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.content.delegates.ContentLifecycleDelegateFactory;
import com.elvifen.library.utils.concurrent.ThreadUtils;
import com.elvifen.library.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} for {@link HtmlAssetView}'s members.
 */
public final class HtmlAssetView$$InjectAdapter extends Binding<HtmlAssetView>
    implements MembersInjector<HtmlAssetView> 
{
	private Binding<ContentLifecycleDelegateFactory>  _contentLifecycleDelegateFactory;
	private Binding<ThreadUtils>                      _threadUtils;
	private Binding<ChromeCustomization> 		        _chromeCustomization;

	private Binding<DpsAbstractWebView>               supertype;

	public HtmlAssetView$$InjectAdapter()
	{
		// A null provide key registers only the members key, so this adapter can fill an existing
		// view but never construct one.
		super(null, "members/com.elvifen.library.content.HtmlAssetView", false,
			HtmlAssetView.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time
	 * according to their dependency graph.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker)
	{
		this._contentLifecycleDelegateFactory  = (Binding<ContentLifecycleDelegateFactory>)linker.requestBinding(
			"com.elvifen.library.content.delegates.ContentLifecycleDelegateFactory",
			HtmlAssetView.class, getClass().getClassLoader());
		this._threadUtils                      = (Binding<ThreadUtils>)linker.requestBinding(
			"com.elvifen.library.utils.concurrent.ThreadUtils", 
			HtmlAssetView.class, getClass().getClassLoader());
		this._chromeCustomization              = (Binding<ChromeCustomization>) linker.requestBinding("com.elvifen.library.chrome.ChromeCustomization",
				HtmlAssetView.class, getClass().getClassLoader());		
		// The members key with mustHaveInjections false lets the superclass link even if it
		// declares no injections of its own.
		this.supertype               = (Binding<DpsAbstractWebView>)linker.requestBinding(
			"members/com.elvifen.library.webview.DpsAbstractWebView", HtmlAssetView.class,
			getClass().getClassLoader(), false, true);
	}

	/**
	 * Used internally get dependencies of this injector, to assemble
	 * injector graph.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
		Set<Binding<?>> injectMembersBindings)
	{
		// Every binding goes into the members set and none into getBindings, because no
		// constructor is provided here.
		injectMembersBindings.add(this._contentLifecycleDelegateFactory);
		injectMembersBindings.add(this._threadUtils);
		injectMembersBindings.add(this._chromeCustomization);
		injectMembersBindings.add(this.supertype);
	}

	/**
	 * Method implementing injection directives, for injectors generated for
	 * this particular class object.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void injectMembers(HtmlAssetView object)
	{
		// Fields are assigned directly, so the injected fields in HtmlAssetView must not be
		// private.
		object._contentLifecycleDelegateFactory                = this._contentLifecycleDelegateFactory.get();
		object._threadUtils                                    = this._threadUtils.get();
		object._chromeCustomization                            = this._chromeCustomization.get();
		// The superclass members are injected after this class's own fields.
		this.supertype.injectMembers(object);
	}
}
