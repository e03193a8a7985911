/*
 * Coordinates downloads between stacked screens and background work. Fragment-level managers sit
 * on a stack, and only the top one is listened to. While it reports pending downloads, the handler
 * blocks low priority operations and pauses pin downloads, and it undoes both when the top reports
 * none. Pushing a manager blocks the one beneath it, and popping the top unblocks the new top;
 * both stack changes must happen on the main thread. A separate set of views with pending Glide
 * requests blocks low priority operations while it is non-empty.
 */
package com.elvifen.library.operation.download;

import android.view.View;

import com.elvifen.library.collectionview.pinning.PinManager;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.operation.OperationManager;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.utils.concurrent.CalledFromWrongThreadException;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Manages downloading queue on the application level.
 */
@Singleton
public class ApplicationDownloadManager
{
	private final ThreadUtils _threadUtils;
	private final OperationManager _operationManager;
	private final PinManager _pinManager;

	@Inject
	public ApplicationDownloadManager(ThreadUtils threadUtils, PinManager pinManager, OperationManager operationManager)
	{
		_threadUtils = threadUtils;
		_pinManager = pinManager;
		_operationManager = operationManager;
	}

	/**
	 * The top entry is the active manager; each entry below it has been given this instance as a
	 * download blocker and has the handler detached.
	 */
	private final Stack<AbstractEntityDownloadManager> _fragmentDownloadManagers = new Stack<>();

	/**
	 * Keeps track of whether the caching window has pending download tasks.
	 */
	private boolean _cachingWindowHasPendingDownloads = false;

	/**
	 * Registers the download blocker with the operation manager and pauses pin downloads while the caching window
	 * has pending downloads; undoes both once it has none.
	 */
	private final Signal.Handler<Boolean> _cachingWindowHasDownloadsHandler = new Signal.Handler<Boolean>()
	{
		@Override
		public void onDispatch(Boolean hasPendingDownloads)
		{
			// Locks the handler object itself; because the value is compared before it changes, a
			// repeated identical report does nothing, so each register is paired with one
			// unregister and each pause with one resume.
			synchronized (this)
			{
				if (_cachingWindowHasPendingDownloads != hasPendingDownloads)
				{
					_cachingWindowHasPendingDownloads = hasPendingDownloads;

					DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Caching window has pending article downloads: %b", _cachingWindowHasPendingDownloads);

					if (_cachingWindowHasPendingDownloads)
					{
						// The handler object is the blocker key here, a different object from the
						// one used for Glide views.
						_operationManager.registerBlockerOnLowPriorityOperations(_cachingWindowHasDownloadsHandler);
						_pinManager.pauseDownloads();
					}
					else
					{
						_operationManager.unregisterBlockerOnLowPriorityOperations(_cachingWindowHasDownloadsHandler);
						_pinManager.resumeDownloads();
					}
				}
			}
		}
	};

	public void addFragmentDownloadManager(AbstractEntityDownloadManager downloadManager)
	{
		if (_threadUtils.isMainThread())
		{
			if (!_fragmentDownloadManagers.empty())
			{
				AbstractEntityDownloadManager prevDownloadManager = _fragmentDownloadManagers.peek();
				DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Pausing fragment level download manager for entity %s", prevDownloadManager.getEntity().getId());

				// The previous top is blocked and its signal detached, so only the new top's state
				// drives the handler.
				prevDownloadManager.addDownloadBlocker(this, true);

				prevDownloadManager.getHasDownloadsSignal().remove(_cachingWindowHasDownloadsHandler);
			}

			DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Adding fragment level download manager for entity %s", downloadManager.getEntity().getId());
			_fragmentDownloadManagers.push(downloadManager);

			downloadManager.getHasDownloadsSignal().add(_cachingWindowHasDownloadsHandler);

			// Pushes the new top's current state through the handler, e.g. a previous top with
			// pending downloads and a new one with none flips the flag to false, which unregisters
			// the blocker and resumes pins.
			_cachingWindowHasDownloadsHandler.onDispatch(downloadManager.hasPendingDownloads());
		}
		else
		{
			// Any call from a thread other than the main thread throws.
			throw new CalledFromWrongThreadException("Must add fragment download managers on the main thread. Not thread safe.");
		}
	}

	public void removeFragmentDownloadManager(AbstractEntityDownloadManager downloadManager)
	{
		if (_threadUtils.isMainThread())
		{
			if (_fragmentDownloadManagers.empty())
			{
				//sanity check that shouldn't happen
				DpsLog.e(DpsLogCategory.ENTITY_DOWNLOAD, new IllegalStateException(), "Attempted to remove a download manager when there are none to remove.");
				return;
			}

			AbstractEntityDownloadManager top = _fragmentDownloadManagers.peek();

			// A manager that is not on top is only taken out of the stack; its listeners and
			// blockers are not touched.
			if (top == downloadManager)
			{
				_fragmentDownloadManagers.pop();
				top.getHasDownloadsSignal().remove(_cachingWindowHasDownloadsHandler);

				DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Removing fragment level download manager for entity %s", downloadManager.getEntity().getId());

				if (!_fragmentDownloadManagers.empty())
				{
					top = _fragmentDownloadManagers.peek();
					// The new top is reattached and its state applied before its blocker is
					// removed.
					top.getHasDownloadsSignal().add(_cachingWindowHasDownloadsHandler);
					_cachingWindowHasDownloadsHandler.onDispatch(top.hasPendingDownloads());

					DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Resuming fragment level download manager for entity %s", top.getEntity().getId());
					top.removeDownloadBlocker(this);
				}
			}
			else
			{
				if (_fragmentDownloadManagers.remove(downloadManager))
				{
					DpsLog.w(DpsLogCategory.ENTITY_DOWNLOAD, "Removed a download manager that was not at the top of the download manager stack.");
				}
				else
				{
					//sanity check that shouldn't happen
					DpsLog.e(DpsLogCategory.ENTITY_DOWNLOAD, new IllegalStateException(), "Attempted to remove a download manager that was not in the download manager stack.");
				}
			}
		}
		else
		{
			throw new CalledFromWrongThreadException("Must remove fragment download managers on the main thread. Not thread safe.");
		}
	}

	private final Set<View> _pendingGlideViews = new HashSet<>();

	/**
	 * Registers a pending Glide view; the first pending view blocks low priority operations.
	 * @param view The view associated with the pending request
	 */
	public void registerPendingGlideView(View view)
	{
		synchronized (_pendingGlideViews)
		{
			// add returns false for a view already in the set, so only the change from zero to one
			// view registers the blocker.
			if (_pendingGlideViews.add(view) && _pendingGlideViews.size() == 1)
			{
				_operationManager.registerBlockerOnLowPriorityOperations(this);
			}
		}
	}

	/**
	 * Unregisters a pending Glide view; once none are pending, low priority operations are unblocked.
	 * @param view The view associated with the pending request
	 */
	public void unregisterPendingGlideView(View view)
	{
		synchronized (_pendingGlideViews)
		{
			// Only the change to an empty set unregisters; removing a view that is not in the set
			// does nothing.
			if (_pendingGlideViews.remove(view) && _pendingGlideViews.isEmpty())
			{
				_operationManager.unregisterBlockerOnLowPriorityOperations(this);
			}
		}
	}
}
