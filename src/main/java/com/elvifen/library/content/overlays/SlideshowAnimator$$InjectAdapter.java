package com.elvifen.library.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding} for field injection into {@link SlideshowAnimator}.
 */
public final class SlideshowAnimator$$InjectAdapter extends Binding<SlideshowAnimator> implements MembersInjector<SlideshowAnimator>
{
    private Binding<AnimatorSetFactory> _animatorSetFactory;

    /**
     * Creates an adapter for {@link SlideshowAnimator}.
     *
     * Note that assignments to this adapter's {@link Binding} fields must be made from
     * inside {@link #attach(Linker)}, and not here.
     */
    public SlideshowAnimator$$InjectAdapter()
    {
        // This is a members-only binding: there is no provider key (null), and it is not a
        // singleton.
        super(null, "members/com.elvifen.library.content.overlays.SlideshowAnimator", NOT_SINGLETON, SlideshowAnimator.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        // The dependency is requested by class-name string, so renaming or moving
        // AnimatorSetFactory needs this string updated to match.
        _animatorSetFactory = (Binding<AnimatorSetFactory>)linker.requestBinding("com.elvifen.library.content.overlays.AnimatorSetFactory", SlideshowAnimator.class, getClass()
            .getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_animatorSetFactory);
    }

    @Override
    public void injectMembers(SlideshowAnimator object)
    {
        // This writes the field directly, so _animatorSetFactory must stay non-private and in this
        // package.
        object._animatorSetFactory = _animatorSetFactory.get();
    }
}
