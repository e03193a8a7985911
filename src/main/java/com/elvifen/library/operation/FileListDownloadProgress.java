package com.elvifen.library.operation;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Progress of a FileListDownloadOperation in bytes: the maximum is fixed when the downloads
 * start, and the current value is the sum of what each file has received so far. A file reported
 * twice counts with its latest value only.
 */
public class FileListDownloadProgress implements OperationProgress
{
	private final long _maxProgress;
	private final Map<File, Long> _fileProgress = new HashMap<File, Long>();
	private long _currentProgress = 0;

	public FileListDownloadProgress(long maxProgress)
	{
		_maxProgress = maxProgress;
	}

	synchronized void updateFileProgress(File file, long downloaded)
	{
		Long previous = _fileProgress.put(file, downloaded);
		_currentProgress += downloaded - (previous == null ? 0 : previous);
	}

	@Override
	public synchronized long getCurrentProgress()
	{
		return _currentProgress;
	}

	@Override
	public long getMaxProgress()
	{
		return _maxProgress;
	}

	@Override
	public synchronized double getProgressPercent()
	{
		// 0 when nothing is expected, so an empty list never divides by zero.
		return _maxProgress <= 0 ? 0 : Math.min(1.0, (double) _currentProgress / (double) _maxProgress);
	}
}
