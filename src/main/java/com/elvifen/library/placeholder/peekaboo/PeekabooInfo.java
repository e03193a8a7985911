/*
 * Mutable record of debug state for one entity slot, read by PeekabooView to pick its tint and
 * text; every field is public and starts null, zero or false.
 */
package com.elvifen.library.placeholder.peekaboo;

import com.elvifen.library.collectionview.controller.AbstractEntityViewController;
import com.elvifen.library.collectionview.controller.WindowLocation;
import com.elvifen.library.content.delegates.IContentLifecycle;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationProgress;

public class PeekabooInfo
{
    public PeekabooInfo()
    {
    }

    public AbstractEntityViewController viewController = null;
    public int currentCollectionSize = 0;
    public boolean downloaded = false;
    public Long downloadStartTime = 0L;
    /**
     * PeekabooView treats a duration of 0 as not measured and shows N/A.
     */
    public Long downloadDuration = 0L;
    public Operation<OperationProgress> operation = null;
    public WindowLocation location = null;
    public IContentLifecycle.LifecycleState state = null;
}
