/*
 * Dagger members injector that fills ImagePanOverlayView's ViewFactory and RendererFactory fields.
 * attach looks up both bindings by key through the linker, and getDependencies reports them as
 * members-injection dependencies. injectMembers then writes their current values into the
 * package-visible fields, so attach must have run before any injection.
 */
package com.elvifen.library.content.overlays;

import com.elvifen.library.content.RendererFactory;
import com.elvifen.library.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger members injector for ImagePanOverlayView.
 */
public final class ImagePanOverlayView$$InjectAdapter extends
		Binding<ImagePanOverlayView> implements MembersInjector<ImagePanOverlayView>
	{
	private Binding<ViewFactory>		_viewFactory;
	private Binding<RendererFactory>	_rendererFactory;

	public ImagePanOverlayView$$InjectAdapter()
		{
		// The null provide key and the members key make this binding serve members injection only.
		super(null, "members/com.elvifen.library.content.overlays.ImagePanOverlayView", false,
				ImagePanOverlayView.class);
		}

	@Override
	public void attach(final Linker linker)
		{
		_viewFactory = (Binding<ViewFactory>) linker.requestBinding(
				"com.elvifen.library.utils.factories.ViewFactory",
				ImagePanOverlayView.class, getClass().getClassLoader());
		_rendererFactory = (Binding<RendererFactory>) linker.requestBinding(
				"com.elvifen.library.content.RendererFactory",
				ImagePanOverlayView.class,
				getClass().getClassLoader());
		}

	@Override
	public void getDependencies(final Set<Binding<?>> getBindings,
			final Set<Binding<?>> injectMembersBindings)
		{
		injectMembersBindings.add(_viewFactory);
		injectMembersBindings.add(_rendererFactory);
		}

	@Override
	public void injectMembers(final ImagePanOverlayView object)
		{
		object._viewFactory = _viewFactory.get();
		object._rendererFactory = _rendererFactory.get();
		}
	}
