package com.elvifen.library.operation;

import com.elvifen.library.signal.Signal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;

/**
 * Submits one child operation per item that needs work and completes once every child has been
 * removed. A failing child fails the bucket and cancels the rest.
 */
public abstract class OperationBucket extends Operation<OperationProgress>
{
    public interface OperationBucketItem
    {
        public boolean needsToPerformOperation();

        public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws Exception;
    }
    
    
    /**
     * Guarded by this object's monitor. The removal handler, cancel(), pause() and doWork() all
     * lock it.
     */
    private final ArrayList<Operation> _pendingOperations = new ArrayList<Operation>();
    /**
     * Volatile because doWork() replaces it while handler threads count it down. Its count equals
     * the number of children registered.
     */
    private volatile CountDownLatch _pendingOperationLatch = null;
    
    /**
     * Keyed weakly by tag, so a listener disappears once its tag is no longer strongly reachable
     * elsewhere.
     */
    private final WeakHashMap<Object, OperationChildItemListener> _listeners = new WeakHashMap<Object, OperationChildItemListener>();
    
    /**
     * Signal dispatches arrive on the executor, and the state is read at delivery time.
     */
    private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>()
    {
        @Override
        public void onDispatch(Operation<OperationProgress> source)
        {
            OperationState state = source.getState();
            
            synchronized (_listeners)
            {
                for(OperationChildItemListener listener : _listeners.values())
                {
                    listener.onOperationChildItemStateChange(source, state);    
                }
            }
        }
    };
    
    /**
     * Fires when a child completes. It is also called directly during registration to catch
     * children that finished earlier. ACTIVE, INITIALIZED and PAUSED fall through and do nothing.
     */
    private final Signal.Handler<Operation<OperationProgress>> _removedHandler = new Signal.Handler<Operation<OperationProgress>>()
    {
        public void onDispatch(Operation<OperationProgress> source)
        {
            switch (source.getState())
            {
                default:
                case INITIALIZED:
                case PAUSED:
                    // Do nothing
                    break;
                case COMPLETED:
                case CANCELLED:
                {
                    final OperationBucket that = OperationBucket.this;
                    synchronized (that)
                    {
                        /*
                         * We will still receive progressed signals even after we
                         * cancel so there is a path for increasing progress even
                         * after being cancelled and that's why we must remove
                         * this handler upon cancel.
                         */
                        boolean wasPending = _pendingOperations.remove(source);
                        source.getRemovedSignal().remove(_removedHandler);

                        // Each completed or cancelled child releases one count of the latch
                        // doInterruptible waits on in doWork().
                        if (wasPending)
                        {
                            _pendingOperationLatch.countDown();
                        }
                    }

                    break;
                }
                // Strategy here is to cancel all pending ops if one of them
                // fails.
                case FAILED:
                {
                    // The bucket takes the child's throwable. After doWork() returns, run()'s
                    // ACTIVE-to-COMPLETED compare fails, so FAILED stands.
                    setState(OperationState.FAILED, source.getThrowable());

                    ArrayList<Operation> pendingOperations = null;
                    synchronized (OperationBucket.this)
                    {
                        /*
                         * We will still receive progressed signals even after
                         * we cancel so there is a path for increasing progress
                         * even after being cancelled and that's why we must
                         * remove this handler upon cancel.
                         */
                        boolean wasPending = _pendingOperations.remove(source);
                        source.getRemovedSignal().remove(_removedHandler);

                        if (wasPending)
                        {
                            _pendingOperationLatch.countDown();
                        }

                        // Snapshot taken under the lock. Cancelling outside it lets each child's
                        // removal dispatch take this lock and count the latch down.
                        pendingOperations = (ArrayList<Operation>) _pendingOperations.clone();
                    }

                    // Cancel all pending operations.
                    for (Operation operation : pendingOperations)
                    {
                        operation.cancel();
                    }

                    break;
                }
            }
        }
    };
    
    /**
     * Folds every child's latest progress into one aggregate and republishes it. Deltas are
     * computed per child, so repeated reports are not double counted.
     */
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener = new FileListDownloadOperation.DownloadTaskProgressListener()
    {
        @Override
        public void onTaskProgressChanged(Operation<OperationProgress> operation, File file, long downloaded)
        {
            OperationBucketProgress bucketProgress = (OperationBucketProgress) _progress;
            if(bucketProgress == null)
            {
                bucketProgress = new OperationBucketProgress();
            }
            
            bucketProgress.updateOperationProgress(operation);
            updateProgress(bucketProgress);
        }
    };
    
    
    public OperationBucket()
    {
        // Passing false makes the bucket itself non-state-changing.
        super(false);
        
        // This operation allows pause and cancel
        _isPausable = true;
        _isCancelable = true;
    }

    @Override
    public void doWork() throws Throwable
    {
        try
        {
            checkForInterruption();

            // get the list of files from our implementation
            final OperationBucketItem[] fileDownloadTasks = getItems();

            // initial progress
            updateProgress(getInitialDownloadProgress());

            // files we need to download because they were not downloaded
            // previously (or they were in a pending delete state)
            final ArrayList<Operation> pendingOperations = new ArrayList<Operation>();

            // get all the operations from each task
            for (OperationBucketItem fileDownloadTask : fileDownloadTasks)
            {
                if (fileDownloadTask.needsToPerformOperation())
                {
                    Operation operation = fileDownloadTask.submitOperation(_progressListener);
                    
                    if (operation != null)
                    {
                        pendingOperations.add(operation);
                    }
                }
            }

            // This returns before the success/failure switch, so neither callback runs when no
            // item needed work.
            if (pendingOperations.isEmpty())
            {
                // nothing to do if all files were previously downloaded
                return;
            }

            // if we've been cancelled, get out of here
            synchronized (this)
            {
                try
                {
                    checkForInterruption();
                }
                catch (CancellationException e)
                {
                    // cancel all the tasks, since we haven't added them to our list yet
                    for (Operation operation : pendingOperations)
                    {
                        operation.cancel();
                    }
                    
                    // put the exception back on the stack.
                    throw e;
                }
                
                // The latch is sized before any handler is attached, so children that finish
                // during registration are still counted.
                _pendingOperationLatch = new CountDownLatch(pendingOperations.size());
                _pendingOperations.clear();
                _pendingOperations.addAll(pendingOperations);

                /*
                 * Register for state changes and removal; the removal handler
                 * takes finished operations out of the pending operations list.
                 */
                for (Operation operation : pendingOperations)
                {
                    // State Change registration
                    operation.getStateChangeSignal().add(_stateChangeHandler);
                    // The signal reports only later changes, so listeners are told each child's
                    // current state now.
                    _stateChangeHandler.onDispatch(operation);
                    
                    // Removal signal registration
                    operation.getRemovedSignal().add(_removedHandler);
                    // A child that completed before its handler was attached never signals again,
                    // so its count is taken here.
                    _removedHandler.onDispatch(operation);
                }

                // Every child had already finished during registration.
                if (_pendingOperations.isEmpty())
                {
                    _pendingOperationLatch = new CountDownLatch(0);
                }
            }

            // wait for all files to be completed
            try
            {
                // The wait happens outside the lock so removal handlers can take it and count
                // down.
                _pendingOperationLatch.await();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                cancel();
                throw e;
            }

        }
        catch (Throwable t)
        {
            // CancellationException and PausedException also pass through here, so cancellation
            // invokes onOperationFailure().
            onOperationFailure();
            throw t;
        }

        // determine if the operation was successful or not
        switch (getState())
        {
            case COMPLETED:
            case ACTIVE:
                onOperationSuccess();
                break;
            case FAILED:
                onOperationFailure();
                break;
            default:
                break;
        }
    }
    
    public void addOperationChildItemListener(Object tag, OperationChildItemListener listener)
    {
        // add the listener to the list
        synchronized (_listeners)
        {
            // An existing tag has its listener replaced.
            _listeners.put(tag, listener);
        }
        
        // immediately send the state of all the operations that we are tracking
        List<Operation> operations;
        synchronized(this)
        {
            // The children's current states are replayed from a snapshot, and the callbacks run
            // outside both locks.
            operations = (List<Operation>) _pendingOperations.clone();
        }
        
        for(Operation operation : operations)
        {
            listener.onOperationChildItemStateChange(operation, operation.getState());
        }
    }
    
    public void removeOperationChildItemListener(Object tag)
    {
        synchronized (_listeners)
        {
            _listeners.remove(tag);
        }
    }

    @Override
    public boolean resume()
    {
        // Children are resumed only if the bucket itself resumed.
        synchronized (this)
        {
            if (super.resume())
            {
                // resume all pending operations.
                for (Operation operation : _pendingOperations)
                {
                    operation.resume();
                }

                return true;
            }
        }

        return false;
    }

    @Override
    public boolean cancel()
    {
        ArrayList<Operation> pendingOperations = null;

        try
        {
            synchronized (this)
            {
                // Children are cancelled in the finally block, after this lock is released. That
                // block still runs on the early return.
                if (super.cancel())
                {
                    pendingOperations = (ArrayList<Operation>) _pendingOperations.clone();
                    return true;
                }
            }
        }
        finally
        {
            if (pendingOperations != null)
            {
                // Cancel all pending operations.
                for (Operation operation : pendingOperations)
                {
                    operation.cancel();
                }
            }
        }

        return false;
    }

    @Override
    public boolean pause()
    {
        ArrayList<Operation> pendingOperations = null;

        try
        {
            synchronized (this)
            {
                // As with cancel(), the snapshot is taken under the lock and the children are
                // paused after it is released.
                if (super.pause())
                {
                    pendingOperations = (ArrayList<Operation>) _pendingOperations.clone();
                    return true;
                }
            }
        }
        finally
        {
            if (pendingOperations != null)
            {
                // Pause all pending operations.
                for (Operation operation : pendingOperations)
                {
                    operation.pause();
                }
            }
        }

        return false;
    }

    /*
     * Inheriting classes must implement the following functions
     */
    protected abstract OperationBucketItem[] getItems();

    /**
     * Published as the first progress value before any child is submitted.
     */
    protected abstract FileListDownloadProgress getInitialDownloadProgress();

    protected abstract void onOperationSuccess();

    protected abstract void onOperationFailure();
}
