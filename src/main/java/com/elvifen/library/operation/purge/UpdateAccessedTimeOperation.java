/*
 * Stores a new last-accessed time on a Purgeable and persists it, as a state-changing operation
 * whose result type is Void.
 */
package com.elvifen.library.operation.purge;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Purgeable;
import com.elvifen.library.operation.Operation;

public class UpdateAccessedTimeOperation
    extends Operation<Void>
{
    private final Purgeable _purgeable;
    private final long _lastAccessedTime;

    public UpdateAccessedTimeOperation(Purgeable purgeable, long lastAccessedTime)
    {
        super(true);
        _purgeable = purgeable;
        _lastAccessedTime = lastAccessedTime;
    }

    @Override
    public void doWork() throws Throwable
    {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Updating last accessed time of %s to time %d, %s",
            _purgeable.getClass().getSimpleName(), _lastAccessedTime, _purgeable.getId());

        // The time is written under the operation's _key and then persisted. Any throw from either
        // call leaves doWork unhandled, with no state restored.
        _purgeable.setLastAccessedTime(_key, _lastAccessedTime);
        _purgeable.persist();
    }

    @Override
    public String getThreadDescription()
    {
        // Like the purge operations, this uses the target's id as the thread description.
        return _purgeable.getId();
    }
}
