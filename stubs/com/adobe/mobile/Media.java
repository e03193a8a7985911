package com.adobe.mobile;

import java.util.HashMap;
import java.util.Map;

/**
 * Plain stand-in for the analytics SDK's media tracking (com.adobe.mobile.Media). Nothing is sent;
 * it keeps each open media session, whether it is playing and its last reported offset, so that a
 * run can read them back.
 */
public final class Media
{
	/** One open media session. */
	public static final class Session
	{
		public final MediaSettings settings;
		public boolean playing;
		public double offset;

		Session(MediaSettings settings)
		{
			this.settings = settings;
		}
	}

	private static final Map<String, Session> _sessions = new HashMap<>();

	private Media() { }

	public static MediaSettings settingsWith(String name, double length, String playerName, String playerID)
	{
		MediaSettings settings = new MediaSettings();
		settings.name = name;
		settings.length = length;
		settings.playerName = playerName;
		settings.playerID = playerID;
		return settings;
	}

	public static synchronized void open(MediaSettings settings, Object callback)
	{
		_sessions.put(settings.name, new Session(settings));
	}

	public static synchronized void play(String name, double offset)
	{
		Session session = _sessions.get(name);
		if (session != null)
		{
			session.playing = true;
			session.offset = offset;
		}
	}

	public static synchronized void stop(String name, double offset)
	{
		Session session = _sessions.get(name);
		if (session != null)
		{
			session.playing = false;
			session.offset = offset;
		}
	}

	public static synchronized void close(String name)
	{
		_sessions.remove(name);
	}

	/** The open session of that name, or null. */
	public static synchronized Session getSession(String name)
	{
		return _sessions.get(name);
	}
}
