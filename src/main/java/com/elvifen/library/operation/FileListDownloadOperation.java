package com.elvifen.library.operation;

import android.net.Uri;

import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.downloadmanager.DpsDownloadManager;
import com.elvifen.library.downloadmanager.DpsDownloadTask;
import com.elvifen.library.downloadmanager.DpsDownloadTaskStatus;
import com.elvifen.library.downloadmanager.IDpsDownloadTaskResponse;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.Entity;
import com.elvifen.library.model.Purgeable;
import com.elvifen.library.operation.purge.PurgeManager;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Downloads a list of files through the DpsDownloadManager and completes once every file is in
 * place. Subclasses start the downloads in startDownloads(); each file goes to tempRoot/source
 * first and then to root/source. The first failing file fails the operation and cancels the rest.
 * Progress is reported in bytes to this operation's progress and to the listener given, if any.
 */
public abstract class FileListDownloadOperation extends Operation<OperationProgress>
{
	/**
	 * Told each time a file of an operation has received more bytes.
	 */
	public interface DownloadTaskProgressListener
	{
		void onTaskProgressChanged(Operation<OperationProgress> operation, File file, long downloaded);
	}

	@Inject PurgeManager _purgeManager;

	protected final SettingsService _settingsService;
	/** The source (path below the roots) each started task downloads. Guarded by _taskLock. */
	protected final Map<DpsDownloadTask, String> _taskToSourceMap = new HashMap<DpsDownloadTask, String>();

	private final boolean _handleExternalLinks;
	private final File _tempRoot;
	private final File _root;
	private final DownloadTaskProgressListener _progressListener;
	private final DpsDownloadManager _downloadManager;

	private final Object _taskLock = new Object();
	/** Tasks not finished yet, by destination file. Guarded by _taskLock. */
	private final HashMap<File, DpsDownloadTask> _pendingTasks = new HashMap<File, DpsDownloadTask>();
	/** Bytes each file has received, kept for a progress set after they started. Guarded by _taskLock. */
	private final HashMap<File, Long> _downloadedBytes = new HashMap<File, Long>();
	/** The first failure of a file. Guarded by _taskLock. */
	private Throwable _downloadFailure = null;

	private final IDpsDownloadTaskResponse _taskResponse = new IDpsDownloadTaskResponse()
	{
		@Override
		public void onTaskStarted(DpsDownloadTask task)
		{
		}

		@Override
		public void onTaskProgress(DpsDownloadTask task, long current, long maximum)
		{
			OperationProgress progress;
			synchronized (_taskLock)
			{
				_downloadedBytes.put(task.getDownloadToFile(), current);
				progress = getProgress();
				if (progress instanceof FileListDownloadProgress)
				{
					((FileListDownloadProgress) progress).updateFileProgress(task.getDownloadToFile(), current);
				}
			}
			if (progress instanceof FileListDownloadProgress)
			{
				updateProgress(progress);
			}
			if (_progressListener != null)
			{
				_progressListener.onTaskProgressChanged(FileListDownloadOperation.this, task.getDownloadToFile(), current);
			}
		}

		@Override
		public void onTaskDone(DpsDownloadTask task, DpsDownloadTaskStatus status, Throwable exception)
		{
			if (status == DpsDownloadTaskStatus.SUCCEEDED)
			{
				onDownloadTaskSuccess(task);
			}

			synchronized (_taskLock)
			{
				if (status == DpsDownloadTaskStatus.FAILED && _downloadFailure == null)
				{
					_downloadFailure = exception != null ? exception
							: new IOException("Download failed: " + task.getDownloadToFile());
				}
				_pendingTasks.remove(task.getDownloadToFile());
				_taskLock.notifyAll();
			}
			task.release();
		}
	};

	/**
	 * @param handleExternalLinks when true, a source that is a full URL is downloaded from that URL
	 *                            and kept under its host and path; when false such sources are
	 *                            skipped. The same flag makes the operation state-changing: the
	 *                            subclasses passing true are owned with setOwner(owner, true); the
	 *                            manifest.json download passes false and runs beside the
	 *                            state-changing manifest.xml download of the same content.
	 * @param tempRoot            where files are written while they download
	 * @param root                where finished files go
	 * @param progressListener    told of each file's progress; may be null
	 */
	public FileListDownloadOperation(boolean handleExternalLinks, File tempRoot, File root,
			DownloadTaskProgressListener progressListener, DpsDownloadManager downloadManager,
			ThreadUtils threadUtils, BackgroundExecutor executor, SettingsService settingsService)
	{
		super(handleExternalLinks);
		_handleExternalLinks = handleExternalLinks;
		_tempRoot = tempRoot;
		_root = root;
		_progressListener = progressListener;
		_downloadManager = downloadManager;
		_settingsService = settingsService;

		_isCancelable = true;
		_isPausable = true;
		_isDeterminate = true;
	}

	/**
	 * Starts the downloads with prepareAndStartDownload.
	 */
	protected abstract void startDownloads() throws Exception;

	/**
	 * Whether the file at this source is wanted at all.
	 */
	protected abstract boolean shouldDownload(String source);

	/**
	 * The progress to start from once every download has been started; null reports none.
	 */
	protected abstract OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingTasks);

	/**
	 * What the files are stored for; it is kept from purging while they download. May be null.
	 */
	protected abstract Purgeable getPurgeable();

	protected abstract void onOperationSuccess() throws Throwable;

	protected abstract void onOperationFailure();

	/**
	 * Called on the download thread when one file is in place.
	 */
	protected void onDownloadTaskSuccess(DpsDownloadTask task)
	{
	}

	@Override
	protected void doWork() throws Throwable
	{
		Purgeable purgeable = getPurgeable();
		if (purgeable != null)
		{
			_purgeManager.registerPurgeBlocker(purgeable, this, false);
		}

		try
		{
			checkForInterruption();
			startDownloads();

			HashMap<File, DpsDownloadTask> pendingTasks;
			synchronized (_taskLock)
			{
				pendingTasks = new HashMap<File, DpsDownloadTask>(_pendingTasks);
			}
			OperationProgress progress = getOperationProgress(pendingTasks);
			if (progress != null)
			{
				synchronized (_taskLock)
				{
					// Files may have moved on before there was a progress to count them in.
					if (progress instanceof FileListDownloadProgress)
					{
						for (Map.Entry<File, Long> entry : _downloadedBytes.entrySet())
						{
							((FileListDownloadProgress) progress).updateFileProgress(entry.getKey(), entry.getValue());
						}
					}
					updateProgress(progress);
				}
			}

			waitForDownloads();
		}
		catch (Throwable t)
		{
			cancelPendingTasks();
			onOperationFailure();
			throw t;
		}
		finally
		{
			if (purgeable != null)
			{
				_purgeManager.unregisterPurgeBlocker(purgeable, this, false, false);
				_purgeManager.updatePurgeableSize(purgeable);
			}
		}

		onOperationSuccess();
	}

	/**
	 * Blocks until every started file is done. Pausing waits here for the resume; a cancel or the
	 * first failed file ends the wait with an exception.
	 */
	private void waitForDownloads() throws Throwable
	{
		while (true)
		{
			synchronized (_taskLock)
			{
				if (_downloadFailure != null)
				{
					throw _downloadFailure;
				}
				if (_pendingTasks.isEmpty())
				{
					break;
				}
				if (!wasInterrupted())
				{
					_taskLock.wait();
				}
			}
			checkForInterruption();
		}
		// A cancel ends the files' tasks too, leaving no failure and no files.
		checkForInterruption();
	}

	/**
	 * Resolves the source against baseUrl and downloads it into this operation's roots.
	 */
	protected DpsDownloadTask prepareAndStartDownload(String baseUrl, String source, String md5, boolean withHighPriority,
			Entity entity, Collection parentCollection, boolean isThumbnailDownload) throws IOException
	{
		String url;
		String localSource = source;
		if (Uri.parse(source).getScheme() != null)
		{
			if (!_handleExternalLinks)
			{
				DpsLog.d(DpsLogCategory.DOWNLOAD, "Skipping external link %s", source);
				return null;
			}
			url = source;
			Uri uri = Uri.parse(source);
			localSource = uri.getHost() + uri.getPath();
		}
		else
		{
			url = new URL(new URL(baseUrl), source).toString();
		}
		return prepareAndStartDownload(url, _tempRoot, _root, localSource, md5, withHighPriority, entity, parentCollection, isThumbnailDownload);
	}

	/**
	 * Downloads url to tempRoot/source and then moves it to destRoot/source. Returns null when the
	 * source is not wanted or the file is already there. Priority is the order of the calls: the
	 * download manager runs the files in the order they were started, so withHighPriority changes
	 * nothing.
	 */
	protected DpsDownloadTask prepareAndStartDownload(String url, File tempRoot, File destRoot, String source, String md5,
			boolean withHighPriority, Entity entity, Collection parentCollection, boolean isThumbnailDownload) throws IOException
	{
		if (source == null || !shouldDownload(source))
		{
			return null;
		}

		// A file kept under its md5 was checked against it when it was written, so it is not fetched
		// again; one without (a manifest, say) may have changed and always is.
		File destination = new File(destRoot, source);
		if (md5 != null && destination.exists())
		{
			return null;
		}
		File temp = new File(tempRoot, source);

		DpsDownloadTask task;
		synchronized (_taskLock)
		{
			task = _downloadManager.createDownload(new URL(url), temp, destination, md5, null, entity, parentCollection,
					isThumbnailDownload, _taskResponse);
			if (task == null)
			{
				throw new IOException("Could not create a download for " + url);
			}
			_pendingTasks.put(destination, task);
			_taskToSourceMap.put(task, source);
		}
		task.start();
		return task;
	}

	@Override
	public boolean pause()
	{
		if (super.pause())
		{
			for (DpsDownloadTask task : getPendingTasks())
			{
				task.pause();
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean resume()
	{
		if (super.resume())
		{
			for (DpsDownloadTask task : getPendingTasks())
			{
				task.resume();
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean cancel()
	{
		if (super.cancel())
		{
			cancelPendingTasks();
			return true;
		}
		return false;
	}

	private void cancelPendingTasks()
	{
		for (DpsDownloadTask task : getPendingTasks())
		{
			task.cancel();
		}
		synchronized (_taskLock)
		{
			_taskLock.notifyAll();
		}
	}

	private List<DpsDownloadTask> getPendingTasks()
	{
		synchronized (_taskLock)
		{
			return new ArrayList<DpsDownloadTask>(_pendingTasks.values());
		}
	}
}
