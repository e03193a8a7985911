package com.elvifen.library.operation;

import com.elvifen.library.signal.Signal;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class OperationProgressHandler implements Signal.Handler<Operation<OperationProgress>>
{
	/**
	 * True while an update is posted and not yet run, so many dispatches collapse into one
	 * runnable.
	 */
	private final AtomicBoolean _needsProgressUpdate = new AtomicBoolean(false);

	@Override
	public void onDispatch(Operation<OperationProgress> operation)
	{
		if (!_needsProgressUpdate.getAndSet(true)) // Make sure we only post one runnable at a time.
		{
			postRunnable(_updateProgressRunnable);
		}
	}

	private final Runnable _updateProgressRunnable = new Runnable()
	{
		@Override
		public synchronized void run()
		{
			// The flag is cleared before progress is read, so a dispatch arriving mid-read posts
			// another run.
			if (_needsProgressUpdate.getAndSet(false))
			{
				Operation<OperationProgress> operation = getOperation();
				if (operation != null)
				{
					float progress;

					// COMPLETED forces 1 only when determinate. Otherwise a completed or inactive
					// operation gets -1, which never reaches setProgress.
					if (operation.getState() == OperationState.COMPLETED && isDeterminate())
					{
						progress = 1f; // Force progress to 100%
					}
					else if (operation.isActive())
					{
						OperationProgress downloadProgress = operation.getProgress();
						if (downloadProgress == null)
						{
							// -1 marks unknown progress.
							progress = -1;
						}
						else
						{
							progress = (float) downloadProgress.getProgressPercent();
						}
					}
					else
					{
						progress = -1;
					}

					if (progress >= 0)
					{
						setProgress(progress);
					}
				}
			}
		}
	};

	/**
	 * Call this to force a progress update to be posted.
	 */
	public void setNeedsProgressUpdate()
	{
		// The flag is set before posting so run() does not skip. Posting happens even if a run is
		// pending; the later run then finds the flag false and does nothing.
		_needsProgressUpdate.set(true);
		postRunnable(_updateProgressRunnable);
	}

	protected abstract void postRunnable(Runnable runnable);

	/**
	 * May return null, in which case the update is dropped.
	 */
	protected abstract Operation<OperationProgress> getOperation();

	protected abstract void setProgress(float progress);

	/**
	 * Whether or not this operation uses determinate progress. If this returns true,
	 * the progress is set to 100% as soon as the operation's state is COMPLETED.
	 *
	 * @return True by default. Override to return false if this is an indeterminate operation
	 * where we only know that the operation is working in the background.
	 */
	protected boolean isDeterminate()
	{
		return true;
	}
}
