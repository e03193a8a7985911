/*
 * Holds what one queued article download needs: its type, the collection element, the article and
 * the operation that does the work. The future task builds its description from these fields and
 * runs the operation.
 */
package com.elvifen.library.operation.download;

import com.elvifen.library.model.Article;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationProgress;
import com.elvifen.library.signal.Signal;

class ArticleDownloadRequest
{
	final public ArticleDownloadFutureTask.DownloadTaskType type;
	final public CollectionElement collectionElement;
	final public Article article;
	final public Operation<OperationProgress> operation;

	/**
	 * Volatile so a value written by one thread is seen by another; it is set whole and never
	 * updated in compound steps.
	 */
	volatile public int viewableIndex;

	private Signal.Handler<Operation<OperationProgress>> stateChangedHandler;

	public ArticleDownloadRequest(ArticleDownloadFutureTask.DownloadTaskType type, CollectionElement collectionElement, Article article, int viewableIndex, Operation<OperationProgress> operation)
	{
		this.type = type;
		this.collectionElement = collectionElement;
		this.article = article;
		this.viewableIndex = viewableIndex;
		this.operation = operation;
	}

	public void setStateChangedHandler(Signal.Handler<Operation<OperationProgress>> stateChangedHandler)
	{
		// A second call throws even when it passes the same handler, so the first handler set
		// stays fixed.
		if (this.stateChangedHandler != null) throw new IllegalStateException("Only set the state changed handler once");
		this.stateChangedHandler = stateChangedHandler;
	}
}
