package com.elvifen.library.entitlement;

import com.elvifen.library.MainApplication;

import dagger.ObjectGraph;

/**
 * The app with its own object graph (ApplicationModule) and static injections, as
 * MainApplication.init makes them, but none of its other start-up work (database upgrades,
 * analytics, fonts, agents).
 */
public class EntitlementTestApplication extends MainApplication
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
