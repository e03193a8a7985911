package com.elvifen.library.operation.download;

import com.elvifen.library.model.Entity;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;

public abstract class AbstractEntityDownloadManager
{
	private boolean _hasPendingDownloads = false;
	private final SignalFactory.SignalImpl<Boolean> _hasDownloadsSignal; // This signals the Application Download manager.

	protected AbstractEntityDownloadManager(SignalFactory signalFactory)
	{
		_hasDownloadsSignal = signalFactory.createSignal();
	}

	public Signal<Boolean> getHasDownloadsSignal()
	{
		return _hasDownloadsSignal;
	}

	/**
	 * Dispatches only on a real change, so setting the same value twice fires once. Dispatch runs
	 * while holding this lock.
	 */
	protected synchronized void setHasPendingDownloads(boolean hasPendingDownloads)
	{
		if (_hasPendingDownloads != hasPendingDownloads)
		{
			_hasPendingDownloads = hasPendingDownloads;

			_hasDownloadsSignal.dispatch(_hasPendingDownloads);
		}
	}

	/**
	 * Read under the same lock as the setter. ApplicationDownloadManager uses it to sync state
	 * that a signal alone would miss.
	 */
	synchronized boolean hasPendingDownloads()
	{
		return _hasPendingDownloads;
	}

	/**
	 * Adds a download blocker to this manager.
	 * @param blocker the blocking object.
	 * @param blocked the blocked flag passed along with the blocker.
	 */
	abstract void addDownloadBlocker(Object blocker, boolean blocked);

	abstract void removeDownloadBlocker(Object blocker);

	abstract Entity getEntity();
}
