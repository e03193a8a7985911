/*
 * Dagger 1 members-injection adapter that fills the @Inject fields of HtmlCardView. attach
 * resolves one binding per injected field, plus the CardView members binding, through the Linker.
 * getDependencies reports all of them so the graph can validate and link them. injectMembers
 * copies each binding's value into the view and then delegates to the supertype binding. attach
 * must have run before injectMembers, or every binding field is still null.
 */
package com.elvifen.library.browseview.view;

import com.elvifen.library.collectionview.controller.ArticleViewUtils;
import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.operation.OperationManager;
import com.elvifen.library.operation.purge.PurgeManager;
import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.SharedResourceUtils;
import com.elvifen.library.utils.ViewUtils;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class HtmlCardView$$InjectAdapter extends Binding<HtmlCardView> implements MembersInjector<HtmlCardView>
{
	private Binding<ArticleViewUtils> _articleViewUtils;
	private Binding<NetworkUtils> _networkUtils;
	private Binding<OperationFactory> _operationFactory;
	private Binding<OperationManager> _operationManager;
	private Binding<PurgeManager> _purgeManager;
	private Binding<SharedResourceUtils> _sharedResourceUtils;
	private Binding<ThreadUtils> _threadUtils;
	private Binding<ViewUtils> _viewUtils;
	private Binding<CardView> supertype;

	public HtmlCardView$$InjectAdapter()
	{
		// A null provide key and a members key make this a members-only binding, not a singleton,
		// required by HtmlCardView; it never constructs the view, whose own constructor calls
		// inject on the application graph.
		super(null, "members/com.elvifen.library.browseview.view.HtmlCardView", false, HtmlCardView.class);
	}

	@Override
	public void attach(Linker linker)
	{
		_operationManager = (Binding<OperationManager>) linker.requestBinding("com.elvifen.library.operation.OperationManager", HtmlCardView.class, getClass().getClassLoader());
		_operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.elvifen.library.operation.OperationFactory", HtmlCardView.class, getClass().getClassLoader());
		_articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("com.elvifen.library.collectionview.controller.ArticleViewUtils", HtmlCardView.class, getClass().getClassLoader());
		_threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elvifen.library.utils.concurrent.ThreadUtils", HtmlCardView.class, getClass().getClassLoader());
		_purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.elvifen.library.operation.purge.PurgeManager", HtmlCardView.class, getClass().getClassLoader());
		_sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.elvifen.library.utils.SharedResourceUtils", HtmlCardView.class, getClass().getClassLoader());
		_networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elvifen.library.utils.NetworkUtils", HtmlCardView.class, getClass().getClassLoader());
		_viewUtils = (Binding<ViewUtils>) linker.requestBinding("com.elvifen.library.utils.ViewUtils", HtmlCardView.class, getClass().getClassLoader());
		// The two extra flags let the CardView members binding resolve even when CardView declares
		// no injectable members, and mark it as a library binding.
		supertype = (Binding<CardView>) linker.requestBinding("members/com.elvifen.library.browseview.view.CardView", HtmlCardView.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// Every dependency goes into injectMembersBindings and none into getBindings, because this
		// binding only injects members and provides no instance.
		injectMembersBindings.add(_operationManager);
		injectMembersBindings.add(_operationFactory);
		injectMembersBindings.add(_articleViewUtils);
		injectMembersBindings.add(_threadUtils);
		injectMembersBindings.add(_purgeManager);
		injectMembersBindings.add(_sharedResourceUtils);
		injectMembersBindings.add(_networkUtils);
		injectMembersBindings.add(_viewUtils);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(HtmlCardView object)
	{
		// The fields are package-private in HtmlCardView, so this adapter, in the same package,
		// can assign them directly; get() returns whatever the binding's scope yields.
		object._operationManager = _operationManager.get();
		object._operationFactory = _operationFactory.get();
		object._articleViewUtils = _articleViewUtils.get();
		object._threadUtils = _threadUtils.get();
		object._purgeManager = _purgeManager.get();
		object._sharedResourceUtils = _sharedResourceUtils.get();
		object._networkUtils = _networkUtils.get();
		object._viewUtils = _viewUtils.get();
		// Injecting the supertype last fills CardView's own @Inject fields in the same
		// injectMembers call, after the subclass fields are set.
		supertype.injectMembers(object);
	}
}
