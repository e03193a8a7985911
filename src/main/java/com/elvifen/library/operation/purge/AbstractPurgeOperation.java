package com.elvifen.library.operation.purge;

import com.elvifen.library.model.Purgeable;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationProgress;

/**
 * Base class for operations that purge their {@link com.elvifen.library.model.Purgeable} resources.
 * 
 */
public abstract class AbstractPurgeOperation
    extends Operation<OperationProgress>
{
    /**
     * Every purge is cancelable; subclasses pass whether the operation changes model state.
     */
    protected AbstractPurgeOperation(boolean isStateChanging)
    {
        super(isStateChanging);
        _isCancelable = true;
    }

    /**
     * Returns the {@link com.elvifen.library.model.Purgeable} that is being purged.
     * 
     * @return The purgeable.
     */
    abstract Purgeable getPurgeable();

    /**
     * Returns the number of bytes purged.
     * 
     * @return Number of bytes
     */
    abstract long getBytesPurged();
}
