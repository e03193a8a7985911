package com.elvifen.library.operation;

/**
 * An enumeration used to track the state of an {@link Operation}.
 */
public enum OperationState
{
	/**
	 * OperationList stops only on FAILED; OperationProgressHandler forces full progress on
	 * COMPLETED.
	 */
	INITIALIZED,
	PAUSED,
	ACTIVE,
	COMPLETED,
	FAILED,
	CANCELLED
}
