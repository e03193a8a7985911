package com.elvifen.library.operation;

import com.elvifen.library.ViewerExceptionCode;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.operation.exceptions.OperationException;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.ModificationKey;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.CalledFromWrongThreadException;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Base Operation that offers pausing, resuming and cancelling functionality
 * and exposes a latch that can be monitored by callers to wait for the
 * operation to complete.
 */
public abstract class Operation<T> implements Runnable
{
    /**
     * Thrown by start() when the operation has already been started; _started is claimed
     * atomically, so only one caller reaches the executor.
     */
    public static class DoubleStartException extends Exception
    {
        private static final long serialVersionUID = 8758051277016709586L;

        public DoubleStartException(String detailMessage)
        {
            super(detailMessage);
        }
    }

    /**
     * Because this extends CancellationException, one that escapes doWork() is caught by run()'s
     * CancellationException handler, which sets the state to CANCELLED.
     */
    public static class PausedException extends CancellationException
    {
        private static final long serialVersionUID = 1L;        
    }
    
    /**
     * This latch is triggered when the operation completes
     * (FAILED, COMPLETED, or CANCELLED)
     */
    private CountDownLatch _operationLatch = new CountDownLatch(1);

    /** Flag used internally when the call to start() is made */
    protected AtomicBoolean _started = new AtomicBoolean(false);

    @Inject
    protected OperationManager _operationManager;
    protected OperationOwner _owner;

    private String _id = null;
    /**
     * Guards _state. Every read and write of the state goes through this lock.
     */
    private Object _stateLock = new Object();
    private OperationState _state = OperationState.INITIALIZED;
    private Throwable _throwable = null;
    protected T _progress = null;

    protected boolean _isCancelable = false;
    protected boolean _isPausable = false;
    protected boolean _isDeterminate = false;

    protected ModificationKey _key = null;

    protected final Object _idLock = new Object();
    protected final Object _throwableLock = new Object();
    protected final Object _progressLock = new Object();

    /**
     * An instance variable to indicate whether this Op is one that changes
     * state and is one with which we must always to be performed in order with
     * respect to all other state changing ops on the same data object.
     */
    private final boolean _isStateChanging;

    /**
     * These stay null until postConstruct(), which is why the queued dispatch runnables check for
     * null.
     */
    private SignalFactory.SignalImpl<Operation<T>> _workDoneSignal;
    private SignalFactory.SignalImpl<Operation<T>> _removedSignal;
    private SignalFactory.SignalImpl<Operation<T>> _progressSignal;
    private SignalFactory.SignalImpl<Operation<T>> _stateChangeSignal;

    @Inject
    SignalFactory _signalFactory;

    @Inject
    BackgroundExecutor _executor;
    
    @Inject
    ThreadUtils _threadUtils;

    protected Operation(boolean isStateChanging)
    {
        _isStateChanging = isStateChanging;
    }

    /**
     * Must run after member injection and before any signal getter is used. It also registers this
     * operation with the manager.
     */
    public void postConstruct()
    {
        // We can't do this at construct time because it causes dagger to have
        // circular dependencies
        _workDoneSignal = _signalFactory.createSignal();
        _removedSignal = _signalFactory.createSignal();
        _progressSignal = _signalFactory.createSignal();
        _stateChangeSignal = _signalFactory.createSignal();

        _operationManager.registerOperation(this);
    }

    /**
     * Sets the owner of this operation
     * 
     * @param owner the owner
     * @param waitForPreviousOwnerRemoval if true, this operation will not register if there is another operation running on the target that is state changing.
     * The calling thread will block until the previous one is complete.
     */
    public void setOwner(OperationOwner owner, boolean waitForPreviousOwnerRemoval)
    {
        if (owner != null)
        {
            _owner = owner;
            
            if(waitForPreviousOwnerRemoval)
            {
                // The loop below can block for as long as another operation runs.
                if(_threadUtils.isMainThread())
                {
                    throw new CalledFromWrongThreadException("Do not call setOwner from the main thread. It is a blocking call.");
                }
                
                
                Operation<?> stateChangingOperation = null;
                do
                {
                    synchronized (_owner)
                    {   
                        stateChangingOperation = _owner.getCurrentStateChangingOperation();
                        if(stateChangingOperation == null)
                        {
                            // Good, there is no state changing op running on this owner,
                            // Let's register it and allow this operation to be the state changer
                            _owner.registerOperation(this);
                        }
                    }
                    
                    
                    if(stateChangingOperation != null)
                    {
                        try
                        {
                            // Wait until the previous state changer finishes and then try again to register.
                            DpsLog.d(DpsLogCategory.OPERATIONS, "%s waiting for completion of operation %s", this, stateChangingOperation);
                            // Both exceptions are swallowed and the loop checks the owner again.
                            // An interrupt therefore does not end the wait; only the absence of a
                            // state-changing operation does.
                            stateChangingOperation.waitForCompletion();
                        }
                        catch (OperationException e)
                        {
                            
                        }
                        catch (InterruptedException e)
                        {
                            
                        }
                    }
                    
                }while(stateChangingOperation != null);
            }
            else
            {
                _owner.registerOperation(this);
            }
        }
    }

    public void setOwner(OperationOwner owner)
    {
        setOwner(owner, false);
    }

    /**
     * If the operation is cancelable/pausable, it can be resumed (given choke
     * points made via the {@link #checkForInterruption()} call.
     */
    public void start(Executor executor) throws DoubleStartException
    {
        // getAndSet makes concurrent calls race safely: exactly one sees false and submits the
        // work.
        if (_started.getAndSet(true))
        {
            throw new DoubleStartException("An Operation can't be started more than once");
        }

        executor.execute(this);
    }

    public void start() throws DoubleStartException
    {
        start(_executor);
    }

    @Override
    public void run()
    {
        // Pool threads are renamed for the duration of the work; the pool's name is restored at
        // the end of run().
        Thread currentThread = Thread.currentThread();
        String threadPoolName = currentThread.getName();

        String threadName = getThreadDescription();
        
        // If no description is given, name the thread after the hash code.
        if(threadName == null)
        {
            threadName = getClass().getSimpleName() + "@" + Integer.toHexString(this.hashCode());
            currentThread.setName(threadName);
        }
        else
        {
            threadName = getClass().getSimpleName() + "@" + threadName;
            currentThread.setName(threadName);
        }

        // Set here as well so triggerCompletion() still dispatches the work-done signal when run()
        // is called directly instead of through start().
        _started.set(true);

        try
        {
            // The state is not INITIALIZED when the operation was paused or cancelled before the
            // thread picked it up. In that case this blocks until resume or throws on cancel. A
            // state already set to ACTIVE by resume() passes straight through.
            if (!compareAndSetState(OperationState.INITIALIZED, OperationState.ACTIVE))
            {
                checkForInterruption();
            }

            doWork();

            // If doWork() left the state PAUSED, the check blocks until resume and the second
            // compare then completes. A FAILED state set during doWork() is left as it is.
            if (!compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED))
            {
                checkForInterruption();
                compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED);
            }
        }
        catch (CancellationException e)
        {
            // cleanUp() has already run inside checkForInterruption() before the
            // CancellationException was thrown.
            setState(OperationState.CANCELLED);
            // cleanup was called through checkForInterruption
        }
        catch (Throwable e)
        {
            DpsLog.e(DpsLogCategory.OPERATIONS, e);

            // The throwable is stored before the state changes so a listener that sees FAILED can
            // read it.
            synchronized (_throwableLock)
            {
                _throwable = e;
            }

            setState(OperationState.FAILED);
            cleanUp();
        }                

        try
        {
            // This runs on every path. A repeated completion is logged rather than propagated.
            triggerCompletion();
        }
        catch (OperationException e)
        {
            DpsLog.e(DpsLogCategory.OPERATIONS, e);
        }
        
        // Give the thread back its old name
        currentThread.setName(threadPoolName);
    }

    /**
     * This method must be called only once in order to trigger completion and
     * clean up.
     * 
     * @throws OperationException
     */
    protected void triggerCompletion() throws OperationException
    {
        if (_started.getAndSet(false))
        {
            _workDoneSignal.dispatch(this);
        }

        if (_operationLatch.getCount() == 0)
        {
            throw new OperationException(ViewerExceptionCode.DOUBLE_COMPLETION,
                    "triggerCompletion has already been called!");
        }

        // take care of reference sets
        this._owner.operationComplete(this);
        this._operationManager.operationComplete(this);

        // one less operation for us to worry about
        _removedSignal.dispatch(this);

        // trigger the completion latch
        _operationLatch.countDown();
    }

    /**
     * Subclasses should override this method to define the work to be done.
     * 
     * @throws Throwable - Exceptions and other error states may be thrown as a
     *             result of the state of the program. For example, an
     *             OutOfMemoryError is strange but plausible if the attached
     *             object to be used for work has been consumed and nullified
     *             through cancellation but the flow of execution is continuing
     *             on.
     */
    protected abstract void doWork() throws Throwable;

    /**
     * Returning null names the thread with the class name and the hex hash code instead.
     */
    protected String getThreadDescription()
    {
        return null;
    }
    
    /**
     * Subclasses can use this method to check for interrupts at desired times.
     * This method will either throw or wait depending on the state.
     * @param throwOnPause
     * @throws InterruptedException
     */
    protected synchronized void checkForInterruption(boolean throwOnPause) throws InterruptedException
    {
        if (wasInterrupted())
        {
            if (isPaused())
            {
                try
                {
                    if(throwOnPause)
                    {
                        // This is so operation managers can do smart scheduling.
                        throw new PausedException();
                    }
                    else
                    {
                        waitForResume();
                    }
                }
                catch (InterruptedException e)
                {
                    if (isCancelled())
                    {
                        cleanUp();
                        throw new CancellationException();
                    }
                    throw e;
                }
            }
            else if (isCancelled())
            {
                cleanUp();
                throw new CancellationException();
            }
        }
    }

    /**
     * Subclasses can use this method to check for interrupts at desired times.
     * This method will either throw or wait depending on the state.
     * @throws InterruptedException
     */
    protected void checkForInterruption() throws InterruptedException
    {
        checkForInterruption(false);
    }

    /** Whether this Operation was either PAUSED or CANCELLED. */
    protected boolean wasInterrupted()
    {
        synchronized (_stateLock)
        {
            return _state == OperationState.PAUSED || _state == OperationState.CANCELLED;
        }
    }

    /** Waits on pause. */
    protected void waitForResume() throws InterruptedException
    {
        // The loop repeats the check after every wake-up, so a spurious wake-up goes back to
        // waiting. The caller must hold this object's monitor.
        while (getState() == OperationState.PAUSED)
        {
            wait();
            synchronized (_stateLock)
            {
                if (_state == OperationState.CANCELLED)
                {
                    throw new InterruptedException("Operation was halted via cancel");
                }
            }
        }
    }

    /** This should be called to increase the progress state of this Operation. */
    protected void updateProgress(T progress)
    {
        // We must ensure updateProgress and setProgress run in sync.
        // Putting a lock around them guarantees this.
        synchronized (_progressLock)
        {
            setProgress(progress);
            
            // Dispatch the progress signal on a background thread.
            _executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    if(_progressSignal != null)
                    {
                        _progressSignal.dispatch(Operation.this);
                    }
                }
            });
        }
    }
    
    protected void setProgress(T progress)
    {
        synchronized (_progressLock)
        {
            _progress = progress;
        }
    }

    /**
     * This method is called to reset state prior to firing callbacks and
     * completing the latch.
     */
    protected void cleanUp()
    {
    }

    /**
     * Sets the state only if the current state equals the given one.
     * 
     * @param compareTo The {@link OperationState} state to compare.
     * @param newState The {@link OperationState} state to set, in case
     *            compareTo and getState() are equivalent.
     * @return True only if success.
     */
    public boolean compareAndSetState(OperationState compareTo, OperationState newState)
    {
        // setState() takes the same lock again, which the reentrant monitor allows, so the compare
        // and the set are one atomic step.
        synchronized (_stateLock)
        {
            boolean result = false;

            if (_state.equals(compareTo))
            {
                setState(newState);
                result = true;
            }

            return result;
        }
    }

    /**
     * Pauses this Operation if it is pausable and active or initialized.
     * 
     * @return True if paused, false otherwise.
     */
    public boolean pause()
    {
        synchronized (_stateLock)
        {
            boolean result = true;

            if (!_state.equals(OperationState.PAUSED))
            {
                if (!_isPausable || (!_state.equals(OperationState.ACTIVE) && !_state.equals(OperationState.INITIALIZED)))
                {
                    result = false;
                }
                else
                {
                    setState(OperationState.PAUSED);
                }
            }

            return result;
        }
    }

    /**
     * Resumes a paused Operation, and starts it if it has not been started yet.
     * 
     * @return True if resume was successful, false otherwise.
     */
    public boolean resume()
    {
        boolean retVal = false;

        synchronized (this)
        {
            synchronized (_stateLock)
            {
                if (_state.equals(OperationState.ACTIVE))
                {
                    return true;
                }
                else if (_state.equals(OperationState.PAUSED))
                {
                    setState(OperationState.ACTIVE);
                    // Wakes a thread blocked in waitForResume().
                    notifyAll();
                    retVal = true;
                }
                else if (isDone())
                {
                    DpsLog.w(DpsLogCategory.OPERATIONS, "Attempting to resume an Operation that is %s: %s", _state.toString(), toString());
                    return false;
                }
            }
        }

        // Most likely put in a paused state before we actually started this operation.
        // Therefore we should start it now if it hasn't.
        if (!_started.get())
        {
            try
            {
                // With the state already ACTIVE, run()'s INITIALIZED-to-ACTIVE compare fails,
                // checkForInterruption() finds nothing, and doWork() proceeds.
                setState(OperationState.ACTIVE);
                _throwable = null;

                // The latch is left open when given the foresight that an Op
                // will be started
                if (_operationLatch.getCount() == 0)
                {
                    _operationLatch = new CountDownLatch(1);
                }

                start(_executor);
                retVal = true;
            }
            catch (DoubleStartException e)
            {
                // Shouldn't happen here
                DpsLog.w(DpsLogCategory.OPERATIONS, e,
                        "Tried to start this operation [%s], but it was already started.", this);
            }
        }

        return retVal;
    }

    /**
     * A cancel call will attempt to clean up all parts of this operation, even
     * if doWork() has not yet been entered.
     * 
     * @return True if cancelled, false otherwise.
     */
    public boolean cancel()
    {
        if (!_isCancelable)
        {
            return false;
        }

        synchronized (_stateLock)
        {
            if (isDone())
            {
                return false;
            }

            setState(OperationState.CANCELLED);
        }

        // If there is no thread of execution, this will result in waste and
        // memory leakage unless it is cleaned up specifically at this point
        if (!_started.get())
        {
            // We call clean up here because, otherwise, the calling of
            // setState(CANCELLED) is backed by the implicit notion that clean
            // up must be taken care of by the caller in response to such a
            // method invocation, or at least it expects the Op to be in the
            // thread pool.
            cleanUp();

            if (_operationLatch.getCount() > 0)
            {
                try
                {
                    triggerCompletion();
                }
                catch (OperationException e)
                {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e);
                }
            }
        }
        else
        {
            // A thread paused in waitForResume() wakes, sees CANCELLED and exits through
            // InterruptedException, which is turned into CancellationException.
            synchronized (this)
            {
                // Make sure the doWork() Thread gets re-started if it was
                // paused
                notifyAll();
            }
        }

        return true;
    }

    public String getId()
    {
        synchronized (_idLock)
        {
            return _id;
        }
    }

    public void setId(String value)
    {
        synchronized (_idLock)
        {
            _id = value;
        }
    }

    public OperationState getState()
    {
        synchronized (_stateLock)
        {
            return _state;
        }
    }

    /**
     * Sets the state of the operation.
     * 
     * @param newState
     * @return The old state
     */
    protected OperationState setState(OperationState newState)
    {
        // Setting the current state again does nothing and signals nothing. The signal runs on the
        // executor, so a handler may observe a newer state.
        synchronized (_stateLock)
        {
            OperationState oldState = _state;

            if (!_state.equals(newState))
            {
                _state = newState;

                // Let's be smart here and dispatch outside of this thread.
                _executor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(_stateChangeSignal != null)
                        {
                            _stateChangeSignal.dispatch(Operation.this);
                        }
                    }
                });
            }
            return oldState;
        }
    }

    /**
     * The throwable is written first, so it is in place by the time the state change becomes
     * visible.
     */
    protected OperationState setState(OperationState newState, Throwable throwable)
    {
        synchronized (_throwableLock)
        {
            _throwable = throwable;
        }

        return setState(newState);
    }

    public boolean isActive()
    {
        return getState() == OperationState.ACTIVE;
    }

    public boolean isCancelled()
    {
        return getState() == OperationState.CANCELLED;
    }

    public boolean isPaused()
    {
        return getState() == OperationState.PAUSED;
    }

    /** A completed, failed state, or cancelled state are all considered done states for an Op. */
    public boolean isDone()
    {
        // Relies on declaration order in OperationState: COMPLETED and every constant declared
        // after it count as done.
        return getState().compareTo(OperationState.COMPLETED) >= 0;
    }

    /**
     * Returns the current progress of this Operation.
     */
    public T getProgress()
    {
        synchronized (_progressLock)
        {
            return _progress;
        }
    }

    public Throwable getThrowable()
    {
        synchronized (_throwableLock)
        {
            return _throwable;
        }
    }

    public boolean isStateChanging()
    {
        return _isStateChanging;
    }

    /**
     * Waits on the completion of the {@link Operation}.
     * 
     * @throws OperationException
     * @throws InterruptedException
     */
    public void waitForCompletion() throws OperationException, InterruptedException
    {
        // Blocks with no timeout. It reads the latch field once, so a latch replaced later by
        // resume() is not observed by this waiter.
        _operationLatch.await();
    }

    public Signal<Operation<T>> getWorkDoneSignal()
    {
        return _workDoneSignal;
    }

    public Signal<Operation<T>> getStateChangeSignal()
    {
        return _stateChangeSignal;
    }

    public Signal<Operation<T>> getRemovedSignal()
    {
        return _removedSignal;
    }

    public Signal<Operation<T>> getProgressSignal()
    {
        return _progressSignal;
    }

    public void provideKey(ModificationKey key)
    {
        _key = key;
    }
}
