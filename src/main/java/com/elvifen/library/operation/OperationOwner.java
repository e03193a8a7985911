/*
 * Contract for objects that validate modification keys, track registered operations, and expose
 * one state-changing operation.
 */
package com.elvifen.library.operation;

import com.elvifen.library.utils.KeyValidator;

public interface OperationOwner extends KeyValidator
{
	Operation<?> getCurrentStateChangingOperation();

	void registerOperation(Operation<?> operation);

	void operationComplete(Operation<?> operation);
}
