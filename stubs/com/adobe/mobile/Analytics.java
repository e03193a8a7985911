package com.adobe.mobile;

import android.content.Context;
import android.content.Intent;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain stand-in for the analytics SDK's tracker (com.adobe.mobile.Analytics). Nothing is sent; the
 * tracked actions and states are kept, in order, so that a run can read them back.
 */
public final class Analytics
{
	private static final List<Map.Entry<String, Map<String, Object>>> _actions = new ArrayList<>();
	private static final List<Map.Entry<String, Map<String, Object>>> _states = new ArrayList<>();

	private Analytics() { }

	public static void trackAction(String action, Map<String, Object> contextData)
	{
		synchronized (_actions)
		{
			_actions.add(new AbstractMap.SimpleImmutableEntry<String, Map<String, Object>>(action, copy(contextData)));
		}
	}

	public static void trackState(String state, Map<String, Object> contextData)
	{
		synchronized (_states)
		{
			_states.add(new AbstractMap.SimpleImmutableEntry<String, Map<String, Object>>(state, copy(contextData)));
		}
	}

	/** Tracked actions so far: name and the context data it carried. */
	public static List<Map.Entry<String, Map<String, Object>>> getTrackedActions()
	{
		synchronized (_actions)
		{
			return new ArrayList<>(_actions);
		}
	}

	/** Tracked states so far: page name and the context data it carried. */
	public static List<Map.Entry<String, Map<String, Object>>> getTrackedStates()
	{
		synchronized (_states)
		{
			return new ArrayList<>(_states);
		}
	}

	/** No tracking server is reached, so no identifier is ever assigned. */
	public static String getTrackingIdentifier()
	{
		return null;
	}

	/** Install referrers are not attributed by this stand-in. */
	public static void processReferrer(Context context, Intent intent)
	{
	}

	private static Map<String, Object> copy(Map<String, Object> data)
	{
		return data == null ? null : new HashMap<>(data);
	}
}
