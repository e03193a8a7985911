package com.elvifen.library.content;

import com.elvifen.library.utils.MediaUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} for {@link MediaPlaybackManager}'s constructor and members.
 */
public final class MediaPlaybackManager$$InjectAdapter extends Binding<MediaPlaybackManager>
    implements MembersInjector<MediaPlaybackManager>, Provider<MediaPlaybackManager> 
{
	private Binding<MediaUtils> _mediaUtils;
    
	public MediaPlaybackManager$$InjectAdapter()
	{
		// The provide key lets the graph construct this class. The singleton flag matches
		// @Singleton.
		super("com.elvifen.library.content.MediaPlaybackManager",
			"members/com.elvifen.library.content.MediaPlaybackManager", true,
			MediaPlaybackManager.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time
	 * according to their dependency graph.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker)
	{
		this._mediaUtils = (Binding<MediaUtils>)linker.requestBinding("com.elvifen.library.utils.MediaUtils", 
			MediaPlaybackManager.class, getClass().getClassLoader());
	}

	/**
	 * Used internally get dependencies of this injector, to assemble
	 * injector graph.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
		Set<Binding<?>> injectMembersBindings)
	{
		// The only dependency is a field, since the constructor takes no parameters.
		injectMembersBindings.add(this._mediaUtils);
	}

	/**
	 * Used internally to retrieve injectable constructor
	 * parameters.
	 */
	@Override
	public MediaPlaybackManager get()
	{
		// The constructor may already have injected members, in which case _mediaUtils is set
		// again here from this graph.
		MediaPlaybackManager result = new MediaPlaybackManager();
		injectMembers(result);
		return result;
	}

	/**
	 * Method implementing injection directives, for injectors generated for
	 * this particular class object.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void injectMembers(MediaPlaybackManager object)
	{
		object._mediaUtils = this._mediaUtils.get();
	}
}
