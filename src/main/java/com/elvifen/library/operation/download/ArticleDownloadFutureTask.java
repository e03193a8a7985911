/*
 * Wraps an ArticleDownloadRequest as a FutureTask whose work is to resume the request's operation,
 * block until it completes, and return the operation itself.
 */
package com.elvifen.library.operation.download;

import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationProgress;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class ArticleDownloadFutureTask extends FutureTask<Operation<OperationProgress>> implements Cloneable
{
	final public ArticleDownloadRequest request;

	/**
	 * Private, so instances come only from create, which builds the worker.
	 */
	private ArticleDownloadFutureTask(final ArticleDownloadRequest task, Callable<Operation<OperationProgress>> worker)
	{
		super(worker);
		this.request = task;
	}

	@Override
	public String toString()
	{
		return "[article:" + request.article.getId() + ", articleIndex:" + request.collectionElement.getChunkId() + "." + request.viewableIndex + ", type:" + request.type + "]";
	}

	public static ArticleDownloadFutureTask create(final ArticleDownloadRequest task)
	{
		Callable<Operation<OperationProgress>> worker = new Callable<Operation<OperationProgress>>()
		{
			@Override
			public Operation<OperationProgress> call() throws Exception
			{
				try
				{
					// An interrupt ends the wait early, and the operation is returned either way,
					// so callers must read its state to know whether it finished.
					task.operation.resume();
					task.operation.waitForCompletion();
				}
				catch (InterruptedException e)
				{
				}
				return task.operation;
			}
		};

		return new ArticleDownloadFutureTask(task, worker);
	}

	@Override
	public ArticleDownloadFutureTask clone()
	{
		// Returns a new task around the same request and operation, since a FutureTask runs only
		// once.
		return create(request);
	}

	public enum DownloadTaskType
	{
		ARTICLE
	}
}
