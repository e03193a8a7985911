/*
 * Limits how many tasks run at once on a given Executor and parks the rest in a TaskQueue.
 * schedule starts a task at once if a slot is free and the scheduler is not paused; otherwise it
 * queues it. Each started task is wrapped in a future whose listener frees its slot and pulls the
 * next queued task. Every method holds the object's lock, including the completion listener that
 * runs on the worker thread.
 */
package com.elvifen.library.utils.concurrent;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public class TaskScheduler<T extends Runnable> {
	private final Executor					_executor;
	private final TaskQueue<T>				_queue;
	private final Set<T>					_runningTasks		= new LinkedHashSet<T>();
	private final int						_maxSimultaneousTasks;

	private boolean							_isPaused			= false;
	private Map<T, ListenableFuture<Void>>	_taskToWrapper		= new LinkedHashMap<T, ListenableFuture<Void>>();

	/**
	 * 
	 * @param executor
	 *            Executor to perform the work in.
	 * @param queue
	 *            Queue to add "waiting" work to.
	 * @param maxSimultaneousTasks
	 *            Maximum amount of tasks to run simultaneously. This must be
	 *            greater than 0.
	 */
	public TaskScheduler(final Executor executor, final TaskQueue<T> queue, final int maxSimultaneousTasks) {
		// A limit of 0 would leave hasCapacityToRun always false, so every task would sit in the
		// queue forever.
		if (maxSimultaneousTasks < 1) {
			throw new IllegalArgumentException("Must be able to run at least 1 task!");
		}
		this._executor = executor;
		this._queue = queue;
		this._maxSimultaneousTasks = maxSimultaneousTasks;
	}

	public synchronized void schedule(final T task) {
		// With a limit of 2 and three tasks scheduled, the first two start and the third is
		// queued. It starts when either of the first two completes.
		if (hasCapacityToRun() && !_isPaused) {
			ListenableFutureTask<Void> wrapper = wrap(task);
			// The wrapper is recorded before execute, so a cancel can find it even while the task
			// is running.
			_taskToWrapper.put(task, wrapper);
			_runningTasks.add(task);
			_executor.execute(wrapper);
		}
		else {
			_queue.add(task);
		}
	}

	public synchronized void resume() {
		if (_isPaused) {
			_isPaused = false;
			if (hasCapacityToRun()) {
				// Starts queued tasks until the maximum is reached or the queue is empty.
				while (hasCapacityToRun() && !_isPaused) {
					T nextTask = _queue.poll();
					if (nextTask == null) {
						break;
					}
					this.schedule(nextTask);
				}
			}
		}
	}

	public synchronized void pause() {
		_isPaused = true;
	}

	public synchronized boolean isPaused() {
		return _isPaused;
	}

	public synchronized void cancel(final Runnable runnable) {
		ListenableFuture<Void> task = _taskToWrapper.get(runnable);
		if (task != null) {
			// Passing true interrupts a running task. The future's listener still fires, so the
			// slot is freed. A task still waiting in the queue has no wrapper, so this call does
			// nothing for it.
			task.cancel(true);
		}
	}

	/**
	 * Forgets running tasks without stopping them, then starts at most one queued task.
	 */
	public synchronized void clearRunningTasks() {
		for (T task : _runningTasks) {
			_taskToWrapper.remove(task);
		}
		_runningTasks.clear();
		runNextTask();
	}

	public synchronized Set<T> getRunningTasks() {
		// A copy, so callers can iterate without holding the scheduler's lock.
		return new LinkedHashSet<T>(_runningTasks);
	}

	synchronized boolean hasCapacityToRun() {
		return _runningTasks.size() < _maxSimultaneousTasks;
	}

	private synchronized void onTaskComplete(final Runnable task) {
		_taskToWrapper.remove(task);
		_runningTasks.remove(task);
		runNextTask();
	}

	private synchronized ListenableFutureTask<Void> wrap(final Runnable task) {
		ListenableFutureTask<Void> wrapper = ListenableFutureTask.create(task, null);
		// directExecutor runs this listener on whichever thread finishes or cancels the future.
		// The lock is re-entrant, so the nested synchronized calls cannot deadlock.
		wrapper.addListener(new Runnable() {
			@Override
			public void run() {
				onTaskComplete(task);
			}
		}, MoreExecutors.directExecutor());
		return wrapper;
	}

	private synchronized void runNextTask() {
		if (!_isPaused) {
			// Only one task starts here, matching the single slot that was just freed.
			T nextTask = _queue.poll();
			if (nextTask != null) {
				this.schedule(nextTask);
			}
		}
	}
}
