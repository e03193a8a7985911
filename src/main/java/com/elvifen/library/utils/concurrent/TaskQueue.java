package com.elvifen.library.utils.concurrent;

/**
 * Interface so that work can be added to the TaskScheduler's queue.
 */
public interface TaskQueue<T extends Runnable> {
	public boolean add(T task);

	/**
	 * Must return null when empty, because TaskScheduler takes null to mean nothing is waiting.
	 */
	public T poll();
}
