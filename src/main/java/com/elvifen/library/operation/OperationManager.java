/*
 * Tracks live operations by id, assigns missing ids, and routes requests and cancellations to one
 * OperationTaskQueue per OperationTaskType. Ids come from a FutureTask computed on the background
 * executor ahead of use and replaced after every fetch. Low-priority queues are paused while any
 * blocker object is registered and resumed once the last one is removed. A network reconnect or a
 * resumed CollectionActivity makes every queue retry its failed operations.
 */
package com.elvifen.library.operation;

import android.app.Activity;
import android.net.NetworkInfo;

import com.elvifen.library.collectionview.CollectionActivity;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.collection.SignalingHashMap;
import com.elvifen.library.utils.ActivityLifecycleService;
import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.TimeUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OperationManager
{
	private ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	private Lock _readLock = _lock.readLock();
	private Lock _writeLock = _lock.writeLock();

	/**
	 * Maps operation id to operation; registerOperation and operationComplete change it only while
	 * holding the write lock.
	 */
	private SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
	/**
	 * The pending id computation; the constructor starts the first one, so the first registration
	 * usually does not wait.
	 */
	private FutureTask<String> _uuidRequest = null;

	private Callable<String> _uuidCallable = new Callable<String>()
	{
		@Override
		public String call() throws Exception
		{
			// Ids have the form "Native-" followed by a random UUID string.
			return "Native-" + UUID.randomUUID();
		}
	};

	private final BackgroundExecutor _executor;

	/**
	 * Filled in the constructor with one queue for every enum value, so lookups by a non-null type
	 * never return null.
	 */
	private final Map<OperationTaskType, OperationTaskQueue> _taskQueues = new HashMap<OperationTaskType, OperationTaskQueue>();
	/**
	 * Registered blockers; while this set is non-empty, low-priority queues stay paused.
	 */
	private final Set<Object> _operationBlockers = new HashSet<Object>();

	@Inject
	public OperationManager(BackgroundExecutor executor, NetworkUtils networkUtils, ActivityLifecycleService activityLifecycleService, TimeUtils timeUtils)
	{
		_executor = executor;

		_uuidRequest = new FutureTask<String>(_uuidCallable);
		_executor.execute(_uuidRequest);

		// The handler fields are declared further down, but field initializers run before the
		// constructor body, so both are non-null here.
		networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
		activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);

		for (OperationTaskType type : OperationTaskType.values())
		{
			_taskQueues.put(type, new OperationTaskQueue(type, executor, timeUtils));
		}
	}

	/**
	 * Runs under the write lock, which also serializes the replacement of _uuidRequest inside
	 * generateOperationId.
	 */
	void registerOperation(Operation<?> operation)
	{
		_writeLock.lock();
		try
		{
			// Only operations without an id get one. If fetching fails, the error is logged
			// and an id is generated directly instead.
			if (null == operation.getId())
			{
				try
				{
					operation.setId(generateOperationId());
				}
				catch (InterruptedException e)
				{
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected InterruptionException when generating Operation ID");
				}
				catch (ExecutionException e)
				{
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected ExecutionException when generating Operation ID");
				}
				// Reached when fetching the prepared id threw; the fallback uses the same format,
				// so the operation always has an id before it is stored.
				if (null == operation.getId())
				{
					operation.setId("Native-" + UUID.randomUUID());
				}
			}

			_currentOperations.put(operation.getId(), operation);
		}
		finally
		{
			_writeLock.unlock();
		}
	}

	void operationComplete(Operation<?> operation)
	{
		_writeLock.lock();
		try
		{
			_currentOperations.remove(operation.getId());
		}
		finally
		{
			_writeLock.unlock();
		}
	}

	/**
	 * Blocks until the prepared id is ready; the finally block queues a fresh request even when
	 * get throws, so a failed or interrupted request is never reused.
	 */
	private String generateOperationId() throws InterruptedException, ExecutionException
	{
		try
		{
			return _uuidRequest.get();
		}
		finally
		{
			// Prepare the next ID in the background.
			_uuidRequest = new FutureTask<String>(_uuidCallable);
			_executor.execute(_uuidRequest);

		}
	}

	/**
	 * Returns null for a disabled type; otherwise the queue is read under this object's monitor,
	 * the lock the blocker methods hold while they iterate the queues.
	 */
	public Operation requestOperation(OperationTaskType type, Object key, OperationCreator creator, boolean createOperationImmediately)
	{
		if (!type.isEnabled())
		{
			return null;
		}

		OperationTaskQueue taskQueue;
		synchronized (this)
		{
			taskQueue = _taskQueues.get(type);
		}

		return taskQueue.requestOperation(key, creator, createOperationImmediately);
	}

	public void cancelOperation(OperationTaskType type, Object key)
	{
		OperationTaskQueue taskQueue;
		synchronized (this)
		{
			taskQueue = _taskQueues.get(type);
		}

		taskQueue.cancelOperation(key);
	}

	/**
	 * Only the transition from zero to one blocker pauses queues; adding a duplicate returns false
	 * and does nothing. Example: add A pauses, add B does nothing, remove A does nothing, remove B
	 * resumes.
	 */
	public void registerBlockerOnLowPriorityOperations(Object blocker)
	{
		synchronized (this)
		{
			if (_operationBlockers.add(blocker))
			{
				if (_operationBlockers.size() == 1)
				{
					DpsLog.d(DpsLogCategory.OPERATIONS, "We have an operation blocker. Preventing new low-priority operations from being started.");
					for (OperationTaskQueue taskQueue : _taskQueues.values())
					{
						if (taskQueue.getOperationTaskType().isLowPriority())
						{
							taskQueue.pause();
						}
					}
				}
			}
		}
	}

	public void unregisterBlockerOnLowPriorityOperations(Object blocker)
	{
		synchronized (this)
		{
			if (_operationBlockers.remove(blocker))
			{
				if (_operationBlockers.isEmpty())
				{
					DpsLog.d(DpsLogCategory.OPERATIONS, "All operation blockers have been removed. No longer preventing low-priority operations from starting.");
					for (OperationTaskQueue taskQueue : _taskQueues.values())
					{
						if (taskQueue.getOperationTaskType().isLowPriority())
						{
							taskQueue.resume();
						}
					}
				}
			}
		}
	}

	private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>()
	{
		@Override
		public void onDispatch(PropertyChange<NetworkUtils> change)
		{
			// Both sides of the change are cast to NetworkInfo; either may be null.
			NetworkInfo oldValue = (NetworkInfo) change.getOldValue();
			NetworkInfo newValue = (NetworkInfo) change.getNewValue();

			// connection might have been restored
			if (oldValue == null || !oldValue.isConnected())
			{
				if (newValue != null && newValue.isConnected())
				{
					DpsLog.d(DpsLogCategory.OPERATIONS, "We're back online. Retrying operations if necessary.");
					retryFailedOperationsIfNecessary();
				}
			}
		}
	};

	/**
	 * Runs on the thread that dispatched the signal, and iterates the queues without taking any
	 * lock.
	 */
	private void retryFailedOperationsIfNecessary()
	{
		for (OperationTaskQueue queue : _taskQueues.values())
		{
			queue.retryFailedOperationsIfNecessary();
		}
	}

	private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>()
	{
		@Override
		public void onDispatch(Activity data)
		{
			// Resumes of other activity types are ignored.
			if (data instanceof CollectionActivity)
			{
				DpsLog.d(DpsLogCategory.OPERATIONS, "Activity resumed. Retrying operations if necessary.");
				retryFailedOperationsIfNecessary();
			}
		}
	};
}
