/*
 * Priority queue that satisfies TaskQueue, so a TaskScheduler can pull waiting tasks by rank
 * rather than by arrival order. The comparator decides which task poll returns first.
 */
package com.elvifen.library.utils.concurrent;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Wrapper around PriorityBlockingQueue to make it more useful.
 * 
 */
public class PrioritizedTaskQueue<T extends Runnable> extends PriorityBlockingQueue<T> implements TaskQueue<T> {
	private static final long	serialVersionUID	= 6380105380615106434L;

	/**
	 * The initial capacity only sizes the backing array, since the queue grows without bound. An
	 * empty queue makes poll return null.
	 */
	public PrioritizedTaskQueue(int priorityQueueInitialCapacity, Comparator<Runnable> priorityComparator) {
		super(priorityQueueInitialCapacity, priorityComparator);
	}

}
