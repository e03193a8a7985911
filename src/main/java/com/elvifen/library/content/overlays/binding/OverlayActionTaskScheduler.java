/*
 * Runs overlay action tasks on an executor with a fixed limit on how many are in flight, and
 * queues the rest in arrival order. schedule either wraps a task in a ListenableFutureTask and
 * executes it, or puts it in the queue; each wrapper's completion listener frees the slot and
 * pulls the next queued task back through schedule. Running tasks are tracked in _runningTasks,
 * with their wrapper (id and event type) in _runnableToWrapper. This lets callers cancel queued
 * and running work by id, by id and event type, or all at once. The instance lock guards all of
 * this state.
 */
package com.elvifen.library.content.overlays.binding;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;
import com.elvifen.library.articlemodel.OnEventOverlayBinding;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

class OverlayActionTaskScheduler {
    /**
     * Holds pending tasks in submission order; the queue is unbounded, so offer in schedule
     * succeeds unless the queue's Integer.MAX_VALUE capacity is reached.
     */
    private final BlockingQueue<QueuedRunnable> _queue = new LinkedBlockingQueue<QueuedRunnable>();
    private final Executor _executor;
    /**
     * Runnables currently holding a slot; its size is compared against _maxSimultaneousTasks.
     */
    private final Set<Runnable> _runningTasks = new LinkedHashSet<Runnable>();
    private final int _maxSimultaneousTasks;
    private boolean _isPaused = false;
    /**
     * Maps each running Runnable to its Wrapper so the cancel methods can reach the future, id and
     * event type; entries are added and removed together with _runningTasks.
     */
    private Map<Runnable, Wrapper> _runnableToWrapper = new LinkedHashMap<Runnable, Wrapper>();

	/**
	 * Creates a new task runner.
	 * @param executor The executor to run tasks on
	 * @param maxSimultaneousTasks The maximum number of tasks this runner can run a time
	 */
	public OverlayActionTaskScheduler(Executor executor, int maxSimultaneousTasks) {
		// A limit below 1 is rejected, since no task could ever start and every schedule call
		// would only queue.
		if (maxSimultaneousTasks < 1) {
			throw new IllegalArgumentException("Must be able to run at least 1 task!");
		}
		_executor = executor;
		_maxSimultaneousTasks = maxSimultaneousTasks;
	}

    /**
	 * Schedules a new task to run on the given executor. If there is capacity, it will be run immediately. Otherwise,
	 * it will be queued up.
	 * @param runnable The task to run
	 */
	public synchronized void schedule(Runnable runnable, final String id, OnEventOverlayBinding.Type event) {
		// Runs at once only when a slot is free; otherwise the task waits in _queue until a
		// completing task calls runNextTask.
		if (hasCapacityToRun() && !_isPaused) {
            final Wrapper wrapper = wrap(runnable, id, event);

            _runnableToWrapper.put(runnable, wrapper);

            _runningTasks.add(runnable);
            // The wrapper is executed rather than the raw runnable, so its completion listener
            // releases the slot; with a limit of 2 and tasks A and B running, C is queued, and
            // when A finishes C is polled and started here.
            _executor.execute(wrapper.task);
		}
		else if (!_queue.offer(new QueuedRunnable(runnable, id, event))) {
			DpsLog.e(DpsLogCategory.OVERLAYS, "Bindings - Failed to schedule runnable for '%s'", id);
		}
	}

    public synchronized void cancelTasksById(final String id) {
        final Iterator<QueuedRunnable> queueIterator = _queue.iterator();

        while (queueIterator.hasNext()) {
            final QueuedRunnable runnable = queueIterator.next();
            // Queued entries are removed first, so the runNextTask triggered by cancelling a
            // running task below cannot start a matching queued one.
            if (runnable.id.equals(id)) {
                queueIterator.remove();
            }
        }

        // Iterates over a copy because wrapper.cancel() re-enters onTaskComplete and may schedule
        // a new task, and both change _runningTasks.
        final Iterator<Runnable> taskIterator = new ArrayList<Runnable>(_runningTasks).iterator();
        while (taskIterator.hasNext()) {
            final Runnable task = taskIterator.next();
            final Wrapper wrapper = _runnableToWrapper.get(task);

            if (wrapper != null && wrapper.id.equals(id)) {
                _runnableToWrapper.remove(task);
                _runningTasks.remove(task);

                // Entries are removed from the set before cancelling. Cancel runs the
                // completion listener on this thread, and its removal from _runningTasks then
                // finds nothing; a task it starts does not affect the copy being iterated.
                wrapper.cancel();
            }
        }
    }

    public synchronized void cancelTasksByIdAndEventType(final String id, final OnEventOverlayBinding.Type event) {
        final Iterator<QueuedRunnable> queueIterator = _queue.iterator();

        while (queueIterator.hasNext()) {
            final QueuedRunnable runnable = queueIterator.next();
            // Event types are compared by reference.
            if (runnable.id.equals(id) && runnable.event == event) {
                queueIterator.remove();
            }
        }

        final Iterator<Runnable> taskIterator = new ArrayList<Runnable>(_runningTasks).iterator();
        while (taskIterator.hasNext()) {
            final Runnable task = taskIterator.next();
            final Wrapper wrapper = _runnableToWrapper.get(task);

            if (wrapper != null && wrapper.id.equals(id) && wrapper.event == event) {
                _runnableToWrapper.remove(task);
                _runningTasks.remove(task);

                wrapper.cancel();
            }
        }
    }

    public synchronized void cancelAll() {
        // Clearing the queue before cancelling means the runNextTask call made by each
        // cancellation finds nothing to start.
        _queue.clear();

        Iterator<Runnable> taskIterator = _runningTasks.iterator();
        while (taskIterator.hasNext()) {
            final Runnable task = taskIterator.next();
            final Wrapper wrapper = _runnableToWrapper.get(task);

            // Removing through the iterator before cancelling means the listener's own
            // _runningTasks.remove finds no entry, so the set stays unchanged while it is being
            // iterated.
            taskIterator.remove();

            if (wrapper != null) {
                wrapper.cancel();
            }
        }
        _runnableToWrapper.clear();
    }

	/**
	 * Determines if more tasks can currently be run.
	 */
	private synchronized boolean hasCapacityToRun() {
		// With a limit of 3 and two tasks running, 2 < 3 allows one more; at three running it
		// returns false.
		return _runningTasks.size() < _maxSimultaneousTasks;
	}

    /**
     * Called by a wrapper's listener on the thread that finishes or cancels the future, including
     * from inside a cancel method that already holds this lock, which is reentrant.
     */
    private synchronized void onTaskComplete(Runnable task, final String id) {
        _runnableToWrapper.remove(task);

        _runningTasks.remove(task);

	    // The slot is freed first so the next queued task passes the capacity check in schedule.
	    runNextTask();
    }

    private synchronized Wrapper wrap(final Runnable task, String id, OnEventOverlayBinding.Type event) {
        // The null result completes the future with no value once the runnable returns; a thrown
        // exception also completes it, so the listener still runs.
        final ListenableFutureTask<Void> wrapper = ListenableFutureTask.create(task, null);
        // directExecutor runs the listener on the completing thread, or immediately if the future
        // is already done when the listener is added.
        wrapper.addListener(new Runnable() {
            public void run() {
                onTaskComplete(task, id);
            }
        }, MoreExecutors.directExecutor());

        return new Wrapper(wrapper, id, event);
    }

	/**
	 * Runs the next queue task if it exists.
	 */
	private synchronized void runNextTask() {
        // While paused, queued tasks stay in _queue.
        if (_isPaused) {
            return;
        }

        final QueuedRunnable queuedRunnable = _queue.poll();
		if (queuedRunnable != null) {
			// Each completion hands at most one queued task to schedule, which checks capacity
			// again before starting it.
			schedule(queuedRunnable.runnable, queuedRunnable.id, queuedRunnable.event);
		}
	}

	private static final class QueuedRunnable {
		final Runnable runnable;
		final String id;
        final OnEventOverlayBinding.Type event;

		QueuedRunnable(Runnable runnable, String id, OnEventOverlayBinding.Type event) {
			this.runnable = runnable;
			this.id = id;
            this.event = event;
        }
	}

    /**
     * Pairs the future that is actually executed with the id and event type used to match
     * cancellations.
     */
    private static final class Wrapper {
        final ListenableFutureTask<Void> task;
        final String id;
        final OnEventOverlayBinding.Type event;

        Wrapper(ListenableFutureTask<Void> task, String id, OnEventOverlayBinding.Type event) {
            this.task = task;
            this.id = id;
            this.event = event;
        }

        void cancel() {
            // Passing true requests interruption of a running task; cancelling also fires the
            // completion listener unless the future has already finished.
            task.cancel(true);
        }
    }
}
