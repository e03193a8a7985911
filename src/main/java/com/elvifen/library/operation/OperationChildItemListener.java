/*
 * Callback that receives a child operation together with its current state.
 */
package com.elvifen.library.operation;

public interface OperationChildItemListener
{
	public void onOperationChildItemStateChange(Operation<OperationProgress> operation, OperationState state);
}
