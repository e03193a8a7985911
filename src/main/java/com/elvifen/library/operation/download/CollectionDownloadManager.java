package com.elvifen.library.operation.download;

import com.elvifen.library.MainApplication;
import com.elvifen.library.collectionview.controller.CollectionScrollPositionManager;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.CollectionScrollPosition;
import com.elvifen.library.model.Entity;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.operation.OperationProgress;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.signal.collection.ISignalingPagedChunk;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.TaskQueue;
import com.elvifen.library.utils.concurrent.TaskScheduler;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

/**
 * Downloads the articles of a {@link Collection} in an order prioritized by their distance from the current scroll position.
 */
public class CollectionDownloadManager extends AbstractEntityDownloadManager implements TaskQueue<ArticleDownloadFutureTask>
{
    @Inject
    BackgroundExecutor _executor;

    @Inject
    OperationFactory _operationFactory;

    @Inject
    ThreadUtils _threadUtils;

    /**
     * The articles currently pending in the download queue.
     */
    private final Map<CollectionElement, ArticleDownloadFutureTask> _pendingArticleTasks;

    /**
     * The set of operation tasks that should be cancelled when the tasks are next reprioritized.
     */
    private final Map<CollectionElement, ArticleDownloadFutureTask> _operationTasksToCancel;

    /**
     * Contains the download operations that are pending and used for determining the next operation to start when asked by the queue.
     */
    private final TreeMap<Integer, ArticleDownloadFutureTask> _operationTree;

    /**
     * The current position of the collection view. Taken from the scroll position manager when the
     * download manager is created and updated when the manager signals position changes.
     */
    private volatile CollectionScrollPosition _scrollPosition;

    /**
     * Used to block the download manager.
     */
    private final Set<Object> _downloadBlockers;

    /**
     * The collection whose articles are downloaded.
     */
    private final Collection _collection;

    /**
     * Keeps _scrollPosition current on every position change, but only a change of focus index
     * posts _reprioritizeRunnable.
     */
    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler = new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>()
    {
        @Override
        public void onDispatch(PropertyChange<CollectionScrollPositionManager> change)
        {
            // Reschedule operations with the new priorities
            if ("scrollPosition".equals(change.getPropertyName()))
            {
                // _scrollPosition is replaced before the comparison, so distances computed later
                // use the new focus index.
                final CollectionScrollPosition oldScrollPosition = (CollectionScrollPosition) change.getOldValue();
                _scrollPosition = (CollectionScrollPosition) change.getNewValue();

                if (oldScrollPosition.getFocusIndex() != _scrollPosition.getFocusIndex())
                {
                    // Make sure that any new operations are considered for
                    // execution when the new scroll position becomes known.
                    _threadUtils.postOnUiThread(_reprioritizeRunnable, 400, true);
                }
            }
        }
    };

    /**
     * Applies queued cancellations, then preempts running work if a pending task is now closer to
     * the focus index.
     */
    private final Runnable _reprioritizeRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // When the manager was created with allowOperationPause false, this runnable does
            // nothing, so requests queued by cancelDownloadRequest are not applied here.
            if (_allowImmediateReprioritization)
            {
                // We are about to change our pending task queue. To ensure
                // the order is consistent, halt the execution of new operations.
                _downloadScheduler.pause();

                synchronized (CollectionDownloadManager.this)
                {
                    for (ArticleDownloadFutureTask task : _operationTasksToCancel.values())
                    {
                        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Cancelling article operation list task after dwell %s", task.request.article);

                        // If the operation reports CANCELLED, the state handler from
                        // requestArticleDownload also drops the task from _pendingArticleTasks and
                        // updates hasPendingDownloads.
                        task.request.operation.cancel();

                        // Remove the download operation for the article so the next item in the queue can be run
                        _operationTree.remove(task.request.viewableIndex);
                    }

                    // Each cancellation request is applied once; a later cancelDownloadRequest for
                    // the same element queues it again.
                    _operationTasksToCancel.clear();
                }

                // Tasks still running after the cancellations above, compared against the best
                // pending task.
                final Set<ArticleDownloadFutureTask> executingTasks = _downloadScheduler.getRunningTasks();
                final Map.Entry<Integer, ArticleDownloadFutureTask> nextHighestPriorityEntry = getHighestPriorityEntry();
                final ArticleDownloadFutureTask nextHighestPriorityTask = (nextHighestPriorityEntry != null)? nextHighestPriorityEntry.getValue() : null;

                // With nothing pending or nothing running there is nothing to preempt; resuming
                // the scheduler below lets it take the best pending task.
                if (nextHighestPriorityTask != null && !executingTasks.isEmpty())
                {
                    // If an operation is currently running with a lower priority than the
                    // next operation to run, pause it so that we can resume it later.
                    if (isTaskHigherPriority(nextHighestPriorityTask, executingTasks))
                    {
                        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Clearing download task queue so we can reprioritize. We will pause the currently running operation.");
                        // Running tasks are removed from the scheduler before their operations are
                        // paused. The PAUSED branch of the state handler in requestArticleDownload
                        // then marks each task done and schedules a clone of it.
                        _downloadScheduler.clearRunningTasks();

                        for (ArticleDownloadFutureTask taskToPause : executingTasks)
                        {
                            taskToPause.request.operation.pause();
                        }
                    }
                    else
                    {
                        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Not reprioritizing download operations. Highest priority task did not change.");
                    }
                }
                else
                {
                    DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Not reprioritizing download operations. Nothing to reprioritize.");
                }

                // We are no longer adding or updating any download tasks.
                // Resume execution of new operations
                if (_downloadBlockers.isEmpty())
                {
                    // Resumes only when unblocked, so a blocker added while this ran keeps
                    // scheduling paused.
                    _downloadScheduler.resume();
                }
            }
        }
    };

    /**
     * Used to schedule the tasks with the executor when appropriate.
     */
    private final TaskScheduler<ArticleDownloadFutureTask> _downloadScheduler;

    /**
     * Null when the constructor got no position manager. Then scroll tracking and
     * updateDownloadPriority are disabled, and _scrollPosition keeps its constructed value.
     */
    private final CollectionScrollPositionManager _scrollPositionManager;

    /**
     * Copied from the constructor's allowOperationPause; gates all of _reprioritizeRunnable.
     */
    private final boolean _allowImmediateReprioritization;


    /**
     * positionManager may be null; the collection must then have a leading chunk, which seeds the
     * scroll position.
     */
    public CollectionDownloadManager(Collection collection, boolean allowOperationPause, CollectionScrollPositionManager positionManager, SignalFactory signalFactory)
    {
        super(signalFactory);
        _pendingArticleTasks = new ConcurrentHashMap<CollectionElement, ArticleDownloadFutureTask>();
        _operationTasksToCancel = new ConcurrentHashMap<CollectionElement, ArticleDownloadFutureTask>();
        _operationTree = new TreeMap<Integer, ArticleDownloadFutureTask>();
        _scrollPosition = null;
        _downloadBlockers = new HashSet<Object>();

        // Must run before _downloadScheduler is created, because the scheduler takes the injected
        // _executor.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _collection = collection;
        _allowImmediateReprioritization = allowOperationPause;

        // Run at most one download operation at a time.
        _downloadScheduler = new TaskScheduler<ArticleDownloadFutureTask>(_executor, this, 1);

        // Track the initially supplied scroll position.
        _scrollPositionManager = positionManager;

        if (_scrollPositionManager != null)
        {
            _scrollPosition = positionManager.getScrollPosition();
            _scrollPositionManager.getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
        }
        else
        {
            // Create a scroll position based on the currently loaded chunk.
            String initialSectionHeader = null;

            // Used only without a position manager; no handler is registered then, so this scroll
            // position never changes.
            final ISignalingPagedChunk leadingChunk = _collection.getChunks().getLeadingChunk();
            final LinkedList<CollectionElement> viewableElements = leadingChunk.getViewableElements();

            // With no viewable elements the initial section header stays null.
            if (!viewableElements.isEmpty())
            {
                initialSectionHeader = viewableElements.getFirst().getContentElement().getName();
            }

            _scrollPosition = new CollectionScrollPosition(0, 0, 0, initialSectionHeader, leadingChunk, viewableElements);
        }
    }

    /**
     * Blockers are kept in a set, so adding the same blocker twice counts once. Only the first
     * blocker pauses the scheduler and detaches the scroll handler; while blocked, _scrollPosition
     * is not updated.
     */
    @Override
    public void addDownloadBlocker(Object blocker, boolean cancelActiveOperations)
    {
        synchronized (_downloadBlockers)
        {
            // Stop all future download operations
            if (_downloadBlockers.isEmpty())
            {
                if (_scrollPositionManager != null)
                {
                    _scrollPositionManager.getPositionChangedSignal().remove(_collectionScrollPositionChangeHandler);
                }

                _downloadScheduler.pause();
            }

            _downloadBlockers.add(blocker);
        }

        // With cancelActiveOperations, running operations are removed from the scheduler and
        // cancelled; tasks still waiting in _operationTree are kept.
        if (cancelActiveOperations)
        {
            // Cancel any running operations if possible
            final Set<ArticleDownloadFutureTask> currentOperations = _downloadScheduler.getRunningTasks();
            _downloadScheduler.clearRunningTasks();

            for (ArticleDownloadFutureTask task : currentOperations)
            {
                task.request.operation.cancel();
            }
        }
    }

    /**
     * Only removal of the last blocker reattaches the scroll handler and resumes the scheduler.
     * The stored scroll position is refreshed by the next position change, not here.
     */
    @Override
    public void removeDownloadBlocker(Object blocker)
    {
        synchronized (_downloadBlockers)
        {
            _downloadBlockers.remove(blocker);

            // Resume download operation scheduling
            if (_downloadBlockers.isEmpty())
            {
                if (_scrollPositionManager != null)
                {
                    _scrollPositionManager.getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
                }

                _downloadScheduler.resume();
            }
        }
    }

    @Override
    Entity getEntity()
    {
        return _collection;
    }

    /**
     * Based on _pendingArticleTasks rather than _operationTree, so a task counts as pending from
     * its request until its operation completes, fails or is cancelled, including while it runs.
     */
    private synchronized void updateHasPendingDownloads()
    {
        setHasPendingDownloads(_pendingArticleTasks.isEmpty() == false);
    }

    /**
     * Adds the task to the download queue.
     *
     * @param task Task to download.
     * @return Always {@code true}.
     */
    @Override
    public synchronized boolean add(ArticleDownloadFutureTask task)
    {
        final ArticleDownloadRequest request = task.request;

        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Adding download for article:%s", request.article.getId());

        // _operationTree is keyed by viewableIndex, so a task with the same index replaces the one
        // already queued there.
        _operationTree.put(request.viewableIndex, task);

        return true;
    }

    /**
     * Update the priority for operations - generally meaning resort items in the download operation tree based on the current scroll position.
     */
    public synchronized void updateDownloadPriority()
    {
        // Without a position manager there is no source for new indexes, so priorities are left as
        // they are.
        if (_scrollPositionManager == null)
        {
            DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Not re-indexing download priorities. Scroll position manager is null.");
        }
        else
        {
            DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Re-indexing download priorities");

            // Note: Pause downloads temporarily, regardless of whether the downloader is paused already or not.
            _downloadScheduler.pause();

            // The tree is copied and cleared because keys change; entries are re-inserted under
            // their index from the current scroll position. If two articles map to the same index,
            // the one with the higher old key wins, since iteration is in ascending key order.
            final TreeMap<Integer, ArticleDownloadFutureTask> operationTreeToUpdate = (TreeMap<Integer, ArticleDownloadFutureTask>) _operationTree.clone();
            _operationTree.clear();

            final CollectionScrollPosition scrollPosition = _scrollPositionManager.getScrollPosition();

            for (Map.Entry<Integer, ArticleDownloadFutureTask> entry : operationTreeToUpdate.entrySet())
            {
                ArticleDownloadFutureTask value = entry.getValue();
                final String articleName = value.request.article.getName();
                // The position is looked up by article name; the result becomes both the tree key
                // and request.viewableIndex.
                int viewableIndex = scrollPosition.getViewablePosition(articleName);

                DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Updating download viewable index from %d to %d for article %s", value.request.viewableIndex, viewableIndex, articleName);

                // The request keeps the new index because the state handler and
                // _reprioritizeRunnable remove tree entries by request.viewableIndex.
                value.request.viewableIndex = viewableIndex;
                _operationTree.put(viewableIndex, value);
            }

            // Note: Resume downloads. Should be balanced by the pause() invocation above
            if (_downloadBlockers.isEmpty())
            {
                _downloadScheduler.resume();
            }
        }
    }

    /**
     * Stop downloading and remove pending downloads.
     */
    public void purgeAndDestroy()
    {
        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Purging article download queue.");

        // Stop future download scheduling
        addDownloadBlocker(this, true);

        // The manager blocks itself here and this method does not remove that blocker, so
        // scheduling stays paused after a purge.
        synchronized (this)
        {
            // Clear local data
            _operationTree.clear();
            _operationTasksToCancel.clear();

            // Cancel pending downloads
            for (ArticleDownloadFutureTask task : _pendingArticleTasks.values())
            {
                // Cancelling lets each CANCELLED handler remove its entry; _pendingArticleTasks is
                // a ConcurrentHashMap, so such removals during this loop do not throw.
                task.request.operation.cancel();
            }
        }
    }

    @Override
    public synchronized ArticleDownloadFutureTask poll()
    {
        ArticleDownloadFutureTask task;
        // The TaskQueue side used by _downloadScheduler. Returns null when _operationTree is
        // empty. The task leaves the tree but stays in _pendingArticleTasks until its operation
        // finishes.
        Map.Entry<Integer, ArticleDownloadFutureTask> entry = getHighestPriorityEntry();

        if (entry == null)
        {
            DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Start entry was null. No items remaining to download.");
            task = null;
        }
        else
        {
            task = entry.getValue();
            DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Next task article:%s, type:%s, index:%d", task.request.article.getId(), task.request.type, entry.getKey());

            // Remove the download operation for the article that is about to run.
            _operationTree.remove(entry.getKey());
        }

        return task;
    }

    /**
     * Determines if the provided task has a higher priority than any of the supplied tasks.
     *
     * @param task Task to consider
     * @param higherPriorityTasks Tasks to compare to
     * @return {@code true} if {@code task} has a higher priority than any of the items in {@code higherPriorityTasks}. Return {@code false} otherwise.
     */
    private boolean isTaskHigherPriority(ArticleDownloadFutureTask task, Set<ArticleDownloadFutureTask> higherPriorityTasks)
    {
        boolean foundHigherPriority = false;
        // Returns true as soon as the task beats any one of the given tasks; an empty set gives
        // false. Example: with focus 10, a task at index 12 (distance 2) against a running task at
        // 6 (distance 4) gives true.
        int articleDistance = getTaskDistance(task);

        for (ArticleDownloadFutureTask compareTask : higherPriorityTasks)
        {
            final int compareDistance = getTaskDistance(compareTask);

            // The task is closer to the focus index than the compared task, or equally close with a type of higher priority.
            if (articleDistance < compareDistance ||
                    ((articleDistance == compareDistance) && (task.request.type.ordinal() < compareTask.request.type.ordinal())))
            {
                foundHigherPriority = true;
                break;
            }
        }

        return foundHigherPriority;
    }

    /**
     * Returns the distance of the task, measured as the number of viewable indexes from the focus index.
     *
     * @param task Task to measure.
     * @return distance of the task, measured as the number of viewable indexes from the focus index.
     */
    private int getTaskDistance(ArticleDownloadFutureTask task)
    {
        // Uses the cached _scrollPosition, not the manager's current value. Example: focus 5 and
        // viewableIndex 2 give a distance of 3.
        final int articleDistance = Math.abs(_scrollPosition.getFocusIndex() - task.request.viewableIndex);

        return articleDistance;
    }

    /**
     * Identifies the highest priority entry for download.
     */
    private synchronized Map.Entry<Integer, ArticleDownloadFutureTask> getHighestPriorityEntry()
    {
        // Starts from the key nearest the focus index and compares it with its lower neighbour.
        // Example: focus 10 with keys 5, 8 and 13. The nearest key is 8 (distance 2 against 3),
        // and its lower neighbour is 5 (distance 5). So 8 is returned, even though it is held in
        // "right" here.
        final int articleFocusIndex = _scrollPosition.getFocusIndex();

        final TreeMap<Integer, ArticleDownloadFutureTask> treeMap = _operationTree;
        final Map.Entry<Integer, ArticleDownloadFutureTask> startEntry = getHighestPriorityEntry(treeMap, articleFocusIndex);
        Map.Entry<Integer, ArticleDownloadFutureTask> entry = null;

        if (startEntry != null)
        {
            int startIndex = startEntry.getKey();
            DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "getHighestPriorityEntry focusIndex:%d:, startIndex:%d", articleFocusIndex, startIndex);

            // Search from the start entry in both directions
            Map.Entry<Integer, ArticleDownloadFutureTask> right = startEntry;
            Map.Entry<Integer, ArticleDownloadFutureTask>
                left = treeMap.lowerEntry(startIndex);

            int distanceRight = Integer.MAX_VALUE;
            Map.Entry<Integer, ArticleDownloadFutureTask> nearestRight = null;
            int distanceLeft = Integer.MAX_VALUE;
            Map.Entry<Integer, ArticleDownloadFutureTask> nearestLeft = null;

            boolean doneSearchingRight = right == null;
            boolean doneSearchingLeft = left == null;

            // Every handled type ends the search on its side, so the loop body runs once. Any
            // other DownloadTaskType throws and needs a case here before it can be queued.
            while (!doneSearchingRight || !doneSearchingLeft)
            {
                DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD,
                    "doneSearchingRight:%b, nearestRight:%s, right:%s, doneSearchingLeft:%b, nearestLeft:%s, left:%s",
                    doneSearchingRight, nearestRight, right, doneSearchingLeft, nearestLeft, left);

                if (!doneSearchingRight)
                {
                    final ArticleDownloadFutureTask.DownloadTaskType taskType = right.getValue().request.type;

                    switch (taskType)
                    {
                        case ARTICLE:
                        // Once we hit an article type we are done searching in this direction.
                        // Calculate the difference between this element's index and the focus index
                        final int articleDistance = Math.abs(right.getKey() - articleFocusIndex);

                        if (articleDistance <= distanceRight)
                        {
                            distanceRight = articleDistance;
                            nearestRight = right;
                        }

                        doneSearchingRight = true;
                        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Right type was an article download. articleDistance:%d", articleDistance);
                        break;

                        default:
                        throw new IllegalStateException("Unhandled task type: " + taskType);
                    }
                }

                if (!doneSearchingLeft)
                {
                    final ArticleDownloadFutureTask.DownloadTaskType taskType = left.getValue().request.type;

                    switch (taskType)
                    {
                        case ARTICLE:
                        // Once we hit an article type we are done searching in this direction.
                        // Calculate the difference between this element's index and the focus index
                        final int articleDistance = Math.abs(left.getKey() - articleFocusIndex);

                        if (articleDistance <= distanceLeft)
                        {
                            distanceLeft = articleDistance;
                            nearestLeft = left;
                        }

                        doneSearchingLeft = true;
                        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Left type was an article download. articleDistance:%d", articleDistance);
                        break;

                        default:
                        throw new IllegalStateException("Unhandled task type: " + taskType);
                    }
                }
            }

            // startEntry is the key nearest the focus, so distanceLeft is never below
            // distanceRight. The left entry wins only at equal distance with a lower type ordinal.
            if (nearestRight != null && nearestLeft != null)
            {
                if (distanceRight == distanceLeft)
                {
                    // Same distance, need to compare type to determine which is lower
                    int rightRequestTypePriority = nearestRight.getValue().request.type.ordinal();
                    int leftRequestTypePriority = nearestLeft.getValue().request.type.ordinal();
                    if (rightRequestTypePriority > leftRequestTypePriority)
                    {
                        // Left is 'higher' priority (lower > higher)
                        entry = nearestLeft;
                    }
                    else
                    {
                        // Right is 'higher' priority (lower > higher) or both are the same
                        entry = nearestRight;
                    }
                }
                else
                {
                    // Equal distances were handled above, so distance is never zero here.
                    int distance = distanceRight - distanceLeft;

                    if (distance >= 0)
                    {
                        // Left is closer to the focus index
                        entry = nearestLeft;
                    }
                    else
                    {
                        // Right is closer to the focus index
                        entry = nearestRight;
                    }
                }
            }
            else if (nearestRight == null)
            {
                if (nearestLeft == null)
                {
                    // This should be impossible
                    throw new IllegalStateException("If we have a starting entry, we should always have a task to return. Otherwise, the download operation tree should be empty.");
                }
                else
                {
                    // Only the left side has a candidate
                    entry = nearestLeft;
                }
            }
            else
            {
                // Only the right side has a candidate
                entry = nearestRight;
            }
        }

        return entry;
    }

    /**
     * Returns the entry closest to the given index.
     *
     * @param tree The tree to search.
     * @param index The focal index to use for determining priority.
     * @return The element with the highest priority.
     */
    private Map.Entry<Integer, ArticleDownloadFutureTask> getHighestPriorityEntry(TreeMap<Integer, ArticleDownloadFutureTask> tree, int index)
    {
        // ceilingEntry and floorEntry are the same entry when index is a key. At equal distance
        // the higher key wins. Example: index 10 with keys 8 and 12 gives 12; with keys 9 and 12,
        // diff is 2 - 1 = 1, giving 9. An empty tree gives null.
        Map.Entry<Integer, ArticleDownloadFutureTask> rightEntry = tree.ceilingEntry(index);
        Map.Entry<Integer, ArticleDownloadFutureTask> leftEntry = tree.floorEntry(index);
        Map.Entry<Integer, ArticleDownloadFutureTask> entry;


        if (rightEntry != null && leftEntry != null)
        {
            // Both entries exist, so find the one that is closest to the focus index.
            // If they're both the same, simply return the right entry.
            int diff = Math.abs(rightEntry.getKey() - index) - Math.abs(leftEntry.getKey() - index);

            if (diff <= 0)
            {
                entry = rightEntry;
            }
            else
            {
                entry = leftEntry;
            }
        }
        else if (rightEntry != null)
        {
            entry = rightEntry;
        }
        else if (leftEntry != null)
        {
            entry = leftEntry;
        }
        else
        {
            entry = null;
        }

        return entry;
    }

    /**
     * Requests background download and parse operation for an article, reusing a pending one if it exists.
     *
     * @param collection Collection containing the article.
     * @param collectionElement Element of the article in the collection.
     * @param article Article to retrieve.
     * @param viewableIndex Viewable index of the requested article. Must not be negative.
     * @param checkForUpdate True if operation should check for collection updates and download the latest version.
     *
     * @return Download operation for the article.
     */
    public Operation requestArticleDownload(Collection collection, CollectionElement collectionElement, Article article, int viewableIndex, boolean checkForUpdate)
    {
        // Negative indexes are rejected before any state changes.
        if (viewableIndex < 0)
        {
            throw new IllegalArgumentException("Viewable index was " + viewableIndex + " for article " + article.getName());
        }

        // An existing pending operation for the element is returned as is, even if checkForUpdate
        // differs from the first request.
        Operation<OperationProgress> operation = getPendingOperation(collectionElement);

        if (operation == null)
        {
            DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Requested download and parse for index: %d, article: %s", viewableIndex, article.getId());
            Operation<OperationProgress> createdOperation;

            // checkForUpdate selects the update-and-download operation list; otherwise only a
            // download-and-parse bucket is created.
            if (checkForUpdate)
            {
                createdOperation = _operationFactory.createDynamicContentUpdateAndDownloadOperationList(collection, collectionElement, article, false);
            }
            else
            {
                createdOperation = _operationFactory.createDynamicContentDownloadAndParseOperationBucket(article, collectionElement, false);
            }

            final ArticleDownloadRequest request = new ArticleDownloadRequest(ArticleDownloadFutureTask.DownloadTaskType.ARTICLE, collectionElement, article, viewableIndex, createdOperation);
            final ArticleDownloadFutureTask task = ArticleDownloadFutureTask.create(request);

            // Terminal states drop the task from _pendingArticleTasks and, when this request (or
            // its clone) is still queued there, from _operationTree under its current
            // request.viewableIndex. PAUSED, as triggered by
            // _reprioritizeRunnable, ends this task and schedules a clone so the same operation
            // can run again. Other states are ignored.
            final Signal.Handler<Operation<OperationProgress>> stateChangedHandler = new Signal.Handler<Operation<OperationProgress>>()
            {
                @Override
                public void onDispatch(Operation<OperationProgress> changedOperation)
                {
                    switch (changedOperation.getState())
                    {
                        case COMPLETED:
                        case FAILED:
                        case CANCELLED:
                            synchronized (CollectionDownloadManager.this)
                            {
                                _pendingArticleTasks.remove(collectionElement);
                                ArticleDownloadFutureTask queuedTask = _operationTree.get(request.viewableIndex);
                                if (queuedTask != null && queuedTask.request == request)
                                {
                                    _operationTree.remove(request.viewableIndex);
                                }

                                updateHasPendingDownloads();
                            }
                            break;

                        case PAUSED:
                            DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Download operation was paused for article: %s", article.getId());

                            // Mark the task as done
                            task.cancel(true);

                            // Submit a copy of the task to be run again once the operation is resumed.
                            _downloadScheduler.schedule(task.clone());
                            break;

                        default:
                    }
                }
            };
            request.setStateChangedHandler(stateChangedHandler);

            // Registered before the task is scheduled, so no state change of its first run is
            // missed.
            createdOperation.getStateChangeSignal().add(stateChangedHandler);

            // The operation is built outside the lock, so another thread may have registered the
            // same element meanwhile. In that case the new operation is cancelled and the existing
            // one is returned.
            synchronized (this)
            {
                // Double-check that we have not already added the operation
                operation = getPendingOperation(collectionElement);

                if (operation != null)
                {
                    createdOperation.getStateChangeSignal().remove(stateChangedHandler);
                    createdOperation.cancel();
                }
                else
                {
                    // No one else has added this operation, so add it to our list. Even
                    // though it is not yet running, we want to guarantee that clients can
                    // request the same download and receive the same operation instance.
                    _pendingArticleTasks.put(collectionElement, task);

                    updateHasPendingDownloads();
                }
            }

            // Only the caller that registered the task schedules it and posts a reprioritization,
            // so a closer request can preempt the running download when pausing is allowed.
            if (operation == null)
            {
                // We added this operation to the download queue, so submit it.
                _downloadScheduler.schedule(task);

                // Make sure that any new operations are considered for execution.
                _threadUtils.postOnUiThread(_reprioritizeRunnable, 400, true);

                operation = request.operation;
            }
        }

        return operation;
    }

    /**
     * Retrieves the operation for the download request if it exists in the pending queue.
     *
     * @param collectionElement Entity to return the download operation for.
     * @return Operation for the download request. {@code null} if there is no matching pending operation.
     */
    private synchronized Operation<OperationProgress> getPendingOperation(CollectionElement collectionElement)
    {
        // containsKey and get run under the same lock as the terminal-state removal, so the entry
        // cannot vanish between them.
        return _pendingArticleTasks.containsKey(collectionElement) ? _pendingArticleTasks.get(collectionElement).request.operation : null;
    }

    /**
     * Only marks the task; it is cancelled and removed from _operationTree the next time
     * _reprioritizeRunnable runs with pausing allowed. Unknown elements are ignored.
     */
    public synchronized void cancelDownloadRequest(CollectionElement collectionElement)
    {
        ArticleDownloadFutureTask task = _pendingArticleTasks.get(collectionElement);

        if (task != null)
        {
            // Only cancel article download operations
            if (task.request.type == ArticleDownloadFutureTask.DownloadTaskType.ARTICLE)
            {
                _operationTasksToCancel.put(collectionElement, _pendingArticleTasks.get(collectionElement));
            }
        }
    }
}
