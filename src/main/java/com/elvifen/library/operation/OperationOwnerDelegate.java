/*
 * Keeps a map of registered operations and allows at most one state-changing operation at a time.
 * A state-changing operation receives the current modification key at registration; when it
 * completes the key is replaced, so its key stops validating. validateKey accepts the current key,
 * or any key the parent validator accepts. Subclasses can react to the holder changing by
 * overriding onStateChangingOperationChange.
 */
package com.elvifen.library.operation;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.signal.collection.SignalingHashMap;
import com.elvifen.library.utils.KeyValidator;
import com.elvifen.library.utils.ModificationKey;

import java.util.Map;

public class OperationOwnerDelegate implements OperationOwner
{
	/**
	 * Volatile because operationComplete replaces it under _stateChangingOperationLock, while
	 * validateKey reads it under this object's monitor.
	 */
	protected volatile ModificationKey _modificationKey = new ModificationKey();
	private final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
	protected KeyValidator _parentValidator = null;
	private final Object _stateChangingOperationLock = new Object();
	private Operation _stateChangingOperation = null;

	public OperationOwnerDelegate(KeyValidator parentValidator)
	{
		_parentValidator = parentValidator;
	}

	@Override
	public synchronized boolean validateKey(ModificationKey key)
	{
		// Example: the key handed to an operation that has since completed fails here unless the
		// parent validator accepts it.
		return key == _modificationKey || _parentValidator != null && _parentValidator.validateKey(key);
	}

	public Map<String, Operation<?>> getCurrentOperations()
	{
		return _currentOperations;
	}

	@Override
	public final Operation<?> getCurrentStateChangingOperation()
	{
		synchronized (_stateChangingOperationLock)
		{
			return _stateChangingOperation;
		}
	}

	public final void setCurrentStateChangingOperation(Operation<?> operation)
	{
		synchronized (_stateChangingOperationLock)
		{
			Operation oldOperation = _stateChangingOperation;
			_stateChangingOperation = operation;
			// The hook runs while the lock is held, so an override must not wait on another thread
			// that needs this lock.
			onStateChangingOperationChange(oldOperation, operation);
		}
	}

	protected void onStateChangingOperationChange(Operation oldOperation, Operation newOperation)
	{

	}

	@Override
	public final void registerOperation(Operation<?> operation)
	{
		if (operation.isStateChanging())
		{
			synchronized (_stateChangingOperationLock)
			{
				Operation<?> currentOp = getCurrentStateChangingOperation();
				// A second operation is rejected unless it is the same object or has an equal id;
				// an operation with an equal id replaces the holder and gets the same key.
				if (currentOp != null && !currentOp.equals(operation) && !currentOp.getId().equals(operation.getId()))
				{
					DpsLog.d(DpsLogCategory.OPERATIONS, "Cannot add a StateChanging Operation %s@%s to %s@%s when one already exists. Existing operation: %s@%s",
							operation.getClass().getSimpleName(),
							Integer.toHexString(operation.hashCode()),
							operation._owner.getClass().getSimpleName(),
							Integer.toHexString(operation._owner.hashCode()),
							currentOp.getClass().getSimpleName(),
							Integer.toHexString(currentOp.hashCode())
					);
					throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists. Existing operation: " + currentOp);
				}
				if (currentOp != operation)
				{
					setCurrentStateChangingOperation(operation);
				}
				// The key is handed over on every registration, including repeat registration of
				// the current holder.
				operation.provideKey(_modificationKey);
			}
		}

		synchronized (_currentOperations)
		{
			_currentOperations.put(operation.getId(), operation);
		}
	}

	@Override
	public void operationComplete(Operation<?> operation)
	{
		synchronized (_currentOperations)
		{
			_currentOperations.remove(operation.getId());
		}

		synchronized (_stateChangingOperationLock)
		{
			// Identity comparison, so only the exact current holder resets the key and clears the
			// slot.
			if (getCurrentStateChangingOperation() == operation)
			{
				// Invalidate the key handed to the completed operation.
				_modificationKey = new ModificationKey();
				setCurrentStateChangingOperation(null);
			}
		}
	}
}
