package com.elvifen.library.utils.concurrent;

import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * A TaskScheduler whose waiting tasks leave the queue in priority order (lowest priority value
 * first, as P's compareTo orders them). Scheduling a task that is still waiting again moves it to
 * its new priority; scheduling a task that is running only records the new priority.
 */
public class PrioritizedTaskScheduler<P extends Comparable<P>, T extends Runnable> {

	private static final int INITIAL_QUEUE_CAPACITY = 11;

	/**
	 * Priorities of the tasks that are waiting. An entry leaves when its task leaves the queue.
	 */
	private final Map<Runnable, P> _priorities = new ConcurrentHashMap<Runnable, P>();

	private final PrioritizedTaskQueue<T> _queue;

	private final TaskScheduler<T> _scheduler;

	public PrioritizedTaskScheduler(final Executor executor, final int maxSimultaneousTasks) {
		_queue = new PrioritizedTaskQueue<T>(INITIAL_QUEUE_CAPACITY, new Comparator<Runnable>() {
			@Override
			public int compare(Runnable lhs, Runnable rhs) {
				P left = _priorities.get(lhs);
				P right = _priorities.get(rhs);
				// A task without a priority waits behind every task that has one.
				if (left == null) {
					return right == null ? 0 : 1;
				}
				return right == null ? -1 : left.compareTo(right);
			}
		}) {
			private static final long serialVersionUID = 1L;

			@Override
			public T poll() {
				T task = super.poll();
				if (task != null) {
					_priorities.remove(task);
				}
				return task;
			}
		};
		_scheduler = new TaskScheduler<T>(executor, _queue, maxSimultaneousTasks);
	}

	/**
	 * Runs the task at once if a slot is free, otherwise queues it by priority.
	 */
	public void schedule(final T task, final P priority) {
		// TaskScheduler locks itself while it polls and starts the next task, so holding its
		// monitor keeps a task from moving between the queue and the running set meanwhile.
		synchronized (_scheduler) {
			if (_queue.remove(task)) {
				// The priority may only change while the task is out of the heap.
				_priorities.put(task, priority);
				_queue.add(task);
			}
			else if (!_scheduler.getRunningTasks().contains(task)) {
				_priorities.put(task, priority);
				_scheduler.schedule(task);
				if (!_queue.contains(task)) {
					// Started at once, so no priority is needed any more.
					_priorities.remove(task);
				}
			}
		}
	}
}
