/*
 * Factory that makes a new Operation and gives a string for logging it.
 */
package com.elvifen.library.operation;

public interface OperationCreator
{
    public Operation create();
    
    public String getStringForLogging();
}
