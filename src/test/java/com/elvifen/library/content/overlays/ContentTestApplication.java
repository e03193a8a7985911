package com.elvifen.library.content.overlays;

import com.elvifen.library.MainApplication;

import dagger.ObjectGraph;

/**
 * The app with its own object graph (ApplicationModule) and static injections, but none of its
 * other start-up work (database upgrades, analytics, fonts, agents).
 */
public class ContentTestApplication extends MainApplication
{
	private ObjectGraph _graph;

	@Override
	protected void init()
	{
		_graph = ObjectGraph.create(getModules().toArray());
		_graph.injectStatics();
	}

	@Override
	public ObjectGraph getApplicationGraph()
	{
		return _graph;
	}
}
