/*
 * Pins a collection by queuing one article download per Article element across all its chunks,
 * then blocking on a CountDownLatch until each queued download is done. Downloads stay blocked
 * while requests are queued. After that, the latch and progress are sized to the pending map, a
 * removed-signal handler is attached to each download and also run once directly, and the blocker
 * is lifted before waiting. The handler counts each download down once, advances progress on
 * completion, and on a recoverable distribution error purges the download manager once and fails
 * this operation. Cancel, pause and resume are passed on to the download manager.
 */
package com.elvifen.library.operation.pinning;

import com.elvifen.library.collectionview.controller.CollectionScrollPositionManager;
import com.elvifen.library.collectionview.pinning.PinUtils;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.FilteredCollection;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationProgress;
import com.elvifen.library.operation.OperationState;
import com.elvifen.library.operation.download.CollectionDownloadManager;
import com.elvifen.library.operation.exceptions.DistributionException;
import com.elvifen.library.operation.purge.PurgeManager;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.signal.collection.ISignalingPagedChunk;
import com.elvifen.library.utils.ExceptionUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class PinCollectionArticlesOperation extends Operation<OperationProgress> {

	// Operation members
	private final Map<Operation, Article> _pendingDownloadOperations = new ConcurrentHashMap<Operation, Article>();
	/**
	 * Created in doWork before any handler is attached or run, and read by the handler; volatile
	 * makes that assignment visible to other threads.
	 */
	private volatile CountDownLatch _latch = null;
	private PinOperationProgress _pinProgress = null;
	/**
	 * Set by the first recoverable distribution failure, so purgeAndDestroy runs at most once; the
	 * same object is the lock for the whole failure path.
	 */
	private AtomicBoolean _aborted = new AtomicBoolean(false);

	// Constructor members
	private final FilteredCollection _collection;
	private final String _collectionId;
	private final CollectionDownloadManager _downloadManager;

	// DI members
	@Inject ExceptionUtils _exceptionUtils;
	@Inject PinUtils _pinUtils;
	@Inject PurgeManager _purgeManager;

	public PinCollectionArticlesOperation(CollectionElement element,
			FilteredCollection collection, SignalFactory signalFactory) {
		super(false);
		_isCancelable = true;
		_isPausable = true;
		_collection = collection;
		_collectionId = _collection.getId();

		CollectionScrollPositionManager scrollPositionManager = (element != null)
				? new CollectionScrollPositionManager(element, collection,
						CollectionScrollPositionManager.ScrollPositionManagerMode.PINNING, signalFactory, false)
				: null;
		_downloadManager = new CollectionDownloadManager(_collection, false, scrollPositionManager, signalFactory);
	}

	@Override
	protected void doWork() throws Throwable {
		List<ISignalingPagedChunk> pages = _collection.getChunks().getChunks();

		// Block downloads for these pages while the requests are queued
		_downloadManager.addDownloadBlocker(pages, false);

		// Enumerate all elements, scheduling an Article download op where necessary
		for (ISignalingPagedChunk page : pages) {
			List<CollectionElement> elements = page.getElementsClone();
			// Starts at -1 so the first viewable element gets index 0
			int viewableIndex = -1;
			for (CollectionElement element : elements) {
				checkForInterruption();

				// Prioritize results in "viewable" order
				if (element.isViewable()) {
					// Non-viewable elements reuse the index of the last viewable one: viewable,
					// hidden, viewable gives 0, 0, 1, and elements before the first viewable one
					// get -1.
					viewableIndex++;
				}
				ContentElement ce = element.getContentElement();

				if (ce instanceof Article) {
					Article article = (Article) ce;

					_purgeManager.registerPurgeBlocker(article, _collection, true);
					Operation op = _downloadManager.requestArticleDownload(_collection, element, article,
							viewableIndex, true);
					// Keyed by operation, so if two elements get back the same operation it is
					// stored once and counted once by the latch.
					_pendingDownloadOperations.put(op, article);
				}
			}
		}
		checkForInterruption();

		// The count equals the number of distinct pending operations; with no articles it is zero
		// and the await below returns at once.
		_latch = new CountDownLatch(_pendingDownloadOperations.size());

		_pinProgress = new PinOperationProgress(_pendingDownloadOperations.size());
		updateProgress(_pinProgress);

		// Set our status listener on the download operations
		for (Operation op : _pendingDownloadOperations.keySet()) {
			// A download that finished before this line can be reported both by the direct call
			// and by the signal; only the first report counts, because the handler counts down
			// only when it actually removes the map entry.
			op.getRemovedSignal().add(_downloadOperationRemovedHandler);

			// Immediately trigger this handler so we don't block on any
			// downloads that completed before we could attach the listener
			_downloadOperationRemovedHandler.onDispatch(op);
		}

		// Remove the blockers and let this operation block until all ops are
		// complete
		_downloadManager.removeDownloadBlocker(pages);
		_latch.await();
	}

	private final Signal.Handler<Operation<OperationProgress>> _downloadOperationRemovedHandler =
			new Signal.Handler<Operation<OperationProgress>>() {
		@Override
		public void onDispatch(Operation<OperationProgress> op) {
			OperationState state = op.getState();
			switch (state) {
			case FAILED:
				Throwable t = op.getThrowable();
				if (t instanceof IOException) {
					// Converted first so that a distribution error carried inside an IOException
					// is recognised by the check below.
					t = _exceptionUtils.convertIOException((IOException) t);
				}

				// Only stop the queue if another operation didn't halt us
				// already
				synchronized (_aborted) {
					// Stop the entire queue, too, on a recoverable distribution error
					if ((t instanceof DistributionException)
							&& _pinUtils.isRecoverableException((DistributionException) t)
							&& !_aborted.getAndSet(true)) {
						_downloadManager.purgeAndDestroy();
					}

					if (getState() != OperationState.FAILED) {
						setState(OperationState.FAILED, t);
					}
				}
				// fall through to log the state change
			case ACTIVE:
			case PAUSED:
			case COMPLETED:
			case CANCELLED:
				Article a = _pendingDownloadOperations.get(op);
				DpsLog.v(DpsLogCategory.PINNING, "Status of pin Operation changed to %s for " + "Article %s",
						state, a != null ? a.getId() : null);
				break;
			}

			if (op.isDone() && _pendingDownloadOperations.remove(op) != null) {
				_latch.countDown();

				if (op.getState() == OperationState.COMPLETED) {
					// Progress is the number of operations no longer pending, failed ones
					// included: with 5 operations, one failed and one completed, the latch count
					// is 3 and progress reads 2. A failure alone pushes no update.
					_pinProgress.setCurrentProgress(_pinProgress.getMaxProgress() - _latch.getCount());
					updateProgress(_pinProgress);
				}
			}
		}
	};

	@Override
	public boolean cancel() {
		if (super.cancel()) {
			_downloadManager.purgeAndDestroy();
			return true;
		}
		return false;
	}

	@Override
	public boolean pause() {
		boolean flag = false;
		if (super.pause()) {
			flag = true;
			// While paused, this operation is itself a download blocker; resume removes the same
			// blocker.
			_downloadManager.addDownloadBlocker(this, false);
		}
		return flag;
	}

	@Override
	public boolean resume() {
		if (super.resume()) {
			_downloadManager.removeDownloadBlocker(this);
			return true;
		}
		return false;
	}

	@Override
	public String getThreadDescription() {
		return _collectionId;
	}
}
