/*
 * Groups three downloads for one filtered collection: its browse page, its dynamic banners and its
 * articles. Each item creates its operation through the injected factory, starts it and returns
 * it. The browse page is skipped when it is already downloaded; the other two always run. Only the
 * articles operation's progress is relayed into the bucket's own progress through the shared
 * handler. The success and failure hooks do nothing, and there is no initial progress value.
 */
package com.elvifen.library.operation.collection;

import com.elvifen.library.model.FilteredCollection;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.operation.FileListDownloadOperation;
import com.elvifen.library.operation.FileListDownloadProgress;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationBucket;
import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.operation.OperationProgress;
import com.elvifen.library.signal.Signal;

import javax.inject.Inject;

/**
 * Downloads a collection's browse page, dynamic banners and articles.
 */
public class CollectionElementsDownloadOperationBucket extends OperationBucket
{
	@Inject
	OperationFactory _operationFactory;

	private final CollectionElement _collectionElement;
	private final FilteredCollection _collection;

	public CollectionElementsDownloadOperationBucket(CollectionElement collectionElement, FilteredCollection collection)
	{
		_collectionElement = collectionElement;
		_collection = collection;
	}

	/**
	 * Declared as a field, so one handler instance is reused across calls to getItems.
	 */
	private final Signal.Handler<Operation> _progressHandler = new Signal.Handler<Operation>()
	{
		@Override
		public void onDispatch(final Operation operation)
		{
			// The cast expects the articles operation to report an OperationProgress; any other
			// progress type would throw a ClassCastException here.
			updateProgress((OperationProgress)operation.getProgress());
		}
	};

	@Override
	protected OperationBucketItem[] getItems()
	{
		OperationBucketItem downloadBrowsePage = new OperationBucketItem()
		{
			@Override
			public boolean needsToPerformOperation()
			{
				// Asks the collection about its browse-page part only. Once that part is
				// downloaded, this item starts no operation.
				return !_collection.isDownloaded(FilteredCollection.DownloadPart.BROWSE_PAGE);
			}

			@Override
			public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception
			{
				Operation op = _operationFactory.createPinCollectionBrowsePageOperation(_collection, null);
				op.start();
				return (op);
			}
		};

		OperationBucketItem downloadDynamicBanners = new OperationBucketItem()
		{
			@Override
			public boolean needsToPerformOperation()
			{
				// Dynamic banners are downloaded every time.
				return true;
			}

			@Override
			public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception
			{
				Operation op = _operationFactory.createPinCollectionDynamicBannersOperationList(_collection);
				op.start();
				return op;
			}
		};

		OperationBucketItem downloadArticles = new OperationBucketItem()
		{
			@Override
			public boolean needsToPerformOperation()
			{
				return true;
			}

			@Override
			public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception
			{
				Operation op = _operationFactory.createPinCollectionArticlesOperation(_collectionElement, _collection);
				// The handler is attached before start, so progress dispatched as soon as the
				// operation begins still reaches the bucket.
				op.getProgressSignal().add(_progressHandler);
				op.start();
				return op;
			}
		};

		// Array order is browse page, dynamic banners, articles.
		return new OperationBucketItem[]{downloadBrowsePage, downloadDynamicBanners, downloadArticles};
	}

	@Override
	protected FileListDownloadProgress getInitialDownloadProgress()
	{
		return null;
	}

	@Override
	protected void onOperationSuccess()
	{

	}

	@Override
	protected void onOperationFailure()
	{

	}

	@Override
	public String getThreadDescription()
	{
		// The collection id serves as the thread description, so threads for different collections
		// can be told apart.
		return _collection.getId();
	}
}
