package com.elvifen.library.operation;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.signal.Signal;

import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;

/**
 * An Operation that is composed of multiple sub-operations. The items returned by {@link #getItems()}
 * are walked in order; for each item that needs to perform an operation, its operation is submitted
 * and waited on before moving on to the next item.
 */
public abstract class OperationList extends Operation<OperationProgress>
{
	/**
	 * Written only by the doWork thread, under this lock; cancel(), pause() and resume() read it
	 * under the same lock to forward to the running child.
	 */
	private Operation<OperationProgress> _currentOperation = null;
	/**
	 * Weak keys: an entry drops out once its key is no longer strongly held elsewhere. Guarded by
	 * its own monitor, separate from this.
	 */
	private final WeakHashMap<Object, OperationChildItemListener> _listeners = new WeakHashMap<Object, OperationChildItemListener>();

	private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>()
	{
		@Override
		public void onDispatch(Operation<OperationProgress> operation)
		{
			OperationState state = operation.getState();
			// Listeners are called while holding the _listeners lock, so add or remove calls from
			// other threads wait until dispatch finishes.
			synchronized (_listeners)
			{
				for (OperationChildItemListener listener : _listeners.values())
				{
					listener.onOperationChildItemStateChange(operation, state);
				}
			}
		}

	};

	private final Signal.Handler<Operation<OperationProgress>> _progressChangeHandler = new Signal.Handler<Operation<OperationProgress>>()
	{
		@Override
		public void onDispatch(Operation<OperationProgress> data)
		{
			// A null operation reports null progress, which clears progress between children.
			updateProgress(data == null ? null : data.getProgress());
		}
	};

	protected abstract OperationListItem[] getItems();

	/**
	 * Create a new OperationList.
	 */
	public OperationList()
	{
		super(false);
		// Pause and cancel are forwarded to the current child by the overrides below.
		_isPausable = true;
		_isCancelable = true;
	}

	/**
	 * Add a listener for state changes on children. Note: If a child operation is currently being performed,
	 * {@link OperationChildItemListener#onOperationChildItemStateChange(Operation, OperationState)}
	 * will be immediately dispatched upon addition.
	 *
	 * @param key      The key.
	 * @param listener The listener.
	 */
	public void addOperationChildItemListener(Object key, OperationChildItemListener listener)
	{
		synchronized (_listeners)
		{
			_listeners.put(key, listener);
		}
		// The current child is read under this lock, but the listener is called outside it.
		Operation<OperationProgress> operation;
		synchronized (this)
		{
			operation = _currentOperation;
		}
		if (operation != null)
		{
			listener.onOperationChildItemStateChange(operation, operation.getState());
		}
	}

	/**
	 * Remove a listener.
	 *
	 * @param key The key.
	 */
	public void removeOperationChildItemListener(Object key)
	{
		synchronized (_listeners)
		{
			_listeners.remove(key);
		}
	}

	@Override
	public boolean cancel()
	{
		// Forwarded only when super accepted the cancel; the result is super's answer.
		if (super.cancel())
		{
			synchronized (this)
			{
				if (_currentOperation != null)
				{
					_currentOperation.cancel();
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean pause()
	{
		if (super.pause())
		{
			synchronized (this)
			{
				if (_currentOperation != null)
				{
					_currentOperation.pause();
				}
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
			synchronized (this)
			{
				if (_currentOperation != null)
				{
					_currentOperation.resume();
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public void doWork() throws Throwable
	{
		// Null items and items not needing work are skipped, so an empty array finishes with no
		// work done.
		OperationListItem[] operationItems = getItems();
		for (OperationListItem item : operationItems)
		{
			if (item != null && item.needsToPerformOperation())
			{
				checkForInterruption(); // Don't start any new operation if we've been cancelled.

				Operation<OperationProgress> nextOperation = item.submitOperation();

				// Checking for cancellation and publishing the child under the same lock as
				// cancel() means either cancel() sees the new child and cancels it, or this check
				// sees the cancel and the child is cancelled here.
				synchronized (this)
				{
					try
					{
						checkForInterruption();
					}
					catch (CancellationException e)
					{
						// We were cancelled before the next operation became current,
						// so cancel it ourselves.
						if (nextOperation != null)
						{
							nextOperation.cancel();
						}
						throw e;
					}
					_currentOperation = nextOperation;
				}

				// submitOperation may return null; that item is then skipped.
				if (_currentOperation != null)
				{
					_currentOperation.getStateChangeSignal().add(_stateChangeHandler);
					// Dispatch once right away so listeners and progress show the child's state
					// before its first change signal.
					_stateChangeHandler.onDispatch(_currentOperation);
					_currentOperation.getProgressSignal().add(_progressChangeHandler);
					_progressChangeHandler.onDispatch(_currentOperation);
					_currentOperation.waitForCompletion();
					// Handlers are detached only after completion; the null dispatch then resets
					// progress before the next child.
					_currentOperation.getStateChangeSignal().remove(_stateChangeHandler);
					_currentOperation.getProgressSignal().remove(_progressChangeHandler);
					_progressChangeHandler.onDispatch(null);
					synchronized (this)
					{
						_currentOperation = null;
					}

					// Only FAILED is inspected; a child ending CANCELLED or COMPLETED lets the
					// walk continue. A non-terminal failure also continues to the next item.
					if (nextOperation.getState() == OperationState.FAILED)
					{
						item.onFailure(nextOperation);
						if (item.isFailureTerminal())
						{
							if (nextOperation.getThrowable() != null)
							{
								// This should cause this operation to fail as well.
								throw nextOperation.getThrowable();
							}
							DpsLog.e(DpsLogCategory.OPERATIONS, "Operation failed %s", nextOperation);
							// Fail this operation even though the child left no throwable.
							setState(OperationState.FAILED);
							return;
						}
					}
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////

	public abstract class OperationListItem
	{
		/**
		 * Default does nothing. It runs before isFailureTerminal, and anything it throws leaves
		 * doWork.
		 */
		public void onFailure(Operation<OperationProgress> op) throws Exception
		{
		}

		/**
		 * Default true, so any failed child ends the whole list.
		 */
		public boolean isFailureTerminal()
		{
			return true;
		}

		/**
		 * Whether or not this item requires performing an Operation. This should be true if the item
		 * has not been completed or is otherwise in need of maintenance.
		 */
		public abstract boolean needsToPerformOperation();

		/**
		 * Create a new operation for this item only if needsToPerformOperation() previously
		 * returned true.
		 *
		 * @return The operation.
		 */
		public abstract Operation<OperationProgress> submitOperation() throws Exception;
	}
}
