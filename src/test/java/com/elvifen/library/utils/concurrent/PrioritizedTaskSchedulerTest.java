package com.elvifen.library.utils.concurrent;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

/** The renderers' scheduler: waiting work leaves by priority, and a new priority moves waiting work. */
public class PrioritizedTaskSchedulerTest
{
	private final List<Runnable> _submitted = new ArrayList<Runnable>();
	private final List<String> _ran = new ArrayList<String>();

	/** Holds the submitted work until the test runs it. */
	private final Executor _executor = new Executor()
	{
		@Override
		public void execute(Runnable command)
		{
			_submitted.add(command);
		}
	};

	private Runnable task(final String name)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				_ran.add(name);
			}
		};
	}

	@Test
	public void waitingTasksRunByPriorityAndARescheduleMovesThem()
	{
		PrioritizedTaskScheduler<Integer, Runnable> scheduler = new PrioritizedTaskScheduler<Integer, Runnable>(_executor, 1);
		Runnable late = task("late");
		scheduler.schedule(task("first"), 5);
		scheduler.schedule(late, 3);
		scheduler.schedule(task("middle"), 2);
		scheduler.schedule(task("early"), 1);
		// Scheduling again only changes the priority of work that is waiting.
		scheduler.schedule(late, 0);

		while (!_submitted.isEmpty())
		{
			_submitted.remove(0).run();
		}

		assertEquals(Arrays.asList("first", "late", "early", "middle"), _ran);
	}
}
